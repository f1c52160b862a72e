/*
 * Customizes a Bukkit server: the server-list MOTD, player limit and icon, join titles, a
 * per-player action bar, boss bar and tab list, join, quit and chat text, and it posts start,
 * stop, join, quit and chat notices to a Discord webhook. onEnable must run first, since it sets
 * the singleton and loads data.yml into PERSISTENT_VARIABLES. onServerLoad and the ansreload
 * command copy settings from config.yml and message.yml into that shared configuration under the
 * same paths with "-var" appended, and the player handlers read only those copies; the ping
 * handler and the start and stop notices read config.yml from disk each time. onDisable saves the
 * copies to data.yml, so after a restart the handlers see the last saved values until onServerLoad
 * refreshes them. All displayed text goes through the same chain: PlaceholderAPI placeholders,
 * then HEX_PATTERN rewriting, then '&' colour codes.
 */
package vb.$anserver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

import ru.sal4i.sdiscordwebhook.EmbedColor;
import ru.sal4i.sdiscordwebhook.EmbedObject;
import ru.sal4i.sdiscordwebhook.SDiscordWebhook;

@SuppressWarnings("null")

public class PluginMain extends JavaPlugin implements Listener {
	/**
	 * Set once in onEnable and read through getInstance() by the static helpers; it is null until
	 * then, so createResourceFile and hasSpigotUpdate must not run earlier.
	 */
	private static PluginMain instance;
	/**
	 * Matches a '#' followed by six hex digits, with one capture group per digit. Replacing with
	 * "&x&$1&$2&$3&$4&$5&$6" turns "#1A2B3C" into "&x&1&A&2&B&3&C", which
	 * translateAlternateColorCodes then converts into section-sign codes like the other '&' codes.
	 * The case of the digits is kept as written.
	 */
	public static Pattern HEX_PATTERN = Pattern.compile("#([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])");

	/**
	 * Holds both the data.yml content and the "-var" copies of the settings. It is null until
	 * onEnable loads it, and every event handler except the ping handler reads from it.
	 */
	public static YamlConfiguration PERSISTENT_VARIABLES;

	@Override
	public void onEnable() {
		// Must come before createResourceFile, which reaches the data folder through
		// getInstance().
		instance = this;

		getServer().getPluginManager().registerEvents(this, this);
		// Writes the bundled config.yml into the data folder only when no such file exists there,
		// so the server owner's edits survive restarts.
		saveDefaultConfig();
		// The same rule applies to message.yml, which supplies the Discord join and quit texts.
		createResourceFile("message.yml");
		// If data.yml does not exist yet, this yields an empty configuration, so the "-var" keys
		// stay unset until onServerLoad fills them.
		PERSISTENT_VARIABLES = YamlConfiguration
				.loadConfiguration(new File(getDataFolder(), "data.yml"));
	}

