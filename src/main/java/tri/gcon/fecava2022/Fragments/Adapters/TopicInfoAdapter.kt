/*
 * Binds the stored Poster rows of a topic into the shared ProgrammeRow, and hands a tap to
 * Programme.showFragment so that the poster opens on the back stack.
 */
package tri.gcon.fecava2022.Fragments.Adapters

import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Fragments.PosterInfo
import tri.gcon.fecava2022.Objects.Poster
import tri.gcon.fecava2022.Objects.Topic
import tri.gcon.fecava2022.R

/**
 * A row per poster of a topic (name, primary tag colour); a tap opens the poster.
 */
class TopicInfoAdapter(private val items: RealmResults<Poster>, val topic: Topic, val activity: FragmentActivity?) : RecyclerView.Adapter<ProgrammeRow>() {

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ProgrammeRow(parent)

    override fun onBindViewHolder(holder: ProgrammeRow, position: Int) {
        val poster = items[position]
        holder.name.text = poster.name
        // Posters show no detail line.
        holder.detail.visibility = View.GONE
        // The primary tag's colour string goes through Color.parseColor. A poster without a
        // primary tag gets the item_border colour.
        holder.tag.setBackgroundColor(poster.primaryTag?.let { Color.parseColor(it.color) } ?: holder.itemView.context.getColor(R.color.item_border))
        // The host must be Programme, or the cast throws.
        holder.itemView.setOnClickListener { (activity as Programme).showFragment(PosterInfo(), "poster_id", poster.id!!) }
    }
}
