/*
 * Abstract base for one local-network connection. It holds the route config given at construction,
 * a LanState value and a set of StateListener callbacks. setState stores the new value at once but
 * delivers the change notice later through TaskScheduler, with a delay that keeps notices at least
 * 30 ms apart. close moves the state to 7, after which setState ignores every change, and it drops
 * the listeners 3 seconds later. Subclasses supply the host address and create a CommLink for each
 * remote address. The nested LanInfo family are plain data models that describe a network and are
 * compared by type and uniId.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.up.frame.network.DeviceTimers;
import com.ws.utils.BaseSaveable;
import com.ws.utils.CallbackHolder;
import com.ws.utils.TaskScheduler;

import java.util.Objects;

/** 局域网通信工具
 */
public abstract class CommLan
{
	private static final String TAG = CommLan.class.getSimpleName();

	/**
	 * Starts at 1, which nameOf reports as "NOT_INITED". It is exposed only as copies from
	 * getState, so callers cannot change it except through setState.
	 */
	private LanState state = new LanState(1);
	protected DeviceTimers.RouteConfig config = null;
	protected LanInfo info = null;
	protected UniId uniId = UniId.IMEI_ID;
	/**本主机的地址，由各子类实现赋值和解释*/
	protected CommAddr hostAddr = null;

	/**
	 * Listeners are called from tasks that setState posts to TaskScheduler, not from inside
	 * setState itself.
	 */
	public CallbackHolder<StateListener> listeners = new CallbackHolder<>();

	/**
	 * Millisecond time at which the most recently scheduled notice is due; it can lie in the
	 * future and is read and written only under the instance monitor.
	 */
	private long lastStateChange = 0;

	/**
	 * @param cfg 本局域网链接的网络配置
	 */
	public CommLan(DeviceTimers.RouteConfig cfg)
	{
		// A null config is rejected here, so config is non-null from construction unless a
		// subclass reassigns it.
		if(cfg == null)
			throw new IllegalArgumentException("CommLan cannot init with a null-config!");

		config = cfg;
	}

	public static class LanState
	{
		private static final String[] STATE_NAMES = {
			"UNREACHABLE", "NOT_INITED", "CONNECTING", "CONNECTED"
			, "ROAMING", "DISCONNECTING", "DISCONNECTED", "CLOSED", "INVALID"};

		static
		{
			// Keeps the bound of 8 used by nameOf in step with the table; a mismatch makes class
			// initialization fail.
			if(STATE_NAMES.length != 9)
				throw new IllegalArgumentException("Please make sure LanState.MAX_STATE == statStr.length!");
		}

		/**
		 * 获取指定状态值对应的名称
		 * @param state 状态值
		 * @return 若状态值在允许的范围内，则返回该状态对应的在STATE_NAMES中的字符串；否则返回第一个字符串
		 */
		public static String nameOf(int state)
		{
			// Values outside 0..8, such as -1 or 9, fall back to index 0, so nameOf(9) returns
			// "UNREACHABLE" instead of throwing.
			if(state < 0 || state > 8)
				state = 0;
			return STATE_NAMES[state];
		}

		int value;

		public LanState(int state) {
			value = state;
		}

		/**
		 * Copy constructor used by getState, so the snapshots it returns do not track later
		 * changes.
		 */
		public LanState(LanState state) {
			value = state.value;
		}

		public int getValue(){ return value; }

		public String getName(){ return nameOf(value); }

		@Override
		public String toString()
		{
			return getName() + "[" + value + "]";
		}
	}

	/**
	 * 局域网信息监听器
	 */
	public interface StateListener
	{
		/**
		 * 当网络状态变化时调用
		 * @param lan 相关的局域网链接器
		 * @param newState newState
		 * @param oldState oldState
		 */
		void onStateChanged(CommLan lan, int newState, int oldState);
	}

	public static class ListenerAdapter<Scanner>
	{
		public void onStart()
		{}

		/**
		 * @param config 本方法关联的参数实例
		 * @param oldState 状态改变前的状态值
		 */
		public void onChanged(Scanner config, int newState, int oldState) {}

		public void isReady() {}

		public void onError()
		{}
	}

	/**
	 * 用来获取通信连接状态
	 * @return 通信连接状态
	 */
	public LanState getState(){ return new LanState(state); }

	/**
	 * 设置通信连接状态<br/><p>
	 * 状态变化通知最多延迟30毫秒发送，两次通知之间至少间隔30毫秒；
	 * 已关闭后不再接受任何变更。</p>
	 * @param newState 新的连接状态
	 */
	public void setState(int newState)
	{
		//若已经关闭，则不再接受其它任何变更
		if(state.value != 7)
		{
			// The old value is captured before the assignment so the notice can report it;
			// getState sees the new value immediately, before any listener is told.
			int old = state.value;
			state.value = newState;
			final int oldVal = old;
			long now = System.currentTimeMillis();
			final long delay;
			synchronized (CommLan.this)
			{
				// Worked example: if the last notice is due at 1000 and a call comes at 1010, diff
				// is 10, delay is 20 and the next notice is due at 1030. A further call at 1015
				// gives diff -15, delay 45 and due time 1060, so notices run at least 30 ms apart
				// in call order.
				long diff = now - lastStateChange;
				if(diff >= 30)
				{
					delay = 0;
				}
				else
				{
					delay = 30 - diff;
				}
				lastStateChange = delay + now;
			}

			// The listener receives getState().value as read when the task runs, so several rapid
			// calls can each report the same latest state, each paired with its own oldVal.
			TaskScheduler.getInstance().postDelayed(() -> {
				listeners.each(l -> l.onStateChanged(this, getState().value, oldVal));
			}, delay);
		}
	}

