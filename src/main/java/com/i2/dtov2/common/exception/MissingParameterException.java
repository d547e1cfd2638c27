/*
 * Unchecked exception; the no-argument constructor leaves the message null.
 */
package com.i2.dtov2.common.exception;

public class MissingParameterException extends RuntimeException {

  public MissingParameterException() {
  }

  public MissingParameterException(String message) {
    super(message);
  }


}
