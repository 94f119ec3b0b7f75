/*
 * Shows a survey one question at a time, with each screen's content coming from POST requests to
 * the server's survey/<survey_id> endpoint that carry the user's credentials. Every successful
 * reply goes through jsonParser, which refills the shared question and optionsList in place and
 * rebuilds the adapter from them. Next sends the adapter's answers and Back sends only the current
 * question id, and the reply to either is parsed as the question to show. The downloading flag
 * blocks both buttons while a Next or Back request is pending, and all requests are tagged with
 * the fragment so onDestroy can cancel them.
 */
package tri.gcon.fecava2022.Activities.Survey

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.fecava2022.Activities.Home
import tri.gcon.fecava2022.Library.EqualSpacingItemDecoration
import tri.gcon.fecava2022.Library.UpdateActivity
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.R

class SurveyFragment : Fragment() {

    /**
     * Inflated once and kept, so a later onCreateView returns the same view and keeps its recycler
     * and click listeners.
     */
    private var mRootView: View? = null
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: SurveyQuestionAdapter
    private var survey_id = ""
    private var user_id = ""
    private var user_password = ""
    /**
     * The adapter is given this object, and jsonParser changes it in place, so it is never
     * reassigned.
     */
    val question = QuestionObj()
    /**
     * Cleared and refilled on each parsed reply. It holds either the choice rows or a single text
     * input row.
     */
    val optionsList = mutableListOf<OptionObj>()
    /**
     * Set to true only by sendQuestions and goToBack, and reset in both their success and error
     * listeners. downloadSurveys leaves it unchanged.
     */
    var downloading = false
    private var is_game = false

    /**
     * The total shown after the slash in the question counter. It is 0 if the arguments have no
     * "count" entry.
     */
    private var questionsCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        survey_id = requireArguments().getString("survey_id", "")
        is_game = requireArguments().getBoolean("is_game", false)
        user_id = requireArguments().getString("user_id", "")
        user_password = requireArguments().getString("user_password", "")

        questionsCount = requireArguments().getInt("count")

    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not just the first, so returning to this fragment fetches the
        // current question again and replaces any unsent selections.
        downloadSurveys()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An answer that arrives after the fragment has gone would find no context to show in.
        gConApp.mInstance.requestQueue.cancelAll(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The adapter created here starts with the empty question and list, and jsonParser
        // replaces it once data arrives.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_survey, container, false)
            recycler = mRootView!!.findViewById<RecyclerView>(R.id.recycler)
            adapter = SurveyQuestionAdapter(question, optionsList, requireContext(), this)
            recycler.setAdapter(adapter)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
            recycler.setLayoutManager(LinearLayoutManager(getContext()))

            // Taps are ignored while a Next or Back request is pending, so two answers or two
            // moves cannot overlap.
            mRootView!!.findViewById<ImageView>(R.id.button_next).setOnClickListener { view ->
                if (downloading == false) { goToNext() }
            }

            mRootView!!.findViewById<ImageView>(R.id.button_back).setOnClickListener { view ->
                if (downloading == false) { goToBack() }
            }
        }

