// Stand-in for the servers the app talks to, on this machine only: the app-configuration server,
// the portal (page, login, token exchange, downloads) and the sign-in broker (OpenID discovery,
// authorize, token, userinfo and the broker's two ACS endpoints). It keeps its users, sessions
// and tokens in memory; every answer follows from the request. Discovery and token are served
// over TLS (AppAuth takes only https) with a certificate made at start, which the run trusts;
// the rest is plain http on localhost.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class StandInServer extends Dispatcher {

    public static final String CONFIG_PATH = "/api/cms/v1/app/";
    public static final String REDIRECT_URI = "com.mivimex.mobile:/openid-redirect";
    /** The client that signs in through the broker app (DigiD); the other signs in in the browser. */
    public static final String APP_CLIENT_ID = "portal-digid-app";
    public static final String WEB_CLIENT_ID = "portal-eidas-web";
    /** Where the broker sends the user for the app-to-app flow: the broker app's link. */
    public static final String BROKER_APP_LINK = "digid-broker://authenticate";
    public static final int EXPIRES_IN_SECONDS = 3600;

    private static StandInServer instance;

    private final MockWebServer http = new MockWebServer();
    private final MockWebServer https = new MockWebServer();
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();

    /** The portal's participants (user name to password); only they get a portal token. */
    private final Map<String, String> portalUsers = new HashMap<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> codes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> portalTokens = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    /** Starts the servers once and points the app's configuration URL (app.url) at them. */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
            instance.listen();
        }
        return instance;
    }

    private void listen() throws IOException {
        portalUsers.put("jan", "Welkom01");

        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        https.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
            .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());

        http.setDispatcher(this);
        https.setDispatcher(this);
        http.start(InetAddress.getByName("localhost"), 0);
        https.start(InetAddress.getByName("localhost"), 0);
        System.setProperty("app.url", httpUrl(CONFIG_PATH));
    }

    public String httpUrl(String path) {
        return "http://localhost:" + http.getPort() + path;
    }

    public String issuer() {
        return "https://localhost:" + https.getPort() + "/broker";
    }

    /** How many requests reached the given path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    /** The configuration the app asks for by its version name; versions before 5 had no eIDAS. */
    public JsonObject configuration(String version) {
        JsonObject config = new JsonObject();
        config.addProperty("loginUrl", httpUrl("/portaal/api/login"));
        config.addProperty("portaalUrl", httpUrl("/portaal/deelnemer/#/"));
        config.addProperty("brokerUrl", issuer());
        config.addProperty("exchangeTokenUrl", httpUrl("/portaal/api/exchange"));
        config.addProperty("clientId", APP_CLIENT_ID);
        if (version.compareTo("5") >= 0) {
            config.addProperty("eidasClientId", WEB_CLIENT_ID);
        }
        config.addProperty("issuer", issuer());
        config.addProperty("redirectUri", REDIRECT_URI);
        config.addProperty("brokerAppAcs", httpUrl("/broker/acs/app"));
        config.addProperty("brokerDigidAppAcs", httpUrl("/broker/acs/digid"));
        config.addProperty("scopes", "openid profile");
        config.add("featureSettings", gson.toJsonTree(new Object[]{Map.of("featureFlag", "EID_LOGIN", "enabled", "true")}));
        return config;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath();
        hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        String body = request.getBody().readUtf8();

        if (path.startsWith(CONFIG_PATH) && "GET".equals(request.getMethod())) {
            String version = path.substring(CONFIG_PATH.length());
            return version.matches("[45]\\.\\d+\\.\\d+") ? json(200, configuration(version)) : status(404);
        }
        switch (path) {
            case "/portaal/deelnemer/":
                return new MockResponse().setHeader("Content-Type", "text/html")
                    .setBody("<html><body><h1>Mijn pensioen</h1><a class=\"icon-exit\">Uitloggen</a></body></html>");
            case "/portaal/api/login":
                return portalLogin(gson.fromJson(body, JsonObject.class));
            case "/portaal/api/exchange":
                return exchange(gson.fromJson(body, JsonObject.class));
            case "/portaal/api/download":
                return download(url);
            case "/broker/.well-known/openid-configuration":
                return discovery();
            case "/broker/authorize":
                return authorize(url);
            case "/broker/acs/app":
            case "/broker/acs/digid":
                return assertionConsumer(url);
            case "/broker/token":
                return token(HttpUrl.get("http://form/?" + body));
            case "/broker/userinfo":
                return userInfo(request.getHeader("Authorization"));
            default:
                return status(404);
        }
    }

    private MockResponse portalLogin(JsonObject credentials) {
        String user = stringOrNull(credentials, "gebruikersnaam");
        String password = stringOrNull(credentials, "wachtwoord");
        if (user == null || password == null || !password.equals(portalUsers.get(user))) {
            return status(401);
        }
        String token = newToken();
        portalTokens.put(token, user);
        return status(200).setHeader("Authorization", "Bearer " + token);
    }

    private MockResponse exchange(JsonObject request) {
        JsonObject accessToken = validAccessToken(stringOrNull(request, "token"));
        if (accessToken == null) {
            return status(401);
        }
        String user = accessToken.get("sub").getAsString();
        if (!portalUsers.containsKey(user)) {
            return status(403);
        }
        String token = newToken();
        portalTokens.put(token, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        return json(200, reply);
    }

    private MockResponse download(HttpUrl url) {
        String user = url.queryParameter("token") == null ? null : portalTokens.get(url.queryParameter("token"));
        if (user == null) {
            return status(401);
        }
        String regeling = url.queryParameter("regeling");
        return new MockResponse().setHeader("Content-Type", "application/pdf")
            .setBody("%PDF-1.4\n% Regeling " + regeling + " van " + user + "\n%%EOF\n");
    }

    private MockResponse discovery() {
        JsonObject doc = new JsonObject();
        doc.addProperty("issuer", issuer());
        doc.addProperty("authorization_endpoint", httpUrl("/broker/authorize"));
        doc.addProperty("token_endpoint", issuer() + "/token");
        doc.addProperty("userinfo_endpoint", httpUrl("/broker/userinfo"));
        doc.addProperty("jwks_uri", issuer() + "/jwks");
        doc.add("response_types_supported", gson.toJsonTree(new String[]{"code"}));
        doc.add("subject_types_supported", gson.toJsonTree(new String[]{"public"}));
        doc.add("id_token_signing_alg_values_supported", gson.toJsonTree(new String[]{"RS256"}));
        return json(200, doc);
    }

    /**
     * The app client goes on in the broker app, with the session as RelayState. A browser client
     * signs in with a user name (login_hint); without one it gets the form that asks for it.
     */
    private MockResponse authorize(HttpUrl url) {
        String clientId = url.queryParameter("client_id");
        // A wrong response_type gets a bare 400 here, whereas OAuth 2.0 sends that error back to a
        // valid redirect URI as an error parameter.
        if (!"code".equals(url.queryParameter("response_type")) || !REDIRECT_URI.equals(url.queryParameter("redirect_uri"))
            || !(APP_CLIENT_ID.equals(clientId) || WEB_CLIENT_ID.equals(clientId))) {
            return status(400);
        }
        JsonObject session = new JsonObject();
        // code_challenge_method is not kept, so the token endpoint checks every challenge as S256;
        // under PKCE a challenge made with the plain method is the verifier itself, and such a
        // sign-in fails here.
        for (String name : new String[]{"client_id", "redirect_uri", "state", "scope", "code_challenge"}) {
            if (url.queryParameter(name) != null) {
                session.addProperty(name, url.queryParameter(name));
            }
        }
        String sessionId = newToken();
        sessions.put(sessionId, session);
        if (APP_CLIENT_ID.equals(clientId)) {
            return redirect(BROKER_APP_LINK + "?RelayState=" + sessionId);
        }
        String user = url.queryParameter("login_hint");
        if (user == null || user.isEmpty()) {
            StringBuilder form = new StringBuilder("<html><body><form method=\"get\" action=\"authorize\">");
            for (int i = 0; i < url.querySize(); i++) {
                form.append("<input type=\"hidden\" name=\"").append(url.queryParameterName(i))
                    .append("\" value=\"").append(url.queryParameterValue(i).replace("&", "&amp;").replace("\"", "&quot;")).append("\">");
            }
            return new MockResponse().setHeader("Content-Type", "text/html")
                .setBody(form.append("<input name=\"login_hint\"><button>Inloggen</button></form></body></html>").toString());
        }
        return codeRedirect(sessions.remove(sessionId), user);
    }

    /** The broker app and the DigiD app answer with the artifact, which names the user here. */
    private MockResponse assertionConsumer(HttpUrl url) {
        String relayState = url.queryParameter("RelayState");
        String artifact = url.queryParameter("SAMLart");
        JsonObject session = relayState == null ? null : sessions.remove(relayState);
        if (session == null || artifact == null || artifact.isEmpty()) {
            return status(400);
        }
        // The artifact is used as the user name as it stands; a SAML service provider instead
        // resolves the artifact with the identity provider to learn who signed in.
        return codeRedirect(session, artifact);
    }

    private MockResponse codeRedirect(JsonObject session, String user) {
        String code = newToken();
        session.addProperty("sub", user);
        // Codes stay valid until redeemed, with no time limit, whereas OAuth 2.0 asks for
        // short-lived authorization codes.
        codes.put(code, session);
        HttpUrl.Builder location = HttpUrl.get("http://redirect/").newBuilder().addQueryParameter("code", code);
        if (session.has("state")) {
            location.addQueryParameter("state", session.get("state").getAsString());
        }
        return redirect(session.get("redirect_uri").getAsString() + "?" + location.build().encodedQuery());
    }

    private MockResponse token(HttpUrl form) {
        JsonObject grant;
        if ("authorization_code".equals(form.queryParameter("grant_type"))) {
            grant = form.queryParameter("code") == null ? null : codes.remove(form.queryParameter("code"));
            if (grant == null || !grant.get("redirect_uri").getAsString().equals(form.queryParameter("redirect_uri"))
                || !grant.get("client_id").getAsString().equals(form.queryParameter("client_id"))
                || (grant.has("code_challenge") && !s256(form.queryParameter("code_verifier")).equals(grant.get("code_challenge").getAsString()))) {
                return oauthError("invalid_grant");
            }
        } else if ("refresh_token".equals(form.queryParameter("grant_type"))) {
            grant = form.queryParameter("refresh_token") == null ? null : refreshTokens.get(form.queryParameter("refresh_token"));
            if (grant == null || !grant.get("client_id").getAsString().equals(form.queryParameter("client_id"))) {
                return oauthError("invalid_grant");
            }
        } else {
            return oauthError("unsupported_grant_type");
        }

        // The reply carries no id_token, unlike an OpenID provider, which adds one to the token
        // reply of a sign-in that asked for the openid scope.
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", issueAccessToken(grant));
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", EXPIRES_IN_SECONDS);
        // A refresh keeps its refresh token: only the sign-in issues one.
        if ("authorization_code".equals(form.queryParameter("grant_type"))) {
            String refreshToken = newToken();
            refreshTokens.put(refreshToken, grant);
            reply.addProperty("refresh_token", refreshToken);
        }
        return json(200, reply);
    }

    private MockResponse userInfo(String authorization) {
        JsonObject token = authorization != null && authorization.startsWith("Bearer ")
            ? validAccessToken(authorization.substring("Bearer ".length())) : null;
        if (token == null) {
            return status(401);
        }
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", token.get("sub").getAsString());
        claims.addProperty("client_id", token.get("client_id").getAsString());
        if (token.has("scope")) {
            claims.addProperty("scope", token.get("scope").getAsString());
        }
        return json(200, claims);
    }

    /** Issues an access token for a user of a client, as the token endpoint does after sign-in. */
    public String issueAccessToken(String sub, String clientId) {
        JsonObject grant = new JsonObject();
        grant.addProperty("sub", sub);
        grant.addProperty("client_id", clientId);
        return issueAccessToken(grant);
    }

    private String issueAccessToken(JsonObject grant) {
        JsonObject token = grant.deepCopy();
        token.addProperty("expires_at", System.currentTimeMillis() + EXPIRES_IN_SECONDS * 1000L);
        String value = newToken();
        accessTokens.put(value, token);
        return value;
    }

    private JsonObject validAccessToken(String value) {
        JsonObject token = value == null ? null : accessTokens.get(value);
        return token != null && token.get("expires_at").getAsLong() > System.currentTimeMillis() ? token : null;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String s256(String verifier) {
        if (verifier == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String stringOrNull(JsonObject object, String name) {
        return object != null && object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
    }

    private MockResponse json(int code, JsonObject body) {
        return status(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private MockResponse oauthError(String error) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        return json(400, body);
    }

    private static MockResponse redirect(String location) {
        return status(302).setHeader("Location", location);
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }
}
