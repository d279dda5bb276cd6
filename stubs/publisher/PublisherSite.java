/*
 * Stand-in for the publisher's web site, which can't be had here. A real HTTP server on 127.0.0.1
 * answers GET /page/index?mu=X with X.html from the folder last given to serve(), and a URL
 * handler sends https://publisher.example/... to it; every other address keeps the JDK's handlers.
 */
package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class PublisherSite {
    // Robolectric loads this class anew in each sandbox, so the JVM-wide state lives in system
    // properties: the URL handler factory may be set only once a JVM.
    private static final String PORT = "publisher.port";
    private static final String FOLDER = "publisher.folder";

    private PublisherSite() {}

    /** Serves the pages in the folder from now on, starting the server on the first call. */
    public static synchronized void serve(Path folder) throws IOException {
        System.setProperty(FOLDER, folder.toAbsolutePath().toString());
        if (System.getProperty(PORT) != null) return;
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // Kept before the factory is set, so other https addresses go to the JDK's own handler.
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
            @Override public URLStreamHandler createURLStreamHandler(String protocol) {
                if (!"https".equals(protocol)) return null;
                return new URLStreamHandler() {
                    @Override protected URLConnection openConnection(URL url) throws IOException {
                        if (!"publisher.example".equalsIgnoreCase(url.getHost())) {
                            return new URL(jdkHttps, url.toExternalForm()).openConnection();
                        }
                        return new URL("http", "127.0.0.1",
                                Integer.parseInt(System.getProperty(PORT)),
                                url.getFile()).openConnection();
                    }
                };
            }
        });
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Path page = null;
        if ("GET".equals(exchange.getRequestMethod())
                && "/page/index".equals(exchange.getRequestURI().getPath())
                && query != null && query.matches("mu=\\w+")) {
            page = Paths.get(System.getProperty(FOLDER), query.substring(3) + ".html");
        }
        if (page == null || !Files.isRegularFile(page)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(page);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
