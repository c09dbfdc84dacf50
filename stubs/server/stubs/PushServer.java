// Stand-in for the push server, which can't be had here: a TCP server on a loopback port. A client
// says "VER 1 <user agent>" or "AUTH <sig> <token>", then "SUB <topic>" per topic; the server answers
// "002" to an accepted client, "450" (and closes after the client does) to a client whose version is
// older than the minimum it was given, "401" (and closes) to an unknown token, and "PONG" to "PING". publish()
// sends "NOTIFY <topic> <length>" and the payload to the topic's subscribers.
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class PushServer {
    private final ServerSocket socket;
    private final String minimumVersion;
    private final Set<String> tokens = new HashSet<String>();
    private final List<Client> clients = new ArrayList<Client>();
    /** Every line the clients sent, in order. */
    public final List<String> received = new ArrayList<String>();

    private final class Client {
        final Socket socket;
        final Set<String> topics = new HashSet<String>();

        Client(Socket socket) {
            this.socket = socket;
        }

        synchronized void send(String text) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /**
         * Sends the reply and closes only after the client's lines already on the way are read, so
         * the close doesn't reset the connection and lose the reply before the client reads it.
         */
        void refuse(String reply, BufferedReader in) throws IOException {
            send(reply);
            socket.shutdownOutput();
            while (in.readLine() != null) {
            }
        }

        void serve() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (PushServer.this) {
                        received.add(line);
                    }
                    String[] t = line.split(" ");
                    if (t[0].equals("VER")) {
                        String ua = t.length > 2 ? t[2] : "";
                        if (olderThan(ua.substring(ua.indexOf('/') + 1), minimumVersion)) {
                            refuse("450 update required\r\n", in);
                            break;
                        }
                        send("002 ready\r\n");
                    } else if (t[0].equals("AUTH")) {
                        synchronized (PushServer.this) {
                            if (t.length < 3 || !tokens.contains(t[1] + " " + t[2])) {
                                send("401 unknown token\r\n");
                                break;
                            }
                        }
                        send("002 ready\r\n");
                    } else if (t[0].equals("SUB") && t.length > 1) {
                        synchronized (PushServer.this) {
                            topics.add(t[1]);
                        }
                    } else if (t[0].equals("PING")) {
                        send("PONG\r\n");
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                synchronized (PushServer.this) {
                    clients.remove(this);
                }
            }
        }
    }

    /** True when version a is older than b, comparing dotted numbers. */
    static boolean olderThan(String a, String b) {
        String[] x = a.split("[^0-9]+"), y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return p < q;
        }
        return false;
    }

    /** @param minimumVersion the oldest client version accepted, such as "1.0" */
    public PushServer(String minimumVersion) throws IOException {
        this.minimumVersion = minimumVersion;
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Client client = new Client(socket.accept());
                    synchronized (this) {
                        clients.add(client);
                    }
                    new Thread(client::serve).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** A token, as "sig token", that AUTH accepts from now on. */
    public synchronized void allowToken(String sigAndToken) {
        tokens.add(sigAndToken);
    }

    /** @return how many subscribers the payload was sent to */
    public synchronized int publish(String topic, String payload) throws IOException {
        int count = 0;
        for (Client c : clients) {
            if (c.topics.contains(topic)) {
                c.send("NOTIFY " + topic + " " + payload.length() + "\r\n" + payload);
                count++;
            }
        }
        return count;
    }

    /** How many clients are connected and subscribed to the topic. */
    public synchronized int subscribers(String topic) {
        int count = 0;
        for (Client c : clients) {
            if (c.topics.contains(topic)) count++;
        }
        return count;
    }

    /** Closes every client connection, as a server restart would. */
    public synchronized void dropClients() throws IOException {
        for (Client c : new ArrayList<Client>(clients)) {
            c.socket.close();
        }
    }

    public void stop() throws IOException {
        dropClients();
        socket.close();
    }
}
