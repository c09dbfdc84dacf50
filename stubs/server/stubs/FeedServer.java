// Stand-in for the quake feed servers (api.quake-alerts.example, api.quake.example), which can't
// be had here: an http server on 127.0.0.1:80 that builds its answers from one input file of
// announcements. Each line of the file is one announcement, its fields split by spaces:
//   quake_id quake_time announce_no announce_order announce_time training_type epicenter_code
//   epicenter_lat epicenter_lng depth magnitude seismic_scale
// Lines starting with # are comments. /quake/index.xml lists each quake once, as its latest
// announcement, newest quake first; /quake/view/<id>.json gives all announcements of a quake.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FeedServer implements HttpHandler {
    private static final String[] FIELDS = { "quake_id", "quake_time", "announce_no", "announce_order",
            "announce_time", "training_type", "epicenter_code", "epicenter_lat", "epicenter_lng", "depth",
            "magnitude", "seismic_scale" };
    private final File input;
    private HttpServer server;

    private FeedServer(File input) {
        this.input = input;
    }

    /** Serves the announcements of the file, read anew at each request. */
    public static FeedServer start(File input) throws IOException {
        FeedServer feed = new FeedServer(input);
        feed.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        feed.server.createContext("/quake/", feed);
        feed.server.start();
        return feed;
    }

    public void stop() {
        server.stop(0);
    }

    /** The announcements grouped by quake id, in file order. */
    private Map<String, List<String[]>> read() throws IOException {
        Map<String, List<String[]>> quakes = new LinkedHashMap<String, List<String[]>>();
        for (String line : Files.readAllLines(input.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.startsWith("#") || f.length != FIELDS.length) continue;
            quakes.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(f);
        }
        return quakes;
    }

    private static String index(Map<String, List<String[]>> quakes) {
        List<String[]> latest = new ArrayList<String[]>();
        for (List<String[]> announcements : quakes.values()) {
            String[] last = announcements.get(0);
            for (String[] a : announcements) {
                if (Integer.parseInt(a[2]) > Integer.parseInt(last[2])) last = a;
            }
            latest.add(last);
        }
        latest.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<quakes>\n");
        for (String[] a : latest) {
            xml.append("<quake><quake_id>").append(a[0]).append("</quake_id><eq_code_no>").append(a[2])
                    .append("</eq_code_no><eq_date>").append(a[1]).append("</eq_date><training_type>").append(a[5])
                    .append("</training_type><epicenter_code>").append(a[6]).append("</epicenter_code><depth>")
                    .append(a[9]).append("</depth><magnitude>").append(a[10]).append("</magnitude><seismic_scale>")
                    .append(a[11]).append("</seismic_scale><epicenter_lat>").append(a[7])
                    .append("</epicenter_lat><epicenter_lng>").append(a[8]).append("</epicenter_lng></quake>\n");
        }
        return xml.append("</quakes>\n").toString();
    }

    private static String view(List<String[]> announcements) {
        if (announcements == null) return "{\"status\":\"NG\"}";
        StringBuilder json = new StringBuilder("{\"status\":\"OK\",\"records\":[");
        for (int i = 0; i < announcements.size(); i++) {
            json.append(i == 0 ? "{" : ",{");
            for (int k = 0; k < FIELDS.length; k++) {
                json.append(k == 0 ? "" : ",").append('"').append(FIELDS[k]).append("\":\"")
                        .append(announcements.get(i)[k]).append('"');
            }
            json.append('}');
        }
        return json.append("]}").toString();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        int status = 200;
        Map<String, List<String[]>> quakes = read();
        if (path.equals("/quake/index.xml")) {
            body = index(quakes);
        } else if (path.startsWith("/quake/view/") && path.endsWith(".json")) {
            body = view(quakes.get(path.substring("/quake/view/".length(), path.length() - 5)));
        } else {
            status = 404;
            body = "not found";
        }
        respond(exchange, status, body);
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
