package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.global.one.world.news.R;

/**
 * A section of MainActivity. Its layout holds the topic frame and, above it, the browse frame,
 * which the section's fragments fill through this fragment's child manager. It starts with the
 * conversation box (ARG_CONVERSATIONS), a topic list (ARG_DISPLAY_MODE), or the forums under
 * "ForumId".
 */
public class ForumSectionFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_section, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Fragment child;
        int frame = R.id.forum_topic_root_frame;
        if (getArguments().getBoolean("ARG_CONVERSATIONS")) {
            child = new ForumConversationBoxFragment();
        } else if (getArguments().containsKey("ARG_DISPLAY_MODE")) {
            child = new ForumTopicFragment();
        } else {
            child = new ForumBrowseFragment();
            frame = R.id.forum_browse_root_frame;
        }
        child.setArguments(getArguments());
        getChildFragmentManager().beginTransaction().replace(frame, child, child.getClass().getSimpleName()).commit();
    }
}
