package pharmacy;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the pharmacy web service the app talks to (rx_webservice_url, rx_news_url and the
 * other page addresses), and for the Sentry and Snowplow collectors it reports to. A JDK HttpServer
 * on 127.0.0.1:18080 with in-memory state loaded from the resource /pharmacy/seed.json: it keeps
 * accounts, tokens, profiles, addresses, medications, refills (as orders), conversations and
 * everything else the app sends, answers from that state, and checks the tokens the app sends
 * (401 for a missing or unknown app or user token). The Snowplow collector and Branch's API (under
 * /branch/) are also served over HTTPS on 127.0.0.1:19080 (the tracker's emitter and Branch send
 * only over HTTPS), with the self-signed
 * certificate in stubs/pharmacy/stand-in.p12, which the test JVM trusts (pom.xml, surefire argLine).
 */
public final class PharmacyServer {
    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    public static final int COLLECTOR_TLS_PORT = 19080;
    /** Key and self-signed certificate for 127.0.0.1 (PKCS12, made with keytool, 20 years). */
    private static final String KEYSTORE = "stubs/pharmacy/stand-in.p12";
    private static final String KEYSTORE_PASSWORD = "stand-in";

    private static PharmacyServer running;

    private final HttpServer server;
    private final HttpsServer collector;
    private final String appToken;
    private final Map<String, JSONObject> pharmacies = new LinkedHashMap<>();
    private final List<JSONObject> accounts = new ArrayList<>();
    private final Map<String, String> userTokens = new HashMap<>();        // user token -> account id
    private final Map<String, JSONObject> signupTokens = new HashMap<>();  // login/signup token -> phone state
    private final Map<String, String> phoneCodes = new HashMap<>();        // phone digits -> last code sent
    private final Map<String, String> emailTokens = new HashMap<>();       // e-mail -> last verification token
    private final List<JSONObject> orders = new ArrayList<>();
    private final List<JSONObject> conversations = new ArrayList<>();
    private final Map<String, byte[]> attachments = new HashMap<>();       // message id -> file bytes
    private final List<JSONObject> refills = new ArrayList<>();
    private final List<JSONObject> guestRefills = new ArrayList<>();
    private final List<JSONObject> consents = new ArrayList<>();
    private final List<JSONObject> surveyAnswers = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> crashReports = new ArrayList<>();
    private final List<JSONObject> trackerEvents = new ArrayList<>();
    private final Map<String, JSONObject> branchLinks = new HashMap<>();   // Branch link URL -> its link data
    private final JSONObject hipaa;
    private final JSONObject surveys;
    private final JSONObject news;
    private final Random random = new Random();
    private int nextId = 5000;

    /** An error answer: the status code and a JSON body with success false and a message. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Bytes of a non-JSON answer with their content type. */
    private static class Body {
        final byte[] bytes;
        final String type;

