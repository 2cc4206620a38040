package com.cyroro.jdml;

import com.cyroro.idldt.debug.internal.model.IDLStackFrame;

import java.util.Vector;

/**
 * StackFrame DTO collecting stack frames together with their size information.
 * 
 * Also functions as a Vector for Adaptability.
 * 
 */
public class StackFramesDTO extends Vector implements IIDLStackFrameContainer {

	private static final long serialVersionUID = 1L;

	/**
	 * Sizes stay 0 and hasChanged stays false until setSizes is called. After that hasChanged
	 * remains true for the object's life.
	 */
	private int m_total;

	private int m_changed;

	private boolean m_hasChanged = false;

	public StackFramesDTO() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLStackFrameContainer#setSizes(int, int, int)
	 */
	public void setSizes(int total, int changed, int length) {
		m_total = total;
		m_changed = changed;

		m_hasChanged = true;
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLStackFrameContainer#getChanged()
	 */
	public int getChanged() {
		return m_changed;
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLStackFrameContainer#getTotal()
	 */
	public int getTotal() {
		return m_total;
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLStackFrameContainer#hasChanged()
	 */
	public boolean hasChanged() {
		return m_hasChanged;
	}

	/* (non-Javadoc)
	 * @see com.cyroro.jdml.IIDLStackFrameContainer#addIDLStackFrame(com.cyroro.idldt.debug.internal.model.IDLStackFrame)
	 */
	public void addIDLStackFrame(IDLStackFrame sf) {
		// Frames are appended in arrival order; the Vector size is independent of getTotal, which
		// only setSizes sets.
		super.add(sf);
	}

}
