// A stand-in for the ad server (ads.example), which is outside the app: a small HTTP server on
// loopback serving the data of one folder. GET /check answers {"active": its setting}, GET /ads
// the folder's ads.json, POST /impression and GET /click are recorded, any other path is a file of
// the folder (the ads' images). routeAppHere() points the JVM's http proxy at it, so the app's
// http://ads.example/... requests reach it unchanged (the JDK sends the full URL to a proxy).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
    private final File folder;
    private final boolean active;
    private final HttpServer server;

    public AdServer(File folder, boolean active) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.active = active;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void routeAppHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/check")) {
            body = ("{\"active\": " + active + "}").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/impression") && exchange.getRequestMethod().equals("POST")) {
            impressions.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = new byte[0];
        } else if (path.equals("/click")) {
            clicks.add(exchange.getRequestURI().getRawQuery());
            body = new byte[0];
        } else {
            File file = new File(folder, path.equals("/ads") ? "ads.json" : path).getCanonicalFile();
            if (file.isFile() && file.toPath().startsWith(folder.toPath())) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
