/*
 * Renders one survey question as a list whose first row is the question and whose other rows are
 * its options. All rows use the one survey_row layout, with the unused views hidden by view type.
 * Listeners set once per holder write straight back into the shared OptionObj list and into the
 * fragment's answer count, so getAnswers can build the answer from that list alone.
 */
package tri.gcon.fecava2022.Activities.Survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import tri.gcon.fecava2022.R

/**
 * Row 0 is the question and its description, then one row per option: a check box, or the text
 * field of a text question. Checking counts in the fragment's currentAnswersCount, which may not
 * pass its maximumAnswers.
 */
class SurveyQuestionAdapter(private val question: QuestionObj, private val optionsList: MutableList<OptionObj>,
                            val context: Context, private val fragment: SurveyFragment) : RecyclerView.Adapter<SurveyQuestionAdapter.Row>() {

    /**
     * One more than the options, for the question row.
     */
    override fun getItemCount(): Int = optionsList.size + 1

    /**
     * Positions are shifted by one for the question row: position 3 is optionsList[2].
     */
    override fun getItemViewType(position: Int): Int =
        if (position == 0) QUESTION else if (optionsList[position - 1].type == "input") INPUT else OPTION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row {
        val row = Row(LayoutInflater.from(context).inflate(R.layout.survey_row, parent, false))
        // Visibility is fixed here per view type. RecyclerView reuses a holder only for the same
        // type, so binding need not reset it.
        row.name.visibility = if (viewType == QUESTION) View.VISIBLE else View.GONE
        row.option.visibility = if (viewType == OPTION) View.VISIBLE else View.GONE
        row.input.visibility = if (viewType == INPUT) View.VISIBLE else View.GONE
        // Attached to every holder, but it can only fire where the box is visible, which is in
        // OPTION rows.
        row.option.setOnClickListener {
            val option = optionsList[row.bindingAdapterPosition - 1]
            // The box has already toggled itself; a check past the maximum is undone.
            if (row.option.isChecked && fragment.currentAnswersCount >= fragment.maximumAnswers) {
                row.option.isChecked = false
            } else {
                option.checked = row.option.isChecked
                // An uncheck always passes. With maximumAnswers 2 and two boxes checked, a third
                // check sees 2 >= 2 and is undone, while unchecking one brings the count to 1.
                fragment.currentAnswersCount += if (option.checked) 1 else -1
            }
        }
        row.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Skips the question row and a holder that is not bound (NO_POSITION, -1). The
                // setText in onBindViewHolder also fires this and writes back the same text.
                if (row.bindingAdapterPosition > 0) optionsList[row.bindingAdapterPosition - 1].name = s.toString()
            }
        })
        return row
    }

    override fun onBindViewHolder(holder: Row, position: Int) {
        if (position == 0) {
            holder.name.text = question.name
            holder.description.text = question.description
            // An empty description takes no space.
            holder.description.visibility = if (question.description.isEmpty()) View.GONE else View.VISIBLE
            return
        }
        val option = optionsList[position - 1]
        holder.description.visibility = View.GONE
        holder.option.text = option.name
        holder.option.isChecked = option.checked
        // In an input row name holds the typed text; in an option row it is the label.
        if (option.type == "input") holder.input.setText(option.name)
    }

    /** The checked options' ids, or the typed text (nothing when the field is empty). */
    fun getAnswers(): JSONArray {
        val answers = JSONArray()
        for (option in optionsList) {
            if (option.type == "input") {
                // A text answer goes as the text itself and an option answer as its id, in list
                // order.
                if (option.name.isNotEmpty()) answers.put(option.name)
            } else if (option.checked) {
                answers.put(option.id)
            }
        }
        return answers
    }

    class Row(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.survey_question)
        val description: TextView = view.findViewById(R.id.survey_description)
        val option: CheckBox = view.findViewById(R.id.survey_option)
        val input: EditText = view.findViewById(R.id.survey_input)
    }

    companion object {
        /**
         * Row view types; the code only needs them to be distinct.
         */
        const val QUESTION = 0
        const val OPTION = 1
        const val INPUT = 2
    }
}
