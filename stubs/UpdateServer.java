/*
 * Stand-in for the app's update server, which can't be had here. It describes the one release it
 * is started with (an APK file, its versionCode and versionName, a force flag): a POST to
 * /com.norvara.wifimax/update.php answers the JSON that UpdateChecker reads (versionCode,
 * versionName, url, force), with url pointing back at this server, which serves the file there,
 * honouring "Range: bytes=N-" with 206 and the rest of the file.
 *
 * Run on its own: java stubs/UpdateServer.java APK VERSION_CODE VERSION_NAME FORCE [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

	public static HttpServer start(int port, final File apk, final int versionCode,
			final String versionName, final int force) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		final String apkPath = "/" + apk.getName();
		server.createContext("/com.norvara.wifimax/update.php", exchange -> {
			String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + apkPath;
			String json = "{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
					+ "\",\"url\":\"" + url + "\",\"force\":" + force + "}";
			send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), 0);
		});
		server.createContext(apkPath, exchange -> {
			byte[] data = Files.readAllBytes(apk.toPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.matches("bytes=\\d+-")) {
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				exchange.getResponseHeaders().set("Content-Range",
						"bytes " + from + "-" + (data.length - 1) + "/" + data.length);
				send(exchange, 206, data, from);
			} else {
				send(exchange, 200, data, 0);
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body, int from)
			throws IOException {
		exchange.sendResponseHeaders(status, body.length - from);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, from, body.length - from);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 4 ? Integer.parseInt(args[4]) : 80;
		start(port, new File(args[0]), Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
		System.out.println("update server on port " + port + ": " + args[0] + " as version "
				+ args[1] + " (" + args[2] + ")");
	}
}
