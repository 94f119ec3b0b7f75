/*
 * Shows the details of one conference presentation taken from the local Realm store, and runs a
 * rating dialog that talks to the server. The fragment reads its presentation in onCreate and
 * fills the view once through createView. Later, in onStart, it fills the view again when the
 * global filter date is newer than the time it first started. createView sets day, time, hall,
 * tags, participants, action buttons and the abstract, and flags in gConApp.settings show or hide
 * several of these parts. The rating flow opens a dialog, loads the current rating with
 * getCurrentRating and posts a new one with sendRating. Both calls send Volley POST requests to
 * the same server path with the stored user's id and password.
 */
package tri.gcon.fecava2022.Fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.Activities.Discussion.DiscussionActivity
import tri.gcon.fecava2022.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Personal
import tri.gcon.fecava2022.Objects.Presentation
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
 * The hosting activity must be an UpdateActivity, which is cast in onCreate, and a Programme,
 * which is cast in onResume and in click handlers. Either cast throws ClassCastException if the
 * activity is not that type.
 */
class PresentationInfo:Fragment() {
    /**
     * Holds the inflated layout across onCreateView calls, so the layout is inflated only once per
     * fragment instance and keeps its state when the fragment returns from the back stack.
     */
    private var mRootView: View?=null;
    lateinit var updateActivity: UpdateActivity;
    var presentation=Presentation();
    var presentation_id=0;
    /**
     * Stays null until the first onStart and is set only that once. After
     * gConApp.settings.filterDate passes it, every later onStart rebuilds the view.
     */
    private var last_update:Date? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments, and a missing
        // "presentation_id" gives 0.
        presentation_id = requireArguments().getInt("presentation_id", 0)
        // findFirst()!! throws NullPointerException when no Presentation has this id, so the id
        // must come from an existing record.
        presentation =Realm.getDefaultInstance().where(Presentation::class.java).equalTo("id",presentation_id).findFirst()!!
        updateActivity = activity as UpdateActivity;
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?{
        // Inflates and fills the layout only on the first call; later calls return the cached view
        // as it is.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_presentation_info, container,false);
            createView(mRootView!!);
        }
        return mRootView;
    }

    /**
     * Runs from onCreateView and again from onStart. The removeAllViews calls before tags,
     * participants and buttons are added keep a second run from duplicating those children.
     */
    private fun createView(v:View){
        // session!! throws if the presentation has no session. The same holds for the session and
        // hall lookups below.
        v.findViewById<TextView>(R.id.presentation_day).text = presentation.session!!.day.toString()
        (v.findViewById<RelativeLayout>(R.id.presentation_item).findViewById<View>(R.id.primary_tag).background as GradientDrawable).setColor(presentation.primaryTag.let{if(it == null) requireContext().getColor(R.color.item_border) else Color.parseColor(it.color)})
        v.findViewById<TextView>(R.id.presentation_name).text = this.presentation.name
        v.findViewById<TextView>(R.id.session_name).text = this.presentation.session!!.name
        v.findViewById<TextView>(R.id.session_name).setOnClickListener{
            (requireActivity() as Programme).startSessionInfo(this.presentation.session!!);
        }
        // Shows the start and end time, for example start_time "09:30" with time 45 becomes "09:30
        // - 10:15".
        v.findViewById<TextView>(R.id.presentation_time).text = "${this.presentation.start_time} - ${calculateTime(this.presentation.start_time,this.presentation.time.toInt())}"
        v.findViewById<TextView>(R.id.presentation_hall).text = this.presentation.session!!.hall()!!.name
        v.findViewById<LinearLayout>(R.id.tags_layout_box).removeAllViews()
        if(this.presentation.tags.isNotEmpty()){
            v.findViewById<LinearLayout>(R.id.tags_box).visibility=View.VISIBLE
            v.findViewById<View>(R.id.separator2).visibility=View.VISIBLE
            this.presentation.tags.forEach{
                v.findViewById<LinearLayout>(R.id.tags_layout_box).addView(TagView(this.requireContext(),it.slug,it.color))
            }
        }
        // With the filter active, the overlay starts visible and is hidden if the presentation
        // carries any tag from filterTag. For example, filterTag {A} and tags {B} leave it
        // visible, while tags {A, B} hide it.
        if(gConApp.settings.activeFilter){
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.VISIBLE;
            gConApp.settings.filterTag.forEach {
                if(presentation.tags.contains(it)){
                    v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE;
                    // return@forEach ends only the current lambda call, so the loop goes on
                    // through the remaining filter tags. The result is the same, because later
                    // matches can only set GONE again.
                    return@forEach;
                }
            }
            // An untagged presentation also counts as a match when filterWithoutTag is set.
            if(presentation.tags.size == 0 && gConApp.settings.filterWithoutTag){
                v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE;
            }
        }else{
            v.findViewById<RelativeLayout>(R.id.presentation_box_overlay).visibility = View.GONE;
        }
        v.findViewById<LinearLayout>(R.id.participant_box).removeAllViews()
        // Lists speakers first, then authors. ParticipantRow gets true for speakers and false for
        // authors, and both rows open participant info through the Programme activity.
        if(this.presentation.speakers.isNotEmpty()||this.presentation.authors.isNotEmpty()){
            this.presentation.speakers.forEach { speaker ->
                v.findViewById<LinearLayout>(R.id.participant_box).addView(ParticipantRow(this.requireContext(), speaker, true).apply {
                    setOnClickListener {
                        (context as Programme).startParticipantInfo(speaker.id!!,true)
                    }
                })
            }
            this.presentation.authors.forEach { author ->
                v.findViewById<LinearLayout>(R.id.participant_box).addView(ParticipantRow(this.requireContext(), author, false).apply {
                    setOnClickListener {
                        (this@PresentationInfo.context as Programme).startParticipantInfo(author.id!!,true)
                    }
                })
            }
            v.findViewById<LinearLayout>(R.id.participant_box).visibility=View.VISIBLE
            v.findViewById<View>(R.id.separator4).visibility=View.VISIBLE

        }else{
            v.findViewById<LinearLayout>(R.id.participant_box).visibility=View.GONE
            v.findViewById<View>(R.id.separator4).visibility=View.GONE
        }
        // Each button below is optional. separator3 is made visible as soon as any button is
        // added.
        v.findViewById<MyFlowLayout>(R.id.buttons_box).removeAllViews()
        if(gConApp.settings.personal){
            // The PersonalButton is told whether a Personal record for this presentation already
            // exists in Realm.
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(PersonalButton(this.requireContext(), PersonalType.PRESENTATION, this.presentation.id!!, Realm.getDefaultInstance().where(Personal::class.java).equalTo("presentation.id",this.presentation.id).findFirst()!=null))
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        if(gConApp.settings.presentation_rating){
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ActionButton(this.requireContext(),getString(R.string.button_rating),buttonType.RATING,false) {
                // Passes updateActivity so the dialog's network callbacks can show toasts on the
                // activity.
                openRatingDialog(requireContext(),updateActivity,this.presentation_id);
            })
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        if(gConApp.settings.presentation_download){
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ActionButton(this.requireContext(),getString(R.string.button_download), buttonType.DOWNLOAD,false){
                // This button only writes a log line when clicked.
                Log.e("Click","Download");
            })
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        if(gConApp.settings.presentation_note){
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ActionButton(this.requireContext(),getString(R.string.button_write_note),buttonType.NOTE,false){
                Log.e("Click","Write Note");
            })
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        // Unlike the other buttons, this one depends on the presentation's own has_questions field
        // rather than a settings flag.
        if (this.presentation.has_questions) {
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ActionButton(this.requireContext(),getString(R.string.button_live_questions),buttonType.LIVEQUESTIONS,false) {
                val i = Intent(context, LiveQuestionsActivity::class.java)
                i.putExtra("presentation_id",this.presentation_id)
                i.putExtra("presentation_name",this.presentation.name)
                // Clears gConApp.needUpdate before LiveQuestionsActivity starts, as the discussion
                // button below also does.
                gConApp.needUpdate=false;
                startActivity(i);
            })
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        if(gConApp.settings.presentation_discussions){
            v.findViewById<MyFlowLayout>(R.id.buttons_box).addView(ActionButton(this.requireContext(),getString(R.string.button_discussion),buttonType.DISCUSSION,false) {
                val i = Intent(context, DiscussionActivity::class.java)
                i.putExtra("presentation_id",this.presentation_id)
                i.putExtra("presentation_name",this.presentation.name)
                gConApp.needUpdate=false;
                startActivity(i);
            })
            v.findViewById<View>(R.id.separator3).visibility=View.VISIBLE
        }
        if(this.presentation.abstractum.isNotEmpty()){
            v.findViewById<View>(R.id.separator5).visibility=View.VISIBLE
            // Wraps the abstract in an HTML page whose style loads a font file from the app
            // assets. The abstract is inserted as raw HTML with no escaping.
            val html = "<html><head><style type=\"text/css\">"+
                    "@font-face {"+
                    "font-family: Poppins;"+
                    "src: url(\"file:///android_asset/font/tit_regular.ttf\")"+
                    "}" +
                    "body {" +
                    "font-family: Poppins;"+
                    "font-size: medium;"+
                    "}"+
                    "</style></head><body>"+
                    this.presentation.abstractum+
                    "</body></html>";
            // Loads the page as UTF-8 text/html with an empty base URL and no history URL.
            v.findViewById<WebView>(R.id.info_box).loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
            v.findViewById<WebView>(R.id.info_box).visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        (this.context as Programme).resetNavigation("PresentationInfo");
    }

    override fun onStart() {
        super.onStart()
        // On the first start only the time is recorded. For example, first shown at 10:00 with the
        // filter changed at 10:05, the next onStart finds filterDate later and rebuilds the view.
        if(this.last_update==null){
            this.last_update= Date();
        }else{
            // Rebuild the view when the filter changed after the first display
            if(gConApp.settings.filterDate != null&&gConApp.settings.filterDate!!.compareTo(this.last_update!!)>0){
                createView(mRootView!!);
            }
        }
    }
}

/**
 * Builds a non-cancelable dialog, so back presses and outside taps do not close it. It closes only
 * through close_button, a successful send, or a failed fetch of the current rating.
 */
fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int){

    val ratingDialog = Dialog(context, R.style.ActivationDialog)
    ratingDialog.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)

    ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    ratingDialog.setContentView(view)

    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
    // The body stays hidden behind the progress bar until getCurrentRating gets an answer or an
    // error.
    layout.visibility = View.GONE

    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
    bar.visibility = View.VISIBLE

    ratingDialog.show()


    // The send and close listeners are attached before the fetch starts, so the buttons work as
    // soon as the body is shown.
    ratingDialog.findViewById<LinearLayout>(rs2022.R.id.send_button).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            sendRating(ratingDialog, activity, presentation_id)
        }
    })




    ratingDialog.findViewById<LinearLayout>(rs2022.R.id.close_button).setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            ratingDialog.dismiss()
        }
    })

    // сделать запрос на сервер для получения оценки
    // открыть диалог и установить в рейтинг если он есть
    getCurrentRating(ratingDialog, activity, presentation_id)
}

