/*
 * Turns a screen of remote-control buttons into infrared key commands for one device on the
 * network. When the content view is created, the device record is looked up by the "shortId"
 * argument. From it the code index, the device type and an optional payload config are read, and
 * the controller actor is resolved. Every button press ends in dispatchKey, which chooses between
 * the payload config and the device's own config before calling sendIrKey. Arrow images are
 * hit-tested pixel by pixel instead of taking click listeners, a dialog supplies the number keys,
 * and on resume the channel row is shown or hidden from the same fields.
 */
package com.oe.platform.android.styles.sim

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.callback.ActionCallback
import com.oe.platform.android.callback.CoverSelectListener
import com.oe.platform.android.callback.StringValueListener
import com.oe.platform.android.entity.Target
import com.oe.platform.android.R.id as ViewIds
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.UiUtils
import com.ws.up.frame.UniId
import com.ws.up.frame.devices.BaseDevice
import com.ws.up.frame.devices.ir.remote.IrKey
import com.ws.up.frame.devices.ir.remote.IrTypes
import com.ws.up.frame.network.DeviceTimers.Device
import com.ws.up.frame.network.DeviceTimers.JsonConfig.RemoteConfig
import com.ws.utils.ColorUtils

/**
 * Open for subclassing; it is its own click listener and tells its buttons apart in onClick by
 * comparing view references.
 */
open class TvControlFragment : BaseFragment2(), View.OnClickListener {
    /**
     * Built from the class literal, so subclasses log under this same name.
     */
    private val tag = TvControlFragment::class.java.simpleName

    /**
     * Code index sent together with deviceIndex when the device's own config is used; null becomes
     * 0 at each send.
     */
    var irCodeIndex: Int? = null
    /**
     * Type sent with the device's own config; stays 1 unless onContentViewCreated finds no usable
     * irCodeIndex property and reads a valid type from the remote config.
     */
    var deviceIndex: Int = 1
    /**
     * Actor that sends the IR commands; while it is null, sends are skipped without error.
     */
    private var deviceController: BaseDevice? = null
    /**
     * When non-null, its type and index are used instead of the device's own config, except for
     * SILENCE under type 3.
     */
    private var payloadConfig: RemoteConfig? = null
    private var deviceConfig: Device? = null

