/*
 * Stand-in for the app's web API: the server behind network/ZenvadorAPI (Retrofit) and the raw
 * scan uploads of BodyScanActivity. It runs on the JDK's own HTTP server, listens on 127.0.0.1
 * only, keeps its state in memory and answers under http://127.0.0.1:<port>/api/v1/.
 * Accounts, login, invite tokens, manikins and their body files, grants, store and business codes,
 * user dimensions, sizes, demos, clothes and shared scans all work on that state. It starts from
 * seed.json beside this file (demo accounts, a store, its codes and invites, clothes, ykeys).
 * Body files use the stand-ins' plain format: a .hcd is one line
 * "gender=F;height_mm=1680;weight_g=60000", a .hcf one line "hair=1".
 */
package com.zenvador.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

public final class ApiServer {

    private static final String PREFIX = "/api/v1/";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final String OK = "OK";
    private static final String NOT_COMPUTED = "HCDNotComputed";

    private final HttpServer http;
    private final ExecutorService pool;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Manikin> manikins = new LinkedHashMap<>();
    private final Map<Integer, Grant> grants = new LinkedHashMap<>();
    private final Map<Integer, Dimension> dimensions = new LinkedHashMap<>();
    private final Map<Integer, Scan> scans = new LinkedHashMap<>();
    private final Seed seed;
    private int nextUser = 1, nextManikin = 101, nextGrant = 1, nextDimension = 1, nextScan = 1;

