package app.core.data.forum;

import java.util.Date;
import java.util.HashMap;

public class ForumConversation {
    public String id;
    public String title;
    /**
     * The user name of the author, a key of participants.
     */
    public String author;
    public Date lastUpdate;
    /**
     * Each participant's struct by user name: username (bytes) and icon_url.
     */
    public HashMap<String, Object> participants;
}
