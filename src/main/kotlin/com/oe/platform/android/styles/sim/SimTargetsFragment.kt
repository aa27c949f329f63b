/*
 * Shows a searchable, letter-indexed list of targets for the current network, filled by the
 * subclass's loadTargets on a background thread and kept current by network events. Each event
 * handler either edits the shared targets list on the UI thread and pushes it to the adapter, or
 * asks the throttle sender to schedule an adapter refresh. The resumed, started and dataReady
 * flags decide when a delayed scrollToTop runs, and autoScrolled stops repeats until the next
 * pause. onContentViewCreated must finish before events have any visible effect, because it builds
 * the adapter, the throttle and the scroll listener.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.config.AppConfig
import com.oe.platform.android.status.ConnStatusUpdater
import com.oe.platform.android.entity.Target
import com.oe.platform.android.util.FilterHelper
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.GridSpacingDecoration
import com.oe.platform.android.widget.TintImageView
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import com.peldebex.widget.SearchView
import com.peldebex.widget.recycler.LetterIndexAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.CoreData
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.DeviceTimers
import com.ws.up.frame.network.NetworkDispatcher
import com.ws.utils.Util

/**
 * Subclasses supply targetType, which picks the network events that are handled, and loadTargets,
 * which reloadTargets calls off the UI thread.
 */
abstract class SimTargetsFragment : BaseFragment2() {
    /**
     * This is the log tag. Inside onTagChanged the parameter of the same name hides it, and inside
     * the apply block of createContentView, this.tag is the view's tag instead.
     */
    private val tag = SimTargetsFragment::class.java.simpleName

    /**
     * This is assigned only in onContentViewCreated, after the network check. scrollToTop tests
     * isInitialized because that method can return before this point.
     */
    private lateinit var onScrollListener: RecyclerView.OnScrollListener

    /**
     * This holds the full, unfiltered list. Searches hand the adapter a separate results list,
     * while resume and reload hand it this one again.
     */
    private val targets = ArrayList<Target>()
    /**
     * It is passed to ConnStatusUpdater.setRecyclerView and is stopped on both pause and stop.
     */
    private val update = ConnStatusUpdater()
    /**
     * This stays null until onContentViewCreated creates it, so every throttle?.send made before
     * then does nothing.
     */
    private var throttle: Util.DelayedSender<Any?>? = null

    /**
     * resumed and started follow the lifecycle, and dataReady turns true once a load has landed. A
     * delayed scrollToTop is posted by whichever of them becomes true last.
     */
    private var resumed = false
    private var started = false
    private var dataReady = false
    /**
     * scrollToTop sets this and onFragmentPause clears it. onFragmentStart and onFragmentResume
     * skip their delayed scroll while it is set, but reloadTargets does not check it.
     */
    private var autoScrolled = false

