/*
 * Carries an int code beside the message so callers can branch on the rule's state without parsing
 * text; the code is final and read through getCode.
 */
package com.i2.dtov2.common.exception;

/**
 * Unchecked; thrown when a rule is in the wrong state for the requested operation. The code tells
 * which state: 0 means the rule is running, 1 means it is already stopped. The code-only form
 * leaves the message null.
 */
public class RuleStatusException extends RuntimeException {

  private final int code;

  public RuleStatusException(int code) {
    this.code = code;
  }

  public RuleStatusException(String message, int code) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }

}
