/*
 * Shows a room's current members and its candidate targets in one lettered, searchable list, and
 * lets the user move targets between the two. Subclasses supply both lists, the filter options and
 * the add and remove network requests. bind wires the views, the side-bar letter index, the search
 * box and the two tabs, then refreshList loads both lists on a background thread and posts them
 * back. The showingMembers flag picks which list the shared TargetAdapter shows and whether rows
 * offer add or delete. A row click records its target in pendingIds until the request callback,
 * posted to the UI thread through the fragment, moves the target to the other list.
 */
package com.oe.platform.android.styles.sim.room

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.ui.icon.DeviceIconBinder
import com.oe.platform.android.base.BaseFragment
import com.oe.platform.android.entity.Target
import com.oe.platform.android.styles.sim.TextViewHolder
import com.oe.platform.android.util.FilterHelper
import com.oe.platform.android.util.NetworkDialogs
import com.oe.platform.android.util.ThemeColors
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import android.support.v7.widget.LinearLayoutManager
import com.peldebex.widget.SearchView
import com.peldebex.widget.recycler.IndexItem
import com.peldebex.widget.recycler.LetterIndexAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.AsyncTaskQueue
import com.ws.up.frame.UniId
import com.ws.up.frame.network.GlobalNetwork
import com.ws.up.frame.network.NetTrans
import com.ws.up.frame.network.DeviceTimers
import java.lang.ref.WeakReference

/**
 * 成员选择器
 */
