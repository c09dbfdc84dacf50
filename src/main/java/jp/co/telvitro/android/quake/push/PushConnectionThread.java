/*
 * Runs one push connection on its own thread. It gets a server from the service's authenticator,
 * opens a TCP socket, then sends a greeting and one SUB line per comma-separated topic. It reads a
 * line-based protocol until the stream ends. A two-state parser hands NOTIFY payloads to the
 * service's broadcast, posts status notifications, and stops the service on two fatal codes.
 * Failures schedule a reconnect through the service, while abort(), called from another thread,
 * closes the socket and waits for run() to end without rescheduling.
 */
package jp.co.telvitro.android.quake.push;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.co.telvitro.android.quake.AppEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Enumeration;

final class PushConnectionThread extends Thread {
    private String      topics[];
    private Socket      socket;
    private StringBuffer  buffer;
    /**
     * State 0 reads LF-terminated lines; state 1 waits for expectedLength characters of a NOTIFY
     * payload.
     */
    private int          parseState        = 0;
    final PushNotificationService service;
    private String      server;
    private String      topic;
    private int          expectedLength      = 0;
    /**
     * Volatile because abort() sets it from another thread while run() reads it. When it is set,
     * run() neither clears service.connection nor reschedules.
     */
    private volatile boolean  aborted           = false;
    
    public PushConnectionThread(PushNotificationService pushNotificationService, String topics) {
        this.service = pushNotificationService;
        // Topics "a,b" become two SUB lines; String.split drops trailing empty elements, so "a,b,"
        // gives the same two.
        this.topics = topics.split(",");
        this.socket = new Socket();
        this.buffer = new StringBuffer();
    }
    
    /**
     * Appends the new characters, then consumes as many complete lines and payloads as the buffer
     * holds; leftovers stay buffered for the next read. For example, "NOTIFY eq 5\nhello" sets
     * topic to eq and expectedLength to 5, broadcasts hello, and returns to state 0.
     */
    private void processInput(char buf[], int bufferSize) {
        if (buf != null && bufferSize > 0) {
            buffer.append(buf, 0, bufferSize);
        }
        
        again: for (;;) {
            switch (parseState) {
                case 0:
                    // LF区切りで一行分の文字列を切り出して `line' に格納します
                    int lfIndex;
                    // The parseState check stops line scanning once a NOTIFY switches to payload
                    // mode, so payload characters are never parsed as lines.
                    while (parseState == 0 && (lfIndex = buffer.indexOf("\n")) != -1) {
                        // CR is stripped so CRLF and LF line endings parse alike.
                        String line = buffer.substring(0, lfIndex).replace("\r", "");
                        buffer = new StringBuffer(buffer.substring(lfIndex + 1));
                        // Blank lines are skipped by restarting the outer loop.
                        if (line.length() == 0) continue again;
                        String[] tokens = line.split(" ");
                        if (tokens[0].equals("NOTIFY")) {
                            expectedLength = Integer.parseInt(tokens[2]);
                            topic = tokens[1];
                            parseState = 1;
                            // This recursive pass delivers any payload already in the buffer; the
                            // outer loop then resumes in whatever state that pass left behind.
                            drainBuffer();
                            continue again;
                        } else if (tokens[0].equals("PONG")) {
                            // 何もしない
                        } else if (tokens[0].equals("PING")) {
                            // 何もしない
                        } else if (tokens[0].matches("\\d+")) {
                            // 整数の場合
                            if (tokens[0].equals("002")) {
                                // Only the exact text 002 posts the waiting notification; other
                                // numeric forms such as 2 or 0002 do not.
                                service.statusTracker.showConnectedNotification();
                            }
                            final int code = Integer.parseInt(tokens[0]);
                            // Codes of 400 and above other than 505 and 450 are parsed but trigger
                            // no action.
                            if (code >= 400) {
                                // The following errors are fatal.
                                switch (code) {
                                    case 505:
                                    case 450:
                                        service.statusTracker.showUpdateRequiredNotification();
                                        // No reconnect follows; stopping the service aborts this
                                        // connection.
                                        aborted = true;
                                        service.stopSelf();
                                        break;
                                }
                            }
                        } else {
                            Log.d("PushNotificationService", "Unknown Command:" + line);
                        }
                    }
                    break again; // LF が見つからなくなった場合
                case 1:
                    // NOTIFY のデータ部
                    if (buffer.length() >= expectedLength) {
                        // expectedLength counts chars as decoded by the reader, not bytes.
                        service.broadcastPushReceived(topic, buffer.substring(0, expectedLength));
                        // Anything after the payload stays buffered, so a command that arrived in
                        // the same read is parsed on the next loop pass.
                        buffer = new StringBuffer(buffer.substring(expectedLength));
                        expectedLength = 0;
                        parseState = 0;
                        continue again;
                    }
                    break again;
            }
        }
    }
    
