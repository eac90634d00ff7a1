package app.core.config;

public class Constants {

    /**
     * The topic lists that ForumTopicFragment shows.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /**
     * The screens reported to the screen tracker.
     */
    public enum Screen {
        FeedArticleView
    }
}
