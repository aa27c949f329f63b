/*
 * Shows the infrared remote brand or model names as a list grouped by the pinyin of each name, and
 * opens SimPowerTestFragment for the entry the user taps. createContentView reads the fragment
 * arguments and, if entities is empty, schedules a LoadBrandsTask through LoadTaskRunnable. That
 * task builds the BrandEntry list in the background, then setupAdapter attaches a LetterAdapter on
 * the UI thread. The side bar and the search box both work on that adapter, so they do nothing
 * until it exists.
 */
package com.oe.platform.android.styles.sim

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.util.PingYinUtil
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.TintImageView
import android.support.v7.widget.LinearLayoutManager
import com.peldebex.widget.recycler.IndexItem
import com.peldebex.widget.recycler.LetterIndexAdapter
import com.peldebex.widget.recycler.SideBar
import com.ws.up.frame.devices.ir.IrBrandCodes
import java.util.Locale

/**
 * 遥控器配置-品牌列表
 */
class RemoteConfigFragment : BaseFragment2() {
    lateinit private var titleLayout: LinearLayout
    lateinit private var backButton: TintImageView
    lateinit private var titleText: TextView
    lateinit private var searchEdit: EditText
    lateinit private var letterHint: TextView
    lateinit private var recycler: RecyclerView
    lateinit private var sideBar: SideBar

