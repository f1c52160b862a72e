package org.bukkit.boss;

/** Stand-in for the Bukkit API's BarStyle, with the one value the plug-in uses. */
public enum BarStyle {
	SOLID
}