    /**
     * @return ネットワークが接続されているなら true、されていないなら false を返します。
     */
    private boolean isNetworkConnected() {
        final NetworkInfo ni = service.connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return (ni == null) ? false : ni.isConnected();
    }
    
    private void drainBuffer() {
        processInput(null, 0);
    }
    
    /**
     * @return 最初に見つかったアドレスがプライベートIPなら true、そうでないなら false を返します。
     */
    private static boolean isOnPrivateNetwork() {
        Enumeration<NetworkInterface> n;
        try {
            n = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            return false;
        }
        while (n.hasMoreElements()) {
            NetworkInterface i = n.nextElement();
            Enumeration<InetAddress> addresses = i.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                String ip = address.getHostAddress();
                // The unspecified and IPv4 loopback addresses are skipped. The first other address
                // decides the result, so later addresses and interfaces are never examined.
                if (ip.equals("0.0.0.0") || ip.equals("127.0.0.1")) continue;
                
                if (ip.startsWith("10.") || ip.startsWith("192.168.")) return true;
                if (ip.startsWith("172.")) {
                    try {
                        int octet = Integer.parseInt(ip.substring(4, ip.indexOf(".", 4)));
                        if (octet > 15 && octet < 32) return true;
                    } catch (Exception e) {}
                }
                return false;
            }
        }
        return false;
    }
    
    /**
     * @return Pushサーバーと接続されているなら true を返します。
     */
    public final boolean isConnected() {
        // Socket.isConnected stays true after close once a connect has succeeded, so this reports
        // that a connection was made at some point.
        return socket.isConnected();
    }
    
    /**
     * @return 接続先のPushサーバーを `server:port' の形式で返します。
     */
    public final String getServer() {
        return server;
    }
    
    /**
     * スレッドの処理を中断します。
     */
    public final void abort() {
        Log.d("PushNotificationService", "Connection aborting.");
        // Set before the socket is closed, so run(), woken by the failing read, sees the abort and
        // does not reschedule.
        aborted = true;
        try {
            socket.shutdownOutput();
        } catch (IOException e) {}
        try {
            socket.shutdownInput();
        } catch (IOException e) {}
        try {
            socket.close();
        } catch (IOException e) {}
        // Interruptions are ignored until the thread ends; calling this from the connection thread
        // itself would wait forever on its own join.
        for (;;) {
            try {
                join();
                return;
            } catch (InterruptedException e) {}
        }
    }
    
    public final void sendPing() {
        try {
            // Runs on the caller's thread, and a write error is dropped here.
            socket.getOutputStream().write("PING\r\n".getBytes());
        } catch (IOException e) {
        }
    }
    
    // スレッド処理
    public final void run() {
        // Every scheduleReconnect call for this attempt receives this start time.
        final long start = System.currentTimeMillis();
        
        // アクティブなネットワークインターフェースの種別を取得
        NetworkInfo info = service.connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            Log.d("PushNotificationService", "Unable get ActiveNetwork");
            service.scheduleReconnect(start);
            return;
        }
        
        int connectivityType;
        // Type codes passed to the authenticator: 4 when isFletsApp holds; on mobile, 2 if the
        // first address is private and 1 if not; 3 for any other network type.
        if (AppEnvironment.isFletsApp(service)) {
            connectivityType = 4;
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            if (isOnPrivateNetwork()) {
                connectivityType = 2;
            } else {
                connectivityType = 1;
            }
        } else {
            connectivityType = 3;
        }
        
        // Flets の場合はトークンを取得します。
        String token = null;
        if (AppEnvironment.isFletsApp(service)) {
            // This branch needs a token before choosing a server; a null token ends the attempt
            // with a rescheduled reconnect.
            token = service.authenticator.getToken(connectivityType);
            if (token == null) {
                Log.d("PushNotificationService", "getToken failed.");
                service.scheduleReconnect(start);
                return;
            }
            server = service.authenticator.pickServer(connectivityType);
        } else {
            server = service.authenticator.fetchServerList(connectivityType);
        }
        
        if (server == null) {
            Log.d("PushNotificationService", "getServer failed.");
            service.scheduleReconnect(start);
            return;
        }
        
        String host = null;
        int port = 0;
        try {
            Log.d("PushNotificationService", "selected Push Server: " + server);
            // For example, " host.example:7000 " trims and splits into host.example and port 7000.
            // A missing or non-numeric port lands in the catch and reschedules.
            String[] parts = server.trim().split(":");
            host = parts[0];
            port = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            service.scheduleReconnect(start);
            return;
        }
        
        // TCPコネクションの確立
        try {
            // The connect times out after 20000 ms (20 s); a timeout surfaces as an IOException in
            // the catch below.
            socket.connect(new InetSocketAddress(host, port), 20000);
            Log.d("PushNotificationService", "Connection established to push://" + socket.getInetAddress() + ":" + port + "/");
            // The keepalive is scheduled only after the connect succeeds, and the finally block
            // cancels it on every exit from this try.
            service.scheduleKeepalive();
            // The reader keeps the bytes of a character split between reads until the rest arrives.
            final InputStreamReader in = new InputStreamReader(socket.getInputStream());
            final OutputStream out = socket.getOutputStream();
            
            if (AppEnvironment.isFletsApp(service)) {
                // The first line sent is either AUTH with the token or VER 1 with the user agent,
                // and it always precedes the SUB lines.
                out.write(("AUTH " + token + "\r\n").getBytes());
            } else {
                out.write(("VER 1 " + AppEnvironment.getUserAgent(service) + "\r\n").getBytes());
            }
            
            for (int i = 0; i < topics.length; i++) {
                out.write(("SUB " + topics[i] + "\r\n").getBytes());
            }
            
            char buf[] = new char[1024];
            int bufferSize = 0;
            // read returns -1 only at end of stream, after a server close or an abort() shutdown;
            // an abort can also surface as an IOException.
            while ((bufferSize = in.read(buf)) >= 0) {
                processInput(buf, bufferSize);
            }
            
            if (!aborted) {
                Log.d("PushNotificationService", "Server closed connection unexpectedly.");
                service.statusTracker.clearStatusNotification();
            }
            
        } catch (IOException e) {
            Log.d("PushNotificationService", "Unexpected I/O error: " + e.toString());
            service.statusTracker.clearStatusNotification();
        } finally {
            service.cancelKeepalive();
            if (aborted) {
                Log.d("PushNotificationService", "Connection aborted, shutting down.");
            } else {
                try {
                    socket.close();
                } catch (IOException e) {}
                // The next RECONNECT then starts a new thread.
                synchronized (service) {
                    service.connection = null;
                }
                
                // With no network, nothing is scheduled here; ConnectivityReceiver calls
                // service.reconnect() once connectivity returns.
                if (isNetworkConnected()) {
                    service.scheduleReconnect(start);
                }
            }
            // Runs whether or not the thread was aborted, so the waiting notification is removed
            // whenever the connection phase ends.
            service.statusTracker.clearStatusNotification();
        }
    }
}
