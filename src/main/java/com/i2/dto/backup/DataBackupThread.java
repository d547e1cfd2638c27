/*
 * Backs up the local database directory to object storage. run zips every file under the install
 * data/db directory except names containing "journal", uploads the archive to the bucket and
 * prefix given at construction, deletes the local zip and then prunes old backups in that prefix.
 * All storage calls go through a DataOperator built from the sync config map. Each failing step
 * logs and stops without throwing.
 */
package com.i2.dto.backup;

import com.i2.dto.model.DtoBw;
import com.i2.dto.model.DtoDir;
import com.i2.dto.model.DtoFile;
import com.i2.dto.model.SyncRule;
import com.i2.dto.sync.DataOperator;
import com.i2.dto.sync.DataTransferFactory;
import com.i2.dto.sync.SyncTask;
import com.i2.util.FileUtil;
import com.i2.util.I2ExceptionUtils;
import com.i2.util.SyncConfig;
import com.i2.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataBackupThread implements  Runnable {
    private static final Logger logger = LogManager.getLogger(DataBackupThread.class.getName());
    private String backupPrefix="";
    private static final String splitSymobl = ":";
    private String fileName = "backup_data_";
    private String bucketName = null;

    /**
     * backupPathTmp is split on ':' as bucket and prefix; a path with no ':' throws here. The
     * prefix is normalised to have no leading slash and exactly one trailing slash, e.g. "bk:/db"
     * gives bucket "bk" and prefix "db/".
     */
    public DataBackupThread(String timeStr,String backupPathTmp){
        String[] bucketAndkey = backupPathTmp.split(splitSymobl);
        backupPrefix = bucketAndkey[1];
        if(backupPrefix.startsWith("/")){
            backupPrefix = backupPrefix.substring(1);
        }
        if(!backupPrefix.endsWith("/")){
            backupPrefix = backupPrefix+"/";
        }
        // The archive name "backup_data_<timeStr>" is written inside the db directory itself and
        // used again as the object name.
        fileName = fileName+timeStr;
        bucketName = bucketAndkey[0];
    }

    @Override
    public void run(){
        String parentPrefix = Utils.getInstallPath();
        parentPrefix = parentPrefix+"data"+File.separator+"db"+File.separator;
        Map<String,String> map = SyncConfig.getConfigMap();
        DataOperator operator = DataTransferFactory.getDataOperator(map);
        // The operator gets a task from a default rule with an empty bandwidth string before any
        // upload or scan call is made.
        SyncRule defaultRule = new SyncRule("default","defaultRule");
        defaultRule.setBwStr("");
        SyncTask task = new SyncTask(defaultRule);
        task.getStatus().setDtoBw(new DtoBw(defaultRule.getBwStr()));
        operator.setSyncTask(task);

        File file = new File(parentPrefix);

        List<File> fileList = new ArrayList<>();
        File[] files = file.listFiles();
        if(files != null){
            for (File tofile:files) {
                String file1 = tofile.getName();
                // Files with "journal" in the name are left out; a missing or unreadable directory
                // gives an empty list.
                if(!file1.contains("journal")){
                    fileList.add(tofile);
                }
            }
        }
        try {
            if(!FileUtil.zipCompress(parentPrefix+ fileName,fileList)){
                logger.error("zipCompress files failed");
                return;
            }
            DtoFile dtoFile = new DtoFile();
            dtoFile.setDstPath(bucketName+":"+backupPrefix+ fileName);
            // A non-zero result stops the run and leaves the local zip in place.
            int ret = operator.upload(parentPrefix+ fileName,dtoFile);
            if( 0 != ret){
                logger.error("upload data zip failed");
                return;
            }
            File file1 = new File(parentPrefix+fileName);
            file1.delete();
            //keep at most 30 backups in the backup directory
            operator.dirScanStart(bucketName+":"+backupPrefix.substring(0,backupPrefix.length()-1),false);
            while (operator.dirHasMore()){
                List<DtoDir> dirList = operator.dirGet();
                if(null != dirList && dirList.size()>0){
                    DtoDir dir = dirList.get(0);
                    Set<DtoFile> dtoFileList = dir.getFileList();
                    if(null != dtoFileList && dtoFileList.size()>30){
                        DtoFile firstFile = (DtoFile)dtoFileList.toArray()[0];
                        operator.delete(dir.getDirPath()+firstFile.getFilename());
                    }
                }
            }
        }catch (Exception ex){
            logger.error("revert file fail");
            logger.error(I2ExceptionUtils.filterExceptionMsg(ex, DataBackupThread.class.getName()));
        }
    }
}
