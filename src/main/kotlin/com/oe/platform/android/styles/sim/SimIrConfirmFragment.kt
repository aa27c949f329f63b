/*
 * Final step of creating an infrared remote: once the user confirms the chosen index, it builds a
 * remote config, asks for a name and sends a device-add request for the target device. Its
 * arguments carry the type, way, shortId and brand or model name from the earlier screens. For
 * combined types 4 and 5 the flow runs twice: the first pass saves the TV config into the
 * "extConfig" bundle and goes back to RemoteConfigFragment, the second merges it with the TV box
 * or IPTV config. On success the new device is stored in TargetRepository and
 * UniversalRemoteFragment is opened.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.entity.Target
import com.oe.platform.android.data.TargetRepository
import com.oe.platform.android.callback.ActionCallback
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.UiUtils
import com.peldebex.widget.dialog.DialogBuilder
import com.ws.up.frame.AsyncTaskQueue
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.DeviceTimers

class SimIrConfirmFragment : AirConditionerFragment() {
    private val logTag = SimIrConfirmFragment::class.java.simpleName

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        // type is the id picked in RemoteTypeFragment; way 0 means name holds a brand, any other
        // value a model.
        val type = arguments!!.getInt("type")
        irCodeIndex = arguments!!.getInt("index")
        val way = arguments!!.getInt("way")
        val shortId = arguments!!.getInt("shortId")
        // first is true only on the first pass of a combined TV remote and defaults to false;
        // extConfig carries the first pass's config into the second pass.
        val first = arguments!!.getBoolean("first", false)
        val extConfig = arguments!!.getBundle("extConfig")
        val name = arguments!!.getString("name")

        device = network?.getDeviceByShortId(shortId)
        requireView().findViewById<TextView>(R.id.tvPre).setOnClickListener { v -> goBack() }

        requireView().findViewById<TextView>(R.id.tvPre).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvFinish).visibility = View.VISIBLE

        // Falls back to getNetwork() when the inherited network is unset.
        if (network == null) {
            network = getNetwork()
        }

        // Without a network only the error is logged and Finish gets no click handler, so pressing
        // it does nothing.
        if (network == null) {
            Log.e(logTag, "${UiUtils.getString(R.string.error_code)}1004")
        } else {
            // On the first pass of a combined remote, Finish leads to another configuration step,
            // so it is relabelled.
            if (type in 4..5 && first) {
                requireView().findViewById<TextView>(R.id.tvFinish).setText(R.string.next_step)
            }
            requireView().findViewById<TextView>(R.id.tvFinish).setOnClickListener {
                // Each press builds a new config at version 1 with the confirmed index;
                // irCodeIndex!! throws if it is null.
                val devConfig = DeviceTimers.JsonConfig.RemoteConfig()
                devConfig!!.version = 1
                devConfig!!.index = irCodeIndex!!
                // Exactly one of brand and model is set: way 0 stores name as the brand, any other
                // value as the model.
                if (way == 0)
                    devConfig!!.brand = name
                else devConfig!!.model = name
                var extRemoteConf: DeviceTimers.JsonConfig.RemoteConfig? = null

                // Starts from an empty JSON object; the configs below are added to it, and it is
                // later sent as a map.
                val jsonConfig = DeviceTimers.JsonConfig("{}")
                jsonConfig.let {
                    if (type in 4..5) {
                        // The first step sets up the TV part (1), the second the TV box (3) or IPTV (2)
                        val typeId: Int
                        // Example: for type 4 the first pass tags devConfig with 1 and the second
                        // pass with 3; for type 5 the second pass gets 2.
                        if (first)
                            typeId = 1
                        else if (type == 4)
                            typeId = 3
                        else typeId = 2
                        devConfig!!.type = typeId

                        // The first pass creates nothing: it puts the TV config into the next
                        // screen's arguments as extConfig, sends first = false with the same type
                        // and shortId, and returns from the click handler before the name dialog.
                        if (first) {
                            DialogBuilder(requireActivity())
                                .setTitle(UiUtils.getString(R.string.next_step))
                                .setMessage(UiUtils.getString(if (type == 4) R.string.choose_way_to_create_tvbox_remote else R.string.choose_way_to_create_iptv_remote))
                                .setButtonText(UiUtils.getString(R.string.by_brand), 0)
                                .setButtonText(UiUtils.getString(R.string.by_model), 1)
                                .setButtonColor(Color.BLACK, 0)
                                .setButtonColor(Color.BLACK, 1)
                                .setCancelable(false)
                                .setOnClickListener(DialogInterface.OnClickListener { dialog, index ->
                                    dialog.dismiss()
                                    val bundle = Bundle()
                                    bundle.putInt("type", type)
                                    bundle.putInt("way", if (index == 0) 0 else 1)
                                    bundle.putInt("shortId", shortId)
                                    bundle.putBoolean("first", false)
                                    bundle.putBundle("extConfig", NetworkDialogs.toBundle(devConfig))
                                    startFragment(RemoteConfigFragment::class.java, bundle)
                                }).show()
                            return@setOnClickListener
                        } else if (extConfig != null) {
                            // Second pass: the first pass's TV config comes back from the bundle.
                            extRemoteConf = NetworkDialogs.fromBundle(extConfig)
                        }
                        // The current pass's config (TV box or IPTV) is set as the payload config
                        // and the saved TV config, if any, as the remote config, so a single add
                        // request carries both.
                        jsonConfig.setRemotePayloadConfig(devConfig!!)
                        extRemoteConf?.apply {
                            jsonConfig.setRemoteConfig(this)
                        }
                    } else {
                        // Single-step types keep the picked type unchanged.
                        devConfig.type = type
                        jsonConfig.setRemoteConfig(devConfig!!)
                    }
                }

                val input = DialogBuilder(requireContext())
                input.setTitle(getString(R.string.input_remot_name))
                    .setOnClickListener(DialogInterface.OnClickListener { dialog, which ->
                    UiUtils.hideKeyboard(input.getInputView().windowToken)
                    // Button 0 cancels and button 1 confirms; the keyboard is hidden for both.
                    when (which) {
                        0 -> dialog.dismiss()
                        1 -> {
                            // This name is the remote's display name and shadows the
                            // brand-or-model name read from the arguments.
                            val name = input.getText(2)
                            // An empty name shows a toast and leaves the dialog open so the user
                            // can retry.
                            if (TextUtils.isEmpty(name)) {
                                UiUtils.showToast(R.string.input_cannot_be_empty)
                            } else {
                                dialog.dismiss()
                                // The device is looked up again at confirm time; if it is gone, no
                                // request is sent.
                                val target = network!!.findDevice(shortId)
                                if (target == null) {
                                    UiUtils.showToast(getString(R.string.target_not_found))
                                } else {
                                    Log.d("SimIrConfirm", "Create remote with property: $jsonConfig")

                                    // Types 1, 4, 5 and any unlisted value map to tv, so a type 4
                                    // remote is added as a tv whose payload config carries type 3.
                                    val deviceId = when (type) {
                                        0 -> DeviceTimers.DeviceCatalog.DeviceTypeIds.airCondition
                                        2 -> DeviceTimers.DeviceCatalog.DeviceTypeIds.iptv
                                        3 -> DeviceTimers.DeviceCatalog.DeviceTypeIds.tvBox
                                        else -> DeviceTimers.DeviceCatalog.DeviceTypeIds.tv
                                    }
                                    // The request carries the device type, the typed name, the
                                    // JSON config as a map, the target device and the network.
                                    val req = NetTrans.TransDeviceAdd(deviceId, name, jsonConfig.toMap(), target, network)
                                    // Both outcomes are handled in onError: status 0 counts as
                                    // success, and any other status is appended to the failure
                                    // toast.
                                    req.setCallback(object : AsyncTaskQueue.ErrorListener<NetTrans> {
                                        override fun onError(task: NetTrans?, status: Int, arg1: String?) {
                                            if (status == 0) {
                                                UiUtils.showToast(R.string.operate_success)
                                                val trans = task as NetTrans.TransDeviceAdd
                                                // The device config from the finished request is
                                                // stored as a Target; the result of that save is
                                                // ignored.
                                                TargetRepository.add(Target(trans.devConf), object : ActionCallback {
                                                    override fun onResult(result: Boolean) {
                                                    }
                                                })
                                                // runOnUi puts the navigation to
                                                // UniversalRemoteFragment, with the same shortId, on
                                                // the UI thread.
                                                runOnUi {
                                                    startFragment(UniversalRemoteFragment::class.java, Bundle().apply { putInt("shortId", shortId) })
                                                }
                                            } else
                                                UiUtils.showToast("${getString(R.string.operate_failed)}:$status")
                                        }
                                    })
                                    NetworkDialogs.sendRequest(req)
                                }
                            }
                        }
                    }
                }).show()

            }
        }
    }
}
