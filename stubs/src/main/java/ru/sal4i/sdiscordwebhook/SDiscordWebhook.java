package ru.sal4i.sdiscordwebhook;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * Stand-in for the Discord webhook client library: execute() POSTs Discord's webhook JSON
 * (content, username, embeds) to the url, and fails when the answer is an error.
 */
public class SDiscordWebhook {
	private final transient String url;
	private final String content;
	private String username;
	private final List<EmbedObject> embeds = new ArrayList<>();

	public SDiscordWebhook(String url) {
		this(url, null);
	}

	public SDiscordWebhook(String url, String content) {
		this.url = url;
		this.content = content;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void addEmbed(EmbedObject embed) {
		embeds.add(embed);
	}

	public void execute() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8));
		}
		connection.getInputStream().close();
	}
}
