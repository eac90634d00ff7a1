/*
 * Gives the forum UI tests shared setup and helpers. Before each test it takes the port from the
 * forum module URL resource and starts a ForumServer on that port from the data file. After each
 * test it stops the server, so new topics, subscriptions and sign-ins never carry over between
 * tests. The helpers drive the app as a user would: launching activities, signing in through the
 * sign-in screen and tapping rows with touch events. Every wait goes through waitFor, which idles
 * the main looper until a condition holds; child and loaded use it to decide when a fragment is
 * ready to inspect.
 */
package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.fragment.forum.ForumBrowseFragment;
import com.wellaren.fragment.forum.ForumConversationBoxFragment;
import com.wellaren.fragment.forum.ForumTopicFragment;
import com.wellaren.context.ApplicationContext;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.data.forum.ForumItem;
import app.core.support.AsyncTaskBase;
import forumserver.ForumServer;

/**
 * Runs each test against a fresh stand-in forum server at the address the app's setting names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    public ApplicationContext app;
    public ForumServer server;

    @Before
    public void startServer() throws Exception {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Uri.getPort gives -1 when the URL names no port, so the resource must carry an explicit
        // port for the server to listen where the app connects.
        int port = Uri.parse(app.getString(R.string.forum_module_url)).getPort();
        server = ForumServer.start(port, new File("stubs/forum-server/forum-data.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling before each check lets posted main-thread work, such as delivered load
            // results, run first; the 5 ms sleep below gives background threads time to answer.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // A condition that turns true on the last pass still returns before this check, so the
            // limit fails a test only when the condition is still false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * The text of each list row, header and footer left out, as the adapter gives it.
     */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            // Positions run from the header count up to, but not including, count minus footers:
            // with 1 header, 5 entries and 1 footer, positions 1 to 3 are read. A null item
            // becomes the text "null".
            for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
                rows.add(String.valueOf(list.getItemAtPosition(i)));
            }
        }
        return rows;
    }

    /**
     * Signs in through the sign-in screen, as the user does.
     */
    public void signIn(String name, String password) {
        // The module id is put as a long; fields 0 and 1 are the name and password boxes.
        Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", (long) app.getResources().getInteger(R.integer.forum_module_id));
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        activity.fields[0].setText(name);
        activity.fields[1].setText(password);
        activity.findViewById(R.id.submit).performClick();
        // Finishing is the only success signal waited on, so wrong credentials leave this waiting
        // until waitFor's limit fails the test.
        waitFor(() -> activity.isFinishing());
    }

    public static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The newest fragment of the type in MainActivity's section, once it has loaded.
     */
    public static <T extends Fragment> T child(MainActivity activity, Class<T> type) {
        // A one-slot array carries the match out of the lambda, which cannot assign a local
        // variable.
        Object[] found = new Object[1];
        waitFor(() -> {
            Fragment section = activity.getSupportFragmentManager().findFragmentByTag("ForumSectionFragment");
            found[0] = section == null ? null : section.getChildFragmentManager().findFragmentByTag(type.getSimpleName());
            return found[0] != null && loaded((Fragment) found[0]);
        });
        return type.cast(found[0]);
    }

    public static boolean loaded(Fragment fragment) {
        // Only these two fragment types have a load task; any other fragment counts as loaded once
        // resumed.
        AsyncTaskBase<?, ?, ?> task = fragment instanceof ForumTopicFragment ? ((ForumTopicFragment) fragment).loadTask
                : fragment instanceof ForumConversationBoxFragment ? ((ForumConversationBoxFragment) fragment).loadTask : null;
        return fragment.isResumed() && (task == null || task.getStatus() == AsyncTaskBase.TaskStatus.FINISHED);
    }

    public static ForumTopicFragment openSection(MainActivity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        return child(activity, ForumTopicFragment.class);
    }

    /**
     * Taps the forum row with that name in the browse list.
     */
    public static void tapForum(MainActivity activity, String name) {
        ForumBrowseFragment browse = child(activity, ForumBrowseFragment.class);
        ListView list = browse.getView().findViewById(R.id.list);
        // rows skips header views while click takes a list position, so the index agrees only
        // while the browse list has no headers.
        waitFor(() -> rows(list).contains(name));
        click(list, rows(list).indexOf(name));
    }

    /**
     * Taps the row at that list position with a finger.
     */
    public static void click(ListView list, int position) {
        // Only on-screen rows have child views, so an off-screen position makes getChildAt give
        // null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down then an up one pixel inside the row's corner forms a tap; the coordinates are
            // relative to the list.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, row.getLeft() + 1, row.getTop() + 1, 0));
        }
        // Advancing the clock a second lets the list's delayed tap and click callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Scrolls to the loading footer and taps it while the held server keeps the next page loading.
     */
    public void clickFooter(ListView list) {
        // ForumServer.call is synchronized on the server, so holding its lock keeps any request
        // unanswered. The page load started by scrolling near the end therefore stays pending, and
        // the footer stays in place to be tapped.
        synchronized (server) {
            list.setSelection(list.getCount() - 2);
            waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            click(list, list.getCount() - 1);
        }
    }

    /**
     * The rows of a topic list: forum names and topic titles.
     */
    public static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ForumItem item = fragment.adapter.getItem(i);
            titles.add(item.type == ForumItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }
}
