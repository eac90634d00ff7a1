/*
 * Drives navigation in MainActivity against the forum server. The tests go into sub-forums and a
 * topic list and back, check the theme colours of forum rows, open a subscribed forum, open a
 * topic's web address, and hide the toolbar and action button on scroll. Each test launches its
 * own MainActivity and reaches fragments through child, so every step waits for the previous load.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;

import java.util.Arrays;

import app.core.config.Constants;

public class NavigationTest extends ForumTestBase {

    @Test
    public void browsingGoesIntoSubForumsThenTopicsAndBackReturns() {
        MainActivity activity = launch();
        tapForum(activity, "Announcements");
        tapForum(activity, "Site news");
        ListView list = child(activity, ForumBrowseFragment.class).getView().findViewById(R.id.list);
        // Waiting for the exact rows keeps the test from tapping while the list still shows an
        // earlier forum's rows.
        waitFor(() -> rows(list).equals(Arrays.asList("Archive")));
        tapForum(activity, "Archive");
        assertEquals(Arrays.asList("Mobile app beta", "Spring update notes"), titles(child(activity, ForumTopicFragment.class)));
        activity.onBackPressed();
        // Back leaves Archive's topic list and returns to the browse fragment that listed Archive,
        // whose forum id the test expects to be "3".
        assertEquals("3", child(activity, ForumBrowseFragment.class).forumId);
    }

    @Test
    public void forumNamesTakeTheThemeTitleColourOverTheThemeBackground() {
        for (boolean dark : new boolean[]{true, false}) {
            // commit writes the setting synchronously, before the next launch reads the theme.
            app.settings().edit().putBoolean("dark_theme", dark).commit();
            ListView list = child(launch(), ForumBrowseFragment.class).getView().findViewById(R.id.list);
            waitFor(() -> list.getChildCount() > 0);
            TextView name = list.getChildAt(0).findViewById(R.id.title);
            assertEquals(app.getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title), name.getCurrentTextColor());
            // The cast fails if the list background is anything other than a plain colour
            // drawable.
            assertEquals(app.getColor(dark ? R.color.main_background_dark : R.color.main_background_light), ((ColorDrawable) list.getBackground()).getColor());
        }
    }

    @Test
    public void subscribedForumRowOpensItsTopics() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        ForumTopicFragment subscribed = openSection(activity, R.id.menu_section_subscribed);
        // The test expects list position 1 to be the Help forum row, which opens Help's topics in
        // Browse mode rather than the subscribed list.
        click(subscribed.listView, 1);
        ForumTopicFragment help = child(activity, ForumTopicFragment.class);
        assertEquals(Constants.DisplayMode.Browse, help.displayMode);
        assertEquals(Arrays.asList("How to quote a post", "Notifications not arriving", "How do I change my avatar?"), titles(help));
    }

    @Test
    public void tappingATopicOpensItsAddress() {
        MainActivity activity = launch();
        ForumTopicFragment timeline = openSection(activity, R.id.menu_section_timeline);
        click(timeline.listView, 1);
        assertEquals("Plans for the holidays", app.forumSession.currentTopic.title);
        // Robolectric records the started view intent without opening anything, so the address is
        // read from the recorded intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:18741/forum/1/topic/27-plans-for-the-holidays", intent.getDataString());
    }

    @Test
    public void dragUpHidesTheToolbarAndButtonAndDragDownShowsThem() {
        MainActivity activity = launch();
        tapForum(activity, "General");
        ForumTopicFragment fragment = child(activity, ForumTopicFragment.class);
        assertFalse(fragment.actionButton.isHidden());
        // Moving the finger up from y=300 to y=100 scrolls the content up, which the test expects
        // to hide both bars; the reverse drag shows them again.
        drag(fragment.listView, 300, 100);
        assertFalse(activity.isToolbarVisible());
        assertTrue(fragment.actionButton.isHidden());
        assertTrue(app.barController.barsHidden);
        drag(fragment.listView, 100, 300);
        assertTrue(activity.isToolbarVisible());
        assertFalse(fragment.actionButton.isHidden());
        assertFalse(app.barController.barsHidden);
    }

    public static void drag(ListView list, float fromY, float toY) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, toY, 0));
        // A condition that is already true makes waitFor idle the main looper once and return,
        // flushing work the drag posted.
        waitFor(() -> true);
    }
}
