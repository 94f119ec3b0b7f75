/*
 * Lists all Topic records, ordered by their "order" field, in a spaced vertical list hosted by the
 * Programme activity. The view is inflated once and cached, and the list is loaded at once in
 * onCreateView. updateList runs an async Realm query whose one-shot change listener installs the
 * adapter and plays the fall-down animation. onStart reloads only when the app-wide filter date is
 * later than the last load.
 */
package tri.gcon.fecava2022.Fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.util.Date

import tri.gcon.fecava2022.Activities.Programme
import tri.gcon.fecava2022.Fragments.Adapters.TopicListAdapter
import tri.gcon.fecava2022.Library.EqualSpacingItemDecoration
import tri.gcon.fecava2022.Library.gConApp
import tri.gcon.fecava2022.Objects.Topic
import tri.gcon.fecava2022.R

class PosterTopicList : Fragment() {
    private var mRootView: View? = null
    lateinit var recycler: RecyclerView
    lateinit var topicList: RealmResults<Topic>
    private var last_update: Date? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cached view is reused on later calls, so the decoration is added only once and is
        // not stacked.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_poster_topic_list, container, false)
            recycler = mRootView!!.findViewById<RecyclerView>(R.id.recycler)
            val layoutManager = LinearLayoutManager(context)
            recycler.layoutManager = layoutManager
            // The 10 dp gap is turned into pixels for the current screen density.
            val equalSpacingItemDecoration = EqualSpacingItemDecoration(convertDPtoPX(10F))
            recycler.addItemDecoration(equalSpacingItemDecoration)
            updateList()
        }
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        Log.e("Start","yes")
        // On the first start last_update is set already, because updateList ran in onCreateView,
        // so only a filter date changed after that load triggers a reload.
        if(gConApp.settings.filterDate != null && last_update != null){
            if(gConApp.settings.filterDate!! > last_update!!){
                updateList()
            }
        }
    }

    // updated RecycleView on Fragment
    private fun updateList() {
        last_update = Date()
        val db = (activity as Programme).db
        // Realm sorts ascending when no order is given; the results start empty until the async
        // query completes.
        topicList = db.where(Topic::class.java).sort("order").findAllAsync()
        topicList.addChangeListener(
            RealmChangeListener {
                Log.e("Poster", "Yes")
                // One-shot listener, so the adapter is set once per load and not on every later
                // database change.
                topicList.removeAllChangeListeners()
                val controller: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = controller
                val adapter = TopicListAdapter(topicList,activity)
                recycler.adapter = adapter
                recycler.scheduleLayoutAnimation()
            }
        )
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicList")
    }

    // Hàm convert đơn vị
    private fun convertDPtoPX(dip:Float) : Int{
        val res = context!!.resources
        // applyDimension multiplies by the screen density and toInt truncates. For example, 10 dp
        // at density 2.625 is 26.25, which becomes 26 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, res.displayMetrics).toInt()
    }

}
