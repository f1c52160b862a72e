package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.WebStandIn;

/**
 * Stand-in for the Minecraft server, not a rebuilt one: it loads each jar in plugins/ by its
 * plugin.yml, fires the events and runs the commands that a real server would from console lines,
 * and prints one line for each thing the plug-ins do to players, the console and the server list.
 * It is also the Bukkit API's Server that JavaPlugin.getServer() returns.
 */
public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final List<JavaPlugin> plugins = new ArrayList<>();
	private final Map<String, Player> players = new HashMap<>();
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;

	private record Task(Runnable runnable, long start, long period) {
	}

	/**
	 * Starts the web stand-in on web.port (8765 unless given) and, unless update.url is given,
	 * points the plug-in's update check at it.
	 */
	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("web.port", 8765);
		WebStandIn.start(port, System.getProperty("web.version", ""));
		if (System.getProperty("update.url") == null)
			System.setProperty("update.url", "http://127.0.0.1:" + port + "/update?resource=");
		Server server = new Server();
		server.load(new File("plugins"));
		server.run(new BufferedReader(new InputStreamReader(System.in)));
		for (JavaPlugin plugin : server.plugins)
			plugin.onDisable();
		System.exit(0);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** Runs the runnable at the next tick after the delay, then every period ticks. */
	public void schedule(Runnable runnable, long delay, long period) {
		tasks.add(new Task(runnable, currentTick + delay, Math.max(1, period)));
	}

	/** Ends the runnable's task and says so. */
	public void cancel(Runnable runnable) {
		tasks.removeIf(task -> task.runnable == runnable);
		System.out.println("[scheduler] task cancelled");
	}

	private void load(File folder) throws Exception {
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
			PluginDescriptionFile description;
			try (InputStream in = loader.findResource("plugin.yml").openStream()) {
				description = new PluginDescriptionFile(in);
			}
			JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
			plugin.init(this, new File(folder, description.getName()), description);
			plugins.add(plugin);
			System.out.println("[console] Enabling " + description.getName() + " v" + description.getVersion());
			plugin.onEnable();
		}
		pluginManager.callEvent(new ServerLoadEvent());
	}

	/** Reads console lines until "stop" or the end of input. */
	private void run(BufferedReader console) throws Exception {
		for (String line; (line = console.readLine()) != null && !line.trim().equals("stop");) {
			String[] word = line.trim().split(" +", 3);
			try {
				switch (word[0]) {
					case "join" -> join(new Player(word[1], word.length > 2 && word[2].equals("op")));
					case "quit" -> quit(player(word[1]));
					case "chat" -> chat(player(word[1]), word[2]);
					case "ping" -> ping();
					case "tick" -> tick(word.length > 1 ? Long.parseLong(word[1]) : 1);
					case "" -> {
					}
					default -> command(line.trim());
				}
			} catch (RuntimeException e) {
				System.out.println("[console] Cannot run \"" + line + "\": " + e);
			}
		}
	}

	private Player player(String name) {
		Player player = players.get(name);
		if (player == null)
			throw new IllegalArgumentException("no player " + name + " is online");
		return player;
	}

	private void join(Player player) {
		players.put(player.getName(), player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, "§e" + player.getName() + " joined the game");
		pluginManager.callEvent(event);
		if (event.getJoinMessage() != null)
			System.out.println("[broadcast] " + event.getJoinMessage());
	}

	private void quit(Player player) {
		PlayerQuitEvent event = new PlayerQuitEvent(player, "§e" + player.getName() + " left the game");
		pluginManager.callEvent(event);
		players.remove(player.getName());
		player.disconnect();
		if (event.getQuitMessage() != null)
			System.out.println("[broadcast] " + event.getQuitMessage());
	}

	private void chat(Player player, String message) {
		PlayerChatEvent event = new PlayerChatEvent(player, message);
		pluginManager.callEvent(event);
		System.out.println("[chat] " + String.format(event.getFormat(), player.getName(), event.getMessage()));
	}

	private void ping() {
		ServerListPingEvent event = new ServerListPingEvent("A Minecraft Server", 20);
		pluginManager.callEvent(event);
		System.out.println("[ping] " + event);
	}

	private void tick(long count) {
		for (long i = 0; i < count; i++, currentTick++)
			for (Task task : List.copyOf(tasks))
				if (currentTick >= task.start && (currentTick - task.start) % task.period == 0)
					task.runnable.run();
	}

	/** Hands "/NAME ARGS" to the plug-in whose plugin.yml declares the command NAME. */
	private void command(String line) {
		String[] args = line.substring(line.startsWith("/") ? 1 : 0).split(" +");
		for (JavaPlugin plugin : plugins)
			if (plugin.getDescription().getCommands().containsKey(args[0].toLowerCase())) {
				plugin.onCommand(Bukkit.getConsoleSender(), new Command(args[0].toLowerCase()), args[0],
						Arrays.copyOfRange(args, 1, args.length));
				return;
			}
		System.out.println("[console] Unknown command. Type \"/help\" for help.");
	}
}
