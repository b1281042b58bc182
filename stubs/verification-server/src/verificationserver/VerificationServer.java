/*
 * Stand-in for the palm verification server (not available here): answers the calls the SDK's
 * RetrofitManager makes, on a loopback port, in the beans' JSON.
 */
package verificationserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Sessions, the upload flag, device precheck, palm registration and identification by cosine
 * similarity of the decoded features, image upload and error reports. Prints one line per request.
 */
public class VerificationServer extends Dispatcher {
    /** Two palms match when both hands' features are at least this similar. */
    public static final double MATCH_THRESHOLD = 0.9;

    private final Gson gson = new Gson();
    private final MockWebServer server = new MockWebServer();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, float[][]> palms = new ConcurrentHashMap<>();
    /** Paths of the error reports received, in order. */
    public final List<String> errorReports = new CopyOnWriteArrayList<>();
    /** Names of the image files received, in order. */
    public final List<String> images = new CopyOnWriteArrayList<>();
    private volatile int uploadFlag = 1;
    private int nextPalm = 1;

    public VerificationServer start() throws IOException {
        server.setDispatcher(this);
        server.start(0);
        return this;
    }

    /** The base URL to hand the SDK, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return server.url("/").toString();
    }

    public void setUploadFlag(int uploadFlag) {
        this.uploadFlag = uploadFlag;
    }

    /** A session as the session call would open it. */
    public String openSession() {
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        return sessionId;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        JsonObject answer;
        try {
            answer = answer(path, request);
        } catch (Exception e) {
            System.out.println("[server] " + path + " -> 400 " + e);
            return new MockResponse().setResponseCode(400);
        }
        if (answer == null) {
            System.out.println("[server] " + path + " -> 404");
            return new MockResponse().setResponseCode(404);
        }
        System.out.println("[server] " + path + " -> " + answer.get("code"));
        if (path.equals("/palm/upload")) {
            return new MockResponse().setBody("ok");
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(gson.toJson(answer));
    }

    private JsonObject answer(String path, RecordedRequest request) throws IOException {
        switch (path) {
            case "/palm/session": {
                JsonObject body = json(request);
                if (!body.has("deviceId") || body.get("deviceId").getAsString().isEmpty()) {
                    return result(1001, "deviceId required", null);
                }
                JsonObject data = new JsonObject();
                data.addProperty("sessionId", openSession());
                return result(0, "ok", data);
            }
            case "/palm/upload/enabled": {
                JsonObject answer = result(0, "ok", null);
                answer.addProperty("data", uploadFlag);
                return answer;
            }
            case "/palm/precheck":
                return knownSession(json(request)) ? result(0, "ok", null) : result(2001, "session expired", null);
            case "/palm/error":
                errorReports.add(gson.toJson(json(request)));
                return result(0, "ok", null);
            case "/palm/register":
                return register(json(request));
            case "/palm/identify":
                return identify(multipart(request));
            case "/palm/upload":
                multipart(request);
                return result(0, "ok", null);
            default:
                return null;
        }
    }

    private synchronized JsonObject register(JsonObject body) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("vcode", UUID.randomUUID().toString());
        if (!knownSession(body)) {
            return result(2001, "session expired", data);
        }
        float[][] palm = {decode(body.get("featureRight").getAsString()), decode(body.get("featureLeft").getAsString())};
        Map<String, Double> matches = matches(palm);
        if (!matches.isEmpty()) {
            List<Map<String, Object>> found = new ArrayList<>();
            matches.forEach((palmid, score) -> found.add(Map.of("palmid", palmid, "score", score)));
            data.add("palms", gson.toJsonTree(found));
            return result(2005, "palm exists", data);
        }
        String palmid = "palm-" + nextPalm++;
        palms.put(palmid, palm);
        data.addProperty("palmid", palmid);
        return result(0, "ok", data);
    }

    private JsonObject identify(Map<String, String> fields) throws IOException {
        JsonObject data = new JsonObject();
        data.addProperty("vcode", UUID.randomUUID().toString());
        if (!sessions.contains(fields.get("sessionId"))) {
            return result(2001, "session expired", data);
        }
        float[][] palm = {decode(fields.get("featureRight")), decode(fields.get("featureLeft"))};
        Map<String, Double> matches = matches(palm);
        if (matches.isEmpty()) {
            return result(2006, "palm does not exist", data);
        }
        data.addProperty("palmid", Collections.max(matches.entrySet(), Map.Entry.comparingByValue()).getKey());
        return result(0, "ok", data);
    }

    /** The stored palms that match this one, with their scores. */
    private Map<String, Double> matches(float[][] palm) {
        Map<String, Double> matches = new HashMap<>();
        for (Map.Entry<String, float[][]> stored : palms.entrySet()) {
            double score = score(stored.getValue(), palm);
            if (score >= MATCH_THRESHOLD) {
                matches.put(stored.getKey(), score);
            }
        }
        return matches;
    }

    private boolean knownSession(JsonObject body) {
        return body.has("sessionId") && sessions.contains(body.get("sessionId").getAsString());
    }

    /** The lower of the two hands' cosine similarities. */
    private static double score(float[][] a, float[][] b) {
        return Math.min(cosine(a[0], b[0]), cosine(a[1], b[1]));
    }

    private static double cosine(float[] a, float[] b) {
        if (a.length != b.length) {
            return 0;
        }
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < a.length; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** Base64 of gzip of the features as 8 hex digits (big-endian IEEE 754) each. */
    static float[] decode(String gzipped) throws IOException {
        byte[] packed = Base64.getDecoder().decode(gzipped);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            in.transferTo(out);
        }
        String hex = out.toString(StandardCharsets.UTF_8);
        float[] values = new float[hex.length() / 8];
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.intBitsToFloat((int) Long.parseLong(hex.substring(8 * i, 8 * i + 8), 16));
        }
        return values;
    }

    private JsonObject json(RecordedRequest request) {
        JsonObject body = gson.fromJson(request.getBody().readUtf8(), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    /** The text fields of a multipart request; image parts are counted in {@link #images}. */
    private Map<String, String> multipart(RecordedRequest request) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Buffer body = request.getBody();
        try (MultipartReader reader = new MultipartReader(body, request.getHeader("Content-Type").split("boundary=")[1])) {
            MultipartReader.Part part;
            while ((part = reader.nextPart()) != null) {
                String disposition = part.headers().get("Content-Disposition");
                String name = disposition.replaceAll(".*?\\bname=\"([^\"]*)\".*", "$1");
                if (disposition.contains("filename=")) {
                    part.body().readByteString();
                    images.add(name);
                } else {
                    fields.put(name, part.body().readUtf8());
                }
            }
        }
        return fields;
    }

    private static JsonObject result(int code, String msg, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }
}
