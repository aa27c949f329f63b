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
import kotlinx.android.synthetic.main.frag_sim_curtain_correct.*

class SimCurtainCorrectFragment : BaseFragment2(), View.OnClickListener {

    //// Properties ////

    private var shortId = 0


    //// Override methods ////

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): LinearLayout {
        // The layout root must be a LinearLayout; the cast throws if the layout's root element
        // changes.
        return inflater.inflate(R.layout.frag_sim_curtain_correct, container, false) as LinearLayout
    }

    override fun onContentViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onContentViewCreated(view, savedInstanceState)

        // Without arguments or without the key, shortId stays 0 and every action targets short id
        // 0.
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
            // Marked busy before the background send so the tap shows progress while the command
            // is in flight.
            markBusy(v)
            // The device lookup and send run off the main thread; if there is no network or no
            // device with this id, nothing is sent.
            TaskScheduler.instance().execute {
                network?.run {
                    val dev = getDeviceByShortId(shortId)
                    dev ?: return@run

                    // 4: switch correction, 5: position correction
                    val command: Byte = if (v == tvSwitchCorrect) 4 else 5
                    dev.sendAction(ActContext.PowerAction(command))
                }
            }
        } else if (v == ivOpen || v == ivClose) {
            // Open sends PowerAction(true), close sends PowerAction(false), through the shared
            // dialog helper instead of the scheduler.
            NetworkDialogs.sendAction(shortId, ActContext.PowerAction(v == ivOpen))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun createContentView(): ViewGroup? {
        // The tag on the title container marks it for the base fragment; it is set on every call.
        rlTitle.tag = true
        return rlTitle
    }
}
