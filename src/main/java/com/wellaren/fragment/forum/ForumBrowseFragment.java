/*
 * On view creation it reads the module and forum from the arguments, then a background task loads
 * the module's config only if its forum list is still null. Back on the main thread the fragment
 * refills its forums list with the entries whose parentId equals forumId, and the adapter redraws.
 * openForum then swaps this fragment out in the parent fragment's browse frame, on the back stack.
 */
package com.wellaren.fragment.forum;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.global.one.world.news.R;
import com.wellaren.context.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

import app.core.config.Constants;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumModule;
import app.core.support.AsyncTaskBase;
import app.core.util.Logger;

/**
 * Lists the child forums of "ForumId" in module "ModuleId". A tap opens a forum's own children
 * when it has any or holds only sub-forums, else its topics, in the parent's browse frame.
 */
public class ForumBrowseFragment extends Fragment {
    public ApplicationContext appContext;
    /**
     * Read from the arguments in onViewCreated, before anything uses them.
     */
    public ForumModule forumModule;
    public long moduleId;
    public String forumId;
    /**
     * The adapter holds this very list, so it is cleared and refilled in place rather than
     * reassigned.
     */
    public final List<ForumInfo> forums = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        moduleId = getArguments().getLong("ModuleId");
        forumId = getArguments().getString("ForumId");
        forumModule = appContext.forumManager.getModule(moduleId);

        final ListView listView = (ListView) view.findViewById(R.id.list);
        // The row layout, title colour and list background are chosen once here from the
        // dark-theme setting.
        final boolean dark = appContext.themeManager.isDarkTheme();
        final int rowLayout = dark ? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light;
        final int titleColor = getResources().getColor(dark ? R.color.theme_dark_title : R.color.theme_light_title);
        listView.setBackgroundColor(getResources().getColor(dark ? R.color.main_background_dark : R.color.main_background_light));
        listView.setAdapter(new ArrayAdapter<ForumInfo>(getActivity(), rowLayout, R.id.title, forums) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView sets R.id.title from the item's toString; the title and icon are
                // then tinted with the theme colour.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.title)).setTextColor(titleColor);
                ((ImageView) row.findViewById(R.id.icon)).setColorFilter(titleColor);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openForum(forums.get(position));
            }
        });

        new AsyncTaskBase<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... params) {
                try {
                    // A module whose forums are already present skips the load.
                    if (forumModule.forums == null) {
                        appContext.forumManager.loadConfig(moduleId);
                    }
                    return true;
                } catch (Exception ex) {
                    Logger.logException(ex);
                    return false;
                }
            }

            @Override
            public void onPostExecute(Boolean loaded) {
                // The task can end after the fragment is gone; without this check getActivity and
                // getString would run on a detached fragment.
                if (!isAdded()) {
                    return;
                }
                if (!loaded) {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    return;
                }
                // Example: with forumId "-1" and forums A (parent "-1") and B (parent A's id),
                // only A is listed; B appears once A is opened.
                forums.clear();
                for (ForumInfo forum : forumModule.forums) {
                    if (forumId.equals(forum.parentId)) {
                        forums.add(forum);
                    }
                }
                ((ArrayAdapter<?>) listView.getAdapter()).notifyDataSetChanged();
            }
        }.execute();
    }

    public final void openForum(ForumInfo forum) {
        // Scans the whole module for any forum naming this one as its parent; |= keeps the flag
        // once it is set. In the example above, tapping A finds B, so A opens as another browse
        // list.
        boolean hasChildren = false;
        for (ForumInfo other : forumModule.forums) {
            hasChildren |= forum.id.equals(other.parentId);
        }
        Fragment next;
        Bundle bundle = new Bundle();
        // A forum marked subOnly opens as a browse list even when it has no children.
        if (forum.subOnly || hasChildren) {
            next = new ForumBrowseFragment();
            bundle.putString("ForumId", forum.id);
            bundle.putLong("ModuleId", moduleId);
        } else {
            next = new ForumTopicFragment();
            bundle.putString("ARG_FORUM_ID", forum.id);
            bundle.putLong("ARG_MODULE_ID", moduleId);
            bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);
        }
        next.setArguments(bundle);
        // The transaction goes to the parent fragment's child manager, so this fragment must sit
        // inside a fragment whose layout has the browse frame; replacing there swaps this list
        // out.
        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.forum_browse_root_frame, next, next.getClass().getSimpleName());
        // On the back stack, Back returns to the list that was tapped.
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
    }
}
