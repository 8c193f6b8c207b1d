/*
 * Stand-in for the comics feed server, which can't be had here: a small HTTP server on the JDK's
 * com.sun.net.httpserver that serves the Atom feeds and images the app asks for.
 *
 *   java stubs/FeedServer.java PORT [DATA]      (DATA defaults to stubs/feed.xml)
 *
 * The app's addresses (http://comics.example/...) stay as written: the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=PORT send them here.
 * - /mobile-xml-comics.php?since=N: the comic, video and deleted entries of DATA updated after N
 *   (Unix seconds)
 * - /mobile-xml-news.php: the news entries of DATA
 * - any other path: the file of that name under stubs/, 404 when there is none
 */

package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {
    private static final Path FILES = Paths.get("stubs");
    private static final Pattern ENTRY = Pattern.compile("<entry>.*?</entry>", Pattern.DOTALL);
    private static final Pattern CATEGORY = Pattern.compile("<category term=\"([^\"]*)\"");
    private static final Pattern UPDATED = Pattern.compile("<updated>([^<]*)</updated>");
    private static final Pattern SINCE = Pattern.compile("(?:^|&)since=(-?\\d+)");
    private static final DateTimeFormatter ISO8601 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/feed.xml"));
        System.out.println("Feed server listening on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/mobile-xml-comics.php")) {
                    Matcher since = SINCE.matcher(String.valueOf(exchange.getRequestURI().getQuery()));
                    long after = since.find() ? Long.parseLong(since.group(1)) : 0;
                    send(exchange, 200, feed(data, List.of("comic", "video", "deleted"), after), "application/atom+xml");
                } else if (path.equals("/mobile-xml-news.php")) {
                    send(exchange, 200, feed(data, List.of("news"), Long.MIN_VALUE), "application/atom+xml");
                } else {
                    Path file = FILES.resolve(path.substring(1)).normalize();
                    if (file.startsWith(FILES) && Files.isRegularFile(file)) {
                        send(exchange, 200, Files.readAllBytes(file), Files.probeContentType(file));
                    } else {
                        send(exchange, 404, new byte[0], "text/plain");
                    }
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * The entries of the data file in the given categories that were updated after the given
     * second, in one Atom feed.
     */
    static byte[] feed(Path data, List<String> categories, long after) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
        Matcher entry = ENTRY.matcher(Files.readString(data));
        while (entry.find()) {
            Matcher category = CATEGORY.matcher(entry.group());
            Matcher updated = UPDATED.matcher(entry.group());
            if (category.find() && categories.contains(category.group(1)) && updated.find()
                    && OffsetDateTime.parse(updated.group(1).replaceAll("Z$", "+0000"), ISO8601).toEpochSecond() > after) {
                feed.append(entry.group()).append('\n');
            }
        }
        return feed.append("</feed>\n").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
