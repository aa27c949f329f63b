/*
 * Link to a single IP address that sends through two AsyncIoPort channels, txChannel for send and
 * rxChannel for sendReverse, both tied to one IoPortHandler. A new link starts in state 4.
 * markActive refreshes its activity time and returns it to 4, and checkTimeout moves it to 6 after
 * 30 seconds without activity. disconnect sets the handler to null, which makes send, sendReverse
 * and isAvailable return false from then on.
 */
package com.ws.up.base.comm;


/** 基于IP地址的通信链路 */
public class IpLink extends AbstractComm
{
	private static final String TAG8 = IpLink.class.getSimpleName();

	private static class IpChannel extends AsyncIoPort {
		public IpChannel(boolean tx
			, IoPortHandler mgr, IpLink link
		) {
			super(tx, mgr, link);
		}
	}

	private AsyncIoPort.IoPortHandler manager = null;
	private AsyncIoPort.IoPortListener connection = null;
	private long lastActiveTime = 0; //上次标记为活跃的时间
	private IpChannel txChannel = null;
	private IpChannel rxChannel = null;

	public IpLink(CommAddr addr, AsyncIoPort.IoPortHandler mgr)
	{
		if (mgr == null || addr == null)
			throw new RuntimeException("remote address & port can not be null!");
		hostAddr = addr;
		manager = mgr;
		txChannel = new IpChannel(true, manager, this);
		rxChannel = new IpChannel(false, manager, this);
		connection = new AsyncIoPort.IoPortListener(rxChannel, txChannel) {};

		// The address type is checked only after both channels are built, so a non-IP address
		// still throws, but after channel construction.
		if(!(hostAddr.getAddress() instanceof CommAddr.IpAddr))
		{
			throw new RuntimeException("Remote address("+hostAddr+") is not an ip address!");
		}

		lastActiveTime = System.currentTimeMillis();
		// The listener set is still empty here, so this first state change notifies no one.
		setState(4);
	}

	@Override
	public void disconnect()
	{
		// reset completes pending work on both channels with code 2 while the handler is still
		// set.
		reset();

		manager = null; //禁止通信
		txChannel.close();
		rxChannel.close();
		connection = null;
		// super.disconnect calls reset again through this override, now with manager null, and
		// then removes the listeners.
		super.disconnect();
	}

	@Override
	public boolean send(CommRequest msg, SendListener sl, long timeout)
	{
		return manager != null && manager.isReady() &&
			txChannel.send(msg, sl, timeout);
	}

	/**复位当前邻居节点的通信器，导致连接断开，资源回收，适用于超时后重用的情况<br/>
	 * 注意，调用者须自行确保重置不会给其他线程造成影响!
	 */
	@Override
	public void reset()
	{
		isAllowed();
		txChannel.complete(null, 2);
		rxChannel.complete(null, 2);
		super.reset();
	}

	@Override
	public boolean sendReverse(CommRequest msg, SendListener sl, long timeout)
	{
		return manager != null && manager.isReady() &&
			rxChannel.send(msg, sl, timeout);
	}

	@Override
	protected CommAddr createAddr() {
		return hostAddr;
	}

	@Override
	public AsyncIoPort.IoPortListener getStats() {
		return connection;
	}

	@Override
	@Deprecated
	protected void onQueueChanged() {
		//do nothing
	}

	@Override
	public boolean isAvailable()
	{
		return manager != null && manager.onSent(this);
	}

	/**
	 * 检测通道连接状态，更新本链路的状态
	 */
	public void checkTimeout()
	{
		// lastActiveTime starts at construction, so the first check moves the link to state 6
		// only after 30 seconds without markActive.
		if((System.currentTimeMillis() - lastActiveTime) >= 30000
		 && super.getState() != 6)
		{
			setState(6);
		}
	}

	public void markActive()
	{
		lastActiveTime = System.currentTimeMillis();
		setState(4);
	}

	public boolean isAllowed()
	{
		// Returns true without consulting anything when there is no handler, as after disconnect.
		return manager == null || manager.onSendDone(this);
	}
}
