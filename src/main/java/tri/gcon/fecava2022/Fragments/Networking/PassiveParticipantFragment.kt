/*
 * Shows one conference participant's card. The first time the view is created, it posts the saved
 * user's id and password with a participant id to the server. It then turns the JSON reply into a
 * Participant and adds a ParticipantItemView to the layout box. The root view is cached, so
 * inflating and downloading happen only once for each fragment instance. The host context is cast
 * to Networking, which shows and hides the wait dialog and shows a toast on error. The request
 * carries this fragment as its tag so that onDestroy can cancel it.
 */
package tri.gcon.fecava2022.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.makeramen.roundedimageview.RoundedImageView

import org.json.JSONObject

import tri.gcon.fecava2022.Activities.Networking
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Participant
import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.UI.ParticipantItemView

class PassiveParticipantFragment : Fragment() {
    /**
     * Cached root view. When the view is recreated, for example on return from the back stack, the
     * same view is returned and no new request is sent.
     */
    var mRootView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_passive_participant, container, false)
            // requireArguments throws if the fragment was created without arguments. A missing
            // "participant_id" key yields 0 from getInt.
            val participantID = requireArguments().getInt("participant_id")
            downloadData(participantID)
        }
        return mRootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // An answer that arrives after the fragment has gone would find no context to show in.
        gConApp.mInstance.requestQueue.cancelAll(this)
    }

    private fun downloadData(participantID: Int) {
        // The endpoint is the configured server URL with "participant" appended.
        val url: String = gConApp.settings.SERVER_URL() + "participant"
        val jsonBody = JSONObject()
        // A saved user is a precondition here, because the !! throws when savedUser is null.
        jsonBody.put("user_id", gConApp.settings.savedUser!!.id)
        jsonBody.put("user_password", gConApp.settings.savedUser!!.password)
        jsonBody.put("participant_id", participantID)
        val participantRequest = JsonObjectRequest(
            Request.Method.POST, url, jsonBody,
            { response: JSONObject ->
                (context as Networking).hidePleaseWaitDialog()
                // The whole reply is logged at error level.
                Log.e("Response", response.toString())

                // Each getString throws a JSONException if its key is absent from the reply, so
                // every field listed below must be present.
                val newParticipant = Participant()
                newParticipant.id = participantID
                newParticipant.country = response.getString("country")
                newParticipant.company = response.getString("company")
                newParticipant.description = response.getString("description")
                newParticipant.function = response.getString("function")
                newParticipant.firstname = response.getString("firstname")
                newParticipant.surname = response.getString("surname")
                newParticipant.instagram = response.getString("instagram")
                newParticipant.linkedin = response.getString("linkedin")
                newParticipant.titles_before = response.getString("titles_before")
                // The reply key is "titles_after", but it is stored in the singular title_after
                // field.
                newParticipant.title_after = response.getString("titles_after")

                val participantItemView = ParticipantItemView(requireContext(), newParticipant)
                // Titles are added only when non-empty. For example, "Dr." and "Ann" "Lee" with
                // "PhD" give "Dr. Ann Lee, PhD", while empty titles leave just "Ann Lee".
                var participantName = newParticipant.firstname + " " + newParticipant.surname
                if (newParticipant.titles_before.isNotEmpty()) {
                    participantName = newParticipant.titles_before + " " + participantName
                }
                if (newParticipant.title_after.isNotEmpty()) {
                    participantName += ", " + newParticipant.title_after
                }
                val participantNameView: TextView = participantItemView.view.findViewById(R.id.participant_name)
                participantNameView.text = participantName
                // The company line is shown only when the company is non-empty. Otherwise it keeps
                // whatever visibility the item layout gives it.
                if (newParticipant.company.isNotEmpty()) {
                    val participantCompanyView: TextView = participantItemView.view.findViewById(R.id.participant_company)
                    participantCompanyView.text = newParticipant.company
                    participantCompanyView.visibility = View.VISIBLE
                }
                // Country and function are hidden when empty and shown otherwise. Their text is
                // assigned further below, in either case.
                if (newParticipant.country.isEmpty()) {
                    val participantCountryView: TextView = participantItemView.view.findViewById(R.id.participant_country)
                    participantCountryView.visibility = View.GONE
                } else {
                    val participantCountryView: TextView = participantItemView.view.findViewById(R.id.participant_country)
                    participantCountryView.visibility = View.VISIBLE
                }
                if (newParticipant.function.isEmpty()) {
                    val participantFunctionView: TextView = participantItemView.view.findViewById(R.id.participant_function)
                    participantFunctionView.visibility = View.GONE
                } else {
                    val participantFunctionView: TextView = participantItemView.view.findViewById(R.id.participant_function)
                    participantFunctionView.visibility = View.VISIBLE
                }
                val participantFunctionView: TextView = participantItemView.view.findViewById(R.id.participant_function)
                participantFunctionView.text = newParticipant.function
                val participantCountryView: TextView = participantItemView.view.findViewById(R.id.participant_country)
                participantCountryView.text = newParticipant.country
                val participantPhotoView: RoundedImageView = participantItemView.view.findViewById(R.id.participant_photo)
                participantPhotoView.visibility = View.VISIBLE
                // This runs after the fields are filled in, before the view is added to the
                // layout.
                participantItemView.disableInfoAndRollup()

                // mRootView is non-null here because onCreateView assigns it before calling
                // downloadData.
                val layoutBox = mRootView!!.findViewById<LinearLayout>(R.id.layoutBox)
                layoutBox.addView(participantItemView)

            }) { error: VolleyError ->
            (context as Networking).hidePleaseWaitDialog()
            (context as Networking).createToast(getString(R.string.check_internet_connection))
        }

        (context as Networking).showPleaseWaitDialog()
        // The tag must be this fragment so that cancelAll(this) in onDestroy matches the request.
        participantRequest.setTag(this)
        gConApp.mInstance.requestQueue.add(participantRequest)
    }
}
