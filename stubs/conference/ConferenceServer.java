// Stand-in for the conference server that the app talks to at SERVER_URL(): none can be had here.
// A small working replacement on the JDK's HttpServer (loopback, free port), its conference data read
// from conference.json beside it; users, settings, messages, answers and ratings live in memory.
package conference;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ConferenceServer {
    private static final String[] PARTICIPANT_FIELDS = {"id", "firstname", "surname", "titles_before",
            "titles_after", "company", "country", "function", "description", "instagram", "linkedin"};

    private final JSONObject data;
    private final Map<String, String> users = new HashMap<>();            // user id -> password
    private final Map<String, JSONObject> participants = new HashMap<>(); // participant id -> data
    private final Map<String, JSONObject> settings = new HashMap<>();     // user id -> settings
    private final Map<String, JSONArray> answers = new HashMap<>();       // user/survey/question -> answers
    private final Map<String, Integer> ratings = new HashMap<>();         // user/kind/id -> rating
    private final List<JSONObject> support = new ArrayList<>();           // {id,text,time,id_sender,owner?}
    private final List<JSONObject> networking = new ArrayList<>();        // {id,id_sender,id_receiver,text,time}
    private final Map<String, List<JSONObject>> posts = new HashMap<>();  // "livequestions/5" -> messages
    private int nextUser = 1001;
    private int nextMessage = 100;
    private HttpServer http;

    public ConferenceServer() {
        try (InputStream in = ConferenceServer.class.getResourceAsStream("conference.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray ps = data.getJSONArray("participants");
            for (int i = 0; i < ps.length(); i++) {
                JSONObject p = ps.getJSONObject(i);
                participants.put(p.optString("id"), p);
                users.put(p.optString("id"), p.getString("password"));
            }
            JSONArray sm = data.getJSONArray("support");
            for (int i = 0; i < sm.length(); i++) support.add(sm.getJSONObject(i));
            JSONArray nm = data.getJSONArray("networking");
            for (int i = 0; i < nm.length(); i++) networking.add(nm.getJSONObject(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read conference.json", e);
        }
    }

    public void start() {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::serve);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        String text = buf.toString(StandardCharsets.UTF_8).trim();
        JSONObject answer;
        try {
            answer = handle(ex.getRequestURI().getPath().substring(1), new JSONObject(text.isEmpty() ? "{}" : text));
        } catch (JSONException e) {
            answer = null;
        }
        byte[] out = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs one POST: path after the base URL, its JSON body. Null for an unknown path. */
    public synchronized JSONObject handle(String path, JSONObject body) throws JSONException {
        JSONObject ok = new JSONObject().put("access", true);
        if (path.equals("participant/register")) {
            String id = String.valueOf(nextUser++);
            String password = UUID.randomUUID().toString().substring(0, 8);
            users.put(id, password);
            return ok.put("user_id", id).put("user_password", password);
        }
        String user = body.optString("user_id");
        if (!users.containsKey(user) || !users.get(user).equals(body.optString("user_password"))) {
            return new JSONObject().put("access", false);
        }
        if (path.startsWith("survey/")) return survey(path.substring(7), user, body, ok);
        switch (path) {
            case "participant/activation": {
                for (JSONObject p : participants.values()) {
                    if (p.getString("code").equals(body.optString("code"))) {
                        return ok.put("user_id", p.optString("id")).put("user_password", p.getString("password"));
                    }
                }
                return new JSONObject().put("access", false);
            }
            case "update": {
                ok.put("settings", data.getJSONObject("settings"));
                for (String key : new String[]{"settings_pages", "tags", "halls", "sessions", "presentations", "topics", "posters"}) {
                    ok.put(key, data.getJSONArray(key));
                }
                JSONArray surveys = new JSONArray();
                JSONArray all = data.getJSONArray("surveys");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject s = all.getJSONObject(i);
                    surveys.put(new JSONObject(s, new String[]{"id", "name", "is_game"})
                            .put("count", s.getJSONArray("questions").length()));
                }
                ok.put("surveys", surveys);
                JSONArray ps = new JSONArray();
                all = data.getJSONArray("participants");
                for (int i = 0; i < all.length(); i++) {
                    ps.put(new JSONObject(all.getJSONObject(i), PARTICIPANT_FIELDS));
                }
                return ok.put("participants", ps);
            }
            case "participant/settings": {
                JSONObject s = settingsOf(user);
                if (body.has("language")) {
                    s.put("language", body.getInt("language"));
                    s.put("networking", body.getBoolean("networking"));
                    s.put("personal_notification", body.getInt("personal_notification"));
                }
                return ok.put("personal_notification", s.getInt("personal_notification"))
                        .put("networking", s.getBoolean("networking"));
            }
            case "support/messages":
                return ok.put("messages", list(support, user, body));
            case "support/message":
                support.add(message(user, body.getString("message")).put("owner", user));
                return ok;
            case "networking/messages": {
                String other = body.optString("receiver_id");
                JSONObject p = participants.get(other);
                if (p == null) return new JSONObject().put("access", false);
                JSONObject participant = new JSONObject(p,
                        new String[]{"id", "firstname", "surname", "company", "country", "participation"})
                        .put("networking", settingsOf(other).getBoolean("networking"));
                int after = body.optInt("id", 0);
                JSONArray messages = new JSONArray();
                for (JSONObject m : networking) {
                    String from = m.optString("id_sender"), to = m.optString("id_receiver");
                    boolean between = (from.equals(user) && to.equals(other)) || (from.equals(other) && to.equals(user));
                    if (between && m.getInt("id") > after) {
                        messages.put(new JSONObject(m, new String[]{"id", "id_sender", "text", "time"}));
                    }
                }
                return ok.put("networking", settingsOf(user).getBoolean("networking"))
                        .put("participant", participant).put("messages", messages);
            }
            case "networking/message":
                networking.add(message(user, body.getString("text")).put("id_receiver", body.optString("receiver_id")));
                return ok;
            case "participant": {
                JSONObject p = participants.get(body.optString("participant_id"));
                if (p == null) return new JSONObject().put("access", false);
                for (String key : PARTICIPANT_FIELDS) {
                    if (!key.equals("id")) ok.put(key, p.optString(key));
                }
                return ok;
            }
            case "poster/rating":
            case "presentation/rating": {
                String kind = path.substring(0, path.indexOf('/'));
                String key = user + "/" + kind + "/" + body.optString(kind + "_id");
                if (body.has("rating")) ratings.put(key, Integer.parseInt(body.optString("rating")));
                return ok.put("rating", ratings.containsKey(key) ? ratings.get(key) : JSONObject.NULL);
            }
            case "livequestions/list":
            case "discussion/list":
                return ok.put("messages", list(postsOf(path, body), user, body));
            case "livequestions/send":
            case "discussion/send":
                postsOf(path, body).add(message(user, body.getString("text")));
                return ok;
            default:
                return null;
        }
    }

    /** The stored settings of a user; a participant's networking starts from the data file. */
    private JSONObject settingsOf(String user) throws JSONException {
        JSONObject s = settings.get(user);
        if (s == null) {
            JSONObject p = participants.get(user);
            s = new JSONObject().put("language", 1).put("personal_notification", 15)
                    .put("networking", p != null && p.getBoolean("networking"));
            settings.put(user, s);
        }
        return s;
    }

    private List<JSONObject> postsOf(String path, JSONObject body) {
        String key = path.substring(0, path.indexOf('/')) + "/" + body.optString("presentation_id");
        return posts.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private JSONObject message(String user, String text) throws JSONException {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        return new JSONObject().put("id", nextMessage++).put("text", text).put("time", time).put("id_sender", user);
    }

    /** Messages the user may see, newer than "last_id" when given; the user's own carry no id_sender. */
    private JSONArray list(List<JSONObject> messages, String user, JSONObject body) throws JSONException {
        int after = body.has("last_id") ? Integer.parseInt(body.optString("last_id")) : 0;
        JSONArray out = new JSONArray();
        for (JSONObject m : messages) {
            if (m.getInt("id") <= after || (m.has("owner") && !m.getString("owner").equals(user))) continue;
            JSONObject o = new JSONObject(m, new String[]{"id", "text", "time", "id_sender", "sender_timestamp"});
            if (user.equals(o.optString("id_sender"))) o.remove("id_sender");
            out.put(o);
        }
        return out;
    }

    private JSONObject survey(String id, String user, JSONObject body, JSONObject ok) throws JSONException {
        JSONArray surveys = data.getJSONArray("surveys");
        JSONArray questions = null;
        for (int i = 0; i < surveys.length(); i++) {
            if (surveys.getJSONObject(i).optString("id").equals(id)) {
                questions = surveys.getJSONObject(i).getJSONArray("questions");
            }
        }
        if (questions == null) return new JSONObject().put("access", false);
        int at = 0;
        if (body.has("question_id")) {
            while (at < questions.length() - 1
                    && !questions.getJSONObject(at).optString("id").equals(body.optString("question_id"))) at++;
            if (body.has("answers")) {
                answers.put(user + "/" + id + "/" + body.optString("question_id"), body.getJSONArray("answers"));
                at = Math.min(at + 1, questions.length() - 1);
            } else {
                at = Math.max(at - 1, 0);
            }
        }
        JSONObject q = questions.getJSONObject(at);
        JSONArray given = answers.get(user + "/" + id + "/" + q.optString("id"));
        JSONObject question = new JSONObject(q,
                new String[]{"id", "question", "info", "type", "required", "image", "maximum", "order"});
        JSONArray options = new JSONArray();
        JSONArray all = q.getJSONArray("options");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            boolean checked = false;
            for (int j = 0; given != null && j < given.length(); j++) {
                checked |= given.optString(j).equals(o.optString("id"));
            }
            options.put(new JSONObject(o, new String[]{"id", "text"}).put("checked", checked));
        }
        question.put("options", options);
        boolean text = q.getString("type").equals("text") && given != null && given.length() > 0;
        question.put("answer", text ? given.optString(0) : JSONObject.NULL);
        return ok.put("has_next", at < questions.length() - 1).put("question", question);
    }
}
