// Base of the HTTP stand-ins (Dojo, Fabrick): a web service on a loopback address of this machine, used by the tests and the start command.
package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** An HTTP server on the given host and port (0: a free one); subclasses answer every request in handle. */
public abstract class HttpStandIn {
    private HttpServer http;

    public void start(String host, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    protected abstract void handle(HttpExchange ex) throws IOException;

    /** Answers the request with this status and JSON body. */
    protected static void reply(HttpExchange ex, int code, JsonObject out) throws IOException {
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
