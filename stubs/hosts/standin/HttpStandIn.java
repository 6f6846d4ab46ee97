// Base of the HTTP stand-ins (Dojo, Fabrick): a web service on a loopback address of this machine, used by the tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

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
}
