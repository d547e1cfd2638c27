/*
 * Unchecked exception that may be created with no message or a caller-supplied one.
 */
package com.i2.dtov2.common.exception;

public class RuleAlreadyExistsException extends RuntimeException {

  public RuleAlreadyExistsException() {
  }

  public RuleAlreadyExistsException(String message) {
    super(message);
  }

}
