package app.core.data.forum;

/**
 * One row of a topic list: a forum (forumId, forumName, hasNew) or a topic.
 */
public class ForumItem extends TopicInfo {

    public enum ItemType {
        Forum, Topic
    }

    public ItemType type;
    public String forumName;
}
