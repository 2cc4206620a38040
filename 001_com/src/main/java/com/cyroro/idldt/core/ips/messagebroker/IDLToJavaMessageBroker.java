package com.cyroro.idldt.core.ips.messagebroker;

import com.cyroro.idldt.core.IIDLOutputListener;
import com.cyroro.idldt.core.ips.messages.idltojava.Output;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Delivers IDL output to listeners on one daemon thread, merging neighbouring messages that share
 * a context. Output sent before any listener exists is cached and replayed to each listener added
 * later.
 */
public class IDLToJavaMessageBroker
{
	private List<IIDLOutputListener> _listeners = 
			Collections.synchronizedList(new ArrayList<IIDLOutputListener>());
	private List<Output> _cache = 
			Collections.synchronizedList(new ArrayList<Output>());
	
	protected BlockingQueue<Output> _queue;
	
	protected Consumer _consumer;

	private volatile boolean _shutdown;
	
	public IDLToJavaMessageBroker(final String name)
	{
		assert(name != null) : "null name";
		
		_queue = new LinkedBlockingQueue<Output>();
		_consumer = new Consumer(name);
		_consumer.start();
	}
	
	public void sendMessage(Output message)
	{
		assert(message != null) : "null message";
		// Back-pressure: above 1000 queued messages the sender sleeps in 10 ms steps until 500 or
		// fewer remain. Interrupts are ignored and the wait continues.
		if (_queue.size() > 1000) {
			// wait a little for things to catch up
			while (_queue.size() > 500) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}
		_queue.add(message);
	}

	class Consumer extends Thread
	{
		public Consumer(String name)
		{
			super(name);
			setDaemon(true);
		}
		
		@Override
		public synchronized void run()
		{
			while (true)
			{
				if (isShutdown())
					break;
				try
				{
					// Blocks until a message arrives. Shutdown is only checked between messages,
					// so a set flag takes effect after the next message is taken.
					Output m = _queue.take();
					
					// Try to coallesce more messages, up to a reasonable number
					// The max multiplied by the the max message length is the transaction size.
					final int MAX_MESSAGE_COUNT = 249;
					
					// Up to 249 following messages are merged, so one delivery holds at most 250.
					// Contexts are compared by reference. Merging stops at the first different
					// context, which keeps output in order.
					for(int i=0;i<MAX_MESSAGE_COUNT;i++)
					{
						Output next = _queue.peek();
						if(next!=null) // if next is null, there's no more messages in the queue
						{
							// if next is same type, take the next one and add it to the current one
							if(next.getContext()==m.getContext())
							{
								// take() returns the message just peeked because this thread is
								// the only one that removes from the queue.
								m.append(_queue.take().getString());
								continue;
							}
						}
						// otherwise just finish.
						break;
					}
					processMessage(m);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	public void setShutdown(boolean b)
	{
		this._shutdown = b;
	}

	public boolean isShutdown()
	{
		return this._shutdown;
	}
	
	void processMessage(Output m)
	{
		notifyListeners(m);
	}
	
	private void notifyListeners(Output m)
	{
		IIDLOutputListener[] listeners;
		synchronized (this)
		{
			if(_listeners.isEmpty())
			{
				// With no listener yet, every message is kept, including empty ones. The empty-text
				// filter below applies only to live delivery.
				_cache.add(m);
				return;
			}
			// Listeners are called outside the lock, so one that waits for the display thread
			// cannot block that thread while it changes the listeners.
			listeners = _listeners.toArray(new IIDLOutputListener[0]);
		}
		if(m.getString() == null || m.getString().equals("") || m.getString().equals("''")) {return;}

		for(IIDLOutputListener listener : listeners)
			listener.idlOutput(m.getContext(), m.getString());
	}
	
	public synchronized void addIDLMessageListener(IIDLOutputListener listener)
	{
		// The cache is never cleared here, so every listener added later also receives all output
		// cached before the first one.
		if(!_cache.isEmpty()) 
			for(Output msg : _cache)
				listener.idlOutput(msg.getContext(), msg.getString());
		
		_listeners.add(listener);
	}
	
	public synchronized void removeIDLMessageListener(IIDLOutputListener listener)
	{
		_listeners.remove(listener);
	}
}