abstract class MemberSelector(
        frag: BaseFragment, private val rootView: View) {

    /**
     * Resolved once at construction, so the fragment must already be attached or the !! throws.
     */
    private val activity: FragmentActivity = frag.activity!!
    /**
     * Held weakly, so post and postDelayed silently drop their work once the fragment has been
     * collected.
     */
    private val fragmentRef = WeakReference(frag)

    private val candidates = ArrayList<Target>()
    private val members = ArrayList<Target>()
    /**
     * True while the members tab is active; it selects both the displayed list and which action
     * icon each row shows.
     */
    private var showingMembers = true
    /**
     * Ids with an add or remove request in flight. A click adds the id and the posted callback
     * removes it; while it is present the row shows only its progress bar.
     */
    private val pendingIds = HashSet<UniId>()

    private val memberLayout = rootView.findViewById<RelativeLayout>(R.id.rlMember)
    private val memberCountText = rootView.findViewById<TextView>(R.id.tvMemberCount)
    private val memberIndicator = rootView.findViewById<View>(R.id.memberIndicator)
    private val candidateLayout = rootView.findViewById<RelativeLayout>(R.id.rlCandidate)
    private val candidateCountText = rootView.findViewById<TextView>(R.id.tvCandidateCount)
    private val candidateIndicator = rootView.findViewById<View>(R.id.candidateIndicator)
    private val spinner = rootView.findViewById<Spinner>(R.id.spinner)
    private val recyclerView = rootView.findViewById<RecyclerView>(R.id.rvTarget)
    private val searchView = rootView.findViewById<SearchView>(R.id.search)
    private val searchInput = rootView.findViewById<EditText>(R.id.etWord)
    private val sideBar = rootView.findViewById<SideBar>(R.id.side)
    private val letterHint = rootView.findViewById<TextView>(R.id.tvLetter)

    /**
     * Must run before any list is shown, because it installs the adapter that refreshList, the tab
     * listeners and the search listener all look up.
     */
    fun bind(currNet: GlobalNetwork, uniId: UniId) {
        // A do-nothing listener makes the root view consume taps so they do not reach views
        // underneath it.
        rootView.setOnClickListener(NoOpClickListener)//阻止点击穿透

        memberIndicator.setBackgroundColor(ThemeColors.getThemeColor())
        candidateIndicator.setBackgroundColor(ThemeColors.getThemeColor())

        // The adapter starts with the members list, matching the initial value of showingMembers.
        recyclerView.adapter = TargetAdapter(currNet, uniId, members)

        val layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        // Appends "#" after the existing side-bar letters.
        sideBar.addLetter("#", sideBar.letters.size)
        sideBar.setOnLetterChangeListener(object : SideBar.OnLetterChangeListener {
            override fun onLetterReleased() {
                letterHint.visibility = View.GONE
            }

            override fun onLetterChanged(s: String) {
                letterHint.visibility = View.VISIBLE
                letterHint.text = s
                val adapter = recyclerView.adapter as? LetterIndexAdapter<*>
                if (adapter == null) {
                    //nothing
                } else {
                    // A result of -1 means the list has no section for that letter, so a not-found
                    // toast replaces the scroll.
                    val pos = adapter.getPositionForLetter(s)
                    if (pos != -1) {
                        layoutManager.scrollToPositionWithOffset(pos, 0)
                        UiUtils.cancelToast()
                    } else {
                        UiUtils.showToast(UiUtils.getString(R.string.not_result_for_keyword, s))
                    }
                }
            }

        })

        // The same options feed the search view's selections and the index lookup for the first
        // search below.
        val filterOptions = loadFilterOptions()
        //设置spinner
        spinner.adapter = ArrayAdapter<String>(activity, R.layout.spinner_text)
        searchView.setSelections(filterOptions)
        val searchListener: SearchView.SearchListener<Int> = object : SearchView.SearchListener<Int> {
            override fun onSearch(selectedItem: SearchView.SelectionItem<Int>?, index: Int, word: String) {
                // Filters whichever list is active. Name or pinyin must contain the word, ignoring
                // case; for example "BED" becomes "bed" and matches a target named "Bedroom".
                val sourceData = if (showingMembers) members else candidates
                var filterList: MutableList<Target> = ArrayList()
                for (r in sourceData) {
                    if (r.name().toLowerCase().contains(word.toLowerCase()) ||
                            r.pinyin.toLowerCase().contains(word.toLowerCase())) {
                        filterList.add(r)
                    }
                }
                // The text matches are then narrowed by FilterHelper, using the selected option's
                // Int value.
                if (selectedItem != null) filterList = FilterHelper.filter(filterList, selectedItem.value)
                (recyclerView.adapter as? LetterIndexAdapter<*>)?.setData(filterList)

            }
        }
        searchView.searchListener = searchListener
        // Applies the current selection and text once, right after the listener is installed.
        searchView.getSelection<Int>()?.let {
            searchListener.onSearch(it, filterOptions.indexOf(it), searchInput.text.toString())
        }
        // The search key only hides the keyboard and returns true to consume the action; filtering
        // itself runs through the search view's listener.
        searchInput.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    UiUtils.hideKeyboard(searchInput.windowToken)
                    return true
                }
                return false

            }
        })
        // Switching tabs swaps the list and indicators, then re-runs the current search so the new
        // list is filtered the same way.
        memberLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showingMembers = true
                (recyclerView.adapter as? LetterIndexAdapter<*>)?.run {
                    setData(members)
                    memberIndicator.visibility = View.VISIBLE
                    candidateIndicator.visibility = View.GONE
                    searchListener.onSearch(searchView.getSelection(), spinner.selectedItemPosition, searchInput.text.toString())
                }

            }
        })

        candidateLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showingMembers = false
                (recyclerView.adapter as? LetterIndexAdapter<*>)?.run {
                    setData(candidates)
                    memberIndicator.visibility = View.GONE
                    candidateIndicator.visibility = View.VISIBLE
                    searchListener.onSearch(searchView.getSelection(), spinner.selectedItemPosition, searchInput.text.toString())
                }


            }
        })
        // Fills both lists asynchronously once every listener is in place.
        refreshList()
    }

    /**
     * Called on a background thread from refreshList, so implementations must not touch views.
     */
    abstract fun loadMembers(): kotlin.collections.List<Target>

    abstract fun loadCandidates(): kotlin.collections.List<Target>

    abstract fun loadFilterOptions(): kotlin.collections.List<SearchView.SelectionItem<Int>>

    /**
     * Builds the request that removes targetId from the room roomId. This class sets its callback
     * and sends it.
     */
    abstract fun removeMemberRequest(roomId: UniId, targetId: UniId): NetTrans

    abstract fun addMemberRequest(roomId: UniId, targetId: UniId): NetTrans

    /**
     * Runs r on the UI thread through the fragment. Nothing runs if the fragment is gone.
     */
    private fun post(r: Runnable) {
        fragmentRef.get()?.runOnUi(r)
    }

    private fun postDelayed(r: Runnable, delay: Long) {
        fragmentRef.get()?.runOnUiDelayed(r, delay)
    }

    /**
     * 开线程刷新
     */
    private fun refreshList() {
        // Both loads run off the UI thread. The lists are replaced only inside the posted block,
        // so the UI thread is the only one that mutates them.
        UiUtils.runInBackground(Runnable {
            val members = loadMembers()
            val candidates = loadCandidates()
            post(Runnable {
                // Clears and refills the existing list objects rather than assigning new ones,
                // because the handlers and the adapter keep reading these same instances.
                this@MemberSelector.members.clear()
                this@MemberSelector.candidates.clear()
                this@MemberSelector.members.addAll(members)
                this@MemberSelector.candidates.addAll(candidates)
                updateCounts()
                //set List
                (recyclerView.adapter as? LetterIndexAdapter<*>)?.setData(if (showingMembers) this@MemberSelector.members else this@MemberSelector.candidates)
            })
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateCounts() {
        // Shows each count in parentheses, for example three members become "(3)".
        memberCountText.text = "(${members.size})"
        candidateCountText.text = "(${candidates.size})"
    }

    private inner class TargetAdapter(
            private val network: GlobalNetwork,
            private val uniId: UniId,
            targets: java.util.ArrayList<Target>)
        : LetterIndexAdapter<RecyclerView.ViewHolder>(targets) {

        /**
         * Letter rows take their id from the entry's hash, target rows from longHashCode seeded
         * with the position, and any other item falls back to its position.
         */
        override fun getItemId(position: Int): Long {
            val item = items[position]
            return if (item is LetterIndexAdapter.LetterEntry) {
                items[position].hashCode().toLong()
            } else if (item is Target) {
                (items[position] as Target).longHashCode(position.toLong())
            } else {
                position.toLong()
            }
        }

        override fun bindLetter(holder: RecyclerView.ViewHolder, entity: LetterIndexAdapter.LetterEntry, position: Int) {
            //set letter
            (holder as TextViewHolder).textView.text = entity.letter.toUpperCase()
        }


        /**
         * Only devices and groups are drawn. Any other subject returns early and leaves the
         * holder's previous contents in place.
         */
        override fun bindTarget(holder: RecyclerView.ViewHolder, entity: IndexItem, position: Int) {
            val editRoomHolder = holder as EditRoomHolder
            val item = entity as Target
            //subject only can be device or room
            val name: String
            val id: UniId
            if (item.isDevice()) {
                val device = item.subject as DeviceTimers.Device
                name = device.name
                DeviceIconBinder.bindIcon(device, editRoomHolder.icon)
                id = device.devId
            } else if (item.isGroup()) {
                val room = item.subject as DeviceTimers.Group
                name = room.name
                DeviceIconBinder.bindIcon(room, editRoomHolder.icon)
                id = room.groupId
            } else {
                return
            }

            // While a request is pending only the spinner shows. Otherwise the members tab shows
            // delete and the candidates tab shows add; for example showingMembers true with
            // nothing pending shows delete and hides add.
            val executing = pendingIds.contains(id)
            editRoomHolder.progressBar.visibility = if (executing) View.VISIBLE else View.GONE
            editRoomHolder.addIcon.visibility = if (!showingMembers && !executing) View.VISIBLE else View.GONE
            editRoomHolder.deleteIcon.visibility = if (showingMembers && !executing) View.VISIBLE else View.GONE
            editRoomHolder.nameText.text = name

            // The listener is null off the members tab, so a recycled row cannot keep a stale
            // delete handler.
            editRoomHolder.deleteIcon.setOnClickListener(if (showingMembers) object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Removal goes ahead only when NetworkDialogs.ensureAdmin(true) returns true;
                    // otherwise nothing changes.
                    if (NetworkDialogs.ensureAdmin(true)) {
                        pendingIds.add(id)
                        editRoomHolder.progressBar.visibility = View.VISIBLE
                        v.visibility = View.GONE
                        // uniId is the room passed to bind, and id is the row's device or group
                        // id.
                        val netTrans = removeMemberRequest(uniId, id)
                        netTrans.setCallback(object : AsyncTaskQueue.ErrorListener<NetTrans> {
                            override fun onError(trans: NetTrans?, resultCode: Int, message: String?) {
                                // Code 0 maps to a success message and 1 to timeout. Every other
                                // code shows the unknown-error text with the code appended, for
                                // example 5 gives "…:5".
                                val resId = when (resultCode) {
                                    0 -> R.string.operate_success
                                    1 -> R.string.timeout
                                    2 -> 0
                                    else -> 0
                                }
                                if (resId == 0) {
                                    UiUtils.showToast(UiUtils.getString(R.string.unknown_error) + ":" + resultCode)
                                } else {
                                    UiUtils.showToast(resId, false)
                                }

                                // State changes are posted to the UI thread. On success the item
                                // moves from members to candidates and the list is reset to the
                                // active tab. On failure the delete icon returns and the spinner
                                // hides.
                                post(Runnable {
                                    pendingIds.remove(id)
                                    if (resultCode == 0) {
                                        members.remove(item)
                                        candidates.add(item)
                                        updateCounts()
                                        this@TargetAdapter.setData(if (showingMembers) members else candidates)
                                    } else {
                                        editRoomHolder.deleteIcon.visibility = View.VISIBLE
                                        editRoomHolder.progressBar.visibility = View.GONE
                                    }
                                })

                            }
                        })
                        NetworkDialogs.sendRequest(netTrans)
                    }
                }
            } else {
                null
            })

            // Mirror of the delete handler: set only on the candidates tab, and on success it
            // moves the item from candidates to members.
            editRoomHolder.addIcon.setOnClickListener(if (!showingMembers) object : View.OnClickListener {
                override fun onClick(v: View) {
                    pendingIds.add(id)
                    editRoomHolder.progressBar.visibility = View.VISIBLE
                    v.visibility = View.GONE

                    val netTrans = addMemberRequest(uniId, id)
                    netTrans.setCallback(object : AsyncTaskQueue.ErrorListener<NetTrans> {
                        override fun onError(trans: NetTrans?, resultCode: Int, message: String?) {
                            val resId = when (resultCode) {
                                0 -> R.string.operate_success
                                1 -> R.string.timeout
                                2 -> 0
                                else -> 0
                            }
                            if (resId == 0) {
                                UiUtils.showToast(UiUtils.getString(R.string.unknown_error) + ":" + resultCode)
                            } else {
                                UiUtils.showToast(resId, false)
                            }

                            post(Runnable {
                                pendingIds.remove(id)
                                if (resultCode == 0) {
                                    candidates.remove(item)
                                    members.add(item)
                                    updateCounts()
                                    this@TargetAdapter.setData(if (showingMembers) members else candidates)
                                } else {
                                    // v is the add icon clicked earlier, restored so the user can
                                    // retry.
                                    v.visibility = View.VISIBLE
                                    editRoomHolder.progressBar.visibility = View.GONE
                                }
                            })

                        }
                    })
                    NetworkDialogs.sendRequest(netTrans)
                }

            } else null)


            // Switches the target's power on, off after 500 ms and on again after 1000 ms. Each
            // step resolves the short id through the bound network.
            editRoomHolder.locateIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    NetworkDialogs.setPower(network.getShortId(id), true)
                    postDelayed(Runnable {
                        NetworkDialogs.setPower(network.getShortId(id), false)
                    }, 500)

                    postDelayed(Runnable {
                        NetworkDialogs.setPower(network.getShortId(id), true)
                    }, 1000)
                }

            })

        }

        /**
         * Target rows use EditRoomHolder, and letter rows use TextViewHolder from
         * createLetterHolder.
         */
        override fun createTargetHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return createEditHolder(group, viewType)
        }

        override fun createLetterHolder(group: ViewGroup, viewType: Int): TextViewHolder {
            val letterView = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.item_letter, group, false)
            return TextViewHolder(letterView)
        }

        fun createEditHolder(group: ViewGroup, viewType: Int): EditRoomHolder {
            val view = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.item_sim_edit_room, group, false)
            return EditRoomHolder(view)
        }
    }

    /**
     * Caches the views of one item_sim_edit_room row, which bindTarget reads and toggles.
     */
    private inner class EditRoomHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon = itemView.findViewById<ImageView>(R.id.iv_icon)
        val nameText = itemView.findViewById<TextView>(R.id.tv_name)
        val locateIcon = itemView.findViewById<ImageView>(R.id.iv_locate)
        val addIcon = itemView.findViewById<TintImageView>(R.id.iv_add)
        val progressBar = itemView.findViewById<ProgressBar>(R.id.pb)
        val deleteIcon = itemView.findViewById<ImageView>(R.id.iv_delete)
    }
}
