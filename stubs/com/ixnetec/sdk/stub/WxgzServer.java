/*
 * Stand-in for the Wxgz SDK's report and configuration service, which cannot be had. It listens on
 * 127.0.0.1 only, answers the configuration request from its own data file, wxgz-data.json, next to this
 * class, and decrypts and keeps every report it is sent. Not the real service.
 */
package com.ixnetec.sdk.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorromex.aijiyuan.stub.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class WxgzServer extends LoopbackServer {
    private final JsonObject data;
    private final List<Report> reports = new ArrayList<>();

    /** One report as received: the event id, the path it was sent to, and its decrypted JSON. */
    public static final class Report {
        public final int eventId;
        public final String path;
        public final JsonObject json;

        Report(int eventId, String path, JsonObject json) {
            this.eventId = eventId;
            this.path = path;
            this.json = json;
        }

        @Override
        public String toString() {
            return eventId + " " + path + " " + json;
        }
    }

    public WxgzServer() {
        data = loadData("wxgz-data.json");
    }

    /** The configuration the server hands out; changes take effect on the next request. */
    public JsonObject config() {
        return data.getAsJsonObject("config");
    }

    public synchronized List<Report> getReports() {
        return new ArrayList<>(reports);
    }

    /** The reports received with this event id, oldest first. */
    public synchronized List<Report> reports(int eventId) {
        List<Report> found = new ArrayList<>();
        for (Report r : reports) {
            if (r.eventId == eventId) {
                found.add(r);
            }
        }
        return found;
    }

    /** Base64(DES(JSON)) with the key and mode of the data file, as the SDK sends it. */
    public String decrypt(String argData) throws Exception {
        Cipher cipher = Cipher.getInstance(data.get("desMode").getAsString());
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(
                new DESKeySpec(data.get("desKey").getAsString().getBytes(StandardCharsets.UTF_8))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(argData)), StandardCharsets.UTF_8);
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
        String path = ex.getRequestURI().getPath();
        JsonObject answer = new JsonObject();
        try {
            JsonObject json = JsonParser.parseString(decrypt(form.get("argData"))).getAsJsonObject();
            synchronized (this) {
                reports.add(new Report(Integer.parseInt(form.get("type")), path, json));
            }
            answer.addProperty("code", 0);
            answer.addProperty("msg", "ok");
            if (path.equals(data.get("configPath").getAsString())) {
                answer.add("data", config());
            }
        } catch (Exception e) {
            answer.addProperty("code", 400);
            answer.addProperty("msg", "bad report: " + e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
