/*
 * Unchecked exception whose message is always "cc_uuid mismatch".
 */
package com.i2.dtov2.common.exception;

public class CCUuidWrongException extends RuntimeException{

  public CCUuidWrongException() {
    super("cc_uuid mismatch");
  }
}
