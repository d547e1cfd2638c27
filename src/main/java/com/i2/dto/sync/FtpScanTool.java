/*
 * Walks one FTP directory tree breadth-first through the operator's FTPClient. It records
 * extension-less files as DtoDir pages of at most 1000 and saves each page through the
 * succeeded-file DAO. Subdirectories found in a listing are appended to the work list, and index i
 * walks along it, so the list acts as a FIFO queue. toRun starts true and is cleared either by
 * setToRun or by a failed save, which ends the walk before the next directory. An exception while
 * handling a directory reinitialises the operator and retries that directory up to three times in
 * all.
 */
package com.i2.dto.sync;

import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.util.I2ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class FtpScanTool {
    private static final Logger logger = LogManager.getLogger(FtpScanTool.class.getName());
	
	 protected SyncTask syncTask = null;
	 protected DataOperator operate = null;
	 private boolean toRun = true;
	 
	 private  Map<String, DtoDir> dtoDirMap;
	 
	 /**
	  * Taken once from the operator in the constructor and used for every listing and directory
	  * change.
	  */
	 private FTPClient ftp;

	public FtpScanTool(SyncTask syncTask, DataOperator operate) {
		super();
		this.syncTask = syncTask;
		this.operate = operate;
		this.dtoDirMap = new HashMap<>();
		this.ftp = operate.getFtp();
	}

	/**
	 * pathName is a slash path such as "/data/in". Directories found under it are added as
	 * "/data/in/<name>".
	 */
	public void List(String pathName) throws IOException {
		List<String> list = new ArrayList<String>();
		list.add(pathName);
		int i = 0;
		// Retry budget for the directory at index i. Each exception uses one attempt, and the
		// counter goes back to 3 when i moves on.
		int checkDirectory = 3;
		// Every directory other than the root is entered from this starting directory, so relative
		// names always resolve against the same base.
		String rootPath = ftp.printWorkingDirectory();
		while (list.size() > i && toRun) {
			try {
				String workPace = list.get(i);
				// Exclusion is checked against the slash path, before it is converted to dotted
				// form.
				if (syncTask.getRule().matchExclude(syncTask.getRule().getExcludeListByPath(list.get(i)), workPace)) {
					i++;
					continue;
				}
				// 路径转换为以“.”分隔的形式
				if (workPace.length() > 1) {
					workPace = workPace.substring(1);
					workPace = workPace.replace("/", ".");
				}
				if (StringUtils.isBlank(workPace)) {
					workPace = "/";
				}
				if (!"/".equals(workPace)) {
					ftp.changeWorkingDirectory(rootPath);
				}
				// For "data.in" the client is asked to change to "data.in.". If that change fails,
				// the directory is skipped at once and uses none of its retry budget.
				if ("/".equals(workPace) || ftp.changeWorkingDirectory(workPace + ".")) {
					FTPFile[] files = ftp.listFiles();
					Set<DtoFile> fileset = new HashSet<DtoFile>();
					DtoDir dtoDir = new DtoDir(list.get(i), fileset);
					Map.Entry<String, String> configEntry = syncTask.getRule().findDirMap(list.get(i));
					dtoDir.setDestPath(operate.getDestFilePath(configEntry, list.get(i), null));
					// Tracks the subdirectory names already queued from this listing, after each
					// name has been cut at its first dot.
					Map<String, String> map = new HashMap<String, String>();
					for (FTPFile file : files) {
						// Only regular files with no dot in their name are recorded. Everything
						// else except "." and "..", including a file whose name contains a dot,
						// goes to the directory branch.
						if (file.isFile() && file.getName().indexOf(".") < 0) {
							if (!syncTask.getRule().filterByFilename(file.getName())) {
								continue;
							}
							// Each file gets three attempts. An exception reinitialises the
							// operator, and after three failures the file is dropped with only the
							// logged errors.
							int attemptsLeft = 3;
							while (attemptsLeft > 0) {
								try {
									// Both times are recorded as 0, so only the name and size come
									// from the listing.
									long mTime = 0;
									DtoFile dtoFile = new DtoFile(file.getName(), file.getSize(), mTime, mTime);
									// add returns false when the set already holds an equal
									// DtoFile. Such a file is logged and is not counted again.
									if (dtoDir.getFileList().add(dtoFile)) {
										dtoDir.addBytes(file.getSize());
										syncTask.getStatus().scanFileCountInc();
										syncTask.getStatus().totalBytesAdd(dtoFile.getFilesize());
										// Example: 2500 qualifying files give saves of 1000 and
										// 1000 inside the loop, and the last 500 are saved after
										// it. Each save is preceded by addPage.
										if (dtoDir.getFileList().size() >= 1000) {

											dtoDir.addPage();
											dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
											saveFileList(dtoDir);

											// The directory path is set from the page number only
											// for the save. It is reset here, and the set is
											// emptied so that the next page starts empty.
											dtoDir.setDirPath(dtoDir.getActualPathAndSetPage());
											dtoDir.getFileList().clear();
										}
										break;

									} else {
										//Log file already exist
										 logger.info("File already exist:" + file.getName()+", dir=" + dtoDir.getDirPath());
										break;
									}
								} catch (Exception ex) {
									logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpScanThread.class.getName()));
									//重新初始化连接
									operate.init(syncTask.getRule().getSrcStorConfig().getConfigMap());
									attemptsLeft--;
								}
							}
						} else {
							if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
								String dirName = file.getName();
								// "a.b" is cut to "a", but ".hidden" is kept whole because its dot
								// is at index 0.
								if (dirName.indexOf(".") > 0) {
									dirName = dirName.substring(0, dirName.indexOf("."));
								}
								if (!syncTask.getRule().matchExclude(syncTask.getRule().getSrcExList(),
										list.get(i) + "/" + dirName)) {
									// Names that end up the same after cutting, such as "a.b" and
									// "a.c", are queued only once.
									if (!map.containsKey(dirName)) {
										list.add(list.get(i) + "/" + dirName);
										map.put(dirName, dirName);
									}
								}
							}
						}
					}
					// The page advances even when the set is empty, for example after exactly 1000
					// files. In that case nothing more is saved.
					dtoDir.addPage();
					dtoDir.setDirPathForSkipExistence(dtoDir.getPage());
					if (dtoDir.getFileList().size() > 0) {
						saveFileList(dtoDir);
					}
				} else {
					i++;
					continue;
				}
				i++;
				checkDirectory = 3;
			} catch (Exception ex) {
				logger.error(I2ExceptionUtils.filterExceptionMsg(ex, FtpScanThread.class.getName()));
				//重新初始化连接
				operate.init(syncTask.getRule().getSrcStorConfig().getConfigMap());
				checkDirectory--;
				if (checkDirectory < 1) {
					i++;
					checkDirectory = 3;
				}
			}
		}
	}

	/**
	 * A directory is counted only on its first page. A failed save clears toRun, which
	 * FtpScanThread reads through isToRun to stop the whole scan.
	 */
	private void saveFileList(DtoDir dtoDir) {
		if (1 == dtoDir.getPage()) {
			syncTask.getStatus().scanDirCountInc();
		}
		if (dtoDir.getFileList().size() > 0 && !syncTask.getSuccFileDao().saveOrUpdate(dtoDir, false)) {
			logger.info(syncTask.getRule().getLogPrefix() + "Failed to save scaned file list 2. Stop scan!");
			toRun = false;
			syncTask.getStatus().setStopReason(SyncTaskStatus.STOP_REASON_EXCEPTION);
		}
	}

	public boolean isToRun() {
		return toRun;
	}

	public void setToRun(boolean toRun) {
		this.toRun = toRun;
	}

}