        Body(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** One request as the handlers see it. */
    private static class Call {
        String method;
        String path;
        List<String> vars = new ArrayList<>();
        Map<String, String> query = new HashMap<>();
        Map<String, String> auth = new HashMap<>();
        String contentType;
        byte[] body;

        JSONObject json() {
            try {
                String text = text();
                return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw new Fail(400, "Body is not a JSON object");
            }
        }

        JSONArray array() {
            try {
                return new JSONArray(text());
            } catch (JSONException e) {
                throw new Fail(400, "Body is not a JSON array");
            }
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private PharmacyServer() throws IOException, JSONException {
        JSONObject seed = loadSeed();
        appToken = seed.getString("appToken");
        JSONArray list = seed.getJSONArray("pharmacies");
        for (int i = 0; i < list.length(); i++) {
            pharmacies.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.add(account);
            if (account.has("userToken")) {
                userTokens.put(account.getString("userToken"), account.getString("accountIdentifier"));
            }
        }
        addAll(orders, seed.getJSONArray("orders"));
        addAll(conversations, seed.getJSONArray("conversations"));
        hipaa = seed.getJSONObject("hipaa");
        surveys = seed.getJSONObject("surveys");
        news = seed.getJSONObject("news");

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "pharmacy-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();

        try {
            collector = HttpsServer.create(new InetSocketAddress("127.0.0.1", COLLECTOR_TLS_PORT), 0);
            collector.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        } catch (IOException e) {
            server.stop(0);
            throw e;
        }
        collector.setExecutor(server.getExecutor());
        collector.createContext("/com.snowplowanalytics.snowplow/", this::handle);
        collector.createContext("/branch/", this::handle);
        collector.start();
    }

    /**
     * TLS from the first security provider: in Robolectric that is Conscrypt, which the JDK's own
     * TLS (SunJSSE) cannot run beside, since SunJSSE then gets Conscrypt's EC parameters.
     */
    private static SSLContext tlsContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Starts the server, or returns the one already running. A server left on the port by another
     * class loader (another test sandbox) is asked to stop first.
     */
    public static synchronized PharmacyServer start() {
        if (running != null) {
            return running;
        }
        for (int attempt = 0; ; attempt++) {
            try {
                running = new PharmacyServer();
                return running;
            } catch (BindException e) {
                if (attempt >= 20) {
                    throw new IllegalStateException("Port " + PORT + " is in use", e);
                }
                requestStopOfOther();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.collector.stop(0);
            running = null;
        }
    }

    private static void requestStopOfOther() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE_URL + "/__stub/stop").openConnection();
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException ignored) {
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
    }

    private static JSONObject loadSeed() throws IOException {
        try (InputStream in = PharmacyServer.class.getResourceAsStream("/pharmacy/seed.json")) {
            if (in == null) {
                throw new IOException("Resource /pharmacy/seed.json not found");
            }
            return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // What a test may read
    // ---------------------------------------------------------------------------------------------

    /** The last code sent to a phone number (any format), or null. */
    public synchronized String lastPhoneCode(String phone) {
        return phoneCodes.get(digits(phone));
    }

    /** The last e-mail verification token sent to an address, or null. */
    public synchronized String lastEmailToken(String email) {
        return emailTokens.get(email == null ? null : email.toLowerCase(Locale.US));
    }

    /** The stored account with this e-mail address or phone number, or null. */
    public synchronized JSONObject account(String emailOrPhone) {
        for (JSONObject account : accounts) {
            if (emailOrPhone.equalsIgnoreCase(account.optString("email"))
                    || digits(emailOrPhone).equals(account.optString("phone"))) {
                return account;
            }
        }
        return null;
    }

    /** Makes every user token issued so far unknown, so the next request carrying one gets 401. */
    public synchronized void expireUserTokens() {
        userTokens.clear();
    }

    /** Adds a pharmacist's message to a conversation, as the pharmacy would; returns its id. */
    public synchronized String addPharmacistMessage(String conversationId, String text) {
        JSONObject conversation = find(conversations, "inbox_conversation_id", conversationId);
        if (conversation == null) {
            throw new IllegalArgumentException("No conversation " + conversationId);
        }
        try {
            return addMessage(conversation, "pharmacist", conversation.optString("pharmacist_inbox_user_id"), "text", text)
                    .optString("inbox_message_id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Makes a Branch link carrying the data, as the pharmacy's marketing would in Branch's dashboard. */
    public synchronized void addBranchLink(String url, JSONObject data) {
        branchLinks.put(url, data);
    }

    public synchronized List<JSONObject> refills() { return new ArrayList<>(refills); }

    public synchronized List<JSONObject> guestRefills() { return new ArrayList<>(guestRefills); }

    public synchronized List<JSONObject> orders() { return new ArrayList<>(orders); }

    public synchronized List<JSONObject> conversations() { return new ArrayList<>(conversations); }

    public synchronized List<JSONObject> surveyAnswers() { return new ArrayList<>(surveyAnswers); }

    public synchronized List<JSONObject> logs() { return new ArrayList<>(logs); }

    public synchronized List<JSONObject> crashReports() { return new ArrayList<>(crashReports); }

    public synchronized List<JSONObject> trackerEvents() { return new ArrayList<>(trackerEvents); }

    // ---------------------------------------------------------------------------------------------
    // Dispatcher
    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object result;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            call.query = parseForm(exchange.getRequestURI().getRawQuery());
            call.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            call.body = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                call.body = readAll(new GZIPInputStream(new ByteArrayInputStream(call.body)));
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null) {
                for (String pair : authorization.split(",")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        call.auth.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
            synchronized (this) {
                result = route(call);
            }
        } catch (Fail fail) {
            status = fail.status;
            result = errorBody(fail.getMessage());
        } catch (Exception e) {
            status = 500;
            result = errorBody(String.valueOf(e));
        }

        byte[] bytes;
        String type;
        if (result instanceof Body) {
            bytes = ((Body) result).bytes;
            type = ((Body) result).type;
        } else if (result instanceof String) {
            bytes = ((String) result).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            bytes = String.valueOf(result).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static Body errorBody(String message) {
        String json = "{\"success\":false,\"message\":" + JSONObject.quote(message) + "}";
        return new Body(json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Matches "METHOD a/b/*" against the call, collecting the segments under '*' in call.vars. */
    private static boolean is(Call call, String route) {
        String[] want = route.split(" ", 2);
        if (!want[0].equals(call.method)) {
            return false;
        }
        String[] pattern = want[1].split("/");
        String[] path = call.path.replaceAll("^/+|/+$", "").split("/");
        if (pattern.length != path.length) {
            return false;
        }
        call.vars.clear();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("*")) {
                call.vars.add(path[i]);
            } else if (!pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private Object route(Call c) throws Exception {
        // Collectors and pages
        if (c.method.equals("POST") && c.path.matches("/api/[^/]+/store/?")) return sentryStore(c);
        if (is(c, "POST com.snowplowanalytics.snowplow/tp2")) return snowplowPost(c);
        if (is(c, "GET i")) return snowplowGet(c);
        if (is(c, "POST __stub/stop")) return stopSoon();
        if (is(c, "POST branch/v1/install") || is(c, "POST branch/v1/open")) return branchSession(c);
        if (is(c, "GET news/frag/feed/taxonomy/list")) return new JSONObject().put("terms", news.getJSONArray("terms"));
        if (is(c, "GET news/frag/mobile-list/*/news_story")) return newsList(c.vars.get(0));
        if (is(c, "GET news/*")) return articlePage(c.vars.get(0));
        if (is(c, "GET files/*")) return image(c.vars.get(0));
        if (is(c, "GET coupons/*")) return couponPage(c.vars.get(0));
        if (is(c, "GET privacy")) return page("Privacy policy", "<p>We keep your information private and use it only to fill your prescriptions.</p>");
        if (is(c, "GET medication/*")) return page(c.vars.get(0), "<p>Information about " + html(c.vars.get(0)) + ": take as directed by your doctor or pharmacist.</p>");
        // The survey form posts back from the web view, which sends no authorization header.
        if (is(c, "POST v1/content/*")) return surveyAnswer(c);
        if (!c.path.startsWith("/v1/")) throw new Fail(404, "No page " + c.path);

        if (!appToken.equals(c.auth.get("AppToken"))) throw new Fail(401, "Missing or unknown app token");

        if (is(c, "GET v1/config/*")) return config(c.vars.get(0));
        if (is(c, "GET v1/locations")) return locations(c.query.get("postalCode"));
        if (is(c, "POST v1/log")) return keep(logs, c.json());
        if (is(c, "POST v1/event")) return analyticsEvents(c);

        if (is(c, "GET v1/user")) return userData(user(c), c.auth.get("UserToken"));
        if (is(c, "POST v1/user")) return c.auth.containsKey("LoginSignupToken") ? setPhonePassword(c) : signUpByEmail(c);
        if (is(c, "POST v1/user/session")) return signIn(c);
        if (is(c, "POST v1/user/phone")) return phoneLogin(c);
        if (is(c, "PATCH v1/user/phone")) return userTokens.containsKey(c.auth.get("LoginSignupToken"))
                ? verifyAccountPhone(c) : verifySignupCode(c, c.json().optString("verificationCode"), false);
        if (is(c, "POST v1/user/email")) return c.json().has("emailAddress") ? updateEmail(c) : resendEmail(c);
        if (is(c, "PATCH v1/user/email")) return verifyEmail(c);
        if (is(c, "POST v1/user/password")) return c.json().has("emailAddress") ? resetByEmail(c) : resetByPhone(c);
        if (is(c, "POST v1/user/password_token")) return verifySignupCode(c, c.json().optString("code"), true);
        if (is(c, "PUT v1/user/password")) return updatePassword(c);
        if (is(c, "GET v1/user/consent/hipaa")) { user(c); return hipaa; }
        if (is(c, "POST v1/user/consent/hipaa")) return acceptHipaa(c);

        if (is(c, "POST v1/user/profile")) return saveProfile(c, true);
        if (is(c, "PUT v1/user/profile")) return saveProfile(c, false);
        if (is(c, "PUT v1/user/profile/deactivate")) return deactivateProfile(c);
        if (is(c, "POST v1/user/profile/send_verify_phone_code")) return sendProfileCode(c);
        if (is(c, "PUT v1/user/profile/verify_phone_code")) return verifyProfileCode(c);
        if (is(c, "POST v1/user/address")) return saveAddress(c, true);
        if (is(c, "PUT v1/user/address")) return saveAddress(c, false);
        if (is(c, "POST v1/user/medication")) return saveMedication(c, true);
        if (is(c, "PUT v1/user/medication")) return saveMedication(c, false);
        if (is(c, "DELETE v1/user/medication")) return deleteMedication(c);

        if (is(c, "POST v1/refill")) return c.auth.containsKey("UserToken") ? refill(c) : guestRefill(c);
        if (is(c, "GET v1/refill/order_history")) return orderHistory(user(c));
        if (is(c, "GET v1/refill/order_history/*")) return order(user(c), c.vars.get(0));

        if (is(c, "GET v1/inbox/conversations/*/activity")) return conversationList(c);
        if (is(c, "GET v1/inbox/conversation/*/messages")) return messageList(c);
        if (is(c, "POST v1/inbox/conversation")) return createConversation(c);
        if (is(c, "POST v1/inbox/conversation/*/message")) return createMessage(c);
        if (is(c, "POST v1/inbox/conversation/*/message/attachment")) return uploadAttachment(c);
        if (is(c, "PUT v1/inbox/conversation/*/message/*")) return markViewed(c);
        if (is(c, "GET v1/inbox/conversation/*/message/*/attachment")) return downloadAttachment(c);
        if (is(c, "POST v1/inbox/user/*/consent")) return messageConsent(c);
        if (is(c, "GET v1/content/*")) return surveyPage(c);

        throw new Fail(404, "No endpoint " + c.method + " " + c.path);
    }

    // ---------------------------------------------------------------------------------------------
    // Pharmacy, locations, logs and events
    // ---------------------------------------------------------------------------------------------

    private JSONObject config(String pharmacyId) {
        JSONObject pharmacy = pharmacies.get(pharmacyId);
        if (pharmacy == null) throw new Fail(404, "No pharmacy " + pharmacyId);
        return pharmacy;
    }

    /** Locations whose postal code starts with the term, or whose name, pharmacy or city holds it. */
    private JSONArray locations(String term) throws JSONException {
        JSONArray result = new JSONArray();
        String needle = term == null ? "" : term.trim().toLowerCase(Locale.US);
        if (needle.isEmpty()) return result;
        for (JSONObject pharmacy : pharmacies.values()) {
            JSONArray list = pharmacy.getJSONArray("location");
            for (int i = 0; i < list.length(); i++) {
                JSONObject location = list.getJSONObject(i);
                JSONObject address = location.getJSONObject("address").getJSONObject("Main");
                String text = (location.getString("name") + "|" + pharmacy.getString("name") + "|"
                        + address.getString("city")).toLowerCase(Locale.US);
                if (!address.getString("zip").startsWith(needle) && !text.contains(needle)) continue;
                result.put(new JSONObject().put("name", location.getString("name"))
                        .put("pharmacyId", pharmacy.getString("id")).put("identifier", location.getString("id"))
                        .put("pharmacy", pharmacy.getString("name")).put("phone", location.getString("phone"))
                        .put("email", location.getString("email")).put("fax", location.getString("fax"))
                        .put("address1", address.getString("street1")).put("address2", address.optString("street2"))
                        .put("city", address.getString("city")).put("state", address.getString("state"))
                        .put("postalCode", address.getString("zip")).put("country", address.getString("country"))
                        .put("distance", 0.5 + result.length()).put("latitude", location.getDouble("latitude"))
                        .put("longitude", location.getDouble("longitude")).put("timeZone", location.getString("timezone")));
            }
        }
        return result;
    }

    private JSONObject keep(List<JSONObject> list, JSONObject entry) throws JSONException {
        list.add(entry);
        return new JSONObject().put("success", true);
    }

    private JSONObject analyticsEvents(Call c) throws JSONException {
        JSONArray array = c.array();
        for (int i = 0; i < array.length(); i++) events.add(array.getJSONObject(i));
        return new JSONObject().put("success", true);
    }

    // ---------------------------------------------------------------------------------------------
    // Accounts, tokens and sign-in
    // ---------------------------------------------------------------------------------------------

    /** The account of the call's user token; 401 when the token is missing or unknown. */
    private JSONObject user(Call c) {
        String accountId = userTokens.get(c.auth.get("UserToken"));
        JSONObject account = accountId == null ? null : find(accounts, "accountIdentifier", accountId);
        if (account == null) throw new Fail(401, "Login expired");
        return account;
    }

    /** The phone sign-up state of the call's login/signup token; 401 when missing or unknown. */
    private JSONObject signupToken(Call c) {
        JSONObject state = signupTokens.get(c.auth.get("LoginSignupToken"));
        if (state == null) throw new Fail(401, "Unknown login token");
        return state;
    }

    private String issueToken(JSONObject account) throws JSONException {
        String token = "ut-" + UUID.randomUUID();
        userTokens.put(token, account.getString("accountIdentifier"));
        return token;
    }

    /** The user data every user request answers with, as UserDataParser reads it. */
    private JSONObject userData(JSONObject account, String token) throws JSONException {
        JSONArray profiles = new JSONArray();
        JSONArray all = account.getJSONArray("profiles");
        for (int i = 0; i < all.length(); i++) {
            JSONObject profile = all.getJSONObject(i);
            if (!profile.optBoolean("active", true)) continue;
            profiles.put(new JSONObject().put("patientProfileIdentifier", profile.get("patientProfileIdentifier"))
                    .put("patient", profile.get("patient")).put("medicationList", profile.get("medicationList")));
        }
        return new JSONObject().put("success", true).put("UserToken", token)
                .put("accountDetails", new JSONObject().put("accountIdentifier", account.get("accountIdentifier"))
                        .put("profiles", profiles).put("addresses", account.getJSONArray("addresses")))
                .put("promptHipaaConsent", account.optBoolean("promptHipaaConsent"))
                .put("userEmailAddressVerified", account.optBoolean("emailVerified"))
                .put("userPhoneVerified", account.optBoolean("phoneVerified"))
                .put("userEmailAddress", account.opt("email")).put("userPhone", account.opt("phone"));
    }

    private JSONObject newAccount(String pharmacyId) throws JSONException {
        JSONObject account = new JSONObject().put("accountIdentifier", newId("acct")).put("pharmacyId", pharmacyId)
                .put("promptHipaaConsent", true).put("emailVerified", false).put("phoneVerified", false)
                .put("profiles", new JSONArray()).put("addresses", new JSONArray());
        accounts.add(account);
        return account;
    }

    /** E-mail sign-up (ParentLinkedRequest); a guest refill named as parent is linked to the account. */
    private JSONObject signUpByEmail(Call c) throws JSONException {
        JSONObject body = c.json();
        String email = body.optString("emailAddress").toLowerCase(Locale.US);
        String password = body.optString("password");
        if (email.isEmpty() || password.isEmpty()) throw new Fail(400, "E-mail address and password are required");
        if (find(accounts, "email", email) != null) throw new Fail(409, "An account with this e-mail address already exists");
        JSONObject account = newAccount(c.auth.get("PharmacyId")).put("email", email).put("password", password);
        sendEmailToken(email);
        JSONObject guestRefill = find(guestRefills, "submittedRefillIdentifier", body.optString("parentIdentifier"));
        if (guestRefill != null) guestRefill.put("accountIdentifier", account.get("accountIdentifier"));
        return userData(account, issueToken(account));
    }

    /** Sets the password of the token's phone, creating the account for a verified new phone. */
    private JSONObject setPhonePassword(Call c) throws JSONException {
        JSONObject state = signupToken(c);
        String password = c.json().optString("password");
        if (password.isEmpty()) throw new Fail(400, "Password is required");
        if (!state.optBoolean("verified")) throw new Fail(403, "Phone number not verified");
        JSONObject account = find(accounts, "phone", state.getString("phone"));
        if (account == null) {
            account = newAccount(state.getString("pharmacyId")).put("phone", state.getString("phone")).put("phoneVerified", true);
            if (state.has("email")) account.put("email", state.getString("email"));
        }
        account.put("password", password);
        return userData(account, issueToken(account));
    }

    /** Sign-in with the phone's login token and password, or with e-mail address and password. */
    private JSONObject signIn(Call c) throws JSONException {
        JSONObject body = c.json();
        JSONObject account;
        if (c.auth.containsKey("LoginSignupToken")) {
            JSONObject state = signupToken(c);
            account = find(accounts, "phone", state.getString("phone"));
            // A verified new phone whose e-mail belongs to an account signs in to that account and joins it.
            if (account == null && state.optBoolean("verified") && state.has("existingEmail")) {
                account = find(accounts, "email", state.getString("existingEmail"));
                if (account != null && body.optString("password").equals(account.optString("password"))) {
                    account.put("phone", state.getString("phone")).put("phoneVerified", true);
                }
            }
        } else {
            account = find(accounts, "email", body.optString("emailAddress").toLowerCase(Locale.US));
        }
        if (account == null || !body.optString("password").equals(account.optString("password"))) {
            throw new Fail(400, "Incorrect sign-in details");
        }
        return userData(account, issueToken(account));
    }

    /** Starts a phone login: an account with a password signs in, any other phone gets a code. */
    private JSONObject phoneLogin(Call c) throws JSONException {
        String phone = digits(c.json().optString("phone"));
        if (phone.length() != 10) throw new Fail(400, "Invalid phone number");
        String token = "lst-" + UUID.randomUUID();
        signupTokens.put(token, new JSONObject().put("phone", phone).put("pharmacyId", c.auth.get("PharmacyId")));
        JSONObject account = find(accounts, "phone", phone);
        boolean hasPassword = account != null && account.has("password");
        if (!hasPassword) sendCode(phone);
        return new JSONObject().put("LoginSignupToken", token).put("loginRequired", hasPassword)
                .put("verificationCodeRequired", !hasPassword);
    }

    /** Checks the code last sent to the token's phone, for the sign-up or the password reset. */
    private JSONObject verifySignupCode(Call c, String code, boolean reset) throws JSONException {
        JSONObject state = signupToken(c);
        if (code.isEmpty() || !code.equals(phoneCodes.get(state.getString("phone")))) {
            throw new Fail(400, "Incorrect code");
        }
        state.put(reset ? "resetVerified" : "verified", true);
        return new JSONObject().put("success", true);
    }

    /** AccountInfoActivity's phone check: the user token stands in the LoginSignupToken slot. */
    private JSONObject verifyAccountPhone(Call c) throws JSONException {
        JSONObject account = find(accounts, "accountIdentifier", userTokens.get(c.auth.get("LoginSignupToken")));
        String code = c.json().optString("verificationCode");
        if (account == null || code.isEmpty() || !code.equals(phoneCodes.get(account.optString("phone")))) {
            throw new Fail(400, "Incorrect code");
        }
        account.put("phoneVerified", true);
        return new JSONObject().put("success", true);
    }

    private JSONObject updateEmail(Call c) throws JSONException {
        JSONObject state = signupToken(c);
        String email = c.json().optString("emailAddress").toLowerCase(Locale.US);
        if (email.isEmpty()) throw new Fail(400, "E-mail address is required");
        JSONObject owner = find(accounts, "email", email);
        if (owner != null && !state.getString("phone").equals(owner.optString("phone"))) {
            // The app then asks for that account's password (LoginRequest with this token).
            state.put("existingEmail", email);
            throw new Fail(409, "An account with this e-mail address already exists");
        }
        state.put("email", email);
        sendEmailToken(email);
        return new JSONObject().put("success", true);
    }

    private JSONObject resendEmail(Call c) throws JSONException {
        JSONObject account = user(c);
        if (!account.has("email")) throw new Fail(400, "No e-mail address on the account");
        sendEmailToken(account.getString("email"));
        return new JSONObject().put("success", true);
    }

    private JSONObject verifyEmail(Call c) throws JSONException {
        JSONObject account = user(c);
        String token = c.json().optString("emailToken");
        boolean ok = !token.isEmpty() && token.equals(emailTokens.get(account.optString("email")));
        if (ok) account.put("emailVerified", true);
        return new JSONObject().put("success", ok);
    }

    private JSONObject resetByEmail(Call c) throws JSONException {
        String email = c.json().optString("emailAddress").toLowerCase(Locale.US);
        if (find(accounts, "email", email) == null) throw new Fail(400, "No account with this e-mail address");
        sendEmailToken(email);
        return new JSONObject().put("success", true);
    }

    private JSONObject resetByPhone(Call c) throws JSONException {
        String phone = signupToken(c).getString("phone");
        if (find(accounts, "phone", phone) == null) throw new Fail(400, "No account with this phone number");
        sendCode(phone);
        return new JSONObject().put("success", true);
    }

    private JSONObject updatePassword(Call c) throws JSONException {
        JSONObject state = signupToken(c);
        JSONObject body = c.json();
        JSONObject account = find(accounts, "phone", state.getString("phone"));
        String code = body.optString("code");
        if (account == null || code.isEmpty() || !code.equals(phoneCodes.get(state.getString("phone")))
                || body.optString("password").isEmpty()) {
            throw new Fail(400, "Password not updated");
        }
        account.put("password", body.getString("password"));
        return new JSONObject().put("success", true);
    }

    private JSONObject acceptHipaa(Call c) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        boolean ok = body.optBoolean("accept")
                && hipaa.getString("userConsentIdentifier").equals(body.optString("userConsentIdentifier"));
        if (ok) {
            account.put("promptHipaaConsent", false);
            consents.add(new JSONObject().put("type", "hipaa").put("accountIdentifier", account.get("accountIdentifier"))
                    .put("userConsentIdentifier", body.get("userConsentIdentifier")));
        }
        return new JSONObject().put("result", ok);
    }

    private void sendCode(String phone) {
        phoneCodes.put(phone, String.valueOf(100000 + random.nextInt(900000)));
    }

    private void sendEmailToken(String email) {
        emailTokens.put(email, "et-" + Integer.toHexString(random.nextInt()));
    }

    // ---------------------------------------------------------------------------------------------
    // Profiles, addresses and medications
    // ---------------------------------------------------------------------------------------------

    private JSONObject profile(JSONObject account, String profileId) throws JSONException {
        JSONObject profile = find(account.getJSONArray("profiles"), "patientProfileIdentifier", profileId);
        if (profile == null || !profile.optBoolean("active", true)) throw new Fail(404, "No profile " + profileId);
        return profile;
    }

    private JSONObject saveProfile(Call c, boolean create) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        JSONObject profile;
        if (create) {
            for (String key : new String[] { "firstName", "lastName", "dateOfBirth" }) {
                if (body.optString(key).isEmpty()) throw new Fail(400, key + " is required");
            }
            String id = newId("prof");
            profile = new JSONObject().put("patientProfileIdentifier", id).put("inboxUserId", newId("iu"))
                    .put("messageConsent", false).put("active", true).put("patient", new JSONObject())
                    .put("medicationList", new JSONArray());
            account.getJSONArray("profiles").put(profile);
            if (body.has("rxNumber")) {
                profile.getJSONArray("medicationList").put(new JSONObject()
                        .put("medicationListMedicationIdentifier", newId("med")).put("rxNumber", body.get("rxNumber")));
            }
        } else {
            profile = profile(account, body.optString("patientProfileIdentifier"));
        }
        JSONObject patient = profile.getJSONObject("patient");
        if (body.has("phoneNumber") && !body.getString("phoneNumber").equals(patient.optString("phoneNumber"))) {
            patient.put("phoneNumberVerified", false);
        }
        for (String key : new String[] { "firstName", "lastName", "dateOfBirth", "phoneNumber", "defaultDeliveryType",
                "defaultLocationIdentifier", "defaultAddressIdentifier" }) {
            if (body.has(key)) patient.put(key, body.get(key));
        }
        return new JSONObject().put("success", true).put("patientProfileIdentifier", profile.get("patientProfileIdentifier"));
    }

    private JSONObject deactivateProfile(Call c) throws JSONException {
        profile(user(c), c.json().optString("patientProfileIdentifier")).put("active", false);
        return new JSONObject().put("success", true);
    }

    private JSONObject sendProfileCode(Call c) throws JSONException {
        JSONObject patient = profile(user(c), c.json().optString("patient_profile_id")).getJSONObject("patient");
        String phone = digits(patient.optString("phoneNumber"));
        if (phone.isEmpty()) throw new Fail(400, "The profile has no phone number");
        sendCode(phone);
        return new JSONObject().put("success", true);
    }

    private JSONObject verifyProfileCode(Call c) throws JSONException {
        JSONObject body = c.json();
        JSONObject patient = profile(user(c), body.optString("patient_profile_id")).getJSONObject("patient");
        boolean ok = body.optString("verification_code").equals(phoneCodes.get(digits(patient.optString("phoneNumber"))));
        if (ok) patient.put("phoneNumberVerified", true);
        return new JSONObject().put("success", ok);
    }

    private JSONObject saveAddress(Call c, boolean create) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        JSONObject address;
        if (create) {
            for (String key : new String[] { "address1", "city", "state", "postalCode" }) {
                if (body.optString(key).isEmpty()) throw new Fail(400, key + " is required");
            }
            address = new JSONObject().put("addressIdentifier", newId("addr"));
            account.getJSONArray("addresses").put(address);
        } else {
            address = find(account.getJSONArray("addresses"), "addressIdentifier", body.optString("addressIdentifier"));
            if (address == null) throw new Fail(404, "No address " + body.optString("addressIdentifier"));
        }
        for (String key : new String[] { "addressName", "address1", "address2", "city", "state", "postalCode" }) {
            if (body.has(key)) address.put(key, body.get(key));
        }
        return new JSONObject().put("success", true).put("addressIdentifier", address.get("addressIdentifier"));
    }

    /** The medication with this id among the account's profiles, with the list holding it. */
    private Object[] medication(JSONObject account, String medicationId) throws JSONException {
        JSONArray profiles = account.getJSONArray("profiles");
        for (int i = 0; i < profiles.length(); i++) {
            JSONArray list = profiles.getJSONObject(i).getJSONArray("medicationList");
            for (int j = 0; j < list.length(); j++) {
                if (medicationId.equals(list.getJSONObject(j).optString("medicationListMedicationIdentifier"))) {
                    return new Object[] { list, j };
                }
            }
        }
        throw new Fail(404, "No medication " + medicationId);
    }

    private JSONObject saveMedication(Call c, boolean create) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        if (body.optString("rxNumber").isEmpty()) throw new Fail(400, "rxNumber is required");
        JSONObject medication;
        if (create) {
            medication = new JSONObject().put("medicationListMedicationIdentifier", newId("med"));
        } else {
            Object[] found = medication(account, body.optString("medicationListMedicationIdentifier"));
            medication = ((JSONArray) found[0]).getJSONObject((Integer) found[1]);
            ((JSONArray) found[0]).remove((Integer) found[1]);
        }
        medication.put("rxNumber", body.get("rxNumber")).put("rxName", body.optString("rxName", medication.optString("rxName")));
        profile(account, body.optString("patientProfileIdentifier")).getJSONArray("medicationList").put(medication);
        return new JSONObject().put("success", true)
                .put("medicationListMedicationIdentifier", medication.get("medicationListMedicationIdentifier"));
    }

    private JSONObject deleteMedication(Call c) throws JSONException {
        Object[] found = medication(user(c), c.json().optString("medicationListMedicationIdentifier"));
        ((JSONArray) found[0]).remove((Integer) found[1]);
        return new JSONObject().put("success", true);
    }

    // ---------------------------------------------------------------------------------------------
    // Refills and orders
    // ---------------------------------------------------------------------------------------------

    /** A signed-in refill: each medication of the profile is refilled, and the refill kept as an order. */
    private JSONObject refill(Call c) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        JSONObject profile = profile(account, body.optString("patientProfileIdentifier"));
        JSONArray ids = body.optJSONArray("medicationListMedicationIdentifiers");
        if (ids == null || ids.length() == 0) throw new Fail(400, "No medications in the refill");
        JSONArray results = new JSONArray();
        JSONArray items = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject medication = find(profile.getJSONArray("medicationList"), "medicationListMedicationIdentifier", ids.getString(i));
            boolean ok = medication != null;
            results.put(new JSONObject().put("medicationListMedicationIdentifier", ids.getString(i))
                    .put("messageCode", ok ? 500 : 569).put("status", ok ? 1001 : 1101));
            if (!ok) continue;
            medication.put("lastRefilledDate", isoDate(new Date()));
            int left = parseInt(medication.optString("remainingRefills"), -1);
            if (left > 0) medication.put("remainingRefills", String.valueOf(left - 1));
            items.put(new JSONObject().put("medication_id", ids.getString(i)).put("medication_name", medication.optString("rxName"))
                    .put("prescription_number", medication.getString("rxNumber")).put("refill_successful", true));
        }
        body.put("accountIdentifier", account.get("accountIdentifier")).put("results", results);
        refills.add(body);
        if (items.length() > 0) {
            JSONObject patient = profile.getJSONObject("patient");
            JSONObject order = newOrder(account.getString("pharmacyId"), body.optString("locationIdentifier"),
                    body.optString("deliveryType")).put("account_id", account.get("accountIdentifier"))
                    .put("profiles", new JSONArray().put(new JSONObject().put("profile_id", profile.get("patientProfileIdentifier"))
                            .put("profile_name", patient.optString("firstName") + " " + patient.optString("lastName"))
                            .put("medication_list", items)));
            JSONObject address = find(account.getJSONArray("addresses"), "addressIdentifier", body.optString("addressIdentifier"));
            if (address != null) order.put("delivery_address", orderAddress(address.optString("addressIdentifier"),
                    address.optString("address1"), address.optString("address2"), address.optString("city"),
                    address.optString("state"), address.optString("postalCode"), "US", null));
            orders.add(order);
        }
        return new JSONObject().put("success", true).put("medicationListMedicationIdentifiers", results);
    }

    /** A guest refill: kept with what was sent; every item with an Rx number is accepted. */
    private JSONObject guestRefill(Call c) throws JSONException {
        String pharmacyId = c.auth.get("PharmacyId");
        config(pharmacyId == null ? "" : pharmacyId);
        JSONObject body = c.json();
        JSONArray items = body.optJSONArray("refillItems");
        if (items == null || items.length() == 0) throw new Fail(400, "No medications in the refill");
        JSONArray results = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            boolean ok = !item.optString("rxNumber").isEmpty();
            results.put(new JSONObject().put("refillItemIdentifier", item.optString("refillItemIdentifier"))
                    .put("messageCode", ok ? 500 : 569).put("status", ok ? 1001 : 1101));
        }
        String id = newId("grf");
        guestRefills.add(body.put("pharmacyId", pharmacyId).put("submittedRefillIdentifier", id).put("results", results));
        return new JSONObject().put("success", true).put("submittedRefillIdentifier", id).put("refillItems", results);
    }

    private JSONObject newOrder(String pharmacyId, String locationId, String deliveryType) throws JSONException {
        JSONObject pharmacy = config(pharmacyId);
        String now = isoDate(new Date());
        JSONObject order = new JSONObject().put("order_id", newId("ord")).put("order_status_code", 20000)
                .put("order_status_description", "Processing").put("created_date", now).put("updated_date", now)
                .put("pharmacy_id", pharmacyId).put("pharmacy_name", pharmacy.getString("name"))
                .put("delivery_method", deliveryType);
        JSONObject location = find(pharmacy.getJSONArray("location"), "id", locationId);
        if (location != null) {
            JSONObject a = location.getJSONObject("address").getJSONObject("Main");
            order.put("pharmacy_address", orderAddress(locationId, a.optString("street1"), a.optString("street2"),
                    a.optString("city"), a.optString("state"), a.optString("zip"), a.optString("country"), location.optString("phone")));
        }
        return order;
    }

    private static JSONObject orderAddress(String id, String street1, String street2, String city, String state,
                                           String zip, String country, String phone) throws JSONException {
        return new JSONObject().put("location_id", id).put("street_one", street1).put("street_two", street2)
                .put("city", city).put("state", state).put("zip", zip).put("country", country).put("phone_number", phone);
    }

    /** The account's orders, newest first. */
    private JSONArray orderHistory(JSONObject account) {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject order : orders) {
            if (account.optString("accountIdentifier").equals(order.optString("account_id"))) mine.add(order);
        }
        mine.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        return new JSONArray(mine);
    }

    private JSONObject order(JSONObject account, String orderId) {
        JSONObject order = find(orders, "order_id", orderId);
        if (order == null || !account.optString("accountIdentifier").equals(order.optString("account_id"))) {
            throw new Fail(404, "No order " + orderId);
        }
        return order;
    }

    // ---------------------------------------------------------------------------------------------
    // Inbox
    // ---------------------------------------------------------------------------------------------

    private JSONObject conversation(JSONObject account, String conversationId) {
        JSONObject conversation = find(conversations, "inbox_conversation_id", conversationId);
        if (conversation == null || !account.optString("accountIdentifier").equals(conversation.optString("account_id"))) {
            throw new Fail(404, "No conversation " + conversationId);
        }
        return conversation;
    }

    private JSONObject addMessage(JSONObject conversation, String userType, String inboxUserId, String type,
                                  String content) throws JSONException {
        JSONObject message = new JSONObject().put("inbox_message_id", newId("msg")).put("created_date", isoDate(new Date()))
                .put("content_type", type).put("user_type", userType).put("inbox_user_id", inboxUserId)
                .put("content", content).put("viewed", userType.equals("patient") ? 1 : 0);
        if (userType.equals("patient")) message.put("patient_profile_id", conversation.get("patient_profile_id"));
        conversation.getJSONArray("messages").put(message);
        return message;
    }

    private static JSONObject latest(JSONObject conversation) throws JSONException {
        JSONArray messages = conversation.getJSONArray("messages");
        JSONObject latest = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (latest == null || message.getString("created_date").compareTo(latest.getString("created_date")) >= 0) latest = message;
        }
        return latest;
    }

    /**
     * Pages of a list, newest first: page N holds the newest N * pageItems entries. The app keeps one
     * paging per screen for scrolling, polling and the refetch after a send, and each fetch asks for the
     * next page, so every page must also bring back what is new since the last one.
     */
    private static JSONArray page(List<JSONObject> list, Call c) {
        int size = Math.max(1, parseInt(c.query.get("pageItems"), 10));
        int pages = Math.max(1, parseInt(c.query.get("page"), 1));
        return new JSONArray(list.subList(0, (int) Math.min((long) pages * size, list.size())));
    }

    private JSONObject conversationList(Call c) throws JSONException {
        JSONObject profile = profile(user(c), c.vars.get(0));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject conversation : conversations) {
            JSONObject latest = latest(conversation);
            if (latest == null || !profile.get("patientProfileIdentifier").equals(conversation.opt("patient_profile_id"))) continue;
            JSONObject entry = new JSONObject();
            for (String key : new String[] { "inbox_conversation_id", "patient_profile_id", "patient_inbox_user_id",
                    "pharmacist_inbox_user_id", "subject" }) {
                entry.put(key, conversation.opt(key));
            }
            list.add(entry.put("activity_date", isoDate(latest.getString("created_date")).replace('T', ' '))
                    .put("latest_message", new JSONObject().put("content", latest.get("content"))
                            .put("content_type", latest.get("content_type")).put("user_type", latest.get("user_type"))
                            .put("viewed", latest.optInt("viewed"))));
        }
        list.sort((a, b) -> b.optString("activity_date").compareTo(a.optString("activity_date")));
        return new JSONObject().put("success", true).put("conversations_activity", page(list, c))
                .put("user", new JSONObject().put("message_consent", profile.optBoolean("messageConsent")));
    }

    private JSONObject messageList(Call c) throws JSONException {
        JSONObject conversation = conversation(user(c), c.vars.get(0));
        List<JSONObject> list = new ArrayList<>();
        JSONArray messages = conversation.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) list.add(messages.getJSONObject(i));
        list.sort((a, b) -> b.optString("created_date").compareTo(a.optString("created_date")));
        // The page's messages go out oldest first: the app takes the last pharmacist message it reads as the
        // newest one, and marks it (and so every earlier one) viewed.
        JSONArray newestFirst = page(list, c);
        JSONArray oldestFirst = new JSONArray();
        for (int i = newestFirst.length() - 1; i >= 0; i--) oldestFirst.put(newestFirst.get(i));
        return new JSONObject().put("success", true).put("conversation_id", conversation.get("inbox_conversation_id"))
                .put("messages", oldestFirst);
    }

