/*
 * Stand-in for the message service that VcRequestTask asks on every resume. It answers
 * GET /vc?v=<appVersion>&... from the request's own query: when v is older than the newest version it was
 * started with, a JSON title and message naming both versions, else {}. Any other path gets 404.
 * The app reaches it through the JVM's http.proxyHost and http.proxyPort.
 * Run: java stubs/VcServer.java PORT NEWEST
 */
package com.cyberix.vinscanner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

// A plain socket server: the request line carries the whole URL, with the '|' that the JDK's HttpServer refuses.
public final class VcServer {
	
	/** Listens on the loopback address (port 0 takes a free one) and answers on a daemon thread. */
	public static ServerSocket start(final int port, final String newest) throws IOException {
		
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(() -> serve(server, newest));
		thread.setDaemon(true);
		thread.start();
		return server;
	}
	
	private static void serve(final ServerSocket server, final String newest) {
		
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				answer(socket, newest);
			}
			catch (IOException e) {
				if (!server.isClosed()) e.printStackTrace();
			}
		}
	}
	
	private static void answer(final Socket socket, final String newest) throws IOException {
		
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		final String[] requestLine = String.valueOf(in.readLine()).split(" ");
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {}
		
		// The target is the whole URL through a proxy, or the path alone when asked directly.
		String target = requestLine.length > 1 ? requestLine[1] : "";
		final int scheme = target.indexOf("://");
		
		if (scheme >= 0) {
			final int slash = target.indexOf('/', scheme + 3);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		
		final int question = target.indexOf('?');
		final String path = question < 0 ? target : target.substring(0, question);
		final String query = question < 0 ? "" : target.substring(question + 1);
		
		String version = "";
		
		for (String parameter : query.split("&")) {
			if (parameter.startsWith("v=")) version = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
		}
		
		final String status;
		final String json;
		
		if (!"/vc".equals(path)) {
			status = "404 Not Found";
			json = "";
		}
		else {
			status = "200 OK";
			json = compareVersions(version, newest) < 0
				? "{\"title\": \"Update available\", \"message\": \"Version " + quote(newest) + " is out; this is " + quote(version) + ".\"}"
				: "{}";
		}
		
		final byte[] body = json.getBytes(StandardCharsets.UTF_8);
		final OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
	
	// Compares dotted versions number by number; a missing or non-numeric part counts as 0.
	private static int compareVersions(final String version, final String other) {
		
		final String[] parts = version.split("\\.");
		final String[] otherParts = other.split("\\.");
		
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			final int difference = Integer.compare(number(parts, i), number(otherParts, i));
			if (difference != 0) return difference;
		}
		
		return 0;
	}
	
	private static int number(final String[] parts, final int index) {
		try {
			return index < parts.length ? Integer.parseInt(parts[index]) : 0;
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
	
	private static String quote(final String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public static void main(final String[] args) throws IOException {
		final ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("VcServer on port " + server.getLocalPort() + ", newest version " + args[1]);
		serve(server, args[1]);
	}
}
