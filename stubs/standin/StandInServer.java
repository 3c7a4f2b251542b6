/*
 * Stand-in for the enrollment servers (pinning, GSLB, bulk filters, profile gateway, MDM, bulk
 * result, CDN), which command devices and are not rebuilt: one HTTPS server on 127.0.0.1 that
 * answers each request from the files of a data folder and logs each request it got.
 *
 * A request METHOD /a/b is answered from DIR/METHOD/a/b.res (the first of the data folders that
 * has it), or for its n-th time from DIR/METHOD/a/b.N.res where there is one: the first line is
 * the status, then
 * header lines "Name: value" (sent as written), an empty line, and the body. A missing file
 * answers 404; each answer closes its connection. The key and
 * certificate are server.p12 beside this file (signed by ca.pem); the names the app uses are
 * pointed here by the run's hosts file and trust store.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final ServerSocket server;
    private final List<Path> data;
    /** "METHOD /path" of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The body of each request, in the same order. */
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    /** The headers of each request (names in lower case), in the same order. */
    public final List<Map<String, String>> headers = new CopyOnWriteArrayList<>();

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
        server = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::accept, "stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "stand-in request").start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** One request a connection: the answer closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = s.getOutputStream()) {
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> requestHeaders = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                // A header line with no colon makes substring throw, so the connection closes with
                // no answer at all, where an HTTP server would answer 400 Bad Request.
                requestHeaders.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            // Only Content-Length sets how much body is read, so a chunked request body is logged
            // as empty and never decoded, unlike an HTTP/1.1 server, which must accept chunked
            // bodies.
            byte[] body = in.readNBytes(Integer.parseInt(requestHeaders.getOrDefault("content-length", "0")));
            String method = requestLine[0];
            String path = requestLine[1].split("\\?")[0];
            requests.add(method + " " + path);
            bodies.add(new String(body, StandardCharsets.UTF_8));
            headers.add(requestHeaders);
            answer(method, path, requestLine[1], out);
        } catch (IOException | RuntimeException e) {
            System.out.println("[stand-in] " + e);
        }
    }

    private void answer(String method, String path, String uri, OutputStream out) throws IOException {
        long nth = requests.stream().filter((method + " " + path)::equals).count();
        Path file = find(method + path + "." + nth + ".res");
        if (file == null) {
            file = find(method + path + ".res");
        }
        String head = "404";
        byte[] content = new byte[0];
        if (file != null) {
            byte[] raw = Files.readAllBytes(file);
            int end = indexOf(raw, "\n\n".getBytes(StandardCharsets.UTF_8));
            head = new String(raw, 0, end < 0 ? raw.length : end, StandardCharsets.UTF_8).trim();
            content = end < 0 ? new byte[0] : Arrays.copyOfRange(raw, end + 2, raw.length);
        }
        String[] lines = head.split("\n");
        int status = Integer.parseInt(lines[0].trim());
        System.out.println("[stand-in] " + method + " " + uri + " -> " + status);
        StringBuilder response = new StringBuilder("HTTP/1.1 " + status + " Stand-in\r\n");
        boolean lengthGiven = false;
        for (int i = 1; i < lines.length; i++) {
            response.append(lines[i].trim()).append("\r\n");
            lengthGiven |= lines[i].toLowerCase(Locale.ROOT).startsWith("content-length:");
        }
        boolean noBody = method.equals("HEAD") || status == 204 || status == 304;
        if (!lengthGiven && !noBody) {
            response.append("Content-Length: ").append(content.length).append("\r\n");
        }
        response.append("Connection: close\r\n\r\n");
        out.write(response.toString().getBytes(StandardCharsets.UTF_8));
        if (!noBody) {
            out.write(content);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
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