    private JSONObject createConversation(Call c) throws JSONException {
        JSONObject account = user(c);
        JSONObject body = c.json();
        for (String key : new String[] { "patient_profile_id", "pharmacy_id", "location_id", "subject", "message" }) {
            if (body.optString(key).isEmpty()) throw new Fail(400, key + " is required");
        }
        JSONObject profile = profile(account, body.getString("patient_profile_id"));
        JSONObject conversation = new JSONObject().put("inbox_conversation_id", newId("conv"))
                .put("account_id", account.get("accountIdentifier")).put("patient_profile_id", body.get("patient_profile_id"))
                .put("patient_inbox_user_id", profile.optString("inboxUserId")).put("pharmacist_inbox_user_id", "pu-1")
                .put("location_id", body.get("location_id")).put("subject", body.get("subject")).put("messages", new JSONArray());
        addMessage(conversation, "patient", profile.optString("inboxUserId"), "text", body.getString("message"));
        conversations.add(conversation);
        return new JSONObject().put("success", true).put("conversation_id", conversation.get("inbox_conversation_id"))
                .put("patient_profile_id", conversation.get("patient_profile_id"));
    }

    private JSONObject createMessage(Call c) throws JSONException {
        JSONObject conversation = conversation(user(c), c.vars.get(0));
        String content = c.json().optString("content");
        if (content.isEmpty()) throw new Fail(400, "content is required");
        JSONObject message = addMessage(conversation, "patient", conversation.optString("patient_inbox_user_id"), "text", content);
        return new JSONObject().put("success", true).put("message_id", message.get("inbox_message_id"));
    }

