/*
 * Shows the detail screen for one poster read from Realm and lets the user rate it on the server.
 * onCreate loads the poster by the id in the arguments, and onCreateView inflates the layout once
 * and fills it through createView. createView shows or hides each section according to the
 * poster's data and the app settings. The rating button opens a dialog that starts in a loading
 * state: getCurrentRating fetches the user's existing vote and reveals the dialog body, and
 * sendRating posts the chosen vote. Both requests send the stored user's credentials through the
 * app's shared Volley queue.
 */
package tri.gcon.fecava2022.Fragments

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Personal
import tri.gcon.fecava2022.Objects.Poster
import tri.gcon.fecava2022.Objects.User
import tri.gcon.fecava2022.UI.ActionButton
import tri.gcon.fecava2022.UI.MyFlowLayout
import tri.gcon.fecava2022.UI.ParticipantRow
import tri.gcon.fecava2022.UI.PersonalButton
import tri.gcon.fecava2022.UI.PersonalType
import tri.gcon.fecava2022.UI.RatingBar
import tri.gcon.fecava2022.UI.TagView
import tri.gcon.fecava2022.UI.buttonType

/**
 * Expects a "poster_id" argument; the poster field starts as an empty Poster and is replaced in
 * onCreate before any view is built.
 */
class PosterInfo : Fragment() {

