package app.core.data.forum;

import java.util.Date;

public class TopicInfo {
    public String topicId;
    public String forumId;
    public String title;
    public String shortContent;
    public String authorId;
    public String authorName;
    public String authorDisplayName;
    public String iconUrl;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public Date postTime;
    public Date lastReplyTime;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public boolean isSubscribed;
    public boolean hasNew;
    public boolean isHot;
    public boolean isApproved;
    public boolean canClose;
    public boolean canDelete;
    public boolean canStick;
    public boolean canApprove;
    public boolean canRename;
}
