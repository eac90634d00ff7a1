/*
 * Tests the forum sign-in flow. Guests pressing the action button are sent to sign-in, and the
 * sign-in screen checks its fields and the server's answer and stores the user. A signed-in user
 * can post a topic that then shows in the reloaded list, and a new ForumManager signs the
 * remembered user in again.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.core.api.ForumManager;
import app.core.data.forum.ForumModule;

public class SignInTest extends ForumTestBase {

    public ForumTopicFragment openGeneral(MainActivity activity) {
        tapForum(activity, "General");
        return child(activity, ForumTopicFragment.class);
    }

    @Test
    public void guestsAreSentToSignInThenToTheNewTopicScreen() {
        // As a guest, the action button starts ForumSignInActivity, read here from the
        // application's record of started activities.
        openGeneral(launch()).actionButton.performClick();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(1L, signIn.getLongExtra("ARG_MODULE_ID", 0));

        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        // Once the user is signed in, the same button starts ForumNewTopicActivity for a result,
        // carrying the opened forum's id as a string.
        openGeneral(activity).actionButton.performClick();
        ShadowActivity.IntentForResult newTopic = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ForumNewTopicActivity.class.getName(), newTopic.intent.getComponent().getClassName());
        assertEquals("1", newTopic.intent.getStringExtra("ARG_FORUM_ID"));
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordsAndRemembersTheUser() {
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class,
                new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L)).setup().get();
        activity.fields[0].setText("alice");
        activity.findViewById(R.id.submit).performClick();
        // The empty-password check runs before any request, so its toast is there at once; the
        // wrong-password toast below comes back from the server and must be waited for.
        assertEquals("Password is empty", ShadowToast.getTextOfLatestToast());
        activity.fields[1].setText("wrong");
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> "Incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        activity.fields[1].setText("alice-pw");
        activity.findViewById(R.id.submit).performClick();
        waitFor(activity::isFinishing);
        ForumModule module = app.forumManager.getModule(1);
        assertTrue(module.isSignedIn());
        assertEquals("alice", app.credentialStore.getUserName(module));
    }

    @Test
    public void aPostedTopicAppearsAtTheTopOfTheReloadedList() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        ForumTopicFragment fragment = openGeneral(activity);
        fragment.actionButton.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        ForumNewTopicActivity newTopic = Robolectric.buildActivity(ForumNewTopicActivity.class, request.intent).setup().get();
        // fields[1] is the body and fields[0] the subject; an empty subject is refused on the
        // device, and the toast is checked at once.
        newTopic.fields[1].setText("Anyone up for a picnic?");
        newTopic.findViewById(R.id.submit).performClick();
        assertEquals("Subject is empty", ShadowToast.getTextOfLatestToast());
        newTopic.fields[0].setText("Picnic on Sunday");
        newTopic.findViewById(R.id.submit).performClick();
        waitFor(newTopic::isFinishing);
        assertEquals(1, shadowOf(newTopic).getResultCode());

        // Result code 1, as set by the new-topic screen, is handed back to MainActivity with the
        // same request intent to start the reload.
        shadowOf(activity).receiveResult(request.intent, 1, null);
        waitFor(() -> loaded(fragment) && titles(fragment).contains("Picnic on Sunday"));
        // The test expects two rows ahead of the new topic: the announcement and pinned rows that
        // browse lists first.
        assertEquals("Picnic on Sunday", titles(fragment).get(2));
    }

    @Test
    public void aNewStartSignsTheRememberedUserIn() {
        signIn("alice", "alice-pw");
        // A new ForumManager starts without the earlier in-memory session, so the session checked
        // below must come from the stored credentials.
        app.forumManager = new ForumManager(app);
        openSection(launch(), R.id.menu_section_timeline);
        assertTrue(app.forumManager.hasSession());
        assertTrue(app.forumManager.getModule(1).isSignedIn());
    }
}
