/*
 * CommLink base with two BufferPool queues, one for sending and one for receiving, and one shared
 * listener that calls onQueueChanged when either queue gains an item. disconnect empties both
 * queues before the base disconnect runs.
 */
package com.ws.up.base.comm;

import com.ws.utils.BufferPool;

public abstract class DualQueueCommLink extends CommLink
{
	protected BufferPool<PendingRequest> sendQueue = new BufferPool<>();
	protected BufferPool<PendingRequest> recvQueue = new BufferPool<>();

	protected final BufferPool.Listener<PendingRequest> queueListener
		= new BufferPool.Listener<PendingRequest>() {
		@Override
		public void onAdded(PendingRequest item) {
			onQueueChanged();
		}
	};

	public DualQueueCommLink()
	{
		// Both queues share one listener, so the callback cannot tell which queue grew.
		sendQueue.listeners.add(queueListener);
		recvQueue.listeners.add(queueListener);
	}

	@Override
	public void disconnect(){
		sendQueue.clear();
		recvQueue.clear();
		super.disconnect();
	}

	@Deprecated
	protected abstract void onQueueChanged();
}
