/*
 * Bukkit's BossBar is an interface; this stub is a class that prints what players would see.
 */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit API's BossBar: prints when it is shown to a player and removed. */
public class BossBar {
	private final String title;
	private final BarColor color;
	private final BarStyle style;
	private final List<Player> players = new ArrayList<>();
	private double progress = 1;

	public BossBar(String title, BarColor color, BarStyle style) {
		this.title = title;
		this.color = color;
		this.style = style;
	}

	public void setProgress(double progress) {
		if (progress < 0 || progress > 1)
			throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
		this.progress = progress;
	}

	public void addPlayer(Player player) {
		players.add(player);
		player.show("bossbar", "shown: " + title + " (" + color + " " + style + " " + progress + ")");
	}

	public void removeAll() {
		for (Player player : players)
			player.show("bossbar", "removed: " + title);
		players.clear();
	}
}
