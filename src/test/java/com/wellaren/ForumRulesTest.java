/*
 * Calls the forum manager directly against the test server to pin down paging, topic modes, errors
 * and per-user state; titles reduces a topic list to its titles for comparison.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.api.ForumManager;
import app.core.data.forum.TopicInfo;

/**
 * The rules that the lists rest on, through the app's forum client and the stand-in server.
 */
public class ForumRulesTest extends ForumTestBase {

    public static List<String> titles(List<TopicInfo> topics) {
        List<String> titles = new ArrayList<>();
        for (TopicInfo topic : topics) {
            titles.add(topic.title);
        }
        return titles;
    }

    @Test
    public void pagesAreClippedToTheList() throws Exception {
        ForumManager forum = app.forumManager;
        // Forum 1 holds 27 normal topics, so pages of 20 give 20, then 7, then none past the end.
        assertEquals(20, forum.getTopics(1, "1", 0, 20, "").size());
        assertEquals(7, forum.getTopics(1, "1", 1, 20, "").size());
        assertEquals(0, forum.getTopics(1, "1", 2, 20, "").size());
    }

    @Test
    public void modesSplitAForumsTopics() throws Exception {
        ForumManager forum = app.forumManager;
        // TOP returns the pinned topics, with a deleted one included and listed first; ANN returns
        // the announcements; the empty mode leaves pinned topics out.
        List<TopicInfo> pinned = forum.getTopics(1, "1", 0, 20, "TOP");
        assertEquals(Arrays.asList("Old pinned thread", "Forum rules"), titles(pinned));
        assertTrue(pinned.get(0).isDeleted);
        assertEquals(Arrays.asList("New board layout"), titles(forum.getTopics(1, "1", 0, 20, "ANN")));
        assertFalse(titles(forum.getTopics(1, "1", 0, 20, "")).contains("Forum rules"));
        try {
            // An unknown forum comes back as an XmlRpcException carrying the server's message.
            forum.getTopics(1, "99", 0, 20, "");
            fail();
        } catch (XmlRpcException ex) {
            assertEquals("Forum not found", ex.getMessage());
        }
    }

    @Test
    public void subscriptionsAndUnreadStateBelongToEachUser() throws Exception {
        ForumManager forum = app.forumManager;
        try {
            // Unread topics need a signed-in user.
            forum.getUnreadTopics(1, 0, 20);
            fail();
        } catch (XmlRpcException ex) {
            assertEquals("Please sign in", ex.getMessage());
        }
        assertTrue(forum.signIn("alice", "alice-pw").success);
        assertTrue(forum.subscribeTopic(1, "27").success);
        assertEquals("Plans for the holidays", forum.getSubscribedTopics(1, 0, 20).get(0).title);
        // Alice's subscribed topic is not among her unread ones.
        assertFalse(titles(forum.getUnreadTopics(1, 0, 20)).contains("Plans for the holidays"));

        assertTrue(forum.signIn("bob", "bob-pw").success);
        forum.clearSubscribedTopics(1);
        // After signing in as bob, alice's subscription is not in his list, and the holidays topic
        // is still unread for him.
        assertEquals(Arrays.asList("Welcome, new members"), titles(forum.getSubscribedTopics(1, 0, 20)));
        assertEquals("Plans for the holidays", forum.getUnreadTopics(1, 0, 20).get(0).title);
    }
}
