/*
 * Counting, throttled input stream that also carries the `DataOperator` it belongs to; its status
 * is a `SyncTaskStatus`, which is passed on to the base stream as its shared status.
 */
package com.i2.dto.io;

import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.SyncTaskStatus;

import java.io.InputStream;

public class DtoO2OInputStream extends DtoInputStream {

	private DataOperator operator = null;

	public DtoO2OInputStream(InputStream ins, DataOperator operator, SyncTaskStatus status) {
		super(ins, status);
		this.operator = operator;
	}

	public DataOperator getOperator() {
		return operator;
	}

	public void setOperator(DataOperator operator) {
		this.operator = operator;
	}

}
