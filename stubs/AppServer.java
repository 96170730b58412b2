/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine.
 * It serves the newest version code (the file "version") and the APK ("perm.apk") from the folder
 * it is given, and appends each feedback and install/start report it receives, one line each, to
 * the files "feedback" and "reports" there.
 *
 * Run: java stubs/AppServer.java <folder> [port]   (port 18080, the app's server_url, by default)
 */
package com.talvirio.perm.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class AppServer {
	public static final int PORT = 18080;

	private final HttpServer server;

	public AppServer(final File folder, int port) throws IOException {
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/version", exchange -> serve(exchange, new File(folder, "version")));
		server.createContext("/perm.apk", exchange -> serve(exchange, new File(folder, "perm.apk")));
		server.createContext("/feedback", exchange -> store(exchange, new File(folder, "feedback")));
		server.createContext("/report", exchange -> store(exchange, new File(folder, "reports")));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void serve(HttpExchange exchange, File file) throws IOException {
		if (file.isFile()) {
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			answer(exchange, 404, new byte[0]);
		}
	}

	private static synchronized void store(HttpExchange exchange, File file) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(URLDecoder.decode(body, "UTF-8") + "\n");
		}
		answer(exchange, 200, "ok".getBytes("UTF-8"));
	}

	private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
		new AppServer(new File(args[0]), port);
		System.out.println("app server stand-in on http://localhost:" + port + "/, folder " + args[0]);
	}
}
