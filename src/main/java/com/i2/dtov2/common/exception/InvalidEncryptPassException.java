/*
 * Unchecked exception that may be created with no message or a caller-supplied one.
 */
package com.i2.dtov2.common.exception;

public class InvalidEncryptPassException extends RuntimeException{

  public InvalidEncryptPassException() {
    super();
  }

  public InvalidEncryptPassException(String message) {
    super(message);
  }
}
