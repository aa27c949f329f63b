/*
 * Drives a simulated air-conditioner remote screen. All of its state lives in a seven-byte array
 * that the fragment edits in place and sends whole through the parent device actor.
 * onContentViewCreated must run first, because it resolves the device record, the code-library
 * index and the actor, and loads the saved or default bytes. Click handlers and dialogs then
 * change one or two bytes, refresh the matching widgets and call sendCommand with a function code.
 * onFragmentStop writes the bytes back to the device record as a hex string, and
 * onContentViewCreated restores them from there on the next visit.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.R.id as ViewIds
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.entity.Target
import com.oe.platform.android.callback.ActionCallback
import com.oe.platform.android.callback.CoverSelectListener
import com.oe.platform.android.callback.StringValueListener
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.peldebex.widget.SignalView
import com.peldebex.widget.wave.WaveAnimator
import com.peldebex.widget.wave.WaveView
import com.ws.up.frame.AsyncTaskQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.devices.BaseDevice
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.DeviceTimers
import com.ws.utils.ColorUtils
import com.ws.utils.HexCodec

/**
 * The fragment registers itself as the click listener for every control, and onClick tells the
 * controls apart by identity comparison.
 */
open class AirConditionerFragment : BaseFragment2(), View.OnClickListener {

    /**
     * Created in onContentViewCreated, and only then. The resume and pause hooks dereference it
     * with !!, so they rely on that call having run first.
     */
    private var waveController: WaveAnimator? = null
    var device: BaseDevice? = null
    private var remoteConfig: DeviceTimers.Device? = null

    var irCodeIndex: Int? = null // 用于遥控该空调的红外码库的索引
    /**
     * Byte layout, read off the handlers below: 0 temperature (19..30 once edited), 1 air volume
     * (1..4), 2 wind direction (1..3), 3 auto-sweep flag, 4 power, 5 function code, 6 mode (1..5).
     * It is assigned in onContentViewCreated before any method reads it.
     */
    lateinit var order: ByteArray
    private val tag: String = AirConditionerFragment::class.java.simpleName

    // 在界面上显示当前空调温度
    private fun showTemperature() {
        // Reads byte 0 as a signed value, so the default 0x19 shows as 25℃.
        view!!.findViewById<TextView>(ViewIds.tvTempValue).text = "" + order[0].toInt() + '℃'
    }

    // 使用对话框选择空调风量
    private fun showSweepDialog() {
        UiUtils.showDialog(activity, R.layout.dialog_sweep, UiUtils.DialogInitializer { dialog, win ->
            val decorView = win.decorView
            val tvAuto = decorView.findViewById<TextView>(ViewIds.tvAuto)
            val tvUp = decorView.findViewById<TextView>(ViewIds.tvUp)
            val tvCenter = decorView.findViewById<TextView>(ViewIds.tvCenter)
            val tvDown = decorView.findViewById<TextView>(ViewIds.tvDown)
            val tvCancel = decorView.findViewById<TextView>(ViewIds.tvCancel)

            tvUp.text = getString(R.string.weak)
            tvCenter.text = getString(R.string.common)
            tvDown.text = getString(R.string.strong)

            val listener = View.OnClickListener { v ->
                dialog.dismiss()
                if (v !== tvCancel) {
                    // The four options map to volume 1..4 in layout order. For example, tapping
                    // tvCenter stores 3, which is the "common" label. Cancel dismisses the dialog
                    // without changing or sending anything.
                    order[1] = (if (v === tvAuto) 1 else if (v === tvUp) 2 else if (v === tvCenter) 3 else 4).toByte()
                    updateAirVolume()
                    // Function code 3 marks the packet as an air-volume change.
                    sendCommand(3)
                }
            }

            tvAuto.setOnClickListener(listener)
            tvUp.setOnClickListener(listener)
            tvCenter.setOnClickListener(listener)
            tvDown.setOnClickListener(listener)
            tvCancel.setOnClickListener(listener)
        })
    }

    // 更新风量信号的图形显示
    @SuppressLint("SetTextI18n")
    private fun updateAirVolume() {
        // The signal widget is zero-based, so volume 2 (weak) draws level 1. Any byte outside 1..3
        // gets the "strong" label in the text below.
        view!!.findViewById<SignalView>(ViewIds.airVolume).setSignal(order[1] - 1)
        view!!.findViewById<TextView>(ViewIds.tvAirVolume).text =
            getString(R.string.air_volume) + ":" + getString(
                when (order[1].toInt()) {
                    1 -> R.string.automatic
                    2 -> R.string.weak
                    3 -> R.string.common
                    else -> R.string.strong
                }
            )
    }

