/*
 * Declares config lookup by name as a string map, plus tracking, syncing and zeroing of
 * transmitted bytes.
 */
package com.i2.dto.dao;

import java.util.Map;

public interface SysConfigDao {
	public Map<String, String> getConfigs(String confName);

	public boolean updateTranBytes(long transmittedByte);

	public boolean syncTraffic(String leftConfId, String rightConfId);

	public boolean zeroBytes();
}
