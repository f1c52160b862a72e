package org.bukkit.boss;

/** Stand-in for the Bukkit API's BarFlag; the plug-in passes none. */
public enum BarFlag {
}
