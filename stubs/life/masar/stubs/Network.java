/*
 * Stand-in for the phone's network: an "https" URL stream handler that sends the app's URLs for
 * the recording host (assets.example) and the push endpoint (push.example) to the loopback server
 * of Hosts as plain HTTP, keeping the URL's path and query. Any other host is unknown here. The
 * handler is installed once per JVM; the port is read at each connection, so it follows the
 * server that the run started last.
 */
package life.masar.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;

final class Network extends URLStreamHandler {
    static final String PORT = "stubs.hosts.port";

    static void install(int port) {
        System.setProperty(PORT, String.valueOf(port));
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Network() : null);
        } catch (Error alreadyInstalled) {
            // A factory can be set once per JVM; an earlier run installed this one.
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!url.getHost().equals("assets.example") && !url.getHost().equals("push.example"))
            throw new UnknownHostException(url.getHost());
        return new URL("http://127.0.0.1:" + System.getProperty(PORT) + url.getFile()).openConnection();
    }
}
