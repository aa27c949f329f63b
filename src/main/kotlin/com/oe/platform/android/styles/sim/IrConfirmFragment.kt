/*
 * Sets up one step of creating a remote for a device. It reads the step's settings from the
 * fragment arguments, resolves the network and device, and wires the Previous and Finish buttons.
 * For types 4 and 5, the first Finish asks whether to continue by brand or by model and opens
 * RemoteConfigFragment with this step's config. Later steps combine that stored config with the
 * new one. Otherwise Finish asks for a remote name, sends a device-add transaction, and on success
 * saves the target and opens UniversalRemoteFragment.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.data.TargetRepository
import com.oe.platform.android.entity.Target
import com.oe.platform.android.R.id as ViewIds
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.UiUtils
import com.peldebex.widget.dialog.DialogBuilder
import com.ws.up.frame.network.DeviceTimers
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.DeviceTypeIds
import com.ws.up.frame.network.DeviceTimers.JsonConfig
import com.ws.up.frame.network.NetTrans

class IrConfirmFragment : TvControlFragment() {
    private val TAG = "SimIrConfirm"

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // The arguments bundle must be present or the `!!` throws; missing int keys read as 0, a
        // missing "name" as null.
        val type = arguments!!.getInt("type")
        // `irCodeIndex` is read again with `!!` inside the click handler, so it must stay non-null
        // until Finish is pressed.
        irCodeIndex = arguments!!.getInt("index")
        val way = arguments!!.getInt("way")
        val shortId = arguments!!.getInt("shortId")
        val first = arguments!!.getBoolean("first", false)
        val confArgs = arguments!!.getBundle("extConfig")

        val name = arguments!!.getString("name")
        // A network already set is reused; if none can be fetched, a toast with code 1004 is shown
        // and the buttons are left unwired.
        if (network == null) {
            network = getNetwork()
        }
        if (network == null) {
            UiUtils.showToast(UiUtils.getString(R.string.error_code) + "1004")
            return
        }
        setDevice(network?.getDeviceByShortId(shortId))
        // Types 4 and 5 use 1 on the first step, afterwards 4 -> 3 and 5 -> 2
        deviceIndex = if (type in 4..5) {
            if (first) 1 else when (type) {
                4 -> 3
                else -> 2
            }
        } else type
        val tvControlView: TextView = findCachedView(ViewIds.tvPre) as TextView
        tvControlView.setOnClickListener { goBack() }
        findCachedView(ViewIds.tvPre)!!.visibility = View.VISIBLE
        findCachedView(ViewIds.tvFinish)!!.visibility = View.VISIBLE
        // Only the first pass of types 4 and 5 relabels Finish, because that click opens the
        // brand/model chooser instead of creating the remote.
        if (type in 4..5 && first) {
            (findCachedView(ViewIds.tvFinish) as TextView).setText(R.string.next_step)
        }
        (findCachedView(ViewIds.tvFinish) as TextView).setOnClickListener {
            // A new config is built on every click from values captured when the view was created.
            val remoteConf = DeviceTimers.JsonConfig.RemoteConfig()
            remoteConf.version = 1
            remoteConf.index = (irCodeIndex)!!
            // Way 0 stores the name as the brand; any other value stores it as the model.
            if (way == 0) {
                remoteConf.brand = name
            } else {
                remoteConf.model = name
            }
            var extConf: DeviceTimers.JsonConfig.RemoteConfig? = null
            val conf = JsonConfig("{}")
            if (type in 4..5) {
                // Uses the same mapping as `deviceIndex`, so the config type matches the device
                // index chosen above.
                remoteConf.type = if (first) 1 else when (type) {
                    4 -> 3
                    else -> 2
                }
                if (first) {
                    val thatType = type
                    activity!!.let { DialogBuilder(it) }.setTitle(UiUtils.getString(R.string.next_step))
                        .setMessage(UiUtils.getString(if (type == 4) R.string.choose_way_to_create_tvbox_remote else R.string.choose_way_to_create_iptv_remote))
                        .setButtonText(UiUtils.getString(R.string.by_brand), 0)
                        .setButtonText(UiUtils.getString(R.string.by_model), 1)
                        .setButtonTextColor(-16777216, 0)
                        .setButtonTextColor(-16777216, 1)
                        .setCancelable(false)
                        .setOnButtonClickListener({ dialog: DialogInterface, which: Int ->
                            dialog.dismiss()
                            // The next step gets first=false and this step's config under
                            // "extConfig"; on that pass `confArgs` is turned back into `extConf`.
                            val tmpBundle = Bundle()
                            tmpBundle.putInt("type", thatType)
                            // Button 0 means brand, and any other button means model.
                            tmpBundle.putInt("way", if (which == 0) 0 else 1)
                            tmpBundle.putInt("shortId", shortId)
                            tmpBundle.putBoolean("first", false)
                            tmpBundle.putBundle("extConfig", NetworkDialogs.toBundle(remoteConf))
                            startFragment(RemoteConfigFragment::class.java, tmpBundle)
                        }).show()
                    // Leaves the click handler without asking for a remote name.
                    return@setOnClickListener
                }
                if (confArgs != null) {
                    extConf = NetworkDialogs.fromBundle(confArgs)
                }
                // On a later pass, the current config becomes the payload config and the first
                // step's config, if present, becomes the remote config.
                conf.setRemotePayloadConfig(remoteConf)
                if (extConf != null) {
                    conf.setRemoteConfig(extConf)
                }
            } else {
                // Types outside 4..5 carry a single config, set directly as the remote config.
                remoteConf.type = type
                conf.setRemoteConfig(remoteConf)
            }
            var inputRemoteName = ""
            val builder = DialogBuilder(context!!)
            builder.setTitle(getString(R.string.input_remot_name))
                    .setOnButtonClickListener({ dialog: DialogInterface, which: Int ->
                        UiUtils.hideKeyboard(builder.getInputView().windowToken)
                        // Button 0 cancels, button 1 confirms, and any other index only hides the
                        // keyboard.
                        if (which == 0) {
                            dialog.dismiss()
                            return@setOnButtonClickListener
                        }
                        if (which == 1) {
                            inputRemoteName = builder.getInputText(2)
                            // An empty name shows a toast and keeps the dialog open so the user
                            // can retry.
                            if (TextUtils.isEmpty(inputRemoteName)) {
                                UiUtils.showToast(R.string.input_cannot_be_empty)
                                return@setOnButtonClickListener
                            }
                            dialog.dismiss()
                            // The device is looked up again at confirm time rather than reusing
                            // the one passed to `setDevice`.
                            val device = network!!.findDevice(shortId)
                            if (device == null) {
                                UiUtils.showToast(getString(R.string.target_not_found))
                                return@setOnButtonClickListener
                            }
                            Log.d(TAG, "Create remote with property: $conf")
                            val trans = NetTrans.TransDeviceAdd(
                                    when (type) {
                                        0 -> DeviceTypeIds.airCondition
                                        1 -> DeviceTypeIds.tv
                                        2 -> DeviceTypeIds.iptv
                                        3 -> DeviceTypeIds.tvBox
                                        else -> DeviceTypeIds.tv
                                    }, inputRemoteName, conf.toMap(), device, network)
                            // errCode 0 means success. The result is cast to `TransDeviceAdd` to
                            // read its `devConf`, and the fragment switch is posted with
                            // `runOnUi`.
                            trans.setCallback { result: NetTrans?, errCode: Int, msg: String? ->
                                if (errCode == 0) {
                                    UiUtils.showToast(R.string.operate_success)
                                    val add = Target((result as NetTrans.TransDeviceAdd).devConf)
                                    TargetRepository.add(add) {}
                                    runOnUi { startFragment(UniversalRemoteFragment::class.java, Bundle().apply { putInt("shortId", shortId) }) }
                                } else {
                                    UiUtils.showToast(getString(R.string.operate_failed) + ":" + errCode)
                                }
                            }
                            NetworkDialogs.sendRequest(trans)
                        }
                    })
                    .show()

        }
    }

    /**
     * Lazily created map from view id to looked-up view; it lives until `clearViewCache` empties
     * it.
     */
    private var _vc: HashMap<Int, View?>? = null
    override fun findCachedView(id: Int): View? {
        if (_vc == null) {
            _vc = HashMap()
        }
        var v = _vc!![id]
        // A null result is stored too, but because null triggers a new lookup, an id that isn't
        // found is searched again on each call.
        if (v == null) {
            // Without a root view, null is returned and nothing is cached.
            val root = view ?: return null
            v = root.findViewById<View>(id)
            _vc!![id] = v
        }
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Views cached from the destroyed hierarchy are dropped so a recreated view never receives
        // stale references.
        clearViewCache()
    }

    override fun clearViewCache() {
        _vc?.clear()
    }
}
