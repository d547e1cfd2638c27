/*
 * Holds the log data for one transfer: a finish time, a duration, and string maps for source and
 * destination details. Both maps start empty, so getters return non-null until a setter replaces
 * them.
 */
package com.i2.dto.model;

import java.util.HashMap;
import java.util.Map;

public class FileLogRecord
{
	long tranFinishTime = 0;
	double tranTime = 0;
	Map<String, String> srcFileMessage = new HashMap<String, String>();
	Map<String, String> destFileMessage = new HashMap<String, String>();


	public long getTranFinishTime()
	{
		return tranFinishTime;
	}

	public void setTranFinishTime(long tranFinishTime)
	{
		this.tranFinishTime = tranFinishTime;
	}

	public double getTranTime() {
		return tranTime;
	}

	/**
	 * The long argument is widened into the double field.
	 */
	public void setTranTime(long tranTime) {
		this.tranTime = tranTime;
	}

	public Map<String, String> getSrcFileMessage()
	{
		return srcFileMessage;
	}

	public void setSrcFileMessage(Map<String, String> srcFileMessage)
	{
		this.srcFileMessage = srcFileMessage;
	}

	public Map<String, String> getDestFileMessage()
	{
		return destFileMessage;
	}

	public void setDestFileMessage(Map<String, String> destFileMessage)
	{
		this.destFileMessage = destFileMessage;
	}
}
