/*
 * Stands in for the Talkey API server (/talkey/reply and /talkey/user/...), an outside service that
 * can't be had here. A small HTTP server on 127.0.0.1 (JDK HttpServer): it keeps accounts and
 * issues a token per sign-in, checks email and token on each reply request, and computes smart
 * replies from the message text. Answers are JSON with HTTP 200; a refused request answers
 * {"error": message, "code": number}.
 */
package co.mirivik.app.talkey.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_BAD_TOKEN = 401;
    public static final int ERROR_WRONG_PASSWORD = 403;
    public static final int ERROR_NO_ACCOUNT = 404;
    public static final int ERROR_ACCOUNT_EXISTS = 409;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern SOCIAL = Pattern.compile("/talkey/user/(login|sign-up|sign-in)/(google|facebook)");
    private static final Pattern EMOTICON = Pattern.compile("[:;=]-?[)(DPp]");
    private static final Set<String> DETERMINERS = new HashSet<>(Arrays.asList(
            "the", "a", "an", "to", "for", "about", "at", "my", "your", "our", "this", "that"));
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "you", "me", "are", "is", "was", "were", "be", "do", "did", "does", "can", "could", "will",
            "would", "should", "have", "has", "had", "and", "but", "not", "now", "today", "tonight",
            "tomorrow", "yesterday", "last", "night", "when", "where", "what", "who", "why", "how",
            "free", "there", "here", "with", "from", "thanks", "thank", "please", "just", "really",
            "very", "some", "time", "sorry", "happy", "coming", "going", "see", "call"));

    private static class Account {
        final String password;
        final String provider;
        final Set<String> tokens = new HashSet<>();

        Account(String password, String provider) {
            this.password = password;
            this.provider = provider;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, JsonObject> lastRequests = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer server;

    /** The fixed account that sample messages use (the app's test_id / test_token). */
    public ApiServer(String testEmail, String testToken) {
        if (testEmail != null && !testEmail.isEmpty() && testToken != null && !testToken.isEmpty()) {
            Account test = new Account(null, "test");
            test.tokens.add(testToken);
            accounts.put(testEmail, test);
        }
    }

    /** Starts listening on 127.0.0.1; port 0 picks a free port. */
    public synchronized ApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/talkey/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null)
            server.stop(0);
        server = null;
    }

    /** The host to put in the app's API host setting. */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The body of the last request posted to path, or null. */
    public synchronized JsonObject lastRequest(String path) {
        return lastRequests.get(path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject answer;
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = error("POST only", ERROR_BAD_REQUEST);
            } else {
                JsonObject body;
                try {
                    JsonElement parsed = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), UTF8));
                    body = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    body = null;
                }
                if (body == null) {
                    answer = error("body is not JSON", ERROR_BAD_REQUEST);
                } else {
                    try {
                        answer = answer(path, body);
                    } catch (RuntimeException e) {
                        answer = error("bad request: " + e.getMessage(), ERROR_BAD_REQUEST);
                    }
                    if (answer == null) {
                        status = 404;
                        answer = error("no such api: " + path, ERROR_BAD_REQUEST);
                    }
                }
            }
            byte[] out = gson.toJson(answer).getBytes(UTF8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject answer(String path, JsonObject body) {
        lastRequests.put(path, body);
        String email = string(body, "email");
        switch (path) {
            case "/talkey/reply":
                return reply(email, string(body, "token"), body);
            case "/talkey/user/sign-up/email":
                return signUpEmail(email, string(body, "password"));
            case "/talkey/user/login/email":
            case "/talkey/user/sign-in/email":
                return signInEmail(email, string(body, "password"));
            case "/talkey/user/delete":
            case "/talkey/user/logout": {
                String token = string(body, "token");
                Account account = accounts.get(email);
                if (account == null || !account.tokens.contains(token))
                    return error("invalid token", ERROR_BAD_TOKEN);
                if (path.endsWith("delete"))
                    accounts.remove(email);
                else
                    account.tokens.remove(token);
                return new JsonObject();
            }
            default:
                Matcher social = SOCIAL.matcher(path);
                if (social.matches())
                    return signInSocial(social.group(1), social.group(2), email, string(body, "token"));
                return null;
        }
    }

    private JsonObject signUpEmail(String email, String password) {
        if (email.isEmpty() || password.isEmpty())
            return error("email and password are required", ERROR_BAD_REQUEST);
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(password, "email");
            accounts.put(email, account);
        } else if (!password.equals(account.password)) {
            return error("account already exists", ERROR_ACCOUNT_EXISTS);
        }
        return issueToken(account);
    }

    private JsonObject signInEmail(String email, String password) {
        Account account = accounts.get(email);
        if (account == null)
            return error("unknown account", ERROR_NO_ACCOUNT);
        if (account.password == null || !account.password.equals(password))
            return error("wrong password", ERROR_WRONG_PASSWORD);
        return issueToken(account);
    }

    private JsonObject signInSocial(String kind, String provider, String email, String socialToken) {
        if (email.isEmpty())
            return error("email is required", ERROR_BAD_REQUEST);
        if (socialToken.isEmpty())
            return error(provider + " token is missing", ERROR_BAD_TOKEN);
        Account account = accounts.get(email);
        if (account == null) {
            if (kind.equals("sign-in"))
                return error("unknown account", ERROR_NO_ACCOUNT);
            account = new Account(null, provider);
            accounts.put(email, account);
        }
        return issueToken(account);
    }

    private JsonObject issueToken(Account account) {
        String token = Tokens.random();
        account.tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return answer;
    }

    private JsonObject reply(String email, String token, JsonObject body) {
        Account account = accounts.get(email);
        if (account == null || !account.tokens.contains(token))
            return error("invalid token", ERROR_BAD_TOKEN);
        String text = string(body, "msg");
        JsonObject meta = body.has("meta") && body.get("meta").isJsonObject()
                ? body.getAsJsonObject("meta") : new JsonObject();

        String keyword = keyword(text);
        JsonArray value = new JsonArray();
        for (String each : replies(text, keyword, string(body, "test_mode")))
            value.add(each);

        JsonArray actions = new JsonArray();
        if (!keyword.isEmpty() && meta.has("smart_link") && meta.get("smart_link").getAsBoolean()) {
            actions.add(action("Search", "com.android.chrome",
                    "https://www.google.com/search?q=<query>", "android.intent.action.VIEW", "ic_web"));
            if (text.toLowerCase(Locale.ROOT).matches("(?s).*\\b(where|dinner|lunch|restaurant|cafe|coffee|meet)\\b.*"))
                actions.add(action("Maps", "com.google.android.apps.maps", "geo:0,0?q=<query>",
                        "android.intent.action.VIEW", "ic_openapp"));
        }
        JsonObject links = new JsonObject();
        links.addProperty("keyword", keyword);
        links.add("action_list", actions);

        JsonObject page = new JsonObject();
        page.addProperty("type", "replies");
        page.add("value", value);
        page.add("links", links);
        JsonArray pages = new JsonArray();
        pages.add(page);
        JsonObject answer = new JsonObject();
        answer.add("pages", pages);
        return answer;
    }

    /** Replies for the message: by what it asks or says, then the topic echoed back. */
    static List<String> replies(String text, String keyword, String mode) {
        String t = text.toLowerCase(Locale.ROOT).trim();
        Set<String> out = new LinkedHashSet<>();
        if (t.matches("(?s).*\\b(hi|hello|hey|good (morning|afternoon|evening))\\b.*"))
            out.addAll(Arrays.asList("Hi!", "Hello, how are you?"));
        if (t.matches("(?s).*\\b(thanks|thank|thx)\\b.*"))
            out.addAll(Arrays.asList("You're welcome", "No problem", "Anytime"));
        if (t.contains("birthday"))
            out.addAll(Arrays.asList("Thank you so much!", "Thanks for remembering"));
        if (t.matches("(?s).*\\b(sorry|apologi[sz]e)\\b.*"))
            out.addAll(Arrays.asList("No worries", "It's okay"));
        if (t.matches("(?s).*\\b(call|phone)\\b.*"))
            out.addAll(Arrays.asList("I'll call you soon", "Can't talk now, text me"));
        if (t.matches("(?s).*\\bwhere\\b.*"))
            out.addAll(Arrays.asList("On my way", "I'm at home", "Almost there"));
        if (t.matches("(?s).*\\b(when|what time)\\b.*"))
            out.addAll(Arrays.asList("Let me check", "I'll let you know soon"));
        String bare = t.replaceAll("[^\\p{L}\\p{N}?]+$", "");
        if (out.isEmpty() && bare.endsWith("?")) {
            if (t.matches("(?s)^(are|is|do|did|does|can|could|will|would|have|has|should)\\b.*"))
                out.addAll(Arrays.asList("Yes", "No", "Maybe"));
            else
                out.addAll(Arrays.asList("Good question", "Let me think about it"));
        }
        if (out.isEmpty())
            out.addAll(Arrays.asList("OK", "Sounds good", "I see"));
        // mirror the sender's mood: the first emoji or emoticon of the message
        String mood = firstEmoji(text);
        if (mood != null)
            out.add("Same here " + mood);
        if (!keyword.isEmpty())
            out.add(Character.toUpperCase(keyword.charAt(0)) + keyword.substring(1) + "?");

        List<String> list = new ArrayList<>(out);
        if ("casual".equals(mode)) {
            for (int i = 0; i < list.size(); i++)
                list.set(i, list.get(i).toLowerCase(Locale.ROOT));
        }
        return list.size() > 5 ? list.subList(0, 5) : list;
    }

    /** The topic word: the first content word after a determiner, else the longest content word. */
    static String keyword(String text) {
        String[] words = text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+");
        for (int i = 1; i < words.length; i++) {
            if (DETERMINERS.contains(words[i - 1]) && isContent(words[i]))
                return words[i];
        }
        String longest = "";
        for (String word : words)
            if (isContent(word) && word.length() >= 4 && word.length() > longest.length())
                longest = word;
        return longest;
    }

    private static boolean isContent(String word) {
        return word.length() >= 3 && !DETERMINERS.contains(word) && !STOP_WORDS.contains(word);
    }

    private static String firstEmoji(String text) {
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            if (Character.getType(cp) == Character.OTHER_SYMBOL || (cp >= 0x1F000 && cp <= 0x1FAFF))
                return new String(Character.toChars(cp));
            i += Character.charCount(cp);
        }
        Matcher m = EMOTICON.matcher(text);
        return m.find() ? m.group() : null;
    }

    private static JsonArray action(String title, String pkg, String uri, String intentAction, String icon) {
        JsonArray item = new JsonArray();
        item.add(title);
        item.add(pkg);
        item.add(uri);
        item.add(intentAction);
        item.add(icon); // the app's mipmap that the pop-up shows for the link
        return item;
    }

    private static JsonObject error(String message, int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        answer.addProperty("code", code);
        return answer;
    }

    private static String string(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Runs the stand-in on its own: ApiServer [port [testEmail testToken]]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ApiServer server = new ApiServer(args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        server.start(port);
        System.out.println("API server stand-in at " + server.getHost());
    }
}
