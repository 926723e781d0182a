// Stand-in for the cross-promotion server (promo-server.example), which can't be had here. It
// answers get_promotions.php with the promoted apps of the JSON file it is given, a list such as
// [{"name": "Some app", "package": "com.example.app"}], leaving out the app that asks
// (app_package). It listens on loopback only; see the README for starting it.
package promo.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class PromoServer {

    public static HttpServer start(final File promotions, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cross_promotion/android/get_promotions.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String asking = "";
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    if (pair.startsWith("app_package=")) {
                        asking = URLDecoder.decode(pair.substring("app_package=".length()), "UTF-8");
                    }
                }
                int status = 200;
                String body;
                try {
                    JSONArray all = new JSONArray(new String(Files.readAllBytes(promotions.toPath()), "UTF-8"));
                    JSONArray answer = new JSONArray();
                    for (int i = 0; i < all.length(); i++) {
                        if (!asking.equals(all.getJSONObject(i).optString("package"))) {
                            answer.put(all.getJSONObject(i));
                        }
                    }
                    body = answer.toString();
                } catch (Exception e) {
                    status = 500;
                    body = e.toString();
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the JSON file of promotions and the port. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Promotion server stand-in on " + server.getAddress());
    }
}
