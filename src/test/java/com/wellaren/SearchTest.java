/*
 * Tests topic search. The search action in a topic list opens ForumSearchActivity with the query,
 * and that activity lists the matching topics or shows an empty text. Guests lose the search item
 * when the server allows no guest search, and search style 2 shows a header field that expands the
 * search.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class SearchTest extends ForumTestBase {

    public ForumTopicFragment search(String query) {
        Intent intent = new Intent(app, ForumSearchActivity.class).putExtra("ARG_MODULE_ID", 1L).putExtra("ARG_SEARCH_QUERY", query);
        ForumSearchActivity activity = Robolectric.buildActivity(ForumSearchActivity.class, intent).setup().get();
        // The fragment is looked up once right after setup, so it must already be attached then,
        // or loaded fails on null.
        ForumTopicFragment fragment = (ForumTopicFragment) activity.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        waitFor(() -> loaded(fragment));
        return fragment;
    }

    @Test
    public void submittingAQueryListsTheMatchingTopics() {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = openSection(launch(), R.id.menu_section_timeline);
        assertTrue(fragment.searchMenuItem.isVisible());
        fragment.searchView.setQuery("coffee", true);
        // Robolectric records the started activity without creating it, so the test builds
        // ForumSearchActivity from the query separately below.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("coffee", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(Arrays.asList("Coffee: beans or pods?"), titles(search("coffee")));
    }

    @Test
    public void aQueryWithNoMatchShowsTheEmptyText() {
        signIn("alice", "alice-pw");
        ForumTopicFragment fragment = search("zebra");
        // With no match, the list is hidden and the empty text is shown in its place.
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.listView.getVisibility());
    }

    @Test
    public void guestsOnAServerWithoutGuestSearchGetNoSearchItem() {
        assertFalse(openSection(launch(), R.id.menu_section_timeline).searchMenuItem.isVisible());
    }

    @Test
    public void searchStyleTwoShowsTheHeaderFieldThatExpandsTheSearch() {
        // The setting is written before launch so that the new activity reads style 2.
        app.settings().edit().putInt("search_style", 2).commit();
        signIn("alice", "alice-pw");
        MainActivity activity = launch();
        ForumTopicFragment fragment = openSection(activity, R.id.menu_section_timeline);
        View header = find(activity, R.id.app_bar_search);
        assertEquals(View.VISIBLE, header.getVisibility());
        header.performClick();
        assertTrue(fragment.searchMenuItem.isActionViewExpanded());
    }
}
