/*
 * Stand-in for the app's backend, for the tests and the start command: a real HTTP server on
 * loopback (JDK HttpServer, optionally an HTTPS front for the login screen's default host) that
 * serves the org lookup, token, data sync (start, change feed, document and attachment upload,
 * attachment download), push registration, logout, direct calls and client messages in the forms
 * the app sends and reads, from an in-memory store loaded from a data folder (stubs/backend-data).
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes (all links it gives are absolute URLs on its plain HTTP listener, http://127.0.0.1:PORT):
 * <pre>
 * GET    /api?orgName=O                          org links (token, device); 404 for an unknown org
 * POST   /api/orgs/O/token                       password grant (form); 400 + error_description
 * POST   /api/datasync                           start data sync {"deviceId"} -> download, upload, push
 * GET    /api/datasync/S/changes?since=N         change feed after sequence N
 * POST   /api/datasync/S/upload                  {"docs":[...]} -> {"results":[...]}
 * POST   /api/datasync/S/attachments?docType&docId&solution   new attachment (Slug = name)
 * GET|PUT|DELETE /api/attachments/SOL/DOC/NAME   attachment bytes (ETag, If-None-Match, If-Match)
 * PUT    /api/devices/D/push                     {"service":"gcm","token"} -> 201 / 204
 * POST   /api/logout                             {"deviceId"}; the bearer token, if any, is revoked
 * ANY    /api/direct?_endpoint=E&_solution=SOL   direct calls (endpoints "echo", "documents")
 * POST   /api/comessage                          a client message, see below
 * </pre>
 * Every route but org lookup, token and logout needs "Authorization: Bearer TOKEN" (401
 * otherwise); a data sync session the server no longer knows gives 410.
 * <p>
 * Feed changes are documents: {@code _id, _type, _solution, _rev, _launchable, _content,
 * _deleted, _attachments{name:{_rev, content_type, links{self}}}}. Launchables have type
 * {@code _launchable}; server messages type {@code _servermessage} with {@code _content}
 * {type, created, activeFrom, expiryTime, urgent, relevant, payload}; the state of a client
 * message the user sent comes as type {@code _clientmessage} with {@code _content}
 * {destination, state, body} (states of MessageState: 4 accepted, 5 rejected, 6 delivered,
 * 7 failed). Each user gets a {@code _backendcontext} document in {@code _global}.
 * <p>
 * A client message is posted as {@code {_id, _solution, destination, payload (object), urgent,
 * expectResponse, created, launchable, _attachments{name:{content_type, data (base64)}}}}; the
 * answer (201 new, 200 already known) is its state content with {@code _id, _solution, _rev}.
 * A destination the solution does not list in solutions.json is rejected (state 5).
 */
public final class BackendServer {

    public static final String MESSAGE_TYPE = "_servermessage";
    public static final String CLIENT_MESSAGE_TYPE = "_clientmessage";
    private static final String LAUNCHABLE_TYPE = "_launchable";
    private static final String CONTEXT_TYPE = "_backendcontext";
    private static final String GLOBAL = "_global";
    /** Types the server owns; uploads of them are refused (403). */
    private static final Set<String> SERVER_TYPES = Set.of(LAUNCHABLE_TYPE, MESSAGE_TYPE, CLIENT_MESSAGE_TYPE, CONTEXT_TYPE);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final long MESSAGE_LIFETIME_MS = 30L * 24 * 3600 * 1000;

    /** A push token a device registered. */
    public static final class PushRegistration {
        public final String username;
        public final String deviceId;
        public final String service;
        public final String token;

        PushRegistration(String username, String deviceId, String service, String token) {
            this.username = username;
            this.deviceId = deviceId;
            this.service = service;
            this.token = token;
        }
    }

    /** A logout request as it arrived: the bearer token it carried (null if none) and its body's device id. */
    public static final class Logout {
        public final String token;
        public final String deviceId;
        /** The user the token belonged to, null when there was no valid token. */
        public final String username;

        Logout(String token, String deviceId, String username) {
            this.token = token;
            this.deviceId = deviceId;
            this.username = username;
        }
    }

    private static final class User {
        String username;
        String password;
        String org;
        JsonObject json;
        List<String> solutions = new ArrayList<>();
    }

    private static final class Login {
        final User user;
        final String deviceId;

        Login(User user, String deviceId) {
            this.user = user;
            this.deviceId = deviceId;
        }
    }

    private static final class SyncSession {
        final String id;
        final String username;

        SyncSession(String id, String username) {
            this.id = id;
            this.username = username;
        }
    }

