// Stand-in for the maker's wallpaper web service (wallpapers.example and media.example), which cannot be had:
// a small HTTP server that serves a folder of wallpapers (one folder each, an info.json and its images).
// The app reaches it through Java's proxy settings (http.proxyHost / http.proxyPort).
package com.quavonex.parallaxwp.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WallpaperWebService {

    private final Gson gson = new Gson();
    private final File folder;
    private final Map<String, Integer> downloads = new HashMap<>();

    public WallpaperWebService(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/wallpapers");
        HttpServer server = new WallpaperWebService(folder).start(port);
        System.out.println("Wallpaper web service stand-in on 127.0.0.1:" + server.getAddress().getPort() + ", serving " + folder);
    }

    // starts on the loopback address; port 0 takes a free one
    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        boolean post = exchange.getRequestMethod().equals("POST");
        try {
            JsonObject info = path.length > 1 ? readInfo(path[1]) : null;
            if (path[0].equals("list") && path.length == 2 && !post) {
                list(exchange, path[1]);
            } else if (info == null) {
                error(exchange, 404, "unknown wallpaper");
            } else if ((path[0].equals("info") || path[0].equals("info-noinc")) && path.length == 2 && !post) {
                json(exchange, 200, infoEntry(folderOf(path[1]).getName(), info));
            } else if (path[0].equals("download") && path.length == 2 && post) {
                String key = folderOf(path[1]).getName();
                synchronized (downloads) {
                    downloads.put(key, downloadsOf(key, info) + 1);
                }
                JsonObject resp = new JsonObject();
                for (String field : new String[]{"name", "description", "layerNames", "nLayers", "stars"}) {
                    resp.add(field, info.get(field));
                }
                json(exchange, 200, resp);
            } else if (path[0].equals("securedownload") && path.length == 3 && post) {
                if (!info.get("free").getAsBoolean()) {
                    error(exchange, 403, "no verified purchase for this wallpaper");
                } else if (!path[2].equals("info.json") && !path[2].equals("thumb.jpg") && !layerNames(info).contains(path[2])) {
                    error(exchange, 404, "unknown file");
                } else {
                    file(exchange, new File(folderOf(path[1]), path[2]));
                }
            } else if (path[0].equals("bigthumb") && path.length == 2 && !post) {
                file(exchange, new File(folderOf(path[1]), "thumb.jpg"));
            } else if (path[0].equals("minis") && path.length == 3 && !post && path[2].matches("\\d+")
                    && Integer.parseInt(path[2]) < layerNames(info).size()) {
                file(exchange, new File(folderOf(path[1]), layerNames(info).get(Integer.parseInt(path[2]))));
            } else {
                error(exchange, 404, "not found");
            }
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        }
    }

    private void list(HttpExchange exchange, String order) throws IOException {
        Comparator<JsonObject> comparator;
        if (order.equals("orderbydate")) {
            comparator = Comparator.comparingLong(e -> e.get("modified").getAsLong());
        } else if (order.equals("mostdownloaded")) {
            comparator = Comparator.comparingLong(e -> downloadsOf(e.get("key").getAsString(), null));
        } else {
            error(exchange, 404, "unknown list");
            return;
        }
        List<JsonObject> entries = new ArrayList<>();
        File[] dirs = folder.listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            JsonObject info = readInfo(dir.getName());
            if (info != null) {
                entries.add(infoEntry(dir.getName(), info));
            }
        }
        entries.sort(comparator.reversed());
        json(exchange, 200, gson.toJsonTree(entries));
    }

    // a wallpaper is named by its folder, or by its Play Store sku (the folder name with '-' as '_')
    private File folderOf(String keyOrSku) {
        return new File(folder, keyOrSku.replace('_', '-'));
    }

    private JsonObject readInfo(String keyOrSku) throws IOException {
        File info = new File(folderOf(keyOrSku), "info.json");
        if (keyOrSku.contains("..") || !info.isFile()) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(info.toPath(), StandardCharsets.UTF_8)) {
            return gson.fromJson(reader, JsonObject.class);
        }
    }

    private int downloadsOf(String key, JsonObject info) {
        synchronized (downloads) {
            if (!downloads.containsKey(key)) {
                try {
                    downloads.put(key, (info != null ? info : readInfo(key)).get("downloads").getAsInt());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            return downloads.get(key);
        }
    }

    private static List<String> layerNames(JsonObject info) {
        List<String> names = new ArrayList<>();
        info.getAsJsonArray("layerNames").forEach(n -> names.add(n.getAsString()));
        return names;
    }

    private JsonObject infoEntry(String key, JsonObject info) {
        long size = 0;
        for (File f : folderOf(key).listFiles()) {
            size += f.length();
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("key", key);
        entry.addProperty("playStoreSku", key.replace('-', '_'));
        entry.add("name", info.get("name"));
        entry.add("description", info.get("description"));
        entry.add("free", info.get("free"));
        entry.add("modified", info.get("modified"));
        entry.add("stars", info.get("stars"));
        entry.addProperty("size", size);
        entry.addProperty("nLayers", layerNames(info).size());
        return entry;
    }

    private void json(HttpExchange exchange, int code, Object data) throws IOException {
        Map<String, Object> resp = new HashMap<>();
        resp.put("code", code);
        resp.put("error", code != 200);
        resp.put("data", data);
        send(exchange, code, "application/json", gson.toJson(resp).getBytes(StandardCharsets.UTF_8));
    }

    private void error(HttpExchange exchange, int code, String message) throws IOException {
        json(exchange, code, message);
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            error(exchange, 404, "no such file");
        } else {
            send(exchange, 200, file.getName().endsWith(".json") ? "application/json" : "image/" + file.getName().replaceAll(".*\\.", ""),
                    Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