    /**
     * Each callback drops events from another network by comparing selfId with the fragment's
     * network, and list edits are posted through runOnUi.
     */
    private val networkListener = object : NetworkDispatcher.NetworkListenerAdapter() {
        override fun onNetworkInitialized(net: GlobalNetwork?) {
            // The network is fetched again and the list reloaded only when the same network (equal
            // selfId) reports initialization.
            if (net != null && network != null && net.selfId == network!!.selfId) {
                network = getNetwork()
                reloadTargets()
            }
        }

        override fun onSceneChanged(net: GlobalNetwork?, scene: DeviceTimers.Scene?, action: Int) {
            // Scene events matter only for scene and mixed lists.
            if (targetType != Target.Type.TYPE_SCENE && targetType != Target.Type.TYPE_MIX)
                return
            if (network != null && net != null && net.selfId == network!!.selfId
                    && scene != null) {
                runOnUi(Runnable {
                    // This is a fresh Target used only to find the stored entry through Target
                    // equality.
                    val target = Target(scene)
                    // 1: deleted, 2: renamed
                    if (1 == action) {
                        targets.remove(target)
                    } else if (2 == action) {
                        if (targets.contains(target)) {
                            val localTarget = targets[targets.indexOf(target)]
                            // The stored instance is renamed, so rows bound to it show the new
                            // name after the refresh.
                            localTarget.rename(scene.name)
                        } else {
                            // A rename of a scene that is not listed returns here and skips the
                            // refresh.
                            return@Runnable
                        }
                    } else if (action == 0
                            && targetType == Target.Type.TYPE_SCENE
                            && !targets.contains(target)) {
                        // Action 0 appends the scene only when targetType is TYPE_SCENE, so a
                        // mixed list does not gain it here. Any other action value just falls
                        // through to the refresh.
                        targets.add(target)
                    }
                    // This schedules the throttle's callback, which calls notifyDataSetChanged on
                    // the adapter found in the current view.
                    throttle?.send(0)
                })
            }
        }

        override fun onSceneItemChanged(net: GlobalNetwork?, item: DeviceTimers.SceneItemRecord?, action: Int) {
            if (targetType != Target.Type.TYPE_SCENE && targetType != Target.Type.TYPE_MIX)
                return
            if (network != null && net != null && net.selfId == network!!.selfId
                    && item != null) {
                // A scene item change leaves the list as it is and only triggers the refresh.
                throttle?.send(0)
            }
        }

        override fun onTagChanged(net: GlobalNetwork?, tag: DeviceTimers.Tag?, action: Int) {
            // Tag events follow the same steps as scene events, with TYPE_ROOM in place of
            // TYPE_SCENE.
            if (targetType != Target.Type.TYPE_ROOM && targetType != Target.Type.TYPE_MIX)
                return
            if (network != null && net != null && net.selfId == network!!.selfId
                    && tag != null) {
                runOnUi(Runnable {
                    val target = Target(tag)
                    // 1: deleted, 2: renamed
                    if (1 == action) {
                        targets.remove(target)
                    } else if (2 == action) {
                        if (targets.contains(target)) {
                            val localTarget = targets[targets.indexOf(target)]
                            localTarget.rename(tag.name)
                        } else {
                            return@Runnable
                        }
                    } else if (action == 0
                            && targetType == Target.Type.TYPE_ROOM
                            && !targets.contains(target)) {
                        // With action 0, a tag is added only to a pure room list.
                        targets.add(target)
                    }
                    throttle?.send(0)
                })
            }
        }

        override fun onTagRelationChanged(net: GlobalNetwork?, relation: DeviceTimers.TagRelation?, action: Int) {
            if (targetType != Target.Type.TYPE_ROOM && targetType != Target.Type.TYPE_MIX)
                return
            if (network != null && net != null && net.selfId == network!!.selfId
                    && relation != null) {
                // A relation change only triggers the refresh.
                throttle?.send(0)
            }
        }

        // Unlike scenes and tags, a device added here is pushed to the adapter at once with
        // setData. The empty placeholder (llAdd) is then swapped for the list (coor).
        override fun onDeviceAdded(net: GlobalNetwork?, device: DeviceTimers.Device?) {
            if (targetType != Target.Type.TYPE_DEVICE && targetType != Target.Type.TYPE_MIX)
                return
            if (net == null || network == null || network!!.selfId != net.selfId
                    || device == null)
                return
            val target = Target(device)
            // The contains check runs before posting, and the add itself happens later on the UI
            // thread.
            if (!targets.contains(target)) {
                runOnUi(Runnable {
                    targets.add(target)
                    val rv = requireView().findViewById<RecyclerView>(R.id.rvDevice)
                    val adapter = rv.adapter
                    if (adapter is LetterIndexAdapter<*>) {
                        adapter.setData(targets)
                    }
                    requireView().findViewById<LinearLayout>(R.id.llAdd).visibility = View.GONE
                    requireView().findViewById<CoordinatorLayout>(R.id.coor).visibility = View.VISIBLE
                })
            }
        }

        override fun onDeviceUpdated(net: GlobalNetwork?, device: DeviceTimers.Device?, index: Int) {
            // There is no targetType check here, so updates are handled for every list type, but
            // only for devices already listed.
            if (net == null || network == null || network!!.selfId != net.selfId
                    || device == null)
                return
            runOnUi(Runnable {
                val target = Target(device)
                if (targets.contains(target)) {
                    val localTarget = targets[targets.indexOf(target)]
                    // The name and custIcon are copied onto the stored device object rather than
                    // replacing the Target, and then the refresh is scheduled.
                    val localDevice = localTarget.subject as DeviceTimers.Device
                    localDevice.name = device.name
                    localDevice.custIcon = device.custIcon
                    throttle?.send(0)
                }
            })
        }

        // A change to the group map only triggers the refresh.
        override fun onGroupMapChanged(net: GlobalNetwork?, map: DeviceTimers.GroupMap?) {
            if (targetType != Target.Type.TYPE_GROUP && targetType != Target.Type.TYPE_MIX)
                return
            if (network == null || net == null || network!!.selfId != net.selfId)
                return
            throttle?.send(0)
        }

        override fun onGroupRemoved(net: GlobalNetwork?, group: DeviceTimers.Group?) {
            // This logs before the type check, so it logs for every list type.
            Log.d(tag, "Received GroupDeleted event, groupConf: " + group)
            if (targetType != Target.Type.TYPE_GROUP && targetType != Target.Type.TYPE_MIX)
                return
            if (network == null || net == null || network!!.selfId != net.selfId
                    || group == null)
                return
            runOnUi(Runnable {
                val target = Target(group)
                // Only removal happens here: the llAdd placeholder is not shown even if the list
                // ends up empty.
                if (targets.contains(target)) {
                    targets.remove(target)
                    Log.d(tag, "It is existed in this list, remove it")
                    val rv = requireView().findViewById<RecyclerView>(R.id.rvDevice)
                    val adapter = rv.adapter
                    if (adapter is LetterIndexAdapter<*>) {
                        adapter.setData(targets)
                    }
                }
            })
        }

        // Like onDeviceUpdated, this has no targetType check.
        override fun onDeviceRemoved(net: GlobalNetwork?, device: DeviceTimers.Device?) {
            if (net == null || network == null || network!!.selfId != net.selfId
                    || device == null)
                return
            val target = Target(device)
            if (targets.contains(target)) {
                runOnUi(Runnable {
                    targets.remove(target)
                    val rv = requireView().findViewById<RecyclerView>(R.id.rvDevice)
                    val adapter = rv.adapter
                    if (adapter is LetterIndexAdapter<*>) {
                        adapter.setData(targets)
                    }
                })
            }
        }

        override fun onGroupAdded(net: GlobalNetwork?, group: DeviceTimers.Group?) {
            Log.d(tag, "Received GroupAdded event, groupConf: " + group)
            // Only a pure group list accepts new groups here; TYPE_MIX returns early.
            if (targetType != Target.Type.TYPE_GROUP)
                return
            if (network == null || net == null || network!!.selfId != net.selfId
                    || group == null)
                return
            runOnUi(Runnable {
                val target = Target(group)
                if (!targets.contains(target)) {
                    targets.add(target)
                    Log.d(tag, "It is not existed in this list, add it into list")
                    val rv = requireView().findViewById<RecyclerView>(R.id.rvDevice)
                    val adapter = rv.adapter
                    if (adapter is LetterIndexAdapter<*>) {
                        adapter.setData(targets)
                    }
                    requireView().findViewById<LinearLayout>(R.id.llAdd).visibility = View.GONE
                    requireView().findViewById<CoordinatorLayout>(R.id.coor).visibility = View.VISIBLE
                }
            })
        }

        // An updated group causes a refresh only if it is already in the list.
        override fun onGroupUpdated(net: GlobalNetwork?, group: DeviceTimers.Group?, index: Int) {
            if (targetType != Target.Type.TYPE_GROUP && targetType != Target.Type.TYPE_MIX)
                return
            if (network == null || net == null || network!!.selfId != net.selfId
                    || group == null)
                return
            runOnUi(Runnable {
                val target = Target(group)
                if (targets.contains(target)) {
                    throttle?.send(0)
                }
            })
        }

        // This follows the same steps as onGroupMapChanged.
        override fun onGroupMapRemoved(net: GlobalNetwork?, map: DeviceTimers.GroupMap?) {
            if (targetType != Target.Type.TYPE_GROUP && targetType != Target.Type.TYPE_MIX)
                return
            if (network == null || net == null || network!!.selfId != net.selfId)
                return
            throttle?.send(0)
        }
    }

