// Stand-in for the "ServicesV5" survey server (AuthenticateDevice, GetDeviceProfile, RemoveDevice, UpdateDeviceName,
// GetSurvey, GetSurveyFlow, GetSurveyTheme, UploadResults, media files), for the "xSurvey WebApiV2" server (POST
// device/profile, GET surveys/<id>, GET baselines/<id>, POST results) and for the "pub/1" result upload service, none
// of which can be had. Plain JDK (com.sun.net.httpserver), loopback only. It answers from its own data: devices
// registered with a known company PIN, the surveys in a folder (<id>-survey.json, <id>-surveyflow.json,
// <id>-surveytheme.json, each {"d": ...} as in src/main/assets/demosurvey; media files in <folder>/media/), the
// WebApiV2 surveys and baselines in the same folder (<id>-v2survey.json, <id>-v2baseline.json, as the app's ApiV2 JSON
// models), and the results it receives (kept in memory and written to a results folder).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.Json.map;

public final class SurveyServer {

    /** A device registered through AuthenticateDevice. */
    public static final class Device {
        public final String identifier, pin, company, type, os, version, locale, language;
        public volatile String name;
        public volatile boolean lostOrStolen;

        Device(Map<String, Object> r, String company) {
            identifier = Json.str(r, "DeviceIdentifier"); pin = Json.str(r, "DeviceAuthenticationPIN"); this.company = company;
            name = Json.str(r, "DeviceName"); type = Json.str(r, "DeviceType"); os = Json.str(r, "DeviceOS");
            version = Json.str(r, "ApplicationVersionNumber"); locale = Json.str(r, "DeviceLocale"); language = Json.str(r, "DeviceLanguage");
        }
    }

    /** A result created through the upload service (POST pub/1/results), with its resources. */
    public static final class PubResult {
        public final String id;
        public final Map<String, Object> body;
        public final Map<String, byte[]> resources = Collections.synchronizedMap(new LinkedHashMap<>());
        public volatile boolean published;

        PubResult(String id, Map<String, Object> body) { this.id = id; this.body = body; }
    }

    /** One survey found in the surveys folder. */
    public static final class SurveyFile {
        public final long id, version;
        public final boolean demo;
        public final String name;

        SurveyFile(long id, Map<String, Object> d) {
            this.id = id; version = Json.num(d, "SurveyVersion", 0); demo = Json.bool(d, "IsDemoSurvey"); name = Json.str(d, "SurveyName");
        }
    }

