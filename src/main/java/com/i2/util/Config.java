/*
 * Wraps one configuration file as a list of lines. The constructor makes sure the file exists.
 * ReadCfg and WriteCfg copy lines between the file and a caller's list, and readConfig returns the
 * whole content as one string. Subclasses implement process to turn the line list into a map. I/O
 * failures are logged and reported as -6031 or null instead of being thrown.
 */
package com.i2.util;

import com.i2.dto.I2Const;
import com.i2.dto.dao.AppDBDataSourceFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration file handler, load or update a configuration file
 * 
 *
 */
public abstract class Config{
	private static final Logger logger = LogManager.getLogger(Config.class.getName());
	private final File cfgF;
	public abstract <T> int process(List<String> cfglst, Map<String, T> maps);
	
	/**
	 * Missing parent directories and the file itself are created so that later reads find an empty
	 * file. A failure to create them is only logged.
	 */
	public Config(String cfg) {
		cfgF = new File(cfg);
		if(!cfgF.exists()) {
			if(cfgF.getParentFile() != null && !cfgF.getParentFile().exists()) {
				cfgF.getParentFile().mkdirs();
			}
			
			try {
				cfgF.createNewFile();
			}catch(Exception e) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(e,AppDBDataSourceFactory.class.getName()));
			}
		}
	}
	
	public int ReadCfg(List<String> cfgLst){
		try (BufferedReader br = Files.newBufferedReader(cfgF.toPath(), StandardCharsets.UTF_8)) {
			String tmp;
			while((tmp = br.readLine()) != null) {
				// Only fully empty lines are skipped. A line of spaces still adds an empty string
				// after trim. Lines are appended to the caller's list, which is not cleared first.
				if(!"".equals(tmp)) {
					cfgLst.add(tmp.trim());
				}
			}
		}catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e,AppDBDataSourceFactory.class.getName()));
			return -6031;
		}
		
		return 6024;
	}
	
	public int WriteCfg(List<String> cfgLst) {
		// The default open options truncate the file, so the list replaces the whole previous
		// content.
		try (BufferedWriter bw = Files.newBufferedWriter(cfgF.toPath(), StandardCharsets.UTF_8)){
			for(String tmp: cfgLst) {
				bw.write(tmp + I2Const.LINESEPER);
			}
		}catch(Exception e) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(e, AppDBDataSourceFactory.class.getName()));
			return -6031;
		}
		return 6024;
	}
	
	public String readConfig() {
		try(BufferedReader br = Files.newBufferedReader(cfgF.toPath(), StandardCharsets.UTF_8)){
			StringBuilder ret = new StringBuilder();
			String tmp;
			while((tmp = br.readLine()) != null) {
				// Lines are joined with no separator, so the lines "a=1" and "b=2" come back as
				// "a=1b=2".
				ret.append(tmp);
			}
			
			return ret.toString();
		}catch(Exception ex) {
			logger.error(I2ExceptionUtils.filterExceptionMsg(ex, AppDBDataSourceFactory.class.getName()));
		}
		return null;
	}
}
