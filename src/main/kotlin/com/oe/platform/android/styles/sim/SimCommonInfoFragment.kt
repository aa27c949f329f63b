/*
 * Shows an info page for one device or group, chosen by the "shortId" and "isGroup" fragment
 * arguments, as a single RecyclerView list. onViewCreated resolves the target on the network,
 * installs InfoAdapter and calls reloadInfo. reloadInfo builds a flat row list on a background
 * thread, in three parts: device tags, joined rooms and groups, then linked sensors, devices and
 * groups, and scenes. It then swaps that list into infoItems on the UI thread. The network
 * listener triggers the same reload whenever this device or group changes, and onRelease
 * unregisters it.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.TagInfo
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.adapters.DeviceHolder
import com.oe.platform.android.styles.sim.adapters.TagInfoHolder
import com.oe.platform.android.styles.sim.adapters.TargetBinder
import com.oe.platform.android.styles.sim.adapters.TargetHolder
import com.oe.platform.android.util.UiUtils
import android.support.v7.widget.LinearLayoutManager
import com.ws.up.frame.CoreData
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.DeviceTimers.Device
import com.ws.up.frame.network.DeviceTimers.Group
import com.ws.up.frame.network.DeviceTimers.DeviceCatalog.SensorType
import com.ws.up.frame.network.NetworkListenerAdapter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Comparator
import java.util.Locale

class SimCommonInfoFragment : BaseFragment() {

    private val logTag: String = SimCommonInfoFragment::class.java.simpleName
    /**
     * Short id of the shown device or group, read from arguments; it stays 0 when the argument is
     * absent.
     */
    private var shortId = 0
    private var isGroup = false
    /**
     * Network-wide id resolved from shortId; reloadInfo does nothing while this is null.
     */
    private var uniId: UniId? = null
    private var sensorInfo: Device? = null
    private var groupInfo: Group? = null
    /**
     * Row markers stored as Int items in infoItems. They are separate from InfoAdapter's own
     * view-type numbers; getItemViewType translates one into the other.
     */
    private val deviceTagsHeaderType = 0
    private val joinedBigHeaderType = 1
    private val associatedBigHeaderType = 2
    private val joinedGroupsHeaderType = 3
    private val linkHeaderType = 4
    private val sensorsHeaderType = 5
    private val scenesHeaderType = 6
    private val targetsHeaderType = 7
    private val dividerType = 8
    // Rows: Int section/divider markers, Target and TagInfo entries, or a plain Any as spacer
    private val infoItems = ArrayList<Any>()
    /**
     * Set once when the fragment is created and shown in the device-data header, so it is not
     * refreshed by later reloads.
     */
    private var updateTime: Long = System.currentTimeMillis()
    private val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault())

    /**
     * Looks the list up on every access, so it may only be used while the fragment has a view.
     */
    private val recycler get() = requireView().findViewById<RecyclerView>(R.id.recycler)!!

    override fun hasMenu(): Boolean = false

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): LinearLayout
            = inflater.inflate(R.layout.frag_sim_common_info, parent, false) as LinearLayout

    override fun showsTitle(): Boolean = true

    /**
     * Unregisters the listener added in onViewCreated so change events stop calling reloadInfo
     * after release.
     */
    override fun onRelease() {
        super.onRelease()
        CoreData.getInstance().networkEventListeners.removeListener(networkListener)
    }

    /**
     * Everything after the null check depends on a network. Without one an error is logged, and no
     * adapter, reload or listener is set up.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments bundle, the current values (0 and false) are kept.
        shortId = arguments?.getInt("shortId", 0) ?: shortId
        isGroup = arguments?.getBoolean("isGroup") ?: isGroup
        if (network == null) {
            network = getNetwork()
        }
        if (network == null) {
            Log.e(logTag, UiUtils.getString(R.string.error_code) + 1004)
        } else {
            uniId = network!!.getUniIdByShortId(shortId)
            // Only one of groupInfo and sensorInfo is filled. addLinkedTargets and
            // addJoinedTargets choose their sections by which one is set and by whether the device
            // is a sensor.
            if (isGroup) groupInfo = network!!.findGroup(shortId) else sensorInfo = network!!.findDevice(shortId)

            recycler.adapter = InfoAdapter()
            recycler.layoutManager = LinearLayoutManager(context)
            reloadInfo()

            // The listener is added after the first reload has been scheduled, and only when a
            // network exists, matching the removal in onRelease.
            CoreData.getInstance().networkEventListeners.addListener(networkListener)
        }
    }

    /**
     * Ignores events from any other network (compared by selfId) and for any other device or
     * group, and reloads the whole page otherwise.
     */
    private val networkListener = object : NetworkListenerAdapter() {
        override fun onDeviceChanged(network: GlobalNetwork?, device: Device?, index: Int) {
            super.onDeviceChanged(network, device, index)
            // A device and a group can share a short id across networks, so the network is checked
            // before the short id.
            if (network == null || this@SimCommonInfoFragment.network == null || network.selfId != this@SimCommonInfoFragment.network!!.selfId) return
            if (device == null || device.shortId != shortId) return
            reloadInfo()
        }

        override fun onGroupChanged(network: GlobalNetwork?, group: Group?, index: Int) {
            super.onGroupChanged(network, group, index)
            if (network == null || this@SimCommonInfoFragment.network == null || network.selfId != this@SimCommonInfoFragment.network!!.selfId) return
            if (group == null || group.shortId != shortId) return
            reloadInfo()
        }
    }

    /**
     * Builds into a local list off the UI thread and replaces infoItems only inside runOnUi. The
     * adapter reads infoItems during layout, so the list it sees is never half-built.
     */
    private fun reloadInfo() {
        if (uniId == null) return
        if (network == null) network = getNetwork()
        if (network == null) {
            Log.e(logTag, UiUtils.getString(R.string.error_code) + 1004)
        } else {
            runInBackground(Runnable {
                val items = ArrayList<Any>()
                // The call order fixes the section order on screen: tags first, then joined, then
                // links.
                addDeviceTags(items)
                addJoinedTargets(items)
                addLinkedTargets(items)
                runOnUi(Runnable {
                    infoItems.clear()
                    infoItems.addAll(items)
                    recycler.adapter!!.notifyDataSetChanged()
                    Log.d(logTag, "Info page data: $infoItems")
                })
            })
        }
    }

    /**
     * Appends the "associated" section. It adds nothing at all when there are no sensors, targets
     * or scenes, and unlike the other sections it ends without a spacer row.
     */
    private fun addLinkedTargets(list: ArrayList<Any>) {
        var hasSensors = false
        var hasTargets = false
        val sensorTargets = ArrayList<Target>()
        val targetsTargets = ArrayList<Target>()
        // Groups and non-sensor devices list the sensors linked to them. Link items whose device
        // is not a sensor, or cannot be found, are skipped, and repeated sensors are dropped by
        // Target equality.
        if (isGroup || (sensorInfo != null && !SensorType.isSensor(sensorInfo!!.networkIndex))) {
            val linkItems = network!!.listLinkItems(uniId!!)
            if (linkItems != null && linkItems.isNotEmpty()) {
                linkItems.forEach {
                    val device = network!!.getDeviceOrSelf(it.devId)
                    if (device != null && SensorType.isSensor(device.networkIndex)) {
                        val target = Target(device)
                        if (!sensorTargets.contains(target)) sensorTargets.add(target)
                    }
                }
            }
            hasSensors = !sensorTargets.isEmpty()
        } else if (sensorInfo != null) {
            val slots = network!!.getDevGroupMaps(uniId!!)
            // The flag comes from whether any map entries exist, before the lookups above have
            // run.
            hasTargets = slots != null && slots.isNotEmpty()
            if (hasTargets) {
                slots.forEach {
                    val g = network!!.findGroup(it.shortId)
                    if (g != null) {
                        val target = Target(g)
                        if (!targetsTargets.contains(target)) targetsTargets.add(target)
                    } else {
                        val c = network!!.findDevice(it.shortId)
                        if (c != null) {
                            val target = Target(c)
                            if (!targetsTargets.contains(target)) targetsTargets.add(target)
                        }
                    }
                }
            }
        }

        // Scenes are collected for every kind of target. Scene ids that do not resolve are
        // skipped.
        val sceneItems = network!!.listTargetSceneItems(uniId!!)
        val hasScenes = sceneItems != null && sceneItems.isNotEmpty()
        val sceneTargets = ArrayList<Target>()
        if (hasScenes) {
            sceneItems.forEach {
                val scene = network!!.getScene(it.sceneId)
                if (scene != null) {
                    val target = Target(scene)
                    if (!sceneTargets.contains(target)) sceneTargets.add(target)
                }
            }
        }

        val hasLinks = !sceneTargets.isEmpty()
        // The big header and its divider go out only if at least one subsection follows.
        if (hasSensors || hasTargets || hasLinks) {
            list.add(linkHeaderType)
            list.add(dividerType)
        } else {
            return
        }

        if (hasSensors) {
            list.add(sensorsHeaderType)
            var next = 0
            sensorTargets.forEach {
                list.add(it)
                // Counting before the check puts a divider between entries but not after the last;
                // with 3 sensors, next runs 1, 2, 3 and dividers follow only the first two.
                next++
                if (next != sensorTargets.size) list.add(dividerType)
            }
            Log.d(logTag, "Target associate with sensors: $sensorTargets")
        }

        if (hasTargets) {
            list.add(targetsHeaderType)
            var next = 0
            targetsTargets.forEach {
                list.add(it)
                next++
                if (next != targetsTargets.size) list.add(dividerType)
            }
            Log.d(logTag, "Target associate with targets: $targetsTargets")
        }

        if (hasLinks) {
            Log.d(logTag, "Target associate with scenes: $sceneTargets")
            list.add(scenesHeaderType)
            var next = 0
            sceneTargets.forEach {
                list.add(it)
                next++
                if (next != sceneTargets.size) list.add(dividerType)
            }
        }
    }

    /**
     * Appends the "joined" section: rooms (tags) from tag relations, and, for a non-sensor device
     * only, the groups it belongs to. Nothing is added, not even the spacer, when both lists are
     * empty.
     */
    private fun addJoinedTargets(list: ArrayList<Any>) {
        val joinedTags = ArrayList<Target>()
        val tagRelations = network!!.listTagRelations(uniId!!)
        if (tagRelations != null && tagRelations.isNotEmpty()) {
            for (tagRelation in tagRelations) {
                val tag = network!!.getTag(tagRelation.tagId)
                if (tag != null) {
                    val target = Target(tag)
                    if (!joinedTags.contains(target)) joinedTags.add(target)
                }
            }
        }

        val hasJoinedTags = !joinedTags.isEmpty()
        val joinedGroups = ArrayList<Target>()
        // Groups and sensor devices never get a joined-groups subsection.
        if (!isGroup && sensorInfo != null && !SensorType.isSensor(sensorInfo!!.networkIndex)) {
            val slots = network!!.getDevGroupMaps(uniId!!)
            if (slots != null && slots.isNotEmpty()) {
                slots.forEach {
                    val g = network!!.findGroup(it.shortId)
                    if (g != null) {
                        val target = Target(g)
                        if (!joinedGroups.contains(target)) joinedGroups.add(target)
                    }
                }
            }
        }

        val hasJoinedGroups = !joinedGroups.isEmpty()
        // The big header and its divider appear only when a subsection follows.
        if (hasJoinedTags || hasJoinedGroups) {
            list.add(joinedBigHeaderType)
            list.add(dividerType)
        } else {
            return
        }

        if (hasJoinedTags) {
            list.add(associatedBigHeaderType)
            var next = 0
            joinedTags.forEach {
                list.add(it)
                // Post-increment compares the old index with size - 1; for 2 rooms the checks are
                // 0 != 1 (divider) and 1 != 1 (none), so no divider follows the last entry.
                if (next++ != joinedTags.size - 1) list.add(dividerType)
            }
            Log.d(logTag, "Target joined rooms: $joinedTags")
        }

        if (hasJoinedGroups) {
            list.add(joinedGroupsHeaderType)
            var next = 0
            joinedGroups.forEach {
                list.add(it)
                if (next++ != joinedGroups.size - 1) list.add(dividerType)
            }
            Log.d(logTag, "Target joined groups: $joinedGroups")
        }

        // The plain object becomes a spacer row closing the section.
        list.add(Any())
    }

    /**
     * Adds the device's tag values taken from its last status frame. Groups, unknown devices, a
     * missing status and an empty frame all add nothing.
     */
    private fun addDeviceTags(list: ArrayList<Any>) {
        if (isGroup) return

        val device = network!!.getDeviceByShortId(shortId)
        val lastCmd = device?.status
        Log.d(logTag, "Device tags: $lastCmd")
        // Logged before the check, so a null status also shows in the log.
        if (lastCmd == null || lastCmd.frame.fields.isEmpty()) return

        val tags = ArrayList<TagInfo>()
        lastCmd.frame.fields.entries.forEach { each ->
            if (TagInfo.valid(each.key)) {
                tags.add(TagInfo.getTagInfo(each.value))
            }
        }

        // Sorted by each TagInfo's tag value. Here the divider comes before each row rather than
        // between rows, so 2 tags give: header, divider, tagA, divider, tagB, spacer.
        if (tags.size > 1) tags.sortWith(TagInfoComparator())
        if (tags.isNotEmpty()) {
            list.add(deviceTagsHeaderType)
            tags.forEach {
                list.add(dividerType)
                list.add(it)
            }
            list.add(Any())
        }
    }

    /**
     * Maps each infoItems entry to one of six view types, builds the matching holder and binds
     * headers, targets and tag rows. Divider and spacer rows get no binding.
     */
    inner class InfoAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val bigHeaderType = 0
        private val headerType = 1
        private val tagType = 2
        private val targetType = 3
        private val spacerType = 4
        /**
         * Shadows the fragment's dividerType (8); inside this class the name means view type 5.
         * The fragment's marker is reached with an explicit this@ qualifier.
         */
        private val dividerType = 5

        /**
         * Markers use their own value, targets a hash-based id, and any other row its position, so
         * two rows with the same marker share an id.
         */
        override fun getItemId(position: Int): Long {
            val item = infoItems[position]
            return when (item) {
                is Int -> item.toLong()
                is Target -> item.longHashCode(item.hashCode().toLong())
                else -> position.toLong()
            }
        }

        override fun getItemCount(): Int = infoItems.size

        /**
         * Item is Any, so the comparisons against the fragment's Int markers use equality, and an
         * Int matches only its exact marker. Anything unmatched, including the plain spacer
         * object, becomes spacerType.
         */
        override fun getItemViewType(position: Int): Int {
            val item = infoItems[position]
            return when {
                item == deviceTagsHeaderType || item == joinedBigHeaderType || item == linkHeaderType -> bigHeaderType
                item == associatedBigHeaderType || item == joinedGroupsHeaderType || item == sensorsHeaderType || item == scenesHeaderType || item == targetsHeaderType -> headerType
                // Must come before the type checks, because a divider item is an Int marker and
                // not a Target or TagInfo.
                item == this@SimCommonInfoFragment.dividerType -> dividerType
                item is Target -> targetType
                item is TagInfo -> tagType
                else -> spacerType
            }
        }

        /**
         * Header, tag and target rows are inflated from layouts; dividers and spacers are plain
         * Views built in code.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val viewHolder: RecyclerView.ViewHolder
            when (viewType) {
                bigHeaderType -> {
                    val view = layoutInflater.inflate(R.layout.big_header_info, parent, false)
                    viewHolder = BigHeaderHolder(view)
                }
                headerType -> {
                    val view = layoutInflater.inflate(R.layout.header_info, parent, false)
                    viewHolder = HeaderHolder(view)
                }
                tagType -> {
                    val view = layoutInflater.inflate(TagInfoHolder.layoutRes(), parent, false)
                    viewHolder = TagInfoHolder(view)
                }
                targetType -> {
                    val view =
                        layoutInflater.inflate(R.layout.item_common_target_l, parent, false)
                    viewHolder = TargetHolder(view)
                }
                dividerType -> {
                    val view = View(context)
                    // Full width, 1 pixel high, indented 16dp from the left.
                    val params = RecyclerView.LayoutParams(-1, 1)
                    params.leftMargin = UiUtils.dp2px(16f)
                    view.setBackgroundColor(UiUtils.getColor(R.color.simplicityLineColor))
                    view.layoutParams = params
                    viewHolder = DividerHolder(view)
                }
                else -> {
                    val view = View(context)
                    // Full width, 12dp high, in the background colour, to separate sections.
                    val params = ViewGroup.LayoutParams(-1, UiUtils.dp2px(12f))
                    view.setBackgroundColor(UiUtils.getColor(R.color.simplicityBackground))
                    view.layoutParams = params
                    viewHolder = SpacerHolder(view)
                }
            }
            return viewHolder
        }

        /**
         * Int items are passed to bindHeader whatever their value; divider markers match none of
         * its branches, so they are left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = infoItems[position]
            when (item) {
                is Int -> bindHeader(item, holder)
                is Target -> {
                    // The same holder is cast twice, so the targetType holder has to be a
                    // DeviceHolder as well as a TargetHolder. Common binding runs first, then the
                    // target-specific binding.
                    TargetBinder.bindCommon(this@SimCommonInfoFragment, network, item, holder as com.oe.platform.android.styles.sim.adapters.DeviceHolder)
                    TargetBinder.bindTarget(this@SimCommonInfoFragment, network, item, holder as TargetHolder, true)
                }
                is TagInfo -> {
                    TargetBinder.bindTagInfo(holder as TagInfoHolder, item)
                }
            }
        }

        /**
         * The holder casts rely on getItemViewType having sent big-header markers to
         * BigHeaderHolder and the other headers to HeaderHolder.
         */
        private fun bindHeader(type: Int, holder: RecyclerView.ViewHolder) {
            when (type) {
                deviceTagsHeaderType -> {
                    val simpleHolder = holder as BigHeaderHolder
                    simpleHolder.iconView.setImageResource(R.drawable.icon_info_tag)
                    simpleHolder.titleView.setText(R.string.device_data)
                    // Only the device-data header shows the update time and makes its time view
                    // visible; the other big headers hide it, since holders are reused.
                    simpleHolder.utcView.text = UiUtils.getString(R.string.last_update, dateFormat.format(updateTime))
                    simpleHolder.utcView.visibility = View.VISIBLE
                }
                // One branch serves both big headers, and the icon and title are chosen by type.
                joinedBigHeaderType, linkHeaderType -> {
                    val simpleHolder = holder as BigHeaderHolder
                    simpleHolder.iconView.setImageResource(if (type == joinedBigHeaderType) R.drawable.icon_info_join else R.drawable.icon_info_link)
                    simpleHolder.titleView.setText(if (type == joinedBigHeaderType) R.string.joined else R.string.associated)
                    simpleHolder.utcView.visibility = View.GONE
                }
                associatedBigHeaderType, joinedGroupsHeaderType, sensorsHeaderType, scenesHeaderType, targetsHeaderType -> {
                    val simpleHolder = holder as HeaderHolder
                    // Any marker not matched above falls through to the scene label.
                    simpleHolder.textView.setText(when {
                        type == associatedBigHeaderType -> R.string.joined_rooms
                        type == joinedGroupsHeaderType -> R.string.joined_groups
                        type == sensorsHeaderType -> R.string.associated_sensor
                        type == targetsHeaderType -> R.string.associated_device_and_group
                        else -> R.string.associated_scene
                    })
                }
            }
        }
    }

    /**
     * Holds the icon, title and time views of a big section header.
     */
    inner class BigHeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iconView: ImageView = itemView.findViewById(R.id.ivIcon)
        val titleView: TextView = itemView.findViewById(R.id.tvTitle)
        val utcView: TextView = itemView.findViewById(R.id.tvUtc)
    }

    inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The inflated header layout must have a TextView as its root, or this cast fails.
         */
        val textView: TextView = itemView as TextView
    }

    inner class DividerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class SpacerHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Unchecked casts mean it may only be given TagInfo values. compareValues places null tag
     * values before non-null ones.
     */
    private class TagInfoComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int = compareValues(
            ((o1 as TagInfo).tag?.tag),
            ((o2 as TagInfo).tag?.tag)
        )
    }
}
