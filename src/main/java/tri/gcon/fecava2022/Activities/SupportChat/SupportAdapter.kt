/*
 * Shows SupportMessage items in a RecyclerView: each row inflates an empty container and puts a
 * new ChatRow for its message inside it when bound. The adapter keeps the caller's list itself, so
 * messages added to it appear after a notify or after a new adapter is attached. OrganizerChat
 * uses getLastItemId as its polling cursor.
 */
package tri.gcon.fecava2022.Activities.SupportChat

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import tri.gcon.fecava2022.Objects.SupportMessage
import tri.gcon.fecava2022.R
import tri.gcon.fecava2022.UI.ChatRow

class SupportAdapter(private val items: MutableList<SupportMessage>, val context : Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The adapter has a single view type, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.chat_empty_row, parent, false)
        return ViewHolderEmpty(v)
    }

    override  fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position]
        val v = (holder as ViewHolderEmpty)
        Log.e("1", position.toString())
        // Holders are recycled, so the previous ChatRow is removed first; without this, a reused
        // row would show both messages.
        v.rootBox.removeAllViews()
        v.rootBox.addView(ChatRow(context, message))
    }

    /**
     * Returns null for an empty list; otherwise it returns the id of the newest message.
     */
    fun getLastItemId() : String?{
       return if(this.itemCount > 0)
            items.last().id
        else
            null
    }

    class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: LinearLayout = view.findViewById(rs2022.R.id.root_box)
    }

}