    /** Keeps the file part of a multipart/form-data upload as an attachment message. */
    private JSONObject uploadAttachment(Call c) throws JSONException {
        JSONObject conversation = conversation(user(c), c.vars.get(0));
        int b = c.contentType == null ? -1 : c.contentType.indexOf("boundary=");
        if (b < 0) throw new Fail(400, "Not a multipart upload");
        String boundary = "--" + c.contentType.substring(b + 9).trim();
        String raw = new String(c.body, StandardCharsets.ISO_8859_1);
        int start = raw.indexOf(boundary);
        int headerEnd = start < 0 ? -1 : raw.indexOf("\r\n\r\n", start);
        int end = headerEnd < 0 ? -1 : raw.indexOf("\r\n" + boundary, headerEnd);
        if (end < 0) throw new Fail(400, "No file in the upload");
        String headers = raw.substring(start, headerEnd);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
        java.util.regex.Matcher type = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
        JSONObject message = addMessage(conversation, "patient", conversation.optString("patient_inbox_user_id"),
                "attachment", name.find() ? name.group(1) : "attachment");
        message.put("mime_type", type.find() ? type.group(1) : "application/octet-stream");
        attachments.put(message.getString("inbox_message_id"),
                raw.substring(headerEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
        return new JSONObject().put("success", true).put("message_id", message.get("inbox_message_id"));
    }

    /** Marks the message and every earlier one in the conversation viewed. */
    private JSONObject markViewed(Call c) throws JSONException {
        JSONArray messages = conversation(user(c), c.vars.get(0)).getJSONArray("messages");
        JSONObject target = find(messages, "inbox_message_id", c.vars.get(1));
        if (target == null) throw new Fail(404, "No message " + c.vars.get(1));
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getString("created_date").compareTo(target.getString("created_date")) <= 0) message.put("viewed", 1);
        }
        return new JSONObject().put("success", true);
    }

