/*
 * Identifies where a request goes: addrType picks the channel, and either an IP address with port
 * or a short id names the target, with optional device and LAN ids. Addresses serve as map keys,
 * so equals and hashCode use only type, short id and IP, letting init or setTarget fill in the ids
 * later without changing which entry an address matches. unwrap turns an address into JSON text
 * for PortableOrm, and parse reads that text back into this same object.
 */
package com.ws.up.base.comm;

import com.ws.up.frame.UniId;
import com.ws.utils.PortableOrm;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.Arrays;

/**
 * 通信地址：地址类型（1 蓝牙Mesh，2 IP）、IP地址或短地址，以及目标设备和所在局域网的识别号
 */
public class CommAddr implements Cloneable, PortableOrm.ValueWrapper<String, CommAddr>
{
	/** 地址类型，CommManager 据此选择通道 */
	public int addrType = 0;
	/** 地址内容，IP类型时为 IpAddr */
	public Object ip = null;
	/**
	 * -1 means no short id; the constructors that take only an IP address leave it at -1.
	 */
	public int shortId = -1;
	public UniId devId = null;
	public UniId lanId = null;

	public CommAddr(int type, int shortId)
	{
		this.addrType = type;
		this.shortId = shortId;
	}

	public CommAddr(IpAddr ip, int type)
	{
		this.ip = ip;
		this.addrType = type;
	}

	public CommAddr(int port, byte[] ip, int type)
	{
		this(port, ip, type, -1);
	}

	public CommAddr(int port, byte[] ip, int type, int shortId)
	{
		// A null byte array gives no address; the array itself is kept by the IpAddr, not copied.
		this.ip = ip != null ? new IpAddr(port, ip) : null;
		this.addrType = type;
		this.shortId = shortId;
	}

	public int getType() { return addrType; }

	public Object getAddress() { return ip; }

	/**
	 * Returns the address only when it is an IpAddr; any other address object, or none, gives
	 * null.
	 */
	public IpAddr getIpAddr() { return ip instanceof IpAddr ? (IpAddr) ip : null; }

	public UniId getUniId() { return devId; }

	public UniId getLanId() { return lanId; }

	/**
	 * Overwrites both ids, with null when null is passed, and returns this for chaining.
	 */
	public CommAddr init(UniId devId, UniId lanId)
	{
		this.devId = devId;
		this.lanId = lanId;
		return this;
	}

	public CommAddr setTarget(int shortId, UniId devId, UniId lanId)
	{
		this.shortId = shortId;
		return init(devId, lanId);
	}

	/** 目标设备的识别号，未设置时返回 ctx */
	public UniId toUniId(UniId ctx)
	{
		return devId != null ? devId : ctx;
	}

