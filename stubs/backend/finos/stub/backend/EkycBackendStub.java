// Stand-in (test scope) for the eKYC backend, which cannot be had: a small HTTP server on 127.0.0.1 that
// answers each endpoint SDKEkycService calls, in the service's request/response shapes. It keeps every
// transaction's records in memory, so history and image calls return what earlier calls stored. What it
// cannot compute (reading a card photo, matching faces, judging liveness, the registry check behind C06)
// it answers from the card-holder file given at its start: OCR returns that holder's printed fields for the
// side asked, C06 compares the sent ID number with the holder's, and face and liveness pass for images that
// decode (javax.imageio) and fail for those that don't.
package finos.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EkycBackendStub {
    private static final long SESSION_SECONDS = 900;

    private final Holder holder;
    private final Map<String, Long> sessionExpiry = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> records = new HashMap<>();
    private final Map<String, String> latestTransactionOfDevice = new HashMap<>();
    private final List<byte[]> images = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    public EkycBackendStub(Holder holder) {
        this.holder = holder;
    }

    public EkycBackendStub(Path holderFile) throws IOException {
        this(Holder.read(holderFile));
    }

    /** Starts on a free port of 127.0.0.1. */
    public void start() throws IOException {
        start(0);
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the SDK is given ("http://127.0.0.1:PORT/"); service paths are relative to it. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Usage: EkycBackendStub [holder.json] [port]; prints the base URL and serves until killed. */
    public static void main(String[] args) throws IOException {
        Path holderFile = Paths.get(args.length > 0 ? args[0] : "stubs/holder.json");
        EkycBackendStub stub = new EkycBackendStub(holderFile);
        stub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("EKYC_BACKEND_URL=" + stub.getBaseUrl());
        System.out.flush();
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch
    // ---------------------------------------------------------------------------------------------

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, Object body) {
            return new Answer(status, "application/json; charset=utf-8",
                    Json.write(body).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A request the client got wrong; answered with its status and the error body ErrorResponseParser reads. */
    private static final class Rejection extends Exception {
        final int status;
        final String code;

        Rejection(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer = route(exchange, body);
        } catch (Rejection r) {
            answer = Answer.json(r.status, error(r.code, r.getMessage()));
        } catch (RuntimeException e) {
            answer = Answer.json(500, error("INTERNAL_ERROR", String.valueOf(e.getMessage())));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(HttpExchange exchange, byte[] body) throws Rejection {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("GET") && path.startsWith("/sdk/images/")) return image(path.substring("/sdk/images/".length()));
        String route = method + " " + path;
        if (route.equals("POST /sdk/init")) return initSession(body);
        checkSession(exchange);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        switch (route) {
            case "POST /sdk/ocr":
                return ocr(transactionId(exchange), multipart(contentType, body));
            case "POST /sdk/liveness/active":
                return liveness(transactionId(exchange), multipart(contentType, body));
            case "POST /sdk/face/compare":
                return compareFaces(transactionId(exchange), multipart(contentType, body));
            case "POST /sdk/c06/check":
                return c06(transactionId(exchange), jsonBody(body));
            case "POST /sdk/nfc/audit":
                return auditNfc(exchange, jsonBody(body));
            case "GET /sdk/transactions":
                return history(query(exchange.getRequestURI().getRawQuery()));
            default:
                throw new Rejection(404, "NOT_FOUND", "No endpoint " + route);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Endpoints
    // ---------------------------------------------------------------------------------------------

    /** POST sdk/init: a session token for a non-blank app key. */
    private Answer initSession(byte[] body) throws Rejection {
        Map<String, Object> request = jsonBody(body);
        String appKey = text(request.get("appKey"));
        if (appKey.isEmpty()) throw new Rejection(401, "INVALID_APP_KEY", "App key is missing");
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            sessionExpiry.put(token, System.currentTimeMillis() + SESSION_SECONDS * 1000);
            String deviceId = text(request.get("deviceId"));
            String transactionId = text(request.get("transactionId"));
            if (!deviceId.isEmpty() && !transactionId.isEmpty()) latestTransactionOfDevice.put(deviceId, transactionId);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("sessionToken", token);
        data.put("expiresIn", SESSION_SECONDS);
        return Answer.json(200, map("data", data));
    }

    /** POST sdk/ocr: the holder's printed fields for the side asked, when the upload is an image. */
    private Answer ocr(String transactionId, Map<String, Multipart.Part> parts) throws Rejection {
        Multipart.Part image = requirePart(parts, "image");
        String side = requirePart(parts, "side").text().trim().toLowerCase();
        if (!side.equals("front") && !side.equals("back")) {
            throw new Rejection(400, "INVALID_SIDE", "side must be front or back");
        }
        Map<String, Object> response = new LinkedHashMap<>();
        Map<String, Object> result = new LinkedHashMap<>();
        if (!decodes(image.bytes)) {
            response.put("status", "failed");
            result.put("summary", summary("reject", "OCR_INVALID_IMAGE", "The upload is not an image"));
            result.put("details", Collections.emptyList());
        } else {
            response.put("status", "success");
            Map<String, Object> detail = new LinkedHashMap<>();
            detail.put("type", side.equals("front") ? "cccd_chip_front" : "cccd_chip_back");
            detail.put("fields_extracted", side.equals("front") ? frontFields() : backFields());
            result.put("summary", summary("accept", null, null));
            result.put("details", Collections.singletonList(detail));
        }
        response.put("result", result);
        String url = storeImage(image.bytes);
        record(transactionId, "OCR_NATIONALID", response, url, url);
        return Answer.json(200, response);
    }

    /** POST sdk/liveness/active: "pass" when the selfie decodes, "fail" when it does not. */
    private Answer liveness(String transactionId, Map<String, Multipart.Part> parts) throws Rejection {
        requirePart(parts, "pass");
        Multipart.Part selfie = requirePart(parts, "selfie");
        boolean live = decodes(selfie.bytes);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", live ? "success" : "failed");
        response.put("data", map("result", live ? "pass" : "fail"));
        String url = storeImage(selfie.bytes);
        record(transactionId, "LIVENESS_CHECK_SERVER", response, url, url);
        return Answer.json(200, response);
    }

    /** POST sdk/face/compare: a match when both the selfie and the ID photo decode. */
    private Answer compareFaces(String transactionId, Map<String, Multipart.Part> parts) throws Rejection {
        Multipart.Part selfie = requirePart(parts, "selfie");
        Multipart.Part id = requirePart(parts, "id");
        boolean match = decodes(selfie.bytes) && decodes(id.bytes);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("match", match ? "yes" : "no");
        result.put("matchScore", match ? 95.0 : 0.0);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", match ? "success" : "failed");
        response.put("result", result);
        record(transactionId, "FACE_COMPARE", response, storeImage(selfie.bytes), storeImage(id.bytes));
        return Answer.json(200, response);
    }

    /** POST sdk/c06/check: verified when the sent ID number is the holder's. */
    private Answer c06(String transactionId, Map<String, Object> request) throws Rejection {
        String idCard = text(request.get("idCard")).trim();
        if (idCard.isEmpty()) throw new Rejection(400, "INVALID_ID_CARD", "idCard is missing");
        boolean verified = idCard.equals(holder.get("idNumber"));
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", verified ? "success" : "failed");
        response.put("code", verified ? "00" : "01");
        response.put("message", verified ? "OK" : "The ID number does not match the population registry");
        response.put("result", map("verified", verified));
        record(transactionId, "C06", response, null, null);
        return Answer.json(200, response);
    }

    /** POST sdk/nfc/audit: stores the chip read as an SDK_NFC record. */
    private Answer auditNfc(HttpExchange exchange, Map<String, Object> request) throws Rejection {
        String transactionId = exchange.getRequestHeaders().getFirst("X-Transaction-Id");
        if (transactionId == null || transactionId.isEmpty()) transactionId = text(request.get("transactionId"));
        if (transactionId.isEmpty()) throw new Rejection(400, "MISSING_TRANSACTION_ID", "No transaction id");
        Map<String, Object> stored = new LinkedHashMap<>(request);
        // The stored record also carries the chip fields under the names the SDK reads chip data with.
        stored.put("cardNumber", request.get("idNumber"));
        stored.put("address", request.get("fullAddress"));
        stored.put("previousNumber", request.get("oldIdNumber"));
        record(transactionId, "SDK_NFC", stored, null, null);
        return Answer.json(200, map("status", "success"));
    }

    /** GET sdk/transactions: the records of a transaction (or of a device's latest one), newest first. */
    private Answer history(Map<String, String> query) throws Rejection {
        String key = query.getOrDefault("transactionId", "");
        if (key.isEmpty()) throw new Rejection(400, "MISSING_TRANSACTION_ID", "transactionId is missing");
        List<Map<String, Object>> elements;
        synchronized (this) {
            List<Map<String, Object>> list = records.get(key);
            if (list == null && latestTransactionOfDevice.containsKey(key)) {
                list = records.get(latestTransactionOfDevice.get(key));
            }
            elements = list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
        Collections.reverse(elements);
        return Answer.json(200, map("result", map("details", map("transactions", map("elements", elements)))));
    }

    /** GET sdk/images/N: an image stored by an earlier call. */
    private synchronized Answer image(String id) throws Rejection {
        int index;
        try {
            index = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= images.size()) throw new Rejection(404, "NOT_FOUND", "No image " + id);
        byte[] bytes = images.get(index);
        boolean png = bytes.length > 3 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N';
        return new Answer(200, png ? "image/png" : "image/jpeg", bytes);
    }

    // ---------------------------------------------------------------------------------------------
    // Holder fields
    // ---------------------------------------------------------------------------------------------

    private Map<String, Object> frontFields() {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("id_number", field(holder.get("idNumber")));
        f.put("name", field(holder.get("fullName")));
        f.put("dob", field(holder.get("dateOfBirth")));
        f.put("gender", field(holder.get("sex")));
        f.put("nationality", field(holder.get("nationality")));
        f.put("home_town", field(holder.get("placeOfOrigin")));
        f.put("permanent_address", field(holder.get("placeOfResidence")));
        f.put("doe", field(holder.get("dateOfExpiry")));
        return f;
    }

    private Map<String, Object> backFields() {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("doi", field(holder.get("issueDate")));
        f.put("place_of_issue", field(holder.get("placeOfIssue")));
        f.put("personal_identification", field(holder.get("personalIdentification")));
        Map<String, Object> mrz = new LinkedHashMap<>();
        mrz.put("id_number", holder.get("idNumber"));
        mrz.put("full_name", holder.get("fullName"));
        mrz.put("date_of_birth", holder.get("dateOfBirth"));
        mrz.put("gender", mrzSex(holder.get("sex")));
        mrz.put("nationality", "VNM");
        mrz.put("date_of_expiry", holder.get("dateOfExpiry"));
        f.put("mrz_string", mrz);
        return f;
    }

    private static String mrzSex(String sex) {
        String s = sex.trim().toLowerCase();
        if (s.equals("nam") || s.equals("m") || s.equals("male")) return "M";
        if (s.equals("nữ") || s.equals("nu") || s.equals("f") || s.equals("female")) return "F";
        return "<";
    }

    // ---------------------------------------------------------------------------------------------
    // Records, images, sessions
    // ---------------------------------------------------------------------------------------------

    private synchronized void record(String transactionId, String apiCode, Map<String, Object> data,
                                     String imagePath1, String imagePath2) {
        Map<String, Object> element = new LinkedHashMap<>();
        element.put("apiCode", apiCode);
        element.put("data", Json.write(data));
        element.put("imagePath1", imagePath1);
        element.put("imagePath2", imagePath2);
        records.computeIfAbsent(transactionId, k -> new ArrayList<>()).add(element);
    }

    private synchronized String storeImage(byte[] bytes) {
        images.add(bytes);
        return getBaseUrl() + "sdk/images/" + (images.size() - 1);
    }

    /** A request may go without a session; one that names a session must name a live one this server issued. */
    private synchronized void checkSession(HttpExchange exchange) throws Rejection {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null) return;
        String token = authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        Long expiry = sessionExpiry.get(token);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            throw new Rejection(401, "INVALID_SESSION", "The session token is unknown or expired");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private static boolean decodes(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes)) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static String transactionId(HttpExchange exchange) throws Rejection {
        String id = exchange.getRequestHeaders().getFirst("X-Transaction-Id");
        if (id == null || id.isEmpty()) throw new Rejection(400, "MISSING_TRANSACTION_ID", "X-Transaction-Id is missing");
        return id;
    }

    private static Map<String, Multipart.Part> multipart(String contentType, byte[] body) throws Rejection {
        try {
            return Multipart.parse(contentType, body);
        } catch (IllegalArgumentException e) {
            throw new Rejection(400, "BAD_REQUEST", e.getMessage());
        }
    }

    private static Multipart.Part requirePart(Map<String, Multipart.Part> parts, String name) throws Rejection {
        Multipart.Part part = parts.get(name);
        if (part == null) throw new Rejection(400, "MISSING_PART", "Part " + name + " is missing");
        return part;
    }

    private static Map<String, Object> jsonBody(byte[] body) throws Rejection {
        try {
            return Json.parseObject(new String(body, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new Rejection(400, "BAD_REQUEST", e.getMessage());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> summary(String action, String code, String message) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("action", action);
        List<Object> details = new ArrayList<>();
        if (code != null) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("code", code);
            d.put("message", message);
            details.add(d);
        }
        s.put("details", details);
        return s;
    }

    private static Map<String, Object> error(String code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("message", message);
        return e;
    }

    private static Map<String, Object> field(String value) {
        return map("value", value);
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static String text(Object v) {
        return v == null ? "" : v.toString();
    }
}
