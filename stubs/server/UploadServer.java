/*
 * Replacement for the upload server the plug-in posts to: POST <path>/uploadfile (multipart/form-data,
 * URL-encoded fields name, chunk, chunks, size, and the chunk's bytes as file) stores the chunk; once all
 * chunks of a name are in, it joins them into <dir>/<name> and answers http://127.0.0.1:<port>/files/<name>
 * ("chunk i ok" before that, 400 for a bad request). GET /files/<name> serves any file in the folder.
 * Settings: -Dport (8090), -Ddir (target/upload-files).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    private static final String L1 = "ISO-8859-1";

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.getInteger("port", 8090), new File(System.getProperty("dir", "target/upload-files")));
        System.out.println("Upload server on http://127.0.0.1:" + server.getAddress().getPort() + "/ (folder "
                + System.getProperty("dir", "target/upload-files") + "); serverPath for the plug-in: http://127.0.0.1:"
                + server.getAddress().getPort() + "/");
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port) over dir; stop it with stop(0). */
    public static HttpServer start(int port, File dir) throws IOException {
        dir.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/uploadfile")) {
                    upload(ex, dir, server.getAddress().getPort());
                } else if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                    File file = new File(dir, path.substring(7));
                    if (path.contains("..") || !file.isFile()) {
                        answer(ex, 404, "not found");
                    } else {
                        String type = URLConnection.guessContentTypeFromName(file.getName());
                        ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
                        ex.sendResponseHeaders(200, file.length());
                        try (OutputStream out = ex.getResponseBody()) {
                            Files.copy(file.toPath(), out);
                        }
                    }
                } else {
                    answer(ex, 404, "not found");
                }
            } catch (Exception e) {
                answer(ex, 400, "bad request: " + e.getMessage());
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void upload(HttpExchange ex, File dir, int port) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            throw new IllegalArgumentException("not multipart");
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), L1);
        }
        // parts: fields (URL-encoded values) and the file's bytes
        Map<String, String> fields = new HashMap<>();
        for (int at = body.indexOf(boundary); at >= 0; ) {
            int next = body.indexOf("\r\n" + boundary, at + boundary.length());
            int head = body.indexOf("\r\n\r\n", at);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = body.substring(at, head);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                fields.put(headers.substring(n + 6, headers.indexOf('"', n + 6)), body.substring(head + 4, next));
            }
            at = next + 2;
        }
        String name = URLDecoder.decode(fields.get("name"), "UTF-8");
        int chunk = Integer.parseInt(URLDecoder.decode(fields.get("chunk"), "UTF-8"));
        int chunks = Integer.parseInt(URLDecoder.decode(fields.get("chunks"), "UTF-8"));
        long size = Long.parseLong(URLDecoder.decode(fields.get("size"), "UTF-8"));
        String data = fields.get("file");
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")
                || chunk < 0 || chunk >= chunks || data == null) {
            throw new IllegalArgumentException("bad fields " + fields.keySet());
        }
        File parts = new File(dir, ".parts/" + name);
        parts.mkdirs();
        Files.write(new File(parts, String.valueOf(chunk)).toPath(), data.getBytes(L1));
        for (int i = 0; i < chunks; i++) {
            if (!new File(parts, String.valueOf(i)).isFile()) {
                answer(ex, 200, "chunk " + chunk + " ok");
                return;
            }
        }
        File file = new File(dir, name);
        Files.deleteIfExists(file.toPath());
        for (int i = 0; i < chunks; i++) {
            File part = new File(parts, String.valueOf(i));
            Files.write(file.toPath(), Files.readAllBytes(part.toPath()), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            part.delete();
        }
        parts.delete();
        if (file.length() != size) {
            file.delete();
            throw new IllegalArgumentException("joined " + file.length() + " bytes, size says " + size);
        }
        answer(ex, 200, "http://127.0.0.1:" + port + "/files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