    private Body downloadAttachment(Call c) throws JSONException {
        JSONObject message = find(conversation(user(c), c.vars.get(0)).getJSONArray("messages"), "inbox_message_id", c.vars.get(1));
        byte[] bytes = attachments.get(c.vars.get(1));
        if (message == null || bytes == null) throw new Fail(404, "No attachment " + c.vars.get(1));
        return new Body(bytes, message.optString("mime_type", "application/octet-stream"));
    }

    /** Message consent for a profile, named by its id or its inbox user id. */
    private JSONObject messageConsent(Call c) throws JSONException {
        JSONObject account = user(c);
        JSONArray profiles = account.getJSONArray("profiles");
        JSONObject profile = find(profiles, "patientProfileIdentifier", c.vars.get(0));
        if (profile == null) profile = find(profiles, "inboxUserId", c.vars.get(0));
        if (profile == null) throw new Fail(404, "No inbox user " + c.vars.get(0));
        JSONArray types = c.array();
        boolean message = false;
        for (int i = 0; i < types.length(); i++) message |= "Message".equals(types.optString(i));
        if (message) profile.put("messageConsent", true);
        consents.add(new JSONObject().put("type", "message").put("patientProfileIdentifier", profile.get("patientProfileIdentifier"))
                .put("consentTypes", types));
        return new JSONObject().put("success", message);
    }

