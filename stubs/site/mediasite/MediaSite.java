// Stand-in for the media site that the app's links point at, which can't be reached from here: a
// small HTTP server over a folder of media files, answering what the app's tabs ask.
// Start it with: java stubs/site/mediasite/MediaSite.java <port> <folder>
package mediasite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MediaSite {
	private static final String LOGIN_FAIL = "{\"require_login\":true,\"status\":\"fail\"}";

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("media site stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	/** Port 0 takes a free port; the server's address tells which. */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, File folder) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		if ("__a=1&__d=dis".equals(query)) {
			String json = LOGIN_FAIL;
			if (parts.length == 2 && parts[0].matches("p|reel|tv")) {
				// A post, reel or video: a video where <id>.mp4 is there, else a photo where <id>.jpg is.
				String id = parts[1];
				if (new File(folder, id + ".mp4").isFile()) {
					json = "{\"shortcode\":\"" + id + "\",\"is_video\":true,\"video_url\":\"" + base + id + ".mp4\",\"video_view_count\":0}";
				} else if (new File(folder, id + ".jpg").isFile()) {
					json = "{\"shortcode\":\"" + id + "\",\"is_video\":false,\"display_url\":\"" + base + id + ".jpg\"}";
				}
			} else if (parts.length == 1 && new File(folder, parts[0] + ".jpg").isFile()) {
				json = "{\"graphql\":{\"user\":{\"username\":\"" + parts[0] + "\",\"profile_pic_url_hd\":\"" + base + parts[0] + ".jpg\"}}}";
			}
			send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
			return;
		}
		File file = null;
		if (parts.length == 3 && parts[0].equals("p") && parts[2].equals("media") && "size=l".equals(query)) {
			file = new File(folder, parts[1] + ".jpg");
		} else if (parts.length == 1) {
			file = new File(folder, parts[0]);
		}
		if (file == null || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, file.getName().endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
