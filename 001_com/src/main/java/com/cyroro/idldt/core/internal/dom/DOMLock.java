package com.cyroro.idldt.core.internal.dom;

/**
 * Provides a mechanism by which the DOM can be kept consistent between
 * additions, removals, and parsing.  A single Add may run alongside any
 * number of Parses; the exclusive lock excludes all other holders.
 */
public class DOMLock {
	/**
	 * Each count is changed only inside the synchronized methods. Every release must follow a
	 * matching acquire, or the count goes negative and blocks no one.
	 */
	private int m_addCount = 0;
	private int m_exclusiveCount = 0;
	private int m_parseCount = 0;
	
	// Add entrance and exit
	public synchronized void acquireAdd() throws InterruptedException {
		while(m_addCount>0 || m_exclusiveCount>0) {
			// Waits while another Add or an exclusive holder is active. A running Parse does not
			// block an Add.
			wait();
		}
		m_addCount++;
	}
	
	public synchronized void releaseAdd() {
		m_addCount--;
		// notifyAll rather than notify, because waiters wait for different conditions on this one
		// monitor.
		notifyAll();
	}
	
	// Parse entrance and exit
	public synchronized void acquireParse() throws InterruptedException {
		// Parses block only on an exclusive holder, so any number may run together.
		while(m_exclusiveCount>0) {
			wait();
		}
		m_parseCount++;
	}
	
	public synchronized void releaseParse() {
		m_parseCount--;
		notifyAll();
	}
	
	// Exclusive entrance and exit
	public synchronized void acquireExclusive() throws InterruptedException {
		// Waits until there is no holder of any kind.
		while(m_addCount>0 || m_exclusiveCount>0 || m_parseCount>0) {
			wait();
		}
		m_exclusiveCount++;
	}
	
	public synchronized void releaseExclusive() {
		m_exclusiveCount--;
		notifyAll();
	}
}
