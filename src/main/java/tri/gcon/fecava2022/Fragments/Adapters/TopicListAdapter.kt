/*
 * Binds the stored Topic rows into ProgrammeRow, the row holder defined here that TopicInfoAdapter
 * also uses. A tap is handed to Programme.showFragment with the topic's id under topic_id.
 */
package tri.gcon.fecava2022.Fragments.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Fragments.PosterTopicInfo
import tri.gcon.fecava2022.Objects.Topic
import tri.gcon.fecava2022.R

/**
 * A row per poster topic (name and day); a tap opens the topic's posters.
 */
class TopicListAdapter(private val items: RealmResults<Topic>, val activity: FragmentActivity?) : RecyclerView.Adapter<ProgrammeRow>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProgrammeRow(parent)

    override fun onBindViewHolder(holder: ProgrammeRow, position: Int) {
        val topic = items[position]
        holder.name.text = topic.name
        holder.detail.text = topic.day
        // A topic with no day hides the line. UpdateActivity.saveUpdate stores a null day as null
        // rather than "", so the null check here catches it.
        holder.detail.visibility = if (topic.day == null) View.GONE else View.VISIBLE
        // Topics carry no tag colour, so the bar is hidden.
        holder.tag.visibility = View.GONE
        // The host must be Programme, or the cast throws.
        holder.itemView.setOnClickListener { (activity as Programme).showFragment(PosterTopicInfo(), "topic_id", topic.id) }
    }
}

/** The row shared by the programme's lists: a colour bar, a name and a detail line. */
class ProgrammeRow(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.programme_row, parent, false)) {
    val tag: View = itemView.findViewById(R.id.row_tag)
    val name: TextView = itemView.findViewById(R.id.row_name)
    val detail: TextView = itemView.findViewById(R.id.row_detail)
}
