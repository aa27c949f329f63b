/*
 * Same letter-indexed target adapter as the grid variant, but for a list layout. The base
 * LetterIndexAdapter mixes letter entries with Target items and calls back here to create and bind
 * each row kind. Target rows are filled by both TargetBinder.bindCommon and
 * TargetBinder.bindTarget. A long press opens the target menu, where picking a cover stores it on
 * the device, group or tag and refreshes the icon. Renaming a target rebuilds the data from its
 * targets alone.
 */
package com.oe.platform.android.styles.sim

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.callback.CoverSelectListener
import com.oe.platform.android.callback.StringValueListener
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapters.TargetBinder
import com.oe.platform.android.styles.sim.adapters.TargetHolder
import com.oe.platform.android.ui.icon.DeviceIconBinder
import com.oe.platform.android.util.NetworkDialogs
import com.peldebex.widget.recycler.IndexItem
import com.peldebex.widget.recycler.LetterIndexAdapter
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.DeviceTimers
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * Only targets come in through the constructor, but items later holds letter entries as well,
 * which getItemId and bindTarget have to tell apart.
 */
class ListTargetAdapter(host: BaseFragment, network: GlobalNetwork, targets: ArrayList<Target>) :
    LetterIndexAdapter<RecyclerView.ViewHolder>(targets) {
    private val inflater: LayoutInflater = host.layoutInflater!!
    val host: BaseFragment = host
    private val network: GlobalNetwork = network

    init {
        // Required for stable ids: getItemId must give each item the same value across rebinds and
        // setData calls.
        setHasStableIds(true)
    }

    /**
     * A Target's id comes from longHashCode seeded with its hash, and letter entries and other
     * items fall back to their hash as a Long; equal hashes mean equal ids.
     */
    override fun getItemId(position: Int): Long {
        val item = items[position]
        return if (item is Target) item.longHashCode(item.hashCode().toLong()) else item.hashCode().toLong()
    }

    override fun createLetterHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return TextViewHolder(inflater.inflate(R.layout.item_letter, parent, false))
    }

    override fun createTargetHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Target rows in this adapter use the list layout item_common_target_l.
        return TargetHolder(inflater.inflate(R.layout.item_common_target_l, parent, false))
    }

    override fun bindLetter(holder: RecyclerView.ViewHolder, entry: LetterIndexAdapter.LetterEntry, position: Int) {
        (holder as TextViewHolder).textView.text = entry.letter.toUpperCase()
    }

    override fun bindTarget(holder: RecyclerView.ViewHolder, entity: IndexItem, position: Int) {
        // Casts are safe only because the base adapter sends target rows here and letter rows to
        // bindLetter.
        val target = entity as Target
        val h = holder as TargetHolder
        TargetBinder.bindCommon(host, network, target, h)
        // On top of the shared binding, this adapter also runs TargetBinder.bindTarget with the
        // flag set to true.
        TargetBinder.bindTarget(host, network, target, h, true)
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                // Held weakly so a pending rename callback does not keep a closed fragment alive;
                // if it is gone, the rename is dropped.
                val hostRef = WeakReference<BaseFragment>(host)
                // The icon's selected state goes in as the target's current state, and the final
                // argument chooses the detail screen: AboutDeviceFragment for devices,
                // SimEditGroupFragment for groups and null otherwise.
                NetworkDialogs.showTargetMenu(
                    host, target, h.iconView
                        .isSelected, object : CoverSelectListener {
                        override fun onCoverSelected(coverId: Int) {
                            // The branch must match the subject's real type or the cast throws;
                            // when no flag is set nothing is stored, but the icon is still
                            // rebound.
                            if (target.isDevice) {
                                (target.subject as DeviceTimers.Device).custIcon = coverId.toLong()
                            } else if (target.isGroup) {
                                (target.subject as DeviceTimers.Group).custIcon = coverId.toLong()
                            } else if (target.isTag) {
                                (target.subject as DeviceTimers.Tag).custIcon = coverId.toLong()
                            }
                            // Only the icon of this holder is redrawn after a cover change.
                            DeviceIconBinder.bindIcon(target, h.iconView)
                        }
                    }, object : StringValueListener {
                        override fun onValue(name: String?) {
                            val fragment = hostRef.get()
                            // Posted to the UI thread since it changes adapter data; a null name
                            // leaves everything untouched.
                            fragment?.runOnUi(Runnable {
                                if (name != null) {
                                    target.rename(name)
                                    // Letter entries are removed from the copy so setData receives
                                    // only targets, like the constructor, and can place the
                                    // renamed target again.
                                    val list = ArrayList<IndexItem>()
                                    list.addAll(items)
                                    list.removeAll(letterSet)
                                    setData(list)
                                }
                            })
                        }
                    }, null, if (target.isDevice) AboutDeviceFragment::class.java else if (target.isGroup) SimEditGroupFragment::class.java else null
                )
                // Consumes the long press so a normal click does not also fire.
                return true
            }
        })
    }
}