	/**
	 * 获取本局域网配置的唯一识别号
	 * @return 唯一识别号，配置为空时返回null
	 */
	public UniId getId(){ return config != null ? config.lanId : null; }

	public abstract CommAddr getHostAddr();

	/**
	 * 返回当前网络配置参数
	 * @return 当前网络配置参数
	 */
	public DeviceTimers.RouteConfig getConfig()
	{
		return config;
	}

	/** 创建指定地址的通信链路，由子类实现 */
	public abstract CommLink createLink(CommAddr raddr);

	public void close()
	{
		// Checked before setState(7) because afterwards the state is always 7; only the first
		// close schedules the listener clear.
		boolean opened = state.value != 7;
		this.setState(7);
		if(opened)
		{
			// The delay lets notices posted just before, such as the one for state 7, still reach
			// their listeners.
			TaskScheduler.getInstance().postDelayed(() -> listeners.clear(), 3000);
		}
	}

	protected void onClosed(){}

	/**
	 * 本方法用来打印本局域网链接器的状态
	 */
	@Override
	public String toString()
	{
		return "baseInfo: "+config + ", state: "+state;
	}

	public static class LanInfo extends BaseSaveable.BaseModel
	{
		public int type = 6;
		public UniId uniId = new UniId(0L, 0L);
		public boolean svrReachable = false;
		public int state = 1;
		public CommAddr hostAddr = null;
		public CommAddr broadcastAddr = null;

		/**
		 * Starts from super.clone() and then gives the copy its own clone of uniId, so the two
		 * objects do not share it. hostAddr and broadcastAddr keep whatever super.clone()
		 * produced.
		 */
		public LanInfo copy(){
			LanInfo dst = (LanInfo)super.clone();
			dst.uniId = (UniId)uniId.clone();
			dst.type = type;
			dst.state = state;
			dst.svrReachable = svrReachable;
			return dst;
		}

		@Override
		public Object clone()
		{
			return copy();
		}

		@Override
		public boolean equals(Object obj)
		{
			// Only type and uniId are compared; state, svrReachable and both addresses are
			// ignored, so two snapshots of one network taken in different states are equal.
			return (obj == this || (obj != null && obj instanceof LanInfo
				&& type == ((LanInfo) obj).type
				&& uniId.equals(((LanInfo) obj).uniId)));
		}

		@Override
		public int hashCode() {
			// Uses the same two fields as equals, so equal objects hash alike; because type is
			// combined with OR, different types can still collide.
			return type | uniId.hashCode();
		}

		@Override
		public String toString(){
			return "[" + DeviceTimers.RouteConfig.lanTypeName(type)
				+ (svrReachable ? "INTERNET" : "")
				+ "]" + uniId + ", svrReachable:" + svrReachable
				+ ", state: " + LanState.nameOf(state)
				+ ", hostAddr: " + hostAddr
				+ ", broadcastAddr: " + broadcastAddr
				;
		}
	}

	public static class UniIdInfo extends LanInfo
	{
		public UniId id = new UniId(0L, 0L);

		public UniIdInfo()
		{
			type = 1;
		}

		/**
		 * The argument is stored in id; the inherited uniId, which equals and hashCode read, keeps
		 * its zero default.
		 */
		public UniIdInfo(UniId uniId)
		{
			type = 1;
			id = uniId;
		}
	}

	/** 局域网内发现的对端（用户或设备） */
	public static class PeerInfo extends LanInfo
	{
		public UniId peerId = new UniId(0L, 0L);
	}

	public static class BssidInfo extends LanInfo
	{
		public CommAddr.MacAddr bssid; //AP's mac address

		public BssidInfo()
		{
			type = 2;
		}

		/**
		 * Adds bssid to the base comparison and also requires the other object to be a BssidInfo.
		 */
		@Override
		public boolean equals(Object obj) {
			// An unset bssid only equals another unset bssid when the base fields match.
			return super.equals(obj) &&
				obj instanceof BssidInfo &&
				Objects.equals(bssid, ((BssidInfo)obj).bssid);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(bssid) | super.hashCode();
		}

		@Override
		public String toString(){
			return super.toString()
				+ ", BSSID = " + bssid
				+ ", hostAddr = " + hostAddr;
		}
	}

	public static class WifiConfig extends BssidInfo
	{
		public String ssid, password;

		@Override
		public String toString(){
			// The password text is never printed: it shows "***" when a password is set and null
			// otherwise.
			return super.toString()
				+ ", SSID = " + ssid + ", PSW = " + (password != null ? "***" : null);
		}
	}
}
