/*
 * Shows a curtain-correction page for the device given by the "shortId" int argument and turns its
 * button taps into actions sent through NetworkDialogs. Taps on the two correction buttons check
 * on TaskScheduler that the device exists before sending. Open and close are sent directly from
 * the click.
 */
package com.oe.platform.android.styles.sim

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.oe.platform.android.R
import com.oe.platform.android.base.BaseFragment2
import com.oe.platform.android.util.NetworkDialogs
import com.ws.up.frame.actions.ActContext
import com.ws.utils.TaskScheduler

class SimCurtainCorrectFragment : BaseFragment2(), View.OnClickListener {

    //// Properties ////

    private var shortId = 0

    /**
     * Each getter runs a fresh findViewById on requireView(), so these work only while the
     * fragment has a view; requireView() throws outside that span.
     */
    private val ivBack get() = requireView().findViewById<View>(R.id.ivBack)!!
    private val tvSwitchCorrect get() = requireView().findViewById<View>(R.id.tvSwitchCorrect)!!
    private val tvPositionCorrect get() = requireView().findViewById<View>(R.id.tvPositionCorrect)!!
    private val ivOpen get() = requireView().findViewById<View>(R.id.ivOpen)!!
    private val ivClose get() = requireView().findViewById<View>(R.id.ivClose)!!
    private val tvFinish get() = requireView().findViewById<View>(R.id.tvFinish)!!
    private val rlTitle get() = requireView().findViewById<ViewGroup>(R.id.rlTitle)!!


    //// Override methods ////

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        return inflater.inflate(R.layout.frag_sim_curtain_correct, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        // Without arguments or without the key, shortId stays 0, and every action below then
        // targets short id 0.
        arguments?.let { shortId = it.getInt("shortId", 0) }

        ivBack.setOnClickListener(this)
        tvSwitchCorrect.setOnClickListener(this)
        tvPositionCorrect.setOnClickListener(this)
        ivOpen.setOnClickListener(this)
        ivClose.setOnClickListener(this)
        tvFinish.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        if (v == ivBack || v == tvFinish) {
            goBack()
        } else if (v == tvSwitchCorrect || v == tvPositionCorrect) {
            clickFeedback(v)
            // 4: switch correction, 5: position correction; read here, while the page's view exists
            val command: Byte = if (v == tvSwitchCorrect) 4 else 5
            TaskScheduler.instance().execute {
                // If network is null or holds no device for shortId, nothing is sent and the tap
                // is dropped without feedback.
                network?.run {
                    val dev = getDeviceByShortId(shortId)
                    dev ?: return@run

                    NetworkDialogs.sendAction(shortId, ActContext.PowerAction(command))
                }
            }
        } else if (v == ivOpen || v == ivClose) {
            // This is the Boolean form of PowerAction, true for ivOpen and false for ivClose,
            // unlike the Byte form used for the correction commands.
            NetworkDialogs.sendAction(shortId, ActContext.PowerAction(v == ivOpen))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createContentView(): ViewGroup? {
        // Hands the title bar to the base class with its tag set to true.
        rlTitle.tag = true
        return rlTitle
    }
}
