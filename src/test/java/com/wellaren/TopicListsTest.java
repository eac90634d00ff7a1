/*
 * Tests the topic lists of ForumTopicFragment: browse order and paging inside a forum, forum rows
 * ahead of topics in the subscribed list, and refresh dropping cached topics. It also checks the
 * per-user sections and how refused requests are shown. Counts and titles are those the server
 * holds for its forum data file.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

public class TopicListsTest extends ForumTestBase {

    @Test
    public void browsePutsAnnouncementsAndPinnedFirstAndPagesOnScroll() {
        MainActivity activity = launch();
        tapForum(activity, "General");
        ForumTopicFragment fragment = child(activity, ForumTopicFragment.class);
        List<String> titles = titles(fragment);
        // The deleted pinned topic is left out.
        assertEquals(Arrays.asList("New board layout", "Forum rules", "Plans for the holidays"), titles.subList(0, 3));
        assertEquals(22, titles.size());
        // The test expects visible child 1 to be an announcement row by alice with 300 views and
        // no pinned mark.
        View row = fragment.getVisibleChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.topic_sticky).getVisibility());
        assertEquals("alice", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("300", ((TextView) row.findViewById(R.id.view_num)).getText().toString());

        // Paging from the footer moves pageIndex from 0 to 1 and adds 7 rows, from 22 to 29; with
        // no further page, the footer is removed.
        clickFooter(fragment.listView);
        waitFor(() -> fragment.pageIndex == 1 && loaded(fragment));
        assertEquals(29, titles(fragment).size());
        assertEquals("Welcome, new members", titles(fragment).get(28));
        assertEquals(0, fragment.listView.getFooterViewsCount());

        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> fragment.pageIndex == 0 && loaded(fragment));
        // Refresh goes back to page 0 and to the same first 22 titles as the first load.
        assertEquals(titles.subList(0, 22), titles(fragment));
        // Scrolling near the end starts the next page on its own, without a footer tap.
        fragment.listView.setSelection(fragment.listView.getCount() - 2);
        waitFor(() -> fragment.pageIndex == 1 && loaded(fragment));
    }

    @Test
    public void subscribedListsForumRowsThenTopics() {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = openSection(launch(), R.id.menu_section_subscribed);
        assertEquals(Arrays.asList("Help", "How do I change my avatar?", "Favourite hiking trails"), titles(fragment));
    }

    @Test
    public void swipeRefreshInSubscribedModeDropsTheCachedTopics() {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = openSection(launch(), R.id.menu_section_subscribed);
        // The server's subscription set is changed directly, bypassing the app; get needs an entry
        // under "1", or it gives null. Topic 27 is Plans for the holidays.
        server.topicSubscriptions.get("1").add("27");
        fragment.onRefresh();
        waitFor(() -> loaded(fragment));
        // The new topic appears only because onRefresh fetched the list again instead of reusing
        // the topics loaded before.
        assertEquals(Arrays.asList("Help", "Plans for the holidays", "How do I change my avatar?", "Favourite hiking trails"), titles(fragment));
    }

    @Test
    public void userListsShowWhatTheServerHoldsForTheSignedInUser() {
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        List<String> participated = titles(openSection(activity, R.id.menu_section_participated));
        assertEquals(20, participated.size());
        assertTrue(participated.contains("Sourdough starter tips"));
        assertEquals("Bird watching for beginners", titles(openSection(activity, R.id.menu_section_unread)).get(0));
        assertEquals("Plans for the holidays", titles(openSection(activity, R.id.menu_section_timeline)).get(0));
        List<String> started = titles(openSection(activity, R.id.menu_section_started_by_me));
        assertEquals(21, started.size());
        // Started-by-me lists only topics alice wrote, while participated also holds topics she
        // only replied to, such as Sourdough starter tips.
        assertFalse(started.contains("Sourdough starter tips"));
        assertEquals(Arrays.asList("How do I change my avatar?", "Sourdough starter tips", "Favourite hiking trails"),
                titles(openSection(activity, R.id.menu_section_replied_by_me)));
    }

    @Test
    public void refusalsShowTheServerMessageOrTheStandardError() {
        MainActivity activity = launch();
        ForumTopicFragment fragment = openSection(activity, R.id.menu_section_started_by_me);
        // As a guest, the started-by-me request is refused, its server text shows as a toast and
        // the empty view appears; the unread refusal shows the app's standard error string
        // instead.
        assertEquals("User not found", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        openSection(activity, R.id.menu_section_unread);
        assertEquals(activity.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
    }
}