    private ApiServer(HttpServer http) {
        this.http = http;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api");
            t.setDaemon(true);
            return t;
        });
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        for (SeedUser su : seed.users) {
            User u = new User();
            u.id = su.Id;
            u.email = su.Email;
            u.password = su.Password;
            u.firstName = su.FirstName;
            u.lastName = su.LastName;
            u.gender = su.Gender;
            u.birthYear = su.BirthYear;
            u.country = su.Country;
            u.businessName = su.BusinessName;
            u.demo = su.Demo;
            u.regDate = now();
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id + 1);
            if (su.Manikins != null) {
                for (SeedManikin sm : su.Manikins) {
                    addManikin(u.id, sm.Name, sm.Height, sm.Weight);
                }
            }
        }
    }

    /** Starts a server on 127.0.0.1; port 0 takes any free port. */
    public static ApiServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ApiServer server = new ApiServer(http);
            http.createContext("/", server::handle);
            http.setExecutor(server.pool);
            http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(server.baseUrl());
    }

    // ---- helpers for the tests: set up and read the state directly

    /** Adds an account and returns its id. */
    public synchronized int addUser(String email, String password, String firstName, String lastName, String gender, int birthYear) {
        User u = new User();
        u.id = nextUser++;
        u.email = email;
        u.password = password;
        u.firstName = firstName;
        u.lastName = lastName;
        u.gender = gender;
        u.birthYear = birthYear;
        u.regDate = now();
        users.put(u.id, u);
        return u.id;
    }

    /** Adds a computed body of the user's gender and returns its id (the humId). */
    public synchronized int addManikin(int userId, String name, int heightMm, int weightG) {
        Manikin m = new Manikin();
        m.id = nextManikin++;
        m.userId = userId;
        m.name = name;
        m.created = now();
        m.gender = users.get(userId).gender;
        m.height = heightMm;
        m.weight = weightG;
        m.bs = predictShape(heightMm, weightG);
        m.status = OK;
        manikins.put(m.id, m);
        return m.id;
    }

    /** Shares a body with another user, not yet accepted, and returns the grant id. */
    public synchronized int addGrant(int grantorId, int manikinId, int granteeId, boolean allowUndress) {
        Grant g = new Grant();
        g.id = nextGrant++;
        g.grantorId = grantorId;
        g.granteeId = granteeId;
        g.manikinId = manikinId;
        g.allowUndress = allowUndress;
        grants.put(g.id, g);
        return g.id;
    }

    /** The user's bodies as GET users/{u}/manikins answers them. */
    public synchronized JsonArray manikins(int userId) {
        return manikinList(userId);
    }

    /** Every grant the user gave or received, with its purpose and state. */
    public synchronized JsonArray grants(int userId) {
        JsonArray list = new JsonArray();
        for (Grant g : grants.values()) {
            if (g.grantorId == userId || g.granteeId == userId) {
                JsonObject o = grantJson(g, g.granteeId == userId);
                o.addProperty("GranteeId", g.granteeId);
                o.addProperty("Purpose", g.purpose);
                list.add(o);
            }
        }
        return list;
    }

    /** The user's own dimensions as GET users/{u}/dimensions answers them. */
    public synchronized JsonArray dimensions(int userId) {
        JsonArray list = new JsonArray();
        for (Dimension d : dimensions.values()) {
            if (d.userId == userId) list.add(d.json);
        }
        return list;
    }

    /** The archive of the user's confirmed scan share for a code, as uploaded; null if none. */
    public synchronized byte[] sharedScan(int userId, String code) {
        for (Scan sc : scans.values()) {
            if (sc.userId == userId && sc.code.equals(code) && sc.confirmed) return sc.upload;
        }
        return null;
    }

    // ---- HTTP

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                    ex.getRequestHeaders(), body);
        } catch (JsonParseException | IllegalStateException | NumberFormatException | ClassCastException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        Headers out = ex.getResponseHeaders();
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            out.set(h.getKey(), h.getValue());
        }
        out.set("Content-Type", reply.type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(reply.status, -1);
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply.body);
            }
        }
        ex.close();
    }

    private synchronized Reply route(String method, String rawPath, String rawQuery, Headers h, byte[] body) {
        if (!rawPath.startsWith(PREFIX)) return error(404, "unknown path");
        List<String> s = new ArrayList<>();
        for (String part : rawPath.substring(PREFIX.length()).split("/")) {
            if (!part.isEmpty()) s.add(decode(part));
        }
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        List<String> p = new ArrayList<>();

        // calls that carry no Authorization header
        if (at(method, s, "POST", "users", p)) return createUser(json(body));
        if (at(method, s, "PATCH", "users", p)) return lostPassword(json(body));
        if (at(method, s, "GET", "availability/email/*", p)) return emailAvailability(p.get(0));
        if (at(method, s, "GET", "users/token/*", p)) return tokenInfo(p.get(0));
        if (at(method, s, "GET", "const/langs/*/ykeys", p)) return ykeys(p.get(0));
        if (at(method, s, "GET", "images/*", p)) return image(p.get(0));
        if (at(method, s, "GET", "openshare/*", p)) return openShare(p.get(0));
        if (at(method, s, "PUT", "uploads/*", p)) return upload(id(p.get(0)), q.get("key"), body);

        User me = authenticate(h.getFirst("Authorization"));
        if (me == null) return error(401, "wrong or missing Authorization");

        if (at(method, s, "GET", "users", p)) return ok(userJson(me));
        if (at(method, s, "GET", "demos", p)) return demos();
        if (at(method, s, "GET", "scanrequests", p)) return scanRequests(me);
        if (at(method, s, "GET", "search/users/*/manikins/*/*", p)) {
            if (id(p.get(0)) != me.id) return error(403, "not your account");
            return searchUsers(me, id(p.get(1)), p.get(2));
        }
        if (s.size() < 2 || !s.get(0).equals("users")) return error(404, "unknown path");

        // users/{u}/...: bodies others may read (shared, demo), then the owner's own calls
        int u = id(s.get(1));
        if (at(method, s, "GET", "users/*/manikins/*", p)) return manikinInfo(readable(me, u, p.get(1)));
        if (at(method, s, "GET", "users/*/manikins/*/hcd", p)) return bodyFile(readable(me, u, p.get(1)), true);
        if (at(method, s, "GET", "users/*/manikins/*/hcf", p)) return bodyFile(readable(me, u, p.get(1)), false);
        if (at(method, s, "GET", "users/*/manikins/*/dress/*", p)) return sizes(readable(me, u, p.get(1)), p.get(2));
        if (at(method, s, "GET", "users/*/manikins/*/clothes/*", p)) return clothForManikin(readable(me, u, p.get(1)), id(p.get(2)));
        if (u != me.id) return error(403, "not your account");

        if (at(method, s, "GET", "users/*", p)) return ok(userJson(me));
        if (at(method, s, "PUT", "users/*", p)) return updateUser(me, json(body));
        if (at(method, s, "DELETE", "users/*", p)) return deleteUser(me, h.getFirst("ntws-terminate"));
        if (at(method, s, "GET", "users/*/manikins", p)) return ok(manikinList(me.id));
        if (at(method, s, "POST", "users/*/manikins", p)) return createManikin(me, meta(h.getFirst("NTWS-meta-manikin")), body);
        if (at(method, s, "POST", "users/*/manikins/*", p)) return confirmShape(me, id(p.get(1)), meta(h.getFirst("NTWS-meta-manikin")));
        if (at(method, s, "PUT", "users/*/manikins/*", p)) return renameManikin(me, id(p.get(1)), json(body));
        if (at(method, s, "DELETE", "users/*/manikins/*", p)) return deleteManikin(me, id(p.get(1)));
        if (at(method, s, "GET", "users/*/manikins/*/grants", p)) return grantList(me, id(p.get(1)), q.get("r"));
        if (at(method, s, "GET", "users/*/grants", p)) return grantList(me, -1, q.get("r"));
        if (at(method, s, "HEAD", "users/*/grants", p)) return newGrantsCount(me);
        if (at(method, s, "POST", "users/*/grants", p)) return createGrant(me, json(body));
        if (at(method, s, "PUT", "users/*/grants/*", p)) return acceptGrant(me, id(p.get(1)));
        if (at(method, s, "DELETE", "users/*/grants/*", p)) return deleteGrant(me, id(p.get(1)));
        if (at(method, s, "GET", "users/*/code/*", p)) return codeInfo(me, p.get(1));
        if (at(method, s, "GET", "users/*/dimensions", p)) return ok(dimensions(me.id));
        if (at(method, s, "POST", "users/*/dimensions", p)) return saveDimension(me, -1, json(body));
        if (at(method, s, "PUT", "users/*/dimensions/*", p)) return saveDimension(me, id(p.get(1)), json(body));
        if (at(method, s, "DELETE", "users/*/dimensions/*", p)) return deleteDimension(me, id(p.get(1)));
        if (at(method, s, "GET", "users/*/clothescollections", p)) return collections(me);
        if (at(method, s, "GET", "users/*/clothescollections/*", p)) return clothes(me, id(p.get(1)));
        if (at(method, s, "POST", "users/*/scan", p)) return startScan(me, q.get("code"), q.get("type"), h.getFirst("ntws-meta-scan"));
        if (at(method, s, "PUT", "users/*/scan", p)) return confirmScan(me, q.get("code"));
        return error(404, "unknown path");
    }

    /** Matches method and path against a pattern whose "*" segments are collected into p. */
    private static boolean at(String method, List<String> s, String want, String pattern, List<String> p) {
        String[] parts = pattern.split("/");
        if (!method.equals(want) || parts.length != s.size()) return false;
        p.clear();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) p.add(s.get(i));
            else if (!parts[i].equals(s.get(i))) return false;
        }
        return true;
    }

    // ---- accounts

    private Reply createUser(JsonObject b) {
        String email = str(b, "Email");
        String password = str(b, "Password");
        String gender = str(b, "Gender");
        if (email == null || !email.contains("@") || password == null || password.isEmpty()
                || gender == null || !(gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("M"))) {
            return error(400, "Email, Password and Gender (F or M) are required");
        }
        if (userByEmail(email) != null) return error(409, "email already registered");
        User u = new User();
        u.id = nextUser++;
        u.email = email.trim();
        u.password = password;
        u.gender = gender.toUpperCase(Locale.ROOT);
        u.regDate = now();
        applyProfile(u, b);
        users.put(u.id, u);
        return new Reply(201, userJson(u));
    }

    private Reply updateUser(User me, JsonObject b) {
        String gender = str(b, "Gender");
        if (gender != null && !(gender.equalsIgnoreCase("F") || gender.equalsIgnoreCase("M"))) return error(400, "Gender is F or M");
        if (gender != null) me.gender = gender.toUpperCase(Locale.ROOT);
        String password = str(b, "Password");
        if (password != null && !password.isEmpty()) me.password = password;
        applyProfile(me, b);
        return ok(userJson(me));
    }

    /** Names, country and age; an age becomes a birth year. A non-numeric age throws (400). */
    private static void applyProfile(User u, JsonObject b) {
        if (str(b, "FirstName") != null) u.firstName = str(b, "FirstName");
        if (str(b, "LastName") != null) u.lastName = str(b, "LastName");
        if (str(b, "Country") != null) u.country = str(b, "Country");
        if (str(b, "BirthYear") != null && !str(b, "BirthYear").isEmpty()) u.birthYear = Integer.valueOf(str(b, "BirthYear").trim());
        if (str(b, "Age") != null && !str(b, "Age").isEmpty()) u.birthYear = year() - Integer.parseInt(str(b, "Age").trim());
    }

    /**
     * The terminate header must be what the app builds: the first three letters of the first
     * name, the birth year when known, and the first three letters of the last name.
     */
    private Reply deleteUser(User me, String terminate) {
        String expected = prefix3(me.firstName) + (me.birthYear != null ? String.valueOf(me.birthYear) : "") + prefix3(me.lastName);
        if (terminate == null || !terminate.equals(expected)) return error(400, "ntws-terminate does not match the account");
        users.remove(me.id);
        manikins.values().removeIf(m -> m.userId == me.id);
        grants.values().removeIf(g -> g.grantorId == me.id || g.granteeId == me.id || !manikins.containsKey(g.manikinId));
        dimensions.values().removeIf(d -> d.userId == me.id);
        scans.values().removeIf(sc -> sc.userId == me.id);
        return ok(new JsonObject());
    }

    private Reply lostPassword(JsonObject b) {
        String email = str(b, "email");
        if (email == null || email.trim().isEmpty()) return error(400, "email is required");
        if (userByEmail(email) == null) return error(404, "unknown email");
        return ok(new JsonObject());
    }

    private Reply emailAvailability(String email) {
        if (!email.contains("@")) return error(400, "not an email address");
        if (userByEmail(email) != null) return error(409, "email already registered");
        return ok(new JsonObject());
    }

    /** An invite link: expired tokens answer UserId 0, fulfilled ones -1. */
    private Reply tokenInfo(String token) {
        SeedToken t = null;
        for (SeedToken st : seed.tokens) {
            if (st.Token.equals(token)) t = st;
        }
        SeedCode c = t == null ? null : code(t.Code);
        User invited = t == null ? null : users.get(t.UserId);
        if (c == null || invited == null || users.get(c.UserId) == null) return error(404, "unknown token");
        JsonObject o = new JsonObject();
        o.addProperty("UserId", parseTime(t.Expires) < System.currentTimeMillis() ? 0 : t.used ? -1 : invited.id);
        o.addProperty("BusinessName", users.get(c.UserId).businessName);
        o.addProperty("Action", c.Action);
        o.addProperty("ScanType", c.ScanType);
        o.addProperty("Email", invited.email);
        o.addProperty("LogoUrl", baseUrl() + "images/logo_" + c.UserId + ".png");
        o.addProperty("NewScanRequest", c.NewScanRequest);
        o.addProperty("NpCreated", t.NpCreated);
        o.addProperty("Code", Integer.parseInt(c.Code));
        o.addProperty("Expired", t.Expires);
        return ok(o);
    }

    private Reply ykeys(String language) {
        int lang = id(language);
        if (lang < 0 || lang >= seed.ykeys.size()) return error(404, "unknown language");
        JsonArray list = new JsonArray();
        for (String k : seed.ykeys.get(lang)) list.add(k);
        return ok(list);
    }

    private User authenticate(String authorization) {
        if (authorization == null || authorization.indexOf(':') < 1) return null;
        int colon = authorization.indexOf(':');
        User u = userByEmail(authorization.substring(0, colon));
        return u != null && u.password.equals(authorization.substring(colon + 1)) ? u : null;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", String.valueOf(u.id));
        o.addProperty("Email", u.email);
        o.addProperty("FirstName", u.firstName);
        o.addProperty("LastName", u.lastName);
        o.addProperty("Country", u.country);
        o.addProperty("BirthYear", u.birthYear == null ? null : String.valueOf(u.birthYear));
        o.addProperty("Gender", u.gender);
        o.addProperty("Age", u.birthYear == null ? null : String.valueOf(year() - u.birthYear));
        o.addProperty("RegDate", u.regDate);
        return o;
    }

    // ---- manikins and body files

    /** A body the caller may read: their own, a demo account's, or one shared with them and accepted. */
    private Manikin readable(User me, int ownerId, String humId) {
        User owner = users.get(ownerId);
        if (owner == null) return null;
        Manikin m = humId.equals("last") ? lastManikin(ownerId) : manikins.get(id(humId));
        if (m == null || m.userId != ownerId) return null;
        if (ownerId == me.id || owner.demo) return m;
        for (Grant g : grants.values()) {
            if (g.manikinId == m.id && g.granteeId == me.id && g.accepted && !expired(g)) return m;
        }
        return null;
    }

    private Manikin lastManikin(int userId) {
        Manikin last = null;
        for (Manikin m : manikins.values()) {
            if (m.userId == userId && m.status.equals(OK)) last = m;
        }
        return last;
    }

    /** Oldest first, as created; bodies whose computation failed are left out. */
    private JsonArray manikinList(int userId) {
        JsonArray list = new JsonArray();
        for (Manikin m : manikins.values()) {
            if (m.userId == userId && (m.status.equals(OK) || m.status.equals(NOT_COMPUTED))) list.add(manikinJson(m));
        }
        return list;
    }

    private JsonObject manikinJson(Manikin m) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", m.id);
        o.addProperty("Name", m.name);
        o.addProperty("Created", m.created);
        o.addProperty("Height", m.height);
        o.addProperty("Weight", m.weight);
        // the store or business this body was last shared with, if any
        for (Grant g : grants.values()) {
            if (g.manikinId == m.id && "ENTERPRISE".equalsIgnoreCase(g.purpose) && users.containsKey(g.granteeId)) {
                o.addProperty("BusinessName", users.get(g.granteeId).businessName);
            }
        }
        return o;
    }

    private Reply manikinInfo(Manikin m) {
        return m == null ? error(404, "no such body") : ok(manikinJson(m));
    }

    private Reply bodyFile(Manikin m, boolean hcd) {
        if (m == null) return error(404, "no such body");
        Reply r;
        if (!m.status.equals(OK)) {
            r = error(m.status.equals(NOT_COMPUTED) ? 409 : 422, "body not available: " + m.status);
            r.headers.put("Manikin-Status", m.status);
            return r;
        }
        String text = hcd ? "gender=" + m.gender + ";height_mm=" + m.height + ";weight_g=" + m.weight + "\n" : "hair=" + m.hair + "\n";
        r = new Reply(200, text.getBytes(StandardCharsets.UTF_8), "application/octet-stream");
        r.headers.put("NTWS-HumId", String.valueOf(m.id));
        if (hcd && m.lowQuality) r.headers.put("manikin-quality", "low");
        return r;
    }

    /**
     * A scan upload: the NTWS-meta-manikin header gives name, height (mm), weight (g), bs and bust;
     * the zip holds the .hcdb the app wrote, whose eGender (0 woman) gives the gender, falling back
     * to the file name and then to the account. With bs=0 and predict=1 the body waits for its
     * shape: the predicted one is answered in the Prediction header.
     */
    private Reply createManikin(User me, Map<String, String> meta, byte[] zip) {
        if (!meta.containsKey("height") || !meta.containsKey("weight")) return error(400, "height and weight are required");
        Manikin m = new Manikin();
        m.id = nextManikin++;
        m.userId = me.id;
        m.name = meta.getOrDefault("name", "").trim().isEmpty() ? "My body" : meta.get("name").trim();
        m.created = now();
        m.height = Integer.parseInt(meta.get("height").trim());
        m.weight = Integer.parseInt(meta.get("weight").trim());
        m.bs = meta.containsKey("bs") ? Integer.parseInt(meta.get("bs").trim()) : 0;
        m.bust = meta.containsKey("bust") ? Integer.parseInt(meta.get("bust").trim()) : 0;
        m.gender = me.gender;
        m.status = OK;
        Map<String, String> hcdb = readHcdb(zip);
        if (hcdb == null) {
            m.status = "HcdbUnzipError";
        } else {
            String g = hcdb.get("eGender");
            if (g != null) m.gender = g.trim().equals("0") ? "F" : "M";
            else if (hcdb.containsKey(":name")) m.gender = hcdb.get(":name").startsWith("woman_") ? "F" : "M";
            m.lowQuality = "0".equals(hcdb.get("FaceDetectionWorked"));
        }
        double bmi = (m.weight / 1000.0) / Math.pow(m.height / 1000.0, 2);
        if (m.status.equals(OK) && (m.height < 1000 || m.height > 2400 || bmi < 12 || bmi > 60)) m.status = "ZScoreError";
        Reply r = new Reply(201, manikinJson(m));
        if (m.status.equals(OK) && m.bs <= 0 && "1".equals(meta.get("predict"))) {
            m.status = NOT_COMPUTED;
            r.headers.put("Prediction", String.valueOf(predictShape(m.height, m.weight)));
        } else if (m.status.equals(OK) && m.bs <= 0) {
            m.bs = predictShape(m.height, m.weight);
        }
        manikins.put(m.id, m);
        r.headers.put("Location", baseUrl() + "users/" + me.id + "/manikins/" + m.id);
        return r;
    }

    /** Body shape 1 flatter, 2 average, 3 rounder, from the body-mass index. */
    private static int predictShape(int heightMm, int weightG) {
        double bmi = (weightG / 1000.0) / Math.pow(heightMm / 1000.0, 2);
        return bmi < 20 ? 1 : bmi < 27 ? 2 : 3;
    }

    /** The .hcdb properties of the zip ("key=value" lines), with the entry's name under ":name"; null if none. */
    private static Map<String, String> readHcdb(byte[] zip) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.getName().endsWith(".hcdb")) continue;
                Map<String, String> props = new LinkedHashMap<>();
                props.put(":name", e.getName().substring(e.getName().lastIndexOf('/') + 1));
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                return props;
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    private Reply confirmShape(User me, int humId, Map<String, String> meta) {
        Manikin m = manikins.get(humId);
        if (m == null || m.userId != me.id) return error(404, "no such body");
        int bs = Integer.parseInt(meta.getOrDefault("bs", "0").trim());
        if (bs < 1 || bs > 3) return error(400, "bs is 1, 2 or 3");
        m.bs = bs;
        if (m.status.equals(NOT_COMPUTED)) m.status = OK;
        return ok(manikinJson(m));
    }

    private Reply renameManikin(User me, int humId, JsonObject b) {
        Manikin m = manikins.get(humId);
        if (m == null || m.userId != me.id) return error(404, "no such body");
        String name = str(b, "Name");
        if (name == null || name.trim().isEmpty()) return error(400, "Name is required");
        m.name = name;
        return ok(manikinJson(m));
    }

    private Reply deleteManikin(User me, int humId) {
        Manikin m = manikins.get(humId);
        if (m == null || m.userId != me.id) return error(404, "no such body");
        manikins.remove(humId);
        grants.values().removeIf(g -> g.manikinId == humId);
        return ok(new JsonObject());
    }

    private Reply sizes(Manikin m, String category) {
        if (m == null || !m.status.equals(OK)) return error(404, "no such body");
        JsonObject advice = Sizes.advise(m.gender, m.height, m.weight, id(category));
        return advice == null ? error(400, "unknown clothes category") : ok(advice);
    }

    private Reply demos() {
        JsonArray list = new JsonArray();
        for (User u : users.values()) {
            Manikin m = lastManikin(u.id);
            if (u.demo && m != null) {
                JsonObject o = new JsonObject();
                o.addProperty("UserId", u.id);
                o.addProperty("ManikinId", m.id);
                o.addProperty("Username", u.email);
                list.add(o);
            }
        }
        return ok(list);
    }

    // ---- grants and sharing

    /** r=1: bodies shared with the caller; r=0: the caller's shares with other users (of one body, when given). */
    private Reply grantList(User me, int humId, String r) {
        boolean toMe = !"0".equals(r);
        JsonArray list = new JsonArray();
        for (Grant g : grants.values()) {
            if (expired(g) || (humId >= 0 && g.manikinId != humId)) continue;
            if (toMe ? g.granteeId == me.id : g.grantorId == me.id && users.containsKey(g.granteeId)) list.add(grantJson(g, toMe));
        }
        return ok(list);
    }

    /** A grant as the app reads it; FName and LName name the other side. */
    private JsonObject grantJson(Grant g, boolean toMe) {
        User other = users.get(toMe ? g.grantorId : g.granteeId);
        Manikin m = manikins.get(g.manikinId);
        JsonObject o = new JsonObject();
        o.addProperty("Id", g.id);
        o.addProperty("GrantorId", g.grantorId);
        o.addProperty("ManikinId", g.manikinId);
        o.addProperty("Expiration", g.expires == 0 ? null : new SimpleDateFormat(TIME_FORMAT).format(new Date(g.expires)));
        o.addProperty("GrantType", "Manikin");
        o.addProperty("FName", other == null ? g.displayName : other.firstName);
        o.addProperty("LName", other == null ? "" : other.lastName);
        o.addProperty("AllowUndress", g.allowUndress);
        o.addProperty("Accepted", g.accepted);
        o.addProperty("Certified", other != null && other.businessName != null);
        o.addProperty("ManikinName", m == null ? null : m.name);
        return o;
    }

    private Reply newGrantsCount(User me) {
        int count = 0;
        for (Grant g : grants.values()) {
            if (g.granteeId == me.id && !g.accepted && !expired(g)) count++;
        }
        Reply r = ok(new JsonObject());
        r.headers.put("ntws-newgrants-count", String.valueOf(count));
        return r;
    }

    /**
     * GrantBy "id" shares with a user (Id): a store or business (Purpose ENTERPRISE) takes it at
     * once, anyone else accepts it later. GrantBy "email" makes an open link (NTWS-Openshare),
     * expiring after Expiration minutes when non-zero; Purpose "Wall" posts the body on the wall,
     * once per body (409 after that).
     */
    private Reply createGrant(User me, JsonObject b) {
        Manikin m = manikins.get(intOf(b, "ManikinId"));
        if (m == null || m.userId != me.id) return error(404, "no such body");
        String purpose = str(b, "Purpose");
        Grant g = new Grant();
        g.grantorId = me.id;
        g.manikinId = m.id;
        g.purpose = purpose;
        g.allowUndress = b.has("AllowUndress") && b.get("AllowUndress").getAsBoolean();
        int minutes = intOf(b, "Expiration");
        g.expires = minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0;
        if ("id".equalsIgnoreCase(str(b, "GrantBy"))) {
            User grantee = users.get(intOf(b, "Id"));
            boolean store = "ENTERPRISE".equalsIgnoreCase(purpose);
            if (grantee == null || grantee.id == me.id || store != (grantee.businessName != null)) return error(404, "no such recipient");
            for (Grant old : grants.values()) {
                if (old.manikinId == m.id && old.granteeId == grantee.id) {
                    old.allowUndress = g.allowUndress;
                    old.expires = g.expires;
                    return new Reply(201, idJson(old.id));
                }
            }
            g.granteeId = grantee.id;
            g.accepted = store;
            if (store) {
                // an invite to share a body with this store is fulfilled
                for (SeedToken t : seed.tokens) {
                    SeedCode c = code(t.Code);
                    if (t.UserId == me.id && c != null && c.UserId == grantee.id && "M".equalsIgnoreCase(c.Action)) t.used = true;
                }
            }
        } else if ("email".equalsIgnoreCase(str(b, "GrantBy"))) {
            if ("Wall".equalsIgnoreCase(purpose)) {
                for (Grant old : grants.values()) {
                    if (old.manikinId == m.id && "Wall".equalsIgnoreCase(old.purpose)) return error(409, "already on the wall");
                }
                g.displayName = str(b, "DisplayName");
                g.wallMessage = str(b, "WallMessage");
            }
            g.link = randomKey();
        } else {
            return error(400, "GrantBy is id or email");
        }
        g.id = nextGrant++;
        grants.put(g.id, g);
        Reply r = new Reply(201, idJson(g.id));
        if (g.link != null) r.headers.put("NTWS-Openshare", baseUrl() + "openshare/" + g.link);
        return r;
    }

    private Reply acceptGrant(User me, int grantId) {
        Grant g = grants.get(grantId);
        if (g == null || g.granteeId != me.id || expired(g)) return error(404, "no such grant");
        g.accepted = true;
        return ok(grantJson(g, true));
    }

    private Reply deleteGrant(User me, int grantId) {
        Grant g = grants.get(grantId);
        if (g == null || (g.granteeId != me.id && g.grantorId != me.id)) return error(404, "no such grant");
        grants.remove(grantId);
        return ok(new JsonObject());
    }

    /** What an open share link shows: the body's name and figures, until the link expires. */
    private Reply openShare(String link) {
        for (Grant g : grants.values()) {
            if (link.equals(g.link)) {
                if (expired(g)) return error(410, "link expired");
                Manikin m = manikins.get(g.manikinId);
                JsonObject o = manikinJson(m);
                o.addProperty("Gender", m.gender);
                o.addProperty("DisplayName", g.displayName);
                o.addProperty("WallMessage", g.wallMessage);
                return ok(o);
            }
        }
        return error(404, "unknown link");
    }

    private Reply searchUsers(User me, int humId, String query) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        if (q.length() < 3) return ok(list);
        for (User u : users.values()) {
            if (u.id == me.id || u.demo || u.businessName != null) continue;
            String name = (u.firstName + " " + u.lastName + " " + u.email).toLowerCase(Locale.ROOT);
            if (!name.contains(q)) continue;
            boolean shared = false;
            for (Grant g : grants.values()) {
                shared |= g.grantorId == me.id && g.granteeId == u.id && g.manikinId == humId && !expired(g);
            }
            JsonObject o = new JsonObject();
            o.addProperty("Email", u.email);
            o.addProperty("UserId", u.id);
            o.addProperty("FirstName", u.firstName);
            o.addProperty("LastName", u.lastName);
            o.addProperty("Country", u.country);
            o.addProperty("BirthYear", u.birthYear == null ? null : String.valueOf(u.birthYear));
            o.addProperty("Gender", u.gender);
            o.addProperty("RegDate", u.regDate);
            o.addProperty("Shared", shared);
            list.add(o);
        }
        return ok(list);
    }

    // ---- store and business codes, shared scans

    /**
     * A 4-digit code: unknown answers the JSON null, a code for the other gender 409, an expired
     * one UserId 0, a scan code this user already used UserId -1.
     */
    private Reply codeInfo(User me, String codeText) {
        SeedCode c = code(codeText);
        User biz = c == null ? null : users.get(c.UserId);
        if (biz == null) return new Reply(200, "null".getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        if (c.Gender != null && !c.Gender.equalsIgnoreCase(me.gender)) return error(409, "this code is for another gender");
        JsonObject o = new JsonObject();
        o.addProperty("UserId", c.Expired ? 0 : scanDone(me, c.Code) ? -1 : biz.id);
        o.addProperty("BusinessName", biz.businessName);
        o.addProperty("ScanType", c.ScanType);
        o.addProperty("Action", c.Action);
        o.addProperty("NewScanRequest", c.NewScanRequest);
        return ok(o);
    }

    private boolean scanDone(User me, String code) {
        for (Scan sc : scans.values()) {
            if (sc.userId == me.id && sc.code.equals(code) && sc.confirmed) return true;
        }
        return false;
    }

    /** Opens a scan share for a business code; Location is where the export.csf goes (a PUT). */
    private Reply startScan(User me, String codeText, String type, String metaScan) {
        SeedCode c = codeText == null ? null : code(codeText);
        if (c == null || !"S".equalsIgnoreCase(c.Action) || users.get(c.UserId) == null) return error(404, "no such scan code");
        if (c.Expired) return error(410, "code expired");
        Map<String, String> meta = meta(metaScan);
        if (!meta.containsKey("height") || !meta.containsKey("weight")) return error(400, "ntws-meta-scan needs height and weight");
        Scan sc = new Scan();
        sc.id = nextScan++;
        sc.userId = me.id;
        sc.businessUserId = c.UserId;
        sc.code = c.Code;
        sc.type = type;
        sc.meta = metaScan;
        sc.key = randomKey();
        sc.created = now();
        scans.put(sc.id, sc);
        Reply r = new Reply(201, idJson(sc.id));
        r.headers.put("Location", baseUrl() + "uploads/" + sc.id + "?key=" + sc.key);
        return r;
    }

    /** The scan archive (a zip) PUT to the Location of startScan. */
    private Reply upload(int scanId, String key, byte[] body) {
        Scan sc = scans.get(scanId);
        if (sc == null || key == null || !key.equals(sc.key)) return error(404, "no such upload");
        if (body.length < 2 || body[0] != 'P' || body[1] != 'K') return error(400, "the scan archive is not a zip");
        sc.uploadedBytes = body.length;
        sc.upload = body;
        return ok(new JsonObject());
    }

    private Reply confirmScan(User me, String codeText) {
        Scan found = null;
        for (Scan sc : scans.values()) {
            if (sc.userId == me.id && sc.code.equals(codeText) && sc.uploadedBytes > 0 && !sc.confirmed) found = sc;
        }
        if (found == null) return error(409, "no uploaded scan for this code");
        found.confirmed = true;
        for (SeedToken t : seed.tokens) {
            if (t.UserId == me.id && t.Code.equals(codeText)) t.used = true;
        }
        return ok(new JsonObject());
    }

    private Reply scanRequests(User me) {
        JsonArray list = new JsonArray();
        for (Scan sc : scans.values()) {
            if (sc.userId != me.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ProUserId", sc.businessUserId);
            o.addProperty("BusinessName", users.containsKey(sc.businessUserId) ? users.get(sc.businessUserId).businessName : null);
            o.addProperty("Id", sc.id);
            o.addProperty("UserId", sc.userId);
            o.addProperty("Created", sc.created);
            list.add(o);
        }
        return ok(list);
    }

    // ---- dimensions

    /** Adds (id -1) or replaces a user dimension; names are unique per user. */
    private Reply saveDimension(User me, int id, JsonObject b) {
        Dimension d = id < 0 ? new Dimension() : dimensions.get(id);
        if (d == null || (id >= 0 && d.userId != me.id)) return error(404, "no such dimension");
        String name = str(b, "Name");
        if (name == null || name.trim().isEmpty()) return error(400, "Name is required");
        for (Dimension other : dimensions.values()) {
            if (other != d && other.userId == me.id && str(other.json, "Name").equalsIgnoreCase(name.trim())) return error(409, "name already used");
        }
        if (id < 0) {
            d.id = nextDimension++;
            d.userId = me.id;
        }
        JsonObject o = new JsonObject();
        o.addProperty("UddId", d.id);
        o.addProperty("Name", name.trim());
        o.addProperty("Type", intOf(b, "Type"));
        o.addProperty("Subtype", intOf(b, "Subtype"));
        o.addProperty("Axis", intOf(b, "Axis"));
        o.addProperty("GroupId", intOf(b, "GroupId"));
        o.addProperty("Convex", b.has("Convex") && b.get("Convex").getAsBoolean());
        JsonArray points = new JsonArray();
        if (b.has("MPoints") && b.get("MPoints").isJsonArray()) {
            for (JsonElement e : b.getAsJsonArray("MPoints")) {
                JsonObject in = e.getAsJsonObject();
                JsonObject pt = new JsonObject();
                pt.addProperty("P1", intOf(in, "P1"));
                pt.addProperty("P2", intOf(in, "P2"));
                pt.addProperty("P3", intOf(in, "P3"));
                pt.addProperty("R1", in.has("R1") ? in.get("R1").getAsDouble() : 0);
                pt.addProperty("R2", in.has("R2") ? in.get("R2").getAsDouble() : 0);
                points.add(pt);
            }
        }
        o.add("MPoints", points);
        d.json = o;
        dimensions.put(d.id, d);
        return new Reply(id < 0 ? 201 : 200, o);
    }

    private Reply deleteDimension(User me, int id) {
        Dimension d = dimensions.get(id);
        if (d == null || d.userId != me.id) return error(404, "no such dimension");
        dimensions.remove(id);
        return ok(new JsonObject());
    }

    // ---- clothes

    /** Collections for the caller's gender (or unisex, "U"); Quantity counts their clothes. */
    private Reply collections(User me) {
        JsonArray list = new JsonArray();
        for (SeedCollection c : seed.collections) {
            if (!fits(c.Gender, me)) continue;
            User designer = users.get(c.DesignerUserId);
            JsonObject o = new JsonObject();
            o.addProperty("Id", c.Id);
            o.addProperty("Name", c.Name);
            o.addProperty("Gender", c.Gender);
            o.addProperty("DesignerUserId", c.DesignerUserId);
            o.addProperty("DesignerName", designer == null ? null : designer.businessName != null ? designer.businessName : designer.firstName + " " + designer.lastName);
            o.addProperty("Created", c.Created);
            o.addProperty("Quantity", c.Clothes.size());
            list.add(o);
        }
        return ok(list);
    }

    private Reply clothes(User me, int collectionId) {
        for (SeedCollection c : seed.collections) {
            if (c.Id != collectionId || !fits(c.Gender, me)) continue;
            JsonArray list = new JsonArray();
            for (SeedCloth cl : c.Clothes) list.add(clothJson(c, cl));
            return ok(list);
        }
        return error(404, "no such collection");
    }

    /** One cloth for the given body: the cloth's record, for a body of a gender it fits. */
    private Reply clothForManikin(Manikin m, int clothId) {
        if (m == null) return error(404, "no such body");
        for (SeedCollection c : seed.collections) {
            for (SeedCloth cl : c.Clothes) {
                if (cl.Id != clothId) continue;
                if (!cl.Gender.equals("U") && !cl.Gender.equalsIgnoreCase(m.gender)) return error(409, "cloth does not fit this body's gender");
                JsonObject o = clothJson(c, cl);
                o.addProperty("ManikinId", m.id);
                return ok(o);
            }
        }
        return error(404, "no such cloth");
    }

    private JsonObject clothJson(SeedCollection c, SeedCloth cl) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", cl.Id);
        o.addProperty("CollectionId", c.Id);
        o.addProperty("Name", cl.Name);
        o.addProperty("Gender", cl.Gender);
        o.addProperty("Created", cl.Created);
        o.addProperty("Description", cl.Description);
        o.addProperty("ThumbnailUrl", baseUrl() + "images/cloth_" + cl.Id + ".png");
        return o;
    }

    private static boolean fits(String gender, User u) {
        return gender.equals("U") || gender.equalsIgnoreCase(u.gender);
    }

    /** Cloth thumbnails and store logos: a plain square in a colour of its own, as PNG. */
    private Reply image(String name) {
        boolean known = false;
        if (name.startsWith("cloth_") && name.endsWith(".png")) {
            int id = id(name.substring(6, name.length() - 4));
            for (SeedCollection c : seed.collections) {
                for (SeedCloth cl : c.Clothes) known |= cl.Id == id;
            }
        } else if (name.startsWith("logo_") && name.endsWith(".png")) {
            User u = users.get(id(name.substring(5, name.length() - 4)));
            known = u != null && u.businessName != null;
        }
        if (!known) return error(404, "no such image");
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, x < 4 || y < 4 || x > 59 || y > 59 ? 0x202020 : rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", png);
        } catch (IOException e) {
            return error(500, "cannot draw image");
        }
        return new Reply(200, png.toByteArray(), "image/png");
    }

    // ---- small helpers

    private SeedCode code(String code) {
        for (SeedCode c : seed.codes) {
            if (c.Code.equals(code)) return c;
        }
        return null;
    }

    private static boolean expired(Grant g) {
        return g.expires != 0 && g.expires < System.currentTimeMillis();
    }

    /** "a=1;b=2;" header values as a map. */
    private static Map<String, String> meta(String header) {
        Map<String, String> map = new LinkedHashMap<>();
        if (header == null) return map;
        for (String part : header.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) map.put(part.substring(0, eq).trim(), part.substring(eq + 1));
        }
        return map;
    }

    private static JsonObject json(byte[] body) {
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int intOf(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private static JsonObject idJson(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", id);
        return o;
    }

    /** A path id, or -1 when the segment is not a number (such as "null"). */
    private static int id(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Percent-decoding that keeps '+' as it is, as in a path. */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String prefix3(String s) {
        return s == null ? "" : s.substring(0, Math.min(3, s.length()));
    }

    private static int year() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    private static long parseTime(String text) {
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private String randomKey() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Message", message);
        return new Reply(status, o);
    }

    private final class Reply {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, JsonElement json) {
            this(status, gson.toJson(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    // ---- state

    private static final class User {
        int id;
        String email, password, firstName, lastName, gender, country, businessName, regDate;
        Integer birthYear;
        boolean demo;
    }

    private static final class Manikin {
        int id, userId, height, weight, bs, bust, hair = 1;
        String name, created, gender, status;
        boolean lowQuality;
    }

    private static final class Grant {
        int id, grantorId, granteeId, manikinId;
        long expires;
        boolean allowUndress, accepted;
        String purpose, displayName, wallMessage, link;
    }

    private static final class Dimension {
        int id, userId;
        JsonObject json;
    }

    private static final class Scan {
        int id, userId, businessUserId;
        long uploadedBytes;
        byte[] upload;
        boolean confirmed;
        String code, type, meta, key, created;
    }

    // ---- seed.json

    private static final class Seed {
        List<SeedUser> users;
        List<SeedCode> codes;
        List<SeedToken> tokens;
        List<SeedCollection> collections;
        List<List<String>> ykeys;
    }

    private static final class SeedUser {
        int Id;
        String Email, Password, FirstName, LastName, Gender, Country, BusinessName;
        Integer BirthYear;
        boolean Demo;
        List<SeedManikin> Manikins;
    }

    private static final class SeedManikin {
        String Name;
        int Height, Weight;
    }

    private static final class SeedCode {
        String Code, Action, ScanType, Gender;
        int UserId;
        boolean NewScanRequest, Expired;
    }

    private static final class SeedToken {
        String Token, Code, Expires;
        int UserId;
        boolean NpCreated;
        transient boolean used;
    }

    private static final class SeedCollection {
        int Id, DesignerUserId;
        String Name, Gender, Created;
        List<SeedCloth> Clothes;
    }

    private static final class SeedCloth {
        int Id;
        String Name, Gender, Created, Description;
    }
}
