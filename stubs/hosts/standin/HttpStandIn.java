// Base of the HTTP stand-ins (Dojo, Fabrick): a web service on a loopback address of this machine, used by the tests.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** An HTTP server on a free port of the given host; subclasses answer every request in handle. */
public abstract class HttpStandIn {
    private HttpServer http;

    public void start(String host) throws IOException {
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL to give the app, "http://host:port". */
    public String endPoint() {
        return "http://" + http.getAddress().getHostString() + ":" + http.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange ex) throws IOException;
}