    // 使用对话框选择空调风向
    private fun showWindDirectionDialog() {
        // Reuses the air-volume dialog layout but keeps its own labels. Auto and the three fixed
        // directions go out under different function codes.
        UiUtils.showDialog(activity, R.layout.dialog_sweep, UiUtils.DialogInitializer { dialog, win ->
            val decorView = win.decorView
            val tvAuto = decorView.findViewById<TextView>(ViewIds.tvAuto)
            val tvUp = decorView.findViewById<TextView>(ViewIds.tvUp)
            val tvCenter = decorView.findViewById<TextView>(ViewIds.tvCenter)
            val tvDown = decorView.findViewById<TextView>(ViewIds.tvDown)
            val tvCancel = decorView.findViewById<TextView>(ViewIds.tvCancel)

            val listener = View.OnClickListener { v ->
                dialog.dismiss()
                if (v !== tvCancel) {
                    if (v === tvAuto) {
                        // Auto sweep sets only the flag and sends code 5. The last fixed direction
                        // stays in byte 2.
                        order[3] = 1
                        sendCommand(5)
                    } else {
                        // A fixed choice clears the auto flag and stores 1..3 for up, center or
                        // down, then sends code 4.
                        order[3] = 0
                        order[2] = (if (v === tvUp) 1 else if (v === tvCenter) 2 else 3).toByte()
                        sendCommand(4)
                    }
                    view!!.findViewById<TextView>(ViewIds.tvWindDirection).text =
                        getString(R.string.wind_direction) + ":" + buildWindDirectionText()
                }
            }

            tvAuto.setOnClickListener(listener)
            tvUp.setOnClickListener(listener)
            tvCenter.setOnClickListener(listener)
            tvDown.setOnClickListener(listener)
            tvCancel.setOnClickListener(listener)
        })
    }

    private fun buildWindDirectionText(): String {
        // The auto flag wins over byte 2, so the stored fixed direction is hidden while auto sweep
        // is on.
        return if (order[3] == 1.toByte()) getString(R.string.automatic)
        else when (this.order[2]) {
            1.toByte() -> getString(R.string.up)
            2.toByte() -> getString(R.string.center)
            else -> getString(R.string.down)
        }
    }

    // 发送命令到空调，每个命令的第6个字节，是功能选择
    private fun sendCommand(what: Byte) {
        // Every call overwrites byte 5, so its stored value never affects what is sent. Codes used
        // by the callers: 1 power, 2 mode, 3 air volume, 4 wind direction, 5 auto sweep, 6
        // temperature up, 7 temperature down.
        order[5] = what
        // When no index was resolved, index 0 is sent. If the device actor is null, nothing is
        // sent.
        device?.sendRaw(irCodeIndex ?: 0, order)
    }