    private static final Pattern PUB_PATH = Pattern.compile("/([^/]+)(?:/(resources|publish))?/?");
    private static final Pattern V2_PATH = Pattern.compile(".*/(device/profile|surveys/(\\d+)|baselines/(\\d+)|results)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final File surveysDir, resultsDir;
    private final Map<String, String> companiesByPin = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Device> devices = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Map<String, Object>> uploadedResults = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, Object>> v2Results = Collections.synchronizedList(new ArrayList<>());
    /** Baselines that a received WebApiV2 result was taken with: they are no longer offered. */
    private final List<Long> usedBaselines = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, PubResult> pubResults = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private int v5Count, pubCount;
    private volatile boolean verbose;

    private SurveyServer(int port, File surveysDir, File resultsDir, String... pins) throws IOException {
        this.surveysDir = surveysDir;
        this.resultsDir = resultsDir;
        for (String p : pins) {
            int eq = p.indexOf('=');
            addPin(eq < 0 ? p : p.substring(0, eq), eq < 0 ? null : p.substring(eq + 1));
        }
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "survey-server"); t.setDaemon(true); return t; });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 = a free port). Each pin is "1234" or "1234=COMPANY"; without a company
     * name the company identifier is "CO-" + pin. resultsDir may be null (results are then kept in memory only).
     */
    public static SurveyServer start(int port, File surveysDir, File resultsDir, String... pins) throws IOException {
        SurveyServer s = new SurveyServer(port, surveysDir, resultsDir, pins);
        s.http.start();
        return s;
    }

    public int getPort() { return http.getAddress().getPort(); }
    /** Base URL for the app's config entry (ServicesV5 key and upload URL): calls may carry any path prefix. */
    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }
    public void stop() { http.stop(0); pool.shutdownNow(); }
    public void addPin(String pin, String company) { companiesByPin.put(pin.trim(), company == null || company.isEmpty() ? "CO-" + pin.trim() : company); }
    public Map<String, Device> getDevices() { synchronized (devices) { return new LinkedHashMap<>(devices); } }
    /** The "SurveyResult" objects received by UploadResults, in order. */
    public List<Map<String, Object>> getUploadedResults() { synchronized (uploadedResults) { return new ArrayList<>(uploadedResults); } }
    /** The results received by WebApiV2 POST results, in order. */
    public List<Map<String, Object>> getV2Results() { synchronized (v2Results) { return new ArrayList<>(v2Results); } }
    /** The results created through the upload service, by result id. */
    public Map<String, PubResult> getPubResults() { synchronized (pubResults) { return new LinkedHashMap<>(pubResults); } }
    /** "METHOD path" of every request received, in order. */
    public List<String> getRequests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** The surveys in the folder that have all three files, by survey id (read afresh on each call). */
    public Map<Long, SurveyFile> getSurveys() {
        Map<Long, SurveyFile> found = new TreeMap<>();
        for (Map.Entry<Long, Map<String, Object>> e : files("survey").entrySet()) {
            if (part(e.getKey(), "surveyflow").isFile() && part(e.getKey(), "surveytheme").isFile())
                found.put(e.getKey(), new SurveyFile(e.getKey(), e.getValue()));
        }
        return found;
    }

    /** The folder's <id>-<kind>.json files ("survey", "v2survey", "v2baseline"), by id (read afresh on each call). */
    private Map<Long, Map<String, Object>> files(String kind) {
        Map<Long, Map<String, Object>> found = new TreeMap<>();
        File[] files = surveysDir == null ? null : surveysDir.listFiles();
        if (files == null) return found;
        for (File f : files) {
            Matcher m = Pattern.compile("(\\d+)-" + kind + "\\.json").matcher(f.getName());
            if (!m.matches()) continue;
            try {
                found.put(Long.parseLong(m.group(1)), Json.obj(load(Long.parseLong(m.group(1)), kind, "")));
            } catch (IOException | RuntimeException e) {
                System.err.println("SurveyServer: skipping " + f + ": " + e.getMessage());
            }
        }
        return found;
    }

    private File part(long id, String kind) { return new File(surveysDir, id + "-" + kind + ".json"); }

    /** Reads a survey file; "{{base}}" in it becomes this server's base URL (for media links). Returns the "d" value. */
    private Object load(long id, String kind, String base) throws IOException {
        String text = Files.readString(part(id, kind).toPath(), StandardCharsets.UTF_8).replace("{{base}}", base);
        Object root = Json.parse(text);
        Map<String, Object> o = Json.obj(root);
        return o != null && o.containsKey("d") ? o.get("d") : root;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(method + " " + path);
            if (verbose) System.out.println(method + " " + path + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            int pub = path.indexOf("/pub/1/results");
            Matcher v2 = V2_PATH.matcher(path);
            if (pub >= 0) {
                uploadService(ex, method, path.substring(pub + "/pub/1/results".length()), body);
            } else if (path.startsWith("/media/") && ("GET".equals(method) || "HEAD".equals(method))) {
                media(ex, path.substring("/media/".length()));
            } else if (v2.matches()) {
                webApiV2(ex, method, v2, body);
            } else if (!"POST".equals(method)) {
                send(ex, 405, "text/plain", ("Use POST for " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                Map<String, Object> req = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
                if (req == null) throw new IllegalArgumentException("the request body is not a JSON object");
                String base = ex.getRequestHeaders().getFirst("Host") == null ? getBaseUrl() : "http://" + ex.getRequestHeaders().getFirst("Host");
                Object d;
                switch (path.substring(path.lastIndexOf('/') + 1)) {
                    case "AuthenticateDevice": d = authenticateDevice(req); break;
                    case "GetDeviceProfile": d = deviceProfile(req); break;
                    case "RemoveDevice": d = removeDevice(req); break;
                    case "UpdateDeviceName": d = updateDeviceName(req); break;
                    case "GetSurvey": d = surveyPart(req, "survey", base); break;
                    case "GetSurveyFlow": d = surveyPart(req, "surveyflow", base); break;
                    case "GetSurveyTheme": d = surveyPart(req, "surveytheme", base); break;
                    case "UploadResults": d = uploadResults(req); break;
                    default: sendJson(ex, 404, map("Message", "No service named " + path)); return;
                }
                sendJson(ex, 200, map("d", d));
            }
        } catch (IllegalArgumentException e) {
            sendJson(ex, 400, map("Message", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, map("Message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- ServicesV5 ----

    private Object authenticateDevice(Map<String, Object> r) {
        String pin = Json.str(r, "DeviceAuthenticationPIN"), id = Json.str(r, "DeviceIdentifier");
        String company = pin == null ? null : companiesByPin.get(pin.trim());
        if (company == null)
            return map("CompanyIdentifier", null, "Success", false, "Message", "The company PIN is not valid. Check the PIN and try again.");
        if (id == null || id.isEmpty())
            return map("CompanyIdentifier", null, "Success", false, "Message", "The request has no device identifier.");
        devices.put(id, new Device(r, company));
        return map("CompanyIdentifier", company, "Success", true, "Message", null);
    }

    private Object deviceProfile(Map<String, Object> r) {
        Device dev = devices.get(Json.str(r, "DeviceIdentifier"));
        if (dev == null)
            return map("DeviceIsRegistered", false, "IsDeviceLostOrStolen", false, "ErrorMessage", "This device is not registered.",
                    "IsDemoSurvey", false, "CompanyIdentifier", null, "DeviceName", Json.str(r, "DeviceName"), "Surveys", List.of());
        List<Object> refs = new ArrayList<>();
        for (SurveyFile s : getSurveys().values()) refs.add(map("Id", s.id, "Version", s.version));
        return map("DeviceIsRegistered", true, "IsDeviceLostOrStolen", dev.lostOrStolen, "ErrorMessage", null,
                "IsDemoSurvey", refs.isEmpty(), "CompanyIdentifier", dev.company, "DeviceName", dev.name, "Surveys", refs);
    }

    private Object removeDevice(Map<String, Object> r) {
        Device dev = devices.remove(Json.str(r, "DeviceIdentifier"));
        if (dev == null) return map("CompanyIdentifier", null, "Success", false, "Message", "This device is not registered.");
        return map("CompanyIdentifier", dev.company, "Success", true, "Message", null);
    }

    private Object updateDeviceName(Map<String, Object> r) {
        Device dev = devices.get(Json.str(r, "DeviceIdentifier"));
        String name = Json.str(r, "DeviceName");
        if (dev == null) return map("Success", false, "Message", "This device is not registered.");
        if (name == null || name.trim().isEmpty()) return map("Success", false, "Message", "The device name is empty.");
        dev.name = name.trim();
        return map("Success", true, "Message", null);
    }

    /** GetSurvey / GetSurveyFlow / GetSurveyTheme: d is null for an unknown survey, or a non-demo one asked by an unregistered device. */
    private Object surveyPart(Map<String, Object> r, String kind, String base) throws IOException {
        SurveyFile s = getSurveys().get(Json.num(r, "SurveyId", -1));
        if (s == null || (!s.demo && !devices.containsKey(Json.str(r, "DeviceIdentifier")))) return null;
        return load(s.id, kind, base);
    }

    private Object uploadResults(Map<String, Object> r) throws IOException {
        Map<String, Object> result = Json.obj(r.get("SurveyResult"));
        if (result == null) return map("Success", false, "Message", "The request holds no SurveyResult.", "ResultsUploaded", 0);
        if (!devices.containsKey(Json.str(result, "ResultDeviceIdentifier")))
            return map("Success", false, "Message", "This device is not registered.", "ResultsUploaded", 0);
        if (result.get("ScreenResults") != null && Json.arr(result.get("ScreenResults")) == null)
            return map("Success", false, "Message", "ScreenResults is not a list.", "ResultsUploaded", 0);
        uploadedResults.add(result);
        save("v5-" + next(false) + "-survey" + Json.num(result, "SurveyId", 0) + ".json", Json.write(r).getBytes(StandardCharsets.UTF_8));
        return map("Success", true, "Message", null, "ResultsUploaded", 1);
    }

    // ---- WebApiV2 (bodies and answers as the app's ApiV2 JSON models, not wrapped in "d") ----

    private void webApiV2(HttpExchange ex, String method, Matcher m, byte[] body) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        boolean post = m.group(1).equals("device/profile") || m.group(1).equals("results");
        if (post != "POST".equals(method)) { sendJson(ex, 405, map("message", "Use " + (post ? "POST" : "GET") + " for " + m.group(1))); return; }
        Map<String, Object> req = post ? Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8))) : null;
        if (post && req == null) throw new IllegalArgumentException("the request body is not a JSON object");
        Object answer;
        if (m.group(1).equals("device/profile")) {
            answer = v2Profile(req);
        } else if (m.group(1).equals("results")) {
            answer = v2Result(req);
        } else if (!devices.containsKey(query.get("deviceIdentifier"))) {
            answer = null;
        } else if (m.group(2) != null) {
            answer = !part(Long.parseLong(m.group(2)), "v2survey").isFile() ? null
                    : load(Long.parseLong(m.group(2)), "v2survey", "http://" + ex.getRequestHeaders().getFirst("Host"));
        } else {
            Map<String, Object> b = v2Baselines(files("v2survey")).get(Long.parseLong(m.group(3)));
            answer = b == null || !String.valueOf(Json.num(b, "surveyId", -1)).equals(query.get("surveyId")) ? null : b;
        }
        if (answer == null) sendJson(ex, 404, map("message", "Nothing at " + m.group(1) + " for this device"));
        else sendJson(ex, 200, answer);
    }

    /** The baselines in the folder that belong to a served survey and no received result was taken with. */
    private Map<Long, Map<String, Object>> v2Baselines(Map<Long, Map<String, Object>> surveys) {
        Map<Long, Map<String, Object>> baselines = files("v2baseline");
        baselines.values().removeIf(b -> !surveys.containsKey(Json.num(b, "surveyId", -1)) || usedBaselines.contains(Json.num(b, "id", -1)));
        return baselines;
    }

    private Object v2Profile(Map<String, Object> r) {
        Device dev = devices.get(Json.str(r, "deviceIdentifier"));
        List<Object> surveys = new ArrayList<>(), baselines = new ArrayList<>();
        Map<Long, Map<String, Object>> served = files("v2survey");
        if (dev != null) {
            for (Map<String, Object> s : served.values())
                surveys.add(map("surveyId", Json.num(s, "id", 0), "surveyVersion", Json.num(s, "version", 0)));
            for (Map<String, Object> b : v2Baselines(served).values())
                baselines.add(map("baselineId", Json.num(b, "id", 0), "surveyId", Json.num(b, "surveyId", 0),
                        "surveyVersion", Json.num(served.get(Json.num(b, "surveyId", 0)), "version", 0)));
        }
        return map("surveys", surveys, "baselines", baselines, "companyIdentifier", dev == null ? null : dev.company,
                "deviceName", dev == null ? Json.str(r, "deviceName") : dev.name, "deviceIsRegistered", dev != null);
    }

    private Object v2Result(Map<String, Object> r) throws IOException {
        long surveyId = Json.num(r, "surveyId", -1);
        String refused = !devices.containsKey(Json.str(r, "deviceIdentifier")) ? "This device is not registered."
                : !part(surveyId, "v2survey").isFile() ? "There is no survey " + surveyId + "."
                : Json.arr(r.get("screenResults")) == null ? "The result holds no screenResults list." : null;
        if (refused != null) return map("success", false, "surveyId", surveyId, "responseStatus", map("message", refused));
        v2Results.add(r);
        if (r.get("resultBaselineId") != null) usedBaselines.add(Json.num(r, "resultBaselineId", 0));
        int n = next(false);
        save("v2-" + n + "-survey" + surveyId + ".json", Json.write(r).getBytes(StandardCharsets.UTF_8));
        return map("success", true, "surveyId", surveyId, "resultId", n);
    }

    // ---- upload service (pub/1) ----

    private void uploadService(HttpExchange ex, String method, String rest, byte[] body) throws IOException {
        if (rest.isEmpty() || rest.equals("/")) {
            if (!"POST".equals(method)) { sendJson(ex, 405, map("error", "Use POST")); return; }
            Map<String, Object> res = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            if (res == null || Json.arr(res.get("elements")) == null) throw new IllegalArgumentException("a result needs an \"elements\" list");
            PubResult pr = new PubResult("R" + next(true), res);
            pubResults.put(pr.id, pr);
            savePub(pr);
            sendJson(ex, 201, map("resultId", pr.id));
            return;
        }
        Matcher m = PUB_PATH.matcher(rest);
        PubResult pr = m.matches() ? pubResults.get(m.group(1)) : null;
        if (pr == null) { sendJson(ex, 404, map("error", "No result at " + rest)); return; }
        if (m.group(2) == null && "GET".equals(method)) {
            sendJson(ex, 200, map("resultId", pr.id, "published", pr.published, "resources", new ArrayList<>(pr.resources.keySet()), "result", pr.body));
        } else if (!"POST".equals(method)) {
            sendJson(ex, 405, map("error", "Use POST"));
        } else if ("resources".equals(m.group(2))) {
            Map<String, Object> part = Json.obj(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String ident = Json.str(part, "identifier"), content = Json.str(part, "content");
            if (ident == null || content == null) throw new IllegalArgumentException("a resource needs \"identifier\" and \"content\"");
            byte[] bytes = Base64.getMimeDecoder().decode(content);
            pr.resources.put(ident, bytes);
            save("pub-" + pr.id + "-" + ident.replaceAll("[^A-Za-z0-9._-]", "_") + (String.valueOf(Json.str(part, "contentType")).contains("jpeg") ? ".jpg" : ".bin"), bytes);
            sendJson(ex, 201, map("resultId", pr.id, "identifier", ident, "size", bytes.length));
        } else if ("publish".equals(m.group(2))) {
            List<String> missing = new ArrayList<>();
            collectResources(pr.body, missing);
            missing.removeAll(pr.resources.keySet());
            if (!missing.isEmpty()) { sendJson(ex, 409, map("error", "Resources not uploaded: " + missing)); return; }
            pr.published = true;
            savePub(pr);
            sendJson(ex, 200, map("resultId", pr.id, "published", true));
        } else {
            sendJson(ex, 404, map("error", "No such call: " + rest));
        }
    }

    /** Every "resourceIdentifier" named by an entry anywhere in the result. */
    private static void collectResources(Object node, List<String> out) {
        if (Json.obj(node) != null) {
            Map<String, Object> o = Json.obj(node);
            if (o.get("resourceIdentifier") != null) out.add(String.valueOf(o.get("resourceIdentifier")));
            for (Object v : o.values()) collectResources(v, out);
        } else if (Json.arr(node) != null) {
            for (Object v : Json.arr(node)) collectResources(v, out);
        }
    }

    private void savePub(PubResult pr) throws IOException {
        save("pub-" + pr.id + ".json", Json.write(map("resultId", pr.id, "published", pr.published, "result", pr.body)).getBytes(StandardCharsets.UTF_8));
    }

    // ---- media ----

    private void media(HttpExchange ex, String rel) throws IOException {
        File dir = new File(surveysDir, "media").getCanonicalFile(), f = new File(dir, rel).getCanonicalFile();
        if (!f.toPath().startsWith(dir.toPath()) || !f.isFile()) { send(ex, 404, "text/plain", ("No media " + rel).getBytes(StandardCharsets.UTF_8)); return; }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
    }

    // ---- plumbing ----

    private synchronized int next(boolean pub) { return pub ? ++pubCount : ++v5Count; }

    private void save(String name, byte[] bytes) throws IOException {
        if (resultsDir == null) return;
        Files.createDirectories(resultsDir.toPath());
        Files.write(new File(resultsDir, name).toPath(), bytes);
    }

    private static void sendJson(HttpExchange ex, int status, Object value) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
        if (!head && bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    /** Usage: SurveyServer [port=8085] [surveysDir=stubs/surveys] [resultsDir=target/stub-results] [pin[=COMPANY] ...=1234] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File surveys = new File(args.length > 1 ? args[1] : "stubs/surveys");
        File results = new File(args.length > 2 ? args[2] : "target/stub-results");
        String[] pins = args.length > 3 ? java.util.Arrays.copyOfRange(args, 3, args.length) : new String[]{"1234"};
        SurveyServer s = start(port, surveys, results, pins);
        s.verbose = true;
        System.out.println("Survey server on " + s.getBaseUrl() + " (ServicesV5: POST <base>/<Call>, WebApiV2: <base>/device/profile, surveys/<id>,"
                + " baselines/<id>, results, upload: <base>/pub/1/results, media: <base>/media/<file>)");
        System.out.println("Surveys from " + surveys.getAbsolutePath() + ": " + s.getSurveys().keySet() + "; results to " + results.getAbsolutePath()
                + "; company PINs " + s.companiesByPin);
    }
}
