// A stand-in for the ad server (ads.example), which is outside the app: a small HTTP and HTTPS
// server on loopback serving the data of one folder. GET /check answers {"active": its setting},
// GET /ads the folder's ads.json, POST /impression and GET /click are recorded, any other path is a
// file of the folder (the ads' images); paths asked over plain HTTP are listed in cleartext.
// routeAppHere() points the JVM's http proxy at it, so the app's http://ads.example/... requests
// reach it unchanged (the JDK sends the full URL to a proxy), and its https proxy at a tunnel that
// joins each CONNECT to the HTTPS side. That side's certificate for ads.example is made once a run
// with the JDK's keytool, and the app's HTTPS connections are made to trust it, as a device trusts
// the real server's.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {
    public final List<String> impressions = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> cleartext = Collections.synchronizedList(new ArrayList<String>());
    private static SSLContext tls;
    private final File folder;
    private final boolean active;
    private final HttpServer server;
    private final HttpsServer secure;
    private final ServerSocket tunnel;

    public AdServer(File folder, boolean active) throws IOException {
        this.folder = folder.getCanonicalFile();
        this.active = active;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
        secure.createContext("/", this::handle);
        secure.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(this::tunnel);
    }

    private static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            File store = File.createTempFile("ads-example", ".p12");
            store.delete(); // keytool makes it
            store.deleteOnExit();
            char[] password = "standin".toCharArray();
            try {
                if (new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                        "-genkeypair", "-keystore", store.getPath(), "-storepass", "standin", "-alias", "ads",
                        "-keyalg", "EC", "-dname", "CN=ads.example", "-ext", "SAN=dns:ads.example",
                        "-validity", "2").inheritIO().start().waitFor() != 0)
                    throw new IOException("keytool failed");
                KeyStore keys = KeyStore.getInstance(store, password);
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                keyManagers.init(keys, password);
                TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
                trust.init(keys);
                tls = SSLContext.getInstance("TLS", "SunJSSE");
                tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    // Each connection's CONNECT head, up to its empty line, is answered, then its bytes are piped
    // to and from the HTTPS side
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                InputStream in = client.getInputStream();
                int matched = 0;
                for (int c; matched < 4 && (c = in.read()) != -1; )
                    matched = c == "\r\n\r\n".charAt(matched) ? matched + 1 : c == '\r' ? 1 : 0;
                Socket target = new Socket(InetAddress.getLoopbackAddress(), secure.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                InputStream back = target.getInputStream();
                daemon(() -> pipe(in, target, client));
                daemon(() -> pipe(back, client, target));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void pipe(InputStream in, Socket to, Socket from) {
        try (from; to) {
            in.transferTo(to.getOutputStream());
        } catch (IOException e) {
            // closed
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "ad-server-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    public void routeAppHere() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void close() {
        server.stop(0);
        secure.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!(exchange instanceof HttpsExchange)) cleartext.add(path);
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
