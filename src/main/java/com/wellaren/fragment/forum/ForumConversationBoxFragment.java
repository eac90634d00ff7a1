/*
 * Shows a paged, endlessly scrolling list of conversations for one forum module, whose id comes
 * from the "ARG_MODULE_ID" argument. A background task asks the forum manager for page `page + 1`
 * of `pageSize` rows. On success it bumps `page` and either creates the adapter or appends to it.
 * A scroll listener starts the next task once the last row is visible and the previous task has
 * finished. Refresh, and a successful return from the new-conversation screen, clear the adapter,
 * reset `page` to -1, re-add the loading footer and load again. Tapping a row stores the
 * conversation on the shared forum session and passes its id to the host activity's listener.
 */
package com.wellaren.fragment.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.wellaren.activity.forum.ForumNewConversationActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.global.one.world.news.R;

import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumModule;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;
import app.core.util.DimensionUtils;
import app.core.util.Logger;
import app.core.api.ApiResponse;
import app.core.support.AsyncTaskBase;
import app.core.support.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * The host activity must implement OnConversationSelectedListener, or attaching throws. The fields
 * below are shared between the lifecycle callbacks, the scroll listener and the load task, all of
 * which run on the UI thread except doInBackground.
 */
public class ForumConversationBoxFragment extends Fragment {

	public ListView listView;
	public TextView emptyView;
	public ConversationAdapter adapter;

	/**
	 * Read from the arguments in onActivityCreated; Bundle.getLong yields 0 when the key is
	 * absent.
	 */
	public long moduleId;
	public ForumModule forumModule;
	public OnConversationSelectedListener listener;
	public View footerView;
	public ApplicationContext appContext;
	/**
	 * Stays null until the first load starts. Its FINISHED status gates both scroll-triggered
	 * loads and refresh.
	 */
	public LoadConversationsTask loadTask;

	/**
	 * Index of the last page loaded successfully, with -1 meaning none. The task requests page +
	 * 1, so the first request is page 0.
	 */
	public int page = -1;
	/**
	 * A page returning fewer rows than this is taken as the last one.
	 */
	public int pageSize = 20;
	/**
	 * While true, the loading footer is attached and scrolling to the end may start another load.
	 */
	public boolean hasMore = true;
	public boolean loading = false;

