package reportserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad platforms' report endpoints, which can't be had here: a local HTTP server
 * that answers every request with 200 and records its path with query and its headers.
 */
public class ReportServer {

    public static class Request {
        public final String path;
        public final Headers headers;

        Request(String path, Headers headers) {
            this.path = path;
            this.headers = headers;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestURI().toString(), exchange.getRequestHeaders()));
                requests.notifyAll();
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Waits up to timeoutMillis for at least count requests, then gives all received so far. */
    public List<Request> await(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
