/*
 * A two-field form whose submit passes the module, the intent's forum and both values to the forum
 * manager and returns its result.
 */
package com.wellaren.activity.forum;

import com.global.one.world.news.R;

import app.core.api.ApiResponse;

/**
 * Posts a new topic to ARG_FORUM_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {

    @Override
    public int[] getFieldHints() {
        return new int[]{R.string.subject, R.string.body};
    }

    @Override
    public int getSubmitText() {
        return R.string.send;
    }

    @Override
    public ApiResponse.ActionResult submit(String[] values) {
        // values keeps the hint order, so [0] is the subject and [1] the body.
        return appContext.forumManager.newTopic(moduleId, getIntent().getStringExtra("ARG_FORUM_ID"), values[0], values[1]);
    }
}
