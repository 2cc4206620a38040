package com.cyroro.idldt.core.internal;

import com.cyroro.idldt.core.IOutputLogHandler;
import com.cyroro.idldt.core.utils.Rectangle;

import java.util.Vector;

/**
 * This is a default output logger which buffers output coming from the IDL process
 * so it can be transferred to another output log later.
 */
public class DefaultOutputLogHandler implements IOutputLogHandler {
	private boolean				m_saveOutput;
	/**
	 * Null when constructed with saveOutput false. Each access is guarded by m_saveOutput or a
	 * null check. Entries are never removed, not even by transfer.
	 */
	private Vector<StreamData>	m_streamBuffer;
	/**
	 * Suppression applies only to idlOutput. Echoes after the prompt are still buffered.
	 */
	private boolean				m_bSuppressOutput;
	private Rectangle			m_ttyRectangle;
	//---------------------------------------------------------------------------------------
	private class StreamData {
	    protected static final int ECHO = 1;
	    /**
	     * The type decides which callback transfer uses to replay the entry.
	     */
	    protected static final int OUTPUT = 2;
	    
	    protected int type;
	    protected int context;
	    protected String value;
	    
	    /**
	     * Echo entries leave context at 0. Transfer never reads it for them.
	     */
	    public StreamData(String v) {
	        type = ECHO;
	        value = v;
	    }
	    
	    public StreamData(int c, String v) {
	        type = OUTPUT;
	        context = c;
	        value = v;
	    }
	}
	//---------------------------------------------------------------------------------------
	/**
	 * Creates a default output log handler which does save output.
	 */
	public DefaultOutputLogHandler() {
	    this(true);
	}
	//---------------------------------------------------------------------------------------
	/**
	 * Creates a default output log handler which does not save output if required
	 */
	public DefaultOutputLogHandler(boolean saveOutput) {
	    m_saveOutput = saveOutput;
		if (m_saveOutput) {
		    // Starts with room for 256 entries and grows by 64. For example, the 257th entry
		    // raises the capacity to 320.
		    m_streamBuffer = new Vector<StreamData>(256, 64);
		}
	}
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IOutputLogHandler#echoAfterPrompt(java.lang.String)
	 */
	public void echoAfterPrompt(String echoBuffer) {
	    if (m_saveOutput) {
	        m_streamBuffer.add(new StreamData(echoBuffer));
	    }
	}
	//---------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IOutputLogHandler#getTTYSize()
	 */
	public Rectangle getTTYSize()
	{
        return m_ttyRectangle;
	}
	//---------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IIDLOutputListener#idlOutput(int, java.lang.String)
	 */
	public void idlOutput(int outputContext, String outputBuffer) {
		// Suppression is checked when output arrives. Output dropped here is not recovered if
		// suppression is lifted before transfer.
		if (m_saveOutput && !m_bSuppressOutput) {
			m_streamBuffer.add(new StreamData(outputContext, outputBuffer));
		}
	}
	//---------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IOutputLogHandler#setSuppressOutput(boolean)
	 */
	public void setSuppressOutput(boolean bSuppress)
	{
		m_bSuppressOutput = bSuppress;
	}
	//---------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IOutputLogHandler#setTTYSize(com.cyroro.idldt.core.utils.Rectangle)
	 */
	public void setTTYSize(Rectangle rectangle)
	{
		m_ttyRectangle = rectangle;
	}
	//---------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see com.cyroro.idldt.core.IOutputLogHandler#transfer(com.cyroro.idldt.core.IOutputLogHandler)
	 */
	public void transfer(IOutputLogHandler outputLog) {
		if (outputLog != null) {
			// Suppression and TTY size are passed on before the buffered entries are replayed, so
			// the target already has them when the replayed calls arrive.
			outputLog.setSuppressOutput(m_bSuppressOutput);
			outputLog.setTTYSize(m_ttyRectangle);
			// no buffer exists when output is not saved
			int numEntries = (m_streamBuffer != null) ? m_streamBuffer.size() : 0;
			// Entries are replayed in arrival order, with echoes and output interleaved as
			// received. The buffer is kept, so a second transfer replays everything again.
			for(int i = 0; i < numEntries; i++) {
			    StreamData currentData = m_streamBuffer.get(i);
				if (currentData.type == StreamData.ECHO) {
					outputLog.echoAfterPrompt(currentData.value);
				} else {
					outputLog.idlOutput(currentData.context, currentData.value);
				}
			}
		}
	}
}
