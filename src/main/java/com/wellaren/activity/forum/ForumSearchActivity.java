/*
 * The toolbar title is the query. The topic fragment gets every intent extra plus the Search
 * display mode, and a tapped topic is handed to MainActivity to open.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.global.one.world.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.fragment.forum.ForumTopicFragment;

import app.core.config.Constants;

/**
 * The topics that match ARG_SEARCH_QUERY, in a Search-mode ForumTopicFragment under the toolbar.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.ForumSelectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("ARG_SEARCH_QUERY"));
        // On recreation the fragment manager brings back the fragment it held, so only a first
        // start adds one; replacing it again would throw away the restored list's state.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle(getIntent().getExtras());
            // Copying the extras keeps ARG_SEARCH_QUERY and the rest for the fragment, with the
            // mode added on top.
            arguments.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Search);
            ForumTopicFragment fragment = new ForumTopicFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onForumSelected(Long moduleId, String forumId, String topicId) {
        MainActivity.openTopic(this, moduleId, forumId, topicId);
    }
}
