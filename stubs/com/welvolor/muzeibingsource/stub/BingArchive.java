/*
 * Stand-in for Bing's image archive, which no machine here reaches: answers /HPImageArchive.aspx?idx=I&n=N
 * with the N images from index I on of an archive file, read at each request: one image a line, newest
 * first, with the tab-separated fields urlbase, copyright, copyrightsource, wp. hsh hashes urlbase.
 * Start: java stubs/com/welvolor/muzeibingsource/stub/BingArchive.java PORT ARCHIVE_FILE
 */
package com.welvolor.muzeibingsource.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.StringJoiner;
import java.util.UUID;

public class BingArchive {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Bing archive stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, Path archive) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/HPImageArchive.aspx", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery();
            List<String> lines = Files.readAllLines(archive);
            lines.removeIf(String::isBlank);
            int from = Math.min(parameter(query, "idx"), lines.size());
            StringJoiner images = new StringJoiner(",", "{\"images\":[", "]}");
            for (String line : lines.subList(from, Math.min(from + parameter(query, "n"), lines.size()))) {
                String[] fields = line.split("\t");
                images.add("{\"urlbase\":" + quote(fields[0]) + ",\"copyright\":" + quote(fields[1])
                        + ",\"copyrightsource\":" + quote(fields[2]) + ",\"wp\":" + Boolean.parseBoolean(fields[3])
                        + ",\"hsh\":" + quote(hash(fields[0])) + "}");
            }
            byte[] body = images.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static int parameter(String query, String name) {
        return Integer.parseInt(query.split("&" + name + "=")[1].split("&")[0]);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The text's name-based UUID in hex: its MD5, with the UUID's version bits set. */
    public static String hash(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
