package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Web stand-in on loopback, for Discord and for the published-version address: it prints each
 * request, with the body of a POST (Discord's side, answered 204), and answers a GET with the
 * version given at its start (the update check's side; an empty version answers nothing).
 */
public final class WebStandIn {
	public static void start(int port, String version) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("[web] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
			byte[] answer = exchange.getRequestMethod().equals("GET") ? version.getBytes(StandardCharsets.UTF_8) : new byte[0];
			exchange.sendResponseHeaders(answer.length == 0 ? 204 : 200, answer.length == 0 ? -1 : answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
	}
}
