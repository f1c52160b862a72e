package ru.sal4i.sdiscordwebhook;

/** Stand-in for the Discord webhook client library's embed colours, as RGB numbers. */
public enum EmbedColor {
	ORANGE(0xFFA500), GREEN(0x00FF00), RED(0xFF0000), CYAN(0x00FFFF);

	final int rgb;

	EmbedColor(int rgb) {
		this.rgb = rgb;
	}
}