    private static final class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class Reply {
        int status;
        byte[] body;
        String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status) {
            this.status = status;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final DocumentStore store = new DocumentStore();
    private final Map<String, JsonObject> orgs = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> solutions = new HashMap<>();
    private final Map<String, Login> tokens = new HashMap<>();
    private final Map<String, SyncSession> syncSessions = new HashMap<>();
    private final List<PushRegistration> pushRegistrations = new ArrayList<>();
    private final List<Logout> logouts = new ArrayList<>();
    private final List<JsonObject> clientMessages = new ArrayList<>();
    /** Client message id -> its solution, to find its state document. */
    private final Map<String, String> clientMessageSolutions = new HashMap<>();
    private int messageCounter;
    /** Extra top-level properties the change feeds carry ahead of "changes" and "links". */
    private final JsonObject feedProperties = new JsonObject();

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "backend-stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private HttpServer http;
    private HttpsServer https;
    private String base;
    private volatile PrintStream log;

    private BackendServer() {
    }

    /**
     * Loads the data folder and starts the plain HTTP listener on 127.0.0.1.
     *
     * @param dataDir      stubs/backend-data
     * @param generatedDir target/backend-data (what build/backend-data.sh made), searched first for
     *                     attachment files; may be null
     * @param port         0 for a free port
     */
    public static BackendServer start(File dataDir, File generatedDir, int port) throws IOException {
        BackendServer server = new BackendServer();
        server.load(dataDir, generatedDir);
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.setExecutor(server.executor);
        server.base = "http://127.0.0.1:" + server.http.getAddress().getPort();
        server.http.start();
        return server;
    }

    /** Starts with the generated folder beside the data: target/backend-data of the project. */
    public static BackendServer start(File dataDir, int port) throws IOException {
        File project = dataDir.getAbsoluteFile().getParentFile().getParentFile();
        return start(dataDir, new File(project, "target/backend-data"), port);
    }

    /**
     * Adds the HTTPS front on 127.0.0.1 serving the same routes, e.g. on 443 for
     * https://main.site-two.example/api, with the PKCS12 keystore build/backend-data.sh made.
     */
    public void startHttps(int port, File keyStore, String password) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", this::handle);
        https.setExecutor(executor);
        https.start();
    }

    /** The API root the login takes, e.g. http://127.0.0.1:PORT/api. */
    public String apiUrl() {
        return base + "/api";
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        http.stop(0);
        executor.shutdownNow();
    }

    // Inspection -------------------------------------------------------------------------------

    /** The document as the feed gives it (a tombstone has "_deleted"), or null if it never existed. */
    public synchronized JsonObject document(String solution, String id) {
        DocumentStore.Doc doc = store.get(solution, id);
        return doc == null ? null : asChange(doc);
    }

    /** The live documents of a solution, as the feed gives them. */
    public synchronized List<JsonObject> documents(String solution) {
        List<JsonObject> result = new ArrayList<>();
        for (DocumentStore.Doc doc : store.all()) {
            if (doc.solution.equals(solution) && !doc.deleted) {
                result.add(asChange(doc));
            }
        }
        return result;
    }

    /** The bytes of an attachment, or null. */
    public synchronized byte[] attachment(String solution, String id, String name) {
        DocumentStore.Doc doc = store.live(solution, id);
        DocumentStore.Attachment attachment = doc == null ? null : doc.attachments.get(name);
        return attachment == null ? null : attachment.data.clone();
    }

    public synchronized List<PushRegistration> pushRegistrations() {
        return new ArrayList<>(pushRegistrations);
    }

    public synchronized List<Logout> logouts() {
        return new ArrayList<>(logouts);
    }

