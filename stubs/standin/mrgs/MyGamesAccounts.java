package standin.mrgs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Stand-in for the MyGames sign-in service and the SDK server's MyGames endpoints, which are not
 * rebuilt; it runs inside the stand-in game server on this machine. The sign-in page makes an
 * account for the name typed into it and hands a one-time code to the SDK's redirect page, which
 * turns it into tokens and a user (pub/mygamesauth.php, also the refresh and user calls); the
 * subscription page subscribes the signed-in or e-mailed user and confirms the SDK's session token,
 * which checkConfirm then turns into tokens once; subscriptions/get tells whether a user has
 * subscribed. Tokens live an hour.
 */
public final class MyGamesAccounts {

    static final long TOKEN_LIFETIME = 3600;

    private final Map<String, JSONObject> users = new HashMap<>();        // user id -> user
    private final Map<String, String> codes = new HashMap<>();            // code -> user id
    private final Map<String, String> accessTokens = new HashMap<>();     // token -> user id
    private final Map<String, Long> expiries = new HashMap<>();           // access token -> unix s
    private final Map<String, String> refreshTokens = new HashMap<>();    // token -> user id
    private final Map<String, String> sessions = new HashMap<>();         // session token -> user id
    private final Set<String> usedSessions = new HashSet<>();
    private final Set<String> subscribed = new HashSet<>();

