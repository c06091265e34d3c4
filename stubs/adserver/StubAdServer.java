package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stand-in for the ad server, on this machine only: it serves the files of a folder under
 * /files/NAME, redirects /redirect/NAME there, and answers every other request (the reports)
 * with 200. It prints each request that it gets, and keeps them for the caller.
 *
 * Run alone: java stubs/adserver/StubAdServer.java FOLDER [PORT]
 */
public class StubAdServer {

	private final HttpServer server;
	private final File folder;
	private final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	public StubAdServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address of this server, such as http://127.0.0.1:PORT */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Each request, as its path and query, in the order they came. */
	public BlockingQueue<String> requests() {
		return requests;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestURI().toString();
		System.out.println("stub ad server: " + exchange.getRequestMethod() + " " + request);
		requests.add(request);
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/redirect/")) {
			exchange.getResponseHeaders().set("Location", "/files/" + path.substring("/redirect/".length()));
			exchange.sendResponseHeaders(302, -1);
		} else if (path.startsWith("/files/")) {
			File file = new File(folder, path.substring("/files/".length()));
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} else {
			byte[] body = "ok".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		StubAdServer server = new StubAdServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("stub ad server on " + server.url() + ", serving " + args[0]);
	}
}
