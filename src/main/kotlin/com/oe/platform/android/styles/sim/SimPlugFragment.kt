/*
 * Shows and controls a plug with up to four outlets, found on the network by the shortId passed in
 * the fragment arguments. onViewCreated looks up the device, wires the slot rows and builds a
 * StateListener. That listener reads the device object's signal bits and ready flag to select each
 * slot and the all-on and all-off buttons. Commands go out through NetworkDialogs.sendAction, each
 * followed by a delayed device refresh. When networkListener reports a change for the same
 * shortId, refreshTask runs the StateListener again. Tapping a slot row opens a dialog that sets
 * the slot's name and icon and sends them to the device.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.callback.CoverSelectListener
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.UiUtils
import android.support.v7.widget.GridLayoutManager
import com.ws.up.frame.AsyncTaskQueue
import com.ws.up.frame.CoreData
import com.ws.up.frame.actions.ActContext
import com.ws.up.frame.network.DeviceTimers
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.NetworkDispatcher
import com.ws.utils.TaskScheduler
import com.ws.utils.Util
import java.util.concurrent.atomic.AtomicInteger

class SimPlugFragment : BaseFragment() {
    private val tag: String = SimPlugFragment::class.java.simpleName
    /**
     * Set once in onViewCreated from network.findDevice(shortId) and may stay null; then the relay
     * check uses type index 0, slot labels fall back to the defaults built in updateSlotViews, and
     * a rename changes only the local views.
     */
    private var device: DeviceTimers.Device? = null
    /**
     * Read from the "shortId" argument and stays 0 when there are no arguments; it keys every
     * device lookup and command, and the filter in networkListener.
     */
    private var shortId: Int = 0

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_plugs, container, false) as LinearLayout
    }

    override fun keepAlive(): Boolean {
        return true
    }

    override fun isFullscreen(): Boolean {
        return false
    }

    /**
     * Assigned in onViewCreated and invoked again by refreshTask; the implementation ignores its
     * boolean argument.
     */
    private var stateListener: StateListener? = null

    override fun onFragmentResume() {
        super.onFragmentResume()
        // Resuming also schedules a device refresh, so the state shown is fetched again after the
        // page comes back.
        CoreData.getInstance().networkEventListeners.add(networkListener)
        scheduleRefresh()
    }

    override fun onFragmentPause() {
        CoreData.getInstance().networkEventListeners.remove(networkListener)
        super.onFragmentPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = arguments
        if (args != null) {
            shortId = args.getInt("shortId")
        }
        // An existing network is kept; it is fetched only when null, and if still null the page
        // shows the error toast and returns with nothing wired.
        if (network == null) {
            network = getNetwork()
        }
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + 1004)
            return
        }
        // findDevice may give null; the code below handles that through safe calls, never by
        // stopping.
        device = network!!.findDevice(shortId)
        val slot0: ImageView = view.findViewById(R.id.slot_1)
        val slot1: ImageView = view.findViewById(R.id.slot_2)
        val slot2: ImageView = view.findViewById(R.id.slot_3)
        val slot3: ImageView = view.findViewById(R.id.slot_4)
        val slots: Array<ImageView> = arrayOf(slot0, slot1, slot2, slot3)

        val line0: LinearLayout = view.findViewById(R.id.line1)
        val line1: LinearLayout = view.findViewById(R.id.line2)
        val line2: LinearLayout = view.findViewById(R.id.line3)
        val line3: LinearLayout = view.findViewById(R.id.line4)
        val lines: Array<LinearLayout> = arrayOf(line0, line1, line2, line3)

        val relate0: LinearLayout = view.findViewById(R.id.relate1)
        val relate1: LinearLayout = view.findViewById(R.id.relate2)
        val relate2: LinearLayout = view.findViewById(R.id.relate3)
        val relate3: LinearLayout = view.findViewById(R.id.relate4)
        val relates: Array<LinearLayout> = arrayOf(relate0, relate1, relate2, relate3)

        val dash0: ImageView = view.findViewById(R.id.dash1)
        val dash1: ImageView = view.findViewById(R.id.dash2)
        val dash2: ImageView = view.findViewById(R.id.dash3)
        val dash3: ImageView = view.findViewById(R.id.dash4)
        val dashes: Array<ImageView> = arrayOf(dash0, dash1, dash2, dash3)
        for (i in dashes.indices) {
            val dashLine = dashes[i]
            dashLine.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // Relay-type plugs get the relay switch image on all four slot views; with no device, type
        // index 0 is checked.
        if (DeviceCatalog.PowerSocketType.isRelay(device?.networkIndex ?: 0)) {
            for (t in slots.indices) {
                val text = slots[t]
                text.setImageResource(R.drawable.relay_switch)
            }
        }
        // Row j opens the rename dialog for slot j, and that same position becomes the slot index
        // in the config sent to the device.
        for (j in relates.indices) {
            relates[j].setOnClickListener(SlotClickListener(j, this))
        }
        // Needs device already looked up, since slot names and icons come from device.prop.
        updateSlotViews()

        stateListener = object : StateListener {
            override fun onStateChanged(on: Boolean) {
                // Click handlers are bound again on each state update. All-on sends mask 0xff with
                // value 0xff and all-off sends mask 0xff with value 0; both select their own
                // button before any reply from the device.
                requireView().findViewById<ImageView>(R.id.ivOn).setOnClickListener {
                    setMultiOnOff(0xff, 0xff)
                    requireView().findViewById<ImageView>(R.id.ivOff).isSelected = false
                    requireView().findViewById<ImageView>(R.id.ivOn).isSelected = true
                    clickFeedback(it)
                }
                requireView().findViewById<ImageView>(R.id.ivOff).setOnClickListener {
                    setMultiOnOff(0xff, 0x00)
                    requireView().findViewById<ImageView>(R.id.ivOff).isSelected = true
                    requireView().findViewById<ImageView>(R.id.ivOn).isSelected = false
                    clickFeedback(it)
                }
                val s = device
                // Outlet count comes from the device's networkIndex, or 1 without a device; a
                // count of 0 or less skips all slot work and leaves the layout as inflated.
                val slotCount = DeviceCatalog.PowerSocketType.getRelayChannel(s?.networkIndex ?: 1)
                Log.d(tag, "${s?.name} slotCount: " + slotCount)
                if (slotCount > 0) {
                    var multiOnOff = -1L
                    val device = NetworkDialogs.getDeviceObject(shortId)
                    // ok is the device object's ready flag; with no device object it counts as
                    // true, so On shows selected and Off does not.
                    val ok = if (device != null) {
                        multiOnOff = device.getSignal()
                        device.isReady()
                    } else {
                        true
                    }
                    requireView().findViewById<ImageView>(R.id.ivOff).isSelected = !ok
                    requireView().findViewById<ImageView>(R.id.ivOn).isSelected = ok
                    Log.d(tag, "${s?.name} on? " + ok)
                    Log.d(tag, "${s?.name} multi onoff: ${multiOnOff}")
                    // Example: slotCount 2, multiOnOff 0b10 and ok true select slot 1 and clear
                    // slot 0, while rows 2 and 3 are hidden.
                    for (index in 0 until slots.size) {
                        val slot = slots[index]
                        if (index < slotCount) {
                            // multiOnOff stays -1 when no device object was found or it has reported
                            // no outlet bits; the slots of several channels are then left as they were
                            // and only the click handlers are set (a single outlet shows the power state).
                            if (multiOnOff != -1L || slotCount == 1) {
                                // bit `index` of the multi on/off state belongs to slot `index`
                                slot.isSelected = if (slotCount == 1) {
                                    ok
                                } else {
                                    (multiOnOff and (1L shl index)) != 0L && ok
                                }
                            }
                            slot.setOnClickListener { it ->
                                clickFeedback(it)
                                // The request is the inverse of the slot's current selection: one
                                // outlet goes through setPower, several through a single-slot
                                // MultiOnOff.
                                val isOn = !slot.isSelected
                                if (slotCount == 1)
                                    NetworkDialogs.setPower(shortId, isOn)
                                else
                                    setSlotOn(isOn, index)
                            }
                        } else {
                            lines[index].visibility = View.GONE
                        }
                    }
                    // A single outlet hides the all-on and all-off row and centres the content;
                    // several outlets show it and centre horizontally only.
                    requireView().findViewById<LinearLayout>(R.id.llAll).visibility =
                        if (slotCount == 1) View.GONE else View.VISIBLE
                    requireView().findViewById<RelativeLayout>(R.id.root).gravity =
                        if (slotCount == 1) Gravity.CENTER else Gravity.CENTER_HORIZONTAL
                }
            }
        }
        // Applies the current state once as soon as the view is built, before any change event
        // arrives.
        stateListener?.onStateChanged(true)
        // Removed again in onFragmentPause and added back in onFragmentResume.
        CoreData.getInstance().networkEventListeners.add(networkListener)

    }

    /**
     * slotsMask picks the outlets to change and slotsSet gives their new bits, so mask 0xff with
     * set 0x00 turns every outlet off. A refresh is then scheduled to read back the result.
     */
    fun setMultiOnOff(slotsMask: Int, slotsSet: Int) {
        Log.d(tag, "multiOnOff, mask: ${Integer.toHexString(slotsMask)}, sets: ${Integer.toHexString(slotsSet)}")
        NetworkDialogs.sendAction(shortId, ActContext.MultiOnOff(slotsMask, slotsSet))
        scheduleRefresh()
    }

    /**
     * Uses the index-and-flag form of MultiOnOff for one outlet, followed by the same delayed
     * refresh as setMultiOnOff.
     */
    private fun setSlotOn(on: Boolean, idx: Int) {
        Log.d(tag, "multiOnOff, idx: $idx, onOff: $on")
        NetworkDialogs.sendAction(shortId, ActContext.MultiOnOff(idx, on))
        scheduleRefresh()
    }

    interface StateListener {
        fun onStateChanged(state: Boolean)
    }

    /**
     * Ignores null devices and changes for other shortIds; matching changes go through
     * refreshTask's throttle and do not redraw directly.
     */
    private val networkListener: NetworkDispatcher.NetworkListenerAdapter =
        object : NetworkDispatcher.NetworkListenerAdapter() {
            override fun onDeviceChanged(gNet: GlobalNetwork, c: DeviceTimers.Device?, slot: Int) {
                if (c != null && shortId == c.shortId) {
                    refreshTask.trigger()
                }
            }
        }

    /**
     * Position i here pairs with deviceTypes[i], and the icon value saved in a slot config is a
     * position in this array, so both arrays must keep the same order and length.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private val iconResIds = intArrayOf(
            R.drawable.air_conditioning,
            R.drawable.coffee_machine,
            R.drawable.electric_kettle,
            R.drawable.exhaust_fan,
            R.drawable.fan,
            R.drawable.heater,
            R.drawable.humidifier,
            R.drawable.icon_light,
            R.drawable.oven,
            R.drawable.rice_cooker,
            R.drawable.tv,
            R.drawable.water_heater,
            R.drawable.projector,
            R.drawable.speaker,
            R.drawable.drinking_fountains
    )

    /**
     * Device type sent with the slot config for each icon position; the dialog also shows its name
     * through DeviceCatalog.nameOf.
     */
    private val deviceTypes: IntArray = intArrayOf(
            DeviceCatalog.ClimateType.airCondition,
            DeviceCatalog.KitchenType.coffeeMachine,
            DeviceCatalog.KitchenType.thermos,
            DeviceCatalog.ClimateType.exhaustFan,
            DeviceCatalog.ClimateType.eFan,
            DeviceCatalog.ClimateType.warmer,
            DeviceCatalog.ClimateType.humidifier,
            DeviceCatalog.LightType.lightW,
            DeviceCatalog.KitchenType.microwaveOven,
            DeviceCatalog.KitchenType.electricCooker,
            DeviceCatalog.HomeApplianceType.tv,
            DeviceCatalog.HomeApplianceType.waterHeater,
            DeviceCatalog.HomeApplianceType.projector,
            DeviceCatalog.DeviceTypeIds.speaker,
            DeviceCatalog.KitchenType.drinkingFountain
    )

    /**
     * Passes its row index to showRenameDialog on the fragment it was given.
     */
    private inner class SlotClickListener(private val index: Int, private val fragment: SimPlugFragment) : View.OnClickListener {
        override fun onClick(it: View) {
            fragment.showRenameDialog(index)
        }
    }

    /**
     * The slot views are looked up before the admin check; when NetworkDialogs.ensureAdmin(true)
     * is false, no dialog is shown.
     */
    private fun showRenameDialog(index: Int) {
        val ivIcons = arrayOf(
                requireView().findViewById<ImageView>(R.id.ivIcon1),
                requireView().findViewById<ImageView>(R.id.ivIcon2),
                requireView().findViewById<ImageView>(R.id.ivIcon3),
                requireView().findViewById<ImageView>(R.id.ivIcon4)
        )
        val tvNames = arrayOf(
                requireView().findViewById<TextView>(R.id.tvName1),
                requireView().findViewById<TextView>(R.id.tvName2),
                requireView().findViewById<TextView>(R.id.tvName3),
                requireView().findViewById<TextView>(R.id.tvName4)
        )
        if (!NetworkDialogs.ensureAdmin(true)) return
        val dialog = AlertDialog.Builder(activity!!)
                .setView(R.layout.dialog_rename_and_select_icon)
                .create()
        dialog.setOnShowListener {
            // Holds the chosen icon position, shared by the selection callback and the confirm
            // handler; it starts at 0, whose icon is shown at once, and tv_type becomes visible
            // only after a pick.
            val iconResIndex = AtomicInteger(0)
            dialog.window!!.decorView.findViewById<ImageView>(R.id.iv_icon).setImageResource(iconResIds[0])
            dialog.window!!.decorView.findViewById<TextView>(R.id.tv_title).text = getString(R.string.set_name_and_icon)
            dialog.window!!.decorView.findViewById<RecyclerView>(R.id.rv_icon).adapter = NetworkDialogs.IconAdapter(iconResIds, (object : CoverSelectListener {
                override fun onCoverSelected(index: Int) {
                    iconResIndex.set(index)
                    dialog.window!!.decorView.findViewById<ImageView>(R.id.iv_icon).setImageResource(iconResIds[index])
                    dialog.window!!.decorView.findViewById<TextView>(R.id.tv_type).text = getString(R.string.device_type, DeviceCatalog.nameOf(deviceTypes[index]))
                    dialog.window!!.decorView.findViewById<TextView>(R.id.tv_type).visibility = View.VISIBLE
                }
            }
                    ))
            // Icons are laid out four per row.
            dialog.window!!.decorView.findViewById<RecyclerView>(R.id.rv_icon).layoutManager = GridLayoutManager(context, 4)
            dialog.window!!.decorView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }
            // An empty name shows a toast and keeps the dialog open. Otherwise the page's icon and
            // name change at once. Only with a known device is a config holding just this slot
            // sent and the dialog dismissed.
            dialog.window!!.decorView.findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
                val et_name = dialog.window!!.decorView.findViewById<EditText>(R.id.et_name)
                val name = et_name.text.toString()
                if (TextUtils.isEmpty(name)) {
                    UiUtils.showToast(R.string.input_cannot_be_empty)
                } else {
                    ivIcons[index].setImageResource(iconResIds[iconResIndex.get()])
                    tvNames[index].text = name
                    device?.let {
                        val jcfg = DeviceTimers.JsonConfig("", true)
                        val slotConf = DeviceTimers.JsonConfig.SlotConfig()
                        slotConf.type = deviceTypes[iconResIndex.get()]
                        slotConf.name = name
                        slotConf.icon = iconResIndex.get().toLong()
                        jcfg.setSlot(index, slotConf)
                        val netTrans = NetTrans.TransDeviceModi(it.devId, jcfg)
                        // Failures come back through ResultCallback as a toast with the error
                        // type.
                        netTrans.setCallback(ResultCallback)
                        NetworkDialogs.sendRequest(netTrans)
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    /**
     * Schedules, with a delay of 180, refreshAndGetInfo(true, true) on the device object for
     * shortId; when there is no such object, nothing is requested.
     */
    private fun scheduleRefresh() {
        TaskScheduler.getInstance().schedule(Runnable {
            val device = NetworkDialogs.getDeviceObject(shortId)
            if (device != null) device.refreshAndGetInfo(true, true)
        }, 180)
    }

    /**
     * Fired by networkListener and wrapped in Util.Throttle; it redraws only when a device object
     * exists and posts the work through runOnUi.
     */
    val refreshTask =
            Util.Throttle(0L, -1L, 500L, 500L, Runnable {
                val device = NetworkDialogs.getDeviceObject(shortId)
                if (device != null) {
                    runOnUi { if (view != null) stateListener?.onStateChanged(true) }   // not once the page is gone
                }
            })

    /**
     * Error type 0 is treated as success and shows nothing; any other type shows the failure text
     * with the type appended.
     */
    object ResultCallback : AsyncTaskQueue.ErrorListener<NetTrans> {
        override fun onError(trans: NetTrans, errType: Int, errMsg: String) {
            if (errType != 0) {
                UiUtils.showToast(UiUtils.getString(R.string.operate_failed) + ":${errType}")
            }
        }
    }

    /**
     * Fills the four icon and name views from the slot configs in device.prop, where i and j
     * advance together. If device or prop is null, the fresh SlotConfig is used unchanged.
     */
    private fun updateSlotViews() {
        val slot0: ImageView = requireView().findViewById(R.id.ivIcon1)
        val slot1: ImageView = requireView().findViewById(R.id.ivIcon2)
        val slot2: ImageView = requireView().findViewById(R.id.ivIcon3)
        val slot3: ImageView = requireView().findViewById(R.id.ivIcon4)
        val slots: Array<ImageView> = arrayOf(slot0, slot1, slot2, slot3)
        val name0: TextView = requireView().findViewById(R.id.tvName1)
        val name1: TextView = requireView().findViewById(R.id.tvName2)
        val name2: TextView = requireView().findViewById(R.id.tvName3)
        val name3: TextView = requireView().findViewById(R.id.tvName4)
        val tvNames: Array<TextView> = arrayOf(name0, name1, name2, name3)
        var i = 0
        for (j in slots.indices) {
            var slotConf = DeviceTimers.JsonConfig.SlotConfig()
            slotConf = device?.prop?.getSlot(i++, slotConf) ?: slotConf
            val text = slots[j]
            // A slot with no name gets the not-bound text and the unknown icon; the text is
            // written only into this local config.
            if (slotConf.name == null) {
                slotConf.name = UiUtils.getString(R.string.not_bind)
                text.setImageResource(R.drawable.icon_unknown)
            } else {
                var iconIdx = slotConf.icon
                // An icon value outside the array falls back to position 0, so a stored 20 shows
                // the first icon in iconResIds.
                if (iconIdx < 0 || iconIdx >= iconResIds.size) iconIdx = 0
                text.setImageResource(iconResIds[iconIdx.toInt()])
            }
            tvNames[i - 1].text = slotConf.name
        }
    }
}
