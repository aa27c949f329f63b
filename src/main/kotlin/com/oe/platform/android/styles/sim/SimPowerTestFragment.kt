/*
 * Lets the user step through numbered infrared code entries for one device type, send each entry
 * to a remote device looked up by short id, and then continue to a confirm screen. The arguments
 * bundle supplies the name, type, starting index, way, first flag, short id and optional
 * extConfig. The inflating createContentView reads these arguments and resolves the code table
 * rows. It then wires the text editor, the pre/power/next buttons, the minus/plus buttons and the
 * next-step link. All of these share the 1-based index field, which selects the entry info[index]
 * sent to the device or passed on.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.util.UiUtils
import com.peldebex.widget.ToastUtils
import com.ws.up.frame.ResultCodes
import com.ws.up.frame.devices.ir.IrRemote

class SimPowerTestFragment : BaseFragment2() {
  private var titleLayout: LinearLayout? = null
  private var backButton: ImageView? = null
  private var titleView: TextView? = null
  private var codeView: TextView? = null
  private var preButton: ImageView? = null
  private var powerButton: ImageView? = null
  private var nextButton: ImageView? = null
  private var nextTextView: TextView? = null
  private var indexEdit: EditText? = null

  /**
   * 设备类型
   */
  private var type: Int = 0

  // 防止切换数太频繁
  private var lastClickTime: Long = 0

  /**
   * 是否是第一次配置
   */
  private var first = false

  /**
   * 拓展数据
   */
  private var extConfig: Bundle? = null

  override fun shouldShowBluetoothBanner(): Boolean = true

  /**
   * Requires the inflating overload to have run first, since titleLayout is only assigned there
   * and the !! would throw otherwise.
   */
  override fun createContentView(): ViewGroup {
    titleLayout!!.tag = true
    return titleLayout!!
  }

  override fun createContentView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): LinearLayout {
    val root = inflater.inflate(R.layout.frag_sim_power_test, container, false) as LinearLayout

    titleLayout = root.findViewById(R.id.ll_title) as LinearLayout
    backButton = root.findViewById(R.id.iv_back) as ImageView
    titleView = root.findViewById(R.id.tv_title) as TextView
    codeView = root.findViewById(R.id.tv_code) as TextView
    preButton = root.findViewById(R.id.iv_pre) as ImageView
    powerButton = root.findViewById(R.id.iv_power) as ImageView
    nextButton = root.findViewById(R.id.iv_next) as ImageView
    nextTextView = root.findViewById(R.id.tv_next) as TextView
    indexEdit = root.findViewById(R.id.etIndex) as EditText

    val ivMin = root.findViewById(R.id.ivMin) as ImageView
    val ivPlus = root.findViewById(R.id.ivPlus) as ImageView
    val tvResult = root.findViewById(R.id.tvResult) as TextView

    backButton?.setOnClickListener { goBack() }

    val bundle = arguments!!
    val name = bundle.getString("name")
    titleView?.text = name
    type = bundle.getInt("type")
    val irIndex = bundle.getInt("index")
    val way = bundle.getInt("way")
    first = bundle.getBoolean("first", false)
    val shortId = bundle.getInt("shortId")
    extConfig = bundle.getBundle("extConfig")

    // When no network can be obtained, an error toast is shown and the bare layout is returned
    // with no listeners wired apart from back.
    if (network == null) {
      network = getNetwork()
    }
    if (network == null) {
      UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004")
      return root
    }

    // The online check runs off the UI thread, and any non-zero result code posts an offline toast
    // back to the UI thread.
    runInBackground {
      val dev = network.getDeviceByShortId(shortId)
      dev?.checkOnline(object : ResultCodes.ResultCallback {
        override fun onResult(resultCode: Int, msg: String?) {
          if (resultCode != 0) {
            runOnUi {
              ToastUtils.showToast(UiUtils.getString(R.string.u_remote_off_line), Toast.LENGTH_LONG)
            }
          }
          Log.d(tag, "U remote online status: ${resultCode == 0}")
        }
      })
    }

    Log.d(tag, "index: $irIndex")
    val irCode = IrRemote.codeTable
    val rType: Int
    val codes: Array<ByteArray>
    val info: IntArray
    // Types 4 and 5 are mapped through remoteType(), and every other type is used as is. The
    // resulting rType picks the code table, the key sender and the confirm fragment.
    if (type in 4..5) {
      rType = remoteType()
      codes = irCode.codes(rType)
      info = irCode.indexes(rType, way)[irIndex]
    } else {
      rType = type
      codes = irCode.codes(type)
      info = irCode.indexes(type, way)[irIndex]
    }
    codeView?.text = "" + info[0]

    // The editor starts from the index field, which is 1 when the fragment is created.
    indexEdit?.setText("" + index)
    indexEdit?.addTextChangedListener(object : TextWatcher {
      // Holds the text from before each edit, so invalid input can be put back.
      private lateinit var before: String

      override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        before = s.toString()
      }

      override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
      }

      // Empty text leaves index unchanged. A non-number or a value outside 1..info[0] restores the
      // previous text and shows a toast. The resulting setText calls the watcher again with the
      // restored, valid text. The cursor is then moved to the end.
      override fun afterTextChanged(s: Editable) {
        val s = s.toString()
        if (s.isNotEmpty()) {
          val i = s.toIntOrNull()
          if (i == null) {
            indexEdit?.setText(before)
            UiUtils.showToast(getString(R.string.not_number))
          } else if (i < 1 || i > info[0]) {
            indexEdit?.setText(before)
            UiUtils.showToast(getString(R.string.over_index, info[0]))
          } else {
            index = i
          }
          indexEdit?.let {
            it.setSelection(it.text.length)
          }
        }
      }
    })
    Log.d(tag, "info = "+info.contentToString())
    // The table row is logged only when info[index] falls inside the codes array.
    if (index >= 0 && info[index] < codes.size) {
      Log.d(tag, "data row: " + codes[info[index]].contentToString())
    } else {
      Log.e(tag, "Code table error! Index < 0? "+ (index < 0) + " Index >= table size? " + (info[index] >= codes.size) )
    }
    // Clicks that come less than 700 ms after the last accepted one only show a toast, and nothing
    // is sent.
    val listener = View.OnClickListener { v ->
      if (System.currentTimeMillis() - lastClickTime < 700) {
        UiUtils.showToast(R.string.dont_be_frequent)
      } else {
        lastClickTime = System.currentTimeMillis()
        if (v == nextButton || v == preButton) {
          // The value wraps within 1..info[0]. For example, with info[0] = 5, next from 5 gives 6
          // % 5 = 1, and pre from 1 gives 0, which is reset to 5.
          index = (if (v == nextButton) index + 1 else index - 1) % info[0]
          if (index < 1) {
            index = info[0]
          } else if (index > info[0]) {
            index = 1
          }
          indexEdit?.setText("" + index)
        }
        UiUtils.clickFeedback(v)
        UiUtils.clickFeedback(powerButton)
        // Every accepted click sends the code for the current index, including pre and next.
        sendIrCode(shortId, info, rType)
      }
    }
    powerButton?.setOnClickListener(listener)
    preButton?.setOnClickListener(listener)
    nextButton?.setOnClickListener(listener)

    nextTextView?.setOnClickListener {
      val data = Bundle()
      data.putInt("type", type)
      // Passes the code table row info[index] instead of the 1-based position itself.
      data.putInt("index", info[index])
      data.putInt("way", way)
      data.putString("name", name)
      data.putInt("shortId", shortId)
      data.putBoolean("first", first)
      if (extConfig != null) {
        data.putBundle("extConfig", extConfig)
      }
      // Remote type 0 opens SimIrConfirmFragment, and all other remote types open
      // IrConfirmFragment.
      val clazz = when (rType) {
        0 -> SimIrConfirmFragment::class.java
        else -> IrConfirmFragment::class.java
      }
      startFragment(clazz, data)
    }

    tvResult.text = if (type == 0) getString(R.string.temp) else getString(R.string.vol)

    // The device is looked up again on each click, and nothing happens while it is missing.
    val listener1 = View.OnClickListener { v ->
      UiUtils.clickFeedback(v)

      val dev = network.getDeviceByShortId(shortId)
      if (dev != null) {
        when (rType) {
          0 -> {
            when (v) {
              ivMin -> temperature -= 1
              else -> temperature += 1
            }
            // Keeps the value within 19..30, so a press past either limit leaves it at the limit
            // and shows a toast.
            if (temperature > 30) {
              temperature = 30
              UiUtils.showToast(getString(R.string.max_30c))
            } else if (temperature < 19) {
              temperature = 19
              UiUtils.showToast(getString(R.string.minimal_19c))
            }
            tvResult.text = getString(R.string.temp) + ":" + temperature + "℃"

            // The first byte carries the clamped temperature, and the sixth byte is 7 for minus
            // and 6 for plus.
            val cmd = byteArrayOf(temperature.toByte(), 1, 2, 1, 1, (if (v == ivMin) 7 else 6).toByte(), 2)
            dev.sendRaw(info[index], cmd)
          }

          else -> {
            val k = when (v) {
              ivMin -> IrRemote.Key.VOL_MIN
              else -> IrRemote.Key.VOL_PLUS
            }
            // Remote types other than 0 send volume keys rather than a temperature frame.
            dev.sendIrKey(rType, info[index], k)
          }
        }
      }
    }

    ivMin.setOnClickListener(listener1)
    ivPlus.setOnClickListener(listener1)

    return root
  }

  /**
   * Starts at 25 and persists across minus/plus presses for the life of this fragment instance.
   */
  private var temperature = 25

  private val tag = SimPowerTestFragment::class.java.simpleName
  /**
   * A 1-based position into info. It is shared by the editor, pre/next, sendIrCode and the
   * next-step link.
   */
  private var index = 1

  override fun onDestroyView() {
    super.onDestroyView()
  }

  // 根据是否首次配置和设备类型选择遥控类型
  private fun remoteType(): Int {
    // When first is set, the result is always 1. Otherwise type 4 gives 3 and any other type gives
    // 2.
    return if (first) {
      1
    } else {
      when (type) {
        4 -> 3
        else -> 2
      }
    }
  }

  /**
   * Reads the index field at call time and looks the device up afresh, so no code is sent while
   * the device is not found.
   */
  private fun sendIrCode(shortId: Int, info: IntArray, rType: Int) {
    // Type 0 sends a fixed raw frame; other types send the POWER key for the remote type whose
    // code table was read.
    if (type == 0) {
      val dev = network.getDeviceByShortId(shortId)
      dev?.sendRaw(info[index], byteArrayOf(25, 1, 2, 1, 1, 1, 2))
    } else {
      val dev = network.getDeviceByShortId(shortId)
      dev?.sendIrKey(rType, info[index], IrRemote.Key.POWER)
    }
  }
}
