/*
 * Stand-in, not the real services: a small HTTP server on 127.0.0.1 that answers the calls the
 * delegates make to the service's REST API (login, tickets, users, roles, content, task counts and
 * the publish queue, which stands in for the SMS, email and push services: each message is recorded
 * and printed, nothing leaves the machine) and to Razorpay's payment capture. Its data is
 * stubs/standin-data.json. It holds no authorized payment: only a test's own call to
 * authorizePayment makes a capture succeed.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    /** The port that src/main/resources/BrabelixConfig.properties points every host at. */
    public static final int PORT = 8089;

    private static final Pattern CAPTURE = Pattern.compile("/v1/payments/([^/]+)/capture");

    private static HttpServer server;
    private static JSONObject data;
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final Map<String, Integer> authorizedPayments = new ConcurrentHashMap<>();

    /** Every message posted to the publish queue, in order: {"queue", "payload"}. */
    public static final List<JSONObject> published = new CopyOnWriteArrayList<>();
    /** Captured payments: payment id to amount in paise. */
    public static final Map<String, Integer> capturedPayments = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start();
    }

    /** Loads the data and starts serving, once a JVM. */
    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        data = new JSONObject(Files.readString(Path.of("stubs/standin-data.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", StandInServer::handle);
        server.start();
        System.out.println("Stand-in serving on http://127.0.0.1:" + PORT + "/");
    }

    /** A test's own call: a payment that Razorpay would hold as authorized for that many paise. */
    public static void authorizePayment(String paymentId, int amountInPaise) {
        authorizedPayments.put(paymentId, amountInPaise);
    }

    /** The entry of the data list whose key holds the value, or null. */
    public static JSONObject find(String list, String key, Object value) {
        for (Object entry : data.getJSONArray(list))
            if (String.valueOf(((JSONObject) entry).opt(key)).equals(String.valueOf(value)))
                return (JSONObject) entry;
        return null;
    }

    /** The payloads published to one queue. */
    public static List<JSONObject> published(String queue) {
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject message : published)
            if (message.getString("queue").equals(queue))
                payloads.add(message.getJSONObject("payload"));
        return payloads;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path;
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            Matcher capture = CAPTURE.matcher(path);

            if (route.equals("POST /login")) {
                JSONObject account = find("accounts", "username", body.optString("username"));
                if (account == null || !account.getString("password").equals(body.optString("password"))) {
                    status = 401;
                    reply = new JSONObject().put("message", "wrong username or password");
                }
                else {
                    String jwt = UUID.randomUUID().toString();
                    tokens.add("Bearer " + jwt);
                    reply = new JSONObject().put("jwt", jwt).put("userdetails", new JSONObject().put("id", account.get("id")));
                }
            }
            else if (route.startsWith("POST ") && capture.matches()) {
                reply = capture(capture.group(1), authorization, body.optString("amount"));
                status = reply.has("error") ? 400 : 200;
            }
            else if (authorization == null || !tokens.contains(authorization)) {
                status = 401;
                reply = new JSONObject().put("message", "no valid token");
            }
            else {
                reply = serve(route, exchange.getRequestHeaders().getFirst("x-select"), body);
                if (reply == null) {
                    status = 404;
                    reply = new JSONObject().put("message", "not found: " + route);
                }
            }
        }
        catch (RuntimeException e) {
            status = 400;
            reply = new JSONObject().put("message", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The service's API, for a caller holding a token. Null when nothing matches. */
    private static synchronized JSONObject serve(String route, String xSelect, JSONObject body) {
        // Every GET is filtered by its x-select; the PUTs' x-select is not read
        JSONObject select = route.startsWith("GET ") ? new JSONObject(xSelect) : null;
        switch (route) {
            case "GET /api/v2/ticket/getTicketDetails": {
                JSONArray results = new JSONArray();
                JSONObject ticket = ticket(select.optString("inTicketPkey"), select.opt("userid"));
                if (ticket != null)
                    results.put(new JSONObject(ticket.toMap()).put("json_value", escaped(ticket.get("json_value"))));
                return new JSONObject().put("results", results);
            }
            case "PUT /api/v2/ticket/edit": {
                JSONObject ticket = ticket(body.optString("inTicketPkey"), body.opt("userid"));
                if (ticket == null)
                    return null;
                System.out.println("TICKET " + ticket.get("ticket_id") + " status_id " + body.getInt("inStatusId"));
                return ticket.put("status_id", body.getInt("inStatusId"));
            }
            case "POST /api/v1/publish": {
                JSONObject payload = body.getJSONObject("payload");
                JSONObject data = payload.optJSONObject("data", new JSONObject());
                JSONObject notification = payload.optJSONObject("notification", new JSONObject());
                Object recipient = data.has("number") ? data.get("number")
                        : payload.has("recipients") ? payload.get("recipients") : payload.opt("registration_ids");
                Object subjectOrText = data.has("message") ? data.get("message")
                        : payload.has("subject") ? payload.get("subject") : notification.opt("body");
                published.add(body);
                System.out.println("PUBLISHED " + body.getString("queue") + " to " + recipient + ": " + subjectOrText);
                return new JSONObject().put("queued", true);
            }
            case "GET /api/v2/user": {
                JSONObject user = find("users", "id", select.opt("userid"));
                return new JSONObject().put("results", user == null ? new JSONArray() : new JSONArray().put(user));
            }
            case "GET /api/v2/user/adminSearch": {
                JSONArray results = new JSONArray();
                for (Object user : data.getJSONArray("users"))
                    if (((JSONObject) user).get("role").toString().equals(select.get("roleid").toString()))
                        results.put(new JSONObject().put("id", ((JSONObject) user).get("id"))
                                .put("user_active", ((JSONObject) user).get("user_active")));
                return new JSONObject().put("results", results);
            }
            case "PUT /api/v2/userStatus": {
                JSONObject user = find("users", "id", body.opt("userid"));
                if (user == null)
                    return null;
                System.out.println("USER " + user.get("id") + " user_active " + body.getInt("userActive"));
                return user.put("user_active", body.getInt("userActive"));
            }
            case "GET /api/v2/content/nodeAssociation": {
                JSONArray results = new JSONArray();
                for (Object association : data.getJSONArray("content_associations"))
                    if (((JSONObject) association).getString("source_node_uuid").equals(select.getString("sourceNodeUUID")))
                        results.put(new JSONObject().put("prop_value", escaped(((JSONObject) association).get("prop_value"))));
                return new JSONObject().put("results", results);
            }
            case "GET /api/v2/user/metadata":
                if (!"role".equals(select.optString("inType")))
                    return null;
                return new JSONObject().put("results", new JSONArray().put(
                        new JSONObject().put("metadata", escaped(data.getJSONArray("roles")))));
            case "POST /api/bpm/user": {
                JSONArray users = new JSONArray();
                for (Object user : body.getJSONArray("users")) {
                    int pendingTaskCount = 0;
                    for (Object ticket : data.getJSONArray("tickets"))
                        if (((JSONObject) ticket).optInt("assignee_id") == ((JSONObject) user).getInt("id"))
                            pendingTaskCount++;
                    users.put(new JSONObject().put("id", ((JSONObject) user).getInt("id")).put("pendingTaskCount", pendingTaskCount));
                }
                return new JSONObject().put("users", users);
            }
            default:
                return null;
        }
    }

    /** The text of a stored JSON value, with its quotes escaped as the delegates expect of the service. */
    private static String escaped(Object value) {
        return value.toString().replace("\"", "\\\"");
    }

    /** The ticket with that id whose requester is the given user, or null. */
    private static JSONObject ticket(String ticketId, Object userId) {
        JSONObject ticket = find("tickets", "ticket_id", ticketId);
        return ticket != null && String.valueOf(ticket.get("requester_id")).equals(String.valueOf(userId)) ? ticket : null;
    }

    /** Razorpay's capture: only a payment authorized for exactly that amount, with the configured key. */
    private static synchronized JSONObject capture(String paymentId, String authorization, String amount) {
        JSONObject key = data.getJSONObject("razorpay");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (key.getString("key_id") + ":" + key.getString("key_secret")).getBytes(StandardCharsets.UTF_8));
        // No payment counts as authorized until a test calls authorizePayment, whereas at Razorpay
        // a payment is authorized once the customer pays, so any other capture is refused here.
        Integer authorized = authorizedPayments.get(paymentId);
        String refusal = !expected.equals(authorization) ? "The api key provided is invalid"
                : authorized == null ? "The payment has not been authorized"
                : !amount.equals(authorized.toString()) ? "Capture amount must be equal to the amount authorized"
                : null;
        System.out.println("CAPTURE " + paymentId + " amount " + amount + ": " + (refusal == null ? "captured" : refusal));
        if (refusal != null)
            return new JSONObject().put("error", new JSONObject().put("code", "BAD_REQUEST_ERROR").put("description", refusal));
        // Dropping the id makes a repeat capture fail as not authorized, where Razorpay answers
        // that the payment has already been captured.
        authorizedPayments.remove(paymentId);
        capturedPayments.put(paymentId, authorized);
        // The reply holds only four fields, fewer than the payment entity Razorpay returns, which
        // also carries the currency and method.
        return new JSONObject().put("id", paymentId).put("entity", "payment").put("amount", authorized).put("status", "captured");
    }
}