    /**
     * This picks which events are handled and whether the category row is shown.
     */
    abstract val targetType: Target.Type

    /**
     * It runs on the background runnable started by reloadTargets, and the result is copied into
     * targets on the UI thread.
     */
    abstract fun loadTargets(): List<Target>

    override fun createContentView(inflater: LayoutInflater, root: ViewGroup?,
            savedInstanceState: Bundle?): LinearLayout {
        // The cast requires the root of frag_sim_targets to be a LinearLayout.
        val view = inflater.inflate(R.layout.frag_sim_targets, root, false)
        return view as LinearLayout
    }

    /**
     * This overload uses requireView, so it needs the content view already in place. It returns
     * rlTitle with its view tag set to true.
     */
    override fun createContentView(): ViewGroup {
            return requireView().findViewById<RelativeLayout>(R.id.rlTitle).apply {
                this.tag = true
            }
        }

    /**
     * Full-span positions take every column and all others take one. For example, with spanCount
     * 3, an item where isFullSpan is true gets 3 and fills a row, while three ordinary items share
     * a row.
     */
    class TargetSpanSizeLookup(private val adapter: GridTargetAdapter, private val spanCount: Int)
        : android.support.v7.widget.GridLayoutManager.SpanSizeLookup() {

        override fun getSpanSize(position: Int): Int {
            return if (adapter.isFullSpan(position)) {
                spanCount
            } else {
                1
            }
        }
    }

