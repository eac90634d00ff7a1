/*
 * Shows a paged list of forum topics for one forum module, and in Subscribed mode the subscribed
 * forums as well, inside a swipe-to-refresh layout with a floating new-topic button and a search
 * action. Arguments read in onActivityCreated pick the module, forum, user, query and display
 * mode, and that method then wires the list and starts the first TopicLoadTask. Each TopicLoadTask
 * fetches page pageIndex + 1 on a worker thread. Back on the main thread it turns the TopicInfo
 * and ForumInfo records into ForumItem rows in the shared TopicAdapter, advances pageIndex and
 * clears canLoadMore when a page comes back short. Scrolling to the end starts the next page.
 * Pull-to-refresh, the refresh menu item and a successful new-topic result each clear the adapter,
 * reset pageIndex and the footer, and load page 0 again. Forum rows go to navigateToForum and
 * topic rows to the host's ForumSelectionListener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumNewTopicActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.view.MultiSwipeRefreshLayout;
import com.wellaren.view.observablescrollview.ObservableListView;
import com.wellaren.view.observablescrollview.ObservableScrollViewCallbacks;
import com.wellaren.view.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.global.one.world.news.R;

import app.core.api.ApiResponse;
import app.core.config.Constants;
import app.core.data.forum.ForumInfo;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;
import app.core.data.forum.TopicInfo;
import app.core.support.AsyncTaskBase;
import app.core.support.ColorHelper;
import app.core.support.MenuIconTinter;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Callbacks depend on lifecycle order: onAttach sets listener, onCreate sets appContext and
 * mainActivity, onViewCreated sets swipeRefresh, and onActivityCreated reads the arguments and
 * builds the list. Code in later callbacks can rely on appContext, but forumModule, listView and
 * actionButton exist only after onActivityCreated has run without throwing.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks {
    /**
     * Main-thread handler that onRefresh uses to stop the pull-to-refresh spinner after a fixed
     * delay.
     */
    public final Handler handler = new Handler();
    public ApplicationContext appContext;
    public ForumSelectionListener listener;
    public ObservableListView listView;
    /**
     * Number of spacer headers in the list, 0 or 1. ListView positions count the header and
     * adapter indices do not, so click and context-menu positions are reduced by this value: with
     * one header, list position 3 is adapter item 2.
     */
    public int headerCount;
    public String userName;
    public String userId;
    /**
     * Set only when the arguments carry ARG_FORUM_ID. It is used by Browse loads and passed to the
     * new-topic screen.
     */
    public String forumId;
    /**
     * Read only by Search mode loads.
     */
    public String searchQuery;
    /**
     * Decides whether the loading footer is added and whether scrolling to the end fetches another
     * page. It is cleared by a short page, and always for StartedBy and RepliedBy, which return
     * their results in one call. Every full reload sets it again and puts the footer back.
     */
    public boolean canLoadMore = true;
    /**
     * Set by TopicLoadTask.onPreExecute and cleared after a usable result. While it is true the
     * scroll listener starts no further page.
     */
    public boolean loading = false;
    /**
     * Index of the last page added to the adapter, or -1 when none is. A task asks for pageIndex +
     * 1, and onPostExecute advances the index only on a usable result, so a fetch that fails asks
     * for the same page next time.
     */
    public int pageIndex = -1;
    /**
     * Sent with every paged request and compared with the returned topic count. Fewer than 20
     * topics marks the last page.
     */
    public int pageSize = 20;
    public long moduleId = 0;
    public TextView emptyView;
    public FloatingActionButton actionButton;
    public View footerView;
    public View headerView;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Created by the first successful load and kept in the fragment instance. It survives a view
     * rebuild and is re-attached to the new list in onActivityCreated.
     */
    public TopicAdapter adapter;
    /**
     * Most recent load task. Scrolling and refresh start a new one only when this is null or has
     * FINISHED, because a task instance runs once.
     */
    public TopicLoadTask loadTask;
    public MainActivity mainActivity;
    public MultiSwipeRefreshLayout swipeRefresh;
    public ForumModule forumModule;
    /**
     * Chooses which request TopicLoadTask.doInBackground sends and whether the new-topic actions
     * are offered.
     */
    public Constants.DisplayMode displayMode;
    /**
     * True only in Browse mode, and set in onCreateOptionsMenu. It gates the floating button, so
     * on a fresh fragment the button starts hidden in onActivityCreated until the menu has been
     * built.
     */
    public boolean browseMode = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle arguments = getArguments();
            moduleId = arguments.getLong("ARG_MODULE_ID");
            userName = arguments.getString("ARG_USER_NAME");
            userId = arguments.getString("ARG_USER_ID");
            searchQuery = arguments.getString("ARG_SEARCH_QUERY");

            // Marks this module as current and fetches its model. Nearly every later callback and
            // both tasks read forumModule.
            appContext.moduleState.setCurrentModule(moduleId);
            forumModule = appContext.forumManager.getModule(moduleId);

            displayMode = (Constants.DisplayMode) arguments.getSerializable("ARG_DISPLAY_MODE");
            if (arguments.containsKey("ARG_FORUM_ID")) {
                forumId = arguments.getString("ARG_FORUM_ID");
            }

            final View view = getView();
            emptyView = (TextView) view.findViewById(R.id.empty);
            listView = (ObservableListView) view.findViewById(R.id.list);

            // Only the search and main activities get a spacer header. Its height is the action
            // bar height plus 4 dp, or plus 54 dp under MainActivity; for example, with a 112 px
            // action bar and 54 dp converting to 108 px, the header is 220 px.
            headerCount = 0;
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerCount = 1;
                int paddingDp = 4;
                if (getActivity() instanceof MainActivity) {
                    paddingDp += 50;
                }
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, paddingDp)));
                headerView.setMinimumHeight(getActionBarHeight());
                // A clickable header consumes its own taps, so the item-click listener, which
                // casts every position to ForumItem, is not called for it.
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            // Scroll gestures reach onUpOrCancelMotionEvent, which shows or hides the button and
            // the toolbar.
            listView.setScrollViewCallbacks(this);

            actionButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);
            // Color.parseColor throws on a malformed theme string. The catch leaves the button's
            // default colors in that case. The pressed color is the normal color darkened by 0.2.
            try {
                actionButton.setColorNormal(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor));
                actionButton.setColorPressed(ColorHelper.darken(Color.parseColor(appContext.themeManager.getThemeConfig().FloatActionButtonBgColor), 0.2d));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            if (browseMode) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.show(false);
            } else {
                actionButton.setVisibility(View.GONE);
                actionButton.hide(false);
            }

            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Guests are sent to the sign-in screen with no result expected. Signed-in
                    // users get the new-topic screen with request code 4, which onActivityResult
                    // watches.
                    if (!forumModule.isSignedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });

            // Both views stay hidden until the first load result decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long-pressing a row opens the menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row's type decides the route: forum rows open a sub-forum or topic list,
                    // and topic rows go to the host. The header offset turns the list position
                    // into an adapter index.
                    ForumItem item = (ForumItem) parent.getItemAtPosition(position);
                    if (item.type == ForumItem.ItemType.Forum) {
                        openForumItem(position - headerCount);
                    } else {
                        openTopicItem(position - headerCount);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Starts the next page when the last row, footer included, comes on screen:
                    // with first visible 15, 6 visible and 21 in total, 15 + 6 == 21 triggers.
                    // Nothing starts while loading is true, while the previous task has not
                    // FINISHED, or when loadTask is null.
                    if (canLoadMore && visibleItemCount > 0 && totalItemCount > 0) {
                        if (firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (loading)
                                return;
                            if (loadTask != null) {
                                if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                                    loadTask = new TopicLoadTask();
                                    loadTask.execute();
                                }
                            }
                        }
                    }
                }
            });

            // On a fresh fragment canLoadMore is true, so the loading footer is added.
            // onPostExecute removes it once the last page arrives.
            if (canLoadMore) {
                LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
                footerView = layoutInflater.inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }

            // A null task means a fresh fragment, so page 0 is fetched. A finished task means the
            // view was rebuilt for a fragment whose fields survived, such as on return from the
            // back stack, so the kept adapter is re-attached without a request. A task still
            // running fills the new list itself when it ends.
            if (loadTask == null) {
                loadTask = new TopicLoadTask();
                loadTask.execute();
            } else {
                if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                    // The same adapter is set in both branches. Its row count only decides whether
                    // the list or the empty view shows, and with a null adapter the list stays
                    // empty behind the empty view.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == 1) {
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            // An earlier last page removed the footer, so it is inflated and added again while
            // paging is switched back on.
            if (!canLoadMore) {
                canLoadMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (ForumSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-item callbacks are offered to every fragment in turn until one returns true. A
        // fragment that is not user-visible returns false, so only the visible one acts on the
        // item.
        if (!getUserVisibleHint()) {
            return false;
        }

        // info.position is a list position that includes the header. toggleSubscribe and
        // shareTopic subtract headerCount themselves.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        try {
            if (item.getItemId() == R.id.menu_toggle_subscribe) {
                toggleSubscribe(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_share) {
                shareTopic(info.position);
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                return true;
            } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                return true;
            }
            return super.onContextItemSelected(item);
        } catch (Exception ex) {
            Logger.logException(ex);
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumItem t = adapter.getItem(info.position - headerCount);
            if (t.title != null) {
                menu.setHeaderTitle(t.title);
            }
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
            if (!forumModule.isSignedIn()) {
                subscribe.setVisible(false);
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.uiSettings.getSearchStyle() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (forumModule.isSignedIn() || forumModule.allowsGuestSearch()) {
                searchMenuItem.setVisible(true);
                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            } else {
                searchMenuItem.setVisible(false);
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newTopicItem = menu.findItem(R.id.menu_new_thread);
            newTopicItem.setVisible(displayMode == Constants.DisplayMode.Browse);
            browseMode = displayMode == Constants.DisplayMode.Browse;
            if (browseMode) {
                actionButton.show(false);
            } else {
                actionButton.hide(false);
            }

            // Icons follow the bar's contrast color: white on a bar whose contrast color is white,
            // grey600 otherwise.
            if (ColorUtils.contrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newTopicItem, R.color.white);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                newTopicItem.setIcon(R.drawable.pencil_outline);
                MenuIconTinter.tint(appContext, newTopicItem, R.color.grey600);
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }


            // Subscribing is offered through the row context menu, so the options-menu entry stays
            // hidden.
            MenuItem subscribeMenuItem = menu.findItem(R.id.menu_toggle_subscribe);
            subscribeMenuItem.setVisible(false);

        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a null root, the layout is inflated without a parent, so the fragment container
        // supplies the layout params when it adds the view.
        View view = inflater.inflate(R.layout.forum_topic_card, null);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new_thread) {
            if (!forumModule.isSignedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        } else if (item.getItemId() == R.id.menu_refresh) {
            if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
                if (displayMode == Constants.DisplayMode.Subscribed) {
                    // In Subscribed mode clearSubscribedTopics is called for the module before
                    // page 0 is requested again.
                    appContext.forumManager.clearSubscribedTopics(moduleId);
                }

                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                if (!canLoadMore) {
                    canLoadMore = true;
                    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView, null, false);
                }
                loadTask = new TopicLoadTask();
                loadTask.execute();
            }
        }
        // The super result is returned, so neither handled item is reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is about to show, so refresh is enabled even if something
        // disabled it earlier.
        menu.findItem(R.id.menu_refresh).setEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
        if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
            if (displayMode == Constants.DisplayMode.Subscribed) {
                appContext.forumManager.clearSubscribedTopics(moduleId);
            }

            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            pageIndex = -1;
            if (!canLoadMore) {
                canLoadMore = true;
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView, null, false);
            }
            loadTask = new TopicLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        appContext.screenTracker.trackScreen(Constants.Screen.FeedArticleView);

        final TextView headerSearch = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (headerSearch != null) {
            headerSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.uiSettings.getSearchStyle() == 2) {
                headerSearch.setVisibility(View.VISIBLE);
            } else {
                headerSearch.setVisibility(View.GONE);
            }
        }

        // Makes this fragment's options-menu items visible again on resume.
        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (browseMode && !actionButton.isHidden()) {
                actionButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (browseMode && actionButton.isHidden()) {
                actionButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isToolbarVisible()) {
                    mainActivity.hideToolbar(null);
                    appContext.barController.onBarsHidden();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isToolbarVisible()) {
                    mainActivity.showToolbar(null);
                    appContext.barController.onBarsShown();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set up refresh circles
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);

        int actionBarHeight = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, start + actionBarHeight, end + actionBarHeight);
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    /**
     * Takes a ListView position, header included, and returns the row view on screen for it. It
     * returns null when that position is scrolled out of view or on an error. Children are
     * numbered from the first visible position: with first visible 5, position 7 is child 2.
     */
    public final View getVisibleChildAt(int index) {
        try {
            if (index >= listView.getFirstVisiblePosition()
                    && index <= listView.getLastVisiblePosition()) {
                return listView.getChildAt(index - listView.getFirstVisiblePosition());
            }

        } catch (Exception ex) {
            Logger.logException(ex);
        }
        return null;
    }

    /**
     * Expects searchView to be set already. It binds the searchable config of the host activity
     * when the system search service is present, and sends submit and close events to this
     * fragment.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));

            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Resolves the theme's actionBarSize to pixels, or -1 when the theme does not define it. The
     * TypedArray is recycled after the single read, as the framework requires.
     */
    public int getActionBarHeight() {
        int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
        TypedArray a = getActivity().obtainStyledAttributes(actionBarSizeAttr);
        int actionBarHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
        return actionBarHeight;
    }

    /**
     * Takes an adapter index and passes "-1" as the topic id, so the forum itself is opened.
     */
    public final void openForumItem(int index) {
        try {
            ForumItem item = adapter.getItem(index);
            navigateToForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Returns quietly for an unknown forum. Forums marked subOnly, or that are the parent of any
     * forum in the module, open a ForumBrowseFragment in forum_browse_root_frame. Other forums
     * open a Browse-mode ForumTopicFragment in forum_topic_root_frame. Both go through the parent
     * fragment's child manager, so this fragment must be nested. Both are added to the back stack
     * so Back returns here.
     */
    public void navigateToForum(Long moduleId, String forumId, String topicId) {
        try {
            ForumModule forumModule = appContext.forumManager.getModule(moduleId);
            ForumInfo forumInfo = appContext.forumManager.getForum(moduleId, forumId);
            if (forumInfo == null) {
                return;
            }

            // See if there is any more levels to dive in
            boolean hasChildren = false;
            // subOnly already settles the choice, so the child scan runs only for forums without
            // it.
            if (!forumInfo.subOnly) {
                for (ForumInfo subForumInfo : forumModule.forums) {
                    if (subForumInfo.parentId.equals(forumId)) {
                        hasChildren = true;
                        break;
                    }
                }
            }

            if ((forumInfo.subOnly || hasChildren) && topicId != forumId) {
                ForumBrowseFragment forumBrowseFragment = new ForumBrowseFragment();
                Bundle bundle = new Bundle();
                // The browse fragment gets the keys ForumId and ModuleId, not the ARG_ keys this
                // class reads.
                bundle.putString("ForumId", forumId);
                bundle.putLong("ModuleId", moduleId);
                forumBrowseFragment.setArguments(bundle);
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
                transaction.addToBackStack("ForumBrowseFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // commitAllowingStateLoss lets the switch happen even after the host has saved its
                // state, with the risk that the change is not restored later.
                transaction.commitAllowingStateLoss();
            } else {
                ForumTopicFragment forumTopicFragment = new ForumTopicFragment();

                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", Constants.DisplayMode.Browse);

                forumTopicFragment.setArguments(bundle);

                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, forumTopicFragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commitAllowingStateLoss();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Takes an adapter index and ignores anything but topic rows. What opens is up to the host's
     * onForumSelected, which gets the module, forum and topic ids.
     */
    public final void openTopicItem(int index) {
        try {
            ForumItem item = adapter.getItem(index);
            if (item == null || item.type != ForumItem.ItemType.Topic) {
                return;
            }

            // Set opened topic
            appContext.forumSession.currentTopic = item;

            listener.onForumSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Takes a list position. Only topic rows are shared. The text is the title, a blank line and a
     * URL built from the module and topic fields, and the chooser lets the user pick the target
     * app. Errors as well as exceptions are logged.
     */
    public final void shareTopic(int index) {
        try {
            ForumItem topicItem = adapter.getItem(index - headerCount);
            if (topicItem == null) {
                return;
            }
            if (topicItem.type != ForumItem.ItemType.Topic) {
                return;
            }

            String url = ApiResponse.buildShareUrl(forumModule, topicItem.topicId, topicItem.title,
                    topicItem.forumId, topicItem.isAnnouncement);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, topicItem.title);
            intent.putExtra(Intent.EXTRA_TEXT, topicItem.title + "\n\n" + url);
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error err) {
            Logger.logError(err);
        }
    }

    /**
     * Takes a list position. The icon on the visible row is flipped at once from the item's
     * current flag, before any request. SubscribeToggleTask then gets the adapter index and flips
     * the item's flag itself.
     */
    public final void toggleSubscribe(int index) {
        try {
            ForumItem topicItem = adapter.getItem(index - headerCount);
            if (topicItem.isSubscribed) {
                ((ImageView) getVisibleChildAt(index).findViewById(R.id.subscribe_icon)).setVisibility(View.GONE);
            } else {
                ((ImageView) getVisibleChildAt(index).findViewById(R.id.subscribe_icon)).setVisibility(View.VISIBLE);
            }
            SubscribeToggleTask subscribeToggleTask = new SubscribeToggleTask(index - headerCount);
            subscribeToggleTask.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error err) {
            Logger.logError(err);
        }
    }

    /**
     * Holds the views of either row layout. Forum rows fill only the two browse fields and topic
     * rows the rest. It is stored as the row's tag so recycled rows skip the findViewById lookups.
     */
    public class TopicViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView shortContentView;
        public TextView replyNumView;
        public TextView likeNumView;
        public TextView viewCountView;
        public TextView timeView;
        public TextView forumTitleView;
        public ImageView announceIconView;
        public ImageView stickyIconView;
        public ImageView subscribeIconView;
        public ImageView closeIconView;
        public ImageView breakerView;
        public ImageView breakerTwoView;
        public ImageView breakerThreeView;
        public ImageView viewIconView;
        public ImageView replyIconView;
        public ImageView likeIconView;
        public SimpleDraweeView userIconView;
        public RelativeLayout forumTitleLayout;

        public TextView browseTitleView;
        public ImageView browseIconView;
    }

    /**
     * Serves two row types keyed by ForumItem.ItemType. The caller picks the topic layout (dark or
     * light), while the forum layout is picked here from the theme.
     */
    public class TopicAdapter extends ArrayAdapter<ForumItem> {
        public LayoutInflater inflater;
        public int layoutResId;
        public ApplicationContext appContext;

        public TopicAdapter(Context context, int textViewResourceId, List<ForumItem> objects, int layoutResId) {
            super(context, textViewResourceId, objects);
            appContext = (ApplicationContext) context.getApplicationContext();
            this.layoutResId = layoutResId;
            //noinspection ResourceType
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            // The item type's ordinal doubles as the view type, so every ItemType ordinal must
            // stay below the count of 2 returned next.
            ForumItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowview = convertView;
            // The list recycles a view only among rows of the same type, so the holder in the tag
            // always has the fields this branch reads.
            if (getItemViewType(position) == ForumItem.ItemType.Forum.ordinal()) {
                //-------------------- Forum template
                try {
                    TopicViewHolder viewHolder;

                    if (rowview == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            rowview = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            rowview = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }
                        viewHolder = new TopicViewHolder();
                        viewHolder.browseIconView = (ImageView) rowview.findViewById(R.id.icon);
                        viewHolder.browseTitleView = (TextView) rowview.findViewById(R.id.title);
                        rowview.setTag(viewHolder);
                    } else {
                        viewHolder = (TopicViewHolder) rowview.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    viewHolder.browseTitleView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum with nothing new is dimmed with the footer color only when the
                        // module tracks unread state and the user is signed in. Otherwise its
                        // title and icon use the normal title color.
                        if (forumModule.supportsUnread() && forumModule.isSignedIn() && !item.hasNew) {
                            viewHolder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            viewHolder.browseIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            viewHolder.browseIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isSignedIn() && !item.hasNew) {
                            viewHolder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            viewHolder.browseIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.browseTitleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            viewHolder.browseIconView.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                //-------------------- Item template
                try {
                    TopicViewHolder viewHolder;

                    if (rowview == null) {
                        rowview = inflater.inflate(layoutResId, null, false);
                        viewHolder = new TopicViewHolder();
                        viewHolder.titleView = (TextView) rowview.findViewById(R.id.topictitle);
                        viewHolder.replyNumView = (TextView) rowview.findViewById(R.id.reply_num);
                        viewHolder.replyIconView = (ImageView) rowview.findViewById(R.id.reply_icon);
                        viewHolder.breakerView = (ImageView) rowview.findViewById(R.id.breaker);
                        viewHolder.likeNumView = (TextView) rowview.findViewById(R.id.like_num);
                        viewHolder.likeIconView = (ImageView) rowview.findViewById(R.id.like_icon);
                        viewHolder.breakerThreeView = (ImageView) rowview.findViewById(R.id.breaker3);
                        viewHolder.viewCountView = (TextView) rowview.findViewById(R.id.view_num);
                        viewHolder.viewIconView = (ImageView) rowview.findViewById(R.id.view_icon);
                        viewHolder.breakerTwoView = (ImageView) rowview.findViewById(R.id.breaker2);
                        viewHolder.subscribeIconView = (ImageView) rowview.findViewById(R.id.subscribe_icon);
                        viewHolder.authorView = (TextView) rowview.findViewById(R.id.topicauthor);
                        viewHolder.shortContentView = (TextView) rowview.findViewById(R.id.shortcontent);
                        viewHolder.timeView = (TextView) rowview.findViewById(R.id.topictime);
                        viewHolder.userIconView = (SimpleDraweeView) rowview.findViewById(R.id.usericon);
                        viewHolder.stickyIconView = (ImageView) rowview.findViewById(R.id.topic_sticky);
                        viewHolder.announceIconView = (ImageView) rowview.findViewById(R.id.topic_ann);
                        viewHolder.closeIconView = (ImageView) rowview.findViewById(R.id.close);
                        viewHolder.forumTitleLayout = (RelativeLayout) rowview.findViewById(R.id.forumtitle_lay);
                        viewHolder.forumTitleView = (TextView) rowview.findViewById(R.id.forumtitle);
                        rowview.setTag(viewHolder);
                    } else {
                        viewHolder = (TopicViewHolder) rowview.getTag();
                    }

                    ForumItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        if (forumModule.supportsUnread() && forumModule.isSignedIn() && !item.hasNew) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.supportsUnread() && forumModule.isSignedIn() && !item.hasNew) {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            viewHolder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // Both states are written because a recycled row may still carry the
                    // strike-through from a deleted topic.
                    if (item.isDeleted) {
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        viewHolder.titleView.setPaintFlags(viewHolder.titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    viewHolder.titleView.setText(item.title);
                    if (appContext.themeManager.isDarkTheme()) {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        viewHolder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.replyNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.likeNumView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        viewHolder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // Author falls back from name to display name to id. The empty text keeps a
                    // recycled row from showing the previous author.
                    if (item.authorName != null) {
                        viewHolder.authorView.setText(item.authorName);
                    } else if (item.authorDisplayName != null) {
                        viewHolder.authorView.setText(item.authorDisplayName);
                    } else if (item.authorId != null) {
                        viewHolder.authorView.setText(item.authorId);
                    } else {
                        viewHolder.authorView.setText("");
                    }

                    // Counters at zero hide both the number and its icon: a topic with 0 views
                    // shows no view count.
                    if (item.viewCount > 0) {
                        viewHolder.viewCountView.setText(String.valueOf(item.viewCount));
                        viewHolder.viewCountView.setVisibility(View.VISIBLE);
                        viewHolder.viewIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.viewCountView.setVisibility(View.GONE);
                        viewHolder.viewIconView.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        viewHolder.replyNumView.setText(String.valueOf(item.replyCount));
                        viewHolder.replyNumView.setVisibility(View.VISIBLE);
                        viewHolder.replyIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.replyNumView.setVisibility(View.GONE);
                        viewHolder.replyIconView.setVisibility(View.GONE);
                    }

                    // The third divider follows the like count, so it disappears together with the
                    // likes.
                    if (item.likeCount > 0) {
                        viewHolder.likeNumView.setText(String.valueOf(item.likeCount));
                        viewHolder.likeNumView.setVisibility(View.VISIBLE);
                        viewHolder.likeIconView.setVisibility(View.VISIBLE);
                        viewHolder.breakerThreeView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.likeNumView.setVisibility(View.GONE);
                        viewHolder.likeIconView.setVisibility(View.GONE);
                        viewHolder.breakerThreeView.setVisibility(View.GONE);
                    }

                    // Last reply time is preferred over post time. A date from today shows only
                    // the time and older dates show the date, both in the device's default time
                    // zone.
                    Date date = item.lastReplyTime;
                    if (date == null) {
                        date = item.postTime;
                    }

                    if (date != null) {
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        Date now = new Date();
                        if (DateUtils.isSameDay(date, now)) {
                            viewHolder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            viewHolder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date the time view stays VISIBLE with blank text, so it still
                        // counts as shown in the divider count below.
                        viewHolder.timeView.setVisibility(View.VISIBLE);
                        viewHolder.timeView.setText("");
                    }

                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        viewHolder.shortContentView.setText(item.shortContent);
                        viewHolder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.shortContentView.setVisibility(View.GONE);
                    }

                    if (item.iconUrl != null && item.iconUrl.length() > 0) {
                        Uri uri = Uri.parse(item.iconUrl);
                        viewHolder.userIconView.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            viewHolder.userIconView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            viewHolder.userIconView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    if (item.isClosed) {
                        viewHolder.closeIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.closeIconView.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        viewHolder.stickyIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.stickyIconView.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        viewHolder.announceIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.announceIconView.setVisibility(View.GONE);
                    }

                    // Dividers are reset, then set by counting which of replies, views and time
                    // are visible. Three shows both dividers. The pair of replies and views
                    // without time shows the first, any other pair shows the second, and one
                    // leaves both hidden. Example: 5 replies, 0 views and a date give 2, so the
                    // second divider shows.
                    viewHolder.breakerView.setVisibility(View.GONE);
                    viewHolder.breakerTwoView.setVisibility(View.GONE);

                    int itemTypeCounter = 0;
                    if (viewHolder.replyNumView.getVisibility() == View.VISIBLE) {
                        itemTypeCounter++;
                    }
                    if (viewHolder.viewCountView.getVisibility() == View.VISIBLE) {
                        itemTypeCounter++;
                    }
                    if (viewHolder.timeView.getVisibility() == View.VISIBLE) {
                        itemTypeCounter++;
                    }

                    if (itemTypeCounter == 3) {
                        viewHolder.breakerView.setVisibility(View.VISIBLE);
                        viewHolder.breakerTwoView.setVisibility(View.VISIBLE);
                    } else if (itemTypeCounter == 2) {
                        if (viewHolder.replyNumView.getVisibility() == View.VISIBLE
                                && viewHolder.viewCountView.getVisibility() == View.VISIBLE
                                && viewHolder.timeView.getVisibility() == View.GONE) {
                            viewHolder.breakerView.setVisibility(View.VISIBLE);
                            viewHolder.breakerTwoView.setVisibility(View.GONE);
                        } else {
                            viewHolder.breakerView.setVisibility(View.GONE);
                            viewHolder.breakerTwoView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Mirrors the item's flag. toggleSubscribe also changes this icon directly on
                    // the visible row.
                    if (item.isSubscribed) {
                        viewHolder.subscribeIconView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.subscribeIconView.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            return rowview;
        }

    }

    /**
     * Fetches one page. The result lists are filled on the worker thread and read in onPostExecute
     * on the main thread. Only StartedBy and RepliedBy change success and errorMessage, so in
     * other modes success stays true.
     */
    public class TopicLoadTask extends AsyncTaskBase<Void, Void, Boolean> {
        public boolean success = true;
        public String errorMessage;
        public List<TopicInfo> topics;
        public List<TopicInfo> pinnedTopics;
        public List<TopicInfo> announcements;
        public List<ForumInfo> forums;

        @Override
        public void onPreExecute() {
            loading = true;
            // The centred progress bar shows only when nothing is listed yet. Later pages rely on
            // the footer instead.
            if (adapter == null || adapter.getCount() == 0) {
                setProgressVisible();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Reloads reset pageIndex to -1 first, so this is 0 for the first page and 3 after
                // three pages have loaded.
                int nextPageIndex = pageIndex + 1;

                // Config and account are loaded lazily before the first fetch. If there is no
                // session, a sign-in with the stored user name and password comes first.
                if (forumModule.config == null) {
                    appContext.forumManager.loadConfig(moduleId);
                }

                if (forumModule.account == null) {
                    if (!appContext.forumManager.hasSession()) {
                        String userName = appContext.credentialStore.getUserName(forumModule);
                        String password = appContext.credentialStore.getPassword(forumModule);
                        appContext.forumManager.signIn(userName, password);
                    }
                    appContext.forumManager.loadAccount(moduleId);
                }

                if (displayMode == Constants.DisplayMode.Browse) {
                    // Load PINNED and ANNOUNCEMENT
                    if (nextPageIndex == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "TOP");

                        announcements = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, nextPageIndex, pageSize, "");

                } else if (displayMode == Constants.DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, nextPageIndex, pageSize);

                    // The first Subscribed page also loads the subscribed forums, which are listed
                    // above the topics.
                    if (nextPageIndex == 0) {
                        appContext.forumManager.loadSubscribedForums(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }

                } else if (displayMode == Constants.DisplayMode.Participated) {
                    // Uses the user name and id from the arguments.
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, nextPageIndex, pageSize, userName, userId);

                } else if (displayMode == Constants.DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, nextPageIndex, pageSize);
                } else if (displayMode == Constants.DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, nextPageIndex, pageSize);
                } else if (displayMode == Constants.DisplayMode.StartedBy) {
                    // These modes return everything in one call, so paging is switched off here
                    // and onPostExecute then removes the footer. A null result leaves topics null.
                    ApiResponse.ApiResult<List<TopicInfo>> result = appContext.forumManager.getTopicsStartedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    canLoadMore = false;
                } else if (displayMode == Constants.DisplayMode.RepliedBy) {
                    ApiResponse.ApiResult<List<TopicInfo>> result = appContext.forumManager.getTopicsRepliedBy(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    canLoadMore = false;
                } else if (displayMode == Constants.DisplayMode.Search) {
                    topics = appContext.forumManager.searchTopics(moduleId, nextPageIndex, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                // A false result makes onPostExecute show the standard error message.
                return false;
            }

            return true;
        }

        @Override
        public void onProgressUpdate(Void... params) {
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                if (!isAdded()) {
                    return;
                }

                // Only StartedBy and RepliedBy can clear success. Their message, if any, is shown,
                // rows already listed stay visible, and pageIndex does not move.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    fadeOutProgressBar();

                    return;
                }

                if (result != null && result) {
                    // When neither list came back, the empty view shows and pageIndex does not
                    // move.
                    if (topics == null && forums == null) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        fadeOutProgressBar();

                        return;
                    }

                    // Counts this page as loaded, so it is 0 after the first fetch of a reload.
                    pageIndex++;

                    // Insert announcements and pinned topics
                    if (pageIndex == 0) {
                        // Each topic is inserted at index 0, which reverses each list and puts
                        // announcements above pinned topics: pinned [P1, P2] and announcements
                        // [A1, A2] ahead of [T1] give [A2, A1, P2, P1, T1]. Deleted entries are
                        // skipped, and the rest are flagged so their icons show.
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            for (TopicInfo topic : pinnedTopics) {
                                if (topic.isDeleted) {
                                    continue;
                                }
                                topic.isSticky = true;
                                topics.add(0, topic);
                            }
                        }
                        if (announcements != null && announcements.size() > 0) {
                            for (TopicInfo topic : announcements) {
                                if (topic.isDeleted) {
                                    continue;
                                }
                                topic.isAnnouncement = true;
                                topics.add(0, topic);
                            }
                        }
                    }

                    List<ForumItem> items = new ArrayList<>();

                    // Forum rows come first in the order received, then topic rows.
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumItem item = new ForumItem();
                            item.type = ForumItem.ItemType.Forum;
                            item.forumId = forum.id;
                            item.forumName = forum.name;
                            item.hasNew = forum.hasNew;
                            items.add(item);
                        }
                    }

                    // Copies every display and permission field of the topic into a row item.
                    for (TopicInfo topic : topics) {
                        ForumItem item = new ForumItem();
                        item.type = ForumItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.hasNew = topic.hasNew;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorId = topic.authorId;
                        item.likeCount = topic.likeCount;
                        item.lastReplyTime = topic.lastReplyTime;
                        item.postTime = topic.postTime;
                        item.shortContent = topic.shortContent;
                        item.iconUrl = topic.iconUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.isHot = topic.isHot;
                        item.canClose = topic.canClose;
                        item.canDelete = topic.canDelete;
                        item.canStick = topic.canStick;
                        item.canApprove = topic.canApprove;
                        item.isApproved = topic.isApproved;
                        item.canRename = topic.canRename;
                        items.add(item);
                    }

                    // The first adapter takes the items list as its backing list. Later pages are
                    // appended with addAll, which also tells the list to redraw. A list left
                    // without an adapter by a view rebuild gets the adapter back.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }
                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);

                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // The count includes the pinned topics and announcements added on page 0: with
                    // a page size of 20, 18 regular topics plus 3 pinned make 21, so paging stays
                    // on.
                    if (topics.size() < pageSize) {
                        canLoadMore = false;
                    }

                    // Also covers StartedBy and RepliedBy, which cleared canLoadMore in
                    // doInBackground.
                    if (!canLoadMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter != null && adapter.getCount() != 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                    }

                    // On the first page the list scrolls to the first row below the spacer header.
                    if (pageIndex == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;
                    fadeOutProgressBar();

                } else {
                    // Reached when doInBackground caught an exception.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    fadeOutProgressBar();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
    }

    /**
     * Subscribes to or unsubscribes from one topic row, given its adapter index with the header
     * already removed.
     */
    public class SubscribeToggleTask extends AsyncTaskBase<Void, Void, ApiResponse.ActionResult> {
        public ForumItem topicItem;
        public int position;

        public SubscribeToggleTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the centred progress bar even when rows are already listed.
            setProgressVisible();

            try {
                topicItem = adapter.getItem(position);
                // Rows that are not topics request cancellation instead of sending a request.
                if (topicItem == null || topicItem.type != ForumItem.ItemType.Topic) {
                    cancel(false);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public ApiResponse.ActionResult doInBackground(Void... params) {
            try {
                // Flips the item's flag to the requested state, then sends the matching request.
                // It returns null when the call throws.
                if (topicItem.isSubscribed) {
                    topicItem.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, topicItem.topicId);
                } else {
                    topicItem.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, topicItem.topicId);
                }
            } catch (Exception e) {
                Logger.logException(e);
                return null;
            }
        }

        @Override
        public void onPostExecute(ApiResponse.ActionResult result) {
            // fadeOutProgressBar checks for a view itself, so it runs before the attachment check.
            fadeOutProgressBar();
            // The toast needs the activity, which is gone once the user has left the screen.
            if (!isAdded()) {
                return;
            }

            // Success shows nothing. On failure the server's message is shown when present,
            // otherwise the standard error text.
            if (result == null || !result.success) {
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A fade-out does not keep its end state, so the bar would appear again when the animation
     * ends. Setting it GONE at the end keeps it hidden.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Does nothing once the fragment has no view. Otherwise it fades the progress bar out and
     * hides it when the fade ends.
     */
    public final void fadeOutProgressBar() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Shows the centred progress bar. It is called when a load starts on an empty list and when a
     * subscribe toggle starts.
     */
    public final void setProgressVisible() {
        try {
            ((ProgressBar) getView().findViewById(R.id.progress)).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Implemented by the host activity and called with the module, forum and topic ids when a
     * topic row is tapped.
     */
    public interface ForumSelectionListener {
        void onForumSelected(Long moduleId, String forumId, String topicId);
    }
}