	/* Get the actionbar size */
	public int getActionBarSize() {
		// Resolves the theme's action bar height in pixels. It returns -1 if the attribute has no
		// dimension, and it recycles the TypedArray so the styled attributes are released.
		int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
		TypedArray a = getActivity().obtainStyledAttributes(actionBarSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		return actionBarSize;
	}

	public ForumConversationBoxFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View rootView = getView();

		// Any exception here is only logged, so the remaining setup steps after the failing one
		// are skipped.
		try {
			ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			moduleId = getArguments().getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getModule(moduleId);

			emptyView = (TextView) rootView.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) rootView.findViewById(R.id.list);
			listView.setVisibility(View.GONE);

			// Add empty view to move listview below actionbar
			View emptyHeader = new View(getActivity());
			// The header is action bar height plus 2dp, so the first real row starts just below
			// the action bar when the list scrolls behind it.
			emptyHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarSize() + DimensionUtils.dpToPx(appContext, 2.0F)));
			emptyHeader.setMinimumHeight(getActionBarSize());
			// A clickable header handles its own taps, so they do not reach the item click
			// listener, where position 0 would map to adapter index -1.
			emptyHeader.setClickable(true);
			listView.addHeaderView(emptyHeader);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position counts the header row; openConversation subtracts it.
					openConversation(position);
				}
			});

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Loads when the last row is on screen and the previous task is done. For
					// example, with 1 header, 20 items and 1 footer, firstVisibleItem 15 plus
					// visibleItemCount 7 equals totalItemCount 22. A null loadTask blocks this
					// until the first load has started.
					if (hasMore && (visibleItemCount > 0) && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) == totalItemCount) && !loading && loadTask != null
							&& loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
						loadTask = new LoadConversationsTask();
						loadTask.execute();
					}
				}
			});

			// The footer is added as a non-selectable row and only while more pages are expected.
			// A finished last page has already cleared hasMore.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView, null, false);
			}

			// A non-null task means this fragment already loaded before its view was recreated. If
			// the task is still running, its onPostExecute binds the list instead.
			if (loadTask != null) {
				if (loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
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
						// A finished task with no adapter means the first load failed, so the
						// empty view is shown.
						listView.setAdapter(adapter);
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				// First creation: starts loading page 0.
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used when starting the new-conversation screen. On result code
		// 1 the list is reset and reloaded from page 0, the same way refresh does it.
		if (requestCode == 8) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				// The footer is added again only if the last page had removed it, so it is never
				// attached twice.
				if (!hasMore) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView, null, false);
				}
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Wrong host types are rethrown as a ClassCastException with a readable message.
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Set here so onActivityCreated and the task can use the application's managers.
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		try {
			MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
			MenuItem menuNewConversation = menu.findItem(R.id.menu_new_conversation);

			// Icons are tinted white when white contrasts with the themed action bar background,
			// and grey600 otherwise.
			int color = ColorUtils.contrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor);
			if (color == Color.WHITE) {
				// Set the menu icon
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.white);
				menuNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversation, R.color.white);
			} else {
				// Set the menu icon
				menuRefresh.setIcon(R.drawable.refresh);
				MenuIconTinter.tint(appContext, menuRefresh, R.color.grey600);
				menuNewConversation.setIcon(R.drawable.pencil_outline);
				MenuIconTinter.tint(appContext, menuNewConversation, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from XML are not applied.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_new_conversation:
			// Signed-out users get the sign-in screen, started without a result. Signed-in users
			// get the new-conversation screen with request code 8, which onActivityResult reacts
			// to.
			if (!forumModule.isSignedIn()) {
				Intent intent = new Intent(appContext, ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				appContext.startActivity(intent);
			} else {
				Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				getActivity().startActivityForResult(intent, 8);
			}
			break;
		case R.id.menu_refresh:
			// A tap while a load is running is ignored, so two tasks never append to the same
			// list.
			if (loadTask == null || loadTask.getStatus() == AsyncTaskBase.TaskStatus.FINISHED) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				if (!hasMore) {
					hasMore = true;
					footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
					listView.addFooterView(footerView, null, false);
				}
				loadTask = new LoadConversationsTask();
				loadTask.execute();
			}
			break;
		}

		// The menu item is still passed to the superclass after being handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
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
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public final void openConversation(int position) {
		// Position is offset by one for the header view
		ForumConversation forumConversation = adapter.getItem(position - 1);
		appContext.forumSession.currentConversation = forumConversation;
		listener.onConversationSelected(moduleId, forumConversation.id);
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	public class ConversationViewHolder {
		public TextView authorView;
		public TextView timeView;
		public TextView titleView;
		public TextView contentView;
		public SimpleDraweeView avatarView;
	}

	// Handle API Result
	public class LoadConversationsTask extends AsyncTaskBase<Void, Void, ApiResponse.ApiResult<ConversationPage>> {
		public LoadConversationsTask() {
		}

		@Override
		public void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			showProgress();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public ApiResponse.ApiResult<ConversationPage> doInBackground(Void... params) {
			try {
				// With page -1 this requests 0; after one success it requests 1.
				int nextPage = page + 1;
				return appContext.forumManager.getConversations(moduleId, nextPage, pageSize);
			} catch (Exception ex) {
				Logger.logException(ex);
				// A null result is handled as a failure in onPostExecute.
				return null;
			}
		}

		@Override
		public void onPostExecute(ApiResponse.ApiResult<ConversationPage> result) {
			// Once the fragment is detached, its views and resources are no longer usable, so the
			// result is dropped.
			if (!isAdded()) {
				return;
			}

			// On failure, the list and its rows are hidden, the empty view is shown and a toast
			// appears. `page` is unchanged, so the next attempt asks for the same page.
			if (result == null || !result.success || result.data == null || result.data.conversations == null || result.data.conversations.size() < 0) {
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);

				String message;
				// A non-empty server message is shown in place of the generic error text.
				if (result != null && result.message != null && result.message.length() > 0) {
					message = result.message;
				} else {
					message = getString(R.string.standard_error_message);
				}
				Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			} else {
				// `page` advances only after a successful response.
				page++;
				// The first successful page becomes the ArrayAdapter's backing list. Later addAll
				// calls grow that same list, which the adapter's `conversations` field also reads.
				// The card layout follows the current theme.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
					}

					listView.setAdapter(adapter);
				} else {
					adapter.addAll(result.data.conversations);
					// After a view recreation, the adapter may exist while the new ListView has
					// none set.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// For example, 13 rows with pageSize 20 ends paging. A final page of exactly 20
				// rows needs one more request that returns fewer.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				// A successful but empty first page shows the empty view.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
				// On the first page, the list scrolls to the first item below the header.
				if (page == 0) {
					listView.setSelectionAfterHeaderView();
				}
				loading = false;
				hideProgressAnimated();
			}
			hideProgressAnimated();
		}
	}

	/**
	 * Failures, such as a missing view, are only logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Fades the spinner out, and the listener sets it to GONE when the fade ends. Nothing happens
	 * once the view is gone.
	 */
	public final void hideProgressAnimated() {
		try {
			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				anim.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(anim);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public List<ForumConversation> conversations;
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int itemLayoutRes;

		public ConversationAdapter(Context context, int resource, List<ForumConversation> objects, int itemLayoutRes) {
			super(context, resource, objects);
			// The context is cast to the application class to reach its theme manager.
			this.appContext = (ApplicationContext) context.getApplicationContext();
			this.conversations = objects;
			this.itemLayoutRes = itemLayoutRes;
			this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				ConversationViewHolder holder;
				if (convertView == null) {
					// New rows are inflated from the themed card layout chosen when the adapter
					// was created.
					convertView = inflater.inflate(itemLayoutRes, null, false);
					holder = new ConversationViewHolder();
					holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
					holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
					holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
					holder.contentView = (TextView) convertView.findViewById(R.id.shortcontent);
					holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
					convertView.setTag(holder);
				} else {
					// A recycled row reuses the holder set as its tag when it was first inflated.
					holder = (ConversationViewHolder) convertView.getTag();
				}

				ForumConversation conversation = conversations.get(position);

				String userName = null;
				String avatarUrl = null;
				// Participants map author keys to HashMaps holding an "icon_url" string and a
				// "username" byte array. The byte array is decoded with the platform default
				// charset.
				if (conversation.participants != null) {
					if (conversation.participants.containsKey(conversation.author)) {
						HashMap user = (HashMap) conversation.participants.get(conversation.author);
						if (user.containsKey("icon_url")) {
							avatarUrl = (String) user.get("icon_url");
						}

						if (user.containsKey("username")) {
							userName = new String((byte[]) user.get("username"));
						}
					}
				}

				// setOldController lets Fresco reuse the controller already on a recycled row's
				// image view.
				if (avatarUrl != null && avatarUrl.length() > 0) {
					Uri imageUri = Uri.parse(avatarUrl);
					PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(imageUri);
					controllerBuilder.setAutoPlayAnimations(true);
					controllerBuilder.setOldController(holder.avatarView.getController());
					DraweeController controller = controllerBuilder.build();
					holder.avatarView.setController(controller);
				} else {
					// With no avatar URL, a themed default image replaces any image left on a
					// recycled row.
					if (appContext.themeManager.isDarkTheme()) {
						holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
					} else {
						holder.avatarView.setImageResource(R.drawable.default_avatar_light);
					}
				}

				// Without a participant username, the raw author value is shown.
				if(userName==null) {
					userName = conversation.author;
				}
				holder.authorView.setText(userName);

				Date lastPostDate = conversation.lastUpdate;
				if (lastPostDate != null) {
					holder.timeView.setVisibility(View.VISIBLE);
					// For example, a post from earlier today shows only its time, while one from
					// yesterday shows its date, both in the device time zone.
					if (DateUtils.isSameDay(lastPostDate, new Date())) {
						holder.timeView.setText(DateUtils.formatTime(appContext, lastPostDate, TimeZone.getDefault()));
					} else {
						holder.timeView.setText(DateUtils.formatDate(appContext, lastPostDate, TimeZone.getDefault()));
					}

				} else {
					// Blank text clears any date left on a recycled row.
					holder.timeView.setVisibility(View.VISIBLE);
					holder.timeView.setText("");
				}

				if (appContext.themeManager.isDarkTheme()) {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
				} else {
					holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
					holder.contentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
				}

				// An empty or null title hides the title view, and the next row with a title shows
				// it again.
				if (conversation.title != null && conversation.title.length() > 0) {
					holder.titleView.setVisibility(View.VISIBLE);
					holder.titleView.setText(conversation.title);
				} else {
					holder.titleView.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				Logger.logException(ex);
			}
			return convertView;
		}
	}

	/**
	 * Implemented by the host activity, which receives the module id and the tapped conversation's
	 * id.
	 */
	public interface OnConversationSelectedListener {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onConversationSelected(Long moduleId, String conversationId);
	}

}
