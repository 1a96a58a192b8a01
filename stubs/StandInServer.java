/*
 * Stand-in for the outside servers the program calls (not part of the application): a small
 * HTTP server on loopback that answers from the records kept in stubs/data.
 *   GET /taldavik/version.txt  -> the version-check line (data/version.txt)
 *
 * Start: java stubs/StandInServer.java [port] [data folder]   (defaults: 8089, stubs/data)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/taldavik/version.txt", ex -> reply(ex, 200, Files.readString(data.resolve("version.txt"))));
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
