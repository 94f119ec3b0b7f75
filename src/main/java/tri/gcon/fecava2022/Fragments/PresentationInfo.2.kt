package tri.gcon.fecava2022.Fragments

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.User
import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.UI.RatingBar

fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int){

    // Not cancelable, so the close button and the two network callbacks are the only ways this
    // dialog is dismissed.
    val ratingDialog = Dialog(context, R.style.ActivationDialog)
    ratingDialog.setCancelable(false)
    val view = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)

    ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    ratingDialog.setContentView(view)

    // The body stays hidden and the progress bar shown until getCurrentRating gets a reply, so the
    // user cannot rate before the stored rating is loaded.
    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
    layout.visibility = View.GONE

    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
    bar.visibility = View.VISIBLE

    ratingDialog.show()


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

private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int){

    // A rating of zero counts as nothing chosen, so no request is sent.
    if(ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating > 0){
        val url = gConApp.settings.SERVER_URL() + "presentation/rating"
        val json =  JSONObject()
        val realm = Realm.getDefaultInstance()
        // Throws if no User is stored; both requests need its id and password.
        val user = realm.where(User::class.java).findFirst()!!
        json.put("user_id", user.id)
        json.put("user_password", user.password)
        json.put("presentation_id", presentation_id)
        Log.e("rating", ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).currentRating.toString() )
        // The rating goes to the server as a string, not a number.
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
                override fun onErrorResponse(error: VolleyError?) {

                    // On failure the dialog stays open with its body shown, so the user can retry
                    // or close.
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

                    // When access is false the dialog stays open with no rating preset.
                    if(response.getBoolean("access")){

                        // The server value is shifted down by one before changeRate; a null rating
                        // becomes 0 and so passes -1.
                        val star = if(!response.isNull("rating")) response.getInt("rating") else 0
                        ratingDialog.findViewById<RatingBar>(rs2022.R.id.rating).changeRate(star - 1)
                    }
                }
            },

            object  : Response.ErrorListener {
                // Unlike a failed send, a failed load closes the dialog.
                override fun onErrorResponse(error: VolleyError?) {

                    val layout = ratingDialog.findViewById<RelativeLayout>(rs2022.R.id.dialog_body)
                    layout.visibility = View.VISIBLE

                    val bar = ratingDialog.findViewById<ProgressBar>(rs2022.R.id.processing)
                    bar.visibility = View.GONE
                    ratingDialog.dismiss()
                    activity.createToast(activity.getString(R.string.check_internet_connection))
                }

            })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)



}

/**
 * Adds duration minutes to an "HH:mm" time, for example "09:30" with 45 gives "10:15". Only hours
 * and minutes are printed, so "23:30" with 60 wraps to "00:30". Input that does not match the
 * pattern makes parse throw.
 */
internal fun calculateTime(time: String, duration: Int) : String{
    val sdf = SimpleDateFormat("HH:mm")
    val date: Date = sdf.parse(time)
    val long = date.getTime()
    return sdf.format(Date(long + (duration * 60000)))
}
