/*
 * A user-name and password form. Submit signs in and, only when the server accepts, loads the
 * module's account and stores the pair under that module before returning the result.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.text.InputType;

import com.global.one.world.news.R;

import app.core.api.ApiResponse;

/**
 * Signs in to the module's forum, loads the account and remembers the credentials.
 */
public class ForumSignInActivity extends ForumFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second field is the password in getFieldHints' order, so only it is masked.
        fields[1].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    @Override
    public int[] getFieldHints() {
        return new int[]{R.string.user_name, R.string.password};
    }

    @Override
    public int getSubmitText() {
        return R.string.sign_in;
    }

    @Override
    public ApiResponse.ActionResult submit(String[] values) throws Exception {
        ApiResponse.ActionResult result = appContext.forumManager.signIn(values[0], values[1]);
        // A refused sign-in is returned untouched, with nothing loaded or stored.
        if (result.success) {
            appContext.forumManager.loadAccount(moduleId);
            appContext.credentialStore.remember(appContext.forumManager.getModule(moduleId), values[0], values[1]);
        }
        return result;
    }
}
