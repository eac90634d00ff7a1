package com.wellaren;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.global.one.world.news.R;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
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
        ForumSignInActivity activity = Robolectric.buildActivity(ForumSignInActivity.class).setup().get();
        activity.fields[0].setText(name);
        activity.fields[1].setText(password);
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> activity.isFinishing());
    }

    public static <T extends View> T find(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
