/*
 * Stand-in for the game's avatar upload server, which is not part of this project. It listens on
 * 127.0.0.1 at a free port: a multipart POST with a file part stores the file's bytes under the
 * file's name and answers {"err_code":0,"url":"http://127.0.0.1:<port>/<name>"}; a GET of that
 * url serves the bytes back; any other request answers a non-zero err_code.
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadServer {

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that uploads go to. */
    public String url() {
        return base() + "upload";
    }

    public void stop() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] stored = files.get(exchange.getRequestURI().getPath().substring(1));
        if (exchange.getRequestMethod().equals("GET") && stored != null) {
            answer(exchange, stored);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String json = "{\"err_code\":1,\"url\":\"\"}";
        if (exchange.getRequestMethod().equals("POST") && contentType != null
                && contentType.contains("boundary=")) {
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
            // ISO-8859-1 keeps one char per byte, so indexes in text are indexes in body.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int nameAt = text.indexOf("filename=\"");
            if (nameAt != -1) {
                String name = text.substring(nameAt + 10, text.indexOf('"', nameAt + 10));
                int start = text.indexOf("\r\n\r\n", nameAt) + 4;
                int end = text.indexOf("\r\n" + boundary, start);
                files.put(name, Arrays.copyOfRange(body, start, end));
                json = "{\"err_code\":0,\"url\":\"" + base() + name + "\"}";
            }
        }
        answer(exchange, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
