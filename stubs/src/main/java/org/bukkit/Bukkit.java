package org.bukkit;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.util.CachedServerIcon;

/** Stand-in for the Bukkit API's static entry point, with only the members the plug-in calls. */
public final class Bukkit {
	private static final CommandSender console = message -> System.out.println("[console] " + message);
	private static final Map<NamespacedKey, BossBar> bossBars = new HashMap<>();

	public static CommandSender getConsoleSender() {
		return console;
	}

	/** Registers the bar under its key, in place of any bar registered there before. */
	public static BossBar createBossBar(NamespacedKey key, String title, BarColor color, BarStyle style) {
		BossBar bar = new BossBar(title, color, style);
		bossBars.put(key, bar);
		return bar;
	}

	/** Unregisters the bar under the key and hides it from every player who sees it. */
	public static boolean removeBossBar(NamespacedKey key) {
		BossBar bar = bossBars.remove(key);
		if (bar != null)
			bar.removeAll();
		return bar != null;
	}

	public static CachedServerIcon loadServerIcon(File file) throws Exception {
		if (ImageIO.read(file) == null)
			throw new IllegalArgumentException("Not an image: " + file);
		return new CachedServerIcon() {
		};
	}
}
