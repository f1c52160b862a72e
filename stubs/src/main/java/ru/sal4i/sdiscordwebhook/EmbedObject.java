package ru.sal4i.sdiscordwebhook;

/** Stand-in for the Discord webhook client library's embed; a null part is left out of the JSON. */
public class EmbedObject {
	private final String title;
	private final String description;
	private final String url;
	private final Integer color;
	private final Footer footer;
	private final Image image;

	private record Footer(String text) {
	}

	private record Image(String url) {
	}

	public EmbedObject(String title, String description, String url, EmbedColor color, String footer, String image) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.color = color == null ? null : color.rgb;
		this.footer = footer == null ? null : new Footer(footer);
		this.image = image == null ? null : new Image(image);
	}
}
