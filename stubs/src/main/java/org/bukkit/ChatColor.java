package org.bukkit;

/** Stand-in for the Bukkit API's ChatColor; the translation is bungeecord-chat's. */
public final class ChatColor {
	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
		return net.md_5.bungee.api.ChatColor.translateAlternateColorCodes(altColorChar, textToTranslate);
	}
}
