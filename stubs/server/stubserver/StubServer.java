// Stand-in for the app's own server, which is not here. It checks each request's JWT signature
// and serves every Method the app sends, the forms page FormsLists?token=… and the web panel's
// verification codes (GET VerificationCode). Users, contacts and forms come from data.json;
// changes live in memory. Run alone: see README.md.
package stubserver;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Claim;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ir.evlarix.myapplication.helpers.JwtHelper;
import ir.evlarix.myapplication.helpers.UrlHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    private final ObjectMapper json = new ObjectMapper();
    private final JWTVerifier verifier = JWT.require(Algorithm.HMAC256(JwtHelper.Key)).build();
    private final Clock clock;
    private final JsonNode users;
    private final ArrayNode contacts;
    private final Set<String> issuedCodes = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    /** FCM tokens synced by each user id. */
    public final Map<String, Set<String>> fcmTokens = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer(Path data, Clock clock) throws IOException {
        JsonNode root = json.readTree(data.toFile());
        this.users = root.get("users");
        this.contacts = (ArrayNode) root.get("contacts");
        this.clock = clock;
    }

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/data.json");
        new StubServer(data, Clock.systemDefaultZone()).start();
        System.out.println("stub server at " + UrlHelper.BaseUrl);
    }

    /** Listens on this machine at UrlHelper.BaseUrl's port. */
    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(UrlHelper.BaseUrl).getPort()), 0);
        http.createContext("/api", this::api);
        http.createContext("/FormsLists", this::formsLists);
        http.createContext("/VerificationCode", exchange -> {
            String code = String.valueOf(100000 + random.nextInt(900000));
            issuedCodes.add(code);
            send(exchange, 200, "text/plain", code);
        });
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private Map<String, String> claims(String token) {
        Map<String, String> claims = new HashMap<>();
        for (Map.Entry<String, Claim> claim : verifier.verify(token).getClaims().entrySet()) {
            claims.put(claim.getKey(), claim.getValue().asString());
        }
        return claims;
    }

    private JsonNode user(String field, String value) {
        for (JsonNode user : users) {
            if (value != null && value.equals(user.get(field).asText())) {
                return user;
            }
        }
        return null;
    }

    private int contact(String id, String userId) {
        for (int i = 0; i < contacts.size(); i++) {
            if (contacts.get(i).get("id").asText().equals(id) && contacts.get(i).get("userId").asText().equals(userId)) {
                return i;
            }
        }
        return -1;
    }

    private void api(HttpExchange exchange) throws IOException {
        ObjectNode answer;
        try {
            Map<String, String> request = claims(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                answer = answer(request, user("id", request.get("UserId")));
            }
        } catch (JWTVerificationException e) {
            answer = reply(false, "درخواست نامعتبر است", null);
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private ObjectNode answer(Map<String, String> request, JsonNode user) {
        String method = String.valueOf(request.get("Method"));
        if (method.equals("Login")) {
            JsonNode account = user("mobile", request.get("Mobile"));
            return account == null ? reply(false, "کاربری با این شماره موبایل یافت نشد", null)
                    : reply(true, "خوش آمدید", account);
        }
        if (user == null || method.equals("CheckUser") && !user.get("mobile").asText().equals(request.get("Mobile"))) {
            return reply(false, "حساب کاربری شما معتبر نیست", null);
        }
        String userId = user.get("id").asText();
        switch (method) {
            case "CheckUser":
                return reply(true, "", user);
            case "GetContacts": {
                ArrayNode list = json.createArrayNode();
                String today = LocalDate.now(clock).toString();
                int todayCalls = 0;
                for (JsonNode contact : contacts) {
                    if (contact.get("userId").asText().equals(userId)) {
                        list.add(contact);
                        todayCalls += contact.get("callDate").asText().equals(today) ? 1 : 0;
                    }
                }
                return reply(true, "", list).put("todayCallsCount", todayCalls).put("totalCallsCount", list.size());
            }
            case "EditContact": {
                int index = contact(request.get("ID"), userId);
                if (index < 0 || request.get("Mobile") == null || request.get("Mobile").isEmpty()) {
                    return reply(false, "مخاطب یافت نشد", null);
                }
                // Spinner placeholders are stored as empty values.
                String gender = request.get("Gender");
                ((ObjectNode) contacts.get(index)).put("mobile", request.get("Mobile"))
                        .put("gender", "آقا".equals(gender) || "خانم".equals(gender) ? gender : "")
                        .put("birthdayDay", inRange(request.get("BirthdayDay"), 31))
                        .put("birthdayMonth", inRange(request.get("BirthdayMonth"), 12));
                return reply(true, "اطلاعات مخاطب ویرایش شد", null);
            }
            case "DeleteContact": {
                int index = contact(request.get("ID"), userId);
                if (index < 0) {
                    return reply(false, "مخاطب یافت نشد", null);
                }
                contacts.remove(index);
                return reply(true, "مخاطب حذف شد", null);
            }
            case "SendSmsRequest": {
                String text = request.get("Text");
                int count = 0;
                // Numbers arrives as List.toString(): "[0912…, , null]"; only mobile numbers count.
                for (String number : String.valueOf(request.get("Numbers")).replaceAll("[\\[\\]\\s]", "").split(",")) {
                    count += number.matches("(\\+98|0)?9\\d{9}") ? 1 : 0;
                }
                if (text == null || text.trim().isEmpty()) {
                    return reply(false, "متن پیامک را وارد کنید", null);
                }
                if (count == 0) {
                    return reply(false, "هیچ شماره معتبری وارد نشده است", null);
                }
                return reply(true, "درخواست ارسال پیامک برای " + count + " شماره ثبت شد", null);
            }
            case "WebVerification":
                return issuedCodes.remove(request.get("VerificationCode"))
                        ? reply(true, "ورود به پنل وب تایید شد", null)
                        : reply(false, "کد تایید نامعتبر است", null);
            case "SyncFCMToken":
                fcmTokens.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(request.get("FcmToken"));
                return reply(true, "", null);
            case "DellSyncedFCMToken":
                boolean removed = fcmTokens.getOrDefault(userId, Set.of()).remove(request.get("FcmToken"));
                return reply(removed, removed ? "" : "توکن یافت نشد", null);
            default:
                return reply(false, "درخواست نامعتبر است", null);
        }
    }

    private static String inRange(String value, int max) {
        return value != null && value.matches("\\d+") && Integer.parseInt(value) >= 1 && Integer.parseInt(value) <= max ? value : "";
    }

    private ObjectNode reply(boolean status, String message, JsonNode data) {
        ObjectNode answer = json.createObjectNode().put("status", status).put("message", message);
        answer.set("data", data);
        return answer;
    }

    private void formsLists(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        JsonNode user = null;
        try {
            Map<String, String> request = claims(query.replaceFirst("^token=", ""));
            JsonNode found = user("id", request.get("UserId"));
            if (found != null && found.get("mobile").asText().equals(request.get("Mobile"))
                    && found.get("hash").asText().equals(request.get("Hash"))) {
                user = found;
            }
        } catch (JWTVerificationException e) {
            user = null;
        }
        if (user == null) {
            send(exchange, 403, "text/html", "<html><body><p>دسترسی غیر مجاز</p></body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body><ul>");
        for (JsonNode form : user.get("forms")) {
            page.append("<li>").append(form.asText()).append("</li>");
        }
        send(exchange, 200, "text/html", page.append("</ul></body></html>").toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
