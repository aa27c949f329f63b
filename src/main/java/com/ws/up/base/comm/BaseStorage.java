/*
 * Interface through which requests leave: send delivers, submit waits for a reply, and the
 * one-argument forms pass a null listener and drop the boolean result.
 */
package com.ws.up.base.comm;

/**
 * 通信请求的收发接口，由通信管理器和设备实现
 */
public interface BaseStorage
{
	boolean send(CommRequest msg, CommLink.SendListener sl);

	/** 发送请求并等待回复，回复通过 sl.onFailed(msg, 0) 交回 */
	boolean submit(CommRequest msg, CommLink.SendListener sl);

	default void send(CommRequest msg) { send(msg, null); }

	default void submit(CommRequest msg) { submit(msg, null); }

	/**
	 * post is the same as send(msg); sendForward falls back to send, while sendReverse and
	 * parseManagerState return false unless overridden.
	 */
	default void post(CommRequest msg) { send(msg); }

	default boolean sendReverse(CommRequest msg, CommLink.SendListener sl) { return false; }

	default boolean sendForward(CommRequest msg, CommLink.SendListener sl) { return send(msg, sl); }

	default boolean parseManagerState() { return false; }
}