    /**
     * Kept for the fragment's lifetime so the layout is inflated and populated only once; later
     * onCreateView calls return this same view.
     */
    private var mRootView: View? = null
    private var poster = Poster()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set before the fragment is created, or the !! throws. A missing key
        // falls back to 0, and findFirst must still find a poster with that id, or the next line
        // throws.
        val id = arguments!!.getInt("poster_id", 0)
        val realm = Realm.getDefaultInstance()
        poster = realm.where(Poster::class.java).equalTo("id", id).findFirst()!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // createView appends children to containers, so it runs only on a freshly inflated layout;
        // later calls reuse the already populated view instead of rebuilding it.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_poster_info, container, false)
            createView(mRootView!!)
        }

        return mRootView
    }

    /**
     * The cast assumes the host context is a Programme activity and throws otherwise; each return
     * to the foreground tells the activity which screen is active.
     */
    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterInfo")
    }

    /**
     * Every section depends on a check of the poster or of gConApp.settings, and each box is
     * switched together with its separator. topic must be non-null, or the first check throws.
     */
    private fun createView(v: View) {
        //Imposto la data se è un giorno della fiera, altrimenti tralascio
        if (poster.topic!!.day != null) {
            val poster_day = v.findViewById<TextView>(R.id.poster_day)
            poster_day.text = poster.topic!!.day.toString()
        }

        //Imposto il tag di colore
        val border = v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.primary_tag).background as GradientDrawable
        // Posters without a primary tag get the neutral border colour. Otherwise the tag's colour
        // string must be parseable by Color.parseColor, for example "#FF0000", or it throws
        // IllegalArgumentException.
        if (poster.primaryTag == null)
            border.setColor(context!!.getColor(R.color.item_border))
        else
            border.setColor(Color.parseColor(poster.primaryTag!!.color))

        //Imposto il titolo
        v.findViewById<View>(R.id.poster_item).findViewById<TextView>(R.id.poster_name).text = poster.name

        //Imposto il tipo
        v.findViewById<View>(R.id.poster_item).findViewById<TextView>(R.id.topic_name).text = poster.topic!!.name

        //Imposto le tags
        if (poster.tags.isNotEmpty()) {
            // The tag box and its separator are revealed only when there is at least one tag; each
            // tag becomes a TagView built from its slug and colour.
            v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.tags_box).visibility = View.VISIBLE
            v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator2).visibility = View.VISIBLE
            for (tag in poster.tags)
                v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.tags_layout_box).addView(TagView(context!!, tag.slug, tag.color))
        }

        //Imposto gli autori del poster
        if (poster.authors.isEmpty()) {
            // With no authors, the participant box and its separator are hidden entirely.
            // Otherwise each author gets a row that opens that participant's info screen through
            // the Programme activity.
            v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.participant_box).visibility = View.GONE
            v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator4).visibility = View.GONE
        }
        else {
            for (author in poster.authors) {
                val user_row = ParticipantRow(context!!, author, includeType =  false)
                // author.id must be non-null when the row is tapped; the true flag is passed to
                // startParticipantInfo unchanged.
                user_row.setOnClickListener { (context as Programme).startParticipantInfo(author.id!!, true) }
                (v.findViewById<View>(R.id.poster_item)).findViewById<LinearLayout>(R.id.participant_box).addView(user_row)
            }
            (v.findViewById<View>(R.id.poster_item)).findViewById<LinearLayout>(R.id.participant_box).visibility = View.VISIBLE
            v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator4).visibility = View.VISIBLE
        }

        //Oscuro il poster se non rientra nei filtri attivi
        if (gConApp.settings.activeFilter) {
            // The overlay starts visible and is hidden as soon as one active filter tag is on the
            // poster. Example: with filters {A, B}, poster tags {B} hide it, and poster tags {C}
            // leave it visible. A poster with no tags is also cleared when filterWithoutTag is on.
            v.findViewById<RelativeLayout>(R.id.poster_box_overlay).visibility = View.VISIBLE
            for (tag in gConApp.settings.filterTag) {
                if (poster.tags.contains(tag)) {
                    v.findViewById<RelativeLayout>(R.id.poster_box_overlay).visibility = View.GONE
                    break
                }
            }
            if (poster.tags.size == 0 && gConApp.settings.filterWithoutTag)
                v.findViewById<RelativeLayout>(R.id.poster_box_overlay).visibility = View.GONE
        }
        else
            v.findViewById<RelativeLayout>(R.id.poster_box_overlay).visibility = View.GONE

        // separator3 starts hidden, and any of the three button blocks below turns it on, so it
        // appears only when at least one button is added.
        v.findViewById<View>(R.id.separator3).visibility = View.GONE

        //Mostro il pulsante per votare il poster
        if (gConApp.settings.poster_rating) {
            // The click opens the rating dialog for this poster; the host activity must be an
            // UpdateActivity or the cast throws.
            val button = ActionButton(context!!, getString(R.string.button_rating), buttonType.RATING, enable = false) { openRatingDialog(context!!, activity as UpdateActivity, poster.id!!) }
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(button)

            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        //Mostro il pulsante per scaricare il poster
        if (gConApp.settings.poster_download) {
            val button = ActionButton(context!!, getString(R.string.button_download), buttonType.DOWNLOAD, enable = false) { Log.e("Click", "Download") }
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(button)

            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        //Personalizzazione impostata
        if (gConApp.settings.personal && poster.topic!!.day != null) {
            //Mostro il pulsante per aggiugere il poster alla propria programmazione
            v.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
            // The personal button is offered only for posters that have a scheduled day.
            v.findViewById<MyFlowLayout>(R.id.buttons_box).visibility = View.VISIBLE

            val realm = Realm.getDefaultInstance()
            // The button's initial state is true when a Personal record already references this
            // poster's id.
            val personal = realm.where(Personal::class.java).equalTo("poster.id", poster.id).findFirst() != null
            val button = PersonalButton(context!!, PersonalType.POSTER, poster.id!!, personal)
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(button)
        }

        //Mostro l'abstract del poster
        if (poster.abstractum.isNotEmpty()) {
            // The abstract is inserted as raw HTML after a header whose style loads the font from
            // the app assets, so its markup is rendered by the WebView.
            v.findViewById<View>(R.id.separator5).visibility = View.VISIBLE
            val header = "<html><head><style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}</style></head><body>"
            val pageData = "$header${poster.abstractum}</body></html>"

            v.findViewById<WebView>(R.id.info_box).loadDataWithBaseURL("", pageData, "text/html", "UTF-8", "")
            v.findViewById<WebView>(R.id.info_box).visibility = View.VISIBLE
        }
    }

    //Finestra per la votazione del poster
    fun openRatingDialog(context: Context, activity: UpdateActivity, poster_id: Int) {
        //Mostro la finestra di votazione
        val ratingDialog = Dialog(context, R.style.ActivationDialog)
        // Back presses and outside touches do not close the dialog; only the close button or a
        // request outcome dismisses it.
        ratingDialog.setCancelable(false)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        ratingDialog.setContentView(dialogView)
        // The body is hidden and the spinner shown until getCurrentRating answers, so the user
        // cannot vote before the stored value arrives.
        ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.GONE
        ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
        ratingDialog.show()

        ratingDialog.findViewById<LinearLayout>(R.id.send_button).setOnClickListener { sendRating(ratingDialog, activity, poster_id) }
        ratingDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { ratingDialog.dismiss() }

        // Fetches the stored vote asynchronously; the body becomes visible only when this request
        // finishes, either way.
        getCurrentRating(ratingDialog, activity, poster_id)
    }

    //Invio della votazione
    private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, poster_id: Int) {
        // A rating of zero or less counts as no vote: it only shows a toast and nothing is sent.
        if (ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating() > 0) {
            val url = gConApp.settings.SERVER_URL() + "poster/rating"
            val postData = JSONObject()

            val realm = Realm.getDefaultInstance()
            // A stored User record is required; the user!! on the next line throws if none exists.
            val user = realm.where(User::class.java).findFirst()

            postData.put("user_id", user!!.id)
            postData.put("user_password", user.password)
            postData.put("poster_id", poster_id)
            Log.e("rating", ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating().toString())

            // The rating is sent as a string, while poster_id goes as a number.
            postData.put("rating", ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating().toString())
            val jsonObjReq = JsonObjectRequest(Request.Method.POST, url, postData, Response.Listener {
                Log.e("Response", it.toString())
                // On success the dialog closes and a confirmation toast appears; the response
                // content is only logged.
                ratingDialog.dismiss()
                activity.createToast(activity.getString(R.string.toast_rating_sent))
            }, Response.ErrorListener {
                //Errore nella richiesta
                ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                // On failure the dialog stays open with its body shown and the spinner hidden, so
                // the user can send again or close.
                ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

                //Mostro l'errore
                activity.createToast(activity.getString(R.string.check_internet_connection))
            })
            // Queued on the app-wide Volley queue, which delivers callbacks on the main thread;
            // that is what lets them touch the dialog views.
            gConApp.mInstance.requestQueue.add(jsonObjReq)
        }
        else
            activity.createToast(activity.getString(R.string.toast_rating_empty))
    }

    //Recupero del voto assegnato al poster
    private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, poster_id: Int) {
        // Posts the same credentials and poster_id as sendRating but without a rating field.
        val url = gConApp.settings.SERVER_URL() + "poster/rating"
        val postData = JSONObject()

        val realm = Realm.getDefaultInstance()
        val user = realm.where(User::class.java).findFirst()

        postData.put("user_id", user!!.id)
        postData.put("user_password", user.password)
        Log.e("Rating", poster_id.toString())
        postData.put("poster_id", poster_id)

        val jsonObjReq = JsonObjectRequest(Request.Method.POST, url, postData, Response.Listener {
            Log.e("Response", it.toString())
            ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

            // The bar is updated only when the access flag is true. The server's rating is passed
            // one lower, so 3 becomes changeRate(2) and a null rating becomes changeRate(-1).
            if (it.getBoolean("access"))
                ratingDialog.findViewById<RatingBar>(R.id.rating).changeRate((if (it.isNull("rating")) 0 else it.getInt("rating")) - 1)
        }, Response.ErrorListener {
            //Errore nella richiesta
            ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE

            // A failed lookup closes the dialog, so no vote can be sent until the user reopens it.
            ratingDialog.dismiss()
            activity.createToast(activity.getString(R.string.check_internet_connection))
        })
        gConApp.mInstance.requestQueue.add(jsonObjReq)
    }
}
