package app.core.api;

import android.content.Context;
import android.text.TextUtils;

import com.global.one.world.news.R;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;

/**
 * The forum API client. It speaks XML-RPC to the module's server (the forum_module_url setting),
 * sends the session token of the signed-in user first in every call ("" for a guest), and keeps
 * what the server returns in each ForumModule. Server refusals arrive as XML-RPC faults. Pages are
 * asked for by start and end index. Lists come back mutable.
 */
public class ForumManager {
    public final Context context;
    public final Map<Long, ForumModule> modules = new HashMap<>();
    public volatile String session;

    public ForumManager(Context context) {
        this.context = context;
    }

    public synchronized ForumModule getModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule(moduleId, context.getString(R.string.forum_module_url));
            modules.put(moduleId, module);
        }
        return module;
    }

    public ForumInfo getForum(long moduleId, String forumId) {
        for (ForumInfo forum : getModule(moduleId).forums) {
            if (forum.id.equals(forumId)) {
                return forum;
            }
        }
        return null;
    }

    /**
     * Loads the module's config and its forum list.
     */
    @SuppressWarnings("unchecked")
    public void loadConfig(long moduleId) throws XmlRpcException {
        ForumModule module = getModule(moduleId);
        module.config = (Map<String, Object>) call("get_config");
        module.forums = forums(call("get_forums"));
    }

    public boolean hasSession() {
        return session != null;
    }

    /**
     * Signs in with the user name and password. Without a user name, as for a guest with nothing
     * remembered, nothing is sent.
     */
    public ApiResponse.ActionResult signIn(String userName, String password) {
        if (TextUtils.isEmpty(userName)) {
            return new ApiResponse.ActionResult(false, null);
        }
        try {
            session = (String) call("login", userName, text(password));
            return new ApiResponse.ActionResult(true, null);
        } catch (XmlRpcException ex) {
            return new ApiResponse.ActionResult(false, ex.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public void loadAccount(long moduleId) throws XmlRpcException {
        getModule(moduleId).account = (Map<String, Object>) call("get_account");
    }

    /**
     * The forum's topics of one kind: "TOP" pinned, "ANN" announcements, "" the others.
     */
    public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws XmlRpcException {
        return topics(call("get_topics", text(forumId), page * pageSize, (page + 1) * pageSize - 1, mode));
    }

    /**
     * Served from the module's cache once a page is loaded, until clearSubscribedTopics.
     */
    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        Map<Integer, List<TopicInfo>> cache = getModule(moduleId).subscribedTopics;
        if (!cache.containsKey(page)) {
            cache.put(page, topics(call("get_subscribed_topics", page * pageSize, (page + 1) * pageSize - 1)));
        }
        return new ArrayList<>(cache.get(page));
    }

    public void clearSubscribedTopics(long moduleId) {
        getModule(moduleId).subscribedTopics.clear();
    }

    public void loadSubscribedForums(long moduleId) throws XmlRpcException {
        getModule(moduleId).subscribedForums = forums(call("get_subscribed_forums"));
    }

    public List<ForumInfo> getSubscribedForums(long moduleId) {
        return getModule(moduleId).subscribedForums;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws XmlRpcException {
        return topics(call("get_participated_topics", page * pageSize, (page + 1) * pageSize - 1, text(userName), text(userId)));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call("get_unread_topics", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws XmlRpcException {
        return topics(call("get_latest_topics", page * pageSize, (page + 1) * pageSize - 1));
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws XmlRpcException {
        return topics(call("search_topics", text(query), page * pageSize, (page + 1) * pageSize - 1));
    }

    public ApiResponse.ApiResult<List<TopicInfo>> getTopicsStartedBy(long moduleId, String userName, String userId) {
        return userTopics("get_user_topics", userName, userId);
    }

    public ApiResponse.ApiResult<List<TopicInfo>> getTopicsRepliedBy(long moduleId, String userName, String userId) {
        return userTopics("get_user_reply_topics", userName, userId);
    }

    public ApiResponse.ActionResult subscribeTopic(long moduleId, String topicId) {
        return action("subscribe_topic", topicId);
    }

    public ApiResponse.ActionResult unsubscribeTopic(long moduleId, String topicId) {
        return action("unsubscribe_topic", topicId);
    }

    public ApiResponse.ActionResult newTopic(long moduleId, String forumId, String subject, String body) {
        return action("new_topic", text(forumId), subject, body);
    }

    public ApiResponse.ActionResult newConversation(long moduleId, String[] recipients, String subject, String body) {
        return action("new_conversation", recipients, subject, body);
    }

    public ApiResponse.ApiResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) {
        try {
            ConversationPage conversationPage = new ConversationPage();
            conversationPage.conversations = new ArrayList<>();
            for (Object row : (Object[]) call("get_conversations", page * pageSize, (page + 1) * pageSize - 1)) {
                Map<?, ?> struct = (Map<?, ?>) row;
                ForumConversation conversation = new ForumConversation();
                conversation.id = (String) struct.get("conv_id");
                conversation.title = (String) struct.get("title");
                conversation.author = (String) struct.get("author");
                conversation.lastUpdate = (Date) struct.get("last_update");
                conversation.participants = new HashMap<>((Map<String, Object>) struct.get("participants"));
                conversationPage.conversations.add(conversation);
            }
            return new ApiResponse.ApiResult<>(true, null, conversationPage);
        } catch (XmlRpcException ex) {
            return new ApiResponse.ApiResult<>(false, ex.getMessage(), null);
        }
    }

    public ApiResponse.ApiResult<List<TopicInfo>> userTopics(String method, String userName, String userId) {
        try {
            return new ApiResponse.ApiResult<>(true, null, topics(call(method, text(userName), text(userId))));
        } catch (XmlRpcException ex) {
            return new ApiResponse.ApiResult<>(false, ex.getMessage(), null);
        }
    }

    public ApiResponse.ActionResult action(String method, Object... params) {
        try {
            call(method, params);
            return new ApiResponse.ActionResult(true, null);
        } catch (XmlRpcException ex) {
            return new ApiResponse.ActionResult(false, ex.getMessage());
        }
    }

    public Object call(String method, Object... params) throws XmlRpcException {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(context.getString(R.string.forum_module_url) + "/xmlrpc"));
        } catch (MalformedURLException ex) {
            throw new XmlRpcException(ex.getMessage(), ex);
        }
        config.setConnectionTimeout(10000);
        config.setReplyTimeout(30000);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        Object[] args = new Object[params.length + 1];
        args[0] = text(session);
        System.arraycopy(params, 0, args, 1, params.length);
        return client.execute(method, args);
    }

    /**
     * XML-RPC has no null: an absent text is sent empty.
     */
    public static String text(String value) {
        return value == null ? "" : value;
    }

    public static List<TopicInfo> topics(Object rows) {
        List<TopicInfo> topics = new ArrayList<>();
        for (Object row : (Object[]) rows) {
            Map<?, ?> struct = (Map<?, ?>) row;
            TopicInfo topic = new TopicInfo();
            topic.topicId = (String) struct.get("topic_id");
            topic.forumId = (String) struct.get("forum_id");
            topic.title = (String) struct.get("title");
            topic.shortContent = (String) struct.get("short_content");
            topic.authorId = (String) struct.get("author_id");
            topic.authorName = (String) struct.get("author_name");
            topic.iconUrl = (String) struct.get("icon_url");
            topic.replyCount = (Integer) struct.get("reply_count");
            topic.viewCount = (Integer) struct.get("view_count");
            topic.likeCount = (Integer) struct.get("like_count");
            topic.postTime = (Date) struct.get("post_time");
            topic.lastReplyTime = (Date) struct.get("last_reply_time");
            topic.isClosed = Boolean.TRUE.equals(struct.get("is_closed"));
            topic.isDeleted = Boolean.TRUE.equals(struct.get("is_deleted"));
            topic.isSubscribed = Boolean.TRUE.equals(struct.get("is_subscribed"));
            topic.hasNew = Boolean.TRUE.equals(struct.get("new_post"));
            topics.add(topic);
        }
        return topics;
    }

    public static List<ForumInfo> forums(Object rows) {
        List<ForumInfo> forums = new ArrayList<>();
        for (Object row : (Object[]) rows) {
            Map<?, ?> struct = (Map<?, ?>) row;
            ForumInfo forum = new ForumInfo();
            forum.id = (String) struct.get("forum_id");
            forum.name = (String) struct.get("forum_name");
            forum.parentId = (String) struct.get("parent_id");
            forum.subOnly = Boolean.TRUE.equals(struct.get("sub_only"));
            forum.hasNew = Boolean.TRUE.equals(struct.get("new_post"));
            forums.add(forum);
        }
        return forums;
    }
}
