/*
 * Abstract manager over several CommLan networks and their CommLink links. It implements post,
 * send, submit and sendReverse by finding the link for a request's address and delegating to it.
 * Each of these paths first checks isEnabled and getLink, and does nothing or returns false when
 * either fails. Two protected forwarding listeners are available to subclasses: lanListener relays
 * lan state changes to ManagerListener.onLanState, and linkListener relays link callbacks to
 * linkEventListeners. The manager state starts at -1, and changes are reported through
 * onManagerState.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.CallbackHolder;

/**
 * 通信管理器，内含若干通信局域网（CommLan）
 */
public abstract class CommManager2 implements BaseStorage
{
	private static final String TAG = CommManager2.class.getSimpleName();

	public static class ManagerListener{
		public void onState(int state){}
		public void onLanState(CommLan commLan, int state, int oldState){}
		public void onManagerState(CommManager2 mgr, int state, int oldState){}
	}

	/**
	 * Stays -1 until setState or updateState is called; both notify only on an actual change.
	 */
	protected int state = -1;

	protected CallbackHolder<ManagerListener> listeners = new CallbackHolder<>();

	/**
	 * Once registered on a CommLan, it turns each lan notice into an onLanState call on every
	 * ManagerListener.
	 */
	protected final CommLan.StateListener lanListener = (lan, newState, oldState) ->
		listeners.each(l ->
			l.onLanState(lan, newState, oldState)
		);
	public final CallbackHolder<CommNetworkDetectors.DetectorListener> connListeners
			= new CallbackHolder<>();
	/**
	 * linkListener relays only the RSSI, state, received and sent callbacks; onLinkEvent,
	 * onSessionChanged and onLanInfo keep the empty defaults and are not forwarded.
	 */
	public final CallbackHolder<CommLink.LinkListener> linkEventListeners
			= new CallbackHolder<>();
	/**将链路事件转发给linkEventListeners*/
	protected final CommLink.LinkListener linkListener = new CommLink.LinkListener() {
		@Override
		public void onRssiChanged(CommAddr raddr, double rssi) {
			linkEventListeners.each(l ->
				l.onRssiChanged(raddr, rssi)
			);
		}

		@Override
		public void onStateChanged(CommAddr raddr, int newState, int oldState) {
			linkEventListeners.each(l ->
				l.onStateChanged(raddr, newState, oldState)
			);
		}

		@Override
		public void onMsgReceived(CommAddr raddr, CommRequest data) {
			linkEventListeners.each(l ->
				l.onMsgReceived(raddr, data)
			);
		}

		@Override
		public void onMsgSent(CommAddr raddr, CommRequest data) {
			linkEventListeners.each(l ->
				l.onMsgSent(raddr, data)
			);
		}
	};

	public abstract CommNetworkDetectors.NetworkDetector getConfig();

	public abstract CommLink getLink(CommAddr addr);

	public abstract CommLan getLan(UniId id);

	protected void setState(int state)
	{
		int oldState = this.state;
		if(state != oldState)
		{
			this.state = state;
			// this.state already holds the new value here, so listeners get the new value followed
			// by the old one.
			listeners.each(l -> {
				l.onManagerState(this, this.state, oldState);
			});
		}
	}

	@Override
	public void post(final CommRequest msg)
	{
		// A null message, missing data or address, or a disabled manager leaves the request unsent
		// without any report. No listener and a timeout of -1 are passed, so the caller gets no
		// delivery feedback.
		if(msg != null && msg.data != null && msg.addr != null && isEnabled())
		{
			CommLink link = getLink(msg.addr);
			if(link != null)
			{
				link.send(msg, null, -1L);
			}
		}
	}

	public void addListener(ManagerListener l)
	{
		listeners.add(l);
	}

	@Override
	public boolean send(CommRequest msg, CommLink.SendListener sl)
	{
		//只允许在联网后，发送数据包才有效
		CommLink link = null;
		// msg must be non-null, since msg.addr is read once isEnabled passes; the link is called
		// with a fixed 3000 ms timeout.
		if(isEnabled()
		   && (link = getLink(msg.addr)) != null)
		{
			return link.send(msg, sl, 3000L);
		}
		else{
			return false;
		}
	}

	/** 在同一链路上先等待回复、再发送请求（回复可能先于发送返回之前到达） */
	@Override
	public boolean submit(CommRequest msg, CommLink.SendListener sl)
	{
		CommLink link = null;
		// sendReverse with sl runs first and the request is then sent with no listener. If either
		// check or sendReverse fails, the send is never attempted and false is returned.
		return isEnabled() && (link = getLink(msg.addr)) != null
			&& link.sendReverse(msg, sl, 3000L) && link.send(msg, null, 3000L);
	}

	public abstract boolean addLan(DeviceTimers.RouteConfig config);

	public int getState()
	{
		return state;
	}

	public abstract CommLink findLink(CommAddr raddr);

	public abstract CommLan createLan(DeviceTimers.RouteConfig cfg);

	/**
	 * Same effect as setState, except that listeners receive newState directly.
	 */
	protected void updateState(int newState)
	{
		int oldState = state;
		if(newState == oldState)
		{
			return;
		}
		else
		{
			state = newState;
		}

		getClass().getSimpleName();
		listeners.each(l -> l.onManagerState(this, newState, oldState));
	}

	@Override
	public boolean sendReverse(CommRequest msg, CommLink.SendListener sl)
	{
		//只允许在联网后，发送数据包才有效
		CommLink link = null;
		if(isEnabled()
		  && (link = getLink(msg.addr)) != null
		)
		{
			return link.sendReverse(msg, sl, 3000L);
		}
		else
		{
			return false;
		}
	}

	/**当前是否可以收发数据*/
	protected abstract boolean isEnabled();
}
