/*
 * Unchecked exception that `DtoInputStream` throws when a read is paused or the bandwidth wait
 * fails.
 */
package com.i2.dto.io;

public class DtoInputStreamException  extends RuntimeException{

	private static final long serialVersionUID = -2622977531107657197L;

	public DtoInputStreamException() {
		
	}
	public DtoInputStreamException(String msg) {
		super(msg);
	}
}