    // ---------------------------------------------------------------------------------------------
    // Surveys, news and pages
    // ---------------------------------------------------------------------------------------------

    private String surveyPage(Call c) throws JSONException {
        user(c);
        String id = c.vars.get(0);
        JSONObject survey = surveys.optJSONObject(id);
        if (survey == null) throw new Fail(404, "No content " + id);
        StringBuilder form = new StringBuilder("<form method=\"post\" action=\"/v1/content/" + html(id)
                + "?patientProfileIdentifier=" + html(c.query.get("patientProfileIdentifier"))
                + "&amp;locationIdentifier=" + html(c.query.get("locationIdentifier")) + "\">");
        JSONArray questions = survey.getJSONArray("questions");
        for (int i = 0; i < questions.length(); i++) {
            form.append("<p><label>").append(html(questions.getString(i))).append("<br><input name=\"q").append(i + 1)
                    .append("\"></label></p>");
        }
        return page(survey.getString("title"), form.append("<button type=\"submit\">Send</button></form>").toString());
    }

    private String surveyAnswer(Call c) throws JSONException {
        JSONObject answer = new JSONObject().put("contentId", c.vars.get(0))
                .put("patientProfileIdentifier", c.query.get("patientProfileIdentifier"))
                .put("locationIdentifier", c.query.get("locationIdentifier"))
                .put("answers", new JSONObject(parseForm(c.text())));
        surveyAnswers.add(answer);
        return page("Thank you", "<p>Your answers have been received.</p>");
    }

