package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Replacement for the pins service that ImageHelper downloads its image list from, which can't be
 * had here. It serves one folder of images on this machine: a path ending in /pins/ answers the
 * board in the service's shape, data.pins[].images["237x"].url, one pin for each image, pointing
 * at /236x/NAME; /236x/NAME and /736x/NAME answer the image itself.
 */
public class PinsServer {
    private final HttpServer mServer;

    public PinsServer(final File folder) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body;
                if (path.endsWith("/pins/")) {
                    String[] names = folder.list();
                    Arrays.sort(names);
                    StringBuilder pins = new StringBuilder();
                    for (String name : names) {
                        pins.append(pins.length() == 0 ? "" : ",").append("{\"images\":{\"237x\":{\"url\":\"")
                                .append(getAddress()).append("/236x/").append(name).append("\"}}}");
                    }
                    body = ("{\"data\":{\"pins\":[" + pins + "]}}").getBytes("UTF-8");
                } else {
                    File image = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                    if (!image.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    body = Files.readAllBytes(image.toPath());
                }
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

    public String getBoardUrl() {
        return getAddress() + "/v3/pidgets/boards/exampleuser/resist/pins/";
    }

    public void stop() {
        mServer.stop(0);
    }
}
