/*
 * Drives the long-press menu of the timeline's topic list through the app and the test server.
 * Helpers open the menu on the first topic, read its entries as text, and pick one by string
 * resource. The tests cover subscribing and unsubscribing as a signed-in user, the toast for a
 * refusal, no toast when the refusal comes after the activity is destroyed, and a guest's menu
 * with sharing but without subscribe.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuTest extends ForumTestBase {

    /**
     * Long-presses the list's first topic, below the spacer header, and returns the menu's dialog.
     */
    public static AlertDialog longPressFirst(ForumTopicFragment fragment) {
        ListView list = fragment.listView;
        list.showContextMenuForChild(fragment.getVisibleChildAt(1));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each entry's toString, so titles can be compared against getString of a resource.
            items.add(adapter.getItem(i).toString());
        }
        return items;
    }

    public static void choose(AlertDialog dialog, int titleRes) {
        // Finds the entry by its displayed text, so choose works whatever order the menu uses.
        int index = items(dialog).indexOf(dialog.getContext().getString(titleRes));
        dialog.getListView().performItemClick(null, index, index);
        waitFor(() -> true);
    }

    @Test
    public void subscribeAndUnsubscribeThePressedTopic() {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = openSection(launch(), R.id.menu_section_timeline);
        AlertDialog menu = longPressFirst(fragment);
        // The menu title is the pressed topic's title.
        assertEquals("Plans for the holidays", shadowOf(menu).getTitle().toString());
        choose(menu, R.string.toggle_subscribe);
        // The server must record topic 27 before the row's icon is checked.
        waitFor(() -> server.topicSubscriptions.get("1").contains("27"));
        assertEquals(View.VISIBLE, fragment.getVisibleChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());
        // The menu is opened afresh, and the same entry now unsubscribes, which hides the icon.
        choose(longPressFirst(fragment), R.string.toggle_subscribe);
        waitFor(() -> !server.topicSubscriptions.get("1").contains("27"));
        assertEquals(View.GONE, fragment.getVisibleChildAt(1).findViewById(R.id.subscribe_icon).getVisibility());
    }

    @Test
    public void aRefusedSubscribeShowsTheServerMessage() throws Exception {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = openSection(launch(), R.id.menu_section_timeline);
        // A restarted server knows no session, so it refuses the signed-in user.
        stopServer();
        startServer();
        choose(longPressFirst(fragment), R.string.toggle_subscribe);
        waitFor(() -> "Please sign in".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aRefusalThatArrivesAfterTheUserLeftIsDropped() throws Exception {
        signIn("alice", "alice-pw");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ForumTopicFragment fragment = openSection(controller.get(), R.id.menu_section_timeline);
        stopServer();
        startServer();
        // The held server answers only once the activity is gone.
        synchronized (server) {
            // The menu choice and the teardown both happen while the server is held, so the
            // destroy comes before any answer.
            choose(longPressFirst(fragment), R.string.toggle_subscribe);
            controller.pause().stop().destroy();
        }
        // Two seconds of wall time give the late refusal room to arrive; no toast may appear in
        // that time.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void guestsCannotSubscribeButShareThePressedTopic() {
        MainActivity activity = launch();
        ForumTopicFragment fragment = openSection(activity, R.id.menu_section_timeline);
        AlertDialog menu = longPressFirst(fragment);
        // Without a sign-in the menu has no subscribe entry at all.
        assertFalse(items(menu).contains(activity.getString(R.string.toggle_subscribe)));
        choose(menu, R.string.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Plans for the holidays", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared text ends with a blank line followed by the topic's address on the test
        // server.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttp://127.0.0.1:18741/forum/1/topic/27-plans-for-the-holidays"));
    }
}
