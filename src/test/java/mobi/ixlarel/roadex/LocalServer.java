package mobi.ixlarel.roadex;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A fixed host of the code, served on this machine: the hosts file (src/test/resources/hosts)
 * points the host's name at the address given here. Paths missing from Files answer 404.
 */
public class LocalServer implements AutoCloseable {
    public final Map<String, byte[]> Files = new ConcurrentHashMap<>();
    public final List<String> Requests = new CopyOnWriteArrayList<>();
    private final HttpServer _server;

    public LocalServer(String address) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Requests.add(path);
            byte[] body = Files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            exchange.close();
        });
        _server.start();
    }

    @Override
    public void close() {
        _server.stop(0);
    }
}
