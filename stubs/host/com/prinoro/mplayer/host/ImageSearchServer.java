/*
 * Stand-in for the web image-search service that GoogleAlbumartSearcher calls, which no machine
 * here reaches. It answers the searcher's request (rsz, start, q) with the JSON that the searcher
 * reads, listing the images in a folder whose file names hold every word of the query, with their
 * real sizes, and serves those files.
 *
 * Start: java stubs/host/com/prinoro/mplayer/host/ImageSearchServer.java FOLDER PORT
 * then point the app at it: -Dalbumart.search.server=http://127.0.0.1:PORT
 */
package com.prinoro.mplayer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class ImageSearchServer {
    private final HttpServer mServer;
    private final File mFolder;

    public ImageSearchServer(File folder, int port) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/ajax/services/search/images", this::search);
        mServer.createContext("/images/", this::image);
        mServer.start();
    }

    /** The scheme, host and port to give the app as its search server. */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        int size = Integer.parseInt(query.getOrDefault("rsz", "4"));
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");

        String[] names = mFolder.list();
        Arrays.sort(names);
        List<String> results = new ArrayList<>();
        int found = 0;
        for (String name : names) {
            String lower = name.toLowerCase(Locale.ROOT);
            // Matching is a plain substring test on the file name with no ranking, and hits come
            // in sorted file-name order, unlike the real search's relevance order.
            if (!Arrays.stream(words).allMatch(lower::contains)) {
                continue;
            }
            int[] dims = size(new File(mFolder, name));
            if (dims == null) {
                continue;
            }
            if (found >= start && found < start + size) {
                // Each result carries only width, height and url; the real service's results held
                // more fields, such as title and thumbnail url, and a cursor beside them.
                results.add(String.format("{\"width\":%d,\"height\":%d,\"url\":\"%s/images/%s\"}",
                        dims[0], dims[1], address(), URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
            }
            found++;
        }
        send(exchange, "application/json", ("{\"responseData\":{\"results\":["
                + String.join(",", results) + "]},\"responseStatus\":200}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/images/".length());
        File file = new File(mFolder, name);
        if (name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "image/*", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Width and height of an image file, or null when it is no image. */
    private static int[] size(File file) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers == null || !readers.hasNext()) {
                return null;
            }
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[] {reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        }
    }

    public static void main(String[] args) throws IOException {
        ImageSearchServer server = new ImageSearchServer(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("Image search on " + server.address() + ", serving " + args[0]);
    }
}
