/*
 * Stand-in for the sync server that the app talks to at https://<server>/sync/SyncServlet (the real
 * server cannot be had). It speaks the app's side of the protocol, as protocol/ConnectionManager
 * and protocol/response/* of the app use it: log in/out, survey list and detail, response upload, sign-up (legacy and
 * new), sign-up details, feedback and heartbeat, plus GET /images/<name> for the survey images.
 * Plain JDK only, HTTPS on 127.0.0.1 with a certificate it makes at start.
 *
 * Run: java stubs/server/src/com/velnodex/qts/stubserver/StubSyncServer.java [port] [dataDir] [stateDir]
 */
package com.velnodex.qts.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubSyncServer {

    public static final String PATH = "/sync/SyncServlet";
    public static final String STORE_PASSWORD = "changeit";
    private static final String XML_PROLOG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final String COOKIE = "SESSION";
    private static final Pattern SURVEY_TAG = Pattern.compile("<survey\\s[^>]*>");

    private final int requestedPort;
    private final File dataDir;
    private final File stateDir;
    /** session id -> username */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong();
    private HttpsServer server;
    private ExecutorService executor;

    /** A server on 127.0.0.1:port (0 = any free port) serving dataDir and writing to stateDir. */
    public StubSyncServer(int port, File dataDir, File stateDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
        this.stateDir = stateDir;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File state = new File(args.length > 2 ? args[2]
                : new File(System.getProperty("java.io.tmpdir"), "qts-stub-state").getPath());
        StubSyncServer stub = new StubSyncServer(port, data, state);
        stub.start();
        System.out.println("Stub sync server on https://127.0.0.1:" + stub.getPort() + PATH);
        System.out.println("Trust store: " + getTrustStorePath(state) + " (password " + STORE_PASSWORD + ")");
    }

    /** The trust store holding this server's certificate, for -Djavax.net.ssl.trustStore. */
    public static String getTrustStorePath(File stateDir) {
        return new File(stateDir, "truststore.p12").getAbsolutePath();
    }

    /** Makes (or reuses) the certificate and starts serving. */
    public void start() throws Exception {
        stateDir.mkdirs();
        File keyStoreFile = ensureCertificate();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handleSync);
        server.createContext("/images/", this::handleImage);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The bound port (the real one when 0 was asked for). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    // ---------------------------------------------------------------- certificate

    private File ensureCertificate() throws IOException, InterruptedException {
        File keyStore = new File(stateDir, "keystore.p12");
        File cert = new File(stateDir, "server.crt");
        File trustStore = new File(getTrustStorePath(stateDir));
        if (!keyStore.exists()) {
            trustStore.delete();
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", keyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        }
        if (!trustStore.exists()) {
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", keyStore.getPath(),
                    "-storepass", STORE_PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                    "-storetype", "PKCS12", "-keystore", trustStore.getPath(), "-storepass", STORE_PASSWORD);
        }
        return keyStore;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void handleSync(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            if (!params.containsKey("rt")) {
                // login sends rt only in the urlencoded body
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            String rt = params.getOrDefault("rt", "");
            String session = cookie(ex);
            String[] user = session == null || !sessions.containsKey(session) ? null
                    : loadUsers().get(sessions.get(session).toLowerCase());
            if ((rt.equals("2") || rt.equals("3") || rt.equals("4")) && user == null) {
                sendXml(ex, "<response><resultcode>11</resultcode></response>");
                return;
            }
            switch (rt) {
                case "0": login(ex, params); break;
                case "1": logout(ex, params); break;
                case "2": surveyList(ex, user); break;
                case "3": surveyDetail(ex, user, params.get("surveyId")); break;
                case "4":
                    store("responses", "response", ".xml", body);
                    sendXml(ex, "<response><resultcode>10</resultcode></response>");
                    break;
                case "9": legacySignUp(ex, new String(body, StandardCharsets.UTF_8)); break;
                case "10":
                    store("feedback", "feedback", ".txt", body);
                    send(ex, 200, "application/json; charset=utf-8", "{\"resultCode\":19}");
                    break;
                case "12":
                    appendLine("heartbeats.log", System.currentTimeMillis() + " " + ex.getRequestURI().getRawQuery());
                    sendXml(ex, "<response/>");
                    break;
                case "23": newSignUp(ex, new String(body, StandardCharsets.UTF_8)); break;
                case "24":
                    store("signup-details", "details", ".json", body);
                    sendJson(ex, 100, "OK", "");
                    break;
                default:
                    sendXml(ex, "<response><resultcode>12</resultcode></response>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/images/".length());
            File file = new File(new File(dataDir, "images"), name);
            if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
                send(ex, 404, "text/plain; charset=utf-8", "not found");
                return;
            }
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                    : name.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            sendBytes(ex, 200, type, Files.readAllBytes(file.toPath()));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- requests

    private void login(HttpExchange ex, Map<String, String> params) throws IOException {
        String username = params.getOrDefault("username", "");
        String[] user = loadUsers().get(username.toLowerCase());
        if (user == null || !user[1].equals(params.get("password"))) {
            sendXml(ex, "<response><resultcode>0</resultcode><resultdescription>Wrong username or password"
                    + "</resultdescription></response>");
            return;
        }
        if (!user[6].isEmpty()) {
            // a user whose login answers a fixed code, e.g. 14 (this app version is unsupported)
            sendXml(ex, "<response><resultcode>" + escape(user[6]) + "</resultcode></response>");
            return;
        }
        boolean verified = Boolean.parseBoolean(user[3]);
        if (verified) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user[0]);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
        }
        sendXml(ex, "<response><resultcode>1</resultcode><resultdescription>Login successful</resultdescription>"
                + "<username>" + escape(user[0]) + "</username>"
                + "<login unverified=\"" + !verified + "\" appsupportlevel=\"1\"/>"
                + "<plan id=\"" + user[2] + "\"/></response>");
    }

    private void logout(HttpExchange ex, Map<String, String> params) throws IOException {
        String session = cookie(ex);
        if (session != null) {
            sessions.remove(session);
        }
        String username = params.get("username");
        if (username != null) {
            sessions.values().removeIf(u -> u.equalsIgnoreCase(username));
        }
        sendXml(ex, "<response><resultcode>4</resultcode></response>");
    }

    private void surveyList(HttpExchange ex, String[] user) throws IOException {
        StringBuilder xml = new StringBuilder("<response><resultcode>6</resultcode>");
        xml.append("<plan id=\"").append(user[2]).append("\"/><surveylist>");
        for (Map.Entry<Integer, File> survey : visibleSurveys(user).entrySet()) {
            String tag = surveyTag(survey.getValue());
            xml.append("<survey id=\"").append(survey.getKey())
                    .append("\" lastmodified=\"").append(attribute(tag, "lastmodified"))
                    .append("\" heartbeatInterval=\"").append(attribute(tag, "heartbeatInterval", "0"))
                    .append("\"/>");
        }
        sendXml(ex, xml.append("</surveylist></response>").toString());
    }

    private void surveyDetail(HttpExchange ex, String[] user, String surveyId) throws IOException {
        File file = null;
        try {
            file = visibleSurveys(user).get(Integer.decode(surveyId));
        } catch (RuntimeException e) {
            // missing or malformed surveyId
        }
        if (file == null) {
            sendXml(ex, "<response><resultcode>7</resultcode></response>");
            return;
        }
        String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{BASE}", "https://127.0.0.1:" + getPort());
        sendBytes(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void legacySignUp(HttpExchange ex, String body) throws IOException {
        String name = field(body, "name");
        String username = field(body, "username");
        String email = field(body, "email");
        String password = field(body, "password");
        Map<String, String[]> users = loadUsers();
        List<Integer> errors = new ArrayList<>();
        if (name.isEmpty()) errors.add(0);
        if (username.isEmpty()) errors.add(1);
        else if (!username.matches("[^\\s|]+")) errors.add(2);
        else if (users.containsKey(username.toLowerCase())) errors.add(3);
        if (email.isEmpty()) errors.add(4);
        else if (!validEmail(email)) errors.add(5);
        else if (emailTaken(users, email)) errors.add(6);
        if (password.isEmpty()) errors.add(7);
        else if (password.contains("|") || password.contains("\n")) errors.add(8);
        else if (password.length() < 6) errors.add(9);
        if (!errors.isEmpty()) {
            StringBuilder xml = new StringBuilder("<response><resultcode>23</resultcode>");
            for (int error : errors) {
                xml.append("<error>").append(error).append("</error>");
            }
            sendXml(ex, xml.append("</response>").toString());
            return;
        }
        // legacy sign-up leaves the e-mail unverified; set the flag in stateDir/users.txt to verify
        addUser(username, password, 1, false, email);
        sendXml(ex, "<response><resultcode>22</resultcode></response>");
    }

    private void newSignUp(HttpExchange ex, String body) throws IOException {
        String name = field(body, "name");
        String email = field(body, "email");
        String password = field(body, "password");
        boolean nameMissing = name.isEmpty();
        boolean emailMissing = email.isEmpty();
        boolean emailInvalid = !emailMissing && !validEmail(email);
        boolean emailInUse = !emailMissing && !emailInvalid && emailTaken(loadUsers(), email);
        boolean passwordInvalid = password.isEmpty() || password.contains("|") || password.contains("\n");
        boolean passwordWeak = !passwordInvalid && password.length() < 6;
        boolean termsMissing = !field(body, "termsAccepted").equals("true");
        if (nameMissing || emailMissing || emailInvalid || emailInUse || passwordInvalid || passwordWeak || termsMissing) {
            int code = nameMissing || emailMissing || password.isEmpty() || termsMissing ? 102 : 103;
            String data = "{\"nameMissing\":" + nameMissing + ",\"nameInvalid\":false,\"emailMissing\":" + emailMissing
                    + ",\"emailInvalid\":" + emailInvalid + ",\"emailAlreadyInUse\":" + emailInUse
                    + ",\"passwordInvalid\":" + passwordInvalid + ",\"passwordWeak\":" + passwordWeak + "}";
            sendJson(ex, code, termsMissing ? "Terms must be accepted" : "Invalid sign-up data", data);
            return;
        }
        // the app logs in with the e-mail as user name right after this
        addUser(email, password, 1, true, email);
        sendJson(ex, 100, "OK", "");
    }

    // ---------------------------------------------------------------- users and surveys

    /**
     * Users of dataDir/users.txt and stateDir/users.txt (sign-ups), keyed by lower-case name.
     * Each value is {username, password, plan, verified, surveys, email, login result code}; read
     * on every call so hand edits apply at once.
     */
    private Map<String, String[]> loadUsers() throws IOException {
        Map<String, String[]> users = new LinkedHashMap<>();
        for (File file : new File[] {new File(dataDir, "users.txt"), new File(stateDir, "users.txt")}) {
            if (!file.isFile()) continue;
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = Arrays.copyOf(line.split("\\|", -1), 7);
                for (int i = 0; i < f.length; i++) f[i] = f[i] == null ? "" : f[i].trim();
                if (f[4].isEmpty()) f[4] = "*";
                users.put(f[0].toLowerCase(), f);
            }
        }
        return users;
    }

    private synchronized void addUser(String username, String password, int plan, boolean verified, String email)
            throws IOException {
        appendLine("users.txt", username + "|" + password + "|" + plan + "|" + verified + "|*|" + email);
    }

    private static boolean emailTaken(Map<String, String[]> users, String email) {
        for (String[] u : users.values()) {
            if (u[0].equalsIgnoreCase(email) || u[5].equalsIgnoreCase(email)) return true;
        }
        return false;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s|]+@[^@\\s|]+\\.[^@\\s|]+");
    }

    /** The survey files of dataDir/surveys that the user may see, by survey id. */
    private Map<Integer, File> visibleSurveys(String[] user) throws IOException {
        List<String> allowed = Arrays.asList(user[4].split("\\s*,\\s*"));
        Map<Integer, File> surveys = new LinkedHashMap<>();
        File[] files = new File(dataDir, "surveys").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return surveys;
        Arrays.sort(files);
        for (File file : files) {
            String id = attribute(surveyTag(file), "id");
            if (allowed.contains("*") || allowed.contains(id)) {
                surveys.put(Integer.decode(id), file);
            }
        }
        return surveys;
    }

    private static String surveyTag(File file) throws IOException {
        Matcher m = SURVEY_TAG.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (!m.find()) throw new IOException("no <survey> in " + file);
        return m.group();
    }

    private static String attribute(String tag, String name) {
        return attribute(tag, name, "");
    }

    private static String attribute(String tag, String name, String fallback) {
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(tag);
        return m.find() ? m.group(1) : fallback;
    }

    // ---------------------------------------------------------------- state files

    private void store(String dir, String prefix, String suffix, byte[] body) throws IOException {
        File folder = new File(stateDir, dir);
        folder.mkdirs();
        String name = prefix + "-" + System.currentTimeMillis() + "-" + counter.incrementAndGet() + suffix;
        Files.write(new File(folder, name).toPath(), body);
    }

    private synchronized void appendLine(String file, String line) throws IOException {
        Files.write(new File(stateDir, file).toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && !kv[0].isEmpty()) {
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /**
     * A sign-up field from a body whose format is not fixed: {@code <key>v</key>} XML, a flat JSON
     * object, or an urlencoded form. "" when absent.
     */
    private static String field(String body, String key) {
        Matcher xml = Pattern.compile("<" + key + ">([^<]*)</" + key + ">").matcher(body);
        if (xml.find()) {
            return xml.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&").trim();
        }
        Matcher json = Pattern.compile("\"" + key + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|true|false|-?[0-9.]+)").matcher(body);
        if (json.find()) {
            return json.group(2) == null ? json.group(1) : unescapeJson(json.group(2)).trim();
        }
        return body.trim().startsWith("{") || body.trim().startsWith("<") ? ""
                : parseForm(body.trim()).getOrDefault(key, "").trim();
    }

    private static String unescapeJson(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                out.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n == 'u' && i + 4 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n == 'r' ? '\r' : n);
            }
        }
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", XML_PROLOG + xml);
    }

    private static void sendJson(HttpExchange ex, int code, String description, String data) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", "{\"result\":{\"code\":" + code + ",\"description\":\""
                + description + "\"},\"data\":[" + data + "]}");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        sendBytes(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
