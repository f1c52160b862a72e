package org.bukkit.event.server;

/** Stand-in for the Bukkit API's ServerLoadEvent. */
public class ServerLoadEvent {
}
