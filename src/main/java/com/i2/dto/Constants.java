/*
 * Central table of shared names and numeric codes. It holds the configuration, key and certificate
 * file names that the sync host and agent look up, plus integer error codes grouped into numeric
 * ranges by subsystem. The values are compared across processes and stored results, so changing a
 * number alters what callers and peers see for that error.
 */
package com.i2.dto;

public class Constants {

    /**
     * Base file names for the agent, sync host and system configuration; code elsewhere joins them
     * to a directory.
     */
    public static final String AGENT_CONFIG_FILE = "dtoagent.conf";
    public static final String SYNCHOST_CONFIG_FILE = "dtoreg.conf";
    public static final String SYSTEM_CONFIG_FILE = "system.conf";


    /**
     * Two separate ES configuration files, one for current settings and one for history settings.
     */
    public static final String ES_CONFIG_FILE = "es.conf";
    public static final String ES_HISTORY_CONFIG_FILE = "esHistory.conf";

    //auth file
    public static final String AUTH_FILE = "auth.conf";

    /**
     * Configuration file name used for the etcd connection settings.
     */
    public static final String ETCD_CONFIG_FILE = "regdto.conf";

    /**
     * PEM and JKS hold the same certificate material in two formats for the libraries that read
     * each one.
     */
    public static final String PEM_FILE = "i2.pem";

    public static final String JKS_FILE = "i2.jks";

    /**
     * Plain names "in" and "out", used as directory or file names for the two transfer directions.
     */
    public static final String IN_FILE = "in";
    public static final String OUT_FILE = "out";

    /**
     * Suffixes that are appended to a key name to form the private and public key file names.
     */
    public static final String PRIVATE_KEY = "_private_key.pem";
    public static final String PUBLIC_KEY  = "_public_key.pem";

    /**
     * Prefixes that tell working keys from certificate keys; CERT_FILE_NAME is a PKCS#12 store and
     * CERT_ALIAS is the entry name inside it.
     */
    public static final String KEY_PREFIX_WORK = "i2";
    public static final String KEY_PREFIX_CERT = "cert";
    public static final String CERT_FILE_NAME   = "i2_cert.p12";
    public static final String CERT_ALIAS = "i2dto_cert";

    /*
     *   error code schedule
     *              0-2000       windows error or linux errno
     *              2001-2999    extend error code for exist file deal
     *              3000-3999    error code for sync storage
     *              3010-3019    error code for start/stop  sysnc task
     *              3101-3199     error code for register api
     *              3201-3219     error code for start/stop sysnc agent
     *              3301-3319     error code for start/stop sysnc host
     *              3321-3339     error code for start/stop rule
     *              3400          error code for agent license check fail
     *              3500-3599     error code dir not exist
     *              3600-3699     error code  storage unsupport usermeta
     *              3701-3750     error code for key check and renewal
     *              9999         error code doing unkown fault
     */

    public static final int ERROR_FILE_NOT_FOUND =2;
    /**
     * The codes from 2 to 33 reuse the Windows system error numbers of the same names, so an OS
     * error can be passed through without being changed.
     */
    public static final int ERROR_PATH_NOT_FOUND =3;
    public static final int ERROR_ACCESS_DENIED =5;
    public static final int ERROR_NOT_ENOUGH_MEMORY =8;
    public static final int ERROR_OUTOFMEMORY =14;
    public static final int ERROR_INVALID_DRIVE =15;
    public static final int ERROR_NO_MORE_FILES =18;
    public static final int ERROR_WRITE_PROTECT =19;
    public static final int ERROR_CRC =23;
    public static final int ERROR_WRITE_FAULT =29;
    public static final int ERROR_SHARING_VIOLATION =32;
    public static final int ERROR_LOCK_VIOLATION =33;

    /**
     * File comparison results in the 2001-2004 extension range; they describe what to do with a
     * file that already exists.
     */
    public static final int ERROR_FILE_SAME =2001;
    public static final int ERROR_FILE_NEW =2002;
    public static final int ERROR_FILE_UPDATE =2003;
    public static final int ERROR_FILE_RETRY =2004;

    /**
     * Codes 3000-3006 cover storage connection, the inner database and per-file transfer steps.
     */
    public static final int ERROR_CONNECT_STORAGE =3000;
    public static final int ERROR_WIRTE_INNERDB=3001;
    public static final int ERROR_PROCESS_FILE=3002;
    public static final int ERROR_UPLOAD_FILE=3003;
    public static final int ERROR_DELETE_FILE=3004;
    public static final int ERROR_DOWNLOAD_FILE=3005;
    public static final int ERROR_UNCOMPRESS_FILE=3006;


    /**
     * Sync task lifecycle codes start at 3010, just after the storage block.
     */
    public static final int ERROR_TASK_EXIST=3010;
    public static final int ERROR_TASK_NOEXIST=3011;
    public static final int ERROR_TASK_RUNNING=3012;
    public static final int ERROR_TASK_STOPPED=3013;
    public static final int ERROR_TASK_WRONGID=3014;

