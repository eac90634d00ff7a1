package com.wellaren.activity.forum;

import com.global.one.world.news.R;

import app.core.api.ApiResponse;

/**
 * Starts a private conversation with the recipients, given as user names separated by commas.
 */
public class ForumNewConversationActivity extends ForumFormActivity {

    @Override
    public int[] getFieldHints() {
        return new int[]{R.string.recipients, R.string.subject, R.string.message};
    }

    @Override
    public int getSubmitText() {
        return R.string.send;
    }

    @Override
    public ApiResponse.ActionResult submit(String[] values) {
        return appContext.forumManager.newConversation(moduleId, values[0].trim().split("\\s*,\\s*"), values[1], values[2]);
    }
}
