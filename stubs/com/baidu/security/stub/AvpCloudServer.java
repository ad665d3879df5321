/*
 * Stand-in for Baidu's AVP antivirus cloud, which cannot be had. It listens on 127.0.0.1 only (on any free
 * port) and answers from its own data file, avp-cloud-data.json, next to this class. It keeps every request it
 * is sent, decrypted where the protocol encrypts it. Not the real service.
 *
 * It shares with the client only what the protocol needs: the appkey and secret of the signature, the key of
 * the CEC body cipher, and the sample cipher keyed by the device id.
 *
 * Endpoints (paths under the base URL):
 *   POST v3/security/scan          cloud scan: CEC JSON in, CEC {"response":{data, viruses, action, style, behavior}}
 *   POST v1/security/viruses       threat descriptions by name: CEC JSON in, CEC {"viruses":[{name, description}]}
 *   GET  v1/bde/v                  BDE version: plain {"response":{"data":"<version>"}}
 *   POST v1/bde/scan               BDE verdicts for a feature blob: plain {"response":{data, viruses}}
 *   POST v1/security/upgrade       engine=<policy engine>: CEC {"ch_setting":{..}}; otherwise the virus library
 *                                  update: CEC {vid, request_id, url, md5, name, network_type}, or HTTP 406 when
 *                                  the client's vid is not older than the data's
 *   GET  library/<name>.zip        the library archive: one file whose content is library.content
 *   POST v1/security/report/speed  reports and heartbeats: CEC(gzip(JSON)) in, plain success body out
 *   POST v1/security/abnormal      SDK exception reports: CEC(gzip(JSON)) in, plain success body out
 *   POST v1/security/wanted/verify which samples are wanted: form text in, {"data":"<sample cipher JSON>"} out
 *   POST v1/security/wanted/upload a wanted sample as the raw request body; parameters in the query
 *
 * Signature: sign = md5hex(appkey + timestamp + canonical + secret). The canonical text is, for the scan,
 * viruses, BDE and upgrade endpoints, the key=value pairs of the query (without appkey, timestamp, sign) and of
 * the decrypted JSON body, in key order, without separators; for the speed and abnormal reports, the JSON text;
 * for verify, device_id + the decrypted wanted list; for upload, device_id + file_md5. A request with an
 * unknown appkey or a wrong signature is refused with HTTP 403 and kept as refused. Queries and the verify
 * form are split on '&' and the first '=' without URL decoding, as the client does not encode them.
 *
 * Data file:
 *   appkey, secret, cecKey      the shared credentials and the CEC key (Blowfish/ECB/PKCS5Padding, Base64 text)
 *   viruses                     { "<md5>": {"level": "0".."4", "names": [threat names]} }; other md5s: level 0
 *   threats                     { "<name>": {rating, risk[], privacy[], action[ids], style[ids], behavior[ids],
 *                                 description} }
 *   action, style, behavior     [ {"id", "code"} ]: the id-to-text tables the threat ids refer to
 *   bde.version                 the BDE version
 *   library                     {version (int), name, network_type, content (the library file's text)}
 *   policy                      {engine: the engine value of the policy request, ch_setting: {...}}
 *   wanted                      [ md5s the verify endpoint answers as wanted ]
 */
