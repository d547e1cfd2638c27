package com.i2.util;

/**
 * Agent configuration file handler, add or update config parameters accessible throughout the whole software
 * 
 *
 */
public class AgentConfig {
	private static ConfigReader reader = null;
	
	/**
	 * Loads dtoagent.conf on the first call and hands back that same reader on every later call.
	 */
	public static ConfigReader getInstance() {
		if(reader == null) {
			reader = ConfigReader.init("dtoagent.conf");
		}
		return reader;
	}

}
