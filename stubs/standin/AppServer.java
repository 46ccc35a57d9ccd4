package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the app's own server, which can't be had here. It runs on this machine, records
 * each event that NetworkHelper sends (the path and query, such as "/pound?weight=180") and
 * answers it with the number of events recorded so far, as {"recorded":N}.
 */
public class AppServer {
    private final HttpServer mServer;
    private final List<String> mReceived = new CopyOnWriteArrayList<>();

    public AppServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                mReceived.add(exchange.getRequestURI().toString());
                byte[] body = ("{\"recorded\":" + mReceived.size() + "}").getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        mServer.start();
    }

    public String getAddress() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public List<String> getReceived() {
        return mReceived;
    }

    public void stop() {
        mServer.stop(0);
    }
}