    // 1:自动,2:制冷,3:除湿,4:送风,5:制热
    private fun selectMode(mode: Byte, send: Boolean) {
        val layouts = arrayOf(
            view!!.findViewById<LinearLayout>(ViewIds.llAuto),
            view!!.findViewById<LinearLayout>(ViewIds.llCool),
            view!!.findViewById<LinearLayout>(ViewIds.llDry),
            view!!.findViewById<LinearLayout>(ViewIds.llAir),
            view!!.findViewById<LinearLayout>(ViewIds.llHeat)
        )
        val selectedColor = ThemeColors.getAccentColor()
        val defaultColor = ColorUtils.parseColor("#949494")
        // Layout order matches the mode numbering, so for mode 2 only index 1 (cool) is tinted
        // with the accent color. A mode outside 1..5 leaves every entry grey.
        for ((index, layout) in layouts.withIndex()) {
            val img = layout.getChildAt(0) as ImageView
            val tv = layout.getChildAt(1) as TextView
            val color = if (index + 1 == mode.toInt()) selectedColor else defaultColor
            tv.setTextColor(color)
            val dw = img.drawable
            // Tints the ImageView's current drawable in place. Setting it again makes the view
            // pick up the change.
            DrawableCompat.setTint(dw, color)
            img.setImageDrawable(dw)
        }
        // Stored before sending so the packet carries the new mode. With send=false, as during
        // setup, only the UI and byte 6 change.
        order[6] = mode
        if (send) sendCommand(2)
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_ac_control, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // The wave animator must exist before onFragmentResume calls start on it.
        waveController = WaveAnimator(this.view!!.findViewById(ViewIds.wave))

        this.view!!.findViewById<WaveView>(ViewIds.wave).setShapeType(WaveView.ShapeType.SQUARE)
        this.view!!.findViewById<WaveView>(ViewIds.wave).setColor(ColorUtils.parseColor("#2A6B9F"), ColorUtils.parseColor("#802A6B9F"))
        this.view!!.findViewById<ImageView>(ViewIds.ivBack).setOnClickListener(this)
        this.view!!.findViewById<TextView>(ViewIds.tvTitle).text = arguments?.getString("name")
        val shortId = arguments?.getInt("shortId")
        // A missing shortId falls back to 0 for the lookup.
        remoteConfig = network?.findDevice(shortId ?: 0)
        // Reads the stored code-library index. The null branch below runs when remoteConfig
        // is null or no index is stored.
        irCodeIndex = remoteConfig?.getProp("irCodeIndex", -1)?.takeIf { it != -1 }
        if (irCodeIndex == null) {
            // Fallback when no index is stored. It starts from a config with index 1, and if
            // remoteConfig or its lookup yields null, that default of 1 is used.
            val rc = DeviceTimers.JsonConfig.RemoteConfig()
            rc.index = 1
            val cfg = remoteConfig?.prop?.getRemoteConfig(rc) ?: rc
            irCodeIndex = cfg.index
            Log.d(tag, "RemoteConfig of ${remoteConfig?.name}: $cfg")
        }
        // Without a parent id a random UniId is looked up, so device can end up null. sendCommand
        // then does nothing.
        device = network?.run { getDeviceActorById(
            remoteConfig?.parentId ?: UniId.newRandom()) }
        this.view!!.findViewById<ImageView>(ViewIds.ivMore).setOnClickListener(this)
        this.view!!.findViewById<ImageView>(ViewIds.ivMinus).setOnClickListener(this)
        this.view!!.findViewById<ImageView>(ViewIds.ivPlus).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llSweep).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llAuto).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llCool).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llHeat).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llDry).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llAir).setOnClickListener(this)
        this.view!!.findViewById<LinearLayout>(ViewIds.llAirVolume).setOnClickListener(this)
        this.view!!.findViewById<TextView>(ViewIds.tvOn).setOnClickListener(this)
        this.view!!.findViewById<TextView>(ViewIds.tvOff).setOnClickListener(this)
        val defArgs = byteArrayOf(0x19, 0x02, 0x02, 0x00, 0x01, -0x01, 0x02) // 25℃，弱风，风向居中，开机，制冷
        // Defaults are assigned first, so the widget updates below always have a full array even
        // when nothing was saved.
        order = defArgs
        // The default passed in is the hex of the defaults, so a missing property decodes back to
        // the same bytes.
        val lastArgs = remoteConfig?.getProp("acArgs", HexCodec.encodeHex(order));
        (lastArgs?.toCharArray())?.run { HexCodec.decodeHex(this) }
            ?.run { if (size == order.size) order = this }

        this.view!!.findViewById<SignalView>(ViewIds.airVolume).setSignalColor(ThemeColors.getAccentColor())
        this.view!!.findViewById<TextView>(ViewIds.tvWindDirection).text =
            getString(R.string.wind_direction) + ":" + buildWindDirectionText()
        showTemperature()
        updateAirVolume()
        // Applies the restored mode to the UI without sending a packet on open.
        selectMode(order[6], false)
        Log.d(tag, "dbc: $remoteConfig ,parentId: ${remoteConfig?.parentId}, index: $irCodeIndex")
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // Pairs with start in onFragmentResume, so the animation runs only while the fragment is
        // in the foreground.
        waveController!!.stop()
    }

    override fun onFragmentResume() {
        super.onFragmentResume()
        waveController!!.start()
        // Applies the dark background each time the fragment resumes.
        getContainerLayout()?.setBackgroundColor(ColorUtils.parseColor("#333E4A"));
        view!!.findViewById<LinearLayout>(ViewIds.llTitle).setBackgroundColor(ColorUtils.parseColor("#333E4A"))
    }

    override fun onFragmentStop() {
        super.onFragmentStop()
        // Runs only when a device record was found.
        remoteConfig?.run { // Save as Target prop: acArgs
            val newProp = NetTrans.TransDeviceModi(this.devId,
                hashMapOf<String, Any>("acArgs" to HexCodec.encodeHex(order)))
            newProp.setCallback(object : AsyncTaskQueue.ErrorListener<NetTrans> {
                override fun onError(trans: NetTrans?, code: Int, reason: String?) {
                    // Failures are logged only. The screen is not told, and the save is not
                    // retried.
                    Log.i(tag, "Save air conditioning status, code: $code, reason: $reason")
                }
            })
            // Only admin users send the save request. For other users the bytes are not persisted,
            // and the next visit loads the last saved value or the defaults.
            if (network?.isAdminUser() == true) NetworkDialogs.sendRequest(newProp)
        }
    }

    override fun onClick(view: View?) {
        if (view === this.view!!.findViewById<ImageView>(ViewIds.ivBack)) {
            goBack()
        } else if (view === this.view!!.findViewById<ImageView>(ViewIds.ivMore)) {
            remoteConfig?.run {
                // Opens the target menu. A rename result updates the title on the UI thread, and a
                // succeeded action closes this screen.
                NetworkDialogs.showTargetMenu(this@AirConditionerFragment, Target(this), false,
                    NoOpListener, object : StringValueListener {
                        override fun onValue(text: String?) {
                            // Uses the nullable view, so a result that arrives after the view is
                            // destroyed is dropped.
                            text?.run { runOnUi(Runnable { this@AirConditionerFragment.view?.findViewById<TextView>(ViewIds.tvTitle)?.text = this }) }
                        }
                    }, object : ActionCallback {
                        override fun onResult(succeed: Boolean) {
                            if (succeed) goBack()
                        }
                    }, null)
            }
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llSweep)) {
            showWindDirectionDialog()
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llAuto)) {
            selectMode(1, true)
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llCool)) {
            selectMode(2, true)
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llHeat)) {
            selectMode(5, true)
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llDry)) {
            selectMode(3, true)
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llAir)) {
            selectMode(4, true)
        } else if (view === this.view!!.findViewById<LinearLayout>(ViewIds.llAirVolume)) {
            showSweepDialog()
        } else if (view === this.view!!.findViewById<ImageView>(ViewIds.ivMinus) ||
            view === this.view!!.findViewById<ImageView>(ViewIds.ivPlus)
        ) { // 温度值加减操作
            UiUtils.clickFeedback(view)
            // The byte is changed first and clamped after, so 30 plus one becomes 31, which is set
            // back to 30 with a toast.
            if (view === this.view!!.findViewById<ImageView>(ViewIds.ivMinus)) order[0]--
            else order[0]++
            if (order[0] > 30) {
                order[0] = 30
                UiUtils.showToast(getString(R.string.max_30c))
            } else if (order[0] < 19) {
                order[0] = 19
                UiUtils.showToast(getString(R.string.minimal_19c))
            }
            showTemperature()
            // The packet is sent even when the value was clamped, so it repeats the limit under
            // the up or down code.
            sendCommand(if (view === this.view!!.findViewById<ImageView>(ViewIds.ivMinus)) 7 else 6)
        } else if (view === this.view!!.findViewById<TextView>(ViewIds.tvOn) ||
            view === this.view!!.findViewById<TextView>(ViewIds.tvOff)
        ) {
            UiUtils.clickFeedback(view)
            // Byte 4 becomes 1 for on and 0 for off, and both go out under function code 1.
            order[4] = if (view === this.view!!.findViewById<TextView>(ViewIds.tvOn)) 1 else 0
            sendCommand(1)
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun showsTitle(): Boolean {
        return false
    }

    override fun createContentView(): ViewGroup {
        // Marks the title bar layout with a tag of true before returning it as the container.
        this.view!!.findViewById<LinearLayout>(ViewIds.llTitle).tag = true
        return view!!.findViewById<LinearLayout>(ViewIds.llTitle)
    }

    // 不做任何处理的监听器
    private object NoOpListener : CoverSelectListener {
        override fun onCoverSelected(index: Int) {}
    }
}
