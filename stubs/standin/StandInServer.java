/*
 * Stand-in for the enrollment servers (pinning, GSLB, bulk filters, profile gateway, MDM, bulk
 * result, CDN), which command devices and are not rebuilt: one HTTPS server on 127.0.0.1 that
 * answers each request from the files of a data folder and logs each request it got.
 *
 * A request METHOD /a/b is answered from DIR/METHOD/a/b.res (the first of the data folders that
 * has it), or for its n-th time from DIR/METHOD/a/b.N.res where there is one: the first line is
 * the status, then
 * header lines "Name: value", an empty line, and the body. A missing file answers 404. The key and
 * certificate are server.p12 beside this file (signed by ca.pem); the names the app uses are
 * pointed here by the run's hosts file and trust store.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final HttpsServer server;
    private final List<Path> data;
    /** "METHOD /path" of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The body of each request, in the same order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /** The headers of each request, in the same order. */
    public final List<Headers> headers = new CopyOnWriteArrayList<>();

    public StandInServer(Path keyStore, char[] password, int port, List<Path> data) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(method + " " + path);
        bodies.add(body);
        headers.add(exchange.getRequestHeaders());
        long nth = requests.stream().filter((method + " " + path)::equals).count();
        Path file = find(method + path + "." + nth + ".res");
        if (file == null) {
            file = find(method + path + ".res");
        }
        int status = 404;
        byte[] content = new byte[0];
        if (file != null) {
            byte[] raw = Files.readAllBytes(file);
            int end = indexOf(raw, "\n\n".getBytes(StandardCharsets.UTF_8));
            String head = new String(raw, 0, end < 0 ? raw.length : end, StandardCharsets.UTF_8);
            content = end < 0 ? new byte[0] : Arrays.copyOfRange(raw, end + 2, raw.length);
            String[] lines = head.split("\n");
            status = Integer.parseInt(lines[0].trim());
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                exchange.getResponseHeaders().add(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
            }
        }
        System.out.println("[stand-in] " + method + " " + exchange.getRequestURI() + " -> " + status);
        boolean noBody = method.equals("HEAD") || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, noBody ? -1 : content.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }

    /** The first data folder's file for the request wins, so a folder can override another. */
    private Path find(String name) {
        for (Path folder : data) {
            Path file = folder.resolve(name).normalize();
            if (file.startsWith(folder) && Files.isRegularFile(file)) {
                return file;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
                return i;
            }
        }
        return -1;
    }
}