	public CommAddr duplicate()
	{
		try {
			// super.clone copies the fields shallowly, so devId and lanId stay shared; only an
			// IpAddr is copied, so changing its bytes or port in one address leaves the other
			// alone.
			CommAddr dst = (CommAddr) super.clone();
			dst.ip = ip instanceof IpAddr ? ((IpAddr) ip).copy() : ip;
			return dst;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 从 JSON 文本读取地址（unwrap 的逆过程） */
	public CommAddr parse(String json)
	{
		try {
			JSONObject o = new JSONObject(json);
			// A missing type or shortId keeps its current value, while a missing ip, devId or
			// lanId is cleared to null; a JSONException part way through leaves the fields already
			// read updated.
			addrType = o.optInt("type", addrType);
			shortId = o.optInt("shortId", shortId);
			String host = o.optString("ip", null);
			// A host name here may block on a DNS lookup inside IpAddr; if it cannot be resolved,
			// the IpAddr has null bytes.
			ip = host != null ? new IpAddr(host, o.optInt("port", 0)) : null;
			devId = o.has("devId") ? new UniId(o.getString("devId")) : null;
			lanId = o.has("lanId") ? new UniId(o.getString("lanId")) : null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	@Override
	public CommAddr wrap(String json)
	{
		// Null text leaves this address unchanged.
		return json != null ? parse(json) : this;
	}

	@Override
	public String unwrap()
	{
		try {
			// Any failure, such as IpAddr bytes that are not 4 or 16 long, gives {} instead of
			// partial JSON.
			JSONObject o = new JSONObject().put("type", addrType).put("shortId", shortId);
			IpAddr addr = getIpAddr();
			if (addr != null) {
				o.put("ip", InetAddress.getByAddress(addr.bytes).getHostAddress()).put("port", addr.port);
			}
			if (devId != null) o.put("devId", devId.toString());
			if (lanId != null) o.put("lanId", lanId.toString());
			return o.toString();
		} catch (Exception e) {
			return "{}";
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		// 只比较类型、短地址和IP地址，识别号可随后补充
		return obj == this || (obj instanceof CommAddr
			&& addrType == ((CommAddr) obj).addrType
			&& shortId == ((CommAddr) obj).shortId
			&& (ip == null ? ((CommAddr) obj).ip == null : ip.equals(((CommAddr) obj).ip)));
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals, which ignores the ids; for example type 2, short id 5 and no IP give
		// 2*31+5 = 67.
		return addrType * 31 + shortId + (ip != null ? ip.hashCode() : 0);
	}

	@Override
	public String toString()
	{
		return "{ type: " + addrType + ", addr: " + ip + ", shortId: " + shortId
			+ ", devId: " + devId + ", lanId: " + lanId + " }";
	}

	/** IP地址及端口 */
	public static class IpAddr
	{
		public int port;
		public byte[] bytes;

		public IpAddr(int port, byte[] addr)
		{
			this.port = port;
			this.bytes = addr;
		}

		/** 主机名在构造时解析，解析失败时 bytes 为 null */
		public IpAddr(String host, int port)
		{
			// getByName accepts a literal address or a host name, and a name may block on a DNS
			// lookup; on failure the exception is printed and bytes stays null.
			this.port = port;
			try {
				this.bytes = InetAddress.getByName(host).getAddress();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/** 0 为 IPv4，1 为 IPv6 */
		public int family() { return bytes != null && bytes.length == 16 ? 1 : 0; }

		public byte[] ipBytes() { return bytes; }

		/**
		 * Clones the byte array so the copy is independent; null bytes stay null.
		 */
		public IpAddr copy() { return new IpAddr(port, bytes != null ? bytes.clone() : null); }

		@Override
		public boolean equals(Object obj)
		{
			// Compares by port and byte content, not by array identity.
			return obj == this || (obj instanceof IpAddr && port == ((IpAddr) obj).port
				&& Arrays.equals(bytes, ((IpAddr) obj).bytes));
		}

		@Override
		public int hashCode() { return Arrays.hashCode(bytes) * 31 + port; }

		@Override
		public String toString()
		{
			try {
				// Null or wrong-length bytes make getByAddress throw, which gives ?:port.
				return InetAddress.getByAddress(bytes).getHostAddress() + ":" + port;
			} catch (Exception e) {
				return "?:" + port;
			}
		}
	}

	/** MAC地址，toBytes 补足为8字节（可直接作 ShrunkUniId） */
	public static class MacAddr
	{
		/**
		 * Eight bytes so toBytes can serve directly as an id; the last two are always zero, since
		 * only the first six are ever written.
		 */
		private final byte[] bytes = new byte[8];

		public MacAddr(String text)
		{
			// Reads up to six colon-separated hex parts. Fewer parts leave the rest zero, extra
			// parts are ignored, and a part that is not hex throws NumberFormatException. For
			// example, aa:01 sets byte 0 to 0xaa (-86 as a byte) and byte 1 to 1.
			String[] parts = text.split(":");
			for (int i = 0; i < parts.length && i < 6; i++) {
				bytes[i] = (byte) Integer.parseInt(parts[i], 16);
			}
		}

		/**
		 * Returns a copy, so callers cannot change this address.
		 */
		public byte[] toBytes() { return bytes.clone(); }

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof MacAddr && Arrays.equals(bytes, ((MacAddr) obj).bytes));
		}

		@Override
		public int hashCode() { return Arrays.hashCode(bytes); }

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			// Prints only the first six bytes as two-digit lower-case hex; %02x formats a negative
			// byte as unsigned, so -86 prints as aa.
			for (int i = 0; i < 6; i++) {
				sb.append(i > 0 ? ":" : "").append(String.format("%02x", bytes[i]));
			}
			return sb.toString();
		}
	}
}
