/*
 * Reads a text listing file line by line and turns each data row into a WosFile on the task's
 * shared queue. Short lines, header lines and separator lines are skipped. Each remaining row is
 * split on whitespace: columns 0 and 5 build the WosFile, and columns 3 and 4 together give its
 * modification time. Each queued row adds one to the task status's parse count. The loop pauses
 * briefly while the queue holds more than 4000 entries, so whatever drains it can catch up. The
 * task must already hold its queue and status before parse() runs.
 */
package com.i2.dto.wos;

import com.i2.util.I2ExceptionUtils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileParser {
    static Logger logger = LogManager.getLogger(FileParser.class.getName());

    private WosTask task = null;
    private String filePath = "";

    public FileParser(String filePath, WosTask task) {
        this.filePath = filePath;
        this.task = task;
    }

    /**
     * Returns 1 when the path does not exist or when reading stops on an exception, which is
     * logged; otherwise 0.
     */
    public int parse() {
        int ret = 0;
        File listDir = new File(this.filePath);

        if (!listDir.exists()) {
            logger.error("The dir to store file list doesn't exist");
            return 1;
        }

        // The formatter is local to this call, so no other thread shares it.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String line = "";

        logger.info("Start to parse:{}", this.filePath);

        try (BufferedReader reader = Files.newBufferedReader(new File(this.filePath).toPath(),
                StandardCharsets.UTF_8)) {
            while ((line = reader.readLine()) != null) {
                // Skip short lines, the header line and separator lines
                if (line.length() >= 40 && !line.startsWith("IMG_SN") && !line.startsWith("------")) {
                    // A kept row with fewer than six tokens throws here, which ends the whole
                    // parse with a return of 1.
                    String[] strItems = line.split("[\\s]+");
                    WosFile wosFile = new WosFile(strItems[0], strItems[5]);
                    // Only the first ten characters of the time column are kept, so "12:30:45.123"
                    // becomes "12:30:45.1". The parse stops after the seconds and ignores ".1". A
                    // time token shorter than ten characters throws and ends the parse.
                    Date fileDate = format.parse(strItems[3] + " " + strItems[4].substring(0, 10));
                    wosFile.setMtime(fileDate.getTime());
                    this.task.getWosFileQueue().put(wosFile);
                    this.task.getStatus().parseFileCountAdd(1);
                    // Slow down when the queue is filling up
                    if (this.task.getWosFileQueue().size() > 4000) {
                        TimeUnit.MILLISECONDS.sleep(50);
                    }
                }
            }
            logger.info("End to parse:{}, status{}", this.filePath, this.task.getStatus());
        } catch (Exception e) {
            // Rows queued before the failure stay on the queue.
            logger.error(I2ExceptionUtils.filterExceptionMsg(e, FileParser.class.getName()));
            ret = 1;
        }

        return ret;
    }

}
