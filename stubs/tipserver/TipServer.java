// Stand-in for the cross-promotion tip server that SendStat asks (not reachable here): the JDK's
// HTTP server on loopback. GET tip.php answers the tip it is given, or an empty array; POST
// stat.php keeps each report's id and button; image.png serves the tip's image.
package tipserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TipServer {
	private final HttpServer server;
	private Map<String, String> tip;
	private byte[] image;
	/** Each report as id and button, for example {"7", "click_yes"}. */
	public final List<String[]> reports = new CopyOnWriteArrayList<String[]>();
	public volatile int tipRequests;

	public TipServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/tip.php", this::tip);
		server.createContext("/stat.php", this::stat);
		server.createContext("/image.png", exchange -> answer(exchange, image));
		server.start();
	}

	/** The tip to serve: id, text, link, pkg, button_yes, button_no; null serves none. */
	public synchronized void serve(Map<String, String> tip, byte[] image) {
		this.tip = tip;
		this.image = image;
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void tip(HttpExchange exchange) throws IOException {
		tipRequests++;
		StringBuilder json = new StringBuilder("[");
		if (tip != null) {
			Map<String, String> fields = new LinkedHashMap<String, String>(tip);
			fields.put("image", "http://127.0.0.1:" + server.getAddress().getPort() + "/image.png");
			for (Map.Entry<String, String> field : fields.entrySet()) {
				json.append(json.length() == 1 ? "{" : ",").append(quote(field.getKey())).append(':')
						.append(quote(field.getValue()));
			}
			json.append('}');
		}
		answer(exchange, json.append(']').toString().getBytes(StandardCharsets.UTF_8));
	}

	private synchronized void stat(HttpExchange exchange) throws IOException {
		String id = null, button = null;
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] kv = pair.split("=", 2);
			String key = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
			if (key.equals("id")) {
				id = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
			} else if (key.startsWith("click_")) {
				button = key;
			}
		}
		reports.add(new String[] { id, button });
		answer(exchange, "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void answer(HttpExchange exchange, byte[] body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}
}
