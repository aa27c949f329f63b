/*
 * Lists the user's networks and any local network configs in a tabbed pager. There is an "all"
 * tab, one tab per location label, and a temporary tab that appears only when configs exist.
 * refreshAll reads both lists in the background and swaps them into the shared fields on the UI
 * thread. rebuildGroups then regroups networks by label and has NetPagerAdapter push each group's
 * list into every live NetPage and its two adapters. Tapping an item opens an action dialog that
 * can use, upload, share, sync, rename or delete it, and each finished action calls refreshAll or
 * refreshPager to redraw.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.oe.platform.android.R.id as ViewIds
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.config.AppConfig
import com.oe.platform.android.util.BluetoothHelper
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.LoadingDialog
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.dialog.ConfirmDialog
import com.ws.api.Account
import com.ws.up.frame.CoreData
import com.ws.up.frame.ErrorCodes
import com.ws.up.frame.ResultCodes
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.DeviceTimers.NetworkInfo2
import com.ws.up.frame.network.NetworkShareManager
import com.ws.up.ui.config.ToastHelper as ConfigToasts
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Locale

class NetlistFragment : BaseFragment2() {

    /**
     * Tag for every Log call in this fragment.
     */
    private val logTag = NetlistFragment::class.java.simpleName
    /**
     * Local network configs shown in the temporary tab. refreshAll replaces the contents on the UI
     * thread, and the same list object is handed to pages, so pages see the update without being
     * reassigned.
     */
    private val configs = ArrayList<NetworkInfo2>()
    /**
     * The user's networks. Clearing, refilling, searching and removing all happen under
     * synchronized(networks). The "all" group wraps this very list, so the first tab shows its
     * live contents.
     */
    private val networks = ArrayList<GlobalNetwork>()
    /**
     * After rebuildGroups, index 0 is always the "all" group, followed by one group per distinct
     * non-empty label in first-seen order. Pager positions below groups.size map onto these
     * entries.
     */
    private val groups = ArrayList<NetworkGroup>()
    /**
     * Group labels in the same order as groups. They feed the location spinner in
     * showNetworkDialog.
     */
    private val labels = ArrayList<String>()
    /**
     * True shows pages as a list, false as a three-column grid. Each NetPage reads it when
     * constructed, and setListMode pushes changes to live pages.
     */
    private var listMode = true
    /**
     * Assigned in onContentViewCreated. onRelease and handleActivityResult touch it, so reaching
     * them before that would throw for an uninitialised lateinit.
     */
    private lateinit var scanner: BluetoothHelper
    /**
     * Created lazily on the first upload and then reused for every later upload.
     */
    private var progressDialog: ProgressDialog? = null


    /**
     * Rebuilds groups and labels from networks, then refreshes the pager. Example: A has labels
     * [Home], B has [Home, Office], C has none. The result is All(A,B,C), Home(A,B), Office(B),
     * and labels becomes [All, Home, Office]. It must run on the UI thread because it drives the
     * pager adapter.
     */
    private fun rebuildGroups() {
        groups.clear()
        // The "all" group holds networks itself, not a copy, so removing a network from networks
        // also drops it from this group.
        val allGroup = NetworkGroup(getString(R.string.all), networks)
        groups.add(allGroup)
        // Any throwable during grouping is printed and swallowed. Groups keeps whatever was built
        // up to that point, and labels and the pager are still refreshed below.
        try {
            synchronized(networks) {
                for (network in networks) {
                    val nw = network

                    val labelNames = nw.labels()
                    Log.d(logTag, "Labels of network ${nw.name}: ${Arrays.toString(labelNames)}")
                    for (label in labelNames) {
                        // Empty labels are skipped, so no tab ever gets an empty title.
                        if (!TextUtils.isEmpty(label)) {
                            val group = NetworkGroup(label, ArrayList())
                            // contains and indexOf depend on NetworkGroup.equals comparing labels
                            // only. A fresh group with an empty list therefore finds an existing
                            // group that has the same label.
                            if (!groups.contains(group)) {
                                group.list.add(nw)
                                groups += group
                            } else {
                                val index = groups.indexOf(group)
                                // An existing label's group gets the network appended. The
                                // throwaway group built above is discarded.
                                groups[index].list += nw
                            }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // Labels are rebuilt after groups, so spinner entries follow tab order.
        labels.clear()
        groups.forEach { labels += it.label }
        ((findCachedView(ViewIds.pager) as ViewPager).adapter as NetPagerAdapter).refreshPages()
    }

    /**
     * Re-pushes the current groups and configs to the pages without reloading anything. It is used
     * after the current network changes so "in use" markers redraw.
     */
    private fun refreshPager() {
        ((findCachedView(ViewIds.pager) as ViewPager).adapter as NetPagerAdapter).refreshPages()
    }

    /**
     * Makes the row open the item action dialog. isConfig must be true exactly when item is a
     * NetworkInfo2 and false when it is a GlobalNetwork, because every cast below depends on that
     * pairing. Both adapters call this on each bind, replacing the previous listener.
     */
    private fun bindItemMenu(holder: RecyclerView.ViewHolder, isConfig: Boolean, item: Any) {
        holder.itemView.setOnClickListener {
            // The current network is captured when the row is tapped, not when an action in the
            // dialog is pressed.
            val inUse = CoreData.getInstance().networkManager.currentNetwork
            UiUtils.showDialog(activity as Activity, R.layout.dialog_place, UiUtils.DialogInitializer { dialog, window ->
                val tvUse = window.decorView.findViewById<TextView>(ViewIds.use)
                val rlShare = window.decorView.findViewById<RelativeLayout>(ViewIds.rl_share)
                val tvShare = window.decorView.findViewById<TextView>(ViewIds.tv_share)
                val rlSync = window.decorView.findViewById<RelativeLayout>(ViewIds.rl_sync)
                val rlModify = window.decorView.findViewById<RelativeLayout>(ViewIds.rl_modify_name)
                val rlDelete = window.decorView.findViewById<RelativeLayout>(ViewIds.rl_delete)
                // One button serves two actions: for a config it uploads, and for a network it
                // switches to that network.
                tvUse.text = getString(if (isConfig) R.string.upload_place else R.string.use)
                tvUse.setOnClickListener {
                    dialog.dismiss()
                    if (isConfig) {
                        // After a successful upload a confirm dialog offers to switch. which == 1
                        // is taken as the confirming button, as in the other ConfirmDialog
                        // listeners here.
                        uploadConfig(item as NetworkInfo2, object : ResultCodes.ResultDataCallback<GlobalNetwork> {
                            override fun onResult(code: Int, reason: String?, network: GlobalNetwork?) {
                                if (code == 0) {
                                    ConfirmDialog(activity).message(UiUtils.getString(R.string.upload_net_success_use_now))
                                            .listener(DialogInterface.OnClickListener { di, which ->
                                                di.dismiss()
                                                if (which == 1) {
                                                    // The network to switch to is looked up by the
                                                    // config's networkId, the same id that uploadConfig
                                                    // loaded.
                                                    AppConfig.setCurrentNetwork(CoreData.getInstance().networkManager
                                                            .getNetwork(item.networkId))
                                                }
                                            }).cancelable(false).show()
                                    // The list refreshes at once, without waiting for the user's
                                    // answer in the confirm dialog.
                                    refreshAll()
                                } else {
                                    UiUtils.showToast(UiUtils.getString(R.string.upload_net_failed) + " :" + code)
                                }
                            }
                        })
                    } else {
                        // Nothing happens if the item is already the current network. The pager
                        // redraws only when setCurrentNetwork returns true.
                        if (inUse.selfId != (item as GlobalNetwork).selfId && AppConfig.setCurrentNetwork(item)) {
                            refreshPager()
                        }
                    }
                }
                // For a config the share row reads as upload-and-share, because syncNetwork must
                // upload a config before it can share it.
                tvShare.text = getString(if (isConfig) R.string.upload_and_share else R.string.share_net)
                rlShare.setOnClickListener {
                    dialog.dismiss()
                    syncNetwork(item)
                }
                rlSync.setOnClickListener {
                    dialog.dismiss()
                    // A sync only shows a start toast and then a success or failure toast. The
                    // lists are not refreshed here.
                    UiUtils.showToast(R.string.synchronizing_network, false)
                    NetworkDialogs.checkOnlineState(object : NetworkDialogs.ResultCallback {
                        override fun onSuccess() {
                            UiUtils.showToast(R.string.sync_net_succ, false)
                        }

                        override fun onFailure() {
                            UiUtils.showToast(R.string.sync_net_failed, false)
                        }
                    })
                }
                // Renaming applies only to networks, so config rows hide it. The listener is still
                // attached but cannot be reached while the row is gone.
                rlModify.visibility = if (item is GlobalNetwork) View.VISIBLE else View.GONE
                rlModify.setOnClickListener {
                    dialog.dismiss()
                    editNetwork(item as GlobalNetwork)
                }
                // The delete work is wrapped in a Runnable so it runs only after whichever
                // confirmation dialog below is accepted.
                rlDelete.setOnClickListener {
                    dialog.dismiss()
                    // Deletion is built as a Runnable so both dialog paths below share one
                    // implementation.
                    val runnable = Runnable {
                        val callback = object : ResultCodes.ResultDataCallback<GlobalNetwork> {
                            override fun onResult(code: Int, reason: String?, network: GlobalNetwork?) {
                                // The quit result is posted to the UI thread because the toasts
                                // and refreshAll are shown and started from there.
                                UiUtils.runOnUi(Runnable {
                                    if (code == 0) {
                                        UiUtils.showToast(R.string.delete_success, 0)
                                        refreshAll()
                                    } else {
                                        UiUtils.showToast(R.string.delete_failed, 0)
                                    }
                                })
                            }
                        }
                        // A config is removed from the local list and regrouped before the quit
                        // result arrives. On success, refreshAll then reloads from the network
                        // manager.
                        if (isConfig) {
                            configs.remove(item)
                            CoreData.getInstance().networkManager.quitNetwork((item as NetworkInfo2).networkId, callback)
                            rebuildGroups()
                        } else if (groups[0].list.size == 1) {
                            UiUtils.showToast(getString(R.string.only_one_net), 0)
                        } else {
                            val network = item as GlobalNetwork
                            // When the network being deleted is the current one, another network
                            // is made current first.
                            if (network.selfId == inUse.selfId) {
                                // switch to a neighbouring network before the one in use is deleted
                                val index = synchronized(networks) { networks.indexOf(network) }
                                // Candidates are tried in this order: previous, two back, next.
                                // Example with [A,B,C]: deleting A (index 0) tries -1, -2, then 1
                                // and picks B. Deleting C (index 2) picks B. Deleting B (index 1)
                                // picks A. If the network is not found, the index is -1 and the
                                // candidates -2, -3, 0 pick networks[0].
                                val candidates = intArrayOf(index - 1, index - 2, index + 1)
                                val next = synchronized(networks) {
                                    candidates.firstOrNull { it >= 0 && it < networks.size }?.let { networks[it] }
                                }
                                if (next != null && AppConfig.setCurrentNetwork(next)) {
                                    refreshPager()
                                }
                            }
                            // The network is removed locally before quitNetwork, so the regrouped
                            // tabs drop it immediately.
                            synchronized(networks) {
                                networks.remove(network)
                            }
                            CoreData.getInstance().networkManager.quitNetwork(network, callback)
                            rebuildGroups()
                        }
                    }
                    // Networks that report needsDeleteConfirm get a typed-confirmation dialog. All
                    // other items get a plain yes/no ConfirmDialog.
                    if (item is GlobalNetwork && item.needsDeleteConfirm()) {
                        val d = android.support.v7.app.AlertDialog.Builder(activity!!).setView(R.layout.dialog_delete_net).create()
                        d.setOnShowListener {
                            val dialogWindow = d.window!!
                            // A colour value of 0 is fully transparent, so only the inflated
                            // layout's own background shows.
                            dialogWindow.setBackgroundDrawable(ColorDrawable(0))
                            val tvTip = dialogWindow.findViewById<View>(R.id.tv_tip3) as TextView
                            val etConfirm = dialogWindow.findViewById<View>(R.id.et_confirm) as EditText
                            val tvReopen = dialogWindow.findViewById<View>(R.id.tv_reopen) as TextView
                            val tvCancel = dialogWindow.findViewById<View>(R.id.tv_cancel) as TextView
                            tvTip.text = Html.fromHtml(getString(R.string.net_delete_consequences3))
                            tvCancel.setOnClickListener { d.dismiss() }
                            tvReopen.setOnClickListener {
                                d.dismiss()
                                runnable.run()
                            }
                            // The delete button starts disabled and is enabled only when the typed
                            // text matches the confirmation phrase.
                            tvReopen.isEnabled = false
                            etConfirm.addTextChangedListener(object : TextWatcher {
                                override fun afterTextChanged(s: Editable?) {
                                    if (s != null) {
                                        val input = s.toString()
                                        if (!TextUtils.isEmpty(input)) {
                                            val confirm = getString(R.string.i_confirm_delete)
                                            // Both sides are trimmed and lowercased before
                                            // comparing. Input that differs from the phrase only
                                            // in case or surrounding spaces still enables the
                                            // button.
                                            tvReopen.isEnabled = confirm.trim().toLowerCase() == input.trim().toLowerCase()
                                        }
                                    }
                                }

                                // These two callbacks are required by TextWatcher; only
                                // afterTextChanged is used.
                                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                                }

                                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                                }
                            })
                        }
                        d.show()
                    } else {
                        ConfirmDialog(activity).title(UiUtils.getString(R.string.sure_to_delete_network))
                                .message(UiUtils.getString(R.string.delete_network_tip))
                                .listener(DialogInterface.OnClickListener { di, which ->
                                    di.dismiss()
                                    // Only the confirming button (which == 1) runs the deletion;
                                    // any other button just closes the dialog.
                                    if (which == 1) {
                                        runnable.run()
                                    }
                                }).cancelable(false).show()
                    }
                }
            })
        }
    }

    /**
     * Uploads a local config in a chain: loadNetwork by the config's id, then quitNetwork to
     * remove the local copy, then reloadNetworksWith, and only then the caller's callback. The
     * progress dialog stays up across all steps and changes its message between them. The callback
     * receives the load step's code, reason and network, so failures in the later steps only show
     * toasts.
     */
    private fun uploadConfig(config: NetworkInfo2, callback: ResultCodes.ResultDataCallback<GlobalNetwork>?) {
        // The dialog is created once and reused across uploads.
        if (progressDialog == null) {
            progressDialog = LoadingDialog(activity)
        }
        progressDialog!!.setMessage(UiUtils.getString(R.string.uploading_network))
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()
        CoreData.getInstance().networkManager.loadNetwork(config.networkId, object : ResultCodes.ResultDataCallback<GlobalNetwork> {
            override fun onResult(code: Int, reason: String?, network: GlobalNetwork?) {
                // On failure the caller gets the upload error at once and the progress dialog is
                // dismissed.
                if (code != 0) {
                    // The dialog is dismissed through runOnUi because this result may arrive off
                    // the UI thread.
                    runOnUi(Runnable { progressDialog!!.dismiss() })
                    UiUtils.showToast(R.string.upload_net_failed, false)
                    callback?.onResult(code, reason, network)
                    return
                }
                // Refreshes right after loading so the newly loaded network appears before the
                // local copy is removed.
                refreshAll()
                // Removes the local config with the same id now that the network has been loaded.
                // A failure here is only toasted and does not stop the chain.
                CoreData.getInstance().networkManager.quitNetwork(config.networkId, object : ResultCodes.ResultDataCallback<GlobalNetwork> {
                    override fun onResult(deleteCode: Int, deleteReason: String?, deleted: GlobalNetwork?) {
                        if (deleteCode != 0) {
                            ConfigToasts.show(UiUtils.getString(R.string.delete_local_net_failed), false)
                        }
                        refreshAll()
                        runOnUi(Runnable {
                            progressDialog!!.setMessage(UiUtils.getString(R.string.Synchronizing_network))
                        })
                        // Reloads the config list. A failure here is only toasted, and the chain
                        // still finishes.
                        CoreData.getInstance().configManager.reloadNetworksWith(false, true, object : ResultCodes.ResultDataCallback<List<NetworkInfo2>> {
                            override fun onResult(syncCode: Int, syncReason: String?, list: List<NetworkInfo2>?) {
                                if (syncCode != 0) {
                                    UiUtils.showToast(R.string.sync_net_failed, false)
                                }
                                refreshAll()
                                // Made cancelable again before dismissing, because it was set
                                // non-cancelable when shown.
                                progressDialog!!.setCancelable(true)
                                progressDialog!!.dismiss()
                                // The caller is told about success only after all three steps have
                                // finished.
                                callback?.onResult(code, reason, network)
                            }
                        })
                    }
                })
            }
        })
    }

    /**
     * Shows the create/edit dialog. Creating passes true with a null network; editing passes false
     * with the network to change. The name is prefilled, and the location is prefilled with the
     * first label or, when there are none, with the "all" text.
     */
    private fun showNetworkDialog(createNetwork: Boolean, network: GlobalNetwork?) {
        android.support.v7.app.AlertDialog.Builder(activity!!).setView(R.layout.dialog_create_network).create().apply {
            setOnShowListener {
                window!!.decorView.findViewById<EditText>(ViewIds.etName)!!.apply {
                    setText(network?.name ?: "")
                    setSelection(text.length)
                }
                // These are the labels as they were before editing. They are null when creating,
                // which later skips any location update.
                val locations = network?.labels()
                val all = UiUtils.getString(R.string.all)
                window!!.decorView.findViewById<EditText>(ViewIds.etLocation)!!.apply {
                    // A network with no labels shows the "all" text, which maps back to "no
                    // location" when saved.
                    if (locations != null && locations.isNotEmpty())
                        setText(locations[0])
                    else
                        setText(all)
                    setSelection(text.length)
                }
                window!!.decorView.findViewById<Spinner>(ViewIds.spinner)!!.apply {
                    // The spinner lists the current tab labels, including the "all" label first.
                    val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item).apply { addAll(labels) }
                    setAdapter(adapter)
                    // This listener copies later spinner choices into the location field.
                    onItemSelectedListener = LocationSpinnerListener(window!!.decorView.findViewById<EditText>(ViewIds.etLocation)!!)
                }
                window!!.decorView.findViewById<TextView>(ViewIds.tvOk)!!.setOnClickListener {
                    val name = window!!.decorView.findViewById<EditText>(ViewIds.etName)!!.text.toString()
                    // Each validation failure returns before dismiss(), so the dialog stays open
                    // for correction.
                    if (name.isEmpty()) {
                        UiUtils.showToast(R.string.input_cannot_be_empty)
                        return@setOnClickListener
                    }
                    val location = window!!.decorView.findViewById<EditText>(ViewIds.etLocation)!!.text.toString()
                    if (location.isEmpty()) {
                        UiUtils.showToast(R.string.input_cannot_be_empty)
                        return@setOnClickListener
                    } else {
                        // A location containing either an ASCII comma or a full-width comma is
                        // rejected.
                        if (location.any { it == ',' || it == '，' }) {
                            UiUtils.showToast(R.string.do_not_use_special_symbols)
                            return@setOnClickListener
                        }
                    }
                    if (createNetwork) {
                        // A location equal to the "all" text, ignoring case, is sent as null, so
                        // the network is created without a label.
                        CoreData.getInstance().networkManager.createNetwork(name, if (all.equals(location, true)) null else location
                                , object : ResultCodes.ResultDataCallback<GlobalNetwork> {
                            override fun onResult(code: Int, reason: String?, network: GlobalNetwork?) {
                                // A null network counts as a failure even when the code is 0.
                                if (code != 0 || network == null) {
                                    UiUtils.showToast(UiUtils.getString(R.string.create_network_failed)
                                            + ":" + code)
                                    return
                                }
                                Log.i(logTag, "Create network ${network.name} successfully!")
                                refreshAll()
                            }
                        })
                    } else {
                        // A rename is sent only when the name changed, and a location update only
                        // when the new value is not already one of the network's labels; the "all"
                        // label means no location, as on create.
                        if (name != network?.name) network?.renameNetwork(name, object : ResultCodes.ResultCallback {
                            override fun onResult(code: Int, reason: String?) {
                                if (code != 0) UiUtils.showToast(UiUtils.getString(R.string.rename_field)
                                        + ":" + code)
                                // The pager is redrawn after a rename whether or not it succeeded.
                                runOnUi(Runnable { refreshPager() })
                            }
                        })
                        // Trace: old labels [Home]. Entering Home gives label Home, which is
                        // already contained, so nothing is sent. Entering Office sends
                        // setLocation(Office). Entering the "all" text gives null, and since the
                        // old labels are not empty, setLocation(null) is sent. With no old labels
                        // and the "all" text, nothing is sent.
                        val label = if (all.equals(location, true)) null else location
                        if (locations != null && (if (label == null) locations.isNotEmpty() else !locations.contains(label))) {
                            network!!.setLocation(label, object : ResultCodes.ResultCallback {
                                override fun onResult(code: Int, reason: String?) {
                                    if (code != 0) {
                                        UiUtils.showToast(UiUtils.getString(R.string.set_up_location_failed)
                                                + ":" + code)
                                        return
                                    }
                                    refreshAll()
                                    UiUtils.showToast(R.string.operate_success)
                                }
                            })
                        }
                    }
                    // The dialog closes as soon as the requests are sent; their results arrive
                    // later as toasts and refreshes.
                    dismiss()
                }
                window!!.decorView.findViewById<TextView>(ViewIds.tvCancel)!!.setOnClickListener { dismiss() }
            }
        }.show()
    }

    /**
     * Shares a network, or uploads a config and then shares the result. It requires
     * NetworkDialogs.ensureAdmin(true) to pass and an account other than the fixed id checked
     * below.
     */
    private fun syncNetwork(any: Any?) {
        if (!NetworkDialogs.ensureAdmin(true)) return
        val account = Account.getInst()
        // An account whose userId equals this fixed id gets a login prompt instead, and the share
        // stops.
        if ("00000000-7F00-0000-0000-000100000000" == account.userId) {
            ConfirmDialog(activity).message(UiUtils.getString(R.string.need_login)).listener(DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                if (which == 1) {
                    startFragment(SimLoginFragment::class.java)
                }
            }).cancelable(false).show()
            return
        }
        // A network is shared directly, but only if the user is its admin; otherwise a toast is
        // shown.
        if (any is GlobalNetwork) {
            if (any.isAdminUser) NetworkDialogs.shareNetworkPrompt(any)
            else UiUtils.showToast(UiUtils.getString(R.string.not_admin), 1)
        } else {
            // A config is uploaded first and shared only when the upload succeeds.
            uploadConfig(any as NetworkInfo2, object : ResultCodes.ResultDataCallback<GlobalNetwork> {
                override fun onResult(code: Int, reason: String?, network: GlobalNetwork?) {
                    if (code == 0) {
                        NetworkDialogs.shareNetworkPrompt(CoreData.getInstance().networkManager.getNetwork(any.networkId))
                    }
                }
            })
        }
    }

    /**
     * Editing reuses the create dialog in edit mode.
     */
    private fun editNetwork(network: GlobalNetwork) {
        showNetworkDialog(false, network)
    }

    /**
     * Stores the mode and applies it to every live page. Pages created later pick it up from
     * listMode in their init block.
     */
    private fun setListMode(listMode: Boolean) {
        this.listMode = listMode
        run {
            val adapter = (findCachedView(ViewIds.pager) as ViewPager).adapter as NetPagerAdapter
            // The keys of pages are exactly the NetPage objects currently attached to the pager.
            adapter.pages.forEach { it.key.setListMode(listMode) }
        }
    }

    /**
     * Reads networks and configs on a background thread and applies them on the UI thread, so it
     * can be called from any thread, including network callbacks.
     */
    private fun refreshAll() {
        runInBackground(Runnable {
            val list = CoreData.getInstance().networkManager.userNetworks
            val arr = ArrayList<GlobalNetwork>()
            // A null or empty map leaves arr empty, which clears networks below.
            if (list != null && list.isNotEmpty()) {
                arr.clear()
                arr.addAll(list.values)
            }
            val account = UniId.MAC_ID
            // Configs are fetched only when the session user differs from UniId.MAC_ID. Otherwise
            // config is null, configs ends up empty and the temporary tab disappears.
            val config: List<NetworkInfo2>? = if (account != CoreData.getInstance().session.userId()) {
                CoreData.getInstance().networkManager.getNetworkInfos(UniId.MAC_ID)
            } else {
                null
            }
            runOnUi(Runnable {
                // Locked because the delete path and rebuildGroups read this list under the same
                // monitor.
                synchronized(networks) {
                    networks.clear()
                    networks.addAll(arr)
                }
                configs.clear()
                if (config != null && config.isNotEmpty()) {
                    configs.addAll(config)
                }
                // Runs on the UI thread because rebuildGroups refreshes the pager.
                rebuildGroups()
            })
        })
    }

    /**
     * The fragment's root is the inflated frag_sim_netlist layout, cast to LinearLayout.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_netlist, container, false) as LinearLayout
    }

    /**
     * Wires the title buttons and the fold toggle, builds the scanner, and installs the pager and
     * tabs. It then loads the lists for the first time and activates the scanner.
     */
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.ivBack) as TintImageView).setOnClickListener {
            goBack()
        }

        (findCachedView(ViewIds.ivScan) as TintImageView).setOnClickListener {
            NetworkDialogs.startScanOrLogin(this, SimLoginFragment::class.java)
        }

        (findCachedView(ViewIds.ivAdd) as TintImageView).setOnClickListener {
            showNetworkDialog(true, null)
        }

        // Two 200 ms rotations about the icon's centre. fillAfter keeps the icon at its final
        // angle after each animation.
        val animUp = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF
                , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        val animDown = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF
                , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        animUp.fillAfter = true
        animUp.duration = 200
        animDown.fillAfter = true
        animDown.duration = 200
        (findCachedView(ViewIds.ivDown) as ImageView).setOnClickListener {
            (findCachedView(ViewIds.ivDown) as ImageView).clearAnimation()
            // A selected ivDown rotates up and hides tvAll and llPlace. An unselected one rotates
            // down and shows them. The selected state then flips, so each tap alternates.
            if ((findCachedView(ViewIds.ivDown) as ImageView).isSelected) {
                (findCachedView(ViewIds.ivDown) as ImageView).startAnimation(animUp)
                (findCachedView(ViewIds.tvAll) as TextView).visibility = View.GONE
                (findCachedView(ViewIds.llPlace) as LinearLayout).visibility = View.GONE
            } else {
                (findCachedView(ViewIds.ivDown) as ImageView).startAnimation(animDown)
                (findCachedView(ViewIds.tvAll) as TextView).visibility = View.VISIBLE
                (findCachedView(ViewIds.llPlace) as LinearLayout).visibility = View.VISIBLE

            }
            (findCachedView(ViewIds.ivDown) as ImageView).isSelected = !(findCachedView(ViewIds.ivDown) as ImageView).isSelected
        }

        // Every scan result triggers a refresh. On success, the shared network is looked up and
        // refreshed after 3 s, with one more refresh 5 s later if it was found.
        // ErrorCodes.Share.EXISTS also refreshes.
        scanner = BluetoothHelper(activity as Activity, object : ResultCodes.ResultDataCallback<NetworkShareManager.SharedNetwork> {
            override fun onResult(code: Int, reason: String?, network: NetworkShareManager.SharedNetwork?) {
                refreshAll()
                Log.d(logTag, "Get shared network: { code: $code, reason: $reason, network: $network}")
                // Only code 0 leads to the delayed lookup, which is what lets network!! below
                // assume a network.
                if (code == 0) {
                    runOnUiDelayed(Runnable {
                        // network!! depends on a code of 0 always carrying a shared network.
                        val nw = CoreData.getInstance().networkManager.getNetwork(network!!.netId)
                        refreshAll()
                        if (nw != null) {
                            UiUtils.showToast(getString(R.string.get_share_net_success), 1)
                            UiUtils.runOnUiDelayed(Runnable { refreshAll() }, 5000L)
                        }
                    }, 3000L)
                } else if (code == ErrorCodes.Share.EXISTS) {
                    refreshAll()
                }
            }
        })

        // The adapter must be set before refreshAll, because rebuildGroups casts the pager's
        // adapter to NetPagerAdapter. The tabs take their titles from this adapter's getPageTitle.
        run {
            (findCachedView(ViewIds.pager) as ViewPager).adapter = NetPagerAdapter()
            (findCachedView(ViewIds.tabLayout) as TabLayout).setSelectedTabIndicatorColor(ThemeColors.getThemeColor())
            (findCachedView(ViewIds.tabLayout) as TabLayout).setupWithViewPager(findCachedView(ViewIds.pager) as ViewPager)
        }

        // First load of networks and configs.
        refreshAll()
        scanner.setActive(true)
    }

    /**
     * Only this request code goes to the scanner and is reported as handled. Every other code goes
     * to the base class.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            // request code of the QR scanner
            49374 -> {
                scanner.onActivityResult(requestCode, resultCode, data)
                true
            }
            else -> super.handleActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns the title bar found through the view cache, after tagging it with true.
     */
    override fun createContentView(): ViewGroup? {
        (findCachedView(ViewIds.rlTitle) as RelativeLayout).tag = true
        return findCachedView(ViewIds.rlTitle) as RelativeLayout
    }

    /**
     * Maps view id to the view found for it. It stays null until the first lookup.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Looks up each id once in the fragment's view and caches the result. It returns null without
     * caching when the fragment has no view yet.
     */
    override fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        // A cached null is searched again on the next call, so ids that are missing early can
        // still be found later.
        if (view == null) {
            val root = this.view ?: return null
            view = root.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * Cleared when the view is destroyed, so views from an old hierarchy are never handed out.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Each resume re-attaches the tip listener to llTip in the container layout. The listener
     * opens the network tip dialog.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        getContainerLayout().findViewById<View>(R.id.llTip).setOnClickListener {
            val ad = android.support.v7.app.AlertDialog.Builder(context!!).setView(R.layout.dialog_network_tip).create()
            ad.setOnShowListener(TipDialogShowListener(ad))
            ad.show()
        }
    }

    /**
     * Turns the scanner off, matching setActive(true) in onContentViewCreated.
     */
    override fun onRelease() {
        super.onRelease()
        scanner.setActive(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Two groups are equal when their labels match, whatever their lists hold. This is what lets
     * rebuildGroups find an existing group by label.
     */
    class NetworkGroup(val label: String, val list: ArrayList<GlobalNetwork>) {

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as NetworkGroup
            return label == other.label
        }

        override fun hashCode(): Int = label.hashCode()
    }

    /**
     * Pages below groups.size show that group's networks, and any position past them shows
     * configs. Pages removed by destroyItem are kept and reused by instantiateItem.
     */
    inner class NetPagerAdapter : PagerAdapter() {

        /**
         * Pool of detached pages waiting to be reused.
         */
        private val pageViews = ArrayList<NetPage>()
        /**
         * Maps each attached page to the position it was created for.
         */
        val pages = HashMap<NetPage, Int>()

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val netPager: NetPage
            if (pageViews.isNotEmpty()) {
                // A pooled page keeps its adapters, listeners and mode, and only its list is
                // replaced below.
                netPager = pageViews.removeAt(0)
            } else {
                val view = layoutInflater.inflate(R.layout.pager_netlist, container, false)
                netPager = NetPage(view, activity as Activity)
            }
            pages[netPager] = position
            container.addView(netPager.rootView)
            // Positions past the groups belong to the temporary configs tab.
            if (position < groups.size) {
                netPager.networks = groups[position].list
            } else {
                netPager.configs = configs
            }
            return netPager
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView((`object` as NetPage).rootView)
            pageViews.add(`object`)
            pages.remove(`object`)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean = `object` is NetPage && view == `object`.rootView

        /**
         * Example: three groups and two configs give 4 pages. Three groups and no configs give 3.
         */
        override fun getCount(): Int = groups.size + if (configs.isEmpty()) 0 else 1

        override fun getPageTitle(position: Int): CharSequence {
            // Titles show the item count, for example a label followed by "(2)".
            return if (position < groups.size) groups[position].label + "(" + groups[position].list.size + ")"
            else getString(R.string.temporary) + "(" + configs.size + ")"
        }

        /**
         * getItemPosition is not overridden, so PagerAdapter's default keeps existing pages in
         * place after notifyDataSetChanged. This method therefore pushes each live page's list
         * itself, using the position that page was created for.
         */
        fun refreshPages() {
            notifyDataSetChanged()
            pages.forEach {
                if (it.value < groups.size) it.key.networks = groups[it.value].list
                else it.key.configs = configs
                // Both adapters are refreshed because either one may be on screen, depending on
                // the mode.
                it.key.linearAdapter.notifyDataSetChanged()
                it.key.gridAdapter.notifyDataSetChanged()
            }
        }

    }

    /**
     * One pager page. Its RecyclerView swaps between a list adapter and a grid adapter, both
     * holding the same lists.
     */
    inner class NetPage(val rootView: View, private val activity: Activity) {

        /**
         * A page shows either networks or configs, never both; setting one with items replaces the other
         * with a new empty list, so a shared list such as the fragment's configs is left intact.
         */
        var networks = ArrayList<GlobalNetwork>()
            set(value) {
                if (value.isNotEmpty() && configs.isNotEmpty()) configs = ArrayList()
                field = value
                // Both adapters get the same list, so switching between list and grid mode shows
                // the same items.
                linearAdapter.networks = value
                gridAdapter.networks = value
            }
        var configs = ArrayList<NetworkInfo2>()
            set(value) {
                if (value.isNotEmpty() && networks.isNotEmpty()) networks = ArrayList()
                field = value
                linearAdapter.configs = value
                gridAdapter.configs = value
            }
        private val accountView = rootView.findViewById<TextView>(ViewIds.tvAccount)
        private val recycler = rootView.findViewById<RecyclerView>(ViewIds.recycler)
        private val switchLayout = rootView.findViewById<LinearLayout>(ViewIds.llSwitch)
        private val modeIcon: ImageView = rootView.findViewById<TintImageView>(ViewIds.ivMode)
        private val listLayoutManager = LinearLayoutManager(rootView.context)
        /**
         * Grid mode uses three columns.
         */
        private val gridLayoutManager = GridLayoutManager(rootView.context, 3)
        /**
         * Adds an 8 dp gap above the first row, below and left of every cell, and right of the
         * last column. Example with 3 spans: positions 0–2 get a top gap, and positions 2, 5, 8
         * get a right gap.
         */
        private val gridDecoration = object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val gap = UiUtils.dp2px(8f)
                val position = parent.getChildAdapterPosition(view)
                if (position < gridLayoutManager.spanCount) {
                    outRect.top = gap
                }
                outRect.bottom = gap
                outRect.left = gap
                if (position % gridLayoutManager.spanCount == gridLayoutManager.spanCount - 1) {
                    outRect.right = gap
                }
            }
        }
        /**
         * Decoration used in list mode, swapped with gridDecoration in setListMode.
         */
        private val decoration = UiUtils.createItemDecoration(activity)

        val linearAdapter = LinearNetAdapter(activity)
        val gridAdapter = GridNetAdapter(activity)

        /**
         * configs is still the initial empty list here, so the label shows the user name whenever
         * the account is logged in and the local name otherwise.
         */
        init {
            run {
                val inst = Account.getInst()
                accountView.text = if (inst.isLoggedIn() && configs.isEmpty()) inst.userName
                else UiUtils.getString(R.string.local_user_name)
            }
            // The switch flips the fragment-wide mode, so all pages change together.
            switchLayout.setOnClickListener {
                this@NetlistFragment.setListMode(!listMode)
            }

            setListMode(listMode)
        }

        /**
         * Sets the adapter, decoration, layout manager and mode icon together. The icon shows the
         * mode the next tap switches to.
         */
        fun setListMode(listMode: Boolean) {
            if (listMode) {
                recycler.adapter = linearAdapter
                // The other mode's decoration is removed first so list and grid spacing never
                // stack.
                recycler.removeItemDecoration(gridDecoration)
                recycler.addItemDecoration(decoration)
                recycler.layoutManager = listLayoutManager
                modeIcon.setImageResource(R.drawable.block)
            } else {
                recycler.adapter = gridAdapter
                recycler.removeItemDecoration(decoration)
                recycler.addItemDecoration(gridDecoration)
                recycler.layoutManager = gridLayoutManager
                modeIcon.setImageResource(R.drawable.list)
            }
        }

    }

    /**
     * Holds either networks or configs, never both. A non-empty assignment to one clears the
     * other, and every assignment redraws.
     */
    abstract class BaseNetAdapter<VH : RecyclerView.ViewHolder>(open val activity: Activity) : RecyclerView.Adapter<VH>() {
        protected val inflater: LayoutInflater = LayoutInflater.from(activity)
        var networks = ArrayList<GlobalNetwork>()
            set(value) {
                if (value.isNotEmpty() && configs.isNotEmpty()) configs = ArrayList()
                field = value
                notifyDataSetChanged()
            }
        var configs = ArrayList<NetworkInfo2>()
            set(value) {
                if (value.isNotEmpty() && networks.isNotEmpty()) networks = ArrayList()
                field = value
                notifyDataSetChanged()
            }

        /**
         * Networks take priority. Example: 0 networks and 2 configs gives 2 items; 3 networks
         * gives 3, whatever configs holds.
         */
        override fun getItemCount(): Int = if (networks.isNotEmpty()) networks.size else configs.size

    }

    /**
     * List rows show the name, the creation time and "use"/"using" state.
     */
    inner class LinearNetAdapter(c: Activity) : BaseNetAdapter<LinearHolder>(c) {

        /**
         * Times are shown as year/month/day hour:minute in the default locale.
         */
        private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LinearHolder = LinearHolder(inflater.inflate(R.layout.item_net_linear, parent, false))

        /**
         * Chooses the same list that getItemCount counted.
         */
        override fun onBindViewHolder(holder: LinearHolder, position: Int) {
            if (networks.isNotEmpty()) {
                bindNetwork(holder, position)
            } else {
                bindConfig(holder, position)
            }
        }

        private fun bindConfig(holder: LinearHolder, position: Int) {
            val config = configs[position]
            holder.nameView.text = config.name
            holder.nameView.setTextColor(Color.BLACK)
            holder.timeView.text = UiUtils.getString(R.string.create_time) + dateFormat.format(config.createUtc)
            holder.usingView.visibility = View.GONE
            holder.useView.visibility = View.GONE
            // INVISIBLE keeps the indicator's space, unlike the GONE used for networks not in use.
            holder.indicatorView.visibility = View.INVISIBLE
            bindItemMenu(holder, true, config)
        }

        @SuppressLint("SetTextI18n")
        private fun bindNetwork(holder: LinearHolder, position: Int) {
            val inUse = CoreData.getInstance().networkManager.currentNetwork
            val net = networks[position]
            // The name is followed by two spaces, the device count and a suffix.
            holder.nameView.text = net.name + "  " + net.deviceCount + getString(R.string.classifer_devices)
            holder.timeView.text = UiUtils.getString(R.string.create_time) + dateFormat.format(net.createTime())
            if (net.selfId == inUse.selfId) {
                holder.usingView.visibility = View.VISIBLE
                holder.useView.visibility = View.GONE
                holder.indicatorView.visibility = View.VISIBLE
                holder.nameView.setTextColor(ThemeColors.getThemeColor())
            } else {
                holder.usingView.visibility = View.GONE
                holder.useView.visibility = View.VISIBLE
                holder.indicatorView.visibility = View.GONE
                holder.nameView.setTextColor(Color.BLACK)
            }
            // The inline "use" button switches networks directly, without the action dialog.
            holder.useView.setOnClickListener {
                if (AppConfig.setCurrentNetwork(net)) refreshPager()
            }
            bindItemMenu(holder, false, net)
        }

    }

    /**
     * Grid cells show only the name, with a tinted background for the current network.
     */
    inner class GridNetAdapter(c: Activity) : BaseNetAdapter<GridHolder>(c) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GridHolder = GridHolder(inflater.inflate(R.layout.item_net_grid, parent, false))

        override fun onBindViewHolder(holder: GridHolder, position: Int) {
            if (networks.isNotEmpty()) {
                val inUse = CoreData.getInstance().currentNetwork()
                holder.nameView.text = networks[position].name
                if (inUse.selfId == networks[position].selfId) {
                    // The current network's cell gets a background tinted with the theme colour.
                    holder.itemView.background = UiUtils.getDrawable(R.drawable.bg_edit_dialog, ThemeColors.getThemeColor())
                    holder.nameView.setTextColor(Color.WHITE)
                } else {
                    holder.itemView.background = UiUtils.getDrawable(R.drawable.bg_edit_dialog)
                    holder.nameView.setTextColor(Color.BLACK)
                }
                bindItemMenu(holder, false, networks[position])
            } else {
                holder.nameView.text = configs[position].name
                // The background and colour are reset on every bind because holders are recycled
                // between rows.
                holder.itemView.background = UiUtils.getDrawable(R.drawable.bg_edit_dialog)
                holder.nameView.setTextColor(Color.BLACK)
                bindItemMenu(holder, true, configs[position])
            }
        }

    }

    /**
     * Caches the row's subviews, looked up once per holder.
     */
    class LinearHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val indicatorView = itemView.findViewById<View>(ViewIds.indicator)
        val nameView = itemView.findViewById<TextView>(ViewIds.tvName)
        val timeView = itemView.findViewById<TextView>(ViewIds.tvTime)
        val usingView = itemView.findViewById<TextView>(ViewIds.tvUsing)
        val useView = itemView.findViewById<TextView>(ViewIds.tvUse)
    }

    /**
     * The grid item's root view is itself the TextView.
     */
    class GridHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView = itemView as TextView
    }

    /**
     * Copies the chosen spinner label into the location field.
     */
    private class LocationSpinnerListener(private val etLocation: EditText) : AdapterView.OnItemSelectedListener {

        /**
         * The spinner reports its first item on its own when it is laid out. Skipping that first
         * call keeps the prefilled location from being overwritten.
         */
        private var initialSelection = true

        override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            if (initialSelection) {
                initialSelection = false
                return
            }
            etLocation.setText((view as TextView).text)
            etLocation.setSelection(etLocation.text.length)
        }

        /**
         * The field is cleared when the spinner reports no selection.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {
            etLocation.setText("")
        }
    }

    /**
     * Binds the tip dialog's button to close the dialog and tints the button with the theme
     * colour.
     */
    private class TipDialogShowListener(private val alertDialog: android.support.v7.app.AlertDialog) : DialogInterface.OnShowListener {

        override fun onShow(dialog: DialogInterface) {
            val window = alertDialog.window!!
            val tvCopy = window.findViewById<View>(R.id.tv_copy) as TextView
            tvCopy.setOnClickListener { dialog.dismiss() }
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views sharing the same background.
            val drawable = tvCopy.background.mutate()
            DrawableCompat.setTint(drawable, ThemeColors.getThemeColor())
            tvCopy.background = drawable
        }
    }

}
