/*
 * Answers every request from one handler that switches on the path. The primary feed path falls
 * through to the fallback feed's reply unless primaryFails is set. Posted error reports and push
 * tokens are appended to the public lists tests read, and comments live in memory per article URL
 * with ids counted from 1. The constructor reads the feed file once and replaces each ${backend}
 * with this server's base URL, so links in the feed lead back here. Malformed JSON, absent JSON
 * fields or non-numeric paging numbers end in a 400 carrying the exception message, and unknown
 * paths get a 404.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's backend servers, which can't be had here: one HTTP server on 127.0.0.1
 * doing the work of every URL the app calls (feed, fallback feed, error report, comments, comment
 * actions, push registration) and serving the feed's picture. start() also routes the app's https
 * URLs to it: https://host/path?query is asked of this server as /host/path?query. The port is
 * handed on in the system property backend.port.
 */
public final class Backend implements HttpHandler {
    public static final String PORT_PROPERTY = "backend.port";
    private static final String PICTURE = "stubs/backend/photo.png";

    private final HttpServer server;
    private final String feed;
    /** While set, the primary feed URL fails and the app must use its fallback. */
    public volatile boolean primaryFails;
    public final List<String> errors = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    /** Every accepted comment action, as "action:commentId". */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private int lastCommentId;

    private Backend(String feedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        feed = new String(Files.readAllBytes(Paths.get(feedFile)), StandardCharsets.UTF_8).replace("${backend}", base);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server with the given feed file and routes the app's https URLs to it. */
    public static Backend start(String feedFile) throws IOException {
        Backend backend = new Backend(feedFile);
        System.setProperty(PORT_PROPERTY, String.valueOf(backend.server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY),
                                    "/" + url.getHost() + url.getFile()).openConnection();
                        }
                    } : null;
                }
            });
        } catch (Error alreadyRouted) {
            // A JVM takes one factory; an earlier start installed it and it reads the port anew.
        }
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** Keeps a comment on an article, newest last, and returns it as the comment API shows it. */
    public synchronized JSONObject addComment(String url, String name, String text) throws JSONException {
        JSONObject comment = new JSONObject().put("c", text).put("ts", System.currentTimeMillis() / 1000)
                .put("ci", ++lastCommentId).put("pn", name);
        List<JSONObject> list = comments.get(url);
        if (list == null) {
            list = new ArrayList<>();
            comments.put(url, list);
        }
        list.add(comment);
        return comment;
    }

    /** Page `page` of `count` comments kept on an article, newest first. */
    public synchronized JSONObject page(String url, int page, int count) {
        List<JSONObject> list = comments.containsKey(url) ? comments.get(url) : new ArrayList<JSONObject>();
        JSONArray out = new JSONArray();
        for (int i = list.size() - 1 - page * count; i >= 0 && i >= list.size() - (page + 1) * count; i--) {
            out.put(list.get(i));
        }
        try {
            return new JSONObject().put("comments", out);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized boolean isKept(int commentId) {
        for (List<JSONObject> list : comments.values()) {
            for (JSONObject comment : list) {
                if (comment.optInt("ci") == commentId) return true;
            }
        }
        return false;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
            switch (exchange.getRequestURI().getPath()) {
                case "/feed.example/direct":
                    if (primaryFails) {
                        reply(exchange, 503, "unavailable");
                        return;
                    }
                case "/log.service.example/v2/dd":
                    reply(exchange, 200, feed);
                    return;
                case "/log.service.example/error":
                    errors.add(params(body).get("err"));
                    reply(exchange, 200, "kept");
                    return;
                case "/headlines-backend.example/c2dmregister":
                    tokens.add(params(body).get("r"));
                    reply(exchange, 200, "kept");
                    return;
                case "/api.example/v2/commentpaginate":
                    reply(exchange, 200, page(query.get("u"), Integer.parseInt(query.get("p")),
                            Integer.parseInt(query.get("c"))).toString());
                    return;
                case "/api.example/v2/comment": {
                    JSONObject post = new JSONObject(body);
                    JSONObject comment = addComment(post.getString("url"), post.getString("pn"), post.getString("comment"));
                    reply(exchange, 200, new JSONObject().put("success", true).put("action", "post")
                            .put("comment", comment).toString());
                    return;
                }
                case "/site.example/comment/action": {
                    JSONObject action = new JSONObject(body);
                    if (!isKept(action.optInt("cid", -1))) {
                        reply(exchange, 400, "no such comment");
                        return;
                    }
                    actions.add(action.getString("action") + ":" + action.getInt("cid"));
                    reply(exchange, 200, new JSONObject().put("success", true)
                            .put("action", action.getString("action")).toString());
                    return;
                }
                case "/photo.png":
                    reply(exchange, 200, Files.readAllBytes(Paths.get(PICTURE)));
                    return;
                default:
                    reply(exchange, 404, "not found");
            }
        } catch (JSONException | RuntimeException e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    private static Map<String, String> params(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
