package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;

/** Stand-in for the Bukkit API's Player: prints what it receives while it is online. */
public class Player implements CommandSender {
	private final String name;
	private final boolean op;
	private boolean online = true;

	public Player(String name, boolean op) {
		this.name = name;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public boolean isOnline() {
		return online;
	}

	/** Called by the stand-in server when the player leaves: from then on nothing reaches them. */
	public void disconnect() {
		online = false;
	}

	/** Prints one line of what the player is shown. */
	public void show(String what, String text) {
		if (online)
			System.out.println("[" + what + " " + name + "] " + text);
	}

	@Override
	public void sendMessage(String message) {
		show("message", message);
	}

	public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
		show("title", title + " | " + subtitle + " (" + fadeIn + "/" + stay + "/" + fadeOut + " ticks)");
	}

	public void setPlayerListHeaderFooter(String header, String footer) {
		show("tablist", header + " | " + footer);
	}

	public Spigot spigot() {
		return new Spigot();
	}

	public class Spigot {
		public void sendMessage(ChatMessageType type, BaseComponent... components) {
			show(type.name().toLowerCase(), BaseComponent.toLegacyText(components));
		}
	}
}