    override fun createContentView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): LinearLayout {
        // The layout root must be a LinearLayout, or the cast throws ClassCastException.
        val view = inflater.inflate(R.layout.frag_sim_tv_control, container, false)
        return view as LinearLayout
    }

    /**
     * Each tap on a digit, the "_" key or the AV/TV key sends one key at once while the dialog
     * stays open; only the close icon dismisses it.
     */
    private fun showNumberDialog() {
        UiUtils.showDialog(activity, R.layout.dialog_number, object : UiUtils.DialogInitializer {
            override fun onDialogCreated(dialog: Dialog, window: Window) {
                val ivClose = window.decorView.findViewById<ImageView>(ViewIds.ivClose)
                ivClose.setOnClickListener(DismissClickListener(dialog))

                // The array order is the key mapping: a view's position in it picks the IrKey
                // below.
                val b = arrayOf(
                    window.decorView.findViewById<TextView>(ViewIds.tv0),
                    window.decorView.findViewById<TextView>(ViewIds.tv1),
                    window.decorView.findViewById<TextView>(ViewIds.tv2),
                    window.decorView.findViewById<TextView>(ViewIds.tv3),
                    window.decorView.findViewById<TextView>(ViewIds.tv4),
                    window.decorView.findViewById<TextView>(ViewIds.tv5),
                    window.decorView.findViewById<TextView>(ViewIds.tv6),
                    window.decorView.findViewById<TextView>(ViewIds.tv7),
                    window.decorView.findViewById<TextView>(ViewIds.tv8),
                    window.decorView.findViewById<TextView>(ViewIds.tv9),
                    window.decorView.findViewById<TextView>(ViewIds.tv_),
                    window.decorView.findViewById<TextView>(ViewIds.tvAvTv)
                )
                val listener: View.OnClickListener = object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Every dialog key plays click feedback, unlike the arrow images.
                        UiUtils.clickFeedback(v)
                        // For example, a tap on tv7 gives index 7 and KEY_7; tvAvTv at position
                        // 11, and any view not in the array (index -1), fall to AV_TV.
                        val key: IrKey = when (b.indexOf(v)) {
                            0 -> IrKey.KEY_0
                            1 -> IrKey.KEY_1
                            2 -> IrKey.KEY_2
                            3 -> IrKey.KEY_3
                            4 -> IrKey.KEY_4
                            5 -> IrKey.KEY_5
                            6 -> IrKey.KEY_6
                            7 -> IrKey.KEY_7
                            8 -> IrKey.KEY_8
                            9 -> IrKey.KEY_9
                            10 -> IrKey.KEY__
                            else -> IrKey.AV_TV
                        }
                        dispatchKey(key)
                    }
                }
                for (sb in b) {
                    sb.setOnClickListener(listener)
                }
            }
        })
    }

    /**
     * Fills the fields that dispatchKey reads, so it must run before any key is sent.
     */
    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageView>(ViewIds.ivBack).setOnClickListener(this)
        val tvTitle = requireView().findViewById<TextView>(ViewIds.tvTitle)
        val name = arguments?.getString("name", "")
        tvTitle.text = name

        // Without arguments the lookup uses shortId 0; without a network, deviceConfig stays null
        // and every later read of it yields null.
        deviceConfig = network?.findDevice(arguments?.getInt("shortId", 0) ?: 0)
        // A stored value other than -1 is used as is and skips the block below, so deviceIndex
        // keeps its current value.
        irCodeIndex = deviceConfig?.getProp("irCodeIndex", -1)
        if (irCodeIndex == null || irCodeIndex == -1) {
            val defaultRmConf = RemoteConfig()
            defaultRmConf.index = 1
            // If the device or its prop is null, the local default with index 1 is used, so
            // irCodeIndex becomes 1.
            val rmConf: RemoteConfig = deviceConfig?.prop?.getRemoteConfig(defaultRmConf) ?: defaultRmConf
            irCodeIndex = rmConf.index
            Log.d(tag, "RemoteConfig of ${deviceConfig?.name}: $rmConf")

            // An unknown type falls back to 1; a valid type 2, for example, later hides the
            // channel row in onFragmentResume.
            deviceIndex = if (IrTypes.isValidType(rmConf.type)) rmConf.type else 1
        }
        // Null here sends every key through the device's own config in dispatchKey.
        payloadConfig = deviceConfig?.prop?.getRemotePayloadConfig(null)
        Log.d(tag, "PayloadRemoteConfig of ${deviceConfig?.name}: $payloadConfig")

        // When the device or its parent is missing, a newly generated id is looked up instead of
        // passing null.
        deviceController = network?.getDeviceActorById(deviceConfig?.parentId ?: UniId.newRandom())
        requireView().findViewById<ImageView>(ViewIds.ivMore).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivChanelMin).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivChanelPlus).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivVolMin).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivVolPlus).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivMenu).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivSilence).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivNumber).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.ivControlBack).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvPower).setOnClickListener(this)
        requireView().findViewById<TextView>(ViewIds.tvOk).setOnClickListener(this)
        // The drawing cache lets touchListener read each arrow's rendered pixels; these four views
        // get no click listener and reach onClick only through that listener.
        requireView().findViewById<ImageView>(ViewIds.ivUp).isDrawingCacheEnabled = true
        requireView().findViewById<ImageView>(ViewIds.ivUp)
            .setOnTouchListener(this.touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivLeft).isDrawingCacheEnabled = true
        requireView().findViewById<ImageView>(ViewIds.ivLeft)
            .setOnTouchListener(this.touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivDown).isDrawingCacheEnabled = true
        requireView().findViewById<ImageView>(ViewIds.ivDown)
            .setOnTouchListener(this.touchListener)
        requireView().findViewById<ImageView>(ViewIds.ivRight).isDrawingCacheEnabled = true
        requireView().findViewById<ImageView>(ViewIds.ivRight)
            .setOnTouchListener(this.touchListener)
    }

    /**
     * A payload config with an invalid type or a negative index sends nothing, not even through
     * the device's own config. Type 3 routes only SILENCE through the device's own config, and
     * other keys use the payload type and index. With no payload config, deviceIndex and
     * irCodeIndex are used.
     */
    private fun dispatchKey(key: IrKey) {
        payloadConfig?.let {
            if (!IrTypes.isValidType(it.type) || it.index < 0) {
                Log.e(
                    tag,
                    "Payload remote config seems incorrect! Please check payload type or index: $payloadConfig"
                )
                return
            }
            if (it.type == 3 && key == IrKey.SILENCE) {
                deviceController?.sendIrKey(deviceIndex, irCodeIndex ?: 0, key)
            } else {
                deviceController?.sendIrKey(it.type, it.index, key)
            }
            // 延时后再按本机遥控配置发送一次
            if (key == IrKey.POWER) {
                // Reads the controller when the delay ends, so a controller set through setDevice
                // within those 700 ms is the one used.
                this.runOnUiDelayed(Runnable {
                    getDeviceController()?.sendIrKey(deviceIndex, irCodeIndex ?: 0, key)
                }, 700L)
            }
        } ?: let {
            deviceController?.sendIrKey(deviceIndex, irCodeIndex ?: 0, key)
        }
    }

    /**
     * onContentViewCreated overwrites this field, so a device set before the view exists is
     * replaced.
     */
    fun setDevice(device: BaseDevice?) {
        deviceController = device
    }

    /**
     * The channel row, its spacers and its divider share one visibility: hidden when the payload
     * type is 2, otherwise hidden when deviceIndex is 2. For example, payload type 1 with
     * deviceIndex 2 still hides them.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        // The same colour fills the container and the title bar.
        val a1 = ColorUtils.parseColor("#4E9378")
        getContainerLayout()?.setBackgroundColor(a1)
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).setBackgroundColor(a1)
        val visibility = if (payloadConfig?.type == 2) View.GONE else
        {
            when (deviceIndex) {
                2 -> View.GONE
                else -> View.VISIBLE
            }
        }

        requireView().findViewById<LinearLayout>(ViewIds.llChanel).visibility = visibility
        requireView().findViewById<Space>(ViewIds.space1).visibility = visibility
        requireView().findViewById<Space>(ViewIds.space2).visibility = visibility
        requireView().findViewById<View>(ViewIds.line).visibility = visibility
    }

    /**
     * Each branch looks the views up again and compares references; requireView throws if the
     * fragment has no view.
     */
    override fun onClick(view: View?) {
        if (view == requireView().findViewById<ImageView>(ViewIds.ivBack)) {
            goBack()
        } else if (view == requireView().findViewById<ImageView>(ViewIds.ivMore)) {
            if (deviceConfig != null) {
                // deviceConfig is checked non-null just above. A new name from the menu replaces
                // the title on the UI thread, and a successful action leaves the screen.
                NetworkDialogs.showTargetMenu(this, Target(deviceConfig!!), false, EmptyIntListener, object : StringValueListener {
                    override fun onValue(value: String?) {
                        if (value != null) {
                            runOnUi(Runnable {
                                this@TvControlFragment.view?.findViewById<TextView>(ViewIds.tvTitle)?.text = value
                            })
                        }
                    }
                }, object : ActionCallback {
                    override fun onResult(succeed: Boolean) {
                        if (succeed) {
                            goBack()
                        }
                    }
                }, null)
            }
        } else if (view == requireView().findViewById<ImageView>(ViewIds.ivNumber)) {
            showNumberDialog()
        } else {
            // BACK is the default, so ivControlBack, which has no branch of its own, sends BACK,
            // as would any unmatched view.
            var key = IrKey.BACK
            if (view == requireView().findViewById<ImageView>(ViewIds.ivUp)) {
                key = IrKey.UP
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivDown)) {
                key = IrKey.DOWN
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivLeft)) {
                key = IrKey.LEFT
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivRight)) {
                key = IrKey.RIGHT
            } else if (view == requireView().findViewById<TextView>(ViewIds.tvPower)) {
                key = IrKey.POWER
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivChanelMin)) {
                key = IrKey.CH_MIN
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivChanelPlus)) {
                key = IrKey.CH_PLUS
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivVolMin)) {
                key = IrKey.VOL_MIN
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivVolPlus)) {
                key = IrKey.VOL_PLUS
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivMenu)) {
                key = IrKey.MENU
            } else if (view == requireView().findViewById<ImageView>(ViewIds.ivSilence)) {
                key = IrKey.SILENCE
            } else if (view == requireView().findViewById<TextView>(ViewIds.tvOk)) {
                key = IrKey.OK
            }
            dispatchKey(key)
            // Arrow presses already show feedback through the alpha change in touchListener.
            if (view !in arrayOf<ImageView>(requireView().findViewById(ViewIds.ivUp), requireView().findViewById(ViewIds.ivDown), requireView().findViewById(ViewIds.ivLeft), requireView().findViewById(ViewIds.ivRight))) {
                // 方向键不播放反馈
                UiUtils.clickFeedback(view)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun showsTitle(): Boolean = false

    /**
     * Needs the view to exist already; marks the title bar's tag true and returns it, unlike the
     * inflating overload above.
     */
    override fun createContentView(): ViewGroup {
        requireView().findViewById<LinearLayout>(ViewIds.llTitle).tag = true
        return requireView().findViewById(ViewIds.llTitle)
    }

    /**
     * Used by the delayed POWER resend so that it sees the current controller.
     */
    fun getDeviceController(): BaseDevice? = deviceController

    /**
     * Lets only drawn pixels of an arrow image count as a press, so a transparent corner of the
     * image does nothing.
     */
    private val touchListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // A fresh copy of the drawing cache is made on every event and recycled at the end.
            val bitmap = Bitmap.createBitmap(view.drawingCache)
            // Negative coordinates are mirrored: a touch at x = -5 tests the pixel in column 5.
            val x = Math.abs(event.x.toInt())
            val y = Math.abs(event.y.toInt())
            var result = false
            // Touches outside the bitmap return false and leave the alpha unchanged.
            if ((x < bitmap.width) && (y < bitmap.height)) {
                val pixel = bitmap.getPixel(x, y)

                // 判断当前触摸的点是否有图案
                result = pixel != 0
                // Action 1 is MotionEvent.ACTION_UP, so the image dims to half alpha while pressed
                // on a drawn pixel and is restored on release.
                view.alpha = if (result && event.action != 1) 0.5f else 1.0f
                // A release on a drawn pixel runs onClick, which maps the arrow to its key.
                if (result && event.action == 1) {
                    onClick(view)
                    Log.d(tag, view.id.toString() + " perform onclick!")
                }
            }
            bitmap.recycle() // 回收Bitmap
            return result
        }

    }

    /**
     * Closes the dialog it was built with; used by the number dialog's close icon.
     */
    private class DismissClickListener(private val dialog: Dialog) :
        View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }

    /**
     * A single stateless instance passed to the target menu, where cover selection is not needed.
     */
    private object EmptyIntListener: CoverSelectListener {
        override fun onCoverSelected(selected: Int) {
            // 不需要
        }
    }
}