package com.baidu.security.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorromex.aijiyuan.stub.LoopbackServer;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AvpCloudServer extends LoopbackServer {
    private static final String LIBRARY_PREFIX = "library/";
    private static final String LIBRARY_SUFFIX = ".zip";

    private final JsonObject data;
    private final List<Request> requests = new ArrayList<>();

    /**
     * One request as received. {@code query} holds the raw (not URL-decoded) query pairs, or for the verify
     * endpoint the pairs of its form body. {@code body} is the decoded body: the decrypted (and un-gzipped)
     * JSON for the CEC endpoints, the blob as UTF-8 text for the BDE scan, the decrypted wanted list for verify,
     * and for an upload a JSON summary {viruse_name (decrypted), size, md5}; null when there is none or it could
     * not be decoded. {@code bodyMd5} is the md5 of the raw body bytes. {@code signed} is true when the
     * signature was right (and for the library download, which carries none); {@code status} and
     * {@code answer} are the HTTP status sent and the plain text of the answer before any encryption.
     */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final boolean signed;
        public final String body;
        public final String bodyMd5;
        public final int status;
        public final String answer;

        Request(Call c) {
            this.method = c.method;
            this.path = c.path;
            this.query = Collections.unmodifiableMap(new LinkedHashMap<>(c.query));
            this.signed = c.signed;
            this.body = c.body;
            this.bodyMd5 = md5Hex(c.raw);
            this.status = c.status;
            this.answer = c.answer;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + status + (signed ? "" : " (not signed)") + " " + body;
        }
    }

    /** The state of one exchange while it is handled. */
    private static final class Call {
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] raw;
        boolean signed;
        String body;
        int status = 500;
        String answer;
        byte[] out = new byte[0];
        String contentType = "text/plain; charset=utf-8";

        Call(String method, String path, Map<String, String> query, byte[] raw) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.raw = raw;
        }

        void reply(int status, String contentType, String answer, byte[] out) {
            this.status = status;
            this.contentType = contentType;
            this.answer = answer;
            this.out = out == null ? new byte[0] : out;
        }
    }

    public AvpCloudServer() {
        data = loadData("avp-cloud-data.json");
    }

    /** The data the server answers from; changes take effect on the next request. */
    public JsonObject data() {
        return data;
    }

    public synchronized List<Request> getRequests() {
        return new ArrayList<>(requests);
    }

    /** The requests received on that path (without the leading '/'), oldest first. */
    public synchronized List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) {
                found.add(r);
            }
        }
        return found;
    }

    // ---- dispatch ----

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
        Call c = new Call(ex.getRequestMethod().toUpperCase(), path, rawPairs(ex.getRequestURI().getRawQuery()),
                ex.getRequestBody().readAllBytes());
        try {
            synchronized (this) {
                route(c);
            }
        } catch (Exception e) {
            String text = "{\"error\":\"bad request: " + e.toString().replace("\\", "\\\\").replace("\"", "'") + "\"}";
            c.reply(400, "application/json; charset=utf-8", text, utf8(text));
        }
        synchronized (this) {
            requests.add(new Request(c));
        }
        ex.getResponseHeaders().set("Content-Type", c.contentType);
        if (c.out.length == 0) {
            ex.sendResponseHeaders(c.status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(c.status, c.out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(c.out);
        }
    }

    private void route(Call c) throws Exception {
        if (c.path.startsWith(LIBRARY_PREFIX) && c.path.endsWith(LIBRARY_SUFFIX)) {
            if (method(c, "GET")) {
                libraryArchive(c, c.path.substring(LIBRARY_PREFIX.length(), c.path.length() - LIBRARY_SUFFIX.length()));
            }
            return;
        }
        switch (c.path) {
            case "v3/security/scan":
                if (method(c, "POST")) {
                    cloudScan(c);
                }
                break;
            case "v1/security/viruses":
                if (method(c, "POST")) {
                    virusDetails(c);
                }
                break;
            case "v1/bde/v":
                if (method(c, "GET")) {
                    bdeVersion(c);
                }
                break;
            case "v1/bde/scan":
                if (method(c, "POST")) {
                    bdeScan(c);
                }
                break;
            case "v1/security/upgrade":
                if (method(c, "POST")) {
                    upgrade(c);
                }
                break;
            case "v1/security/report/speed":
            case "v1/security/abnormal":
                if (method(c, "POST")) {
                    report(c);
                }
                break;
            case "v1/security/wanted/verify":
                if (method(c, "POST")) {
                    wantedVerify(c);
                }
                break;
            case "v1/security/wanted/upload":
                if (method(c, "POST")) {
                    wantedUpload(c);
                }
                break;
            default:
                plain(c, 404, error("no such endpoint"));
        }
    }

    /** Answers 405 and returns false when the request does not use that method. */
    private boolean method(Call c, String expected) {
        if (expected.equals(c.method)) {
            return true;
        }
        plain(c, 405, error("use " + expected));
        return false;
    }

    // ---- cloud scan ----

    private void cloudScan(Call c) throws Exception {
        JsonObject body = cecJson(c);
        if (!checkSign(c, c.query, pairs(c.query, body))) {
            return;
        }
        JsonObject param = JsonParser.parseString(body.get("param").getAsString()).getAsJsonObject();
        Set<String> md5s = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> bySigner : param.entrySet()) {
            for (JsonElement item : bySigner.getValue().getAsJsonArray()) {
                JsonArray fields = item.getAsJsonArray();
                if (fields.size() > 1 && !fields.get(1).isJsonNull()) {
                    md5s.add(fields.get(1).getAsString());
                }
            }
        }
        JsonObject response = verdicts(md5s, true);
        response.add("action", data.get("action").deepCopy());
        response.add("style", data.get("style").deepCopy());
        response.add("behavior", data.get("behavior").deepCopy());
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        cec(c, answer);
    }

    /**
     * {"data":[{apk_md5, level, names}], "viruses":[threats named in data]} for the md5s (echoed as sent, looked
     * up in lower case); with ids, the threats carry the action/style/behavior ids of the cloud scan.
     */
    private JsonObject verdicts(Set<String> md5s, boolean withIds) {
        JsonObject viruses = data.getAsJsonObject("viruses");
        JsonObject threats = data.getAsJsonObject("threats");
        JsonArray list = new JsonArray();
        Set<String> named = new LinkedHashSet<>();
        for (String md5 : md5s) {
            String key = md5.toLowerCase();
            JsonObject known = viruses.has(key) ? viruses.getAsJsonObject(key) : null;
            JsonObject item = new JsonObject();
            item.addProperty("apk_md5", md5);
            item.addProperty("level", known == null ? "0" : known.get("level").getAsString());
            JsonArray names = known == null ? new JsonArray() : known.getAsJsonArray("names").deepCopy();
            for (JsonElement n : names) {
                named.add(n.getAsString());
            }
            item.add("names", names);
            list.add(item);
        }
        JsonArray described = new JsonArray();
        for (String name : named) {
            if (!threats.has(name)) {
                continue;
            }
            JsonObject t = threats.getAsJsonObject(name);
            JsonObject v = new JsonObject();
            v.addProperty("name", name);
            v.addProperty("rating", t.get("rating").getAsString());
            v.add("risk", t.get("risk").deepCopy());
            v.add("privacy", t.get("privacy").deepCopy());
            if (withIds) {
                v.add("action", t.get("action").deepCopy());
                v.add("style", t.get("style").deepCopy());
                v.add("behavior", t.get("behavior").deepCopy());
            }
            described.add(v);
        }
        JsonObject response = new JsonObject();
        response.add("data", list);
        response.add("viruses", described);
        return response;
    }

    // ---- threat descriptions ----

    private void virusDetails(Call c) throws Exception {
        JsonObject body = cecJson(c);
        if (!checkSign(c, c.query, pairs(c.query, body))) {
            return;
        }
        JsonObject threats = data.getAsJsonObject("threats");
        JsonArray out = new JsonArray();
        for (JsonElement n : JsonParser.parseString(body.get("names").getAsString()).getAsJsonArray()) {
            String name = n.getAsString();
            if (threats.has(name)) {
                JsonObject v = new JsonObject();
                v.addProperty("name", name);
                v.addProperty("description", threats.getAsJsonObject(name).get("description").getAsString());
                out.add(v);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("viruses", out);
        cec(c, answer);
    }

    // ---- BDE ----

    private void bdeVersion(Call c) {
        if (!checkSign(c, c.query, pairs(c.query, null))) {
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("data", data.getAsJsonObject("bde").get("version").getAsString());
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        plain(c, 200, answer);
    }

    private void bdeScan(Call c) {
        c.body = new String(c.raw, StandardCharsets.UTF_8);
        if (!checkSign(c, c.query, pairs(c.query, null))) {
            return;
        }
        if (!md5Hex(c.raw).equalsIgnoreCase(c.query.getOrDefault("bytemd5", ""))) {
            plain(c, 400, error("bytemd5 does not match the body"));
            return;
        }
        // The blob is the feature list of the native extractor: [{"md5":..,"size":..,"entries":..}, ...].
        Set<String> md5s = new LinkedHashSet<>();
        try {
            JsonElement blob = JsonParser.parseString(c.body);
            if (blob.isJsonArray()) {
                for (JsonElement e : blob.getAsJsonArray()) {
                    if (e.isJsonObject() && e.getAsJsonObject().has("md5")) {
                        md5s.add(e.getAsJsonObject().get("md5").getAsString());
                    }
                }
            }
        } catch (RuntimeException notJson) {
            // an opaque blob names no files: nothing to answer for
        }
        JsonObject answer = new JsonObject();
        answer.add("response", verdicts(md5s, false));
        plain(c, 200, answer);
    }

    // ---- library update and policy ----

    private void upgrade(Call c) throws Exception {
        JsonObject body = cecJson(c);
        Map<String, String> signed = pairs(c.query, body);
        // The client always signs "xsdkvd=<name>"; a null name is left out of the JSON but signed as "null".
        if (!signed.containsKey("xsdkvd")) {
            signed.put("xsdkvd", "null");
        }
        if (!checkSign(c, c.query, signed)) {
            return;
        }
        JsonObject policy = data.getAsJsonObject("policy");
        if (policy.get("engine").getAsString().equals(c.query.get("engine"))) {
            JsonObject answer = new JsonObject();
            answer.add("ch_setting", policy.get("ch_setting").deepCopy());
            cec(c, answer);
            return;
        }
        JsonObject library = data.getAsJsonObject("library");
        int latest = library.get("version").getAsInt();
        int vid = body.has("vid") ? Integer.parseInt(body.get("vid").getAsString()) : 0;
        if (vid >= latest) {
            plain(c, 406, null);
            return;
        }
        String name = library.get("name").getAsString();
        JsonObject answer = new JsonObject();
        answer.addProperty("vid", latest);
        answer.addProperty("request_id", UUID.randomUUID().toString());
        answer.addProperty("url", getBaseUrl() + LIBRARY_PREFIX + name + LIBRARY_SUFFIX);
        answer.addProperty("md5", md5Hex(libraryBytes()));
        answer.addProperty("name", name);
        answer.addProperty("network_type", library.get("network_type").getAsString());
        cec(c, answer);
    }

    private byte[] libraryBytes() {
        return utf8(data.getAsJsonObject("library").get("content").getAsString());
    }

    private void libraryArchive(Call c, String name) throws IOException {
        c.signed = true;
        if (!name.equals(data.getAsJsonObject("library").get("name").getAsString())) {
            plain(c, 404, error("no such library"));
            return;
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry(name + ".tgs"));
            zip.write(libraryBytes());
            zip.closeEntry();
        }
        c.reply(200, "application/zip", "zip of library " + name, zipped.toByteArray());
    }

    // ---- reports ----

    private void report(Call c) throws Exception {
        c.body = new String(gunzip(cecDecrypt(c.raw)), StandardCharsets.UTF_8);
        if (!checkSign(c, c.query, c.body)) {
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errno", 0);
        answer.addProperty("msg", "ok");
        plain(c, 200, answer);
    }

    // ---- wanted samples ----

    private void wantedVerify(Call c) throws Exception {
        Map<String, String> form = rawPairs(new String(c.raw, StandardCharsets.UTF_8));
        c.query.clear();
        c.query.putAll(form);
        String deviceId = form.getOrDefault("device_id", "");
        c.body = sampleDecrypt(deviceId, form.getOrDefault("wanted_list", ""));
        if (!checkSign(c, form, deviceId + c.body)) {
            return;
        }
        Set<String> wanted = new LinkedHashSet<>();
        for (JsonElement e : data.getAsJsonArray("wanted")) {
            wanted.add(e.getAsString().toLowerCase());
        }
        JsonArray verdicts = new JsonArray();
        for (JsonElement e : JsonParser.parseString(c.body).getAsJsonArray()) {
            JsonObject item = e.getAsJsonObject();
            String md5 = item.has("apk_md5") ? item.get("apk_md5").getAsString() : "";
            JsonObject v = new JsonObject();
            v.addProperty("name", item.has("name") ? item.get("name").getAsString() : "");
            v.addProperty("apk_md5", md5);
            v.addProperty("verify", wanted.contains(md5.toLowerCase()));
            verdicts.add(v);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("data", sampleEncrypt(deviceId, verdicts.toString()));
        c.reply(200, "application/json; charset=utf-8",
                "{\"data\":" + verdicts + "}", utf8(answer.toString()));
    }

    private void wantedUpload(Call c) throws Exception {
        String deviceId = c.query.getOrDefault("device_id", "");
        JsonObject summary = new JsonObject();
        String names = c.query.get("viruse_name");
        summary.addProperty("viruse_name", names == null ? null : sampleDecrypt(deviceId, names));
        summary.addProperty("size", c.raw.length);
        summary.addProperty("md5", md5Hex(c.raw));
        c.body = summary.toString();
        if (!checkSign(c, c.query, deviceId + c.query.getOrDefault("file_md5", ""))) {
            return;
        }
        if (!md5Hex(c.raw).equalsIgnoreCase(c.query.getOrDefault("file_md5", ""))) {
            plain(c, 400, error("file_md5 does not match the uploaded bytes"));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("errno", 0);
        answer.addProperty("msg", "ok");
        plain(c, 200, answer);
    }

    // ---- signature ----

    /**
     * The pairs signed by the scan, viruses, BDE and upgrade requests: the query without appkey, timestamp and
     * sign, and the top-level fields of the JSON body, in key order.
     */
    private static Map<String, String> pairs(Map<String, String> query, JsonObject body) {
        Map<String, String> sorted = new TreeMap<>(query);
        sorted.remove("appkey");
        sorted.remove("timestamp");
        sorted.remove("sign");
        if (body != null) {
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                JsonElement v = e.getValue();
                sorted.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? "null" : v.toString());
            }
        }
        return sorted;
    }

    private boolean checkSign(Call c, Map<String, String> params, Map<String, String> signedPairs) {
        StringBuilder canonical = new StringBuilder();
        for (Map.Entry<String, String> e : signedPairs.entrySet()) {
            canonical.append(e.getKey()).append('=').append(e.getValue());
        }
        return checkSign(c, params, canonical.toString());
    }

    /** Sets c.signed; when the appkey or the signature is wrong, answers 403 and returns false. */
    private boolean checkSign(Call c, Map<String, String> params, String canonical) {
        String appkey = data.get("appkey").getAsString();
        String expected = md5Hex(utf8(appkey + params.getOrDefault("timestamp", "") + canonical
                + data.get("secret").getAsString()));
        c.signed = appkey.equals(params.get("appkey")) && expected.equalsIgnoreCase(params.getOrDefault("sign", ""));
        if (!c.signed) {
            plain(c, 403, error("bad appkey or sign"));
        }
        return c.signed;
    }

    // ---- ciphers ----

    /** Decrypts a CEC body (Base64 text of the Blowfish ciphertext) and parses it as a JSON object. */
    private JsonObject cecJson(Call c) throws Exception {
        c.body = new String(cecDecrypt(c.raw), StandardCharsets.UTF_8).trim();
        return JsonParser.parseString(c.body).getAsJsonObject();
    }

    private byte[] cecDecrypt(byte[] base64Text) throws Exception {
        String text = new String(base64Text, StandardCharsets.US_ASCII).replaceAll("\\s", "");
        return cecCipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text));
    }

    private String cecEncrypt(String plain) throws Exception {
        return Base64.getEncoder().encodeToString(cecCipher(Cipher.ENCRYPT_MODE).doFinal(utf8(plain)));
    }

    private Cipher cecCipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(utf8(data.get("cecKey").getAsString()), "Blowfish"));
        return cipher;
    }

    /** The sample cipher: Base64 of AES/ECB/PKCS5Padding keyed by the md5 digest of the device id. */
    private static Cipher sampleCipher(int mode, String deviceId) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(utf8(deviceId)), "AES"));
        return cipher;
    }

    private static String sampleDecrypt(String deviceId, String base64Text) throws Exception {
        byte[] plain = sampleCipher(Cipher.DECRYPT_MODE, deviceId).doFinal(Base64.getDecoder().decode(base64Text));
        return new String(plain, StandardCharsets.UTF_8).trim();
    }

    private static String sampleEncrypt(String deviceId, String plain) throws Exception {
        return Base64.getEncoder().encodeToString(sampleCipher(Cipher.ENCRYPT_MODE, deviceId).doFinal(utf8(plain)));
    }

    // ---- replies ----

    private void cec(Call c, JsonObject answer) throws Exception {
        String text = answer.toString();
        c.reply(200, "text/plain; charset=utf-8", text, utf8(cecEncrypt(text)));
    }

    private static void plain(Call c, int status, JsonObject answer) {
        String text = answer == null ? null : answer.toString();
        c.reply(status, "application/json; charset=utf-8", text, text == null ? null : utf8(text));
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    // ---- utilities ----

    /** Splits on '&' and the first '=' of each pair, without URL decoding. */
    private static Map<String, String> rawPairs(String raw) {
        Map<String, String> into = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return into;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            into.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
        }
        return into;
    }

    private static byte[] gunzip(byte[] gz) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return in.readAllBytes();
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static String md5Hex(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
