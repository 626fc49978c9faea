/*
 * Stand-in for the app's real API server, which can't be had here. It serves every endpoint of
 * com.prirero.mouthcam.ApiService under /api/v2/ on 127.0.0.1 only, and does the work itself:
 * accounts with salted password hashes and a fresh token per sign-in, family members, uploaded
 * files kept in a temporary folder and served back by URL, storage totals, shares and deletes.
 * All state lives in memory for the life of one server. Plain JDK HTTP server plus gson.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StandInApiServer {
    private static final String BASE = "/api/v2/";
    private static final Set<String> OPEN = Set.of("webservice/Login", "webservice/loginWithSocialMedia",
            "webservice/Register", "webservice/Forgot");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");

    /** A person: an account holder (accountId == id) or one of its family members. */
    private static final class Profile {
        final int id, accountId;
        String first = "", last = "", email = "", mobile = "", mobileCode = "", dob = "", sex = "",
                relationship = "", image = "", imageKey, salt, passwordHash, token, sessionToken, referCode;
        Profile(int id, int accountId) { this.id = id; this.accountId = accountId; }
        boolean primary() { return id == accountId; }
    }

    /** A file kept in the folder: gallery media (id > 0) or a profile picture (id 0). */
    private static final class StoredFile {
        int id, accountId, patientId;
        String key, name, type;
        Path path;
        long size;
        Instant created;
    }

    private interface Endpoint { JsonObject handle(Request r) throws IOException; }

    private final Map<String, Endpoint> routes = new HashMap<>();
    private final Map<Integer, Profile> profiles = new LinkedHashMap<>();
    private final Map<Integer, StoredFile> media = new LinkedHashMap<>();
    private final Map<String, StoredFile> filesByKey = new HashMap<>();
    private final List<JsonObject> shares = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private int nextProfileId = 1001, nextMediaId = 1;
    private HttpServer server;
    private ExecutorService executor;
    private Path folder;

    public StandInApiServer() {
        routes.put("webservice/Register", this::register);
        routes.put("webservice/Login", this::login);
        routes.put("webservice/loginWithSocialMedia", this::socialLogin);
        routes.put("webservice/Forgot", this::forgot);
        routes.put("webservice/changePassword", this::changePassword);
        routes.put("webservice/profile", this::profile);
        routes.put("webservice/patientsList", this::patientsList);
        routes.put("webservice/addPatient", this::addPatient);
        routes.put("auth/updatePatientDetails", this::updatePatient);
        routes.put("webservice/deletePatient", this::deletePatient);
        routes.put("intraoral/uploadImage", this::uploadImage);
        routes.put("Intraoral/getMouthCamImages", this::images);
        routes.put("intraoral/delete_files_folder", this::deleteFiles);
        routes.put("intraoral/shareIntraOralImageNew", this::share);
        routes.put("intraoral/calculate_file_size", this::storage);
    }

    public static StandInApiServer start(int port) throws IOException {
        StandInApiServer s = new StandInApiServer();
        s.folder = Files.createTempDirectory("standin-api");
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        });
        s.server.setExecutor(s.executor);
        s.server.createContext(BASE, s::serve);
        s.server.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (var walk = Files.walk(folder)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.deleteIfExists(p);
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) throws IOException {
        StandInApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring(BASE.length());
            if (route.startsWith("uploads/")) {
                serveFile(ex, route);
                return;
            }
            Endpoint endpoint = routes.get(route);
            if (endpoint == null) {
                send(ex, 404, answer("0", "No such endpoint: " + route));
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, answer("0", "Use POST"));
                return;
            }
            Request r;
            try {
                r = new Request(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            } catch (RuntimeException e) {
                send(ex, 400, answer("0", "Bad request body"));
                return;
            }
            JsonObject out;
            synchronized (this) {
                if (!OPEN.contains(route)) {
                    r.account = accountByToken(ex.getRequestHeaders().getFirst("Authorization"));
                    if (r.account == null) {
                        send(ex, 200, answer("401", "Your session has expired, please sign in again"));
                        return;
                    }
                }
                out = endpoint.handle(r);
            }
            send(ex, 200, out);
        } catch (Exception e) {
            send(ex, 500, answer("0", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String route) throws IOException {
        // uploads/<key>/<name>: the key alone picks the file, so a ".mp4" link to an uploaded
        // ".avi" (as the app rewrites it) still finds the stored file, sent with its own type.
        String[] parts = route.split("/");
        StoredFile f;
        synchronized (this) {
            f = parts.length >= 2 ? filesByKey.get(parts[1]) : null;
        }
        if (f == null || !Files.exists(f.path) || !Set.of("GET", "HEAD").contains(ex.getRequestMethod())) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", contentType(f.name));
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(200, head ? -1 : f.size);
        if (!head) try (OutputStream os = ex.getResponseBody()) {
            Files.copy(f.path, os);
        }
    }

    private static void send(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- accounts ----

    private JsonObject register(Request r) {
        String first = r.get("firstname").trim(), last = r.get("lastname").trim();
        String email = r.get("email").trim().toLowerCase(), password = r.get("password");
        if (first.isEmpty()) return answer("0", "Please enter your first name");
        if (!EMAIL.matcher(email).matches()) return answer("0", "Please enter a valid email address");
        if (password.length() < 6) return answer("0", "Password must be at least 6 characters");
        if (accountByEmail(email) != null) return answer("0", "An account with this email already exists");
        Profile p = newProfile(0);
        p.first = first;
        p.last = last;
        p.email = email;
        p.mobile = r.get("mobile").trim();
        p.mobileCode = r.get("mobile_code").trim();
        p.relationship = "Self";
        setPassword(p, password);
        JsonObject out = signIn(p, "Your account has been created");
        out.addProperty("otp_status", "0");
        out.addProperty("mail_status", "1");
        return out;
    }

    private JsonObject login(Request r) {
        Profile p = accountByEmail(r.get("email").trim().toLowerCase());
        if (p == null || p.passwordHash == null || !p.passwordHash.equals(hash(p.salt, r.get("password"))))
            return answer("0", "Invalid email or password");
        return signIn(p, "Login successful");
    }

    private JsonObject socialLogin(Request r) {
        String social = r.get("social");
        if (!social.isEmpty() && !social.equalsIgnoreCase("GOOGLE")) return answer("0", "Unsupported sign-in: " + social);
        JsonObject claims;
        try {
            // The Google ID token is a JWT; its middle part holds the claims. The signature can't
            // be checked here (no Google keys), so only the claims are read.
            String[] jwt = r.get("id_token").split("\\.");
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            return answer("0", "Invalid Google sign-in token");
        }
        String email = str(claims, "email").trim().toLowerCase();
        if (!EMAIL.matcher(email).matches()) return answer("0", "The Google account has no email address");
        if (claims.has("exp") && claims.get("exp").getAsLong() < Instant.now().getEpochSecond())
            return answer("0", "The Google sign-in has expired, please try again");
        Profile p = accountByEmail(email);
        boolean created = p == null;
        if (created) {
            p = newProfile(0);
            p.email = email;
            p.relationship = "Self";
            String[] name = str(claims, "name").trim().split(" ", 2);
            p.first = claims.has("given_name") ? str(claims, "given_name") : name[0].isEmpty() ? email.substring(0, email.indexOf('@')) : name[0];
            p.last = claims.has("family_name") ? str(claims, "family_name") : name.length > 1 ? name[1] : "";
            p.image = str(claims, "picture");
        }
        JsonObject out = signIn(p, "Login successful");
        out.addProperty("new_user_status", created ? "1" : "0");
        return out;
    }

    private JsonObject forgot(Request r) {
        String email = r.get("email").trim().toLowerCase();
        if (accountByEmail(email) == null) return answer("0", "No account found for this email address");
        return answer("1", "A password reset link has been sent to " + email);
    }

    private JsonObject changePassword(Request r) {
        Profile p = r.account;
        if (!r.get("user_id").isEmpty() && !r.get("user_id").equals("" + p.id)) return answer("0", "Not allowed for this account");
        if (p.passwordHash == null || !p.passwordHash.equals(hash(p.salt, r.get("old_password"))))
            return answer("0", "The old password is not correct");
        if (r.get("new_password").length() < 6) return answer("0", "The new password must be at least 6 characters");
        setPassword(p, r.get("new_password"));
        return answer("1", "Password changed successfully");
    }

    private JsonObject profile(Request r) {
        JsonArray patients = new JsonArray();
        for (Profile p : family(r.account)) {
            patients.add(obj("first_name", p.first, "last_name", p.last, "user_id", "" + p.id, "image", p.image,
                    "dob", p.dob, "sex", p.sex));
        }
        JsonObject out = answer("1", "Profile");
        out.add("patients", patients);
        return out;
    }

    // ---- patients ----

    private JsonObject patientsList(Request r) {
        if (!r.get("user_id").isEmpty() && !r.get("user_id").equals("" + r.account.id)) return answer("0", "Not allowed for this account");
        JsonArray datas = new JsonArray();
        for (Profile p : family(r.account)) {
            datas.add(obj("id", "" + p.id, "user_id", "" + p.accountId, "first_name", p.first, "last_name", p.last,
                    "email", p.email, "dob", p.dob, "sex", p.sex, "mobile", p.mobile, "mobile_code", p.mobileCode,
                    "relationship_type", p.relationship, "is_primary", p.primary() ? "1" : "0",
                    "image", p.image, "profile_full_url", p.image));
        }
        JsonObject out = answer("1", datas.size() + " patient(s)");
        out.add("datas", datas);
        return out;
    }

    private JsonObject addPatient(Request r) throws IOException {
        String parent = r.get("user_id");
        if (!parent.isEmpty() && !parent.equals("" + r.account.id)) return answer("0", "Not allowed for this account");
        if (!r.has("first_name")) return answer("0", "Please enter the name");
        Profile p = newProfile(r.account.id);
        String error = applyDetails(p, r);
        if (error != null) {
            profiles.remove(p.id);
            return answer("0", error);
        }
        return patientAnswer(p, "Family member added successfully");
    }

    private JsonObject updatePatient(Request r) throws IOException {
        Profile p = profiles.get(parseId(r.get("patient_id")));
        if (p == null || p.accountId != r.account.id) return answer("0", "No such patient in this account");
        String error = applyDetails(p, r);
        return error != null ? answer("0", error) : patientAnswer(p, "Details updated successfully");
    }

    /** Sets each detail the form holds, after checking it; returns an error text or null. */
    private String applyDetails(Profile p, Request r) throws IOException {
        String first = p.first, last = p.last, dob = p.dob, email = p.email;
        if (r.has("first_name")) first = r.get("first_name").trim();
        if (r.has("last_name")) last = r.get("last_name").trim();
        if (first.isEmpty()) return "Please enter the name";
        if (r.has("dob")) {
            dob = normalizeDate(r.get("dob").trim());
            if (dob == null) return "Please enter a valid date of birth";
        }
        if (r.has("email")) {
            email = r.get("email").trim().toLowerCase();
            if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return "Please enter a valid email address";
        }
        p.first = first;
        p.last = last;
        p.dob = dob;
        p.email = email;
        if (r.has("sex")) p.sex = r.get("sex").trim();
        if (r.has("mobile")) p.mobile = r.get("mobile").trim();
        if (r.has("mobile_code")) p.mobileCode = r.get("mobile_code").trim();
        if (r.has("relationship_type") && !p.primary()) p.relationship = r.get("relationship_type").trim();
        List<Request.Part> files = r.files();
        if (!files.isEmpty()) {
            StoredFile old = p.imageKey == null ? null : filesByKey.get(p.imageKey);
            if (old != null) removeFile(old);
            StoredFile f = store(files.get(0), "image", p.accountId, p.id);
            p.image = url(f);
            p.imageKey = f.key;
        }
        return null;
    }

    private JsonObject deletePatient(Request r) throws IOException {
        Profile p = profiles.get(parseId(r.get("patient_id")));
        if (p == null || p.accountId != r.account.id) return answer("0", "No such patient in this account");
        if (p.primary()) return answer("0", "The account holder can't be deleted");
        profiles.remove(p.id);
        for (StoredFile f : new ArrayList<>(filesByKey.values())) if (f.patientId == p.id) removeFile(f);
        return answer("1", "Family member deleted successfully");
    }

    private JsonObject patientAnswer(Profile p, String message) {
        JsonObject out = answer("1", message);
        out.addProperty("patient_id", "" + p.id);
        out.addProperty("imgurl", p.image);
        return out;
    }

    // ---- files ----

    private JsonObject uploadImage(Request r) throws IOException {
        Profile patient = profiles.get(parseId(r.get("patient_id")));
        if (patient == null || patient.accountId != r.account.id) return answer("0", "No such patient in this account");
        List<Request.Part> files = r.files();
        if (files.isEmpty()) return answer("0", "No file was sent");
        long incoming = files.stream().mapToLong(f -> f.data.length).sum();
        if (usedBytes(r.account) + incoming > quota()) return answer("0", "Storage is full");
        List<String> types = r.texts("file_type[]");
        ZoneId zone = zone(r);
        JsonArray all = new JsonArray();
        for (int i = 0; i < files.size(); i++) {
            StoredFile f = store(files.get(i), i < types.size() ? types.get(i) : "", r.account.id, patient.id);
            f.id = nextMediaId++;
            media.put(f.id, f);
            all.add(obj("media_id", "" + f.id, "image_url", url(f), "updated", STAMP.format(f.created.atZone(zone)),
                    "name", f.name, "type", f.type));
        }
        JsonObject out = answer("1", all.size() + " file(s) uploaded");
        out.add("data", all.get(0));
        out.add("files", all);
        return out;
    }

    private JsonObject images(Request r) {
        Profile patient = profiles.get(parseId(r.get("patient_id")));
        JsonArray values = new JsonArray();
        if (patient == null || patient.accountId != r.account.id) {
            JsonObject out = answer("0", "No such patient in this account");
            out.addProperty("total_count", 0);
            out.add("imagesValues", values);
            return out;
        }
        ZoneId zone = zone(r);
        media.values().stream().filter(f -> f.patientId == patient.id)
                .sorted(Comparator.comparing((StoredFile f) -> f.created).thenComparing(f -> f.id).reversed())
                .forEach(f -> values.add(obj("id", "" + f.id, "created_date", STAMP.format(f.created.atZone(zone)),
                        "user_id", "" + f.patientId, "full_url", url(f), "name", f.name, "type", f.type)));
        JsonObject out = answer("1", values.size() + " file(s)");
        out.addProperty("total_count", values.size());
        out.add("imagesValues", values);
        return out;
    }

    private JsonObject deleteFiles(Request r) throws IOException {
        // There are no folders here, so only selected_ids can name something to delete.
        int deleted = 0;
        for (String id : r.list("selected_ids")) {
            StoredFile f = media.get(parseId(id));
            if (f != null && f.accountId == r.account.id) {
                removeFile(f);
                deleted++;
            }
        }
        if (deleted == 0) return answer("0", "No matching files to delete");
        JsonObject out = answer("1", deleted + " file(s) deleted");
        out.addProperty("deleted_count", deleted);
        return out;
    }

    private JsonObject share(Request r) {
        List<String> ids = r.list("fileIds");
        if (ids.isEmpty()) return answer("0", "Please select any file to share");
        for (String id : ids) {
            StoredFile f = media.get(parseId(id));
            if (f == null || f.accountId != r.account.id) return answer("0", "File " + id + " was not found");
        }
        String email = r.get("email").trim(), mobile = r.get("mobile").replaceAll("[^0-9]", "");
        String password = r.get("password").trim();
        if (email.isEmpty() && mobile.isEmpty()) return answer("0", "Please enter email address or mobile number of the recipient");
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) return answer("0", "Please enter valid email address");
        if (!r.get("mobile").trim().isEmpty() && mobile.length() < 10) return answer("0", "Please enter valid mobile number");
        if (password.length() < 8 || password.length() > 12)
            return answer("0", "Password must be minimum of 8 characters & maximum of 12 characters");
        String salt = token(8);
        JsonObject record = obj("share_id", "" + (shares.size() + 1), "user_id", "" + r.account.id,
                "patient_id", r.get("patient_id"), "email", email, "mobile", mobile,
                "countryCode", r.get("countryCode").trim(), "salt", salt, "password", hash(salt, password));
        record.add("fileIds", r.json.get("fileIds"));
        shares.add(record);
        JsonObject out = answer("1", ids.size() + " file(s) shared with " + (email.isEmpty() ? mobile : email));
        out.addProperty("share_id", record.get("share_id").getAsString());
        return out;
    }

    private JsonObject storage(Request r) {
        long used = usedBytes(r.account), total = quota();
        JsonObject out = obj("status", "1", "message", used + " of " + total + " bytes used");
        out.addProperty("Status", 1);
        out.addProperty("used_size", used);
        out.addProperty("total_size", total);
        return out;
    }

    private StoredFile store(Request.Part part, String type, int accountId, int patientId) throws IOException {
        StoredFile f = new StoredFile();
        String name = part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        boolean video = name.toLowerCase().matches(".*\\.(mp4|avi|3gp|mov|mkv|webm)$");
        f.type = type.equals("image") || type.equals("video") ? type : video ? "video" : "image";
        if (!name.contains(".")) name = (name.isEmpty() ? "file" : name) + (f.type.equals("video") ? ".mp4" : ".jpg");
        f.name = name;
        f.key = token(12);
        f.accountId = accountId;
        f.patientId = patientId;
        f.path = folder.resolve(f.key + "-" + name);
        Files.write(f.path, part.data);
        f.size = part.data.length;
        f.created = Instant.now();
        filesByKey.put(f.key, f);
        return f;
    }

    private void removeFile(StoredFile f) throws IOException {
        media.remove(f.id);
        filesByKey.remove(f.key);
        Files.deleteIfExists(f.path);
    }

    private long usedBytes(Profile account) {
        return media.values().stream().filter(f -> f.accountId == account.id).mapToLong(f -> f.size).sum();
    }

    private static long quota() {
        return Long.getLong("standin.storage.quota", 1L << 30); // 1 GiB unless set
    }

    private String url(StoredFile f) {
        return baseUrl() + "uploads/" + f.key + "/" + f.name;
    }

    // ---- helpers ----

    private Profile newProfile(int accountId) {
        int id = nextProfileId++;
        Profile p = new Profile(id, accountId == 0 ? id : accountId);
        profiles.put(id, p);
        return p;
    }

    private List<Profile> family(Profile account) {
        return profiles.values().stream().filter(p -> p.accountId == account.id).collect(Collectors.toList());
    }

    private Profile accountByEmail(String email) {
        return profiles.values().stream().filter(p -> p.primary() && p.email.equals(email)).findFirst().orElse(null);
    }

    private Profile accountByToken(String token) {
        if (token == null || token.isBlank()) return null;
        return profiles.values().stream().filter(p -> token.trim().equals(p.token)).findFirst().orElse(null);
    }

    /** Issues a fresh token pair (the old one stops working) and answers in the LoginModel shape. */
    private JsonObject signIn(Profile p, String message) {
        p.token = token(24);
        p.sessionToken = token(24);
        if (p.referCode == null) p.referCode = token(4).toUpperCase();
        JsonObject out = obj("status", "1", "message", message, "user_id", "" + p.id, "firstname", p.first,
                "lastname", p.last, "email", p.email, "mobile", p.mobile, "image", p.image, "token", p.token,
                "session_token", p.sessionToken, "refer_code", p.referCode);
        out.addProperty("new_user_status", "0");
        return out;
    }

    private void setPassword(Profile p, String password) {
        p.salt = token(8);
        p.passwordHash = hash(p.salt, password);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Accepts yyyy-MM-dd or MM/dd/yyyy (as the app shows dates), not in the future; "" stays "". */
    private static String normalizeDate(String s) {
        if (s.isEmpty()) return "";
        for (DateTimeFormatter f : List.of(DateTimeFormatter.ISO_LOCAL_DATE, US_DATE)) {
            try {
                LocalDate d = LocalDate.parse(s, f);
                return d.isAfter(LocalDate.now()) ? null : d.toString();
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static ZoneId zone(Request r) {
        try {
            return ZoneId.of(r.get("timeZone"));
        } catch (RuntimeException e) {
            return ZoneId.systemDefault();
        }
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".avi")) return "video/x-msvideo";
        return "application/octet-stream";
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject answer(String status, String message) {
        return obj("status", status, "message", message);
    }

    private static JsonObject obj(String... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) o.addProperty(keyValues[i], keyValues[i + 1]);
        return o;
    }

    /** A call's fields, from a JSON body or from a multipart form. */
    private static final class Request {
        static final class Part {
            String name, filename;
            byte[] data;
        }

        JsonObject json = new JsonObject();
        final List<Part> parts = new ArrayList<>();
        Profile account;

        Request(String contentType, byte[] body) {
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
            if (contentType != null && contentType.startsWith("multipart/") && boundary.find()) {
                parseMultipart(body, ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1));
            } else if (body.length > 0) {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }

        private void parseMultipart(byte[] body, byte[] delimiter) {
            int at = indexOf(body, delimiter, 0);
            while (at >= 0) {
                int start = at + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delimiter, headersEnd);
                if (headersEnd < 0 || next < 0) throw new IllegalArgumentException("Broken multipart body");
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Part part = new Part();
                Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers.replaceAll("(?i)filename=", "file-"));
                Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
                part.name = name.find() ? name.group(1) : "";
                part.filename = file.find() ? file.group(1) : null;
                part.data = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2); // drop CRLF before delimiter
                parts.add(part);
                at = next;
            }
        }

        private static int indexOf(byte[] data, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }

        boolean has(String... keys) {
            for (String k : keys) {
                if (json.has(k) && json.get(k).isJsonPrimitive()) return true;
                for (Part p : parts) if (p.name.equals(k) && p.filename == null) return true;
            }
            return false;
        }

        /** The first non-empty value among the keys, as text; "" when there is none. */
        String get(String... keys) {
            for (String k : keys) {
                String v = null;
                if (json.has(k) && json.get(k).isJsonPrimitive()) v = json.get(k).getAsString();
                for (Part p : parts) if (v == null && p.name.equals(k) && p.filename == null) v = new String(p.data, StandardCharsets.UTF_8);
                if (v != null && !v.isEmpty()) return v;
            }
            return "";
        }

        List<String> texts(String key) {
            return parts.stream().filter(p -> p.name.equals(key) && p.filename == null)
                    .map(p -> new String(p.data, StandardCharsets.UTF_8)).collect(Collectors.toList());
        }

        List<String> list(String key) {
            List<String> out = new ArrayList<>();
            if (json.has(key) && json.get(key).isJsonArray())
                for (JsonElement e : json.getAsJsonArray(key)) if (e.isJsonPrimitive()) out.add(e.getAsString());
            return out;
        }

        List<Part> files() {
            return parts.stream().filter(p -> p.filename != null).collect(Collectors.toList());
        }
    }
}
