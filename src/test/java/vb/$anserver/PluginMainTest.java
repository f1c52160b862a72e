package vb.$anserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts the stand-in server (stubs/) in a folder of its own, with the built plug-in in
 * plugins/ and the web stand-in on a free port, types console lines and reads what it prints.
 */
@Timeout(120)
class PluginMainTest {
	static final int PORT = freePort();

	/**
	 * JUnit gives each test method its own folder, so every test begins with no data folder and
	 * the plug-in writes its bundled files anew.
	 */
	@TempDir
	Path dir;
	Process server;
	/**
	 * Holds stdout and stderr together, decoded as UTF-8 so the § colour codes compare intact.
	 */
	BufferedReader output;

	static int freePort() {
		// Port 0 lets the system choose a free port; the socket is closed at once so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the server; the web stand-in answers the update check with webVersion. */
	void start(String webVersion, String... lines) throws IOException {
		Files.createDirectories(dir.resolve("plugins"));
		// Both jar paths are relative to the working directory, so the plug-in and the stub server
		// must be built before these tests run.
		Files.copy(Path.of("target/AnServer.jar"), dir.resolve("plugins/AnServer.jar"), StandardCopyOption.REPLACE_EXISTING);
		// Runs the same JVM as the tests; with dir as the working directory, the server's plugins/
		// folder resolves inside the temporary folder.
		server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Dweb.port=" + PORT, "-Dweb.version=" + webVersion, "-jar", Path.of("stubs/target/server.jar").toAbsolutePath().toString())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		type(lines);
	}

	void type(String... lines) throws IOException {
		for (String line : lines)
			server.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// Without the flush the lines could stay buffered on this side of the pipe, and the server
		// would never read them.
		server.getOutputStream().flush();
	}

	/** Ends the input, which stops the server, and returns all it printed that was not read yet. */
	String stop() throws Exception {
		// Closing stdin makes the server's readLine return null, which ends its console loop, runs
		// onDisable and exits.
		server.getOutputStream().close();
		// Reads until the process closes its output. The "\n" suffix ends the last line with a
		// newline, which the endsWith check in stopSavesTheCacheAndPostsStop relies on.
		String printed = output.lines().collect(Collectors.joining("\n", "", "\n"));
		// Waits for the exit, so files saved in onDisable are on disk before a test reads them.
		server.waitFor();
		return printed;
	}

	String run(String webVersion, String... lines) throws Exception {
		start(webVersion, lines);
		return stop();
	}

	/** Edits a file in the plug-in's data folder, which the first start writes. */
	void edit(String file, String from, String to) throws Exception {
		Path path = dir.resolve("plugins/AnServer/" + file);
		// One empty run makes the plug-in write its bundled files.
		if (Files.notExists(path))
			run("");
		String text = Files.readString(path);
		// Fails with the expected text as the message, so a changed bundled file fails loudly
		// instead of the edit doing nothing.
		assertTrue(text.contains(from), from);
		// Every occurrence is replaced; featuresWhoseFlagIsFalseDoNothing relies on this to turn
		// off each enable flag at once.
		Files.writeString(path, text.replace(from, to));
	}

	void webhookOn() throws Exception {
		// The from text pins both the false flag and the bundled 8765 URL, so this matches only a
		// config whose webhook section is still unedited.
		edit("config.yml", "enable: false\n  url: \"http://127.0.0.1:8765/", "enable: true\n  url: \"http://127.0.0.1:" + PORT + "/");
	}

	String read(String file) throws IOException {
		return Files.readString(dir.resolve("plugins/AnServer/" + file));
	}

	static int count(String out, String line) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts matches: "a x b x"
		// split on "x" gives three pieces, so the count is 2. Pattern.quote makes [ and | literal.
		return out.split(Pattern.quote(line), -1).length - 1;
	}

