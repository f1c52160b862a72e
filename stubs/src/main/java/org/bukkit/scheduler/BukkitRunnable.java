package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for the Bukkit API's BukkitRunnable: the stand-in server runs it on its ticks. */
public abstract class BukkitRunnable implements Runnable {
	private Server server;

	public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
		server = plugin.getServer();
		server.schedule(this, delay, period);
	}

	public void cancel() {
		server.cancel(this);
	}
}
