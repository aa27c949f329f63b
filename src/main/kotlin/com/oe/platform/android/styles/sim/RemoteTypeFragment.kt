/*
 * Lets the user pick which kind of infrared remote to create for a device, then opens
 * RemoteConfigFragment to configure it. The grid of types comes from a fixed list in TypeAdapter.
 * Tapping a cell opens a brand-or-model choice, and a Bundle carries the chosen type id, the way
 * (0 by brand, 1 by model) and the device's shortId to the next fragment. Combined types 4 and 5
 * use a different dialog and also pass first = true, which starts the two-step flow that
 * SimIrConfirmFragment finishes. shortId comes from this fragment's arguments and is read only
 * when a cell is tapped.
 */
package com.oe.platform.android.styles.sim

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.util.UiUtils
import com.oe.platform.android.widget.DividerDecoration
import com.oe.platform.android.widget.TintImageView
import com.peldebex.widget.dialog.DialogBuilder

class RemoteTypeFragment : BaseFragment2() {

    /**
     * Holds the icon and label views of one grid cell; the !! makes a missing id in
     * item_remote_type fail when the holder is built, not later at bind time.
     */
    private class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById<ImageView>(R.id.ivIcon)!!
        val nameText: TextView = itemView.findViewById<TextView>(R.id.tvName)!!
    }

    /**
     * Short id of the device the remote belongs to; it stays 0 until onContentViewCreated reads
     * the arguments, which happens after the adapter is attached, so the click handlers read the
     * property when they run instead of at bind time.
     */
    private var shortId: Int = 0

    /**
     * Inner class so it can reach the fragment's layoutInflater, shortId and startFragment.
     */
    private inner class TypeAdapter : RecyclerView.Adapter<TypeViewHolder>() {
        /**
         * Display order is not typeId order: 5 comes before 4, and types 1, 4 and 5 share the tv
         * icon. typeId is the value sent on as "type"; 0 is air conditioning.
         */
        private val types = arrayListOf(
            TypeItem(R.drawable.tv, R.string.tv, 1),
            TypeItem(R.drawable.iptv, R.string.iptv, 2),
            TypeItem(R.drawable.tv_box, R.string.tv_box, 3),
            TypeItem(R.drawable.tv, R.string.tv_iptv, 5),
            TypeItem(R.drawable.tv, R.string.tv_tvbox, 4),
            TypeItem(R.drawable.air_conditioning, R.string.air_conditioning, 0)
        )


        override fun getItemCount(): Int {
            return types.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder {
            val view = layoutInflater.inflate(R.layout.item_remote_type, parent, false)
            return TypeViewHolder(view)
        }

        override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
            val item = types[position]
            holder.icon.setImageResource(item.iconRes)
            holder.nameText.setText(item.nameRes)
            // Each bind sets a fresh listener, so a recycled holder acts on the item it now shows.
            holder.itemView.setOnClickListener {
                // Combined TV remotes (4, 5) are created in two steps
                if (item.typeId in 4..5) {
                    DialogBuilder(requireActivity())
                        .setTitle(UiUtils.getString(R.string.first_step))
                        .setCancelable(false)
                        .setMessage(UiUtils.getString(R.string.choose_way_to_create_tv_remote))
                        .setButtonText(UiUtils.getString(R.string.by_brand), 0)
                        .setButtonText(UiUtils.getString(R.string.by_model), 1)
                        .setButtonColor(Color.BLACK, 0)
                        .setButtonColor(Color.BLACK, 1)
                        .setOnClickListener(DialogInterface.OnClickListener { dialog, index ->
                            dialog.dismiss()
                            // Dialog index 0 means by brand, and any other index is sent as way 1
                            // (by model); first = true marks the first of two steps, which
                            // configures the TV part.
                            val bundle = Bundle()
                            bundle.putInt("type", item.typeId)
                            bundle.putInt("way", if (index == 0) 0 else 1)
                            bundle.putInt("shortId", shortId)
                            bundle.putBoolean("first", true)
                            startFragment(RemoteConfigFragment::class.java, bundle)
                         }).show()
                }else {
                    // Single-step types use a custom layout with two clickable views instead of
                    // DialogBuilder buttons, and no "first" flag is sent.
                    val dialog = AlertDialog.Builder(requireContext())
                        .setView(R.layout.dialog_brand_or_model).create()
                        // The two views are looked up in the show listener, once the dialog's
                        // window holds the layout given to setView.
                        dialog.setOnShowListener {
                            val tvBrand = dialog.window.findViewById<View>(R.id.tvBrand)
                            val tvModel = dialog.window.findViewById<View>(R.id.tvModel)
                            val listener = View.OnClickListener{v: View? ->
                                dialog.dismiss()
                                val bundle = Bundle()
                                bundle.putInt("type", item.typeId)
                                // Comparing the clicked view with tvBrand gives way 0; a click on
                                // tvModel gives 1.
                                bundle.putInt("way", if (v == tvBrand) 0 else 1)
                                bundle.putInt("shortId", shortId)
                                startFragment(RemoteConfigFragment::class.java, bundle)
                            }
                            tvBrand.setOnClickListener(listener)
                            tvModel.setOnClickListener(listener)
                        }
                        dialog.show()
                }
            }
        }
    }

    /**
     * One grid entry: icon and label resources plus the type id passed on to the configuration
     * screens.
     */
    class TypeItem(@DrawableRes val iconRes: Int, @StringRes val nameRes: Int, val typeId: Int)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.ftag_sim_remote_type, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)
        requireView().findViewById<TintImageView>(R.id.ivBack).setOnClickListener { v -> goBack() }
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = TypeAdapter()
        // Three columns, so the six types fill two rows.
        requireView().findViewById<RecyclerView>(R.id.recycler).layoutManager = GridLayoutManager(requireContext(), 3)
        requireView().findViewById<RecyclerView>(R.id.recycler).addItemDecoration(DividerDecoration())

        // Throws if the fragment was started without arguments; a missing shortId key falls back
        // to 0.
        shortId = arguments!!.getInt("shortId", 0)
    }

    /**
     * This overload returns the existing title bar, tagged true, instead of inflating a view;
     * requireView throws if the content view has not been created yet.
     */
    override fun createContentView(): ViewGroup {
        requireView().findViewById<RelativeLayout>(R.id.rlTitle).setTag(true)
        return requireView().findViewById<RelativeLayout>(R.id.rlTitle)
    }

    /**
     * The base title is turned off; this layout brings its own back button, ivBack.
     */
    override fun showsTitle(): Boolean = false
}
