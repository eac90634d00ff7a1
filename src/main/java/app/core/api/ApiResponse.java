package app.core.api;

import java.util.Locale;

import app.core.data.forum.ForumModule;

/**
 * Results of the forum API calls, and the web addresses of what they return.
 */
public class ApiResponse {

    public static class ActionResult {
        public boolean success;
        public String message;

        public ActionResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    public static class ApiResult<T> extends ActionResult {
        public T data;

        public ApiResult(boolean success, String message, T data) {
            super(success, message);
            this.data = data;
        }
    }

    /**
     * The topic's page on the module's site: the forum, then the topic (or announcement) id with the
     * title as a slug, e.g. http://host/forum/1/topic/12-hello-world.
     */
    public static String buildShareUrl(ForumModule module, String topicId, String title, String forumId, boolean isAnnouncement) {
        String slug = title == null ? "" : title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return module.url + "/forum/" + forumId + (isAnnouncement ? "/announcement/" : "/topic/") + topicId + "-" + slug;
    }
}
