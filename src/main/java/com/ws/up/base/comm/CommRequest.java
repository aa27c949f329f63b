/*
 * Holds one message: its address, a byte buffer of which only the first length bytes count, and
 * the codec type and key used to encode it.
 */
package com.ws.up.base.comm;

import com.ws.up.base.protocol.BufProcessor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一次通信的数据：目标地址、数据缓冲区及有效长度
 */
public class CommRequest
{
	public CommAddr addr;
	public byte[] data;
	public int length = 0;
	/** 编码方式及密钥，CodecFactory 据此选择编码器 */
	public CodecType codecType = new CodecType(-1);
	public byte[] key = null;
	/** 置为 false 的请求在投递前被丢弃 */
	public final AtomicBoolean active = new AtomicBoolean(true);

	public CommRequest(CommAddr addr)
	{
		// The default buffer is 512 bytes, with nothing valid yet.
		this(addr, new byte[512], 0);
	}

	public CommRequest(CommAddr addr, byte[] data)
	{
		this(addr, data, 0);
	}

	public CommRequest(CommAddr addr, byte[] data, int length)
	{
		this.addr = addr;
		this.data = data;
		this.length = length;
	}

	public static class CodecType
	{
		private final int code;

		public CodecType(int code) { this.code = code; }

		public int getCode() { return code; }
	}

	public int capacity()
	{
		// A null buffer counts as zero capacity.
		return data != null ? data.length : 0;
	}

	/** 从缓冲区起始处读写 */
	public BufProcessor getBuffer()
	{
		// Each call returns a new processor at offset 0, so no position carries over between
		// calls.
		return new BufProcessor(data, 0);
	}
}
