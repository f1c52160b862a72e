/*
 * Collects a ping's answer; unlike Bukkit's event, it has no getters.
 */
package org.bukkit.event.server;

import org.bukkit.util.CachedServerIcon;

/** Stand-in for the Bukkit API's ServerListPingEvent. */
public class ServerListPingEvent {
	private String motd;
	private int maxPlayers;
	private CachedServerIcon icon;

	public ServerListPingEvent(String motd, int maxPlayers) {
		this.motd = motd;
		this.maxPlayers = maxPlayers;
	}

	public void setMotd(String motd) {
		this.motd = motd;
	}

	public void setMaxPlayers(int maxPlayers) {
		this.maxPlayers = maxPlayers;
	}

	public void setServerIcon(CachedServerIcon icon) {
		this.icon = icon;
	}

	/** What the server list shows. */
	@Override
	public String toString() {
		return "motd=" + motd + " max_players=" + maxPlayers + " icon=" + (icon == null ? "none" : "set");
	}
}
