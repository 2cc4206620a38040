package com.cyroro.jdml;

/**
 * Class that represents a structure containing the details of the CommandFinished DML message.
 * Many of these objects can be stored.
 */
public class CommandFinishedDTO {
	private int m_code;
	private String m_err;
	private String m_timestamp;
	
	public CommandFinishedDTO(int code, String err, String timestamp) {
		m_err = err;
		m_code = code;
		m_timestamp = timestamp;
	}
	public CommandFinishedDTO(CommandFinishedDTO dto) {
		// A null source throws NullPointerException here. No field is reassigned after
		// construction, so copy and source stay equal.
		this(dto.getErrorCode(), dto.getErrorMessage(), dto.getTimestamp());
	}
	
	public String getErrorMessage() {
		return m_err;
	}
	public int getErrorCode() {
		return m_code;
	}
	public String getTimestamp() {
		return m_timestamp;
	}
	
}
