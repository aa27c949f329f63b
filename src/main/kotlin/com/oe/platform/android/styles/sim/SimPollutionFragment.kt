/*
 * Shows one device's protocol tag fields as a list that is rebuilt whenever the network reports a
 * change to that device. onViewCreated finds the device by the "shortId" argument, installs
 * TagInfoAdapter and registers networkListener, then calls the listener once to fill the list. The
 * listener ignores other devices and passes the device status to TagInfoAdapter.updateTags, which
 * rebuilds the rows on the UI thread. The listener must be removed in onRelease, and the adapter
 * must be set before the listener first runs.
 */
package com.oe.platform.android.styles.sim

import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.styles.sim.adapters.TagInfoHolder
import com.oe.platform.android.styles.sim.adapters.TargetBinder
import com.oe.platform.android.util.UiUtils
import android.support.v7.widget.LinearLayoutManager
import com.ws.up.frame.CoreData
import com.ws.up.frame.devices.BaseDevice
import com.ws.up.frame.network.DeviceTimers
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkDispatcher
import com.ws.utils.TaskScheduler
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Locale

class SimPollutionFragment : BaseFragment() {
    private val logTag = SimPollutionFragment::class.java.simpleName
    /**
     * Used only as the adapter's starting data; the fragment never changes it afterwards.
     */
    private val tlvs = DeviceTimers.ProtocolMessage()
    /**
     * Taken from the "shortId" argument and defaults to 0 if the argument is missing.
     */
    private var selectedShortId = 0
    private var device: BaseDevice? = null

    private val recycler get() = requireView().findViewById<RecyclerView>(R.id.recycler)!!
    private val tvError get() = requireView().findViewById<View>(R.id.tvError)!!
    private val tvLast get() = requireView().findViewById<TextView>(R.id.tvLast)!!

    override fun keepAlive() = true
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
            LinearLayout = inflater.inflate(R.layout.frag_sim_pollution, container, false) as LinearLayout
    override fun hasMenu() = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onRelease() {
        super.onRelease()
        CoreData.getInstance().networkEventListeners.remove(networkListener)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectedShortId = arguments?.getInt("shortId", 0) ?: 0
        if (network == null) network = getNetwork()
        // If no network is found, this shows error code 1004 and returns before the listener or
        // adapter is set up.
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004")
            return
        }
        device = network!!.getDeviceByShortId(selectedShortId)
        // The listener casts recycler.adapter to TagInfoAdapter, so the adapter is set on the next
        // line, before the direct listener call at 67.
        CoreData.getInstance().networkEventListeners.add(networkListener)
        recycler.adapter = TagInfoAdapter(tlvs)
        recycler.layoutManager = LinearLayoutManager(context)
        recycler.addItemDecoration(TagSpacingDecoration())
        // Passing the device's own conf makes the conf check pass, so the current status fills the
        // list right away. With no device, both confs are null, the check passes, and updateTags
        // ignores the null status.
        networkListener.onDeviceChanged(network!!, device?.conf, 0)
        TaskScheduler.getInstance().schedule(
                {device?.fetchStatus(true)}, 15000, 200)
    }

    private val networkListener = object: NetworkDispatcher.NetworkListenerAdapter() {
        override fun onDeviceChanged(net: GlobalNetwork, conf: DeviceTimers.Device?, index: Int) {
            // Events for other devices are skipped by comparing their conf with the current
            // device's conf.
            if (conf != device?.conf) return
            val h = device?.status
            val adapter = recycler.adapter as TagInfoAdapter
            adapter.updateTags(h)
            Log.d(logTag, h?.frame?.fields?.toString() ?: "No tags!")
        }
    }

    inner class TagInfoAdapter(tlvs: DeviceTimers.ProtocolMessage): RecyclerView.Adapter<TagInfoHolder>() {
        private val tags = ArrayList<TagInfo>()

        init {
            this.setHasStableIds(true)
            updateTags(tlvs)
        }

        override fun getItemCount(): Int = tags.size

        /**
         * IDs are stable because setHasStableIds(true) is set. A row with no tag number uses its
         * position as its ID.
         */
        override fun getItemId(position: Int): Long = tags[position].tag?.tag?.toLong() ?: position.toLong()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagInfoHolder {
            return TagInfoHolder(LayoutInflater.from(activity).inflate(TagInfoHolder.layoutRes(),
                    parent, false))
        }

        override fun onBindViewHolder(holder: TagInfoHolder, position: Int) =
            TargetBinder.bindTagInfo(holder, tags[position])

        /**
         * A null message is logged and ignored. Otherwise the work runs on the UI thread: fields
         * whose keys pass TagInfo.valid become rows sorted by tag, the old rows are replaced, and
         * the whole list is redrawn.
         */
        fun updateTags(h: DeviceTimers.ProtocolMessage?) {
            if (h == null) {
                Log.w("TagInfoAdapter", "Ignored update tlv data.")
                return
            }
            runOnUi {
                val updateMap = h.frame.fields
                val updateTags = ArrayList<TagInfo>()
                for (entry in updateMap.entries) {
                    if (TagInfo.valid(entry.key))
                        updateTags.add(TagInfo.getTagInfo(entry.value))
                }
                val newTags = updateTags.sortedWith(TagComparator())
                tags.clear()
                tags.addAll(newTags)
                // tvError depends on the raw frame size, not the filtered count. A frame that
                // holds only invalid keys therefore shows an empty list with no error text.
                tvError.visibility = if (h.frame.size() == 0) View.VISIBLE else View.GONE
                tvLast.text = getString(R.string.last_update,
                        SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(System.currentTimeMillis()))
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Each item gets 8dp on its left, right and bottom. Only position 0 also gets a top inset, so
     * the gap between items is 8dp instead of 16dp.
     */
    private class TagSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            val radius = UiUtils.dp2px(8f)
            outRect.left = radius
            if (parent.getChildAdapterPosition(view) == 0) outRect.top = radius
            outRect.bottom = radius
            outRect.right = radius
        }
    }

    private class TagComparator: Comparator<TagInfo> {
        /**
         * compareValues sorts null tag numbers before all others.
         */
        override fun compare(o1: TagInfo, o2: TagInfo) = compareValues(o1.tag?.tag, o2.tag?.tag)
    }
}
