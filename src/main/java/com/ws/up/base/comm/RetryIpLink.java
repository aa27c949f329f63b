/*
 * IpLink that also records its last successful contact and counts consecutive failures to decide
 * whether it has timed out.
 */
package com.ws.up.base.comm;

public class RetryIpLink extends IpLink
{
	private static final String TAG10 = IpLink.class.getSimpleName();

	/**意味着多少毫秒时间过后本实例即被判定为超时*/
	public long timeoutMillis = 30000;
	/**意味着本实例上次成功取得联系的时间（毫秒数）*/
	public long lastTime = 0;
	/**意味着本实例连续发送出错的次数*/
	private int failCount = 0;

	public RetryIpLink(CommAddr addr, AsyncIoPort.IoPortHandler mgr) {
		super(addr, mgr);
	}

	/**
	 * @return 若本实例已超时则返回true，否则返回false
	 */
	public boolean isTimedOut() {
		// Because lastTime starts at 0, a new link counts as timed out until markAlive is first
		// called; any failure recorded since then also counts.
		return failCount != 0
		  || ((System.currentTimeMillis() - lastTime) >= timeoutMillis);
	}

	/**
	 * 标记本实例通信正常
	 */
	public void markAlive()
	{
		lastTime = System.currentTimeMillis();
		failCount = 0;
		setState(4);
	}

	/**
	 * 标记本实例通信异常，如果连续异常，则导致超期失效
	 */
	public void countFailure()
	{
		// The sixth consecutive failure sets state 6 and resets the count to 0, so isTimedOut can
		// turn false again if lastTime is recent.
		if(++failCount > 5)
		{
			failCount = 0;
			setState(6);
		}
	}
}
