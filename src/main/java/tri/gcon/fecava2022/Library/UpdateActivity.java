/*
 * Keeps one rule for downloads through the shared flag gConApp.needUpdate. A screen sets it when
 * it stops, and restartApp sets it too; in-app navigation clears it so the next screen skips the
 * download. On resume a missing user is registered first, and then updateIfNeeded posts to update.
 * saveUpdate then replaces the stored settings, the settings pages and all conference objects, and
 * onUpdated lets the subclass redraw. Every request goes through send, with the credentials from
 * userBody.
 */
package tri.gcon.fecava2022.Library;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.realm.Realm;
import tri.gcon.fecava2022.Activities.Home;
import tri.gcon.fecava2022.Objects.Hall;
import tri.gcon.fecava2022.Objects.Participant;
import tri.gcon.fecava2022.Objects.Poster;
import tri.gcon.fecava2022.Objects.Presentation;
import tri.gcon.fecava2022.Objects.Session;
import tri.gcon.fecava2022.Objects.Survey;
import tri.gcon.fecava2022.Objects.Tag;
import tri.gcon.fecava2022.Objects.Topic;
import tri.gcon.fecava2022.Objects.User;
import tri.gcon.fecava2022.R;

/**
 * Base of every screen. On resume it registers an anonymous user when none is stored, and downloads
 * the conference data when gConApp.needUpdate is set.
 */
public class UpdateActivity extends AppCompatActivity {
    /**
     * Created on first use and reused. Every response and error path dismisses it.
     */
    private Dialog pleaseWait;

    public Realm getDb() {
        // Opens the default Realm on each call; Kotlin subclasses read it as db.
        return Realm.getDefaultInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the resumed screen in the shared gConApp state before any request starts.
        gConApp.currentActivity = this;
        // A fresh install has no User. The update then waits for the registration's reply, because
        // userBody needs the stored id and password.
        if (gConApp.settings.getUser() == null) register(this::updateIfNeeded);
        else updateIfNeeded();
    }

    /** Puts the conference's language names on the language radios of a screen that has them (Settings). */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // findViewById returns null on screens without these views, so only layouts that have them
        // get the names.
        TextView language1 = findViewById(R.id.language1), language2 = findViewById(R.id.language2);
        if (language1 != null) language1.setText(gConApp.settings.language1);
        if (language2 != null) language2.setText(gConApp.settings.language2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // In-app navigation clears needUpdate before starting the next screen, which resumes before
        // this one stops; leaving the app stops the screen alone, so it updates when it comes back.
        gConApp.needUpdate = true;
    }

    /** Back is in-app navigation too: the screen below resumes without a download. */
    @Override
    public void onBackPressed() {
        gConApp.needUpdate = false;
        super.onBackPressed();
    }

