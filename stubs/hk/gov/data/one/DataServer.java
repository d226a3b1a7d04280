// Stands in for the government's data servers that the app reads at fixed hosts:
// tdcctv.data.one.gov.hk (traffic-camera JPEGs) and resource.data.one.gov.hk (the special traffic
// news feed), which cannot be reached here. A plain HTTP server on port 80 of this machine, at the
// address that the hosts file (-Djdk.net.hosts.file) gives the host's name. It answers a path from
// Files, which the tests fill, else from the file at <folder>/<host name>/<path> when a folder is
// given (the start gives the one that the setting stub.government.data names); anything else
// answers 404.
package hk.gov.data.one;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataServer implements AutoCloseable {
    public final Map<String, byte[]> Files = new ConcurrentHashMap<>();
    public final List<String> Requests = new CopyOnWriteArrayList<>();
    private final HttpServer _server;

    public DataServer(String address) throws IOException {
        this(address, null);
    }

    public DataServer(String address, File folder) throws IOException {
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 80), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Requests.add(path);
            byte[] body = Files.get(path);
            if (body == null && folder != null) {
                String host = exchange.getRequestHeaders().getFirst("Host").split(":")[0];
                File file = new File(new File(folder, host), path);
                if (file.isFile())
                    body = java.nio.file.Files.readAllBytes(file.toPath());
            }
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
