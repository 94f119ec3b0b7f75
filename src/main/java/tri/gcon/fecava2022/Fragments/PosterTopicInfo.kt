/*
 * Shows the posters of one topic, picked by the "topic_id" argument, in a vertical list that plays
 * a fall-down animation when it loads. The view is built once and cached. The Topic comes from the
 * hosting Programme activity's Realm database, and the poster list is loaded shortly after the
 * view is created. updateList runs an async query whose change listener installs the adapter once
 * the results arrive. onStart reloads the list only when the app-wide filter date is newer than
 * the last load.
 */
package tri.gcon.fecava2022.Fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Fragments.Adapters.TopicInfoAdapter
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Poster
import tri.gcon.fecava2022.Objects.Topic
import tri.gcon.fecava2022.R

class PosterTopicInfo : Fragment() {
    private var mRootView: View? = null
    lateinit var recycler: RecyclerView
    private var topicId = 0
    var topic: Topic = Topic()
    var firstStart = true
    private var last_update: Date? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept and returned as-is on later calls, so setup and the first load
        // happen only once per fragment instance.
        if (mRootView == null) {
            // Falls back to 0 when the key is missing; throws if the fragment was created without
            // arguments.
            topicId = arguments!!.getInt("topic_id", 0)
            mRootView = inflater.inflate(R.layout.fragment_poster_topic_info, container, false)
            recycler = mRootView!!.findViewById<RecyclerView>(R.id.recycler)
            val layoutManager = LinearLayoutManager(context)
            recycler.layoutManager = layoutManager
            // Throws if no Topic has this id.
            topic = (activity as Programme).db.where(Topic::class.java).equalTo("id", topicId).findFirst()!!
            if (topic.day != null) {
                val textView = mRootView!!.findViewById<TextView>(R.id.topic_day)
                textView.text = topic.day.toString()
            }
            val controller =
                AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)

            recycler.layoutAnimation = controller

            // Loads the list 50 ms after this view has been returned, if the fragment still has its
            // activity then.
            Handler().postDelayed({ if (activity != null) updateList() }, 50)
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicInfo")
    }

    override fun onStart() {
        super.onStart()
        Log.e("PosterTopicInfo", "yes")
        // last_update stays null until the first updateList runs, so an onStart before the delayed
        // first load does nothing.
        if(gConApp.settings.filterDate != null && last_update != null){
            if(gConApp.settings.filterDate!! > last_update!!){
                updateList()
            }
        }
    }

    private lateinit var posters_list:RealmResults<Poster>

    // Updated RecycleView on Fragment
    private fun updateList() {
        // Records the load time that onStart compares against the filter date.
        last_update = Date()
        val db = (activity as Programme).db
        topic = db.where(Topic::class.java).equalTo("id",topicId).findFirst()!!
        Log.e("PosterTopicInfo","yes")
        // findAllAsync returns an empty, not-yet-loaded result at once; the listener below runs
        // when the query finishes.
        posters_list = db.where(Poster::class.java).equalTo("topic_id",topic.id).sort("order", Sort.ASCENDING).findAllAsync()
        posters_list.addChangeListener(
            RealmChangeListener {
                Log.e("PosterTopicInfo", "yes")
                // Removing the listeners first makes this run once per query, so later database
                // changes do not rebuild the adapter here.
                posters_list.removeAllChangeListeners()
                val adapter = TopicInfoAdapter(posters_list,topic,activity)
                recycler.adapter = adapter
                recycler.scheduleLayoutAnimation()
            }
        )
    }
}
