/*
 * Unchecked exception that may be created with or without a message.
 */
package com.i2.dtov2.common.exception;

public class ParamOutOfRangeException extends RuntimeException {

  public ParamOutOfRangeException() {
  }

  public ParamOutOfRangeException(String message) {
    super(message);
  }

}