        return mRootView
    }

    private fun downloadSurveys() {

        // All three requests use this same URL. What the server does depends only on the body,
        // which has no question_id for the first load, question_id with answers for Next, and
        // question_id alone for Back.
        val url = gConApp.settings.SERVER_URL() + "survey/" + survey_id
        val json = JSONObject()
        json.put("user_id", user_id)
        json.put("user_password", user_password)

        // Logs a copy of the body with user_password removed, while the body that is actually sent
        // keeps it.
        Log.e("survey", JSONObject(json.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, json,
            Response.Listener { response ->
                (context as UpdateActivity).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())

                jsonParser(response)

            },
            Response.ErrorListener { error ->
                (context as UpdateActivity).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))

            })

        // The tag lets onDestroy cancel this request through cancelAll(this).
        jsonObjectRequest.setTag(this)
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }


    /**
     * Counts the options that arrive already checked. It is reset to 0 on every parse.
     */
    var currentAnswersCount = 0
    /**
     * Taken from the question's "maximum" on each parse.
     */
    var maximumAnswers = 0

    @SuppressLint("SetTextI18n")
    private fun setupOrder(order: Int) {

        val titleQuestion = mRootView!!.findViewById<TextView>(R.id.question_count)
        // The counter reads question.order and not the order parameter, so it shows "3/10" for
        // order 3 with a count of 10.
        titleQuestion.setText(question.order.toString() + "/" + questionsCount.toString())

        // Back is hidden on the first question and always hidden in game mode. It is shown only
        // for a later question when is_game is false.
        if (order == 1) {
            requireView().findViewById<ImageView>(R.id.button_back).visibility = View.GONE
        } else if (is_game == false) {
            requireView().findViewById<ImageView>(R.id.button_back).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ImageView>(R.id.button_back).visibility = View.GONE
        }
    }

    /**
     * Truncates toward zero, so 10 dp at density 1.5 gives 15 px and 10 dp at density 2.625 gives
     * 26 px.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        ).toInt()
    }

    private fun goToNext() {

        // An empty array means nothing was chosen or entered.
        val options = adapter.getAnswers()

        // An optional question is sent even with an empty array. A required one with zero answers
        // gets a toast and no request.
        if (question.required) {
            if (options.length() > 0) {
                sendQuestions(options)
            } else {
                (context as UpdateActivity).createToast(getString(R.string.answers_required))
            }
        } else {
            sendQuestions(options)
        }
    }

    private fun jsonParser(response: JSONObject) {
        // An "access" of false goes to the else branch, and a reply without that key makes
        // getBoolean throw.
        if (response.getBoolean("access")) {
            optionsList.clear()
            currentAnswersCount = 0

            val jsonQuestion = response.getJSONObject("question")
            question.id = jsonQuestion.getString("id")
            question.type = jsonQuestion.getString("options")
            question.required = jsonQuestion.getBoolean("required")
            question.image = jsonQuestion.getBoolean("image")
            // A reply with has_next false marks this question as last, which switches Next to the
            // done icon and makes the next successful send leave the survey.
            question.last = !response.getBoolean("has_next")
            question.type = jsonQuestion.getString("type")
            question.description = jsonQuestion.getString("info")
            question.name = jsonQuestion.getString("question")

            if (question.last) {
                mRootView!!.findViewById<ImageView>(R.id.button_next).setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveydone))
            } else {
                mRootView!!.findViewById<ImageView>(R.id.button_next).setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveynext))
            }

            question.maximum = jsonQuestion.getInt("maximum")
            question.order = jsonQuestion.getInt("order")

            maximumAnswers = question.maximum

            setupOrder(question.order)

            // Types other than "options" or "text" leave optionsList empty, so no rows are shown.
            if (question.type.equals("options")) {
                val options = jsonQuestion.getJSONArray("options")
                if (options.length() > 0) {
                    for (s in 0 until options.length()) {
                        val jsonOption = options.getJSONObject(s)
                        val model = OptionObj()
                        model.name = jsonOption.getString("text")
                        model.id = jsonOption.getString("id")
                        model.checked = jsonOption.getBoolean("checked")
                        model.type = "option"

                        if (model.checked) {
                            currentAnswersCount++
                        }
                        optionsList.add(model)
                    }
                }
            } else if (question.type.equals("text")) {
                val model = OptionObj()
                model.type = "input"
                // isNull is true both for a JSON null and for a missing "answer" key, so either
                // case starts the input empty.
                if (jsonQuestion.isNull("answer")) {
                    model.name = ""
                } else {
                    model.name = jsonQuestion.getString("answer")
                }
                optionsList.add(model)
            }

            // A new adapter is built because the list's contents were replaced outright. It still
            // wraps the same question and optionsList objects.
            adapter = SurveyQuestionAdapter(question, optionsList, requireContext(), this)
            recycler.setAdapter(adapter)

        } else {
            (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            // After a refused response the toast shows for 2000 ms, then the app goes home, unless
            // the user has already left the survey.
            Handler().postDelayed({
                (context as UpdateActivity?)?.goToHome()
            }, 2000)
        }
    }

    private fun sendQuestions(options: JSONArray) {
        // Set before the request is queued, so a second tap on Next or Back is ignored until a
        // listener clears it.
        downloading = true
        val url = gConApp.settings.SERVER_URL() + "survey/" + survey_id
        val json = JSONObject()
        json.put("user_id", user_id)
        json.put("user_password", user_password)
        json.put("question_id", question.id)
        // The array comes straight from adapter.getAnswers() and can be empty for optional
        // questions.
        json.put("answers", options)

        Log.e("survey", JSONObject(json.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, json,
            Response.Listener { response ->
                downloading = false
                (context as UpdateActivity).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())

                // On the last question the reply body is not parsed. The fragment clears
                // gConApp.needUpdate and returns to Home.
                if (question.last) {
                    gConApp.needUpdate = false

                    // With CLEAR_TOP, an existing Home lower in the task is brought forward and
                    // the activities above it are cleared. The survey activity is also finished
                    // explicitly.
                    val intent = Intent(context as SurveyActivity, Home::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)

                    (context as SurveyActivity).finish()
                } else {
                    jsonParser(response)
                }

            },
            Response.ErrorListener { error ->
                downloading = false
                (context as UpdateActivity).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            })

        jsonObjectRequest.setTag(this)
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

    private fun goToBack() {
        // Like Next, this blocks both buttons until the reply or an error arrives.
        downloading = true
        val url = gConApp.settings.SERVER_URL() + "survey/" + survey_id
        val json = JSONObject()
        json.put("user_id", user_id)
        json.put("user_password", user_password)
        // Unlike sendQuestions, no "answers" are sent, so choices made on the current screen are
        // not submitted.
        json.put("question_id", question.id)

        Log.e("survey", JSONObject(json.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, json,
            Response.Listener { response ->
                downloading = false
                (context as UpdateActivity).hidePleaseWaitDialog()
                // The reply is handled like any other question payload, including the redirect to
                // home when "access" is false.
                Log.e("Survey-Response", response.toString())

                jsonParser(response)

            },
            Response.ErrorListener { error ->
                downloading = false
                (context as UpdateActivity).hidePleaseWaitDialog()
                (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            })

        jsonObjectRequest.setTag(this)
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

}
