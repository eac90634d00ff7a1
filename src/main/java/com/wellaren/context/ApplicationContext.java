package com.wellaren.context;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.global.one.world.news.R;

import app.core.api.ForumManager;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumModule;

/**
 * The application: starts Fresco and creates what the screens share. Settings are shared
 * preferences with their defaults in res/values/settings.xml.
 */
public class ApplicationContext extends Application {
    public ForumManager forumManager;
    public ThemeManager themeManager;
    public ModuleState moduleState;
    public ForumSession forumSession;
    public UiSettings uiSettings;
    public ScreenTracker screenTracker;
    public BarController barController;
    public CredentialStore credentialStore;

    @Override
    public void onCreate() {
        super.onCreate();
        Fresco.initialize(this);
        forumManager = new ForumManager(this);
        themeManager = new ThemeManager();
        moduleState = new ModuleState();
        forumSession = new ForumSession();
        uiSettings = new UiSettings();
        screenTracker = new ScreenTracker();
        barController = new BarController();
        credentialStore = new CredentialStore();
    }

    /**
     * Screens are started from this context too, which needs a task of their own.
     */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }

    public SharedPreferences settings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    public class ThemeManager {
        public boolean isDarkTheme() {
            return settings().getBoolean("dark_theme", getResources().getBoolean(R.bool.dark_theme));
        }

        public ThemeConfig getThemeConfig() {
            ThemeConfig config = new ThemeConfig();
            config.ActionBarBgColor = getString(R.string.action_bar_bg_color);
            config.FloatActionButtonBgColor = getString(R.string.float_action_button_bg_color);
            return config;
        }
    }

    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public class UiSettings {
        /**
         * 1: the search icon in the toolbar; 2: also the search field under the toolbar.
         */
        public int getSearchStyle() {
            return settings().getInt("search_style", getResources().getInteger(R.integer.search_style));
        }
    }

    public static class ModuleState {
        public long currentModule;

        public void setCurrentModule(long moduleId) {
            currentModule = moduleId;
        }
    }

    /**
     * What the user opened last, for the screen that shows it.
     */
    public static class ForumSession {
        public ForumItem currentTopic;
        public ForumConversation currentConversation;
    }

    /**
     * Whether the lists have scrolled the bars out of sight.
     */
    public static class BarController {
        public boolean barsHidden;

        public void onBarsHidden() {
            barsHidden = true;
        }

        public void onBarsShown() {
            barsHidden = false;
        }
    }

    /**
     * The user name and password of each module's last sign-in, kept across restarts.
     */
    public class CredentialStore {
        public SharedPreferences store() {
            return getSharedPreferences("credentials", MODE_PRIVATE);
        }

        public void remember(ForumModule module, String userName, String password) {
            store().edit().putString("name_" + module.id, userName).putString("password_" + module.id, password).apply();
        }

        public String getUserName(ForumModule module) {
            return store().getString("name_" + module.id, null);
        }

        public String getPassword(ForumModule module) {
            return store().getString("password_" + module.id, null);
        }
    }
}
