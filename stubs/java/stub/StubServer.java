package stub;

/*
 * Stand-in for the app's own server (ClsDnApi: ApiUrl + "/android/*.cm"). The real server can't be
 * had, so this is a small working replacement: it answers every call of ClsDnApi from its own state
 * and a site data file (stubs/site.json), gives out device codes, keeps login, hash key, push-log,
 * read, error, fcm id and upload records, counts unread pushes per device, stores multipart uploads
 * and serves them and the placeholder images (stubs/img). Calls named in the site's "fail_calls"
 * list answer 403, as a failing server would. The app reaches it as
 * http://api.test.example (a hosts file maps that name to 127.0.0.1; the server listens on port 80).
 *
 * System properties: stub.port (default 80), stub.site (default stubs/site.json),
 * stub.img (default stubs/img).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubServer {
    private static StubServer running;

    private final HttpServer http;
    private final File siteFile;
    private final File imgDir;
    private final File uploadDir;
    private final JSONObject site = new JSONObject();

    // state
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, String> codeBySerial = new HashMap<>();   // device_serial -> device_code
    private final Map<String, String> serialByToken = new HashMap<>();  // fcm token -> device_serial
    private final Map<String, Set<String>> unread = new HashMap<>();    // device_code -> unread alarm idx
    private String hashCode = null;
    private int deviceSeq = 0;
    private int alarmSeq = 0;
    private int uploadSeq = 0;

    private StubServer(int port, File siteFile, File imgDir) throws IOException {
        this.siteFile = siteFile;
        this.imgDir = imgDir;
        this.uploadDir = Files.createTempDirectory("stub-upload").toFile();
        loadSite();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer start() {
        if (running == null) {
            try {
                running = new StubServer(Integer.getInteger("stub.port", 80),
                        new File(System.getProperty("stub.site", "stubs/site.json")),
                        new File(System.getProperty("stub.img", "stubs/img")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) {
        StubServer s = start();
        System.out.println("StubServer listening on http://127.0.0.1:" + s.http.getAddress().getPort()
                + " (site " + s.siteFile + ", images " + s.imgDir + ", uploads " + s.uploadDir + ")");
    }

    /** The live site data; changes (e.g. "inspection", "use_launch_img") apply to the next call. */
    public JSONObject site() {
        return site;
    }

    /** Copies of the recorded request params of one kind, oldest first. */
    public synchronized List<Map<String, String>> records(String kind) {
        List<Map<String, String>> out = new ArrayList<>();
        List<Map<String, String>> list = records.get(kind);
        if (list != null) {
            for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
        }
        return out;
    }

    /** Clears state and records; the site data is reloaded from the file (same object). */
    public synchronized void reset() {
        records.clear();
        codeBySerial.clear();
        serialByToken.clear();
        unread.clear();
        hashCode = null;
        deviceSeq = 0;
        alarmSeq = 0;
        uploadSeq = 0;
        loadSite();
    }

    private void loadSite() {
        try {
            JSONObject fresh = new JSONObject(new String(Files.readAllBytes(siteFile.toPath()), StandardCharsets.UTF_8));
            synchronized (site) {
                List<String> old = new ArrayList<>();
                for (Iterator<String> it = site.keys(); it.hasNext(); ) old.add(it.next());
                for (String k : old) site.remove(k);
                for (Iterator<String> it = fresh.keys(); it.hasNext(); ) {
                    String k = it.next();
                    site.put(k, fresh.get(k));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad site data " + siteFile, e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                sendFile(ex, new File(imgDir, new File(path.substring(5)).getName()));
            } else if (path.startsWith("/upload/")) {
                sendFile(ex, new File(uploadDir, new File(path.substring(8)).getName()));
            } else if (path.startsWith("/android/") && path.endsWith(".cm")) {
                byte[] body = readAll(ex.getRequestBody());
                String call = path.substring(9, path.length() - 3);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, String> p = new LinkedHashMap<>();
                String file = null;
                if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
                    file = parseMultipart(body, type, p);
                } else {
                    parseForm(new String(body, StandardCharsets.UTF_8), p);
                }
                JSONObject reply;
                synchronized (this) {
                    reply = answer(call, p, file, host(ex));
                }
                if (reply == null) {
                    sendJson(ex, 404, new JSONObject().put("msg", "NOT_FOUND"));
                } else if (reply == FAIL) {
                    sendJson(ex, 403, new JSONObject().put("msg", "FAIL"));
                } else {
                    sendJson(ex, 200, reply);
                }
            } else if (path.equals("/stub/send_push.cm")) {
                Map<String, String> p = new LinkedHashMap<>();
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
                JSONObject reply;
                synchronized (this) {
                    reply = sendPush(p);
                }
                sendJson(ex, 200, reply);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static final JSONObject FAIL = new JSONObject();

    private static final Set<String> SECURED = new LinkedHashSet<>(java.util.Arrays.asList(
            "init_app_info", "get_site_domain", "get_fcm_push_cnt", "get_launch_img", "set_login2",
            "post_img_upload", "set_profile_img_upload"));

    /** The reply of one /android/NAME.cm call; null for an unknown call, FAIL for a bad s_code. */
    private JSONObject answer(String call, Map<String, String> p, String file, String host) throws JSONException {
        if (SECURED.contains(call) && !checkSecurityCode(p.get("s_code"))) {
            System.err.println("StubServer: " + call + ": bad s_code");
            return FAIL;
        }
        JSONArray failing = array("fail_calls"); // site switch: these calls answer 403
        for (int i = 0; i < failing.length(); i++) {
            if (call.equals(failing.optString(i))) return FAIL;
        }
        JSONObject r = new JSONObject();
        switch (call) {
            case "init_app_info": {
                if ("Y".equals(site.optString("inspection"))) {
                    return r.put("msg", "INSPECTION")
                            .put("end_date", site.optString("inspection_end_date"))
                            .put("content", site.optString("inspection_content"));
                }
                String serial = p.getOrDefault("device_serial", "");
                String code = p.getOrDefault("device_code", "");
                if (code.isEmpty() || !codeBySerial.containsValue(code)) {
                    code = codeBySerial.get(serial);
                    if (code == null) code = "D" + (++deviceSeq);
                }
                codeBySerial.put(serial, code);
                r.put("msg", "SUCCESS");
                for (String k : new String[]{"brand_color", "use_brand_color_in_status_bar", "unit_code",
                        "copy_protection", "language", "lang_version"}) {
                    r.put(k, site.optString(k));
                }
                r.put("isSitelogin", site.optBoolean("isSitelogin"));
                r.put("device_code", code);
                r.put("push_cnt", unreadCount(code));
                r.put("native_hash_key", hashCode == null ? JSONObject.NULL : hashCode);
                r.put("tabbar_data", site.optJSONObject("tabbar_data") != null ? site.getJSONObject("tabbar_data") : new JSONObject());
                r.put("lang_data", site.optJSONObject("lang_data") != null ? site.getJSONObject("lang_data") : new JSONObject());
                return r;
            }
            case "check_push_log_switch":
                return r.put("msg", "SUCCESS")
                        .put("all_push_log", site.optBoolean("all_push_log"))
                        .put("site_push_log", site.optBoolean("site_push_log"));
            case "get_site_domain":
                return r.put("msg", "SUCCESS")
                        .put("site_domain", site.optString("site_domain"))
                        .put("domain_list", array("domain_list"))
                        .put("local_move_domain_list", array("local_move_domain_list"))
                        .put("share_move_domain_list", array("share_move_domain_list"));
            case "set_fcm_id":
                serialByToken.put(p.getOrDefault("fcm_id", ""), p.getOrDefault("device_serial", ""));
                record("fcm_id", p);
                return r.put("msg", "SUCCESS");
            case "get_fcm_push_cnt": {
                String serial = serialByToken.get(p.getOrDefault("fcm_token", ""));
                String code = serial == null ? null : codeBySerial.get(serial);
                return r.put("msg", "SUCCESS").put("push_cnt", code == null ? 0 : unreadCount(code));
            }
            case "set_fcm_push_read": {
                String code = p.getOrDefault("device_code", "");
                Set<String> set = unread.get(code);
                if (set != null) set.remove(p.getOrDefault("push_idx", ""));
                record("push_read", p);
                return r.put("msg", "SUCCESS").put("push_cnt", unreadCount(code));
            }
            case "set_push_log":
                record("push_log", p);
                return r.put("msg", "SUCCESS");
            case "set_login2":
                record("login", p);
                return r.put("msg", "SUCCESS");
            case "set_hash_key":
                // the registered key itself is answered as the hash code the app keeps
                hashCode = p.getOrDefault("hash_key", "");
                record("hash_key", p);
                return r.put("msg", "SUCCESS").put("hash_code", hashCode);
            case "set_error":
                record("error", p);
                return r.put("msg", "SUCCESS");
            case "post_img_upload":
            case "set_profile_img_upload": {
                if (file == null) return r.put("msg", "FAIL");
                Map<String, String> rec = new LinkedHashMap<>(p);
                rec.put("file", new File(uploadDir, file).getPath());
                record("upload", rec);
                r.put("msg", "SUCCESS");
                if (call.equals("post_img_upload")) r.put("is_last", p.getOrDefault("is_last", ""));
                return r.put("url", "http://" + host + "/upload/" + file);
            }
            case "get_launch_img":
                return r.put("msg", "SUCCESS")
                        .put("use_launch_img", site.optString("use_launch_img"))
                        .put("launch_img_url", "http://" + host + "/img/" + site.optString("launch_img"));
            default:
                return null;
        }
    }

    /** /stub/send_push.cm: records an unread push and answers the data map the transport delivers. */
    private JSONObject sendPush(Map<String, String> p) throws JSONException {
        String idx = String.valueOf(++alarmSeq);
        String code = p.getOrDefault("device_code", "");
        unread.computeIfAbsent(code, k -> new LinkedHashSet<>()).add(idx);
        JSONObject r = new JSONObject()
                .put("alarmIdx", idx)
                .put("pushUrl", p.getOrDefault("push_url", ""))
                .put("title", p.getOrDefault("title", ""))
                .put("body", p.getOrDefault("body", ""));
        if (p.get("image") != null && !p.get("image").isEmpty()) r.put("image", p.get("image"));
        return r;
    }

    private int unreadCount(String code) {
        Set<String> set = unread.get(code);
        return set == null ? 0 : set.size();
    }

    private JSONArray array(String key) {
        JSONArray a = site.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private void record(String kind, Map<String, String> p) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(new LinkedHashMap<>(p));
    }

    // ---- security code (as ClsDn.createSecurityCode makes it), current or previous hour ----

    private static boolean checkSecurityCode(String sCode) {
        if (sCode == null || sCode.trim().isEmpty()) return false;
        String sent;
        try {
            sent = new String(Base64.getMimeDecoder().decode(sCode.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        long now = System.currentTimeMillis();
        return sent.equals(expectedCode(now)) || sent.equals(expectedCode(now - 3600_000L));
    }

    private static String expectedCode(long time) {
        Date d = new Date(time);
        String a = new SimpleDateFormat("ddHHyyyy", Locale.KOREA).format(d);
        String b = new SimpleDateFormat("HHyyyyMM", Locale.KOREA).format(d);
        return hex(digest("SHA-512", "SECRET_PREFIX" + a + "SECRET_SUFFIX" + b));
    }

    private static byte[] digest(String alg, String text) {
        try {
            return MessageDigest.getInstance(alg).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    // ---- request parsing ----

    private static void parseForm(String body, Map<String, String> into) {
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads multipart/form-data: text parts go to into, the (first) file part is written to the
     * upload folder. Returns the stored file name, or null when there was no file part.
     */
    private String parseMultipart(byte[] body, String contentType, Map<String, String> into) throws IOException {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) return null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        String stored = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > end) break;
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            int dataStart = headEnd + 4;
            int len = Math.max(0, end - dataStart);
            if (filename != null) {
                if (stored == null) {
                    String safe = new File(filename).getName().replaceAll("[^A-Za-z0-9._-]", "_");
                    stored = (++uploadSeq) + "_" + (safe.isEmpty() ? "upload" : safe);
                    try (OutputStream out = Files.newOutputStream(new File(uploadDir, stored).toPath())) {
                        out.write(body, dataStart, len);
                    }
                }
            } else if (name != null) {
                into.put(name, new String(body, dataStart, len, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return stored;
    }

    private static String headerParam(String headers, String key) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(key + "=")) {
                    String v = part.substring(key.length() + 1);
                    return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- responses ----

    private String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h != null && !h.isEmpty() ? h : "127.0.0.1:" + http.getAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f.isFile()) {
            send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        send(ex, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
