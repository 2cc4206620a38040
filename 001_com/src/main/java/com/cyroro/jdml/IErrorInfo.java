package com.cyroro.jdml;

/**
 * Interface to represent an error with a code and a message.
 * 
 */
public interface IErrorInfo { 

  /**
   * The message may be null. ErrorInfo returns null until a message is set.
   */
  String getErrorMessage();

  int getErrorCode();

  void setErrorMessage(String msg);

  void setErrorCode(int code);
};