    /**
     * Serves the sign-in and subscription pages and the SDK's MyGames endpoints of app appId.
     */
    static void attachTo(HttpServer server, String appId, Consumer<String> log) {
        MyGamesAccounts accounts = new MyGamesAccounts();
        for (String path : new String[]{"/oauth2/", "/subscription/", "/pub/mygamesauth.php", "/pub/mygamesloginsuccess.php",
                "/api/" + appId + "/myGamesAuth/checkConfirm/", "/api/" + appId + "/subscriptions/get/"}) {
            server.createContext(path, exchange -> {
                String[] answer;
                try {
                    answer = accounts.handle(exchange);
                } catch (Exception e) {
                    answer = new String[]{"400", "application/json", error(String.valueOf(e))};
                }
                log.accept(exchange.getRequestURI().getPath() + " " + answer[0]);
                if (answer[0].equals("302")) {
                    exchange.getResponseHeaders().add("Location", answer[2]);
                    exchange.sendResponseHeaders(302, -1);
                    exchange.close();
                    return;
                }
                byte[] bytes = answer[2].getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", answer[1]);
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
    }

    /**
     * The answer as {status, content type, body}, or {302, null, location}.
     */
    private synchronized String[] handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = GameServer.form(rawQuery == null ? "" : rawQuery);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/oauth2/")) {
            return signInPage(query, rawQuery);
        } else if (path.equals("/subscription/")) {
            return subscriptionPage(query, rawQuery);
        } else if (path.equals("/pub/mygamesloginsuccess.php")) {
            return new String[]{"200", "text/html", "<html><body>Signed in.</body></html>"};
        } else if (path.endsWith("/checkConfirm/")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            return checkConfirm(new JSONObject(body).getString("sessionToken"));
        } else if (path.endsWith("/subscriptions/get/")) {
            return json(new JSONObject().put("response",
                    new JSONObject().put("exist_profile", subscribed.contains(query.get("userId")))));
        } else if (query.containsKey("code")) {
            return redirectWithTokens(query, host);
        } else if (query.containsKey("refresh_token")) {
            String userId = refreshTokens.remove(query.get("refresh_token"));
            if (userId == null) {
                return json(new JSONObject(error("invalid refresh token")));
            }
            JSONObject tokens = issueTokens(userId);
            return json(new JSONObject().put("access_token", tokens.get("access_token"))
                    .put("refresh_token", tokens.get("refresh_token")).put("expires_in", TOKEN_LIFETIME)
                    .put("user", users.get(userId)));
        } else if (query.containsKey("access_token")) {
            String userId = userOfToken(query.get("access_token"));
            return json(userId == null ? new JSONObject(error("invalid access token"))
                    : new JSONObject().put("user", users.get(userId)));
        }
        return new String[]{"400", "application/json", error("unknown request")};
    }

    /**
     * Without a name, the sign-in form; with one (the form sent), the account's code goes to the
     * redirect address with the caller's state.
     */
    private String[] signInPage(Map<String, String> query, String rawQuery) throws Exception {
        String redirect = query.get("redirect_uri");
        if (isEmpty(query.get("client_id")) || isEmpty(redirect)) {
            return new String[]{"400", "text/html", "<html><body>client_id and redirect_uri are required.</body></html>"};
        }
        String login = query.get("login");
        if (isEmpty(login)) {
            return new String[]{"200", "text/html", "<html><body><form method=\"get\" action=\"/oauth2/?" + rawQuery + "\">"
                    + "<input name=\"login\"><input name=\"first_name\"><input name=\"last_name\">"
                    + "<button>Sign in</button></form></body></html>"};
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, account(login, query.get("first_name"), query.get("last_name")));
        return new String[]{"302", null, redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                + "&state=" + encode(query.getOrDefault("state", ""))};
    }

    /**
     * The redirect page: a valid code becomes tokens and the user in the success address, on the
     * app's own scheme when it supports one; the app reads them from there.
     */
    private String[] redirectWithTokens(Map<String, String> query, String host) throws Exception {
        String base = ("1".equals(query.get("support_scheme")) ? query.get("bundle_id") : "https") + "://" + host
                + "/pub/mygamesloginsuccess.php?state=" + encode(query.getOrDefault("state", ""));
        String userId = codes.remove(query.get("code"));
        if (userId == null) {
            return new String[]{"302", null, base + "&error=" + encode("invalid code")};
        }
        JSONObject tokens = issueTokens(userId);
        JSONObject user = users.get(userId);
        StringBuilder location = new StringBuilder(base)
                .append("&access_token=").append(tokens.getString("access_token"))
                .append("&refresh_token=").append(tokens.getString("refresh_token"))
                .append("&expires_in=").append(TOKEN_LIFETIME)
                .append("&user[user_id]=").append(userId);
        JSONObject fields = user.getJSONObject("profile_fields");
        for (String key : new String[]{"nickname", "first_name", "last_name", "gender"}) {
            location.append("&user[profile_fields][").append(key).append("]=").append(encode(fields.optString(key)));
        }
        return new String[]{"302", null, location.toString()};
    }

    /**
     * Without the form sent, the subscription form; once sent, the signed-in user (or the account
     * of the e-mail) is subscribed and the SDK's session token confirmed for it.
     */
    private String[] subscriptionPage(Map<String, String> query, String rawQuery) {
        if (isEmpty(query.get("client_id")) || isEmpty(query.get("session_token"))) {
            return new String[]{"400", "text/html", "<html><body>client_id and session_token are required.</body></html>"};
        }
        if (!"1".equals(query.get("subscribe"))) {
            return new String[]{"200", "text/html", "<html><body><form method=\"get\" action=\"/subscription/?" + rawQuery
                    + "&subscribe=1\"><button>Subscribe</button></form></body></html>"};
        }
        String userId = userOfToken(query.get("access_token"));
        if (userId == null) {
            String email = query.get("email");
            if (isEmpty(email)) {
                return new String[]{"400", "text/html", "<html><body>Sign in or give an e-mail.</body></html>"};
            }
            userId = account(email, null, null);
        }
        subscribed.add(userId);
        sessions.put(query.get("session_token"), userId);
        return new String[]{"200", "text/html", "<html><body>Subscribed.<script>MRGS.onContinuePressed()</script></body></html>"};
    }

    private String[] checkConfirm(String sessionToken) throws Exception {
        if (usedSessions.contains(sessionToken)) {
            return new String[]{"410", "application/json", error("session token already used")};
        }
        String userId = sessions.remove(sessionToken);
        if (userId == null) {
            return new String[]{"404", "application/json", error("session is not confirmed")};
        }
        usedSessions.add(sessionToken);
        JSONObject tokens = issueTokens(userId);
        JSONObject userData = new JSONObject(users.get(userId).toString()).put("expires_in", TOKEN_LIFETIME);
        return json(new JSONObject().put("response", new JSONObject().put("accessToken", tokens.get("access_token"))
                .put("refreshToken", tokens.get("refresh_token")).put("userData", userData)));
    }

    private String account(String login, String firstName, String lastName) {
        for (Map.Entry<String, JSONObject> user : users.entrySet()) {
            if (login.equals(user.getValue().optJSONObject("profile_fields").optString("nickname"))) {
                return user.getKey();
            }
        }
        String userId = String.valueOf(100001 + users.size());
        try {
            users.put(userId, new JSONObject().put("user_id", userId).put("profile_fields", new JSONObject()
                    .put("nickname", login).put("first_name", firstName == null ? "" : firstName)
                    .put("last_name", lastName == null ? "" : lastName).put("gender", "u")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return userId;
    }

    private JSONObject issueTokens(String userId) throws Exception {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, userId);
        expiries.put(access, System.currentTimeMillis() / 1000L + TOKEN_LIFETIME);
        refreshTokens.put(refresh, userId);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh);
    }

    private String userOfToken(String token) {
        Long expiry = token == null ? null : expiries.get(token);
        return expiry != null && expiry > System.currentTimeMillis() / 1000L ? accessTokens.get(token) : null;
    }

    private static String[] json(JSONObject answer) {
        return new String[]{"200", "application/json", answer.toString()};
    }

    private static String error(String message) {
        return new JSONObject(Map.of("error", message)).toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
