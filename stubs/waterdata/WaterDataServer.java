// Stand-in for the water-data HTTP server. Run: java -cp <classpath> waterdata.WaterDataServer <port> <readings.json>
// <username> <secret>. GET /getdata/all?Username=U&time=T&signature=S, signed with the lowercase MD5 hex of U + T +
// secret, gets the readings file's JSON array; anything else gets 403.
package waterdata;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class WaterDataServer {

	public static void main(String[] args) throws Exception {
		Path readings = Path.of(args[1]);
		String username = args[2];
		String secret = args[3];
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/getdata/all", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			boolean signed = false;
			try {
				byte[] md5 = MessageDigest.getInstance("MD5")
						.digest((username + query.get("time") + secret).getBytes(StandardCharsets.UTF_8));
				signed = exchange.getRequestMethod().equals("GET") && username.equals(query.get("Username"))
						&& HexFormat.of().formatHex(md5).equals(query.get("signature"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			byte[] body = signed ? Files.readAllBytes(readings) : "forbidden".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", signed ? "application/json; charset=UTF-8" : "text/plain");
			exchange.sendResponseHeaders(signed ? 200 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("water-data stand-in on port " + args[0]);
	}
}
