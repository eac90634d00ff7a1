// Stand-in forum server for tests and the README start command: a small XML-RPC server
// (Apache XML-RPC's WebServer does the HTTP) answering the methods the app's ForumManager calls,
// from an in-memory forum loaded from forum-data.txt beside it.
package forumserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.webserver.WebServer;

public class ForumServer {
    record User(String id, String name, String password, String display, String icon) {}
    record Forum(String id, String parent, String name, String description, boolean subOnly) {}
    record Reply(String user, Date time) {}
    record Topic(String id, String forum, String author, String kind, boolean closed, boolean deleted, Date time,
            int views, int likes, String title, String content, List<Reply> replies) {}
    record Conv(String id, String author, Set<String> participants, Date time, String title) {}

    public final Map<String, Set<String>> topicSubscriptions = new ConcurrentHashMap<>();
    public volatile boolean guestSearch;
    private boolean supportsUnread;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final Map<String, Set<String>> forumSubscriptions = new HashMap<>(), reads = new HashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>();
    private WebServer web;

    public static ForumServer start(int port, File dataFile) throws Exception {
        ForumServer f = new ForumServer();
        f.load(dataFile);
        f.web = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        XmlRpcStreamServer server = f.web.getXmlRpcServer();
        server.setHandlerMapping(name -> f::call);
        server.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
                if (!(t instanceof XmlRpcException)) super.log(message, t);
            }
        });
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEnabledForExtensions(false);
        server.setConfig(config);
        f.web.start();
        return f;
    }

    public void stop() {
        web.shutdown();
    }

    private void load(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            switch (p[0]) {
                case "config" -> {
                    if (p[1].equals("guest_search")) guestSearch = Boolean.parseBoolean(p[2]);
                    else supportsUnread = Boolean.parseBoolean(p[2]);
                }
                case "user" -> users.put(p[1], new User(p[1], p[2], p[3], p[4], p[5]));
                case "forum" -> forums.put(p[1], new Forum(p[1], p[2], p[3], p[4], p[5].equals("1")));
                case "topic" -> topics.put(p[1], new Topic(p[1], p[2], p[3], p[4], p[5].contains("closed"),
                        p[5].contains("deleted"), date(p[6]), Integer.parseInt(p[7]), Integer.parseInt(p[8]),
                        p[9], p[10], new ArrayList<>()));
                case "reply" -> topics.get(p[1]).replies().add(new Reply(p[2], date(p[3])));
                case "subscribe" -> set(p[2].equals("topic") ? topicSubscriptions : forumSubscriptions, p[1]).add(p[3]);
                case "read" -> set(reads, p[1]).add(p[2]);
                case "conv" -> convs.add(new Conv(p[1], p[2], new LinkedHashSet<>(List.of(p[3].split(","))),
                        date(p[4]), p[5]));
                default -> throw new IOException("Bad line: " + line);
            }
        }
    }

    private static Date date(String s) {
        return Date.from(LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant());
    }

    private static Set<String> set(Map<String, Set<String>> map, String key) {
        return map.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
    }

    private synchronized Object call(XmlRpcRequest r) throws XmlRpcException {
        String m = r.getMethodName();
        User u = users.get(tokens.get(s(r, 0)));
        return switch (m) {
            case "get_config" -> map("guest_search", guestSearch, "supports_unread", supportsUnread);
            case "login" -> {
                User l = users.values().stream().filter(x -> x.name().equals(s(r, 1)) && x.password().equals(s(r, 2)))
                        .findFirst().orElseThrow(() -> new XmlRpcException("Incorrect user name or password"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, l.id());
                yield token;
            }
            case "get_account" -> u == null ? new HashMap<>()
                    : map("user_id", u.id(), "user_name", u.name(), "display_name", u.display());
            case "get_forums" -> forums.values().stream().map(f -> forum(f, u)).toArray();
            case "get_topics" -> {
                Forum f = forum(s(r, 1));
                String kind = s(r, 4).isEmpty() ? "N" : s(r, 4);
                yield page(r, 2, u, topics.values().stream()
                        .filter(t -> t.forum().equals(f.id()) && t.kind().equals(kind)));
            }
            case "get_subscribed_topics" -> {
                Set<String> subs = topicSubscriptions.getOrDefault(signedIn(u).id(), Set.of());
                yield page(r, 1, u, topics.values().stream().filter(t -> subs.contains(t.id())));
            }
            case "get_subscribed_forums" -> {
                Set<String> subs = forumSubscriptions.getOrDefault(signedIn(u).id(), Set.of());
                yield forums.values().stream().filter(f -> subs.contains(f.id())).map(f -> forum(f, u)).toArray();
            }
            case "get_participated_topics" -> {
                User p = user(s(r, 4), s(r, 3));
                yield page(r, 1, u, topics.values().stream().filter(t -> t.author().equals(p.id()) || replied(t, p)));
            }
            case "get_unread_topics" -> {
                signedIn(u);
                yield page(r, 1, u, topics.values().stream().filter(t -> !t.deleted() && unread(u, t)));
            }
            case "get_latest_topics" -> page(r, 1, u, topics.values().stream().filter(t -> !t.deleted()));
            case "get_user_topics" -> {
                User p = user(s(r, 2), s(r, 1));
                yield structs(u, topics.values().stream().filter(t -> t.author().equals(p.id())));
            }
            case "get_user_reply_topics" -> {
                User p = user(s(r, 2), s(r, 1));
                yield structs(u, topics.values().stream().filter(t -> replied(t, p)));
            }
            case "search_topics" -> {
                if (u == null && !guestSearch) throw new XmlRpcException("Please sign in to search");
                String q = s(r, 1).trim().toLowerCase(Locale.ROOT);
                if (q.isEmpty()) throw new XmlRpcException("Nothing to search for");
                yield page(r, 2, u, topics.values().stream().filter(t -> !t.deleted()
                        && (t.title() + "\n" + t.content()).toLowerCase(Locale.ROOT).contains(q)));
            }
            case "subscribe_topic", "unsubscribe_topic" -> {
                Set<String> subs = set(topicSubscriptions, signedIn(u).id());
                if (!topics.containsKey(s(r, 1))) throw new XmlRpcException("Topic not found");
                if (m.startsWith("sub")) subs.add(s(r, 1));
                else subs.remove(s(r, 1));
                yield Boolean.TRUE;
            }
            case "new_topic" -> {
                signedIn(u);
                Forum f = forum(s(r, 1));
                if (f.subOnly()) throw new XmlRpcException("This forum takes no topics");
                if (s(r, 2).isBlank()) throw new XmlRpcException("Subject is empty");
                String id = nextId(topics.keySet());
                topics.put(id, new Topic(id, f.id(), u.id(), "N", false, false, new Date(), 0, 0, s(r, 2), s(r, 3),
                        new ArrayList<>()));
                yield id;
            }
            case "get_conversations" -> {
                signedIn(u);
                long[] range = range(r, 1);
                yield convs.stream().filter(c -> c.participants().contains(u.id()))
                        .sorted((a, b) -> b.time().compareTo(a.time())).skip(range[0]).limit(range[1])
                        .map(this::conversation).toArray();
            }
            case "new_conversation" -> {
                signedIn(u);
                Object o = r.getParameterCount() > 1 ? r.getParameter(1) : null;
                Object[] names = o instanceof Object[] a ? a : o instanceof List<?> l ? l.toArray() : new Object[0];
                if (names.length == 0 || s(r, 2).isBlank()) {
                    throw new XmlRpcException("Recipients and subject are needed");
                }
                Set<String> ids = new LinkedHashSet<>(List.of(u.id()));
                for (Object n : names) {
                    ids.add(users.values().stream().filter(x -> x.name().equals(text(n))).findFirst()
                            .orElseThrow(() -> new XmlRpcException("Unknown user: " + text(n))).id());
                }
                String id = nextId(convs.stream().map(Conv::id).toList());
                convs.add(new Conv(id, u.id(), ids, new Date(), s(r, 2)));
                yield id;
            }
            default -> throw new XmlRpcException("Unknown method: " + m);
        };
    }

    private static String text(Object o) {
        return o instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : String.valueOf(o);
    }

    private static String s(XmlRpcRequest r, int i) {
        return i < r.getParameterCount() ? text(r.getParameter(i)) : "";
    }

    private static long[] range(XmlRpcRequest r, int i) throws XmlRpcException {
        try {
            int start = Integer.parseInt(s(r, i)), end = Integer.parseInt(s(r, i + 1));
            if (start >= 0 && end >= start) return new long[] {start, (long) end - start + 1};
        } catch (NumberFormatException ignored) {
        }
        throw new XmlRpcException("Bad range");
    }

    private static String nextId(Collection<String> ids) {
        return String.valueOf(ids.stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
    }

    private static User signedIn(User u) throws XmlRpcException {
        if (u == null) throw new XmlRpcException("Please sign in");
        return u;
    }

    private Forum forum(String id) throws XmlRpcException {
        Forum f = forums.get(id);
        if (f == null) throw new XmlRpcException("Forum not found");
        return f;
    }

    private User user(String id, String name) throws XmlRpcException {
        return users.values().stream().filter(x -> id.isEmpty() ? x.name().equals(name) : x.id().equals(id))
                .findFirst().orElseThrow(() -> new XmlRpcException("User not found"));
    }

    private static boolean replied(Topic t, User p) {
        return t.replies().stream().anyMatch(x -> x.user().equals(p.id()));
    }

    private static boolean has(Map<String, Set<String>> map, User u, String id) {
        return u != null && map.getOrDefault(u.id(), Set.of()).contains(id);
    }

    private boolean unread(User u, Topic t) {
        return u != null && !has(reads, u, t.id());
    }

    private static Date last(Topic t) {
        return t.replies().stream().map(Reply::time).max(Date::compareTo).orElse(t.time());
    }

    private Object[] page(XmlRpcRequest r, int i, User u, Stream<Topic> s) throws XmlRpcException {
        long[] range = range(r, i);
        return Arrays.stream(structs(u, s)).skip(range[0]).limit(range[1]).toArray();
    }

    private Object[] structs(User u, Stream<Topic> s) {
        return s.sorted((a, b) -> last(b).compareTo(last(a))).map(t -> topic(t, u)).toArray();
    }

    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private HashMap<String, Object> topic(Topic t, User u) {
        User a = users.get(t.author());
        String c = t.content();
        HashMap<String, Object> m = map("topic_id", t.id(), "forum_id", t.forum(), "title", t.title(),
                "author_id", a.id(), "author_name", a.name(), "short_content", c.substring(0, Math.min(100, c.length())),
                "reply_count", t.replies().size(), "view_count", t.views(), "like_count", t.likes(),
                "post_time", t.time(), "icon_url", a.icon(), "is_closed", t.closed(), "is_deleted", t.deleted(),
                "is_subscribed", has(topicSubscriptions, u, t.id()), "new_post", unread(u, t));
        if (!t.replies().isEmpty()) m.put("last_reply_time", last(t));
        return m;
    }

    private HashMap<String, Object> forum(Forum f, User u) {
        return map("forum_id", f.id(), "forum_name", f.name(), "description", f.description(), "parent_id", f.parent(),
                "sub_only", f.subOnly(), "is_subscribed", has(forumSubscriptions, u, f.id()), "new_post",
                topics.values().stream().anyMatch(t -> t.forum().equals(f.id()) && !t.deleted() && unread(u, t)));
    }

    private HashMap<String, Object> conversation(Conv c) {
        HashMap<String, Object> people = new HashMap<>();
        for (String id : c.participants()) {
            User p = users.get(id);
            people.put(p.name(), map("username", p.name().getBytes(StandardCharsets.UTF_8), "icon_url", p.icon()));
        }
        return map("conv_id", c.id(), "title", c.title(), "author", users.get(c.author()).name(),
                "last_update", c.time(), "participants", people);
    }
}
