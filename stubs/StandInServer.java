/*
 * Stand-in for the outside servers the program calls (not part of the application): a small
 * HTTP server on loopback that answers from the records kept in stubs/data.
 *   GET /taldavik/version.txt  -> the version-check line (data/version.txt)
 *   GET /entrez/eutils/efetch.fcgi?db=nucleotide&id=ID&rettype=gb&retmode=text
 *                              -> the GenBank record of ID from data/nucleotide.gb
 *   GET /entrez/eutils/efetch.fcgi?db=protein&id=ID&rettype=gp&retmode=text
 *                              -> the GenPept record of ID from data/protein.gp
 *     (NCBI EFetch; parameters in any order; ID is a LOCUS name, accession or accession.version)
 *   GET /uniprot/ID.txt        -> the UniProt flat-file entry of ID (entry name or accession)
 *                                 from data/uniprot.txt
 * An unknown ID gets 404, an EFetch request for another db/rettype/retmode gets 400.
 *
 * Start: java stubs/StandInServer.java [port] [data folder]   (defaults: 8089, stubs/data;
 * port 0 picks a free port, printed on the first line)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/taldavik/version.txt", ex -> reply(ex, 200, Files.readString(data.resolve("version.txt"))));
        server.createContext("/entrez/eutils/efetch.fcgi", ex -> efetch(ex, data));
        server.createContext("/uniprot/", ex -> uniprot(ex, data));
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void efetch(HttpExchange ex, Path data) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String file = null;
        if ("text".equals(q.get("retmode")) && "nucleotide".equals(q.get("db")) && "gb".equals(q.get("rettype"))) {
            file = "nucleotide.gb";
        } else if ("text".equals(q.get("retmode")) && "protein".equals(q.get("db")) && "gp".equals(q.get("rettype"))) {
            file = "protein.gp";
        }
        if (file == null || q.get("id") == null) {
            reply(ex, 400, "Error: unsupported request " + query + "\n");
            return;
        }
        // A comma-separated id list is matched here as one id and gets 404. NCBI EFetch instead
        // returns a record for each id in such a list.
        answer(ex, data.resolve(file), q.get("id"));
    }

    static void uniprot(HttpExchange ex, Path data) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/uniprot/".length());
        if (!name.endsWith(".txt")) {
            reply(ex, 404, "Error: unknown resource " + name + "\n");
            return;
        }
        answer(ex, data.resolve("uniprot.txt"), name.substring(0, name.length() - ".txt".length()));
    }

    /**
     * Replies with the record of the file whose name or accession is id; records end with "//".
     */
    static void answer(HttpExchange ex, Path file, String id) throws IOException {
        StringBuilder record = new StringBuilder();
        boolean found = false;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            record.append(line).append('\n');
            String[] t = line.split("[\\s;]+");
            if (t[0].equals("LOCUS") || t[0].equals("ID")) {
                found |= t.length > 1 && t[1].equalsIgnoreCase(id);
            } else if (t[0].equals("ACCESSION") || t[0].equals("VERSION") || t[0].equals("AC")) {
                for (int i = 1; i < t.length; i++) {
                    found |= t[i].equalsIgnoreCase(id);
                }
            } else if (line.equals("//")) {
                if (found) {
                    reply(ex, 200, record.toString());
                    return;
                }
                record.setLength(0);
            }
        }
        reply(ex, 404, "Error: no record for id " + id + "\n");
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
