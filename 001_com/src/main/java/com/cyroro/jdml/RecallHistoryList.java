package com.cyroro.jdml;

import java.util.Vector;

/**
 * A list of strings that represents the recall history
 */
public class RecallHistoryList extends Vector {

	private static final long serialVersionUID = 1L;

	public RecallHistoryList() {
		super();
	}

	/**
	 * Add an rbuf.
	 */
	public synchronized void addRBuf(String rbuf) {
		// Stores a distinct String copy; a null argument is stored as a null entry.
		String newRBuf = rbuf != null ? new String(rbuf) : null;
		add(newRBuf);
	}

	/**
	 * Synchronized add() for strings.
	 */
	public synchronized boolean add(String rbuf) {
		return super.add(rbuf);
	}


	/**
	 * Remove an element from the list synchronously.
	 */
	public synchronized void remove(String rbuf) {
		// A null argument is ignored. Otherwise only the first equal element is removed.
		if (rbuf != null)
			super.remove(rbuf);
	}

}
