// Stand-in for the Parse server, the sign-in service behind ParseManager (its hosted server is
// gone, and it is not rebuilt): an HTTP server on 127.0.0.1, on a free port, with users and
// sessions in memory, answering the REST calls that the Parse Android SDK 1.13.1 makes for
// ParseManager, in Parse's JSON shapes and with Parse's error codes. Errors are answered with 4xx,
// since the SDK retries a 5xx.
package parseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request goes through handle, one at a time since handle is synchronized, and is dispatched
 * on method and path. Each route returns the JSON to answer or throws a ParseError, whose status
 * and code become the reply; bad JSON becomes a 400 with INVALID_JSON. Sign-up and log-in each
 * mint a new session token mapped to the user's objectId, and userOf resolves it for the calls
 * that need a session.
 */
public class ParseServer {
    // Parse's error codes
    static final int OBJECT_NOT_FOUND = 101;
    static final int INVALID_JSON = 107;
    static final int USERNAME_TAKEN = 202;
    static final int EMAIL_TAKEN = 203;
    static final int EMAIL_NOT_FOUND = 205;
    static final int INVALID_SESSION_TOKEN = 209;

    private HttpServer m_server;
    private int m_port = 0;
    /** Users by objectId; each is the JSON that the server answers, with its password beside it. */
    private final Map<String, JSONObject> m_users = new HashMap<String, JSONObject>();
    private final Map<String, String> m_passwords = new HashMap<String, String>();
    /** The user objectId of each session token. */
    private final Map<String, String> m_sessions = new HashMap<String, String>();

    /**
     * Starts the server, again on its own port after a stop, with the users it had, and answers
     * its address, the one to hand to ParseManager.initialiseParse.
     */
    public String start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_port), 0);
        m_server.createContext("/", this::handle);
        m_server.start();
        m_port = m_server.getAddress().getPort();
        return "http://127.0.0.1:" + m_port + "/";
    }

    public void stop() {
        m_server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject body = readBody(exchange.getRequestBody());
            String token = exchange.getRequestHeaders().getFirst("X-Parse-Session-Token");
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (route.equals("POST /login")) {
                answer = logIn(body.optString("username"), body.optString("password"));
            } else if (route.equals("POST /classes/_User") || route.equals("POST /users")) {
                answer = signUp(body);
                status = 201;
            } else if (route.equals("GET /users/me")) {
                answer = currentUser(token);
            } else if (route.startsWith("PUT /classes/_User/")) {
                answer = update(route.substring("PUT /classes/_User/".length()), token, body);
            } else if (route.equals("POST /requestPasswordReset")) {
                // Only checks that some user has this email; no reset mail is sent, unlike Parse,
                // which mails a reset link.
                answer = requestPasswordReset(body.optString("email"));
            } else if (route.equals("POST /logout")) {
                m_sessions.remove(token);
                answer = new JSONObject();
            } else {
                // Any other route, including ones Parse serves such as fetching a user by id,
                // answers 404 with INVALID_JSON.
                throw new ParseError(404, INVALID_JSON, "The stand-in server does not handle " + route);
            }
        } catch (ParseError e) {
            status = e.m_status;
            answer = e.toJson();
        } catch (JSONException e) {
            status = 400;
            answer = new ParseError(400, INVALID_JSON, e.getMessage()).toJson();
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject logIn(String username, String password) throws JSONException, ParseError {
        for (JSONObject user : m_users.values()) {
            String id = user.getString("objectId");
            if (username.equals(user.optString("username")) && password.equals(m_passwords.get(id))) {
                return withNewSession(new JSONObject(user.toString()), id);
            }
        }
        throw new ParseError(400, OBJECT_NOT_FOUND, "Invalid username/password.");
    }

    /** A sign-up with a username and password, or an anonymous user with authData. */
    private JSONObject signUp(JSONObject body) throws JSONException, ParseError {
        // A body without a username, as an authData sign-up sends, gets a random one. Each such
        // sign-up makes a new user, whereas Parse answers with the existing user for authData it
        // already holds.
        String username = body.optString("username", UUID.randomUUID().toString());
        for (JSONObject user : m_users.values()) {
            if (username.equals(user.optString("username"))) {
                throw new ParseError(400, USERNAME_TAKEN, "Account already exists for this username.");
            }
            if (body.has("email") && body.getString("email").equals(user.optString("email"))) {
                throw new ParseError(400, EMAIL_TAKEN, "Account already exists for this email address.");
            }
        }
        String id = newId();
        String now = now();
        JSONObject user = new JSONObject().put("objectId", id).put("username", username)
                .put("createdAt", now).put("updatedAt", now);
        if (body.has("email")) {
            user.put("email", body.getString("email"));
        }
        if (body.has("authData")) {
            user.put("authData", body.getJSONObject("authData"));
        }
        m_users.put(id, user);
        m_passwords.put(id, body.optString("password", null));
        return withNewSession(new JSONObject().put("objectId", id).put("createdAt", now), id);
    }

    private JSONObject currentUser(String token) throws JSONException, ParseError {
        String id = userOf(token);
        return new JSONObject(m_users.get(id).toString()).put("sessionToken", token);
    }

    /** Saves the fields that the body sets, the password among them, on the token's own user. */
    private JSONObject update(String objectId, String token, JSONObject body) throws JSONException, ParseError {
        if (!objectId.equals(userOf(token))) {
            throw new ParseError(400, INVALID_SESSION_TOKEN, "Cannot modify user " + objectId + ".");
        }
        JSONObject user = m_users.get(objectId);
        for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("password")) {
                m_passwords.put(objectId, body.getString(key));
            } else {
                user.put(key, body.get(key));
            }
        }
        String now = now();
        user.put("updatedAt", now);
        return new JSONObject().put("updatedAt", now);
    }

    private JSONObject requestPasswordReset(String email) throws ParseError {
        for (JSONObject user : m_users.values()) {
            if (email.equals(user.optString("email"))) {
                return new JSONObject();
            }
        }
        throw new ParseError(400, EMAIL_NOT_FOUND, "No user found with email " + email + ".");
    }

    private String userOf(String token) throws ParseError {
        String id = token == null ? null : m_sessions.get(token);
        if (id == null) {
            throw new ParseError(400, INVALID_SESSION_TOKEN, "Invalid session token");
        }
        return id;
    }

    private JSONObject withNewSession(JSONObject answer, String objectId) throws JSONException {
        String token = "r:" + UUID.randomUUID().toString().replace("-", "");
        m_sessions.put(token, objectId);
        return answer.put("sessionToken", token);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static class ParseError extends Exception {
        final int m_status;
        final int m_code;

        ParseError(int status, int code, String message) {
            super(message);
            m_status = status;
            m_code = code;
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("code", m_code).put("error", getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