    private JSONObject newsList(String categoryId) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray articles = news.getJSONArray("articles");
        for (int i = 0; i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            if (categoryId.equals("all") || categoryId.equals(article.optString("category"))) result.put(article);
        }
        return new JSONObject().put("data", result);
    }

    private String articlePage(String urlPath) throws JSONException {
        JSONObject article = find(news.getJSONArray("articles"), "url", urlPath);
        if (article == null) throw new Fail(404, "No article " + urlPath);
        return page(article.getString("title"), "<h3>" + html(article.getString("field_sub_title")) + "</h3>"
                + "<img src=\"" + html(article.getString("field_photo")) + "\">" + article.optString("body"));
    }

    private String couponPage(String pharmacyId) throws JSONException {
        JSONArray coupons = config(pharmacyId).optJSONArray("coupons");
        StringBuilder list = new StringBuilder("<ul>");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject coupon = coupons.getJSONObject(i);
            list.append("<li><b>").append(html(coupon.getString("title"))).append("</b> code ")
                    .append(html(coupon.getString("code"))).append(", expires ").append(html(coupon.getString("expires"))).append("</li>");
        }
        return page("Coupons", list.append("</ul>").toString());
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + content + "</body></html>";
    }

    /** A PNG image in a colour taken from its name. */
    private static Body image(String name) throws IOException {
        if (!name.endsWith(".png")) throw new Fail(404, "No file " + name);
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 96; x++) {
            for (int y = 0; y < 96; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return new Body(out.toByteArray(), "image/png");
    }

    // ---------------------------------------------------------------------------------------------
    // Sentry and Snowplow collectors
    // ---------------------------------------------------------------------------------------------

    private JSONObject sentryStore(Call c) throws IOException, JSONException {
        // No X-Sentry-Auth key is checked here, unlike Sentry's store endpoint, which rejects a
        // report without a valid project key; any body that parses as JSON is kept.
        byte[] body = c.body;
        if (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
        crashReports.add(report);
        return new JSONObject().put("id", report.optString("event_id"));
    }

    private Body snowplowPost(Call c) throws JSONException {
        JSONArray data = c.json().optJSONArray("data");
        for (int i = 0; data != null && i < data.length(); i++) trackerEvents.add(data.getJSONObject(i));
        return new Body(new byte[0], "text/plain");
    }

    private Body snowplowGet(Call c) {
        // Snowplow's collector answers GET /i with a 1x1 transparent GIF; this stub answers with
        // an empty text/plain body.
        trackerEvents.add(new JSONObject(c.query));
        return new Body(new byte[0], "text/plain");
    }

    /**
     * Branch's install and open (its API at https://127.0.0.1:19080/branch/): the session's ids and
     * the data of the link the app was opened with (android_app_link_url, or link_identifier), with
     * +clicked_branch_link telling whether it was one of the links made here.
     */
    private JSONObject branchSession(Call c) throws JSONException {
        JSONObject post = c.json();
        // Only the key_ prefix is checked, unlike Branch's API, which rejects a key that belongs
        // to no Branch app.
        if (!post.optString("branch_key").startsWith("key_")) throw new Fail(400, "Invalid or no Branch key");
        boolean install = c.path.endsWith("/install");
        String identity = install || !post.has("identity_id") ? String.valueOf(nextId++) : post.getString("identity_id");
        String url = post.optString("android_app_link_url", post.optString("link_identifier"));
        JSONObject link = branchLinks.get(url);
        JSONObject data = new JSONObject(link == null ? "{}" : link.toString())
                .put("+clicked_branch_link", link != null).put("+is_first_session", install);
        if (link != null) data.put("~referring_link", url);
        return new JSONObject().put("session_id", UUID.randomUUID().toString()).put("identity_id", identity)
                .put("device_fingerprint_id", post.optString("device_fingerprint_id", identity))
                .put("link", "https://127.0.0.1:" + COLLECTOR_TLS_PORT + "/branch/a/" + post.getString("branch_key")
                        + "?%24identity_id=" + identity)
                .put("data", data.toString());
    }

    private JSONObject stopSoon() {
        synchronized (PharmacyServer.class) {
            // the next start() in this class loader starts a fresh server
            if (running == this) {
                running = null;
            }
        }
        new Thread(() -> {
            server.stop(0);
            collector.stop(0);
        }).start();
        return new JSONObject();
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------------

    private String newId(String prefix) {
        return prefix + "-" + (nextId++);
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject item : list) {
            if (value != null && value.equals(item.optString(key, null))) return item;
        }
        return null;
    }

    private static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(key, null))) return item;
        }
        return null;
    }

    /** The digits of a phone number, without a leading US country code. */
    private static String digits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** Checks a stored ISO date and gives it back; an unreadable one counts as now. */
    private static String isoDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.format(format.parse(text));
        } catch (ParseException e) {
            return isoDate(new Date());
        }
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException ignored) {
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
