/*
 * Tests the conversation section of MainActivity against the test server: paging and refresh of
 * the box, opening a conversation's address, sending one through the new-conversation form so it
 * shows at the top, the up arrow back to the module's forums, and a guest's refusal with the path
 * to sign-in. openBox switches section by menu item and returns the box fragment; text reads a
 * row's TextView.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ConversationBoxTest extends ForumTestBase {

    public static ForumConversationBoxFragment openBox(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_section_conversations);
        return child(activity, ForumConversationBoxFragment.class);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theBoxListsConversationsPageByPageAndRefreshes() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        ForumConversationBoxFragment box = openBox(activity);
        // The first page holds 20 conversations.
        assertEquals(20, box.adapter.getCount());
        // getChildAt counts only visible rows, so subtracting the first visible position turns
        // list position 1, alice's conversation, into a child index.
        View row = box.listView.getChildAt(1 - box.listView.getFirstVisiblePosition());
        assertEquals("alice", text(row, R.id.conversationauthor));
        assertEquals("Catching up", text(row, R.id.conversationtitle));
        assertFalse(text(row, R.id.conversationtime).isEmpty());
        View bobsRow = box.listView.getChildAt(2 - box.listView.getFirstVisiblePosition());
        assertEquals("bob", text(bobsRow, R.id.conversationauthor));
        // Bob's row has an avatar controller set, so his icon is loaded.
        assertNotNull(((SimpleDraweeView) bobsRow.findViewById(R.id.usericon)).getController());

        clickFooter(box.listView);
        waitFor(() -> box.page == 1 && loaded(box));
        // Page 1 adds 3, making 23, and the footer is gone once that page is in.
        assertEquals(23, box.adapter.getCount());
        assertEquals(0, box.listView.getFooterViewsCount());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // Refresh starts again at page 0 with 20 rows.
        waitFor(() -> box.page == 0 && loaded(box));
        assertEquals(20, box.adapter.getCount());
        // Scrolling near the end, two rows from the last, loads page 1 without a footer click.
        box.listView.setSelection(box.listView.getCount() - 2);
        waitFor(() -> box.page == 1 && loaded(box));
    }

    @Test
    public void tappingAConversationOpensItsAddress() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        click(openBox(activity).listView, 1);
        // The tapped conversation is kept in the session and its address is opened.
        assertEquals("23", app.forumSession.currentConversation.id);
        assertEquals("http://127.0.0.1:18741/conversation/23", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSentConversationAppearsAtTheTopAfterTheReload() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        ForumConversationBoxFragment box = openBox(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The form is started for a result with request code 8.
        assertEquals(8, request.requestCode);
        ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, request.intent).setup().get();
        form.fields[0].setText("zed");
        form.fields[1].setText("Lunch?");
        form.fields[2].setText("Free on Friday?");
        form.findViewById(R.id.submit).performClick();
        // An unknown recipient gets the server's message as a toast, and the form stays open for a
        // retry.
        waitFor(() -> "Unknown user: zed".equals(ShadowToast.getTextOfLatestToast()));
        form.fields[0].setText("bob");
        form.findViewById(R.id.submit).performClick();
        waitFor(form::isFinishing);

        // The form's result code, handed back to MainActivity, makes the box reload page 0, where
        // the new conversation comes first.
        shadowOf(activity).receiveResult(request.intent, shadowOf(form).getResultCode(), null);
        waitFor(() -> box.page == 0 && loaded(box));
        assertEquals("Lunch?", box.adapter.getItem(0).title);
    }

    @Test
    public void theUpArrowLeadsToTheModuleForumsAndOtherSectionsShowNone() {
        MainActivity activity = launch();
        Toolbar toolbar = find(activity, R.id.toolbar);
        openBox(activity);
        assertNotNull(toolbar.getNavigationIcon());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Home opens the module's forums, the browse list with forumId "-1", and removes the
        // arrow.
        assertEquals("-1", child(activity, ForumBrowseFragment.class).forumId);
        assertNull(toolbar.getNavigationIcon());
        openBox(activity);
        // Switching section from the box to forums also leaves no arrow.
        shadowOf(activity).clickMenuItem(R.id.menu_section_forums);
        child(activity, ForumBrowseFragment.class);
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void guestsSeeTheServerMessageAndAreSentToSignIn() {
        MainActivity activity = launch();
        ForumConversationBoxFragment box = openBox(activity);
        // A guest's load ends with the server's message as a toast and the empty view shown.
        assertEquals("Please sign in", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, box.emptyView.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // The sign-in start is read from the application's shadow, not the activity's, so it goes
        // through the application context.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSignInActivity.class.getName(), intent.getComponent().getClassName());
    }
}
