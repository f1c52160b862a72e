package org.bukkit;

/** Stand-in for the Bukkit API's NamespacedKey: "namespace:key", or "key" in "minecraft". */
public record NamespacedKey(String namespace, String key) {
	/** Returns null when either part holds a character that a key may not. */
	public static NamespacedKey fromString(String string) {
		int colon = string.indexOf(':');
		String namespace = colon < 1 ? "minecraft" : string.substring(0, colon);
		String key = string.substring(colon + 1);
		return namespace.matches("[a-z0-9._-]+") && key.matches("[a-z0-9/._-]+") ? new NamespacedKey(namespace, key) : null;
	}
}
