// Stand-in for the app's servers: the panel (HTTP, 127.0.0.1:<port argument>, stubs/panel.txt) and
// the media host https://media.streamhost.example (127.0.0.1:443, stubs/ images).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import javax.net.ssl.SSLContext;
import static java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME;

/**
 * Runs two local servers from files under stubs: on the port given as the first argument, an HTTP
 * panel that answers from panel.txt lines, and an HTTPS media server on port 443 that serves three
 * mapped images with ETag and Last-Modified headers and replies 304 when the conditional request
 * headers match.
 */
public class StubServer {
    static final Map<String, String> IMAGES = Map.of("/img/bg.jpg", "bg.jpg", "/img/logo.png", "logo.png", "/api/qr/qr.png", "qr.png");

    public static void main(String[] args) throws Exception {
        HttpServer panel = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        panel.createContext("/", StubServer::panel);
        panel.start();
        System.setProperty("javax.net.ssl.keyStore", "target/media.p12");
        System.setProperty("javax.net.ssl.keyStorePassword", "unitv-media");
        HttpsServer media = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        media.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        media.createContext("/", StubServer::media);
        media.start();
    }

    static void panel(HttpExchange ex) throws IOException {
        String query = "&" + ex.getRequestURI().getQuery() + "&", user = "{}";
        List<String> streams = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs/panel.txt"))) {
            String[] f = line.split(" ", 5);
            if (f[0].equals("stream")) streams.add("{\"stream_id\":" + f[1] + ",\"name\":\"" + line.split(" ", 3)[2] + "\"}");
            if (f[0].equals("user") && query.contains("&username=" + f[1] + "&") && query.contains("&password=" + f[2] + "&"))
                user = "{\"user_info\":{\"username\":\"" + f[1] + "\",\"status\":\"" + f[3] + "\",\"exp_date\":" + f[4] + "}}";
        }
        send(ex, 200, (user.equals("{}") || !query.contains("&action=get_live_streams&") ? user : streams.toString()).getBytes("UTF-8"));
    }

    static void media(HttpExchange ex) throws IOException {
        File file = new File("stubs", IMAGES.getOrDefault(ex.getRequestURI().getPath(), "-"));
        Instant modified = Instant.ofEpochSecond(file.lastModified() / 1000);
        String etag = "\"" + file.length() + "-" + modified.getEpochSecond() + "\"", since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", RFC_1123_DATE_TIME.format(modified.atZone(ZoneOffset.UTC)));
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))
                || since != null && !ZonedDateTime.parse(since, RFC_1123_DATE_TIME).toInstant().isBefore(modified)) send(ex, 304, new byte[0]);
        else send(ex, 200, Files.readAllBytes(file.toPath()));
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
