package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public List<ForumConversation> conversations;
}
