package org.bukkit.event;

/** Stand-in for the Bukkit API's EventPriority, with the values the plug-in uses: first to last. */
public enum EventPriority {
	NORMAL, HIGH, HIGHEST
}