    /**
     * Stays null until setupAdapter runs with a non-empty list, and both listeners check it before
     * using it.
     */
    private var adapter: LetterAdapter? = null
    lateinit private var layoutManager: LinearLayoutManager
    /**
     * shortId, type, way, first and extConfig are copied from the arguments in createContentView
     * and passed on unchanged when an item is tapped.
     */
    private var shortId = 0
    private var type = 0
    private var way = 0
    lateinit private var dialog: ProgressDialog
    private var first = false
    private var extConfig: Bundle? = null
    /**
     * Written by doInBackground on a worker thread and read on the UI thread only after
     * onPostExecute. It lives on the fragment, so a second view creation reuses it instead of
     * loading again.
     */
    private val entities = ArrayList<BrandEntry>()

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): LinearLayout {
        val io = inflater.inflate(R.layout.frag_sim_brand, container, false) as LinearLayout
        titleLayout = io.findViewById(R.id.ll_title) as LinearLayout
        backButton = io.findViewById(R.id.iv_back) as TintImageView
        titleText = io.findViewById(R.id.tv_title) as TextView
        searchEdit = io.findViewById(R.id.et_search) as EditText
        letterHint = io.findViewById(R.id.tv_letter) as TextView
        recycler = io.findViewById(R.id.recycler) as RecyclerView
        sideBar = io.findViewById(R.id.side) as SideBar
        backButton.setOnClickListener { view -> goBack() }
        type = arguments!!.getInt("type", 0)
        way = arguments!!.getInt("way", 0)
        shortId = arguments!!.getInt("shortId", 0)
        first = arguments!!.getBoolean("first", false)
        extConfig = arguments!!.getBundle("extConfig")
        // A way of 0 means brands are listed; any other value means models are listed.
        titleText.setText(if (way == 0) R.string.choose_brand else R.string.choose_model)
        val t = this@RemoteConfigFragment
        dialog = ProgressDialog(t.context)
        dialog.setMessage(t.getString(R.string.loading_))
        if (entities.isEmpty()) {
            val task = LoadBrandsTask()
            // The load starts 500 ms later on the UI thread, which is where AsyncTask.execute must
            // be called.
            runOnUiDelayed(LoadTaskRunnable(task), 500)
        } else {
            setupAdapter()
        }
        layoutManager = LinearLayoutManager(t.context)
        recycler.setLayoutManager(layoutManager)
        sideBar.setOnLetterChangeListener(object : SideBar.OnLetterChangeListener {
            override fun onLetterCleared() {
                letterHint.setVisibility(View.GONE)
            }

            override fun onLetterChanged(ltr: String) {
                letterHint.setVisibility(View.VISIBLE)
                letterHint.setText(ltr)
                adapter?.let {
                    val position = it.getPositionForLetter(ltr)
                    // A result of -1 means the adapter has no section for that letter, so a toast
                    // is shown instead of scrolling.
                    if (position != -1) {
                        layoutManager.scrollToPositionWithOffset(position, 0)
                    } else {
                        UiUtils.showToast(getString(R.string.not_result_for_keyword, ltr))
                    }
                }
            }
        })
        searchEdit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Before loading finishes, this returns false for every action.
                if (adapter != null) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        val window = v.windowToken
                        UiUtils.hideKeyboard(window)
                        val keyword = searchEdit.text.toString()
                        val temp = ArrayList<BrandEntry>()
                        for (e in entities) {
                            val name = e.name
                            // The match is a case-sensitive substring check on the display name.
                            // An empty keyword matches every entry, so an empty search restores
                            // the full list.
                            if (name.contains(keyword)) {
                                temp.add(e)
                            }
                        }
                        if (!temp.isEmpty()) {
                            // Only the adapter gets the filtered copy and entities stays whole, so
                            // each new search filters the complete list again.
                            adapter?.setData(temp)
                        } else {
                            UiUtils.showToast(getString(R.string.not_result_for_keyword, keyword))
                        }
                    }
                    // Only the search action counts as consumed; other editor actions return
                    // false.
                    return actionId == EditorInfo.IME_ACTION_SEARCH
                }
                return false
            }
        })
        return io
    }

    override fun shouldShowBluetoothBanner(): Boolean {
        return false
    }

    /**
     * Returns the title bar found by the other createContentView, so it can only be called after
     * that overload has run.
     */
    override fun createContentView(): ViewGroup {
        titleLayout.setTag(true)
        return titleLayout
    }

    /**
     * Does nothing when the list is empty, so a load that finds no names leaves adapter null.
     */
    private fun setupAdapter() {
        if (!entities.isEmpty()) {
            adapter = LetterAdapter(entities)
            adapter?.let {
                it.setOnItemClickListener(object : LetterIndexAdapter.OnItemClickListener {
                    override fun onItemClick(entity: IndexItem, pos: Int) {
                        if (entity is BrandEntry) {
                            val args: Bundle = Bundle()
                            // The entry's type is the fragment's own type, not the number that was
                            // mapped for the IrBrandCodes lookup.
                            args.putInt("type", entity.type)
                            // Position of the name in the array returned by IrBrandCodes.
                            args.putInt("index", entity.index)
                            args.putInt("way", way)
                            args.putString("name", entity.name)
                            args.putInt("shortId", shortId)
                            args.putBoolean("first", first)
                            extConfig?.let {
                                args.putBundle("extConfig", it)
                            }
                            startFragment(SimPowerTestFragment::class.java, args)
                        }
                    }
                })
            }
            recycler.setAdapter(adapter)
            recycler.addItemDecoration(UiUtils.createItemDecoration(context) as RecyclerView.ItemDecoration)
        }
    }

    /**
     * Pairs a display name with the pinyin key used for grouping, plus its position in the source
     * array and the requested type.
     */
    class BrandEntry : IndexItem {
        val name: String
        private val py: String
        val index: Int
        val type: Int
        constructor(name: String, py: String, index: Int, type: Int) {
            this.name = name
            this.py = py
            this.index = index
            this.type = type
        }

        /**
         * The grouping key is this stored pinyin, not the display name.
         */
        override fun getPinyin(): String {
            return py
        }
    }

    private inner class TextItemHolder : RecyclerView.ViewHolder {
        val textView: TextView
        constructor(itemView: View) : super(itemView) {
            textView = itemView as TextView
        }
    }

    /**
     * Builds two kinds of row: letter headers from item_letter and entry rows from
     * simple_list_item_1.
     */
    private inner class LetterAdapter : LetterIndexAdapter<RecyclerView.ViewHolder> {
        constructor(entities: List<IndexItem>) : super(entities)

        override fun createLetterHolder(parent: ViewGroup, pos: Int): RecyclerView.ViewHolder {
            val io = layoutInflater.inflate(R.layout.item_letter, parent, false)
            return TextViewHolder(io)
        }

        override fun createTargetHolder(parent: ViewGroup, pos: Int): RecyclerView.ViewHolder {
            val io = layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
            return TextItemHolder(io)
        }

        override fun bindTarget(holder: RecyclerView.ViewHolder, entity: IndexItem, pos: Int) {
            // Item rows always come from createTargetHolder, so this cast holds for every item
            // position.
            holder as TextItemHolder
            holder.textView.text = (entity as BrandEntry).name
        }

        override fun bindLetter(holder: RecyclerView.ViewHolder, entity: LetterIndexAdapter.LetterEntry, pos: Int) {
            val txt = (holder as TextViewHolder).textView
            // Header letters are shown in upper case whatever case the pinyin has.
            txt.text = entity.pinyin.toUpperCase()
        }
    }

    /**
     * As an inner class, the task keeps a reference to the fragment while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    inner class LoadBrandsTask : AsyncTask<String, Void, Void>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog was created in createContentView, which runs before the task is
            // scheduled.
            dialog.show()
        }

        override fun doInBackground(vararg params: String): Void? {
            val list: Array<String>
            // Example: way 0 with type 4 and first false asks for brand set 3, type 5 asks for set
            // 2, first true asks for set 1 for either type, and any other type is passed through
            // as is.
            if (way == 0) {
                if (type >= 4 && type <= 5) {
                    if (first) {
                        list = IrBrandCodes.getBrandNames(1)
                    } else {
                        when (type) {
                            4 -> list = IrBrandCodes.getBrandNames(3)
                            else -> {
                                list = IrBrandCodes.getBrandNames(2)
                            }
                        }
                    }
                } else {
                    list = IrBrandCodes.getBrandNames(type)
                }
            } else {
                if (type >= 4 && type <= 5) {
                    if (first) {
                        list = IrBrandCodes.getModelNames(1)
                    } else {
                        when (type) {
                            4 -> list = IrBrandCodes.getModelNames(3)
                            else -> {
                                list = IrBrandCodes.getModelNames(2)
                            }
                        }
                    }
                } else {
                    list = IrBrandCodes.getModelNames(type)
                }
            }
            // The default locale is read once and used to lower-case every pinyin key.
            val locale = Locale.getDefault()
            for (i in list.indices) {
                val name = list[i]
                var py: String
                try {
                    // If the conversion throws, the raw name becomes the key so the entry is still
                    // listed.
                    py = PingYinUtil.getPingYin(name)
                } catch (ignore: Throwable) {
                    ignore.printStackTrace()
                    py = name
                }

                val lower = py.toLowerCase(locale)
                // Any key whose lower-case form contains "zhanghong" is replaced as a whole by
                // "changhong".
                if (lower.contains("zhanghong")) {
                    py = "changhong"
                }
                // i is the entry's index in list, which the tap handler sends on as "index".
                val e = BrandEntry(name, py, i, type)
                entities.add(e)
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            setupAdapter()
            // The dialog is dismissed 500 ms after the adapter is attached.
            runOnUiDelayed(Runnable { dialog.dismiss() }, 500);
        }
    }

    /**
     * Holds the task so the delayed call can start it. An AsyncTask can be executed only once, so
     * each load needs a new task.
     */
    private class LoadTaskRunnable : Runnable {
        val task: LoadBrandsTask
        constructor(task: LoadBrandsTask) {
            this.task = task
        }
        override fun run() {
            task.execute()
        }

    }
}
