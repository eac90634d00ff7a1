package app.core.data.forum;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One forum site: its address and what its server returned.
 */
public class ForumModule {
    public final long id;
    public final String url;
    public Map<String, Object> config;
    /**
     * The account struct: user_id and user_name when signed in, empty for a guest.
     */
    public Map<String, Object> account;
    public List<ForumInfo> forums;
    public List<ForumInfo> subscribedForums;
    /**
     * Subscribed topics by page index, until clearSubscribedTopics.
     */
    public final Map<Integer, List<TopicInfo>> subscribedTopics = new ConcurrentHashMap<>();

    public ForumModule(long id, String url) {
        this.id = id;
        this.url = url;
    }

    public boolean isSignedIn() {
        return account != null && account.containsKey("user_id");
    }

    public boolean allowsGuestSearch() {
        return config != null && Boolean.TRUE.equals(config.get("guest_search"));
    }

    public boolean supportsUnread() {
        return config != null && Boolean.TRUE.equals(config.get("supports_unread"));
    }
}
