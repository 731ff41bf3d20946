package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the hosts the app talks to and that cannot be had here: the podcast's feed host,
 * the audio files its feed links to, and a live stream's SHOUTcast status page. A small HTTP
 * server on 127.0.0.1 (a free port) that serves, for any host, the bodies it is given under
 * their full URLs. start() points the JVM's standard proxy settings (http.proxyHost,
 * http.proxyPort) at it, so the app's own http:// requests reach it unchanged.
 */
public final class HttpStub {

    private static final class Response {
        final int status;
        final String type;
        final byte[] body;
        final int chunkDelayMillis;

        Response(int status, String type, byte[] body, int chunkDelayMillis) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.chunkDelayMillis = chunkDelayMillis;
        }
    }

    private final HttpServer server;
    private final Map<String, Response> responses = new ConcurrentHashMap<>();
    /** Every URL asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private HttpStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static HttpStub start() throws IOException {
        HttpStub stub = new HttpStub();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return stub;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
    }

    /** Serves body with status 200 under the full URL. */
    public HttpStub serve(String url, String contentType, byte[] body) {
        responses.put(url, new Response(200, contentType, body, 0));
        return this;
    }

    /** Like serve, but sends the body slowly, 1 KiB per chunk with the given pause between chunks. */
    public HttpStub serveSlowly(String url, String contentType, byte[] body, int chunkDelayMillis) {
        responses.put(url, new Response(200, contentType, body, chunkDelayMillis));
        return this;
    }

    /** Answers the URL with the given status and a short HTML body. */
    public HttpStub fail(String url, int status) {
        responses.put(url, new Response(status, "text/html", ("<html><body>" + status + "</body></html>").getBytes(), 0));
        return this;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        // A request sent through a proxy carries the full URL, while a direct request carries only
        // the path, so the Host header rebuilds the key used by serve and fail.
        if (!url.startsWith("http")) {
            url = "http://" + exchange.getRequestHeaders().getFirst("Host") + url;
        }
        requests.add(url);
        Response response = responses.get(url);
        if (response == null) {
            response = new Response(404, "text/html", "<html><body>Not found</body></html>".getBytes(), 0);
        }
        exchange.getResponseHeaders().set("Content-Type", response.type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(response.status, head ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; !head && i < response.body.length; i += 1024) {
                out.write(response.body, i, Math.min(1024, response.body.length - i));
                out.flush();
                if (response.chunkDelayMillis > 0) {
                    Thread.sleep(response.chunkDelayMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The client went away, for example a cancelled download.
        }
    }
}