	@Test
	void startWritesBundledFilesKeepsEditsAndLoadsTheCache() throws Exception {
		run("");
		assertTrue(read("config.yml").contains("max_players: 50"));
		assertTrue(read("message.yml").contains("join_message: joined the server"));
		edit("config.yml", "max_players: 50", "max_players: 7");
		// The second run's save on stop keeps this key only if the plug-in loads data.yml and
		// writes it back.
		Files.writeString(dir.resolve("plugins/AnServer/data.yml"), "kept: here\n", StandardOpenOption.APPEND);
		String out = run("", "ping");
		assertTrue(out.contains("max_players=7"), out);
		assertTrue(read("config.yml").contains("max_players: 7"));
		assertTrue(read("data.yml").contains("kept: here"));
	}

	@Test
	void serverLoadedPrintsBannerAndUpdateStatusAndPostsStart() throws Exception {
		webhookOn();
		String out = run("1.0");
		assertTrue(out.contains("[console] §6§l /_/    \\_\\§a§l|_| \\_|"), out);
		assertTrue(out.contains("[console] 1.0§3§lYou Are Running Latest Version Of AnServer"), out);
		// 65535 is 0x00FFFF, the stub's CYAN.
		assertTrue(out.contains("[web] POST /webhook {\"username\":\"Server\",\"embeds\":[{\"title\":\"ANSERVER server started\",\"color\":65535}]}"), out);
	}

	@Test
	void pingSetsMotdLimitAndIconOnlyWhenEnabled() throws Exception {
		Files.createDirectories(dir.resolve("plugins/AnServer"));
		// The image must be a real PNG, because the stub's loadServerIcon rejects files that
		// ImageIO cannot read.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("plugins/AnServer/server-icon.png").toFile());
		assertTrue(run("", "ping").contains("[ping] motd=§a§lWelcome §x§f§f§8§8§0§0to the server max_players=50 icon=set"));
		// A missing logo file leaves the icon unset while the motd and the player limit still
		// apply.
		edit("config.yml", "logo: server-icon.png", "logo: missing.png");
		assertTrue(run("", "ping").contains("[ping] motd=§a§lWelcome §x§f§f§8§8§0§0to the server max_players=50 icon=none"));
		edit("config.yml", "server:\n  enable: true", "server:\n  enable: false");
		assertTrue(run("", "ping").contains("[ping] motd=A Minecraft Server max_players=20 icon=none"));
	}

	@Test
	void joinGreetsWithEachPartAndTellsOperatorsOfAnUpdate() throws Exception {
		webhookOn();
		// Bob joins as an operator. The 41 ticks let the repeating join tasks fire, and the test
		// expects two action-bar lines and two tab-list lines for Alice.
		String out = run("1.1", "join Alice", "join Bob op", "tick 41");
		assertTrue(out.contains("[title Alice] §6Welcome | §x§0§0§f§f§a§aAlice (10/70/20 ticks)"), out);
		assertEquals(2, count(out, "[action_bar Alice] §bHave fun, Alice"), out);
		assertTrue(out.contains("[broadcast] §a+ §fAlice joined"), out);
		assertTrue(out.contains("[bossbar Alice] shown: §aEnjoy your stay, Alice (GREEN SOLID 1.0)"), out);
		assertEquals(2, count(out, "[tablist Alice] §6§lThe Server | §7Playing: Alice"), out);
		// 65280 is 0x00FF00, GREEN.
		assertTrue(out.contains("{\"username\":\"Server\",\"embeds\":[{\"title\":\"Alice joined the server\",\"color\":65280}]}"), out);
		// Web version 1.1 differs from 1.0, so only the operator Bob is told; Alice gets no
		// message.
		assertTrue(out.contains("[message Bob] §4§lThis Version is Outdated -V .1.0"), out);
		assertFalse(out.contains("[message Alice]"), out);
	}

	@Test
	void featuresWhoseFlagIsFalseDoNothing() throws Exception {
		edit("config.yml", "enable: true", "enable: false");
		String out = run("", "join Alice", "tick 41", "chat Alice hi", "quit Alice");
		assertTrue(out.contains("[broadcast] §eAlice joined the game"), out);
		assertTrue(out.contains("[chat] <Alice> hi"), out);
		assertTrue(out.contains("[broadcast] §eAlice left the game"), out);
		// Matches any line addressed to Alice, such as a title, action bar, boss bar, tab list or
		// message.
		assertFalse(out.contains(" Alice] "), out);
	}

