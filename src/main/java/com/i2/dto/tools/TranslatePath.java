/*
 * Command-line tool that rewrites the stored directory paths for one host whose paths begin with a
 * given prefix. It reads directories through FileMappingDao 1000 at a time, advancing an offset.
 * Each matching path gets a new leading prefix. For type 1 it also turns backslashes into forward
 * slashes and truncates file mtimes to whole seconds. Each record is saved with updatePath, keyed
 * by its old path. main accepts types 1 to 3 but only runs type 1.
 */
package com.i2.dto.tools;

import com.i2.dto.dao.DaoFactory;
import com.i2.dto.dao.DtoDaoProvider;
import com.i2.dto.dao.FileMappingDao;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranslatePath {
	static Logger logger = LogManager.getLogger(TranslatePath.class.getName());

	private final static int TYPE_WINTOLINUX=1;

	private static void translate(int type, String host_uuid, String orgPrefix, String newPrefix){
		logger.info("Translate for: host_uuid=" + host_uuid + ", oldPrefix=" + orgPrefix + ", newPrefix=" + newPrefix );
		DaoFactory factory = DtoDaoProvider.getInstnace();
		FileMappingDao dao = factory.getFileMappingDao(host_uuid);
		boolean found = false;
		String oldPath = "", newPath="";
		// The offset advances by the size of each page returned, so every directory is visited
		// once per run of pages.
		int offset = 0, limit =1000;
		List<DtoDir> list;
		while(true) {
			list = dao.getDtoDirList(offset, limit);
			if(list!= null && !list.isEmpty()) {
				// found is reset for each page, and the log after the loop reports only the last
				// directory examined in that page.
				found = false;
				for(DtoDir dtoDir:list) {
					oldPath = dtoDir.getDirPath();
					newPath = dtoDir.getDirPath();
					if(newPath.startsWith(orgPrefix)) {
						found =true;
					}else {
						continue;
					}
					// Only the leading occurrence of orgPrefix in the path is substituted.
					newPath = newPrefix + newPath.substring(orgPrefix.length()); 
					if(type == TYPE_WINTOLINUX) {
						newPath = newPath.replace("\\", "/");
						//modify file's mtime - truncate to whole seconds
						Set<DtoFile> fileList = dtoDir.getFileList();
						for(DtoFile dtoFile:fileList) {
							// For example, an mtime of 1234567 becomes 1234000.
							dtoFile.setMtime((dtoFile.getMtime() / 1000) * 1000);
						}
					}
					dtoDir.setDirPath(newPath);
					if(!dao.updatePath(oldPath, dtoDir)) {
						logger.info("Error when update path, oldPath="+oldPath+", newPath="+newPath);
						// break leaves only this page's loop, and paging continues with the next
						// offset.
						break;
					}
					
				}
				if(found) {
					logger.info("oldPath="+oldPath+", newPath="+newPath);
				}else {
					logger.info("No update for " + oldPath);
				}
			}else {
				break;
			}
			offset += list.size();
			logger.info("offset="+offset);
		}
		// A null list marks a DAO access error, while an empty list is the normal end of the data.
		if(list == null) {
			logger.error("Error when access MongoDB");
		}
		
	}

	
	
	public static void main(String[] args) {
		if(args.length !=4) {
			System.out.println("Usage: TranslatePath <1:wintolin|2: lintowin| 3: sameplat> <host_uuid> <oldPrefix> <newPrefix>");
			return;
		}
		// A non-numeric first argument throws NumberFormatException, which main does not catch.
		int type = Integer.parseInt(args[0]);
		if(type != 1 && type != 2 && type != 3) {
			System.out.println("Usage: TranslatePath <1:wintolin|2: lintowin| 3: sameplat> <host_uuid> <oldPrefix> <newPrefix>");
			return;			
		}
		if(type == 2 || type == 3) {
			System.out.println("2: lintowin| 3: sameplat is not supported now");
		}else {
			translate(type, args[1],args[2], args[3]);
		}
	}

}
