// Stand-in for the https servers api.feed.example and auth.service.example, which can't be had
// here: an https server on 127.0.0.1:443 with the certificate the build makes (-Dstubs.keystore).
// /servers.txt, /servers_sp.txt and /servers_default.txt give the push server's host:port;
// /push/servers lists it for every connectivity type; /push/dispatch hands out a new token that the
// push server then accepts; /billing/verify refuses every purchase.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AuthServer implements HttpHandler {
    private final PushServer push;
    private final String pushHost;
    private HttpsServer server;

    private AuthServer(PushServer push, String pushHost) {
        this.push = push;
        this.pushHost = pushHost;
    }

    /**
     * @param pushHost the host name the answers give for the push server
     */
    public static AuthServer start(PushServer push, String pushHost) throws Exception {
        AuthServer auth = new AuthServer(push, pushHost);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"));
        keys.load(in, password);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
        auth.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        auth.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        auth.server.createContext("/", auth);
        auth.server.start();
        return auth;
    }

    public void stop() {
        server.stop(0);
    }

    private String serversJson() {
        StringBuilder json = new StringBuilder("\"servers_expire\":" + (System.currentTimeMillis() + 3600000L) + ",\"servers\":[");
        for (int type = 1; type <= 4; type++) {
            json.append(type == 1 ? "" : ",").append("{\"type\":").append(type).append(",\"server\":\"")
                    .append(pushHost).append(':').append(push.getPort()).append("\"}");
        }
        return json.append(']').toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        if (path.matches("/servers(_sp|_default)?\\.txt")) {
            body = pushHost + ":" + push.getPort() + "\n";
        } else if (path.equals("/push/servers")) {
            body = "{\"status\":\"OK\"," + serversJson() + "}";
        } else if (path.equals("/push/dispatch")) {
            String token = UUID.randomUUID().toString();
            String sig = Integer.toHexString(token.hashCode());
            push.allowToken(sig + " " + token);
            body = "{\"status\":\"OK\",\"token\":\"" + token + "\",\"sig\":\"" + sig + "\"," + serversJson() + "}";
        } else if (path.equals("/billing/verify")) {
            body = "{\"status\":\"NG\"}";
        } else {
            status = 404;
            body = "not found";
        }
        FeedServer.respond(exchange, status, body);
    }
}
