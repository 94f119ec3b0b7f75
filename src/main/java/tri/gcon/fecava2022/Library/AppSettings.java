/*
 * Holds the conference settings that UpdateActivity.saveUpdate writes to the default
 * SharedPreferences, after which saveUpdate calls read so that the fields match. The filter fields
 * live only in memory, and a new AppSettings, such as the one restartApp makes, starts them empty
 * again. The server URL and the user are looked up on every call rather than held here.
 */
package tri.gcon.fecava2022.Library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.realm.Realm;
import tri.gcon.fecava2022.Objects.Tag;
import tri.gcon.fecava2022.Objects.User;
import tri.gcon.fecava2022.R;

/**
 * The settings of the conference as the last update stored them in the default SharedPreferences,
 * read when this object is made.
 */
public class AppSettings {
    /** Keys of the boolean flags, the same in the update's "settings" and in the preferences. */
    static final String[] FLAGS = {"multilanguage", "networking_button", "personal", "activation",
            "poster_rating", "poster_download", "presentation_rating", "presentation_download",
            "presentation_note", "presentation_discussions"};

    private final Context context;

    /**
     * Each flag is false until an update has stored it.
     */
    public boolean multilanguage, networking_button, personal, activation, poster_rating, poster_download,
            presentation_rating, presentation_download, presentation_note, presentation_discussions;
    /** 1 or 2: which of language1 and language2 the "language" preference names. */
    public int language;
    public String language1, language2;
    public boolean activeFilter = false, filterWithoutTag = false;
    public List<Tag> filterTag = new ArrayList<>();
    public Date filterDate = null;

    public AppSettings(Context context) {
        this.context = context;
        read();
    }

    /** Reads the conference's settings again from the preferences, leaving the filter as it is. */
    void read() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        multilanguage = p.getBoolean("multilanguage", false);
        networking_button = p.getBoolean("networking_button", false);
        personal = p.getBoolean("personal", false);
        activation = p.getBoolean("activation", false);
        poster_rating = p.getBoolean("poster_rating", false);
        poster_download = p.getBoolean("poster_download", false);
        presentation_rating = p.getBoolean("presentation_rating", false);
        presentation_download = p.getBoolean("presentation_download", false);
        presentation_note = p.getBoolean("presentation_note", false);
        presentation_discussions = p.getBoolean("presentation_discussions", false);
        language1 = p.getString("language1", "");
        language2 = p.getString("language2", "");
        // A stored language equal to language2 selects 2; anything else, a missing preference
        // included, selects 1. With language2 empty the result is always 1.
        language = !language2.isEmpty() && language2.equals(p.getString("language", null)) ? 2 : 1;
    }

    /**
     * Read on every call, so a changed server_url preference applies from the next request. The
     * string resource is the default.
     */
    public String SERVER_URL() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url));
    }

    public User getSavedUser() {
        // The first stored User, or null. UpdateActivity.storeUser deletes every User before it
        // stores one, so at most one exists.
        return Realm.getDefaultInstance().where(User.class).findFirst();
    }

    public User getUser() {
        // Same as getSavedUser.
        return getSavedUser();
    }
}
