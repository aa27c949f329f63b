/*
 * Lists three groups for one network, each under its own header: unbound gateways, devices whose
 * reported fields fall in a warning range, and the shared Global.resetDevices list. refreshData
 * builds the gateway and warning lists on a background thread, then swaps them into gateways and
 * pendingDevices on the UI thread and notifies the adapter. PendingAdapter derives the whole row
 * layout from the three list sizes alone, so getItemCount, getItemViewType and onBindViewHolder
 * must agree on the same offsets. A network listener re-runs the refresh whenever a device is
 * added to this network.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.app.Global
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapters.TargetBinder
import com.oe.platform.android.styles.sim.adapters.TargetHolder
import com.oe.platform.android.util.UiUtils
import android.support.v7.widget.LinearLayoutManager
import com.ws.up.base.protocol.Message2
import com.ws.up.base.protocol.Messages.RangeTable
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.DeviceTimers
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetworkDispatcher.NetworkListenerAdapter

class SimPendingFragment : BaseFragment2() {

    //// Inner classes ////

    inner class PendingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        //// Constants ////

        private val typeNotReadyHeader = 0
        private val typeAbnormalHeader = 1
        private val typeSpace = 2
        private val typeGateway = 3
        private val typeDevice = 4
        private val typeResetHeader = 5
        private val typeResetDevice = 6


        //// Override methods ////

        override fun getItemCount(): Int {
            // The count follows the layout in getItemViewType: each non-empty group adds one
            // header, and each group after the first adds a space row before its header. Example:
            // 2 gateways, 1 pending and 1 reset give 2 + 1 + 1 + 5 = 9 rows.
            val resetedDevices: List<Target> = Global.resetDevices

            // With no gateways, the first non-empty group starts at row 0 with its own header.
            if (gateways.isEmpty()) {
                if (pendingDevices.isEmpty() && resetedDevices.isEmpty()) {
                    return 0
                } else if (pendingDevices.isNotEmpty() && resetedDevices.isEmpty()) {
                    // 1 header + pendings
                    return 1 + pendingDevices.size
                } else if (pendingDevices.isEmpty() && resetedDevices.isNotEmpty()) {
                    // 1 header + resets
                    return 1 + resetedDevices.size
                }

                // 1 header + pendings + space + reseted header + resets
                return pendingDevices.size + resetedDevices.size + 3
            }

            if (pendingDevices.isEmpty() && resetedDevices.isEmpty()) {
                // 1 header + gateways
                return 1 + gateways.size
            } else if (pendingDevices.isNotEmpty() && resetedDevices.isEmpty()) {
                // 1 header + gateways + space + 1 header + pendings
                return gateways.size + pendingDevices.size + 3
            } else if (pendingDevices.isEmpty() && resetedDevices.isNotEmpty()) {
                // 1 header + gateways + space + reseted header + resets.
                return gateways.size + resetedDevices.size + 3
            }

            // 3 headers + 2 spaces + gateways + pendings + resets.
            return gateways.size + pendingDevices.size + resetedDevices.size + 5
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val type = getItemViewType(position)

            if (type == typeGateway) {
                // Row 0 is the gateway header whenever gateways exist, so gateway rows start at 1.
                val target = Target(gateways[position - 1])
                TargetBinder.bindCommon(this@SimPendingFragment, network, target, holder as TargetHolder)
                TargetBinder.bindTarget(this@SimPendingFragment, network, target, holder, true)
            } else if (type == typeDevice) {
                // With gateways, pending rows start after the header, the gateways, the space and
                // their own header, at g + 3. Without gateways, they start right after the header
                // at row 1. Example: g = 2 puts the first pending at row 5, index 0.
                val pos = if (gateways.isNotEmpty()) position - (gateways.size + 3) else position - 1
                val device = pendingDevices[pos]
                val target = device.target
                TargetBinder.bindCommon(this@SimPendingFragment, network, target, holder as TargetHolder)
                TargetBinder.bindTarget(this@SimPendingFragment, network, target, holder, true, false)

                // Pending rows show the warning text built by refreshData in red, with the slot
                // area hidden.
                holder.extraLayout.visibility = View.VISIBLE
                holder.slotLayout.visibility = View.GONE
                holder.stateView.text = device.status
                holder.stateView.setTextColor(UiUtils.getColor(R.color.red))
                Log.d(tag, "Bind " + target.name() + ", status: " + device.status)
            } else if (type == typeResetDevice) {
                // Global.resetDevices is read live here rather than from a copy taken at refresh,
                // so its size must still match the size getItemCount and getItemViewType used to
                // lay out the rows.
                val resetedDevices = Global.resetDevices
                val pos: Int

                // Each offset skips every row above the reset group. With g = 2 and p = 1 that is
                // the header, 2 gateways, a space, a header, 1 pending, a space and the reset
                // header, so the first reset sits at row 8 and maps to index 0.
                if (gateways.isEmpty() && pendingDevices.isEmpty()) {
                    // gateways = 0, no pendings
                    pos = position - 1
                } else if (gateways.isNotEmpty() && pendingDevices.isEmpty()) {
                    // gateways > 0, no pendings
                    pos = position - (gateways.size + 3)
                } else if (gateways.isEmpty() && pendingDevices.isNotEmpty()) {
                    // gateways = 0, pendings > 0
                    pos = position - pendingDevices.size - 3
                } else {
                    // gateways > 0, pendings > 0
                    pos = position - (gateways.size + pendingDevices.size) - 5
                }

                val device = resetedDevices[pos]
                val target = device
                TargetBinder.bindCommon(this@SimPendingFragment, network, target, holder as TargetHolder)
                TargetBinder.bindTarget(this@SimPendingFragment, network, target, holder, true)
            } else if (type == typeNotReadyHeader || type == typeAbnormalHeader || type == typeResetHeader) {
                (holder as HeaderHolder).textView.setText(when (type) {
                    typeNotReadyHeader -> R.string.gateways_not_ready
                    typeAbnormalHeader -> R.string.devices_in_abnormal_state
                    else -> R.string.devices_reseted
                })
            }
        }

        /**
         * Fixed positions (headers and spaces) are tested before the range tests because they also
         * fall inside the ranges. For example, row 0 satisfies pos <= pSize, and row g + 1
         * satisfies pos < pPos.
         */
        override fun getItemViewType (position: Int): Int {
            val pos = position
            val gPos = gateways.size
            val pPos: Int
            val pSize = pendingDevices.size
            val rSize = Global.resetDevices.size
            val hasR = rSize > 0

            if (gateways.isEmpty()) {
                if (pSize == 0 && !hasR) {
                    return typeSpace
                } else if (pSize > 0 && !hasR) {
                    return when {
                        pos == 0 -> typeAbnormalHeader
                        else -> typeDevice
                    }
                } else if (pSize == 0 && hasR) {
                    // 1 header + resets
                    return when {
                        pos == 0 -> typeResetHeader
                        else -> typeResetDevice
                    }
                }

                // len = 1 header + pendings + space + reseted header + resets
                val ePos = pSize + 1
                return when {
                    pos == 0 -> typeAbnormalHeader
                    pos == ePos -> typeSpace
                    pos == ePos + 1 -> typeResetHeader
                    pos <= pSize -> typeDevice
                    else -> typeResetDevice
                }
            }

            // pPos is the space after the pending group. The header, g gateways, a space, a header
            // and p pendings fill rows 0 to g + p + 2.
            pPos = gPos + pSize + 3 // + space
            if (pSize == 0 && !hasR) {
                return when {
                    pos == 0 -> typeNotReadyHeader
                    else -> typeGateway
                }
            } else if (pSize > 0 && !hasR) {
                return when {
                    pos == 0 -> typeNotReadyHeader
                    pos == gPos + 1 -> typeSpace
                    pos == gPos + 2 -> typeAbnormalHeader
                    pos <= gPos -> typeGateway
                    else -> typeDevice
                }
            } else if (pSize == 0 && hasR) {
                return when {
                    pos == 0 -> typeNotReadyHeader
                    pos == gPos + 1 -> typeSpace
                    pos == gPos + 2 -> typeResetHeader
                    pos <= gPos -> typeGateway
                    else -> typeResetDevice
                }
            }

            return when {
                pos == 0 -> typeNotReadyHeader // 0
                pos == gPos + 1 -> typeSpace // g + 1
                pos == gPos + 2 -> typeAbnormalHeader // g + 2
                pos == pPos -> typeSpace // g + p + 3
                pos == pPos + 1 -> typeResetHeader // g + p + 4
                pos <= gPos -> typeGateway // g
                pos < pPos -> typeDevice // g + p + 2
                else -> typeResetDevice // >= g + p + 5
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // HeaderHolder casts itemView to TextView, so the header_pending root must be one.
            // Space rows get no binding. Gateway, pending and reset rows all share TargetHolder.
            return if (viewType == typeNotReadyHeader || viewType == typeAbnormalHeader || viewType == typeResetHeader) {
                HeaderHolder(layoutInflater.inflate(R.layout.header_pending, parent, false))
            } else if (viewType == typeSpace) {
                SpaceHolder(layoutInflater.inflate(R.layout.space_pending, parent, false))
            } else {
                TargetHolder(layoutInflater.inflate(R.layout.item_common_target_l, parent, false))
            }
        }
    }

    class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        //// Properties ////

        val textView: TextView = itemView as TextView
    }

    class SpaceHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    //// Properties ////

    private val tag = SimPendingFragment::class.java.simpleName
    /**
     * Both lists are replaced only inside the UI-thread block of refreshData, and the adapter
     * indexes into them by position.
     */
    private val gateways = ArrayList<DeviceTimers.Device>()
    private val pendingDevices = ArrayList<PendingDevice>()

    private val ivBack get() = requireView().findViewById<View>(R.id.ivBack)!!
    private val recycler get() = requireView().findViewById<RecyclerView>(R.id.recycler)!!
    private val rlTitle get() = requireView().findViewById<RelativeLayout>(R.id.rlTitle)!!

    /**
     * Reacts only to additions in the network this page shows, matched by selfId. refreshData is
     * started from runOnUi and itself moves the work to the background.
     */
    private val networkListener = object : NetworkListenerAdapter() {
        override fun onDeviceAdded(network: GlobalNetwork?, device: DeviceTimers.Device?) {
            super.onDeviceAdded(network, device)
            if (network != null && this@SimPendingFragment.network != null
                    && this@SimPendingFragment.network.selfId == network.selfId) {
                runOnUi {
                    refreshData()
                }
            }
        }
    }


    //// Override methods ////

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_pending, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        ivBack.setOnClickListener {
            goBack()
        }

        recycler.adapter = PendingAdapter()
        recycler.addItemDecoration(UiUtils.createItemDecoration(context))
        recycler.layoutManager = LinearLayoutManager(context)

        refreshData()
        // Registered after the first refresh and removed in onRelease, so device additions are
        // followed until the fragment is released.
        CoreData.getInstance().networkEventListeners.add(networkListener)
    }

    override fun onRelease() {
        super.onRelease()
        CoreData.getInstance().networkEventListeners.remove(networkListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createContentView(): ViewGroup? {
        rlTitle.tag = true
        return rlTitle
    }


    //// Methods ////

    private fun refreshData() {
        runInBackground {
            // network is fetched on the first refresh that finds it null. If it stays null, an
            // error toast with code 1004 is shown and the lists keep their previous content.
            if (network == null) network = getNetwork()

            if (network == null) {
                UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004")
                return@runInBackground
            }

            val inactiveGateways = network.listUnboundDevices()
            // When networkSpec is null, no warning devices are collected, and the pending group is
            // emptied on the UI thread.
            val retryAlarmEvents = network.networkSpec?.listAll()
            val devEvents = ArrayList<PendingDevice>()

            if (retryAlarmEvents != null && retryAlarmEvents.isNotEmpty()) {
                for (evt in retryAlarmEvents) {
                    // Events from other networks, for unknown target ids, or without data or a TLV
                    // are skipped.
                    if (evt.netId != network.selfId) continue

                    val device = network.getDeviceOrSelf(evt.targetId)
                    val dataFrame = evt.data

                    if (device == null || dataFrame == null) continue

                    val tlv = dataFrame.getTlv(null) ?: continue
                    val devEvent = PendingDevice(Target(device), "")
                    var hasWarning = false

                    for ((key, value) in tlv.fields) {
                        // Only fields with a range index of 2 or more count. A device with no such
                        // field is left out of the list.
                        if (RangeTable.rangeIndexOf(value) < 2) continue

                        hasWarning = true
                        // Each counted field appends a labelled, normalized value and a space, so
                        // status grows in field order. Keys other than 35, 17, 16 and 36 add only
                        // the space. Those four keys cast the value to LongTlv before normalizing.
                        devEvent.status = devEvent.status + when (key) {
                            35 -> UiUtils.getString(R.string.temp) + ":" + RangeTable.normalize(key, (value as Message2.LongTlv).value)
                            17 -> UiUtils.getString(R.string.tag_n_temp_in) + ":" + RangeTable.normalize(key, (value as Message2.LongTlv).value)
                            16 -> UiUtils.getString(R.string.battery, RangeTable.normalize(key, (value as Message2.LongTlv).value), "%")
                            36 -> UiUtils.getString(R.string.tag_humidity) + ":" + RangeTable.normalize(key, (value as Message2.LongTlv).value) + "%"
                            else -> ""
                        } + " "
                        Log.d(tag, "Warning tag of ${device.name}: " + value.toString() + ", key: " + key)
                        Log.d(tag, "Status: " + devEvent.status)
                    }

                    if (hasWarning) devEvents.add(devEvent)
                }
            }

            // Both lists are swapped in one UI-thread block before notifyDataSetChanged, so the
            // adapter reads gateways and pendingDevices at matching sizes.
            runOnUi {
                gateways.clear()
                gateways.addAll(inactiveGateways)

                pendingDevices.clear()
                pendingDevices.addAll(devEvents)

                recycler.adapter?.notifyDataSetChanged()
            }
        }
    }
}