    public void showPleaseWaitDialog() {
        // Built once per activity. The transparent window without dim shows only the progress
        // layout.
        if (pleaseWait == null) {
            pleaseWait = new Dialog(this);
            pleaseWait.setCancelable(false);
            pleaseWait.requestWindowFeature(Window.FEATURE_NO_TITLE);
            pleaseWait.setContentView(R.layout.progress_bar_update);
            pleaseWait.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            pleaseWait.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // Never shown twice, since register, activation and the update can each call this.
        if (!pleaseWait.isShowing()) pleaseWait.show();
    }

    public void hidePleaseWaitDialog() {
        // Does nothing before the dialog has been created.
        if (pleaseWait != null) pleaseWait.dismiss();
    }

    public void createToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void goToHome() {
        gConApp.needUpdate = false;
        Intent i = new Intent(this, Home.class);
        // CLEAR_TOP goes back to an existing Home and closes the screens above it instead of
        // stacking a new one; finish closes this screen as well.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public int convertDPtoPX(float dp) {
        // Example: 10 dp on a display of density 2.0 gives 20 px. The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /** Asks for the code from the participant's registration; the right one makes the user that participant. */
    public void startActivation() {
        Dialog dialog = new Dialog(this, R.style.ActivationDialog);
        dialog.setContentView(R.layout.activation_dialog);
        EditText code = dialog.findViewById(R.id.activation_code);
        // Each tap sends a new request, and the dialog stays open on a wrong code.
        dialog.findViewById(R.id.activation_send).setOnClickListener(v -> {
            showPleaseWaitDialog();
            send("participant/activation", userBody(code.getText().toString()), response -> {
                hidePleaseWaitDialog();
                if (response.optBoolean("access")) {
                    dialog.dismiss();
                    // Stored as not anonymouse, replacing the anonymous user. The app then
                    // restarts with an update under that user.
                    storeUser(response, false);
                    restartApp();
                } else {
                    createToast(getString(R.string.wrong_activation_code));
                }
            });
        });
        dialog.show();
    }

    /** Makes the user a new anonymous one again. */
    public void startDeactivation() {
        showPleaseWaitDialog();
        // register's reply always hides the wait dialog. Only when access is true does it store a
        // new anonymous user and restart.
        register(this::restartApp);
    }

    /** Reads the settings again and starts Home in a new task, with an update. */
    public void restartApp() {
        // A new AppSettings reads the preferences again and drops the in-memory filter.
        gConApp.settings = new AppSettings(getApplicationContext());
        gConApp.needUpdate = true;
        Intent i = new Intent(this, Home.class);
        // NEW_TASK with CLEAR_TASK removes every screen of the task and starts Home as its only
        // screen.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void register(Runnable then) {
        // Sends an empty body, and the reply supplies the new user_id and user_password. Without
        // access nothing is stored and then never runs, so the screen gets no download.
        send("participant/register", new JSONObject(), response -> {
            hidePleaseWaitDialog();
            if (response.optBoolean("access")) {
                storeUser(response, true);
                then.run();
            }
        });
    }

    private void updateIfNeeded() {
        // The flag is cleared before the request, so a second resume during the download does not
        // start another one.
        if (!gConApp.needUpdate) return;
        gConApp.needUpdate = false;
        showPleaseWaitDialog();
        send("update", userBody(null), response -> {
            if (response.optBoolean("access")) {
                // A reply without access leaves the stored data as it was, and onUpdated is not
                // called.
                saveUpdate(response);
                onUpdated();
            }
            hidePleaseWaitDialog();
        });
    }

    /** Called when a download of the conference data has been stored. */
    protected void onUpdated() {
    }

    private void send(String path, JSONObject body, Response.Listener<JSONObject> listener) {
        // On error the wait dialog is hidden and the connection toast shown. A success goes to
        // listener alone, which has to hide the dialog itself.
        gConApp.mInstance.getRequestQueue().add(new JsonObjectRequest(Request.Method.POST,
                gConApp.settings.SERVER_URL() + path, body, listener, error -> {
            hidePleaseWaitDialog();
            createToast(getString(R.string.check_internet_connection));
        }));
    }

    private JSONObject userBody(String code) {
        // With no stored user the next line throws. This is why onResume registers before the
        // first update.
        User user = gConApp.settings.getUser();
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", user.getId());
            body.put("user_password", user.getPassword());
            // code is null except for activation. JSONObject.put with a null value removes the
            // key, so the update body carries only the credentials.
            body.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return body;
    }

    private void storeUser(JSONObject response, boolean anonymouse) {
        // A new unmanaged User is copied in. Deleting every User first keeps at most one, which
        // getSavedUser relies on.
        User user = new User();
        user.setId(response.optString("user_id"));
        user.setPassword(response.optString("user_password"));
        user.setAnonymouse(anonymouse);
        getDb().executeTransaction(realm -> {
            realm.delete(User.class);
            realm.copyToRealm(user);
        });
    }

    private void saveUpdate(JSONObject response) {
        // The reply must carry a settings object; any flag missing from it is stored as false.
        JSONObject s = response.optJSONObject("settings");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        for (String flag : AppSettings.FLAGS) editor.putBoolean(flag, s.optBoolean(flag));
        // Missing language names are stored as "", which AppSettings.read maps to language 1.
        editor.putString("language1", text(s, "language1")).putString("language2", text(s, "language2")).commit();
        gConApp.settings.read();
        // The settings page of each language, which Settings shows
        JSONArray pages = response.optJSONArray("settings_pages");
        File web = getExternalFilesDir("web");
        for (int i = 0; pages != null && i < pages.length(); i++) {
            // Page i of the array goes to settings_(i+1).html, so the first is settings_1.html. A
            // failed write is logged, and the remaining pages are still written.
            File page = new File(web, "settings_" + (i + 1) + ".html");
            try (FileOutputStream out = new FileOutputStream(page)) {
                out.write(pages.optString(i).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("Update", "cannot write " + page, e);
            }
        }

        // Map server ids to the managed copies, filled while each kind is stored, so later kinds
        // can link to earlier ones. The order below therefore matters: tags and participants come
        // before presentations and posters, sessions before presentations, and topics before
        // posters.
        Map<Integer, Tag> tags = new HashMap<>();
        Map<Integer, Session> sessions = new HashMap<>();
        Map<Integer, Participant> participants = new HashMap<>();
        Map<Integer, Topic> topics = new HashMap<>();
        getDb().executeTransaction(realm -> {
            // Deleting and storing happen in one transaction. User is not in the list, so the
            // login survives an update.
            for (Class<?> c : new Class<?>[]{Tag.class, Hall.class, Session.class, Participant.class,
                    Presentation.class, Topic.class, Poster.class, Survey.class}) realm.delete(c);
            // copyToRealm returns the managed object, and that is what the map keeps for linking.
            each(response, "tags", o -> tags.put(o.optInt("id"),
                    realm.copyToRealm(new Tag(o.optInt("id"), text(o, "slug"), text(o, "color")))));
            each(response, "halls", o -> realm.copyToRealm(new Hall(o.optInt("id"), text(o, "name"))));
            // A session holds its hall only as hall_id, so halls need no map.
            each(response, "sessions", o -> sessions.put(o.optInt("id"), realm.copyToRealm(
                    new Session(o.optInt("id"), text(o, "name"), text(o, "day"), o.optInt("hall_id")))));
            each(response, "participants", o -> participants.put(o.optInt("id"), realm.copyToRealm(
                    new Participant(o.optInt("id"), text(o, "firstname"), text(o, "surname"),
                            text(o, "titles_before"), text(o, "titles_after"), text(o, "company"),
                            text(o, "country"), text(o, "function"), text(o, "description"),
                            text(o, "instagram"), text(o, "linkedin")))));
            each(response, "presentations", o -> realm.copyToRealm(new Presentation(o.optInt("id"),
                    text(o, "name"), text(o, "start_time"), o.optInt("time"), sessions.get(o.optInt("session_id")),
                    tags.get(o.optInt("primary_tag")), pick(o, "tags", tags), pick(o, "speakers", participants),
                    pick(o, "authors", participants), o.optBoolean("has_questions"), text(o, "abstract"))));
            each(response, "topics", o -> topics.put(o.optInt("id"), realm.copyToRealm(new Topic(o.optInt("id"),
                    text(o, "name"), o.isNull("day") ? null : text(o, "day"), o.optInt("order")))));
            each(response, "posters", o -> realm.copyToRealm(new Poster(o.optInt("id"), text(o, "name"),
                    text(o, "abstract"), o.optInt("order"), o.optInt("topic_id"), topics.get(o.optInt("topic_id")),
                    tags.get(o.optInt("primary_tag")), pick(o, "tags", tags), pick(o, "authors", participants))));
            each(response, "surveys", o -> realm.copyToRealm(new Survey(o.optInt("id"), text(o, "name"),
                    o.optInt("count"), o.optBoolean("is_game"))));
        });
    }

    /** A string field, "" when missing or null (optString would give "null"). */
    private static String text(JSONObject o, String key) {
        // A number is returned in string form: 5 gives "5".
        return o.isNull(key) ? "" : o.optString(key);
    }

    private static void each(JSONObject o, String key, Consumer<JSONObject> action) {
        JSONArray a = o.optJSONArray(key);
        // A missing array does nothing. An element that is not an object reaches the action as
        // null.
        for (int i = 0; a != null && i < a.length(); i++) action.accept(a.optJSONObject(i));
    }

    /** The objects that the ids of the array o[key] name. */
    private static <T> List<T> pick(JSONObject o, String key, Map<Integer, T> byId) {
        List<T> list = new ArrayList<>();
        JSONArray ids = o.optJSONArray(key);
        // An id with no match adds null, so positions are kept: ids [3, 9] with only 3 known give
        // [the object for 3, null].
        for (int i = 0; ids != null && i < ids.length(); i++) list.add(byId.get(ids.optInt(i)));
        return list;
    }
}
