/*
 * Stand-in for the game-ad list server (http://gamead.example/game_ad/list/), which can't be had here.
 * It answers GET requests on 127.0.0.1 with the files of a folder, found by the request's path, and 404
 * for what is not there. The app reaches it through the JVM's proxy settings (http.proxyHost, http.proxyPort).
 */
package com.syvirex.minigolf;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class GameAdServer {

	public static File mRoot;
	private HttpServer mServer;

	public GameAdServer(File root) throws IOException {
		mRoot = root;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(mRoot, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, file.length());
					OutputStream out = exchange.getResponseBody();
					Files.copy(file.toPath(), out);
					out.close();
				}
				exchange.close();
			}
		});
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(mServer.getAddress().getPort()));
	}

	public void stop() {
		mServer.stop(0);
	}
}