/**
 * Sends the chosen rating only when it is above 0; otherwise it shows a toast and leaves the
 * dialog open.
 */
private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int){

    if(ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating > 0){
        val url = gConApp.settings.SERVER_URL() + "presentation/rating"
        val json =  JSONObject()
        val realm = Realm.getDefaultInstance()
        // findFirst()!! throws if no User is stored in Realm.
        val user = realm.where(User::class.java).findFirst()!!
        json.put("user_id", user.id)
        json.put("user_password", user.password)
        json.put("presentation_id", presentation_id)
        Log.e("rating", ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString() )
        // The rating value is sent as a string, not a number.
        json.put("rating",ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString() )

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            json,
            object : Response.Listener<JSONObject>{
                override fun onResponse(response: JSONObject) {
                    Log.e("Response", response.toString())
                    ratingDialog.dismiss()
                    activity.createToast(activity.getString(R.string.toast_rating_sent))
                }
            },

            object  : Response.ErrorListener {
                // On failure the dialog stays open with its body shown and the progress bar
                // hidden, so the user can send again.
                override fun onErrorResponse(error: VolleyError?) {

                    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
                    layout.visibility = View.VISIBLE

                    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
                    bar.visibility = View.GONE
                    activity.createToast(activity.getString(R.string.check_internet_connection))
                }

            })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
    }else{
        activity.createToast(activity.getString(R.string.toast_rating_empty))
    }

}

