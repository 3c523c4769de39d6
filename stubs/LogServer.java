package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the log server: it receives the JSON POSTed over HTTPS on 127.0.0.1:443 and keeps
 * what it got. The test JVM's hosts file (src/test/netns/hosts) points both log host names here,
 * and its certificate, made at run time by src/test/netns/bin/java, is that JVM's trust store.
 */
public class LogServer implements AutoCloseable {
    /** One POST received: the host it was sent to, its path and its body. */
    public static class Post {
        public final String host;
        public final String path;
        public final String body;

        Post(String host, String path, String body) {
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    public final BlockingQueue<Post> posts = new LinkedBlockingQueue<>();
    private final HttpsServer server;

    public LogServer() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(new Post(exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getPath(), body));
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
