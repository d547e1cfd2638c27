/*
 * Fills the install directory into the Apache and PHP configuration templates kept under that
 * directory. It reads httpd.install.conf and php.install.ini, replaces every "<install_path>"
 * placeholder, and writes httpd.conf and php.ini. Apache receives the forward-slash form of the
 * path and PHP the original backslash form.
 */
package com.i2.dto.sync;

import com.i2.util.Utils;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DtoInstall {

	private static final Logger logger = LoggerFactory.getLogger(DtoInstall.class);

	public static void main(String[] args) {
	    // If setting the install path fails, the error is logged but main carries on with whatever
	    // getInstallPath returns.
	    try {
            Utils.setInstallPath();
        } catch (UnsupportedEncodingException e) {
            logger.error("initialization failed, program is about to exit");
        }
	    String installPath = Utils.getInstallPath();
	    System.out.println("Syncer Install Path=" + installPath);
	    String apacheInstallPath = installPath + 
	            "httpd/Apache/conf/httpd.install.conf";
	    String apacheConfPath = installPath + 
	            "httpd/Apache/conf/httpd.conf";
	    String phpInstallPath = installPath + 
	            "httpd/PHP/php.install.ini";
	    String phpIniPath = installPath + 
                "httpd/PHP/php.ini";
        
	    // The last character, assumed to be a separator, is dropped. For example, "C:\Syncer\"
	    // gives "C:\Syncer", and the regex "\\\\" then matches single backslashes to give
	    // "C:/Syncer".
	    String installPathWin = installPath.substring(0, installPath.length() - 1);
	    String installPathLin = installPathWin.replaceAll("\\\\", "/");
	    System.out.println("installPathWin=" + installPathWin);
	    System.out.println("installPathLin=" + installPathLin);
	    
	    // update apache configuration file
	    String apacheConfContent = Utils.getConfFileContent(apacheInstallPath);
	    String apacheConfNew = apacheConfContent.replace(
	            "<install_path>", installPathLin);
	    // A target file is rewritten only when the template actually contained the placeholder.
	    // Otherwise any existing httpd.conf is left untouched.
	    if(!apacheConfNew.equals(apacheConfContent)) {
	        Utils.writeConfFileContent(apacheConfPath, apacheConfNew);
	    }
        
        // update php configuration file
        String phpIniContent = Utils.getConfFileContent(phpInstallPath);
        String phpIniNew = phpIniContent.replace("<install_path>", installPathWin);
        // The same only-if-changed rule applies to php.ini.
        if(!phpIniNew.equals(phpIniContent)) {
            Utils.writeConfFileContent(phpIniPath, phpIniNew);
        }
	}//End of main(String[] args)

}//End of class
