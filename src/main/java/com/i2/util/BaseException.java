/*
 * A RuntimeException that holds its own localized message, an optional array of parameters and a
 * flag that records whether the exception has been translated. Parameters are copied both on set
 * and on get, so no caller shares the stored array.
 */
package com.i2.util;

import java.util.Arrays;

public class BaseException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private String localizedMessage;
	private boolean excTranslationDone = false;
	private Object[] params;

	public BaseException() {
	}

	public BaseException(String message) {
		super(message);
		localizedMessage = message;
	}

	public Object[] getParams() {

		// When params was never set, this returns null. Otherwise it returns a fresh copy of the
		// full range, so changing the result leaves this exception unchanged.
		return this.params == null ? null : Arrays.copyOfRange(this.params, 0, this.params.length);
	}

	public void setParams(Object[] params) {

		this.params = Arrays.copyOfRange(params, 0, params.length);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
		localizedMessage = message;
	}

	public void setLocalizedMessage(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	/**
	 * This returns the stored field, not getMessage(), so the two can differ after
	 * setLocalizedMessage. The no-argument constructor leaves the field null.
	 */
	@Override
	public String getLocalizedMessage() {
		return this.localizedMessage;
	}

	public boolean isExcTranslationDone() {
		return excTranslationDone;
	}

	public void setExcTranslationDone(boolean excTranslationDone) {
		this.excTranslationDone = excTranslationDone;
	}

}
