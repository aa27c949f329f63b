/*
 * Shows the remotes stored for one device, chosen by the shortId argument, and lets the user add
 * new ones or open one. When the content view is created, the arguments set the title and shortId,
 * and the add buttons are wired. loadRemotes then fetches the remotes off the main thread and
 * returns to the UI thread to show either the empty add panel or the filled list. Both add buttons
 * open RemoteTypeFragment with the same shortId. Tapping a listed remote opens the control screen
 * that LightControlResolver picks for its network index.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.entity.VRemote
import com.oe.platform.android.styles.LightControlResolver
import com.oe.platform.android.ui.icon.DeviceIconBinder
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import android.support.v7.widget.RecyclerView

class UniversalRemoteFragment : BaseFragment2() {
    /**
     * Stays 0 when no arguments are given, so the query and the add screen then both use 0.
     */
    private var shortId = 0
    /**
     * The same list object is handed to RemoteListAdapter, so clearing or filling it here changes
     * what the adapter sees.
     */
    private val remotes = arrayListOf<VRemote>()

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_universal_remote, container, false) as LinearLayout
    }

    override fun onContentViewCreated(root: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(root, savedInstanceState)
        val args = arguments
        if (args != null) {
            // A missing name leaves the title empty.
            view!!.findViewById<TextView>(R.id.tvTitle).text = args.getString("name", "")
            shortId = args.getInt("shortId", 0)
        }
        view!!.findViewById<TintImageView>(R.id.ivBack).setOnClickListener { goBack() }
        // One listener serves both the toolbar add icon and the centred add image.
        val clickListener = View.OnClickListener {
            val args1 = Bundle()
            args1.putInt("shortId", shortId)
            startFragment(RemoteTypeFragment::class.java, args1)
        }
        view!!.findViewById<TintImageView>(R.id.ivAdd).setOnClickListener(clickListener)
        view!!.findViewById<ImageView>(R.id.ivCenterAdd).setOnClickListener(clickListener)
        // Called after shortId is read, because the background query uses it.
        loadRemotes()
    }

    private fun loadRemotes() {
        UiUtils.runInBackground {
            // Fetched off the main thread; the result is only touched inside runOnUi.
            val dbs = NetworkDialogs.getDeviceRemotes(shortId)
            runOnUi(Runnable {
                // Cleared first so a reload never repeats earlier entries.
                remotes.clear()
                // True when dbs is null (null != false) or empty, and both cases show the add
                // panel instead of the list.
                if (dbs?.isNullOrEmpty() != false) {
                    view!!.findViewById<LinearLayout>(R.id.llAdd).visibility = View.VISIBLE
                } else {
                    view!!.findViewById<LinearLayout>(R.id.llAdd).visibility = View.GONE
                    remotes.addAll(dbs)
                    // Each non-empty load sets a new adapter and layout manager and adds another
                    // item decoration to the same RecyclerView.
                    view!!.findViewById<RecyclerView>(R.id.rvRemote).adapter =
                        RemoteListAdapter(layoutInflater, remotes)
                    view!!.findViewById<RecyclerView>(R.id.rvRemote).layoutManager =
                        LinearLayoutManager(context)
                    view!!.findViewById<RecyclerView>(R.id.rvRemote)
                        .addItemDecoration(UiUtils.createItemDecoration(context))
                }
            })
        }
    }

    /**
     * Reports that this fragment is not to be kept alive.
     */
    override fun keepAlive(): Boolean {
        return false
    }

    /**
     * Tags the title bar with true and returns it; it reads view, so it can only run once the
     * content view exists.
     */
    override fun createContentView(): ViewGroup {
        view!!.findViewById<RelativeLayout>(R.id.rlTitle).tag = true
        return view!!.findViewById(R.id.rlTitle)
    }

    /**
     * Inner so that row taps can call the fragment's startFragment.
     */
    inner class RemoteListAdapter(private val inflater: LayoutInflater, private val items: List<VRemote>) :
        android.support.v7.widget.RecyclerView.Adapter<RemoteViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RemoteViewHolder {
            return RemoteViewHolder(inflater.inflate(R.layout.item_common_target, parent, false))
        }

        override fun onBindViewHolder(holder: RemoteViewHolder, position: Int) {
            // Every row is bound from the remote's dbc record.
            val d = items[position].dbc
            holder.nameView.text = d.name
            DeviceIconBinder.bindIcon(d, holder.iconView)
            // The on and off buttons get the shared feedback listener but are then hidden, so rows
            // show only the icon and name.
            holder.offView.setOnClickListener(ClickDelegate)
            holder.onView.setOnClickListener(ClickDelegate)
            holder.onView.visibility = View.GONE
            holder.offView.visibility = View.GONE
            holder.itemView.setOnClickListener {
                // When no control screen matches the network index, the tap does nothing.
                val type = LightControlResolver.getControlClass(d.networkIndex)
                if (type != null) {
                    val args = Bundle()
                    args.putInt("shortId", d.shortId)
                    // The device id goes in as a string under uniId, and isGroup is always false
                    // for these rows.
                    args.putString("uniId", d.devId.toString())
                    args.putBoolean("isGroup", false)
                    args.putString("name", d.name)
                    args.putInt("type", d.networkIndex)
                    startFragment(type, args)
                }
            }
        }
    }

    /**
     * Looks up the four row views once per holder from the item_common_target layout.
     */
    class RemoteViewHolder(v: View) : android.support.v7.widget.RecyclerView.ViewHolder(v) {
        val iconView: ImageView = v.findViewById(R.id.ivIcon)
        val nameView: TextView = v.findViewById(R.id.tvName)
        val offView: TextView = v.findViewById(R.id.tvOff)
        val onView: TextView = v.findViewById(R.id.tvOn)
    }
}