    /**
     * Register API codes 3101-3106 cover identity, token, lock and check failures.
     */
    public static final int ERROR_RPC_CCUUID_WRONG=3101;
    public static final int ERROR_RPC_AUTH_FAIL=3102;
    public static final int ERROR_RPC_MACHINEUUID_WRONG=3103;
    public static final int ERROR_RPC_INVALID_TOKEN=3104;
    public static final int ERROR_RPC_LOCKED=3105;
    public static final int ERROR_RPC_CHECK_FAIL=3106;

    /**
     * Agent codes 3201-3208 cover saving, deleting, configuration file presence, parameters,
     * start/stop and the MongoDB connection.
     */
    public static final int ERROR_AGENT_SAVE_FAIL=3201;
    public static final int ERROR_AGENT_DELETE_FAIL=3202;
    public static final int ERROR_AGENT_CONFFILE_EXIST=3203;
    public static final int ERROR_AGENT_CONFFILE_NONEXIST=3204;
    public static final int ERROR_AGENT_PARAM_WRONG=3205;
    public static final int ERROR_AGENT_START_FAIL=3206;
    public static final int ERROR_AGENT_STOP_FAIL=3207;
    public static final int ERROR_AGENT_CONNECT_MONGODB_FAIL=3208;


    /**
     * Sync host codes 3301-3307 mirror the agent codes and add a modify failure.
     */
    public static final int ERROR_SYNCHOST_SAVE_FAIL=3301;
    public static final int ERROR_SYNCHOST_DELETE_FAIL=3302;
    public static final int ERROR_SYNCHOST_CONFFILE_EXIST=3303;
    public static final int ERROR_SYNCHOST_CONFFILE_NONEXIST=3304;
    public static final int ERROR_SYNCHOST_PARAM_WRONG=3305;
    public static final int ERROR_SYNCHOST_CONNECT_MONGODB_FAIL=3306;
    public static final int ERROR_SYNCHOST_MODIFY_FAIL=3307;

    /**
     * Sync rule codes use 3321-3325; download rules use 3331-3335 within the same 3321-3339 rule
     * range.
     */
    public static final int ERROR_SYNRULE_PARAM_WRONG=3321;
    public static final int ERROR_SYNRULE_EXIST=3322;
    public static final int ERROR_SYNRULE_NONEXIST=3323;
    public static final int ERROR_SYNRULE_START_FAIL=3324;
    public static final int ERROR_SYNCRULE_STOP_FAIL=3325;

    public static final int ERROR_DOWNRULE_PARAM_WRONG=3331;
    public static final int ERROR_DOWNRULE_EXIST=3332;
    public static final int ERROR_DOWNRULE_NONEXIST=3333;
    public static final int ERROR_DOWNRULE_START_FAIL=3334;
    public static final int ERROR_DOWNRULE_STOP_FAIL=3335;
    /**
     * Codes 3336-3338 apply to rules in general: a duplicate name, lifecycle rule saving and the
     * encryption password check.
     */
    public static final int ERROR_RULE_NAME_EXIST=3336;
    public static final int ERROR_SAVE_LIFECYCLE_RULE=3337;
    public static final int ERROR_INVALID_ENCRYPT_PASS=3338;


    public static final int ERROR_LICENSECHECK_FAIL=3400;


    public static final int ERROR_DIR_NONEXIST=3500;


    public static final int ERROR_STORAGE_UNSUPPORT_USERMETA=3600;

    /**
     * Key check and renewal codes begin the 3701-3750 range.
     */
    public static final int ERROR_KEY_NOT_EXISTS = 3701;
    public static final int ERROR_KEY_NOT_MATCH = 3702;
    public static final int ERROR_KEY_RANDOM_NOT_MATCH = 3703;
    public static final int ERROR_KEY_RENEWAL_FAIL = 3704;

    /**
     * Catch-all code for faults that have no more specific value.
     */
    public static  int ERROR_UNKNOWN=9999;


    /**
     * The 8887-8895 codes form their own block between the 3000s and 9999, for archiving, version
     * checks, RPC calls, download URLs, backup records and the backup path.
     */
    public static final int ERROR_NOTE_FTPFILE_MESSAGE_FAIL = 8887;
    public static final int ERROR_ARCHIVE_RECORD_FAIL = 8888;
    public static final int ERROR_CURRENT_VERSION = 8889;
    public static final int ERROR_VERSION = 8890;
    public static final int ERROR_CALL_RPC = 8891;
    public static final int ERROR_GET_DOWNLOAD_URL = 8892;
    public static final int ERROR_ADD_BACKUP_RECORD_FAIL = 8893;
    public static final int ERROR_ES_CONFFILE_NONEXIST = 8894;
    public static final int ERROR_NO_BACKUP_PATH = 8895;

}
