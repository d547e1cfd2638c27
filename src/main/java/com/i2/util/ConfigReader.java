package com.i2.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration file handler, add or update config parameters
 * read from the given configuration file, kept as member of this class
 * 
 *
 */
public class ConfigReader {

    static Logger logger = LogManager.getLogger(ConfigReader.class.getName());
	protected Map<String, String> configMap = new HashMap<String, String>();
	protected String configFile = null;
	
	private ConfigReader(String confFile) {
		this.configFile = confFile;
	}
	
	/**
	 * The file is looked up under Utils.getConfPath(). A missing file gives an empty map rather
	 * than an error, so lookups on it return "".
	 */
	static ConfigReader init(String confFile) {
		ConfigReader temp = new ConfigReader(confFile);
		/* check if the configuration file exists */
	    File theFile = new File(Utils.getConfPath() + confFile);
	    if (theFile.exists()) {
			/* load properties from configuration files */
			Properties pps = Utils.loadConf(Utils.getConfPath() + confFile);
			// The raw cast copies the Properties entries into a String map. No check is made on
			// each entry's type.
			temp.configMap = new HashMap<String, String>((Map)pps);
	    } else {
	    	temp.configMap = new HashMap<String, String>();
	    }
	    return temp;
	}

    /**
     * Reload the settings from the configuration file if it exists
     */
	public void reinit() {
		// If the file is gone, the current map is kept as it is. Otherwise a fresh map replaces
		// it, so keys removed from the file disappear.
		if(new File(Utils.getConfPath() + configFile).exists()) {
			Properties pps = Utils.loadConf(Utils.getConfPath() + configFile);
			this.configMap = new HashMap<String, String>((Map)pps);
		}
	}

    /**
     * Save the settings to file and merge them into the loaded map
     * @param map new settings map
     */
    public void writeProperties(Map<String, String> map) {
        // The values are merged into memory only when the save does not report a negative result.
        // After a failed save, the in-memory settings stay unchanged.
        if(Utils.saveConf(this.configFile, map) < 0) {
            logger.error("Failed to save config file:" + this.configFile);
        } else {
            for(Map.Entry<String, String> me : map.entrySet()) {
                this.configMap.put(me.getKey(), me.getValue());
            }
        }
    }

    /**
     * Get the specified configuration file content from disk
     * @param filename configuration file name, like dtoagent.conf
     * @return file content
     */
    public static String getFileContent(String filename){
		/* load properties from configuration files */
        return Utils.getConfFileContent(Utils.getInstallPath() + "conf" + File.separator + filename);
    }
    
    /**
     * Getting final configuration map loaded from disk
     * @return configuration map
     */
	public Map<String, String> getConfigMap(){
		return this.configMap;
	}
	
	/**
	 * Get specified key property string
	 * @param key specified key
	 * @return string content saved as key's value, empty string if the key is absent
	 */
	public String getConfigByKey(String key) {
		// There are three outcomes. An absent key gives "", a null value gives null, and any other
		// value comes back trimmed.
		if(configMap.containsKey(key)) {
			String s=configMap.get(key); 
			return s==null ? null : s.trim();
		}else
			return "";
	}
}
