/*
 * Unchecked exception that may be created with or without a message.
 */
package com.i2.dtov2.common.exception;

public class AntiTamperException extends RuntimeException{

  public AntiTamperException() {
    super();
  }

  public AntiTamperException(String message) {
    super(message);
  }
}
