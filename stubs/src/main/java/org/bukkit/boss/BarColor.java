package org.bukkit.boss;

/** Stand-in for the Bukkit API's BarColor, with the one value the plug-in uses. */
public enum BarColor {
	GREEN
}