    /**
     * The order matters here: the network check, then the adapter and layout manager, the scroll
     * listener, the throttle, the side bar and search, and finally reloadTargets.
     */
    override fun onContentViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(R.id.ivBack).setOnClickListener {
            goBack()
        }
        requireView().findViewById<ImageView>(R.id.ivCenterAdd).setOnClickListener {
            startFragment(AddDeviceFragment::class.java)
        }

        if (network == null) {
            network = getNetwork()
        }
        // If no network is available, everything after this point stays unset. That is why later
        // code goes through throttle?. and the isInitialized check.
        if (network == null) {
            Log.e(tag, UiUtils.getString(R.string.error_code) + "1004")
            return
        }

        var lm: RecyclerView.LayoutManager
        // A home style of 1 gives a grid, and any other value gives a plain list.
        if (AppConfig.getHomeStyle() == 1) {
            val spanCount = AppConfig.getGridColumns()
            lm = GridLayoutManager(context, spanCount)
            val adapter = GridTargetAdapter(this, network!!, targets)
            requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter = adapter
            lm.setSpanSizeLookup(TargetSpanSizeLookup(adapter, spanCount))
            requireView().findViewById<RecyclerView>(R.id.rvDevice).addItemDecoration(
                    GridSpacingDecoration(2, spanCount))
        } else {
            lm = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter = ListTargetAdapter(
                    this, network!!, targets)
            requireView().findViewById<RecyclerView>(R.id.rvDevice).addItemDecoration(
                    UiUtils.createItemDecoration(context))
        }
        requireView().findViewById<RecyclerView>(R.id.rvDevice).layoutManager = lm

        // The cast needs both adapter types to be LetterIndexAdapter. Its entityList and the
        // update object are handed to ConnStatusUpdater, which returns the scroll listener that
        // scrollToTop uses.
        onScrollListener = ConnStatusUpdater.setRecyclerView(requireView().findViewById<RecyclerView>(R.id.rvDevice),
                (requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter as LetterIndexAdapter<*>).entityList,
                update)

        CoreData.getInstance().networkEventListeners.addListener(networkListener)

