package com.cyroro.jdml;

/**
 * POJO class to represent error information from IDL
 */
public class ErrorInfo implements IErrorInfo { 
  /**
   * The default constructor leaves the code at 0 and the message null.
   */
  private int m_code;
  private String m_err;

  /**
   * Constructs an error info with error code and message.
   * 
   * @param code the code for the error
   * @param err the message associated with this code
   */
  public ErrorInfo(int code, String err) {
    this.m_err = err;
    this.m_code = code;
  }

  /**
   * Constructs an error info based on the specified one.
   * 
   * @param errInfo the ErrorInfo to copy
   */
  public ErrorInfo(IErrorInfo errInfo) {
    // Copies the code and message from errInfo. A null errInfo throws NullPointerException.
    this (errInfo.getErrorCode(), errInfo.getErrorMessage());
  }

  /**
   * Default constructor
   * 
   */
  public ErrorInfo() {
  }

  public String getErrorMessage() {
    return m_err;
  }

  public void setErrorMessage(String msg) {
    // The setter stores a copy of msg, while the two-argument constructor keeps the reference it
    // is given.
    m_err = msg == null ? null : new String(msg);
  }

  public void setErrorCode(int code) {
    m_code = code;
  }

  public int getErrorCode() {
    return m_code;
  }
}
