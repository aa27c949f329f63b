/*
 * Abstract base for a link to one remote address. It keeps the link state, RSSI, error codes and a
 * set of LinkListener callbacks. Listeners are called directly when the state or RSSI actually
 * changes, but each received message is handed to them as a posted TaskScheduler task. Subclasses
 * implement sending, reverse-channel sending, availability and address creation, and getHostAddr
 * builds the address lazily through createAddr on first use. reset clears activity and drops the
 * link back to state 1; disconnect first moves to state 10, then resets and removes every
 * listener.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.utils.CallbackHolder;
import com.ws.utils.TaskScheduler;

/**通信链路控制器<br/>
 * 接收到的数据通过监听器转发给消息接收者
 */
public abstract class CommLink
{
	private static final String TAG = CommLink.class.getSimpleName();

	/**接收时间，毫秒时间戳*/
	protected long lastSeen = 0;
	protected boolean connected = false;

	/**
	 * 这是信号强度指标，默认值为-100000
	 */
	protected double rssi = -100000;

	/**最近1次主动信息交换的错误码，默认为-1*/
	protected int lastError = -1;
	//上一次的错误码，默认为-2
	protected int prevError = -2;

	protected CommAddr hostAddr = null;
	/**
	 * Guards only the lazy creation of hostAddr in getHostAddr.
	 */
	private final Object lock = new Object();

	protected CallbackHolder<LinkListener> listeners
			= new CallbackHolder<>();

	/**
	 * 通信链路的状态
	 */
	protected int state = 1;

	protected abstract CommAddr createAddr();

	public static final class PendingRequest
	{
		public CommRequest msg;
		public SendListener listener;
		public int retries = 0; //重试次数
		/**
		 * Taken from System.currentTimeMillis() when the request is constructed.
		 */
		public long createdAt;
		public long timeoutMs; //毫秒
		public Runnable callback = null;

		public PendingRequest(CommRequest msg, SendListener sl
			, long timeout)
		{
			this.msg = msg;
			listener = sl;
			timeoutMs = timeout;
			createdAt = System.currentTimeMillis();
		}
	}

	public static class SendListener
	{
		public void onSent(CommRequest msg, int sent)
		{}

		public void onFailed(CommRequest msg, int reason)
		{}

		public void onResult(CommRequest msg, int result)
		{}
	}

	/**
	 * 通信链路事件监听器，用户可自行选择实现本类方法的具体行为
	 */
	public static class LinkListener
	{
		/**
		 * 在切换状态时调用
		 * @param raddr 本链路的地址
		 * @param newState 新状态
		 * @param oldState 旧状态
		 */
		public void onStateChanged(CommAddr raddr, int newState, int oldState)
		{}

		/**
		 * 收到消息时调用
		 * @param raddr
		 * @param data
		 */
		public void onMsgReceived(CommAddr raddr, CommRequest data)
		{}

		/**
		 * @param raddr
		 * @param data
		 */
		public void onMsgSent(CommAddr raddr, CommRequest data)
		{}

		/**
		 * RSSI值变化时调用
		 * @param raddr 本链路的地址
		 * @param rssi 新的RSSI值
		 */
		public void onRssiChanged(CommAddr raddr, double rssi)
		{}

		public void onLinkEvent(LinkEvent event)
		{}

		public void onSessionChanged(SessionInfo session, boolean ok)
		{}

		public void onLanInfo(CommLan.LanInfo lan)
		{}
	}

	/** 链路事件 */
	public static class LinkEvent
	{}

	/** 一个网络的会话 */
	public static class SessionInfo
	{
		public UniId networkId;
	}

	/** 检查各网络的会话 */
	public static abstract class SessionChecker
	{
		public abstract boolean isIdle();

		public abstract boolean checkNow(long timeout);

		public abstract boolean checkSession(SessionInfo session);

		public abstract boolean setTimeout(long timeout);
	}

	protected void setRssi(final double newRssi)
	{
		// Uses an exact comparison: only a different value is stored and reported, and listeners
		// receive it together with the link's host address.
		if(this.rssi != newRssi)
		{
			rssi = newRssi;
			listeners.each(new CallbackHolder.Receiver<LinkListener>() {
				@Override
				public void receive(LinkListener item) {
					item.onRssiChanged(getHostAddr(), rssi);
				}
			});
		}
	}

	protected void setState(final int newState)
	{
		if(state == 10)
		{
			//已停止工作
		}

		// An unchanged value produces no callback; listeners are called directly and receive the
		// new and old values.
		if(newState != state)
		{
			final int oldState = state;
			state = newState;
			listeners.each(item ->
				item.onStateChanged(getHostAddr(), newState, oldState)
			);
		}
	}

	/**
	 * 外部调用，通知监听器有消息收到
	 * @param msg 从本链路收到的数据
	 */
	public void notifyReceived(CommRequest msg)
	{
		// Each listener's call is posted as a separate TaskScheduler task instead of being made
		// directly from notifyReceived.
		listeners.each(item ->
			TaskScheduler.getInstance().post(() ->
				item.onMsgReceived(getHostAddr(), msg)
			)
		);
	}

	/**
	 * 添加链路事件监听器
	 * @param ll 链路事件侦听者接口
	 */
	public void addListener(LinkListener ll)
	{
		listeners.add(ll);
	}

	public boolean send(CommRequest msg, SendListener sl)
	{
		// Applies a default timeout of 3000 ms for callers that give none.
		return this.send(msg, sl, 3000L);
	}

	/**
	 * 子类应具体处理以完成功能
	 * @param msg
	 * @return
	 */
	public abstract boolean send(CommRequest msg, SendListener sl, long timeoutMillis);

	/**
	 * 复位当前邻居节点的通信器，导致连接断开，资源回收，适用于超时后重用的情况<br/>
	 */
	public void reset()
	{
		lastSeen = 0;
		connected = false;

		// setRssi notifies listeners unless rssi is already -10000.
		this.setRssi(-10000);
		this.setState(1);
	}

	/**
	 * 停止通信链路、重置状态并移除所有监听器
	 */
	public void disconnect()
	{
		// Listeners still attached see two changes, first to 10 here and then to 1 inside reset,
		// before clear removes them.
		this.setState(10);
		this.reset();
		listeners.clear();
	}

	public void removeListener(LinkListener ll)
	{
		listeners.remove(ll);
	}

	/**
	 * 通过反向通道发送信息
	 * @param msg 待发信息
	 */
	public abstract boolean sendReverse(CommRequest msg, SendListener sl, long timeoutMillis);

	/**
	 * 获取当前链路的信号强度指标
	 * @return 当前链路的信号强度指标
	 */
	public double getRssi(){ return rssi; }

	public CommAddr getHostAddr()
	{
		// Double-checked creation: the unlocked check avoids locking once hostAddr is set, and the
		// second check under the lock stops concurrent first callers from each calling createAddr.
		// IpLink sets hostAddr in its constructor, so it never reaches createAddr.
		if(hostAddr == null)
		{
			synchronized (lock)
			{
				if(hostAddr == null)
				{
					hostAddr = createAddr();;
				}
			}
		}

		return hostAddr;
	}

	public int listenerCount() {
		return listeners.size();
	}

	public AsyncIoPort.IoPortListener getStats() {
		// The base returns null; IpLink returns its channel listener instead.
		return null;
	}

	public int getState() {
		return state;
	}

	public abstract boolean isAvailable();

	@Override
	public String toString()
	{
		return  "hostAddr: "+ getHostAddr()
			+ ", rssi: "+ getRssi()
			+ ", status: "+ getState();
	}
}