	@Test
	void quitSaysGoodbyeAndRemovesOnlyThatPlayersBar() throws Exception {
		webhookOn();
		String out = run("", "join Alice", "join Bob", "quit Alice", "tick 1");
		assertTrue(out.contains("[broadcast] §c- §fAlice left"), out);
		assertTrue(out.contains("[bossbar Alice] removed: §aEnjoy your stay, Alice"), out);
		assertFalse(out.contains("[bossbar Bob] removed"), out);
		assertEquals(2, count(out, "[scheduler] task cancelled"), out);
		// Bob's tasks must survive Alice's quit, which his action-bar line on the next tick shows.
		assertTrue(out.contains("[action_bar Bob]"), out);
		// 16711680 is 0xFF0000, RED.
		assertTrue(out.contains("{\"username\":\"Server\",\"embeds\":[{\"title\":\"Alice left the server\",\"color\":16711680}]}"), out);
	}

	@Test
	void chatPutsThePrefixBeforeTheMessageAndPostsIt() throws Exception {
		webhookOn();
		// The % signs check that neither the prefix nor the message is read as a format specifier
		// when the server calls String.format.
		edit("config.yml", "[Player]", "[Player 100%]");
		String out = run("", "join Alice", "join Bob op", "chat Alice 100% sure", "chat Bob hi");
		assertTrue(out.contains("[chat] §7[Player 100%] §fAlice §7> §f100% sure"), out);
		assertTrue(out.contains("[chat] §c[Admin] §fBob §7> §fhi"), out);
		assertTrue(out.contains("[web] POST /webhook {\"content\":\"100% sure\",\"username\":\"Alice\",\"embeds\":[]}"), out);
	}

	@Test
	void reloadBringsAnEditToTheNextJoin() throws Exception {
		run("");
		start("", "join Alice");
		// Waits until Alice's join has been handled before config.yml changes; the empty body only
		// skips earlier lines.
		while (!output.readLine().startsWith("[title Alice] §6Welcome"))
			;
		edit("config.yml", "title: \"&6Welcome\"", "title: \"&6Hello\"");
		// Bob joins before the reload and must still get the old title, while Carol joins after it
		// and gets the new one.
		type("join Bob", "/ansreload", "join Carol");
		// stop returns only lines not yet read, so Alice's title is not in rest.
		String rest = stop();
		assertTrue(rest.contains("[title Bob] §6Welcome"), rest);
		assertTrue(rest.contains("[console] §6§l[§aAN§5§lSERVER§6§l] §a§lReload Completed 1.0"), rest);
		assertTrue(rest.contains("[title Carol] §6Hello"), rest);
	}

	@Test
	void stopSavesTheCacheAndPostsStop() throws Exception {
		webhookOn();
		String out = run("");
		// The cache keeps the & codes and the placeholder unresolved.
		assertTrue(read("data.yml").contains("join_message-var: '&a+ &f%player_name% joined'"));
		// 16753920 is 0xFFA500, ORANGE; endsWith checks that this post is the last line printed.
		assertTrue(out.endsWith("[web] POST /webhook {\"username\":\"Server\",\"embeds\":[{\"title\":\"ANSERVER server Stoped\",\"color\":16753920}]}\n"), out);
	}

	@Test
	void updateCheckFindsOnlyAnotherVersion() throws Exception {
		String out = run("1.1", "join Bob op");
		// The plug-in's own version follows the bar.
		assertTrue(out.contains("[console] §4§lOUTDATED VERSION PLEASE UPDATE...|1.0"), out);
		// Both a matching version and an empty answer count as latest, and neither sends Bob a
		// message.
		for (String version : new String[] { "1.0", "" }) {
			out = run(version, "join Bob op");
			assertTrue(out.contains("[console] 1.0§3§lYou Are Running Latest Version Of AnServer"), out);
			assertFalse(out.contains("[message Bob]"), out);
		}
	}
}