        val adapter = requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter
        // The throttle is created only once and can outlive a view. Its callback therefore looks
        // the adapter up in the current view each time instead of capturing one.
        if (throttle == null) {
            throttle = Util.DelayedSender<Any?>(object : Util.DelayedCallback() {
                // The callback reads neither delay nor msg, so every send ends in the same full
                // notifyDataSetChanged.
                override fun onSend(delay: Long, msg: Any?): Long {
                    runOnUi(Runnable {
                        // none once the view is gone (a tab out of sight), as the devices' reports go on
                        val ad = view?.findViewById<RecyclerView>(R.id.rvDevice)
                                ?.adapter
                        ad?.notifyDataSetChanged()
                    })
                    return 500L
                }
            })
        }
        // This appends "#" after the side bar's existing letters, using the current size as its
        // index.
        requireView().findViewById<SideBar>(R.id.side).addLetter("#", requireView().findViewById<SideBar>(R.id.side).letters.size)
        requireView().findViewById<SideBar>(R.id.side).setOnLetterChangeListener(object : SideBar.OnLetterChangeListener {
            override fun onLetterReleased() {
                requireView().findViewById<TextView>(R.id.tvLetter).visibility = View.GONE
            }

            // While dragging, the picked letter is shown in tvLetter and the list jumps so the
            // first row for that letter sits at the top. A position of -1 means no row matches,
            // and a toast says so.
            override fun onLetterChanged(letter: String) {
                requireView().findViewById<TextView>(R.id.tvLetter).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvLetter).text = letter
                val adapter = requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter
                if (adapter != null && adapter is LetterIndexAdapter<*>) {
                    val position = adapter.getPositionForLetter(letter)
                    if (position != -1) {
                        // This cast works for both branches because GridLayoutManager extends
                        // LinearLayoutManager.
                        val l = lm as android.support.v7.widget.LinearLayoutManager
                        l.scrollToPositionWithOffset(position, 0)
                        UiUtils.cancelToast()
                    } else {
                        UiUtils.showToast(getString(R.string.not_result_for_keyword, letter))
                    }
                }
            }
        })

        // A selection's index in this list is the position handed to onSearch.
        val selections = arrayListOf(FilterHelper.OPTION_ALL, FilterHelper.OPTION_LIGHT, FilterHelper.OPTION_RGB_LIGHT,
                FilterHelper.OPTION_WHITE_LIGHT, FilterHelper.OPTION_GROUP, FilterHelper.OPTION_SOCKET, FilterHelper.OPTION_CURTAIN,
                FilterHelper.OPTION_SENSOR, FilterHelper.OPTION_MICROWAVE, FilterHelper.OPTION_REMOTE, FilterHelper.OPTION_OTHER)
        // The spinner gets an empty adapter; the category options come from the SearchView
        // selections instead.
        requireView().findViewById<Spinner>(R.id.spinner).adapter = ArrayAdapter<String>(context, R.layout.spinner_text)
        requireView().findViewById<SearchView>(R.id.search).setSelections(selections)
        val listener = object : SearchView.SearchListener<Int> {
            // This matches the word case-insensitively against each name or pinyin, then narrows
            // the result by the selected option through FilterHelper. For example, "li" keeps
            // "Living Room", and an empty word keeps everything. The new list goes to the adapter
            // and leaves targets untouched.
            override fun onSearch(value: SearchView.SelectionItem<Int>?, position: Int, word: String) {
                var results: MutableList<Target> = ArrayList()
                for (t in targets) {
                    if (t.name().toLowerCase().contains(word.toLowerCase()) ||
                            t.getPinyin().toLowerCase().contains(word.toLowerCase())) {
                        results.add(t)
                    }
                }
                if (value != null)
                    results = FilterHelper.filter(results, value.value)
                val adapter = requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter
                if (adapter != null && adapter is LetterIndexAdapter<*>) {
                    adapter.setData(results)
                }
            }
        }
        requireView().findViewById<SearchView>(R.id.search).searchListener = listener
        // The search runs once with the current selection and text, so a preset filter is applied
        // straight away.
        val selection = requireView().findViewById<SearchView>(R.id.search).getSelection<Int>()
        if (selection != null) {
            val index = selections.indexOf(selection)
            listener.onSearch(selection, index, requireView().findViewById<EditText>(R.id.etWord).text.toString())
        }
        // The search key only hides the keyboard and consumes the action; the filtering itself
        // comes through the SearchView listener.
        requireView().findViewById<EditText>(R.id.etWord).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                UiUtils.hideKeyboard(requireView().findViewById<EditText>(R.id.etWord).windowToken)
                return@setOnEditorActionListener true
            }
            false
        }

        // The category row appears only for mixed and device lists.
        requireView().findViewById<LinearLayout>(R.id.llCategory).visibility = if (targetType == Target.Type.TYPE_MIX
                || targetType == Target.Type.TYPE_DEVICE) {
            View.VISIBLE
        } else {
            View.GONE
        }
        // This is called last, so the adapter and the throttle already exist when the loaded list
        // is applied.
        reloadTargets()
    }

    override fun onNetworkUpdated(network: GlobalNetwork, bleConnected: Boolean, linkChanged: Boolean,
            refresh: Boolean) {
        super.onNetworkUpdated(network, bleConnected, linkChanged, refresh)
        // The view can be absent when this runs, so both views are checked through view?. before
        // requireView is used.
        if (view?.findViewById<TextView>(R.id.tvBleState) != null &&
                view?.findViewById<TintImageView>(R.id.ivBleState) != null) {
            requireView().findViewById<TextView>(R.id.tvBleState).visibility = if (bleConnected)
                View.GONE else View.VISIBLE
            // The tint is turned off before the drawable is chosen, and the white icon set is used
            // when BaseFragment.useWhiteIcons() returns true.
            requireView().findViewById<TintImageView>(R.id.ivBleState).setTint(false)
            if (BaseFragment.useWhiteIcons()) {
                requireView().findViewById<TintImageView>(R.id.ivBleState).setImageResource(
                        if (bleConnected) R.drawable.ble_connected_white else R.drawable.ble_disconnected_white)
            } else {
                requireView().findViewById<TintImageView>(R.id.ivBleState).setImageResource(
                        if (bleConnected) R.drawable.ble_connected else R.drawable.ble_disconnected)
            }
        }
        // A connection change, link change or refresh triggers the status refresh only while
        // resumed.
        if ((bleConnected || linkChanged || refresh) && resumed) {
            scrollToTop()
        }
        if (bleConnected || linkChanged) {
            // This schedules the throttled adapter refresh after a connect or a link change.
            throttle?.send(618)
        }
    }

    override fun onFragmentStart() {
        super.onFragmentStart()
        started = true
        CoreData.getInstance().networkEventListeners.addListener(networkListener)
        // The scroll is posted with a 500 ms delay, and only if the data has arrived and no
        // automatic scroll has run since the last pause.
        if (resumed && dataReady && !autoScrolled) {
            runOnUiDelayed(Runnable {
                scrollToTop()
            }, 500)
        }
    }

    override fun onFragmentStop() {
        // Status updates stop and network events are ignored until onFragmentStart registers the
        // listener again.
        update.stop()
        CoreData.getInstance().networkEventListeners.removeListener(networkListener)
        super.onFragmentStop()
    }

    override fun onFragmentResume() {
        // This puts the full targets list back into the adapter, replacing any filtered result.
        super.onFragmentResume()
        (view?.findViewById<RecyclerView>(R.id.rvDevice)?.adapter as? LetterIndexAdapter<*>)?.setData(
                targets)
        resumed = true
        if (dataReady && started && !autoScrolled) {
            runOnUiDelayed(Runnable {
                scrollToTop()
            }, 500)
        }
    }

    override fun onFragmentPause() {
        super.onFragmentPause()
        // Clearing this lets the next start or resume run the automatic refresh again.
        autoScrolled = false
        resumed = false
        update.stop()
    }

    private fun reloadTargets() {
        // loadTargets runs in the background, and its result is applied on the UI thread.
        runInBackground(Runnable {
            val list = loadTargets()
            runOnUi(Runnable {
                if (view == null) return@Runnable   // the page is gone by the time the load is done
                targets.clear()
                targets.addAll(list)
                // The adapter gets the shared list through setData, and notifyDataSetChanged is
                // called after it whatever the adapter type.
                if (requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter is LetterIndexAdapter<*>) {
                    (requireView().findViewById<RecyclerView>(R.id.rvDevice).adapter as LetterIndexAdapter<*>).setData(targets)
                }
                (requireView().findViewById<RecyclerView>(R.id.rvDevice)?.adapter)?.notifyDataSetChanged()
                // An empty load shows the llAdd placeholder and hides the list, while a non-empty
                // one does the reverse.
                if (list.isEmpty()) {
                    requireView().findViewById<LinearLayout>(R.id.llAdd).visibility = View.VISIBLE
                    requireView().findViewById<CoordinatorLayout>(R.id.coor).visibility = View.GONE
                } else {
                    requireView().findViewById<LinearLayout>(R.id.llAdd).visibility = View.GONE
                    requireView().findViewById<CoordinatorLayout>(R.id.coor).visibility = View.VISIBLE
                }
                // After a load, the delayed scroll needs only resumed and started, whatever
                // autoScrolled is.
                dataReady = true
                if (resumed && started) {
                    runOnUiDelayed(Runnable {
                        scrollToTop()
                    }, 500)
                }
            })
        })
    }

    // Feeds an idle scroll state to the listener so the visible items refresh their connection status
    private fun scrollToTop() {
        // The listener is missing when onContentViewCreated returned early for lack of a network.
        if (!::onScrollListener.isInitialized) return
        // This is set before the call, so onFragmentStart and onFragmentResume will not post
        // another scroll until the next pause.
        autoScrolled = true
        // The 0 passed here is RecyclerView.SCROLL_STATE_IDLE. It is given to the listener that
        // ConnStatusUpdater.setRecyclerView returned, so this runs the same refresh as a real
        // scroll that comes to rest.
        // The delayed call can come after the page's view is gone (tab left, activity closed)
        onScrollListener.onScrollStateChanged(view?.findViewById<RecyclerView>(R.id.rvDevice) ?: return, 0)
    }
}
