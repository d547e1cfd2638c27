/*
 * Unchecked exception that may be created with or without a message.
 */
package com.i2.dtov2.common.exception;

public class RuleNotExistsException extends RuntimeException {

  public RuleNotExistsException() {
  }

  public RuleNotExistsException(String message) {
    super(message);
  }

}
