// Stands in for the app's REST API (/api/v1/), which can't be reached here: a loopback server
// that keeps its state in memory, seeded relative to its start, so each call changes what the
// next one reads. It also serves tiny PNGs under /media/, HTML pages under /pages/ and the S3
// stand-in's uploads under /s3/.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ApiServer {

    static final int CHECK_IN_POINTS = 10;
    static final int POST_POINTS = 5;
    static final int VOTE_POINTS = 1;
    // An order moves pending -> open -> out -> closed, one step every ORDER_STEP_MS after it
    // was placed (so it is closed 6 s after creation).
    static final long ORDER_STEP_MS = 2000;
    static final String[] ORDER_STEPS = {"pending", "open", "out", "closed"};
    static final String[] KINDS = {"check_in", "post", "trivia_answer_correct", "fan_challenge",
            "vote_cast_up", "vote_cast_down", "vote_received_up", "vote_received_down"};
    static final String PRIMARY = "u0";
    static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;

    private static ApiServer running;

    static class User { String id, first, last, email, city, photo, verifiedTeam, fbId; boolean showFb; }
    static class Team { String id, name, nickname, abbr, logo; List<String[]> urls = new ArrayList<>(); }
    static class Venue { String id, name, entryImage, exitImage; double lat, lon, radius; }
    static class Event { String id, name; Venue venue; Team home, away; long startsAt, endsAt; boolean hasStore; }
    static class Answer { String id, text, image; boolean correct; }
    static class Comment { String id, entryId, userId, content; long createdAt; }
    static class Note { String id, recipientId, eventId, entryId, actorId, message; long createdAt, updatedAt, readAt; }
    static class Product { int id; String eventId, name, description, price, photo; boolean available; }
    static class Order {
        int id; long createdAt; JSONArray items = new JSONArray();
        String eventId, fanId, number, token, name, section, row, seat, total, finalStatus;
    }

    /** One stream entry. payloadId is the message, trivia question, fan challenge or response id. */
    static class Entry {
        String id, type, scope, eventId, teamId, payloadId, authorId, content, imageUrl, videoUrl;
        long createdAt, streamedAt, expiresAt;
        int points;                                  // trivia / challenge points, points earned by a response
        String question, identifier, challengeId;    // trivia question, challenge tag, answered challenge
        List<Answer> answers = new ArrayList<>();
    }

    private final int port;
    private final String base;
    private final long startedAt = System.currentTimeMillis() / 1000 * 1000;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    private HttpServer http;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Set<String> friendships = new HashSet<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();
    private final Map<String, Event> events = new LinkedHashMap<>();
    private final List<Entry> entries = new ArrayList<>();
    private final Map<String, Map<String, Integer>> votes = new HashMap<>();
    private final Map<String, Map<String, String>> triviaAnswers = new HashMap<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Set<String> checkIns = new HashSet<>();
    private final List<Product> products = new ArrayList<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    private ApiServer(int port) {
        this.port = port;
        this.base = "http://127.0.0.1:" + port;
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Starts the server once per JVM on 127.0.0.1:port and returns it; later calls return the running one. */
    public static synchronized ApiServer start(int port) {
        if (running != null) return running;
        ApiServer server = new ApiServer(port);
        // Robolectric loads this class once per sandbox, so the bound server is kept in the system
        // properties: another copy of the class finds it there instead of binding the port again.
        String key = "apiserver.http." + port;
        synchronized (System.getProperties()) {
            server.http = (HttpServer) System.getProperties().get(key);
            if (server.http == null) {
                try {
                    server.seed();
                    server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                } catch (Exception e) {
                    throw new IllegalStateException("API server could not start on port " + port, e);
                }
                server.http.createContext("/", server::handle);
                server.http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "apiserver");
                    t.setDaemon(true);
                    return t;
                }));
                server.http.start();
                System.getProperties().put(key, server.http);
            }
        }
        running = server;
        return server;
    }

    public void stop() {
        synchronized (ApiServer.class) {
            http.stop(0);
            System.getProperties().remove("apiserver.http." + port);
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("API server on " + server.base + "/api/v1/");
        Thread.currentThread().join();
    }

    /*                */
    /*   Seed data    */
    /*                */
    private void seed() throws Exception {
        long now = startedAt;
        user("u0", "Sam", "Carter", "Harbor City", "sam.carter@example.com", true, null);
        user("u1", "Jordan", "Lee", "Harbor City", "jordan.lee@example.com", true, "t1");
        user("u2", "Casey", "Brooks", "River Falls", "casey.brooks@example.com", false, null);
        user("u3", "Riley", "Diaz", "Harbor City", "riley.diaz@example.com", true, null);
        user("u4", "Morgan", "Patel", "Summit", "morgan.patel@example.com", false, null);
        user("u5", "Taylor", "Nguyen", "River Falls", "taylor.nguyen@example.com", false, null).photo = null;
        friendships.addAll(List.of("u0|u1", "u1|u0", "u0|u2", "u2|u0", "u3|u4", "u4|u3"));

        team("t1", "Harbor City Hawks", "Hawks", "HCH", "Tickets", "tickets", "Team Store", "store");
        team("t2", "River Falls Rockets", "Rockets", "RFR", "Schedule", "schedule", "Roster", "roster");
        team("t3", "Summit Bears", "Bears", "SUM", "Tickets", "bears-tickets");
        Venue stadium = venue("loc1", "Harbor Stadium", 40.0, -75.0, 300);
        Venue arena = venue("loc2", "Summit Arena", 40.1, -75.2, 300);
        event("ev0", "Hawks vs Bears", stadium, "t1", "t3", now - 7 * DAY, now - 7 * DAY + 3 * HOUR, true);
        event("ev1", "Hawks vs Rockets", stadium, "t1", "t2", now - HOUR, now + 4 * HOUR, true);
        event("ev2", "Bears vs Hawks", arena, "t3", "t1", now + DAY, now + DAY + 3 * HOUR, false);

        // Last week's game, so career points differ from this game's.
        for (String u : new String[] {"u0", "u1", "u2"}) checkIns.add(u + "|ev0");
        addMessage("u0", "ev0", "t1", "everyone", "What a win last week!", null, null, now - 7 * DAY + HOUR);

        for (String u : new String[] {"u1", "u2", "u3", "u4", "u5"}) checkIns.add(u + "|ev1");
        Entry e1 = addMessage("u1", "ev1", "t1", "everyone", "Welcome to Harbor Stadium! Hawks take the field in 10.", null, null, now - 50 * MIN);
        Entry e2 = addMessage("u2", "ev1", "t2", "everyone", "The view from section 114", base + "/media/view114.png", null, now - 40 * MIN);
        Entry e3 = addMessage("u3", "ev1", "t1", "everyone", "Anyone else stuck in the hot dog line?", null, null, now - 30 * MIN);
        addMessage("u2", "ev1", "t2", "friends", "Section 114 crew, meet at the north gate at half time", null, null, now - 25 * MIN);
        addChallenge("ev1", "t1", "Show us your best sign!", "#bestsign", 50, now - 5 * MIN, now + 4 * HOUR);
        Entry past = addChallenge("ev1", "t1", "Give us your loudest cheer!", "#loudestcheer", 25, now - 55 * MIN, now - 20 * MIN);
        Entry e5 = addResponse(past, "u4", "#fanchallenge #loudestcheer GO HAWKS!!!", base + "/media/cheer.png", null, now - 35 * MIN);
        Entry t1 = addTrivia("ev1", "t1", "Did the Hawks win last season's opener?", 20, now - 10 * MIN, now + 4 * HOUR,
                new String[] {"Yes", "No"}, 0, true);
        Entry t2 = addTrivia("ev1", "t2", "How many championships have the Rockets won?", 30, now - 10 * MIN, now + 4 * HOUR,
                new String[] {"None", "One", "Two", "Three"}, 2, false);
        Entry mine = addMessage("u0", "ev1", "t1", "everyone", "Great seats for the first game of the season!", null, null, now - 20 * MIN);
        vote(e1, "u2", 1); vote(e1, "u3", 1); vote(e1, "u4", 1); vote(e1, "u5", -1);
        vote(e2, "u1", 1); vote(e2, "u3", 1); vote(e3, "u4", -1); vote(e5, "u1", 1);
        answer(t1, "u1", t1.answers.get(0).id); answer(t1, "u3", t1.answers.get(1).id);
        answer(t2, "u2", t2.answers.get(2).id); answer(t2, "u4", t2.answers.get(0).id);
        addComment(e1, "u2", "Let's go Hawks!", now - 45 * MIN);
        addComment(e2, "u1", "Nice view!", now - 38 * MIN);
        addComment(mine, "u3", "Jealous of those seats!", now - 15 * MIN);

        String[][] menu = {{"Lager", "Cold draft lager, 16 oz", "8.00"}, {"IPA", "Local IPA, 16 oz", "9.50"},
                {"Soft Pretzel", "Warm pretzel with mustard", "6.25"}, {"Water", "Bottled water", "4.00"}};
        for (String[] item : menu) {
            Product p = new Product();
            p.id = products.size() + 1;
            p.eventId = "ev1";
            p.name = item[0];
            p.description = item[1];
            p.price = item[2];
            p.available = true;
            p.photo = base + "/media/product" + p.id + ".png";
            products.add(p);
        }
    }

    private User user(String id, String first, String last, String city, String email, boolean showFb, String verifiedTeam) {
        User u = new User();
        u.id = id; u.first = first; u.last = last; u.city = city; u.email = email; u.showFb = showFb;
        u.verifiedTeam = verifiedTeam;
        u.photo = base + "/media/" + id + ".png";
        u.fbId = "10000000000000" + id.substring(1);
        users.put(id, u);
        return u;
    }

    private void team(String id, String name, String nickname, String abbr, String... links) {
        Team t = new Team();
        t.id = id; t.name = name; t.nickname = nickname; t.abbr = abbr;
        t.logo = base + "/media/" + id + ".png";
        for (int i = 0; i + 1 < links.length; i += 2) t.urls.add(new String[] {links[i], base + "/pages/" + links[i + 1] + ".html"});
        teams.put(id, t);
    }

    private Venue venue(String id, String name, double lat, double lon, double radius) {
        Venue v = new Venue();
        v.id = id; v.name = name; v.lat = lat; v.lon = lon; v.radius = radius;
        v.entryImage = base + "/media/" + id + "-entry.png";
        v.exitImage = base + "/media/" + id + "-exit.png";
        return v;
    }

    private void event(String id, String name, Venue venue, String home, String away, long starts, long ends, boolean store) {
        Event e = new Event();
        e.id = id; e.name = name; e.venue = venue; e.home = teams.get(home); e.away = teams.get(away);
        e.startsAt = starts; e.endsAt = ends; e.hasStore = store;
        events.put(id, e);
    }

    /*                            */
    /*   State changes            */
    /*                            */
    private String next(String prefix) {
        int n = counters.getOrDefault(prefix, 0) + 1;
        counters.put(prefix, n);
        return prefix + n;
    }

    private Entry newEntry(String type, String payloadPrefix, String eventId, String teamId, String scope, long at) {
        Entry e = new Entry();
        e.id = next("en");
        e.payloadId = next(payloadPrefix);
        e.type = type; e.eventId = eventId; e.teamId = teamId; e.scope = scope;
        e.createdAt = at; e.streamedAt = at;
        entries.add(e);
        return e;
    }

    private Entry addMessage(String author, String eventId, String teamId, String scope, String content, String image, String video, long at) {
        Entry e = newEntry("Message", "m", eventId, teamId, scope, at);
        e.authorId = author; e.content = content; e.imageUrl = image; e.videoUrl = video;
        return e;
    }

    private Entry addTrivia(String eventId, String teamId, String question, int points, long streamed, long expires,
                            String[] answers, int correct, boolean withImages) {
        Entry e = newEntry("TriviaQuestion", "tq", eventId, teamId, "everyone", streamed);
        e.question = question; e.points = points; e.expiresAt = expires;
        for (int i = 0; i < answers.length; i++) {
            Answer a = new Answer();
            a.id = next("a");
            a.text = answers[i];
            a.correct = i == correct;
            a.image = withImages ? base + "/media/" + a.id + ".png" : null;
            e.answers.add(a);
        }
        return e;
    }

    private Entry addChallenge(String eventId, String teamId, String text, String identifier, int points, long streamed, long expires) {
        Entry e = newEntry("FanChallenge", "fc", eventId, teamId, "everyone", streamed);
        e.content = text; e.identifier = identifier; e.points = points; e.expiresAt = expires;
        return e;
    }

    private Entry addResponse(Entry challenge, String author, String content, String image, String video, long at) {
        Entry e = newEntry("FanChallengeResponse", "fcr", challenge.eventId, challenge.teamId, "everyone", at);
        e.authorId = author; e.content = content; e.imageUrl = image; e.videoUrl = video;
        e.challengeId = challenge.payloadId; e.points = challenge.points;
        return e;
    }

    private void vote(Entry e, String userId, int direction) {
        Map<String, Integer> byUser = votes.computeIfAbsent(e.id, k -> new HashMap<>());
        if (direction == 0) byUser.remove(userId);
        else byUser.put(userId, direction);
    }

    private void answer(Entry trivia, String userId, String answerId) {
        triviaAnswers.computeIfAbsent(trivia.payloadId, k -> new HashMap<>()).put(userId, answerId);
    }

    private Comment addComment(Entry e, String userId, String content, long at) {
        Comment c = new Comment();
        c.id = next("c"); c.entryId = e.id; c.userId = userId; c.content = content; c.createdAt = at;
        comments.add(c);
        if (e.authorId != null && !e.authorId.equals(userId)) {
            Note n = new Note();
            n.id = next("n"); n.recipientId = e.authorId; n.eventId = e.eventId; n.entryId = e.id; n.actorId = userId;
            n.message = users.get(userId).first + " commented on your post";
            n.createdAt = at; n.updatedAt = at;
            notes.add(n);
        }
        return c;
    }

    /*                            */
    /*   Derived values           */
    /*                            */
    private boolean areFriends(String a, String b) {
        return friendships.contains(a + "|" + b);
    }

    private Entry findEntry(String type, String id, boolean byPayload) {
        for (Entry e : entries) {
            if ((type == null || e.type.equals(type)) && (byPayload ? e.payloadId : e.id).equals(id)) return e;
        }
        return null;
    }

    private Entry responseTo(Entry challenge, String userId) {
        for (Entry e : entries) {
            if (challenge.payloadId.equals(e.challengeId) && e.authorId.equals(userId)) return e;
        }
        return null;
    }

    private Answer chosen(Entry trivia, String userId) {
        String id = triviaAnswers.getOrDefault(trivia.payloadId, Collections.emptyMap()).get(userId);
        for (Answer a : trivia.answers) if (a.id.equals(id)) return a;
        return null;
    }

    /** Net votes from others on an entry: +1 per like, -1 per dislike. */
    private int netVotes(Entry e) {
        int net = 0;
        for (Map.Entry<String, Integer> v : votes.getOrDefault(e.id, Collections.emptyMap()).entrySet()) {
            if (!v.getKey().equals(e.authorId)) net += v.getValue() * VOTE_POINTS;
        }
        return net;
    }

    /** The points ledger, per kind in KINDS order, summed over all events or one (eventId non-null). */
    private int[] points(String userId, String eventId) {
        int[] p = new int[KINDS.length];
        for (String c : checkIns) {
            if (c.equals(userId + "|" + eventId) || (eventId == null && c.startsWith(userId + "|"))) p[0] += CHECK_IN_POINTS;
        }
        for (Entry e : entries) {
            if (eventId != null && !eventId.equals(e.eventId)) continue;
            boolean own = userId.equals(e.authorId);
            if (own && e.type.equals("Message")) p[1] += POST_POINTS;
            if (own && e.type.equals("FanChallengeResponse")) p[3] += e.points;
            Answer a = e.type.equals("TriviaQuestion") ? chosen(e, userId) : null;
            if (a != null && a.correct) p[2] += e.points;
            for (Map.Entry<String, Integer> v : votes.getOrDefault(e.id, Collections.emptyMap()).entrySet()) {
                boolean mine = v.getKey().equals(userId);
                if (mine) p[v.getValue() > 0 ? 4 : 5] += VOTE_POINTS;
                if (own && !mine) p[v.getValue() > 0 ? 6 : 7] += v.getValue() * VOTE_POINTS;
            }
        }
        return p;
    }

    private int total(String userId, String eventId) {
        int sum = 0;
        for (int n : points(userId, eventId)) sum += n;
        return sum;
    }

    /** Users checked in at the event, by event points, highest first. */
    private List<User> ranking(final String eventId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (checkIns.contains(u.id + "|" + eventId)) list.add(u);
        final Map<String, Integer> totals = new HashMap<>();
        for (User u : list) totals.put(u.id, total(u.id, eventId));
        list.sort(Comparator.comparing((User u) -> -totals.get(u.id)).thenComparing(u -> u.id));
        return list;
    }

    private boolean isLive(Event e, long now) {
        return e.startsAt <= now && now <= e.endsAt;
    }

    private String orderStatus(Order o, long now) {
        if (o.finalStatus != null) return o.finalStatus;
        return ORDER_STEPS[(int) Math.min(ORDER_STEPS.length - 1, (now - o.createdAt) / ORDER_STEP_MS)];
    }

    /*                            */
    /*   JSON                     */
    /*                            */
    private String date(long ms) {
        return dateFormat.format(new java.util.Date(ms));
    }

    private JSONObject userJson(User u, boolean own) throws Exception {
        JSONObject j = new JSONObject();
        j.put("id", u.id);
        j.put("first_name", u.first);
        j.put("last_name", u.last);
        j.put("verified_voice_team_id", u.verifiedTeam);
        j.put("city", u.city);
        j.put("profile_photo", u.photo);
        j.put("show_facebook_profile", u.showFb);
        if (own || u.showFb) j.put("facebook_profile_id", u.fbId);
        if (own) j.put("email", u.email);
        return j;
    }

    private JSONObject teamJson(Team t) throws Exception {
        JSONArray urls = new JSONArray();
        for (String[] link : t.urls) urls.put(new JSONObject().put("label", link[0]).put("url", link[1]));
        return new JSONObject().put("id", t.id).put("name", t.name).put("nickname", t.nickname)
                .put("abbreviation", t.abbr).put("logo", t.logo).put("team_urls", urls);
    }

    private JSONObject eventJson(Event e) throws Exception {
        Venue v = e.venue;
        JSONObject location = new JSONObject().put("id", v.id).put("name", v.name).put("latitude", v.lat)
                .put("longitude", v.lon).put("radius", v.radius).put("entry_image_url", v.entryImage)
                .put("exit_image_url", v.exitImage);
        return new JSONObject().put("id", e.id).put("name", e.name).put("location", location)
                .put("home_team", teamJson(e.home)).put("away_team", teamJson(e.away))
                .put("starts_at", date(e.startsAt)).put("ends_at", date(e.endsAt)).put("has_store", e.hasStore);
    }

    /** An entry as the caller sees it (caller may be null): counts and entry_action are computed. */
    private JSONObject entryJson(Entry e, String caller) throws Exception {
        Map<String, Integer> entryVotes = votes.getOrDefault(e.id, Collections.emptyMap());
        int up = 0, down = 0;
        for (int d : entryVotes.values()) if (d > 0) up++; else down++;
        int commentCount = 0;
        for (Comment c : comments) if (c.entryId.equals(e.id)) commentCount++;
        JSONObject j = new JSONObject();
        j.put("id", e.id);
        j.put("streamable_type", e.type);
        j.put("stream_scope", e.scope);
        j.put("event_id", e.eventId);
        j.put("team_id", e.teamId);
        j.put("created_at", date(e.createdAt));
        j.put("streamed_at", date(e.streamedAt));
        if (e.expiresAt > 0) j.put("expires_at", date(e.expiresAt));
        j.put("comments_count", commentCount);
        j.put("votes_for", up);
        j.put("votes_against", down);
        JSONObject action = new JSONObject();
        if (caller != null && entryVotes.containsKey(caller)) action.put("vote", new JSONObject().put("direction", entryVotes.get(caller)));
        else if (caller != null) action.put("vote", new JSONObject().put("direction", 0));
        if (e.type.equals("Message")) {
            j.put("points_available", 0);
            j.put("points_earned", POST_POINTS + netVotes(e));
            j.put("message", new JSONObject().put("id", e.payloadId).put("content", e.content).put("image_url", e.imageUrl)
                    .put("video_url", e.videoUrl).put("fan", userJson(users.get(e.authorId), false)));
        } else if (e.type.equals("FanChallengeResponse")) {
            j.put("points_available", 0);
            j.put("points_earned", e.points + netVotes(e));
            j.put("fan_challenge_response", new JSONObject().put("id", e.payloadId).put("fan_challenge_id", e.challengeId)
                    .put("content", e.content).put("image_url", e.imageUrl).put("video_url", e.videoUrl)
                    .put("points_earned", e.points).put("fan", userJson(users.get(e.authorId), false)));
        } else if (e.type.equals("TriviaQuestion")) {
            int correct = 0, incorrect = 0;
            for (String a : triviaAnswers.getOrDefault(e.payloadId, Collections.emptyMap()).keySet()) {
                if (chosen(e, a).correct) correct++; else incorrect++;
            }
            JSONArray answers = new JSONArray();
            for (Answer a : e.answers) {
                answers.put(new JSONObject().put("id", a.id).put("answer", a.text).put("correct_answer", a.correct).put("answer_image", a.image));
            }
            Answer mine = caller == null ? null : chosen(e, caller);
            j.put("points_available", e.points);
            j.put("points_earned", mine != null && mine.correct ? e.points : 0);
            j.put("trivia_question", new JSONObject().put("id", e.payloadId).put("question", e.question).put("trivia_answers", answers)
                    .put("correct_answer_count", correct).put("incorrect_answer_count", incorrect).put("points", e.points));
            action.remove("vote");
            if (mine != null) action.put("trivia_answer", new JSONObject().put("id", mine.id));
        } else {
            Entry response = caller == null ? null : responseTo(e, caller);
            j.put("points_available", e.points);
            j.put("points_earned", response != null ? response.points : 0);
            j.put("fan_challenge", new JSONObject().put("id", e.payloadId).put("challenge", e.content).put("team_id", e.teamId)
                    .put("points", e.points).put("challenge_identifier", e.identifier));
            action.remove("vote");
            if (response != null) {
                action.put("fan_challenge", new JSONObject().put("fan_challenge_response_id", response.payloadId)
                        .put("fan_challenge_response_entry_id", response.id));
            }
        }
        j.put("entry_action", action);
        return j;
    }

    private JSONObject commentJson(Comment c) throws Exception {
        return new JSONObject().put("id", c.id).put("entry_id", c.entryId).put("created_at", date(c.createdAt))
                .put("content", c.content).put("fan", userJson(users.get(c.userId), false));
    }

    private JSONObject noteJson(Note n) throws Exception {
        return new JSONObject().put("id", n.id).put("notification_type", "comment").put("entry_id", n.entryId)
                .put("event_id", n.eventId).put("message", n.message).put("fan", userJson(users.get(n.actorId), false))
                .put("created_at", date(n.createdAt)).put("recorded_at", date(n.createdAt)).put("updated_at", date(n.updatedAt))
                .put("read_at", n.readAt > 0 ? date(n.readAt) : JSONObject.NULL);
    }

    private JSONObject pointsJson(String userId, String eventId) throws Exception {
        int[] p = points(userId, eventId);
        JSONObject breakdown = new JSONObject();
        int sum = 0;
        for (int i = 0; i < KINDS.length; i++) {
            breakdown.put(KINDS[i], p[i]);
            sum += p[i];
        }
        return new JSONObject().put("total_points", sum).put("breakdown", breakdown);
    }

    private JSONObject productJson(Product p) throws Exception {
        return new JSONObject().put("id", p.id).put("name", p.name).put("description", p.description)
                .put("price", p.price).put("available", p.available).put("photo_url", p.photo);
    }

    private JSONObject orderJson(Order o, long now) throws Exception {
        return new JSONObject().put("id", o.id).put("event_id", o.eventId).put("status", orderStatus(o, now))
                .put("order_number", o.number).put("payment_token", o.token).put("fan_id", o.fanId).put("name", o.name)
                .put("section", o.section).put("row", o.row).put("seat", o.seat).put("total", o.total)
                .put("products", o.items).put("created_at", date(o.createdAt));
    }

    /*                            */
    /*   HTTP                     */
    /*                            */
    static class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    private static Reply ok(Object data) throws Exception {
        return new Reply(200, new JSONObject().put("data", data));
    }

    /** POST clients parse any status, so a refusal is always {"data":{"message":...}}. */
    private static Reply fail(int status, String message) throws Exception {
        return new Reply(status, new JSONObject().put("data", new JSONObject().put("message", message)));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/media/")) {
                send(ex, 200, "image/png", png(path.hashCode() & 0xffffff));
            } else if (path.startsWith("/s3/") && !path.contains("..")) {
                // Uploaded media: what the S3 stand-in stored under <java.io.tmpdir>/s3/<bucket>/<key>.
                File stored = new File(System.getProperty("java.io.tmpdir"), path.substring(1));
                boolean found = stored.isFile();
                send(ex, found ? 200 : 404, "application/octet-stream", found ? Files.readAllBytes(stored.toPath()) : new byte[0]);
            } else if (path.startsWith("/pages/")) {
                String name = path.substring(7).replace(".html", "").replace('-', ' ');
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>"
                        + "<body><h1>" + name + "</h1><p>A page of the team's site, served by the local API.</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                Reply reply;
                synchronized (this) {
                    reply = api(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(),
                            ex.getRequestHeaders().getFirst("Authorization"), body);
                }
                send(ex, reply.status, "application/json; charset=utf-8", reply.body.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8", ("{\"data\":{\"message\":\"Server error\"}}").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** A 32x32 PNG of one colour, so every media URL loads a real image. */
    static byte[] png(int rgb) throws IOException {
        int size = 32, stride = 1 + size * 3;
        byte[] rows = new byte[size * stride];
        for (int i = 0; i < rows.length; i++) {
            int column = i % stride;
            if (column > 0) rows[i] = (byte) (rgb >> (16 - 8 * ((column - 1) % 3)));
        }
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(deflated)) {
            z.write(rows);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", deflated.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        d.writeInt(data.length);
        d.write(name);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** "filter=event_id::ev1" gives {event_id=ev1}; ids arrive unencoded. */
    private static Map<String, String> filters(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            if (!pair.startsWith("filter=")) continue;
            for (String f : pair.substring(7).split(",")) {
                int i = f.indexOf("::");
                if (i > 0) map.put(f.substring(0, i), f.substring(i + 2));
            }
        }
        return map;
    }

    private static JSONObject parse(String body) {
        try {
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    private Reply api(String method, String path, String query, String authorization, String body) throws Exception {
        if (!path.startsWith("/api/v1/")) return fail(404, "Not found");
        String[] s = path.substring(8).split("/");
        int n = s.length;
        long now = System.currentTimeMillis();
        String caller = null;
        if (authorization != null && authorization.contains("token=")) {
            caller = sessions.get(authorization.substring(authorization.indexOf("token=") + 6).replace("\"", "").trim());
        }
        Map<String, String> filter = filters(query);
        JSONObject json = parse(body);
        if (json == null) return fail(400, "The body is not valid JSON");
        boolean get = method.equals("GET"), post = method.equals("POST"), put = method.equals("PUT");
        String first = s[0];

        if (first.equals("sessions") && n == 1 && post) {
            // The Facebook token can't be verified here: any token signs in the primary user.
            String oauth = text(json, "oauth_access_token");
            if (oauth == null || oauth.isEmpty()) return fail(422, "oauth_access_token is required");
            String token = java.util.UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, PRIMARY);
            return ok(new JSONObject().put("token", token).put("user_id", PRIMARY));
        }
        if (first.equals("events") && n == 1 && get) {
            List<Event> list = new ArrayList<>();
            for (Event e : events.values()) if (e.endsAt >= now) list.add(e);
            list.sort(Comparator.comparingLong(e -> e.startsAt));
            JSONArray data = new JSONArray();
            for (Event e : list) data.put(eventJson(e));
            return ok(data);
        }
        if (first.equals("fans") && n >= 2) {
            User fan = users.get(s[1]);
            if (fan == null) return fail(404, "Fan not found");
            if (n == 2 && get) return ok(userJson(fan, false));
            if (n == 3 && s[2].equals("points") && get) return ok(pointsJson(fan.id, filter.get("event_id")));
        }
        if (first.equals("events") && n >= 2) {
            Event event = events.get(s[1]);
            if (event == null) return fail(404, "Event not found");
            if (n == 2 && get) return ok(eventJson(event));
            String what = s[2];
            if (n == 3 && what.equals("entries") && get) return listEntries(event, caller, filter, now);
            if (n == 3 && what.equals("fan_challenges") && get) {
                List<Entry> list = new ArrayList<>();
                for (Entry e : entries) if (e.type.equals("FanChallenge") && e.eventId.equals(event.id)) list.add(e);
                list.sort(Comparator.comparingLong((Entry e) -> -e.streamedAt));
                JSONArray data = new JSONArray();
                for (Entry e : list) data.put(entryJson(e, caller));
                return ok(data);
            }
            if (n == 3 && what.equals("superfans") && get) {
                JSONArray data = new JSONArray();
                for (User u : ranking(event.id)) {
                    data.put(new JSONObject().put("id", u.id).put("name", u.first + " " + u.last)
                            .put("profile_photo", u.photo).put("points", total(u.id, event.id)));
                }
                return ok(data);
            }
        }
        if (first.equals("entries") && n == 2 && get) {
            Entry e = findEntry(null, s[1], false);
            if (e == null || e.type.equals("FanChallenge")) return fail(404, "Entry not found");
            return ok(entryJson(e, caller));
        }
        if (first.equals("entries") && n == 3 && s[2].equals("comments") && get) {
            Entry e = findEntry(null, s[1], false);
            if (e == null) return fail(404, "Entry not found");
            List<Comment> list = new ArrayList<>();
            for (Comment c : comments) if (c.entryId.equals(e.id)) list.add(c);
            list.sort(Comparator.comparingLong((Comment c) -> -c.createdAt));
            JSONArray data = new JSONArray();
            for (Comment c : list) data.put(commentJson(c));
            return ok(data);
        }

        // Everything below acts for a signed-in caller.
        boolean known = first.equals("profile") || first.equals("events") || first.equals("entries")
                || first.equals("trivia_questions") || first.equals("fan_challenges")
                || first.equals("notifications") || first.equals("credentials");
        if (!known) return fail(404, "Not found");
        if (caller == null) return fail(401, "You need to sign in");
        User me = users.get(caller);

        if (first.equals("profile") && n == 1 && get) return ok(userJson(me, true));
        if (first.equals("profile") && n == 1 && put) {
            if (json.has("first_name")) me.first = json.optString("first_name");
            if (json.has("last_name")) me.last = json.optString("last_name");
            if (json.has("city")) me.city = json.optString("city");
            if (json.has("email")) me.email = json.optString("email");
            String photo = text(json, "profile_photo");
            if (photo != null && !photo.isEmpty() && !photo.equals("null")) me.photo = photo;
            if (json.has("show_facebook_profile")) me.showFb = json.optBoolean("show_facebook_profile");
            String fbId = text(json, "facebook_profile_id");
            if (fbId != null && !fbId.isEmpty()) me.fbId = fbId;
            return ok(userJson(me, true));
        }
        if (first.equals("profile") && n == 2 && s[1].equals("friends") && get) {
            String eventId = filter.get("event_id");
            JSONArray data = new JSONArray();
            for (User u : users.values()) {
                if (!areFriends(caller, u.id) || (eventId != null && !checkIns.contains(u.id + "|" + eventId))) continue;
                data.put(new JSONObject().put("id", u.id).put("name", u.first + " " + u.last)
                        .put("points", total(u.id, eventId)).put("profile_photo", u.photo));
            }
            return ok(data);
        }
        if (first.equals("credentials") && n == 1 && post) {
            // Temporary keys for the S3 stand-in, one set per session.
            return ok(new JSONObject().put("session_token", "local-session-" + caller + "-" + Math.abs(authorization.hashCode()))
                    .put("access_key_id", "LOCALKEY" + caller.toUpperCase(Locale.US))
                    .put("secret_access_key", "local-secret-" + caller).put("s3_bucket_name", "daldalor-media"));
        }
        if (first.equals("events") && n >= 3) {
            Event event = events.get(s[1]);
            String what = s[2];
            if (n == 3 && what.equals("check_in") && post) {
                if (!isLive(event, now)) return fail(422, "You can only check in while the event is live");
                checkIns.add(caller + "|" + event.id);
                return ok(new JSONObject().put("checked_in", true).put("event_id", event.id).put("points", total(caller, event.id)));
            }
            if (n == 3 && what.equals("products") && get) {
                JSONArray list = new JSONArray();
                for (Product p : products) if (event.hasStore && p.eventId.equals(event.id)) list.put(productJson(p));
                return ok(new JSONObject().put("products", list));
            }
            if (n == 3 && what.equals("orders") && post) return createOrder(event, me, json, now);
            if (n == 4 && what.equals("orders") && get) {
                Order o = null;
                try {
                    o = orders.get(Integer.parseInt(s[3]));
                } catch (NumberFormatException e) {
                    // not an order id
                }
                if (o == null || !o.eventId.equals(event.id) || !o.fanId.equals(caller)) return fail(404, "Order not found");
                return ok(orderJson(o, now));
            }
        }
        if (first.equals("entries") && n == 1 && post) return createMessage(caller, json, now);
        if (first.equals("entries") && n == 3 && post) {
            Entry e = findEntry(null, s[1], false);
            if (e == null || e.type.equals("FanChallenge")) return fail(404, "Entry not found");
            if (s[2].equals("votes")) {
                if (!e.type.equals("Message") && !e.type.equals("FanChallengeResponse")) return fail(422, "This entry takes no votes");
                int direction = json.optInt("direction", 99);
                if (direction < -1 || direction > 1) return fail(422, "direction must be 1, 0 or -1");
                vote(e, caller, direction);
                return ok(entryJson(e, caller));
            }
            if (s[2].equals("comments")) {
                String content = text(json, "content");
                if (content == null || content.trim().isEmpty()) return fail(422, "Your comment cannot be empty");
                return ok(commentJson(addComment(e, caller, content, now)));
            }
        }
        if (first.equals("trivia_questions") && n == 3 && s[2].equals("trivia_answers") && post) {
            Entry trivia = findEntry("TriviaQuestion", s[1], true);
            if (trivia == null) return fail(404, "Trivia question not found");
            if (chosen(trivia, caller) != null) return fail(422, "You already answered this question");
            if (now < trivia.streamedAt || now > trivia.expiresAt) return fail(422, "This question is closed");
            String answerId = text(json, "id");
            for (Answer a : trivia.answers) {
                if (a.id.equals(answerId)) {
                    answer(trivia, caller, answerId);
                    return ok(entryJson(trivia, caller));
                }
            }
            return fail(422, "That answer does not belong to this question");
        }
        if (first.equals("fan_challenges") && n == 1 && post) {
            Entry challenge = findEntry("FanChallenge", text(json, "fan_challenge_id") + "", true);
            if (challenge == null) return fail(404, "Fan challenge not found");
            // CreatePostActivity shows its own toast for exactly this text.
            if (responseTo(challenge, caller) != null) return fail(422, "Fan Challenge already accepted");
            if (now < challenge.streamedAt || now > challenge.expiresAt) return fail(422, "This fan challenge is closed");
            String content = text(json, "content");
            Entry e = addResponse(challenge, caller, content == null ? "" : content, text(json, "image_url"), text(json, "video_url"), now);
            return ok(entryJson(e, caller));
        }
        if (first.equals("notifications") && n == 1 && get) {
            String eventId = filter.get("event_id");
            List<Note> list = new ArrayList<>();
            for (Note note : notes) {
                if (note.recipientId.equals(caller) && (eventId == null || eventId.equals(note.eventId))) list.add(note);
            }
            list.sort(Comparator.comparingLong((Note note) -> -note.createdAt));
            JSONArray data = new JSONArray();
            for (Note note : list) data.put(noteJson(note));
            return ok(data);
        }
        if (first.equals("notifications") && n == 2 && put) {
            for (Note note : notes) {
                if (note.id.equals(s[1]) && note.recipientId.equals(caller)) {
                    long readAt = now;
                    String sent = text(json, "read_at");
                    try {
                        if (sent != null) readAt = dateFormat.parse(sent).getTime();
                    } catch (Exception e) {
                        // an unreadable date counts as now
                    }
                    note.readAt = readAt;
                    note.updatedAt = now;
                    return ok(noteJson(note));
                }
            }
            return fail(404, "Notification not found");
        }
        return fail(404, "Not found");
    }

    private Reply listEntries(Event event, String caller, Map<String, String> filter, long now) throws Exception {
        boolean friendsOnly = "friends".equals(filter.get("stream_scope"));
        List<Entry> list = new ArrayList<>();
        for (Entry e : entries) {
            if (!e.eventId.equals(event.id) || e.type.equals("FanChallenge") || e.streamedAt > now) continue;
            if (e.type.equals("TriviaQuestion") && now > e.expiresAt) continue;
            if (friendsOnly) {
                // Friends-only posts by the caller and the caller's friends.
                if (caller == null || !e.scope.equals("friends") || e.authorId == null) continue;
                if (!e.authorId.equals(caller) && !areFriends(caller, e.authorId)) continue;
            } else if (!e.scope.equals("everyone")) {
                continue;
            }
            list.add(e);
        }
        list.sort(Comparator.comparingLong((Entry e) -> -e.createdAt));
        JSONArray data = new JSONArray();
        for (Entry e : list) data.put(entryJson(e, caller));
        return ok(data);
    }

    private Reply createMessage(String caller, JSONObject json, long now) throws Exception {
        Event event = events.get(text(json, "event_id") + "");
        if (event == null) return fail(422, "event_id is not a known event");
        if (!"Message".equals(text(json, "streamable_type"))) return fail(422, "Only Message entries can be posted here");
        String scope = json.has("stream_scope") ? text(json, "stream_scope") : "everyone";
        if (!"everyone".equals(scope) && !"friends".equals(scope)) return fail(422, "stream_scope must be everyone or friends");
        JSONObject message = json.optJSONObject("message");
        if (message == null) return fail(422, "message is required");
        String content = text(message, "content");
        String image = text(message, "image_url"), video = text(message, "video_url");
        if ((content == null || content.trim().isEmpty()) && image == null && video == null) return fail(422, "Your post cannot be empty");
        String teamId = text(json, "team_id");
        if (teamId != null && !teams.containsKey(teamId)) teamId = null;
        Entry e = addMessage(caller, event.id, teamId, scope, content == null ? "" : content, image, video, now);
        return ok(entryJson(e, caller));
    }

    /** An order without items or payment is still created, as cancelled, so the client can show it. */
    private Reply createOrder(Event event, User me, JSONObject json, long now) throws Exception {
        if (!event.hasStore) return fail(422, "This event has no store");
        Order o = new Order();
        o.id = orders.size() + 1;
        o.createdAt = now;
        o.eventId = event.id;
        o.fanId = me.id;
        o.number = String.format(Locale.US, "%s-%04d", event.id.toUpperCase(Locale.US), o.id);
        o.token = text(json, "payment_token");
        o.name = me.first + " " + me.last;
        o.section = text(json, "section");
        o.row = text(json, "row");
        o.seat = text(json, "seat");
        double total = 0;
        JSONArray lines = json.optJSONArray("products");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            int quantity = line == null ? 0 : line.optInt("quantity");
            Product product = null;
            for (Product p : products) if (line != null && p.id == line.optInt("product") && p.eventId.equals(event.id)) product = p;
            if (product == null || quantity <= 0) continue;
            double subTotal = quantity * Double.parseDouble(product.price);
            total += subTotal;
            o.items.put(new JSONObject().put("product", product.id).put("name", product.name).put("quantity", quantity)
                    .put("sub_total", String.format(Locale.US, "%.2f", subTotal)));
        }
        o.total = String.format(Locale.US, "%.2f", total);
        if (o.items.length() == 0) o.finalStatus = "cancelled order";
        else if (o.token == null || o.token.isEmpty()) o.finalStatus = "cancelled transaction";
        orders.put(o.id, o);
        return ok(orderJson(o, now));
    }
}