    /** The client messages received, each as the app sent it. */
    public synchronized List<JsonObject> clientMessages() {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject message : clientMessages) {
            result.add(message.deepCopy());
        }
        return result;
    }

    // Changes made on the backend's side ----------------------------------------------------------

    /** Creates or replaces a document as the backend would; returns its new revision. */
    public synchronized long putDocument(String solution, String id, String type, JsonObject content) {
        DocumentStore.Doc doc = store.live(solution, id);
        if (doc == null) {
            doc = store.create(solution, id, type, "", null, content);
        } else {
            store.update(doc, type, content);
        }
        return doc.rev;
    }

    /** Deletes a document as the backend would; the next feeds show it deleted. */
    public synchronized boolean deleteDocument(String solution, String id) {
        DocumentStore.Doc doc = store.live(solution, id);
        if (doc == null) {
            return false;
        }
        store.delete(doc);
        return true;
    }

    /** Adds or replaces an attachment of a live document; returns the attachment's revision, -1 if no document. */
    public synchronized long putAttachment(String solution, String id, String name, String contentType, byte[] data) {
        DocumentStore.Doc doc = store.live(solution, id);
        return doc == null ? -1 : store.putAttachment(doc, name, contentType, data.clone()).rev;
    }

    /**
     * Adds a server message for the users of a solution; content holds "type" and "payload" and may
     * hold "urgent", "relevant", "created", "activeFrom", "expiryTime" (ms). Returns its id.
     */
    public synchronized String addServerMessage(String solution, String launchable, JsonObject content) {
        String id;
        do {
            id = "msg-" + (++messageCounter);
        } while (store.get(solution, id) != null);
        store.create(solution, id, MESSAGE_TYPE, launchable, null, withMessageDefaults(content));
        return id;
    }

    /** Changes the state of a client message (e.g. 6 delivered, 7 failed) with an optional body, as its destination answered. */
    public synchronized boolean setClientMessageState(String messageId, int state, JsonElement body) {
        String solution = clientMessageSolutions.get(messageId);
        DocumentStore.Doc doc = solution == null ? null : store.live(solution, messageId);
        if (doc == null) {
            return false;
        }
        JsonObject content = doc.content.deepCopy();
        content.addProperty("state", state);
        if (body != null) {
            content.add("body", body);
        }
        store.update(doc, CLIENT_MESSAGE_TYPE, content);
        return true;
    }

    /** Adds a top-level property to the change feeds from now on, as a newer server may send. */
    public synchronized void addFeedProperty(String name, JsonElement value) {
        feedProperties.add(name, value);
    }

    /** Forgets every data sync session: their links then give 410 Gone. */
    public synchronized void expireSyncSessions() {
        syncSessions.clear();
    }

    /** Revokes every access token: calls then give 401 until the user logs in again. */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    // Loading ------------------------------------------------------------------------------------

    private void load(File dataDir, File generatedDir) throws IOException {
        for (JsonElement org : readJson(new File(dataDir, "orgs.json")).getAsJsonArray()) {
            orgs.put(org.getAsJsonObject().get("name").getAsString(), org.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> solution : readJson(new File(dataDir, "solutions.json")).getAsJsonObject().entrySet()) {
            solutions.put(solution.getKey(), solution.getValue().getAsJsonObject());
        }
        for (JsonElement element : readJson(new File(dataDir, "users.json")).getAsJsonArray()) {
            JsonObject json = element.getAsJsonObject();
            User user = new User();
            user.username = json.get("username").getAsString();
            user.password = json.get("password").getAsString();
            user.org = json.get("org").getAsString();
            user.json = json;
            for (JsonElement solution : json.getAsJsonArray("solutions")) {
                user.solutions.add(solution.getAsString());
            }
            user.solutions.add(GLOBAL);
            users.put(user.username, user);
        }
        File[] files = new File(dataDir, "documents").listFiles((dir, name) -> name.endsWith(".json"));
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String solution = file.getName().substring(0, file.getName().length() - ".json".length());
                for (JsonElement element : readJson(file).getAsJsonArray()) {
                    loadDocument(solution, element.getAsJsonObject(), dataDir, generatedDir);
                }
            }
        }
        for (User user : users.values()) {
            JsonObject context = user.json.has("context") ? user.json.getAsJsonObject("context").deepCopy() : new JsonObject();
            JsonObject aiqUser = new JsonObject();
            aiqUser.addProperty("_id", user.json.get("_id").getAsString());
            aiqUser.addProperty("username", user.username);
            aiqUser.addProperty("fullName", user.json.get("fullName").getAsString());
            aiqUser.addProperty("email", user.json.get("email").getAsString());
            context.add("com.melvovel.aiq.user", aiqUser);
            store.create(GLOBAL, "backendcontext-" + user.username, CONTEXT_TYPE, "", user.username, context);
        }
    }

    private void loadDocument(String solution, JsonObject json, File dataDir, File generatedDir) throws IOException {
        String type = json.get("_type").getAsString();
        JsonObject content = json.has("_content") ? json.getAsJsonObject("_content") : new JsonObject();
        if (MESSAGE_TYPE.equals(type)) {
            content = withMessageDefaults(content);
        }
        String launchable = json.has("_launchable") ? json.get("_launchable").getAsString() : "";
        DocumentStore.Doc doc = store.create(solution, json.get("_id").getAsString(), type, launchable, null, content);
        if (json.has("_attachments")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("_attachments").entrySet()) {
                JsonObject attachment = entry.getValue().getAsJsonObject();
                String path = attachment.get("file").getAsString();
                File file = generatedDir == null ? null : new File(generatedDir, path);
                if (file == null || !file.isFile()) {
                    file = new File(dataDir, path);
                }
                if (!file.isFile()) {
                    throw new IOException("Attachment file " + path + " not found in " + generatedDir + " or " + dataDir
                            + " (build/backend-data.sh makes the generated ones)");
                }
                DocumentStore.Attachment stored = new DocumentStore.Attachment(entry.getKey(),
                        attachment.get("content_type").getAsString(), 1, Files.readAllBytes(file.toPath()));
                doc.attachments.put(entry.getKey(), stored);
            }
        }
    }

    private static JsonObject withMessageDefaults(JsonObject content) {
        JsonObject message = content.deepCopy();
        long now = System.currentTimeMillis();
        if (!message.has("type")) {
            message.addProperty("type", "message");
        }
        if (!message.has("created")) {
            message.addProperty("created", now);
        }
        if (!message.has("activeFrom")) {
            message.addProperty("activeFrom", message.get("created").getAsLong());
        }
        if (!message.has("expiryTime")) {
            message.addProperty("expiryTime", message.get("created").getAsLong() + MESSAGE_LIFETIME_MS);
        }
        if (!message.has("urgent")) {
            message.addProperty("urgent", false);
        }
        if (!message.has("relevant")) {
            message.addProperty("relevant", true);
        }
        if (!message.has("payload")) {
            message.add("payload", new JsonObject());
        }
        return message;
    }

    private static JsonElement readJson(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    // HTTP ---------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            synchronized (this) {
                reply = route(exchange, body);
            }
        } catch (HttpError e) {
            reply = error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            reply = error(400, "Bad request: " + e);
        }
        if (log != null) {
            log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean empty = reply.body == null || reply.status == 204 || reply.status == 304;
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply route(HttpExchange exchange, byte[] body) throws HttpError {
        String method = exchange.getRequestMethod();
        List<String> path = segments(exchange.getRequestURI().getRawPath());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        if (path.isEmpty() || !path.get(0).equals("api")) {
            throw new HttpError(404, "Not found");
        }
        int size = path.size();
        if (size == 1) {
            requireMethod(method, "GET");
            return orgRoot(query.get("orgName"));
        }
        String section = path.get(1);
        if (section.equals("orgs") && size == 4 && path.get(3).equals("token")) {
            requireMethod(method, "POST");
            return token(path.get(2), parseForm(new String(body, StandardCharsets.UTF_8)));
        }
        if (section.equals("logout") && size == 2) {
            requireMethod(method, "POST");
            return logout(bearer(exchange), body);
        }
        Login login = tokens.get(bearer(exchange));
        if (login == null) {
            return error(401, "Missing or invalid access token").header("WWW-Authenticate", "Bearer");
        }
        if (section.equals("datasync") && size == 2) {
            requireMethod(method, "POST");
            return startDataSync(login, body);
        }
        if (section.equals("datasync") && size == 4) {
            SyncSession session = syncSessions.get(path.get(2));
            if (session == null) {
                throw new HttpError(410, "Data sync session is gone, start a new one");
            }
            if (!session.username.equals(login.user.username)) {
                throw new HttpError(403, "Data sync session belongs to another user");
            }
            switch (path.get(3)) {
                case "changes":
                    requireMethod(method, "GET");
                    return changes(login, session, query.get("since"));
                case "upload":
                    requireMethod(method, "POST");
                    return upload(login, session, body);
                case "attachments":
                    requireMethod(method, "POST");
                    return createAttachment(login, session, query, exchange, body);
                default:
                    break;
            }
        }
        if (section.equals("attachments") && size == 5) {
            return attachment(login, method, path.get(2), path.get(3), path.get(4), exchange, body);
        }
        if (section.equals("devices") && size == 4 && path.get(3).equals("push")) {
            requireMethod(method, "PUT");
            return push(login, path.get(2), body);
        }
        if (section.equals("direct") && size == 2) {
            return direct(login, method, query, exchange, body);
        }
        if (section.equals("comessage") && size == 2) {
            requireMethod(method, "POST");
            return clientMessage(login, body);
        }
        throw new HttpError(404, "Not found");
    }

    private Reply orgRoot(String orgName) throws HttpError {
        if (orgName == null || orgName.isEmpty()) {
            throw new HttpError(400, "orgName is missing");
        }
        if (!orgs.containsKey(orgName)) {
            throw new HttpError(404, "No organisation named " + orgName);
        }
        JsonObject links = new JsonObject();
        links.addProperty("token", base + "/api/orgs/" + encode(orgName) + "/token");
        links.addProperty("device", base + "/api/orgs/" + encode(orgName) + "/device");
        return json(200, withLinks(new JsonObject(), links));
    }

    private Reply token(String orgName, Map<String, String> form) throws HttpError {
        if (!orgs.containsKey(orgName)) {
            throw new HttpError(404, "No organisation named " + orgName);
        }
        if (!"password".equals(form.get("grant_type"))) {
            return oauthError("unsupported_grant_type", "Only the password grant is supported");
        }
        User user = users.get(form.get("username"));
        if (user == null || !user.org.equals(orgName) || !user.password.equals(form.get("password"))) {
            return oauthError("invalid_grant", "Wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Login(user, form.get("x-deviceId")));

        JsonObject links = new JsonObject();
        links.addProperty("startdatasync", base + "/api/datasync");
        links.addProperty("logout", base + "/api/logout");
        links.addProperty("direct", base + "/api/direct");
        links.addProperty("comessage", base + "/api/comessage");
        JsonObject userJson = new JsonObject();
        for (String key : new String[]{"_id", "fullName", "email", "profile", "roles", "groups", "permissions"}) {
            userJson.add(key, user.json.get(key).deepCopy());
        }
        JsonObject response = new JsonObject();
        response.addProperty("access_token", token);
        response.addProperty("protocol_version", "1");
        response.addProperty("sync_interval", orgs.get(orgName).get("sync_interval").getAsInt());
        response.add("links", links);
        response.add("user", userJson);
        return json(200, response);
    }

    private Reply logout(String token, byte[] body) {
        String deviceId = null;
        try {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject() && json.getAsJsonObject().has("deviceId")) {
                deviceId = json.getAsJsonObject().get("deviceId").getAsString();
            }
        } catch (RuntimeException e) {
            // A logout without a readable body still revokes the token.
        }
        Login login = token == null ? null : tokens.remove(token);
        logouts.add(new Logout(token, deviceId, login == null ? null : login.user.username));
        if (login != null && deviceId != null) {
            final String device = deviceId;
            pushRegistrations.removeIf(registration -> registration.deviceId.equals(device));
        }
        return new Reply(204);
    }

    private Reply startDataSync(Login login, byte[] body) throws HttpError {
        JsonObject request = parseObject(body);
        String deviceId = request.has("deviceId") ? request.get("deviceId").getAsString() : login.deviceId;
        if (deviceId == null || deviceId.isEmpty()) {
            throw new HttpError(400, "deviceId is missing");
        }
        SyncSession session = new SyncSession(UUID.randomUUID().toString(), login.user.username);
        syncSessions.put(session.id, session);
        JsonObject links = new JsonObject();
        links.addProperty("download", changesUrl(session, 0));
        links.addProperty("upload", sessionUrl(session, "upload"));
        links.addProperty("push", base + "/api/devices/" + encode(deviceId) + "/push");
        return json(200, withLinks(new JsonObject(), links));
    }

    private Reply changes(Login login, SyncSession session, String sinceParameter) throws HttpError {
        long since;
        try {
            since = sinceParameter == null ? 0 : Long.parseLong(sinceParameter);
        } catch (NumberFormatException e) {
            throw new HttpError(400, "since must be a number");
        }
        JsonArray changes = new JsonArray();
        for (DocumentStore.Doc doc : store.changedSince(since, login.user.solutions, login.user.username)) {
            changes.add(asChange(doc));
        }
        JsonObject links = sessionLinks(session);
        links.addProperty("nextDownload", changesUrl(session, Math.max(since, store.lastSeq())));
        JsonObject feed = feedProperties.deepCopy();
        feed.add("changes", changes);
        feed.add("links", links);
        return json(200, feed);
    }

    private Reply upload(Login login, SyncSession session, byte[] body) throws HttpError {
        JsonObject request = parseObject(body);
        if (!request.has("docs") || !request.get("docs").isJsonArray()) {
            throw new HttpError(400, "docs is missing");
        }
        JsonArray results = new JsonArray();
        for (JsonElement element : request.getAsJsonArray("docs")) {
            JsonObject doc = element.getAsJsonObject();
            String id = optString(doc, "_id");
            String solution = optString(doc, "_solution");
            JsonObject result = new JsonObject();
            result.addProperty("_id", id);
            result.addProperty("_solution", solution);
            try {
                result.addProperty("_rev", applyUpload(login, id, solution, doc));
            } catch (HttpError e) {
                result.addProperty("_error", e.status);
            }
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.add("results", results);
        response.add("links", sessionLinks(session));
        return json(200, response);
    }

    /** Applies one uploaded document; returns its new revision or throws the error its result carries. */
    private long applyUpload(Login login, String id, String solution, JsonObject upload) throws HttpError {
        String type = optString(upload, "_type");
        if (id.isEmpty() || solution.isEmpty() || type.isEmpty()) {
            throw new HttpError(400, "_id, _type and _solution are required");
        }
        if (!login.user.solutions.contains(solution) || SERVER_TYPES.contains(type)) {
            throw new HttpError(403, "Not allowed");
        }
        DocumentStore.Doc existing = store.get(solution, id);
        boolean deleted = upload.has("_deleted") && upload.get("_deleted").getAsBoolean();
        Long rev = upload.has("_rev") ? upload.get("_rev").getAsLong() : null;
        if (deleted) {
            if (existing == null) {
                throw new HttpError(404, "No such document");
            }
            if (existing.deleted) {
                return existing.rev;
            }
            if (rev == null || rev != existing.rev) {
                throw new HttpError(409, "Revision conflict");
            }
            store.delete(existing);
            return existing.rev;
        }
        JsonObject solutionJson = solutions.get(solution);
        if (solutionJson != null && solutionJson.has("types")) {
            boolean known = false;
            for (JsonElement knownType : solutionJson.getAsJsonArray("types")) {
                known |= knownType.getAsString().equals(type);
            }
            if (!known) {
                throw new HttpError(404, "Document type " + type + " not found in " + solution);
            }
        }
        if (!upload.has("_content") || !upload.get("_content").isJsonObject()) {
            throw new HttpError(400, "_content is missing");
        }
        JsonObject content = upload.getAsJsonObject("_content");
        if (rev == null) {
            if (existing != null && !existing.deleted) {
                throw new HttpError(409, "Document exists");
            }
            return store.create(solution, id, type, optString(upload, "_launchable"), null, content).rev;
        }
        if (existing == null || existing.deleted) {
            throw new HttpError(404, "No such document");
        }
        if (rev != existing.rev) {
            throw new HttpError(409, "Revision conflict");
        }
        store.update(existing, type, content);
        return existing.rev;
    }

    private Reply createAttachment(Login login, SyncSession session, Map<String, String> query, HttpExchange exchange,
                                   byte[] body) throws HttpError {
        String solution = query.getOrDefault("solution", "");
        String docId = query.getOrDefault("docId", "");
        String slug = exchange.getRequestHeaders().getFirst("Slug");
        if (slug == null || slug.isEmpty()) {
            throw new HttpError(400, "Slug (the attachment name) is missing");
        }
        String name = URLDecoder.decode(slug, StandardCharsets.UTF_8);
        DocumentStore.Doc doc = visibleDoc(login, solution, docId);
        if (doc.attachments.containsKey(name)) {
            throw new HttpError(409, "Attachment " + name + " exists");
        }
        DocumentStore.Attachment attachment = store.putAttachment(doc, name, contentType(exchange), body);
        JsonObject links = new JsonObject();
        links.addProperty("nextAttachments", sessionUrl(session, "attachments"));
        return json(201, withLinks(new JsonObject(), links))
                .header("Location", attachmentUrl(doc, name))
                .header("ETag", etag(attachment.rev))
                .header("X-AIQ-DocRev", String.valueOf(doc.rev));
    }

    private Reply attachment(Login login, String method, String solution, String docId, String name,
                             HttpExchange exchange, byte[] body) throws HttpError {
        DocumentStore.Doc doc = visibleDoc(login, solution, docId);
        DocumentStore.Attachment attachment = doc.attachments.get(name);
        if (attachment == null) {
            throw new HttpError(404, "No attachment " + name);
        }
        switch (method) {
            case "GET": {
                String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
                if (ifNoneMatch != null && unquote(ifNoneMatch).equals(String.valueOf(attachment.rev))) {
                    return new Reply(304).header("ETag", etag(attachment.rev));
                }
                Reply reply = new Reply(200).header("ETag", etag(attachment.rev));
                reply.contentType = attachment.contentType;
                reply.body = attachment.data;
                return reply;
            }
            case "PUT":
            case "DELETE": {
                String ifMatch = exchange.getRequestHeaders().getFirst("If-Match");
                if (ifMatch != null && !unquote(ifMatch).equals(String.valueOf(attachment.rev))) {
                    throw new HttpError(412, "Attachment revision is " + attachment.rev);
                }
                if (method.equals("DELETE")) {
                    store.removeAttachment(doc, name);
                    return json(200, new JsonObject()).header("X-AIQ-DocRev", String.valueOf(doc.rev));
                }
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                store.putAttachment(doc, name, contentType == null ? attachment.contentType : contentType, body);
                return json(200, new JsonObject())
                        .header("ETag", etag(attachment.rev))
                        .header("X-AIQ-DocRev", String.valueOf(doc.rev));
            }
            default:
                throw new HttpError(405, "Method not allowed");
        }
    }

    private Reply push(Login login, String deviceId, byte[] body) throws HttpError {
        JsonObject request = parseObject(body);
        String service = optString(request, "service");
        String token = optString(request, "token");
        if (!service.equals("gcm") || token.isEmpty()) {
            throw new HttpError(400, "service \"gcm\" and a token are required");
        }
        boolean known = pushRegistrations.removeIf(registration -> registration.deviceId.equals(deviceId));
        pushRegistrations.add(new PushRegistration(login.user.username, deviceId, service, token));
        return new Reply(known ? 204 : 201);
    }

    private Reply direct(Login login, String method, Map<String, String> query, HttpExchange exchange, byte[] body)
            throws HttpError {
        String endpoint = query.getOrDefault("_endpoint", "");
        String solution = query.getOrDefault("_solution", "");
        if (endpoint.isEmpty()) {
            throw new HttpError(400, "_endpoint is missing");
        }
        if (!login.user.solutions.contains(solution)) {
            throw new HttpError(403, "Solution " + solution + " is not available");
        }
        JsonObject params = new JsonObject();
        for (Map.Entry<String, String> entry : query.entrySet()) {
            if (!entry.getKey().equals("_endpoint") && !entry.getKey().equals("_solution")) {
                params.addProperty(entry.getKey(), entry.getValue());
            }
        }
        switch (endpoint) {
            case "echo": {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                JsonObject echo = new JsonObject();
                echo.addProperty("method", method);
                echo.addProperty("endpoint", endpoint);
                echo.addProperty("solution", solution);
                echo.add("params", params);
                echo.addProperty("contentType", contentType);
                echo.addProperty("bodyLength", body.length);
                if (contentType != null && (contentType.startsWith("text/") || contentType.startsWith("application/json"))) {
                    echo.addProperty("body", new String(body, StandardCharsets.UTF_8));
                }
                return json(200, echo);
            }
            case "documents": {
                requireMethod(method, "GET");
                String type = params.has("type") ? params.get("type").getAsString() : null;
                JsonArray documents = new JsonArray();
                for (DocumentStore.Doc doc : store.changedSince(0, List.of(solution), login.user.username)) {
                    if (!doc.deleted && (type == null || type.equals(doc.type))) {
                        documents.add(asChange(doc));
                    }
                }
                JsonObject response = new JsonObject();
                response.add("documents", documents);
                return json(200, response);
            }
            default:
                throw new HttpError(404, "Unknown endpoint " + endpoint);
        }
    }

    private Reply clientMessage(Login login, byte[] body) throws HttpError {
        JsonObject message = parseObject(body);
        String id = optString(message, "_id");
        String solution = optString(message, "_solution");
        String destination = optString(message, "destination");
        if (id.isEmpty() || solution.isEmpty() || destination.isEmpty()
                || !message.has("payload") || !message.get("payload").isJsonObject()) {
            throw new HttpError(400, "_id, _solution, destination and an object payload are required");
        }
        if (!login.user.solutions.contains(solution)) {
            throw new HttpError(403, "Solution " + solution + " is not available");
        }
        if (message.has("_attachments")) {
            for (Map.Entry<String, JsonElement> entry : message.getAsJsonObject("_attachments").entrySet()) {
                JsonObject attachment = entry.getValue().getAsJsonObject();
                try {
                    Base64.getDecoder().decode(optString(attachment, "data"));
                } catch (IllegalArgumentException e) {
                    throw new HttpError(400, "Attachment " + entry.getKey() + " is not base64");
                }
            }
        }
        DocumentStore.Doc state = store.live(solution, id);
        int status = 200;
        if (state == null || !state.type.equals(CLIENT_MESSAGE_TYPE)) {
            if (state != null) {
                throw new HttpError(409, "Id " + id + " is taken");
            }
            JsonObject content = new JsonObject();
            content.addProperty("destination", destination);
            if (isDestination(solution, destination)) {
                content.addProperty("state", 4);
            } else {
                content.addProperty("state", 5);
                JsonObject reason = new JsonObject();
                reason.addProperty("message", "Unknown destination " + destination);
                content.add("body", reason);
            }
            String launchable = optString(message, "launchable");
            state = store.create(solution, id, CLIENT_MESSAGE_TYPE, launchable, login.user.username, content);
            clientMessages.add(message.deepCopy());
            clientMessageSolutions.put(id, solution);
            status = 201;
        }
        JsonObject response = state.content.deepCopy();
        response.addProperty("_id", id);
        response.addProperty("_solution", solution);
        response.addProperty("_rev", state.rev);
        return json(status, response);
    }

    // Helpers ------------------------------------------------------------------------------------

    private boolean isDestination(String solution, String destination) {
        JsonObject solutionJson = solutions.get(solution);
        if (solutionJson == null || !solutionJson.has("destinations")) {
            return false;
        }
        for (JsonElement known : solutionJson.getAsJsonArray("destinations")) {
            if (known.getAsString().equals(destination)) {
                return true;
            }
        }
        return false;
    }

    private DocumentStore.Doc visibleDoc(Login login, String solution, String docId) throws HttpError {
        DocumentStore.Doc doc = store.live(solution, docId);
        if (doc == null || !login.user.solutions.contains(solution)
                || (doc.owner != null && !doc.owner.equals(login.user.username))) {
            throw new HttpError(404, "No document " + docId + " in " + solution);
        }
        return doc;
    }

    private JsonObject asChange(DocumentStore.Doc doc) {
        JsonObject change = new JsonObject();
        change.addProperty("_id", doc.id);
        change.addProperty("_type", doc.type);
        change.addProperty("_solution", doc.solution);
        change.addProperty("_rev", doc.rev);
        if (!doc.launchable.isEmpty()) {
            change.addProperty("_launchable", doc.launchable);
        }
        // A deleted change keeps its last content: the app reads a launchable's name from it.
        change.add("_content", doc.content.deepCopy());
        if (doc.deleted) {
            change.addProperty("_deleted", true);
        }
        if (!doc.attachments.isEmpty()) {
            JsonObject attachments = new JsonObject();
            for (DocumentStore.Attachment attachment : doc.attachments.values()) {
                JsonObject links = new JsonObject();
                links.addProperty("self", attachmentUrl(doc, attachment.name));
                JsonObject json = new JsonObject();
                json.addProperty("_rev", attachment.rev);
                json.addProperty("content_type", attachment.contentType);
                json.add("links", links);
                attachments.add(attachment.name, json);
            }
            change.add("_attachments", attachments);
        }
        return change;
    }

    private String attachmentUrl(DocumentStore.Doc doc, String name) {
        return base + "/api/attachments/" + encode(doc.solution) + "/" + encode(doc.id) + "/" + encode(name);
    }

    private String sessionUrl(SyncSession session, String what) {
        return base + "/api/datasync/" + session.id + "/" + what;
    }

    private String changesUrl(SyncSession session, long since) {
        return sessionUrl(session, "changes") + "?since=" + since;
    }

    private JsonObject sessionLinks(SyncSession session) {
        JsonObject links = new JsonObject();
        links.addProperty("nextUpload", sessionUrl(session, "upload"));
        links.addProperty("nextAttachments", sessionUrl(session, "attachments"));
        return links;
    }

    private static JsonObject withLinks(JsonObject object, JsonObject links) {
        object.add("links", links);
        return object;
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
            return null;
        }
        return authorization.substring(7).trim();
    }

    private static String contentType(HttpExchange exchange) {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        return contentType == null ? "application/octet-stream" : contentType;
    }

    private static void requireMethod(String method, String expected) throws HttpError {
        if (!method.equals(expected)) {
            throw new HttpError(405, "Method " + method + " not allowed, use " + expected);
        }
    }

    private static JsonObject parseObject(byte[] body) throws HttpError {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "The body must be a JSON object");
        }
    }

    private static String optString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String etag(long rev) {
        return "\"" + rev + "\"";
    }

    private static String unquote(String value) {
        return value.replace("\"", "").trim();
    }

    private static String encode(String segment) {
        return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static List<String> segments(String rawPath) {
        List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return segments;
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
                values.putIfAbsent(key, value);
            }
        }
        return values;
    }

    private static Reply json(int status, JsonElement json) {
        Reply reply = new Reply(status);
        reply.contentType = "application/json; charset=utf-8";
        reply.body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private static Reply error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error_description", message);
        return json(status, body);
    }

    private static Reply oauthError(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("error_description", description);
        return json(400, body);
    }

    /**
     * Serves until killed. Arguments: DATA_DIR [GENERATED_DIR [PORT [HTTPS_PORT KEYSTORE PASSWORD]]],
     * e.g. {@code stubs/backend-data target/backend-data 0 443 target/backend-tls/server.p12 standin}.
     * Prints the API root URL on its first line.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: BackendServer DATA_DIR [GENERATED_DIR [PORT [HTTPS_PORT KEYSTORE PASSWORD]]]");
            System.exit(2);
        }
        File data = new File(args[0]);
        BackendServer server = args.length > 1
                ? start(data, new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 0)
                : start(data, 0);
        server.log = System.err;
        System.out.println(server.apiUrl());
        if (args.length > 5) {
            server.startHttps(Integer.parseInt(args[3]), new File(args[4]), args[5]);
            System.out.println("https://main.site-two.example" + (args[3].equals("443") ? "" : ":" + args[3]) + "/api");
        }
        System.out.flush();
        Thread.currentThread().join();
    }
}