/**
 * Posts the same user and presentation fields as sendRating, but without a "rating" field, to the
 * same path.
 */
private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int){


        val url = gConApp.settings.SERVER_URL() + "presentation/rating"
        val json =  JSONObject()
        val realm = Realm.getDefaultInstance()
        val user = realm.where(User::class.java).findFirst()!!
        json.put("user_id", user.id)
        json.put("user_password", user.password)
        json.put("presentation_id", presentation_id)

        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            json,
            object : Response.Listener<JSONObject>{
                override fun onResponse(response: JSONObject) {
                    Log.e("Response", response.toString())

                    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
                    layout.visibility = View.VISIBLE

                    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
                    bar.visibility = View.GONE

                    // getBoolean throws JSONException if the response has no "access" key. When
                    // access is false, the dialog is shown without a preset rating.
                    if(response.getBoolean("access")){

                        // A null or missing rating becomes 0. The bar receives the value minus
                        // one, for example 4 becomes 3 and no rating becomes -1.
                        val star = if(!response.isNull("rating")) response.getInt("rating") else 0
                        ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).changeRate(star - 1)
                    }
                }
            },

            object  : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {

                    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
                    layout.visibility = View.VISIBLE

                    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
                    bar.visibility = View.GONE
                    // Failing to load the current rating closes the whole dialog, unlike a failed
                    // send, which keeps it open.
                    ratingDialog.dismiss()
                    activity.createToast(activity.getString(R.string.check_internet_connection))
                }

            })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)



}

/**
 * Parses a "HH:mm" start time, adds duration minutes and formats the result as "HH:mm". The date
 * part is dropped, so times past midnight wrap, for example "23:30" with 45 gives "00:15". An
 * unparsable time throws ParseException.
 */
internal fun calculateTime(time: String, duration: Int) : String{
    val sdf = SimpleDateFormat("HH:mm")
    val date: Date = sdf.parse(time)
    return sdf.format(Date(date.time + duration * DateUtils.MINUTE_IN_MILLIS))
}
