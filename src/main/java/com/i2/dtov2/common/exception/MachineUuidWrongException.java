/*
 * Unchecked exception whose message is always "synchost_uuid mismatch".
 */
package com.i2.dtov2.common.exception;

public class MachineUuidWrongException extends RuntimeException{

  public MachineUuidWrongException() {
    super("synchost_uuid mismatch");
  }
}
