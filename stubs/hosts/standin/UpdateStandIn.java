// Stand-in for the update server: serves one file's bytes, unchanged, at /update/update.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Answers requests for /update/update.txt with the file's current bytes, sent as GBK text, or with
 * 404 when the file is missing.
 */
public class UpdateStandIn {

	/** Usage: UpdateStandIn UPDATE_FILE [PORT]. Starts the server and returns. */
	public static void main(String[] args) throws IOException {
		Path file = Paths.get(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update/update.txt", exchange -> serve(exchange, file));
		server.start();
		System.out.println("Update stand-in on 127.0.0.1:" + port + ", serving " + file);
	}

	/** The file is read at each request, so it may change between requests. */
	static void serve(HttpExchange exchange, Path file) throws IOException {
		try (exchange) {
			byte[] body;
			try {
				body = exchange.getRequestURI().getPath().equals("/update/update.txt") ? Files.readAllBytes(file) : null;
			} catch (NoSuchFileException e) {
				body = null;
			}
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=GBK");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