	/**
	 * Saves the shared data first, then posts a stop notice if config.yml enables the webhook.
	 */
	@Override
	public void onDisable() {
		try {
			// This is saved before the webhook runs, so a webhook failure cannot prevent it. The
			// saved file includes every "-var" copy, which is what the handlers read on the next
			// start before onServerLoad runs.
			PERSISTENT_VARIABLES.save(new File(getDataFolder(), "data.yml"));
		} catch (IOException e) {
			// A failed save is only logged; shutdown continues, and changes since the last load
			// are not written.
			e.printStackTrace();
		}
		SDiscordWebhook webhook_disable = null;
		try {
			// Reads config.yml from disk rather than the "-var" copy, so an edited file takes
			// effect at shutdown without ansreload. String.valueOf followed by parseBoolean is
			// true only for the text "true" in any case; a missing key becomes "null" and so
			// false.
			if (Boolean.parseBoolean(String
					.valueOf(YamlConfiguration
							.loadConfiguration(
									new File(String.valueOf(getInstance()
											.getDataFolder()), "config.yml"))
							.get("discord_webhook.enable")))) {
				webhook_disable = new SDiscordWebhook(
						String.valueOf(YamlConfiguration
								.loadConfiguration(
										new File(String.valueOf(getInstance()
												.getDataFolder()), "config.yml"))
								.get("discord_webhook.url")));
				webhook_disable
						.setUsername(String
								.valueOf(YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.bot_name")));
				// Only the title and colour of the embed are filled; the four null arguments leave
				// the other embed fields empty.
				webhook_disable.addEmbed(new EmbedObject(
						"ANSERVER server Stoped", null, null,
						EmbedColor.ORANGE, null, null));
				webhook_disable.execute();
			}
		} catch (Exception e1) {
			// Any failure while building or sending the notice is logged and swallowed, so the
			// plugin still disables normally.
			e1.printStackTrace();
		}
	}

	/**
	 * Handles only the ansreload command and returns true in every case, so Bukkit never prints
	 * the command's usage text.
	 */
	@Override
	public boolean onCommand(CommandSender commandSender, Command command, String label, String[] commandArgs) {
		if (command.getName().equalsIgnoreCase("ansreload")) {
			try {
				// Each setting is read from disk again and stored under its own path plus "-var".
				// A key missing from the file is stored as null, which removes the "-var" entry.
				// Handlers see the changes at their next event; repeating tasks already started
				// keep their period but pick up new text on their next run.
				PERSISTENT_VARIABLES
						.set("chat_prefix.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("chat_prefix.enable"));
				PERSISTENT_VARIABLES
						.set("chat_prefix.chat_prefix_player-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("chat_prefix.chat_prefix_player"));
				PERSISTENT_VARIABLES
						.set("chat_prefix.chat_prefix_admin-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("chat_prefix.chat_prefix_admin"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.enable"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.url-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.url"));
				PERSISTENT_VARIABLES
						.set("join_leave.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("join_leave.enable"));
				PERSISTENT_VARIABLES
						.set("join_leave.leave_message-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("join_leave.leave_message"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.enable"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.url-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.url"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.bot_name-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.bot_name"));
				// discord.quit_message comes from message.yml rather than config.yml, as does
				// discord.join_message further down.
				PERSISTENT_VARIABLES
						.set("discord.quit_message-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"message.yml"))
										.get("discord.quit_message"));
				PERSISTENT_VARIABLES
						.set("title_on_join.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.enable"));
				PERSISTENT_VARIABLES
						.set("title_on_join.title-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.title"));
				PERSISTENT_VARIABLES
						.set("title_on_join.subtitle-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.subtitle"));
				PERSISTENT_VARIABLES
						.set("title_on_join.fade_in-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.fade_in"));
				PERSISTENT_VARIABLES
						.set("title_on_join.stay-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.stay"));
				PERSISTENT_VARIABLES
						.set("title_on_join.fade_out-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("title_on_join.fade_out"));
				PERSISTENT_VARIABLES
						.set("actionbar.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("actionbar.enable"));
				PERSISTENT_VARIABLES
						.set("actionbar.update-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("actionbar.update"));
				PERSISTENT_VARIABLES
						.set("actionbar.text-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("actionbar.text"));
				PERSISTENT_VARIABLES
						.set("join_leave.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("join_leave.enable"));
				PERSISTENT_VARIABLES
						.set("join_leave.join_message-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("join_leave.join_message"));
				PERSISTENT_VARIABLES
						.set("bossbar.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("bossbar.enable"));
				PERSISTENT_VARIABLES
						.set("bossbar.message-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("bossbar.message"));
				PERSISTENT_VARIABLES
						.set("tablist.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("tablist.enable"));
				PERSISTENT_VARIABLES
						.set("tablist.update-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("tablist.update"));
				PERSISTENT_VARIABLES
						.set("tablist.head-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("tablist.head"));
				PERSISTENT_VARIABLES
						.set("tablist.footer-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("tablist.footer"));
				PERSISTENT_VARIABLES
						.set("discord_webhook.enable-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"config.yml"))
										.get("discord_webhook.enable"));
				PERSISTENT_VARIABLES
						.set("discord.join_message-var",
								YamlConfiguration
										.loadConfiguration(new File(
												String.valueOf(getInstance()
														.getDataFolder()),
												"message.yml"))
										.get("discord.join_message"));
				// Only reached when every read above succeeded; the reply carries the version from
				// plugin.yml.
				commandSender
						.sendMessage(ChatColor.translateAlternateColorCodes(
								'&', "&6&l[&aAN&5&lSERVER&6&l] &a&lReload Completed")
								+ " "
								+ getInstance().getDescription().getVersion());
			} catch (Exception e) {
				// On failure the sender gets no reply. Entries written before the failing read
				// keep their new values, and later ones keep the old.
				e.printStackTrace();
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	public static void procedure(String doWhat, List<Object> args) throws Exception {}

	@SuppressWarnings("unused")
	public static Object function(String doWhat, List<Object> args) throws Exception {
		return null;
	}

	/**
	 * Turns any value into a List. A List comes back as the same instance, not a copy. Array
	 * elements are read through reflection, so primitive arrays give boxed values. An Iterator is
	 * used up. Any other object becomes a one-element list. The value must not be null, because
	 * getClass() is called on it.
	 */
	public static List<Object> createList(Object value) {
		if (value instanceof List<?>)
			return (List<Object>) value;
		List<Object> list = new ArrayList<Object>();
		if (value.getClass().isArray()) {
			int length = Array.getLength(value);
			for (int i = 0; i < length; i++) {
				list.add(Array.get(value, i));
			}
		} else if (value instanceof Collection<?>) {
			// The collection's current elements are added to a new ArrayList, so later changes to
			// the collection do not show in the returned list.
			list.addAll((Collection<?>) value);
		} else if (value instanceof Iterator<?>) {
			((Iterator<?>) value).forEachRemaining(list::add);
		} else {
			list.add(value);
		}
		return list;
	}

	/**
	 * Copies a resource of the same name from the root of the plugin jar into the data folder,
	 * creating folders first. An existing file is never overwritten. IO errors are logged and not
	 * rethrown, so onEnable goes on.
	 */
	public static void createResourceFile(String fileName) {
		try {
			// fileName is resolved against the data folder; a name containing a subfolder gets
			// that subfolder created by the steps below.
			Path filePath = getInstance().getDataFolder().toPath().resolve(fileName);
			if (Files.notExists(filePath)) {
				// The leading "/" makes the lookup start at the jar root, not at this class's
				// package vb.$anserver.
				try (InputStream in = PluginMain.class.getResourceAsStream("/" + fileName)) {
					Files.createDirectories(filePath.getParent());
					Files.copy(in, filePath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the instance stored by onEnable, or null before that.
	 */
	public static PluginMain getInstance() {
		return instance;
	}

	/**
	 * Runs on every server-list ping and reads config.yml from disk each time, so MOTD, limit and
	 * icon changes show without ansreload. HIGHEST runs it after listeners at lower priorities, so
	 * its values replace theirs.
	 */
	@EventHandler(priority = EventPriority.HIGHEST)
	public void onServerListPing(ServerListPingEvent event) throws Exception {
		// server.enable must be stored as a YAML boolean, because the value is cast to boolean
		// directly rather than parsed.
		if ((boolean) YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
				.get("server.enable")) {
			// The MOTD chain has no placeholder step, since a ping has no player to resolve
			// placeholders against.
			event.setMotd(ChatColor.translateAlternateColorCodes('&',
			HEX_PATTERN.matcher(String.valueOf(YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
			.get("server.motd"))).replaceAll("&x&$1&$2&$3&$4&$5&$6")));

			// The value is parsed as a double and truncated, so "20" and "20.9" both give 20.
			event.setMaxPlayers((int) Double.parseDouble(String
					.valueOf(YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
					.get("server.max_players"))));
			// server.logo is a file name relative to the data folder; if that file is missing, the
			// icon is left as it was.
			if (new File(String.valueOf(getInstance().getDataFolder()),
					String.valueOf(YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
					.get("server.logo"))).exists()) {
				// loadServerIcon can throw, and the handler passes that on, so a bad image ends
				// the handler with the icon unchanged; the MOTD and limit are already set by then.
				event.setServerIcon(
						Bukkit.loadServerIcon(new File(
								String.valueOf(getInstance().getDataFolder()),
								String.valueOf(YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("server.logo")))));
			}
		}
	}

	/**
	 * Applies each join feature in turn from the "-var" copies: title, action bar task, join
	 * message, boss bar, tab list task, Discord notice, and then an update notice for operators.
	 * Each feature runs only when its enable entry is on.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerJoin(PlayerJoinEvent event) throws Exception {
		BossBar bar_bossbar = null;
		SDiscordWebhook webhook_join = null;
		// Flags tested through String.valueOf and parseBoolean accept both a YAML boolean and the
		// string "true", and a missing entry disables the feature.
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("title_on_join.enable-var")))) {
			// Title and subtitle each pass through placeholders, hex rewriting and '&' codes. The
			// three timing values are tick counts parsed as doubles and truncated, so a fade_in of
			// "10" gives 10 ticks, half a second at 20 ticks per second.
			event.getPlayer().sendTitle(
				ChatColor.translateAlternateColorCodes('&', HEX_PATTERN
				.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("title_on_join.title-var"))))
				.replaceAll("&x&$1&$2&$3&$4&$5&$6")),
				ChatColor.translateAlternateColorCodes('&', HEX_PATTERN
				.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String
						.valueOf(PERSISTENT_VARIABLES.get("title_on_join.subtitle-var"))))
				.replaceAll("&x&$1&$2&$3&$4&$5&$6")),
				(int) Double.parseDouble(String.valueOf(PERSISTENT_VARIABLES.get("title_on_join.fade_in-var"))),
				(int) Double.parseDouble(String.valueOf(PERSISTENT_VARIABLES.get("title_on_join.stay-var"))),
				(int) Double.parseDouble(String.valueOf(PERSISTENT_VARIABLES.get("title_on_join.fade_out-var"))));
		}
		// Each join starts its own task. A player who rejoins gets a new one, and the old one ends
		// at its next run.
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("actionbar.enable-var")))) {
			// Starts a repeating task for this player with no initial delay. The period is
			// actionbar.update-var in ticks. Placeholders are resolved again on every run, so
			// changing values stay current. Exceptions are caught inside run() so one failed send
			// does not end the task. The task cancels itself once the player has left.
			new BukkitRunnable() {
				@Override
				public void run() {
					if (!event.getPlayer().isOnline()) {
						cancel();
						return;
					}
					try {
						// fromLegacyText turns the section-sign coded string into chat components,
						// because the action bar channel takes components rather than a plain
						// string.
						event.getPlayer()
								.spigot()
								.sendMessage(
										ChatMessageType.ACTION_BAR,
										TextComponent
												.fromLegacyText(ChatColor
														.translateAlternateColorCodes(
																'&',
																HEX_PATTERN
																.matcher(
																		PlaceholderAPI.setPlaceholders(
																				event.getPlayer(),
																				String.valueOf(PERSISTENT_VARIABLES
																						.get("actionbar.text-var")))
																				)
																.replaceAll(
																		"&x&$1&$2&$3&$4&$5&$6"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.runTaskTimer(getInstance(), 0, (long) Double.parseDouble(String.valueOf(PERSISTENT_VARIABLES.get("actionbar.update-var"))));
		}
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("join_leave.enable-var")))) {
			// Replaces the server's join broadcast with the configured text; with the flag off,
			// the default message is left alone.
			event.setJoinMessage(ChatColor.translateAlternateColorCodes('&', HEX_PATTERN
					.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("join_leave.join_message-var"))))
					.replaceAll("&x&$1&$2&$3&$4&$5&$6")));
		}
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("bossbar.enable-var")))) {
			// The bar is created under a key of the player's own, made from the lower-case name. The
			// quit handler removes it by the same key.
			bar_bossbar = Bukkit.createBossBar(NamespacedKey.fromString("bossbar_" + event.getPlayer().getName().toLowerCase()),ChatColor.translateAlternateColorCodes('&',
					HEX_PATTERN.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("bossbar.message-var"))))
							.replaceAll("&x&$1&$2&$3&$4&$5&$6")),
					BarColor.GREEN, BarStyle.SOLID);
			// A progress of 1 fills the bar completely. The bar's text is set once here and is not
			// refreshed, unlike the action bar and tab list.
			bar_bossbar.setProgress(1);
			// Only this player is added, so each player sees just their own bar.
			bar_bossbar.addPlayer(event.getPlayer());
		}
		// Unlike the other flags, this one is cast straight to boolean, so tablist.enable must be
		// stored as a YAML boolean, not a string.
		if ((boolean) PERSISTENT_VARIABLES.get("tablist.enable-var")) {
			// Same pattern as the action bar: a repeating task per join with period
			// tablist.update-var in ticks, and header and footer rebuilt with fresh placeholders
			// each time, until the player has left.
			new BukkitRunnable() {
				@Override
				public void run() {
					if (!event.getPlayer().isOnline()) {
						cancel();
						return;
					}
					try {
						// Header and footer are set together, and each goes through placeholders,
						// hex rewriting and '&' codes separately.
						event.getPlayer().setPlayerListHeaderFooter(ChatColor.translateAlternateColorCodes('&',
						HEX_PATTERN.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("tablist.head-var"))))
						.replaceAll("&x&$1&$2&$3&$4&$5&$6")),
						ChatColor.translateAlternateColorCodes('&', HEX_PATTERN
						.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("tablist.footer-var")
						))).replaceAll("&x&$1&$2&$3&$4&$5&$6")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.runTaskTimer(getInstance(), 0, (long) Double.parseDouble(String.valueOf(PERSISTENT_VARIABLES.get("tablist.update-var"))));
		}
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.enable-var")))) {
			// A new webhook object is built for each join. The embed title is the player name, a
			// space, then discord.join_message from message.yml, shown in green.
			webhook_join = new SDiscordWebhook(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.url-var")));
			webhook_join.setUsername(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.bot_name-var")));
			webhook_join.addEmbed(new EmbedObject(event.getPlayer().getName() + " "
					+ String.valueOf(PERSISTENT_VARIABLES.get("discord.join_message-var")), null, null, EmbedColor.GREEN, null, null));
			webhook_join.execute();
		}
		// Only for operators. hasSpigotUpdate makes a request each time an operator joins, and the
		// notice is sent only when the published version differs from this one.
		if (event.getPlayer().isOp()) {
			if (hasSpigotUpdate("107943")) {
				event.getPlayer().sendMessage(
						ChatColor.translateAlternateColorCodes('&', "&4&lThis Version is Outdated -V .")
								+ getInstance().getDescription().getVersion()
								+ ChatColor.translateAlternateColorCodes('&',
										"&4&lOUTDATED VERSION PLEASE UPDATE... &a&lNew Version Avilable Check&9 https://www.spigotmc.org/resources/107943/"));
			}
		}
	}

	/**
	 * Sets the quit message, removes the player's boss bar and sends the Discord quit notice.
	 */
	@EventHandler(priority = EventPriority.HIGH)
	public void onPlayerQuit(PlayerQuitEvent event) throws Exception {
		SDiscordWebhook webhook_quit = null;
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("join_leave.enable-var")))) {
			// The text comes from join_leave.leave_message and is coloured the same way as the
			// join message.
			event.setQuitMessage(ChatColor.translateAlternateColorCodes('&', HEX_PATTERN
					.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(), String.valueOf(PERSISTENT_VARIABLES.get("join_leave.leave_message-var"))))
					.replaceAll("&x&$1&$2&$3&$4&$5&$6")));
		}
		// Runs whether or not the boss bar feature is on, so a bar created before a reload turned
		// the feature off is still removed. The key is built exactly as in onPlayerJoin,
		// lower-cased name included, and the two must stay in step.
		Bukkit.removeBossBar(NamespacedKey.fromString("bossbar_" + event.getPlayer().getName().toLowerCase()));
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.enable-var")))) {
			webhook_quit = new SDiscordWebhook(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.url-var")));
			webhook_quit.setUsername(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.bot_name-var")));
			// Same embed layout as the join notice, with discord.quit_message and a red colour.
			webhook_quit.addEmbed(new EmbedObject(event.getPlayer().getName() + " "
					+ String.valueOf(PERSISTENT_VARIABLES.get("discord.quit_message-var")), null, null, EmbedColor.RED, null, null));
			webhook_quit.execute();
		}
	}

	/**
	 * Replaces the chat format for every message when chat_prefix is on, and forwards each message
	 * to the Discord webhook when that is on.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerChat(PlayerChatEvent event) throws Exception {
		SDiscordWebhook webhook_chat = null;
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("chat_prefix.enable-var")))) {
			// The prefix and the message become the format string, so '%' in either must be escaped
			if (!event.getPlayer().isOp()) {
				// The format holds no %1$s or %2$s, so the player's name appears only if the
				// prefix placeholders add it. The message text is fixed here: with prefix "&7[P] "
				// and message "50% off", the format becomes "§7[P] 50%% off" and shows as "§7[P]
				// 50% off". Later listeners that change the message do not change what is shown
				// unless they also reset the format.
				event.setFormat(ChatColor.translateAlternateColorCodes('&', HEX_PATTERN.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(),
							   String.valueOf(PERSISTENT_VARIABLES.get("chat_prefix.chat_prefix_player-var")))).replaceAll("&x&$1&$2&$3&$4&$5&$6")).replace("%", "%%")
							   + event.getMessage().replace("%", "%%"));
			}
			// Operators get the admin prefix; the two tests exclude each other, so exactly one
			// format is set.
			if (event.getPlayer().isOp()) {
				event.setFormat(ChatColor.translateAlternateColorCodes('&', HEX_PATTERN.matcher(PlaceholderAPI.setPlaceholders(event.getPlayer(),
							   String.valueOf(PERSISTENT_VARIABLES.get("chat_prefix.chat_prefix_admin-var")))).replaceAll("&x&$1&$2&$3&$4&$5&$6")).replace("%", "%%")
							   + event.getMessage().replace("%", "%%"));
			}
		}
		if (Boolean.parseBoolean(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.enable-var")))) {
			// Sent as plain content with the player's name as the webhook username, not as an
			// embed and without the chat prefix.
			webhook_chat = new SDiscordWebhook(String.valueOf(PERSISTENT_VARIABLES.get("discord_webhook.url-var")), event.getMessage());
			webhook_chat.setUsername(event.getPlayer().getName());
			webhook_chat.execute();
		}
	}

	/**
	 * Runs once the server has finished loading. It prints a banner, reports the update check to
	 * the console, sends the start notice, then refreshes every "-var" copy from disk.
	 */
	@EventHandler(priority = EventPriority.NORMAL)
	public void onServerLoad(ServerLoadEvent event) throws Exception {
		SDiscordWebhook webhook_start = null;
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l           &a&l _   _ &5&l _____ ______ _______      ________ _____  "));
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l     /\\    &a&l| \\ | |&5&l/ ____|  ____|  __ \\ \\    / /  ____|  __ \\ "));
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l    /  \\   &a&l|  \\| |&5&l (___ | |__  | |__) \\ \\  / /| |__  | |__) |"));
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l   / /\\ \\  &a&l| . ` |&5&l\\___ \\|  __| |  _  / \\ \\/ / |  __| |  _  / "));
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l  / ____ \\ &a&l| |\\  |&5&l____) | |____| | \\ \\  \\  /  | |____| | \\ \\ "));
		Bukkit.getConsoleSender().sendMessage(
			ChatColor.translateAlternateColorCodes('&', "&6&l /_/    \\_\\&a&l|_| \\_|&5&l_____/|______|_|  \\_\\  \\/   |______|_|  \\_\\"));
		// Each of the two branches calls hasSpigotUpdate, one request each. A failed request
		// counts as no update, so the second message is printed in that case.
		if (hasSpigotUpdate("107943")) {
			Bukkit.getConsoleSender().sendMessage(
					ChatColor.translateAlternateColorCodes('&', "&4&lOUTDATED VERSION PLEASE UPDATE...|")
							+ getInstance().getDescription().getVersion()
							+ ChatColor.translateAlternateColorCodes('&', "&a&lNew Version Avilable Check&9 https://www.spigotmc.org/resources/107943/"));
		}
		if (!hasSpigotUpdate("107943")) {
			Bukkit.getConsoleSender().sendMessage(getInstance().getDescription().getVersion()
					+ ChatColor.translateAlternateColorCodes('&', "&3&lYou Are Running Latest Version Of AnServer"));
		}
		// Read from config.yml on disk, because the copies below have not been refreshed yet at
		// this point.
		if (Boolean.parseBoolean(String.valueOf(
				YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
						.get("discord_webhook.enable")))) {
			webhook_start = new SDiscordWebhook(
					String.valueOf(YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
							.get("discord_webhook.url")));
			webhook_start.setUsername(String.valueOf(
					YamlConfiguration.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
							.get("discord_webhook.bot_name")));
			webhook_start.addEmbed(new EmbedObject("ANSERVER server started", null, null, EmbedColor.CYAN, null, null));
			webhook_start.execute();
		}
		// The refresh comes after the webhook call. Nothing here catches exceptions, so an
		// exception from the start notice ends the handler before these copies are written, and
		// the handlers keep the values loaded from data.yml.
		PERSISTENT_VARIABLES
				.set("chat_prefix.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("chat_prefix.enable"));
		PERSISTENT_VARIABLES
				.set("chat_prefix.chat_prefix_player-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("chat_prefix.chat_prefix_player"));
		PERSISTENT_VARIABLES
				.set("chat_prefix.chat_prefix_admin-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("chat_prefix.chat_prefix_admin"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.enable"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.url-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.url"));
		PERSISTENT_VARIABLES
				.set("join_leave.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("join_leave.enable"));
		PERSISTENT_VARIABLES
				.set("join_leave.leave_message-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("join_leave.leave_message"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.enable"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.url-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.url"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.bot_name-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.bot_name"));
		// discord.quit_message here and discord.join_message at the end are read from message.yml;
		// every other entry comes from config.yml.
		PERSISTENT_VARIABLES
				.set("discord.quit_message-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "message.yml"))
								.get("discord.quit_message"));
		PERSISTENT_VARIABLES
				.set("title_on_join.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.enable"));
		PERSISTENT_VARIABLES
				.set("title_on_join.title-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.title"));
		PERSISTENT_VARIABLES
				.set("title_on_join.subtitle-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.subtitle"));
		PERSISTENT_VARIABLES
				.set("title_on_join.fade_in-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.fade_in"));
		PERSISTENT_VARIABLES
				.set("title_on_join.stay-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.stay"));
		PERSISTENT_VARIABLES
				.set("title_on_join.fade_out-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("title_on_join.fade_out"));
		PERSISTENT_VARIABLES
				.set("actionbar.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("actionbar.enable"));
		PERSISTENT_VARIABLES
				.set("actionbar.update-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("actionbar.update"));
		PERSISTENT_VARIABLES
				.set("actionbar.text-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("actionbar.text"));
		PERSISTENT_VARIABLES
				.set("join_leave.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("join_leave.enable"));
		PERSISTENT_VARIABLES
				.set("join_leave.join_message-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("join_leave.join_message"));
		PERSISTENT_VARIABLES
				.set("bossbar.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("bossbar.enable"));
		PERSISTENT_VARIABLES
				.set("bossbar.message-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("bossbar.message"));
		PERSISTENT_VARIABLES
				.set("tablist.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("tablist.enable"));
		PERSISTENT_VARIABLES
				.set("tablist.update-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("tablist.update"));
		PERSISTENT_VARIABLES
				.set("tablist.head-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("tablist.head"));
		PERSISTENT_VARIABLES
				.set("tablist.footer-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("tablist.footer"));
		PERSISTENT_VARIABLES
				.set("discord_webhook.enable-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "config.yml"))
								.get("discord_webhook.enable"));
		PERSISTENT_VARIABLES
				.set("discord.join_message-var",
						YamlConfiguration
								.loadConfiguration(new File(String.valueOf(getInstance().getDataFolder()), "message.yml"))
								.get("discord.join_message"));
	}

	/**
	 * Loose equality. Null on either side gives false, even when both are null. Two Numbers
	 * compare by double value, so checkEquals(1, 1.0) is true; other values use equals, so
	 * checkEquals(1, "1") is false.
	 */
	public static boolean checkEquals(Object o1, Object o2) {
		if (o1 == null || o2 == null)
			return false;
		return o1 instanceof Number && o2 instanceof Number
				? ((Number) o1).doubleValue() == ((Number) o2).doubleValue()
				: o1.equals(o2);
	}

	// Compares the running version with the latest one published on SpigotMC
	public static boolean hasSpigotUpdate(String id) {
		try {
			// The base address can be replaced with the update.url system property, and the
			// resource id is appended unchanged.
			URL checkURL = new URL(System.getProperty("update.url", "https://api.spigotmc.org/legacy/update.php?resource=") + id);
			try (InputStream inputStream = checkURL.openStream();
					Scanner sc = new Scanner(inputStream)) {
				if (sc.hasNext()) {
					// Only the first whitespace-separated token of the reply is compared, ignoring
					// case, with the plugin.yml version. Any difference, newer or older, counts as
					// an update: "1.2" against "1.3" gives true.
					return !getInstance().getDescription().getVersion().equalsIgnoreCase(sc.next());
				}
			}
		} catch (IOException exception) {
			exception.printStackTrace();
		}
		// An empty reply or a network error ends up here and reports no update.
		return false;
	}
}
