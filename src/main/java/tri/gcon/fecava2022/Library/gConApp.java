/*
 * Sets up process-wide state before any activity runs: the instance, the settings and the update
 * flag are kept in static fields, and one Volley queue is built lazily and shared by the whole
 * app.
 */
package tri.gcon.fecava2022.Library;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import io.realm.Realm;

public class gConApp extends Application {
    public static AppSettings settings;
    public static gConApp mInstance;
    /** Set while the conference data should be downloaded on the next resume of an UpdateActivity. */
    public static boolean needUpdate = true;
    /** The UpdateActivity last resumed. */
    public static UpdateActivity currentActivity;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        needUpdate = true;
        // Realm must be initialised before any getDefaultInstance call, such as those
        // Session.hall() and PersonalButton make.
        Realm.init(this);
        settings = new AppSettings(this);
    }

    public RequestQueue getRequestQueue() {
        // Created on the first call and then reused, so every caller, including the tests' request
        // listener, shares one queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this);
        return requestQueue;
    }
}
