/*
 * Stand-in for the app's news server, which cannot be had. It listens on
 * 127.0.0.1 only (on any free port) and answers from its own data file,
 * news-data.json, next to this class. Not the real service.
 */
package com.lorromex.aijiyuan.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

public class NewsApiServer extends LoopbackServer {
    protected final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    protected final JsonObject db;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Comments and replies, loaded from the data file; guarded by {@code this}. */
    private final List<JsonObject> comments = new ArrayList<>();
    private int nextCommentId = 1;

    public NewsApiServer() {
        db = loadData("news-data.json");
        for (JsonElement c : db.getAsJsonArray("comments")) {
            JsonObject o = c.getAsJsonObject();
            comments.add(o);
            String id = o.get("commentId").getAsString().substring(1);
            nextCommentId = Math.max(nextCommentId, id.matches("\\d+") ? Integer.parseInt(id) + 1 : 1);
        }
    }

    public List<String> getRequests() {
        return requests;
    }

    public String login(String userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    String userOf(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("token");
        return token == null ? null : tokens.get(token);
    }

    /** The users entry with that userId, or null. */
    protected JsonObject userById(String userId) {
        for (JsonElement u : db.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userId").getAsString().equals(userId)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** Routes every request by path; add new endpoints here. */
    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> q = query(ex);
            if (path.startsWith("images/") && path.endsWith(".png")) {
                sendBytes(ex, "image/png", png(path.substring(7, path.length() - 4)));
                return;
            }
            if (path.startsWith("streams/") && path.endsWith(".mp3")) {
                sendBytes(ex, "audio/mpeg", new byte[512]);
                return;
            }
            switch (path) {
                case "api/podcast/index": {
                    JsonObject data = new JsonObject();
                    data.add("broadcast", db.get("broadcast"));
                    data.add("podcastList", db.get("podcastList"));
                    send(ex, 200, "success", data);
                    break;
                }
                case "api/podcast/type": {
                    JsonObject type = findType(q.get("typeId"));
                    send(ex, type == null ? 404 : 200, type == null ? "分类不存在" : "success", type);
                    break;
                }
                case "api/podcast/program": {
                    JsonObject prog = findProgram(q.get("podcastId"));
                    send(ex, prog == null ? 404 : 200, prog == null ? "节目不存在" : "success", prog);
                    break;
                }
                case "api/news/videos":
                    send(ex, 200, "success", db.get("videos"));
                    break;
                case "api/podcast/comments":
                    send(ex, 200, "success", commentsWhere(q.getOrDefault("podcastId", ""), "", 0, Integer.MAX_VALUE));
                    break;
                case "api/comment/replies": {
                    int size = number(q.get("pageSize"), 10);
                    int index = number(q.get("pageIndex"), 1);
                    String parent = q.getOrDefault("commentId", "");
                    send(ex, 200, "success", commentsWhere(null, parent, (long) (index - 1) * size, size));
                    break;
                }
                case "api/comment/post": {
                    JsonObject user = userById(userOf(ex));
                    String content = q.getOrDefault("content", "").trim();
                    if (user == null) {
                        send(ex, 401, "请先登录", null);
                    } else if (content.isEmpty()) {
                        send(ex, 400, "评论内容不能为空", null);
                    } else {
                        send(ex, 200, "success", addComment(user, q.getOrDefault("newsId", ""),
                                q.getOrDefault("commentId", ""), content));
                    }
                    break;
                }
                case "api/comment/delete": {
                    String userId = userOf(ex);
                    int code = userById(userId) == null ? 401 : deleteComment(q.get("commentId"), userId);
                    send(ex, code, code == 401 ? "请先登录" : code == 404 ? "评论不存在"
                            : code == 403 ? "只能删除自己的评论" : "success", null);
                    break;
                }
                case "api/login": {
                    String name = q.getOrDefault("userName", ""), password = q.getOrDefault("password", "");
                    JsonObject user = null;
                    for (JsonElement u : db.getAsJsonArray("users")) {
                        JsonObject o = u.getAsJsonObject();
                        if (o.get("userName").getAsString().equals(name) && o.get("password").getAsString().equals(password)) {
                            user = o;
                        }
                    }
                    if (name.isEmpty() || password.isEmpty()) {
                        send(ex, 400, "请输入用户名和密码", null);
                    } else if (user == null) {
                        send(ex, 400, "用户名或密码错误", null);
                    } else {
                        JsonObject data = new JsonObject();
                        data.addProperty("token", login(user.get("userId").getAsString()));
                        data.add("userId", user.get("userId"));
                        data.add("userName", user.get("userName"));
                        send(ex, 200, "success", data);
                    }
                    break;
                }
                default:
                    send(ex, 404, "接口不存在", null);
            }
        } finally {
            ex.close();
        }
    }

    protected JsonObject findType(String typeId) {
        for (JsonElement t : db.getAsJsonArray("podcastList")) {
            if (t.getAsJsonObject().get("typeId").getAsString().equals(typeId)) {
                return t.getAsJsonObject();
            }
        }
        return null;
    }

    protected JsonObject findProgram(String podcastId) {
        for (JsonElement t : db.getAsJsonArray("podcastList")) {
            JsonArray list = t.getAsJsonObject().getAsJsonArray("list");
            for (JsonElement p : list) {
                if (p.getAsJsonObject().get("podcastId").getAsString().equals(podcastId)) {
                    return p.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Comments with that parentId (and podcastId, unless null), skipping {@code from}, at most {@code count}. */
    protected synchronized JsonArray commentsWhere(String podcastId, String parentId, long from, int count) {
        JsonArray out = new JsonArray();
        long seen = 0;
        for (JsonObject c : comments) {
            if ((podcastId == null || podcastId.equals(c.get("podcastId").getAsString()))
                    && parentId.equals(c.get("parentId").getAsString()) && seen++ >= from && out.size() < count) {
                out.add(c.deepCopy());
            }
        }
        return out;
    }

    protected synchronized JsonObject addComment(JsonObject user, String podcastId, String parentId, String content) {
        JsonObject c = new JsonObject();
        c.addProperty("commentId", "c" + nextCommentId++);
        c.addProperty("podcastId", podcastId);
        c.addProperty("parentId", parentId);
        c.add("userId", user.get("userId"));
        c.add("userName", user.get("userName"));
        c.add("headPath", user.get("headPath"));
        c.addProperty("content", content);
        c.addProperty("createTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        comments.add(0, c); // newest first
        return c.deepCopy();
    }

    /** 200 when removed, 404 when no such comment, 403 when it is another user's. */
    protected synchronized int deleteComment(String commentId, String userId) {
        for (int i = 0; i < comments.size(); i++) {
            JsonObject c = comments.get(i);
            if (c.get("commentId").getAsString().equals(commentId)) {
                if (!c.get("userId").getAsString().equals(userId)) {
                    return 403;
                }
                comments.remove(i);
                return 200;
            }
        }
        return 404;
    }

    private static int number(String s, int fallback) {
        try {
            int n = Integer.parseInt(s == null ? "" : s.trim());
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Writes {"code","msg","data"} as UTF-8 JSON with HTTP 200; "{base}" becomes this server's URL. */
    protected void send(HttpExchange ex, int code, String msg, Object data) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        String base = getBaseUrl().substring(0, getBaseUrl().length() - 1);
        String json = gson.toJson(body).replace("{base}", base);
        sendBytes(ex, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    protected void sendBytes(HttpExchange ex, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** URL-decoded query parameters, plus the body of a form-encoded POST. */
    protected Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && type != null
                && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    /**
     * A picture of one solid colour, whose hue the name spreads by the golden ratio, so that neighbours such as p11
     * and p12 differ; the news videos' covers (v...) are wide as their 148x84dp slot, the rest square.
     */
    private static byte[] png(String name) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int width = name.startsWith("v") ? 296 : 240;
        int height = name.startsWith("v") ? 168 : 240;
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        double turn = name.hashCode() * 0.6180339887;
        g.setColor(Color.getHSBColor((float) (turn - Math.floor(turn)), 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
