/*
 * Checks that a fresh MainActivity opens on the module's top-level forums, and prints them for the
 * start command.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;

import org.junit.Test;

import java.util.Arrays;

public class MainActivityTest extends ForumTestBase {

    /**
     * Also the README's start command: it prints what the first screen shows.
     */
    @Test
    public void startsOnTheModuleForums() {
        MainActivity activity = launch();
        ListView list = find(activity, R.id.list);
        // The rows load in the background, so the test waits for them before printing.
        waitFor(() -> list.getCount() > 0);
        System.out.println("MainActivity shows " + activity.getSupportActionBar().getTitle() + ":");
        for (String row : rows(list)) {
            System.out.println("  " + row);
        }
        assertEquals(Arrays.asList("General", "Announcements", "Help"), rows(list));
    }
}
