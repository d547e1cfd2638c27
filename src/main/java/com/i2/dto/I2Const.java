/*
 * Shared constants for the server, held as fields of an interface, so each one is implicitly
 * public, static and final and any implementing class reads them without qualification. They fall
 * into families that other code compares against. There are file paths built by joining an etc
 * prefix with a file name, option key names and their numeric defaults, and single-character or
 * small-integer codes for rule types, policies, states and message kinds. The rest are method-name
 * strings and numeric error codes. Most are compile-time constants that javac copies into every
 * class that uses them, so changing a value means recompiling those classes. LINESEPER and SVRADDR
 * are set when the interface initialises and are not copied.
 */
package com.i2.dto;

public interface I2Const {
    /**
     * Ends with a colon and a space, so prefixing a message needs no extra separator: I2MARK +
     * "ok" gives "I2: ok".
     */
    public static final String I2MARK = "I2: ";

    public static final String VER_PRE    = "NPSVR";  
    public static final String VER        = "7.1.69.20101503";
    public static final String TMPSNAP    = "I2VP TMP SNAPSHOT";
    public static final String SNAPNAME   = "Restore Point : ";

    /**
     * Kept as a dotted string like VER. String.compareTo orders such strings character by
     * character, not part by part as numbers, so "9" compares greater than "10".
     */
    public static final String DATA_AGENT_OLDEST_VER = "7.1.69.20122202";
    public static final String REPO_VER   = "2";
    public static final String BUILD_NO   = "122212";

    public static final String SEPARATOR_KEY = " KEY@@@KEY ";  
    public static final String SEPARATOR_PARAM = " PARAM@@@PARAM ";

    /**
     * Starts with a fixed "\n" rather than LINESEPER, so this line break is the same on every
     * platform. Text ending with it closes an sdata element, and is well-formed XML only if a
     * matching start tag came earlier.
     */
    public static final String XML_FOOTER = "\n</sdata>";

    /**
     * A java.util.Formatter placeholder, where each "%s" in a pattern takes the next argument.
     * String.format(PH + SP + PH, "a", "b") yields "a,b".
     */
    public static final String PH = "%s"; 
    /**
     * Single-character separators. As regular expressions, ",", ";", " ", "#" and "-" each match
     * themselves literally, so they can be passed to String.split unchanged.
     */
    public static final String SP = ",";
    public static final String MSP = ";";
    public static final String LSP = " ";
    public static final String FSP = "#";
    public static final String SSP = "-";
    /**
     * The Java literal holds a backslash and a pipe, and as a regular expression it matches one
     * literal "|". A bare "|" is an empty alternation and would split between every character.
     * With VSP, "a|b".split(VSP) yields "a" and "b".
     */
    public static final String VSP = "\\|";

    public static final String HDLK     = "vp";
    public static final String CLOUDRPC = "cloud";

    /**
     * The prefix and suffix wrap a middle part into a log file name: LOG_PREFIX + "x" + LOG_SUFFIX
     * gives "npsvr_x.log".
     */
    public static final String LOG_PREFIX = "npsvr_";
    public static final String LOG_SUFFIX = ".log";

    /**
     * Each directory prefix ends in its own separator, so a file name appends directly. The Linux
     * paths are absolute. The Windows ones have no drive or leading separator, so java.io.File
     * resolves them against the process's working directory.
     */
    public static final String ETC_LINUX      = "/etc/npsvr/";
    public static final String ETC_WIN        = "etc\\";
    public static final String ETC_RULES_LINUX = "/etc/npsvr/rules/";
    public static final String ETC_RULES_WIN = "etc\\rules\\";
    public static final String MCFG_FILE      = "npsvr.ini";
    public static final String LOG4J_CONFIG_FILE = "log4j.xml";
    public static final String PACKAGE_DIR       = "package";
    public static final String DATAAGENT_PACKAGE_NAME = "info2soft-DataAgent.exe";
    /**
     * These two start with a backslash, so they append to a directory path that has no trailing
     * separator: "dir" + DATAAGENT_EXE_NAME gives dir\DataAgent.exe.
     */
    public static final String DATAAGENT_EXE_NAME        = "\\DataAgent.exe";
    public static final String DATAAGENT_UNINSTALL_EXE_NAME = "\\unins000.exe";
    /**
     * Starts with a space, so it appends directly after an executable path to form a single
     * command-line string.
     */
    public static final String DATAAGENT_INSTALL_CMD   = " /verysilent /suppressmsgboxes";

    /**
     * Joined at compile time: MCFG_LINUX is /etc/npsvr/npsvr.ini and LOG4J_LINUX is
     * /etc/npsvr/log4j.xml. Editing ETC_LINUX moves all of these paths together once the users are
     * recompiled.
     */
    public static final String MCFG_LINUX = ETC_LINUX + MCFG_FILE;
    public static final String LOG4J_LINUX = ETC_LINUX + LOG4J_CONFIG_FILE;
    /**
     * At run time each Java "\\" is one backslash, so MCFG_WIN is the relative path etc\npsvr.ini.
     */
    public static final String MCFG_WIN   = ETC_WIN + MCFG_FILE;
    public static final String LOG4J_WIN  = ETC_WIN + LOG4J_CONFIG_FILE;

    /**
     * Same prefix pattern: VPCFG_LINUX is /etc/npsvr/vp.dat and VPCFG_WIN is etc\vp.dat. The RCFG
     * and ORCHCFG paths below follow it with sched.dat and orch.dat.
     */
    public static final String VPCFG_FILE = "vp.dat";
    public static final String VPCFG_LINUX = ETC_LINUX + VPCFG_FILE;
    public static final String VPCFG_WIN  = ETC_WIN + VPCFG_FILE;

    public static final String RCFG_FILE  = "sched.dat";
    public static final String RCFG_LINUX  = ETC_LINUX + RCFG_FILE;
    public static final String RCFG_WIN   = ETC_WIN + RCFG_FILE;

    public static final String ORCHCFG_FILE  = "orch.dat";
    public static final String ORCHCFG_LINUX  = ETC_LINUX + ORCHCFG_FILE;
    public static final String ORCHCFG_WIN   = ETC_WIN + ORCHCFG_FILE;

    /**
     * Starts with "npsvr_" like LOG_PREFIX but has no directory part. Its location therefore
     * depends on the directory it is joined to, or else on the working directory.
     */
    public static final String DEBUGOUT  = "npsvr_debuginfo.txt";

    /**
     * A date pattern for SimpleDateFormat or DateTimeFormatter. HH is the 24-hour clock, and for
     * four-digit years the output is 19 characters, separated by "-", one space and ":".
     */
    public static final String PolicyDateFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * The same fields with no separators, giving 14 digits. Every field is fixed-width, so
     * comparing two such strings lexically orders them by time.
     */
    public static final String CloudSnapDateFormat = "yyyyMMddHHmmss";

    /**
     * '<' and '>' are not regex metacharacters, so String.split(STRING_SPLIT) splits on the
     * literal two-character sequence.
     */
    public static final String STRING_SPLIT = "<>";
    public static final byte[] SVRADDR  = {0,0,0,0};
    public static final int BKDEFAULTPORT = 26821;

    public static final int WAITSEC = 10;
    public static final int STIMEOUT = 60;       // socket timeout
    public static final int PUSHWAIT_DEFAULT_BK = 60;      // push_wait
    /**
     * 30*60 evaluates to 1800. That is the same number as DTL_DEFAULT and RPC_RPLY_TO, and 30
     * times PUSHWAIT_DEFAULT_BK (60).
     */
    public static final int PUSHWAIT_DEFAULT_OTHER = 30*60;      // push_wait
    public static final int PUSHNOWAIT_DEFAULT = 0;      // push_no_wait
    public static final int DTL_DEFAULT = 30*60;         // detail_query_timeout
    /**
     * 900 seconds is 15 minutes. Multiplying by 1000 in long arithmetic gives 900000 for APIs that
     * take milliseconds.
     */
    public static final long DATAAGENT_WAIT_TIMEOUT = 900; //s
    public static final long INSUFFICIENT_LOG_SPACE = 100;

    public static final int MAX_BUFFER_SIZE = 32;

    /**
     * Option key names, looked up as exact strings. All are lowercase with underscores except the
     * two ending in "Ms", so a case-sensitive lookup of "rpc_request_timeoutms" would not match
     * OPT_RPC_CONN_TO_MS.
     */
    public static final String OPT_LOG_LEVEL = "log_level";
    public static final String OPT_LOG_DIR   = "log_dir";
    public static final String OPT_LISTEN    = "listen";
    public static final String OPT_CC_UUID   = "cc_uuid";
    public static final String OPT_G_UUID   = "uuid";
    public static final String OPT_CC_IP     = "cc_ip";
    /**
     * Each RPC timeout has two keys, one ending in Ms and one without. The numeric defaults
     * RPC_CONN_TO (10) and RPC_RPLY_TO (1800) further down carry no unit of their own.
     */
    public static final String OPT_RPC_CONN_TO_MS = "rpc_request_timeoutMs";
    public static final String OPT_RPC_CONN_TO    = "rpc_request_timeout";
    public static final String OPT_RPC_REPLY_TO_MS = "rpc_reply_timeoutMs";
    public static final String OPT_RPC_REPLY_TO   = "rpc_reply_timeout";
    public static final String OPT_RPC_RETRY   = "rpc_retry";
    public static final String OPT_MAX_THREADSUM   = "max_thread_sum";
    public static final String OPT_RPC_PUSHWAIT_TIMEOUT = "rpc_pushwait_timeout";
    public static final String OPT_RETRY_TIMES         = "retry_times";
    public static final String OPT_RETRY_INTERVAL           = "retry_interval";
    public static final String OPT_CC_PORT      = "cc_port";
    public static final String OPT_CONSOLIDATE_SOURCE_DISKS = "consolidate_source_disks";
    public static final String OPT_BACKUP_WHOLE_DISKS = "backup_whole_disks";
    public static final String OPT_CHECK_SOURCE_SPACE = "check_source_space";
    public static final String OPT_REFRESH_VP_OBJECTS_INTERVAL_IN_HOUR = "refresh_vp_objects_interval_in_hour";
    public static final String OPT_OS_USER   = "os_user";
    public static final String OPT_OS_CODE   = "os_passwd";

    /**
     * Holds only a path starting with "/", with no scheme, host or port, so a full URL has to be
     * built around it.
     */
    public static final String CC_LOG_URL = "/i2/i2/log_server.php";

    public static final String CC_LOG_I = "log_server";
    /**
     * Default port number. Its name shares a stem with the option key OPT_CC_PORT.
     */
    public static final int    CC_PORT  = 58080;

    public static final String DEFAULTID = "00000000-0000-0000-0000-000000000000";

    public static final String CLOUD_SYSTEM_DISK_PRE = "FFO-BS";
    public static final String CLOUD_DATA_DISK_PRE = "FFO-BD";
    public static final String CLOUD_ATTACHMENT_PRE = "/dev/vd";

    /**
     * A separate level scale from the one below: these three are ints 0 to 2, while the
     * LOG_LEVEL_* constants that follow are chars '0' to '3'.
     */
    public static final int LOG_LEVEL_NORMAL  = 0;
    public static final int LOG_LEVEL_DEBUG   = 1;
    public static final int LOG_LEVEL_INSPECT = 2;

    /**
     * These are chars, not ints. LOG_LEVEL_DEFAULT is '3', whose int value is 51, so comparing it
     * with the int 3 or with LOG_LEVEL_INSPECT is false. Compare against a char, such as a
     * character taken from a string. The chars rise from '0' for ERR to '3' for DEFAULT, so c >=
     * LOG_LEVEL_INFO holds for '2' and '3'.
     */
    public static final char LOG_LEVEL_DEFAULT = '3';
    public static final char LOG_LEVEL_INFO    = '2';
    public static final char LOG_LEVEL_WARN    = '1';
    public static final char LOG_LEVEL_ERR     = '0';

    /**
     * Unlike ETC_LINUX, neither log directory ends with a separator, so joining a file name needs
     * one inserted: LOG_DIR_LINUX + "/" + "npsvr_x.log". LOG_DIR_WIN is relative.
     */
    public static final String LOG_DIR_LINUX = "/var/i2data/log";
    public static final String LOG_DIR_WIN   = "log";

    /**
     * Default port numbers. All of them, like CC_PORT 58080 above, lie in the valid TCP range 1 to
     * 65535.
     */
    public static final int LISTEN  = 26823;
    public static final int RXTXPORT = 26835;
    /**
     * 5985 and 5986 are the standard WS-Management ports for HTTP and HTTPS, which matches the
     * plain and SSL names.
     */
    public static final int HYPERV_PORT = 5985;
    public static final int HYPERV_PORT_SSL = 5986;
    /**
     * Numeric defaults whose names parallel the OPT_ keys above: RPC_CONN_TO with OPT_RPC_CONN_TO,
     * RPC_RETRY with OPT_RPC_RETRY, MAX_THREAD_SUM with OPT_MAX_THREADSUM, and RETRY_TIMES and
     * RETRY_INTERVAL with their own keys. RPC_RPLY_TO is 30*60 = 1800.
     */
    public static final int RPC_CONN_TO = 10;
    public static final int RPC_RPLY_TO = 30*60;
    public static final int RPC_RETRY  = 3;
    public static final int MAX_THREAD_SUM = 4;
    public static final int RETRY_TIMES       = 5;
    public static final int RETRY_INTERVAL         = 5;

    public static final int DefaultBakVerLimit = 255;
    public static final int DefaultBakPerLimit = 64;

    public static final int DEFAULT_TCODE = 31;
    public static final int DISKCFGLEN = 11;

    public static final int DBTP_RAW = 0;  // db type raw
    public static final int DBTP_FMT = 1;  // db type formatted fs

    /**
     * A bound pair with MIN_QUERY_INTERVAL below MAX_QUERY_INTERVAL, 5000 apart. The lower bound
     * equals MaxStateRefreshIntervalMs.
     */
    public static final int MIN_QUERY_INTERVAL = 5000;
    public static final int MAX_QUERY_INTERVAL = 10000;

    /**
     * String.equals is case-sensitive, so only the exact lowercase "independent" matches;
     * equalsIgnoreCase would also accept other casings.
     */
    public static final String UNSUPPORT_DISK_TYPE = "independent";

    /**
     * Consecutive codes 0 to 2, so a valid value v satisfies TEMP_FAILOVER <= v <= UNDO_FAILOVER.
     */
    public static final int TEMP_FAILOVER = 0;
    public static final int FOREVER_FAILOVER = 1;
    public static final int UNDO_FAILOVER = 2;

    /**
     * Start at 1, so 0 carries none of these three meanings.
     */
    public static final int ALREADY_BACKUP = 1;
    public static final int ALREADY_MOVE = 2;
    public static final int ALREADY_COPY = 3;

    /**
     * VM_NORULE is an int, while VM_LOCK and VM_UNLOCK are the strings "1" and "0". Lock flags
     * therefore compare with equals, and the int 0 and the string "0" cannot be compared without
     * converting one of them.
     */
    public static final int VM_NORULE = 0;
    public static final String VM_LOCK = "1";
    public static final String VM_UNLOCK = "0";

    /**
     * A charset name accepted by Charset.forName and String.getBytes(String).
     * StandardCharsets.UTF_8 denotes the same charset.
     */
    public static final String CHARSET = "UTF-8";

    /**
     * Unlike the others, this is read from System.lineSeparator() when the interface initialises.
     * It is "\n" on Linux and "\r\n" on Windows, and it is not inlined into the classes that use
     * it.
     */
    public static final String LINESEPER = System.lineSeparator();

    /**
     * Rule-type codes as chars, each letter distinct. The PTP_ constants further down reuse some
     * of these letters as one-character Strings. RTP_FF2VM 'f' and PTP_F "f" match only after
     * conversion, as in String.valueOf(RTP_FF2VM).equals(PTP_F).
     */
    public static final char RTP_BAK = 'b';
    public static final char RTP_REC = 'r';
    public static final char RTP_MOV = 'm';
    public static final char RTP_PRT = 'p';
    public static final char RTP_IRC = 'i';
    public static final char RTP_CLOUD_BAK = 'c';
    public static final char RTP_ORC = 'o';
    public static final char RTP_CDM = 'd';
    public static final char RTP_FF2VM = 'f';
    public static final char RTP_FRC = 'e';

    /**
     * Not consecutive (0, 1, 5 and 6), so a range check such as v <= VPTYPE_HYPERV covers only the
     * first two.
     */
    public static final int VPTYPE_VMWARE = 0;
    public static final int VPTYPE_HYPERV = 1;
    public static final int VPTYPE_CLOUD = 5;
    public static final int VPTYPE_FF2VM = 6;

    /**
     * Full names, short names and task-type strings come in parallel sets, but not every entry has
     * a partner. RNM_FFO_SHORT has no full-name partner, RNM_FF2VM has no short partner, and
     * RNM_PRT_SHORT is "REP".
     */
    public static final String RNM_BAK = "backup";
    public static final String RNM_REC = "recovery";
    public static final String RNM_MOV = "move";
    public static final String RNM_PRT = "replication";
    public static final String RNM_IRC = "instant recovery";
    public static final String RNM_ORC = "orchestrate";
    public static final String RNM_CLOUD_BAK = "cloudbackup";
    public static final String RNM_FF2VM = "ff2vm";
    public static final String RNM_FRC = "file recovery";

    public static final String RNM_BAK_SHORT = "BAK";
    public static final String RNM_REC_SHORT = "REC";
    public static final String RNM_MOV_SHORT = "MOV";
    public static final String RNM_PRT_SHORT = "REP";
    public static final String RNM_IRC_SHORT = "IRC";
    public static final String RNM_ORC_SHORT = "ORC";
    public static final String RNM_FFO_SHORT = "FFO";
    public static final String RNM_FRC_SHORT = "FRC";

    /**
     * The VP_ task types number seven, so startsWith("VP_") covers exactly these. The cloud and
     * FFO types below use other prefixes.
     */
    public static final String TASK_TYPE_BAK = "VP_BK";
    public static final String TASK_TYPE_REC = "VP_RC";
    public static final String TASK_TYPE_MOV = "VP_MV";
    public static final String TASK_TYPE_PRT = "VP_PT";
    public static final String TASK_TYPE_IRC = "VP_IR";
    public static final String TASK_TYPE_ORC = "VP_OR";
    public static final String TASK_TYPE_FRC = "VP_FR";

    public static final String TASK_TYPE_CLOUD_BAK = "I2CLOUD_OR";

    public static final String TASK_TYPE_FFO_ORC = "FFO_OR";
    public static final String TASK_TYPE_FF2VM = "FFO_BK";

    /**
     * One-letter Strings, distinct from one another. See the RTP_ comment above for comparing them
     * with chars.
     */
    public static final String PTP_F = "f";
    public static final String PTP_O = "o";
    public static final String PTP_I = "i";
    public static final String PTP_D = "d";
    public static final String PTP_R = "r";
    public static final String PTP_M = "m";

    /**
     * Policy codes as chars, each letter distinct within this set. 'd', 'm' and 'o' also appear
     * among the RTP_ codes, so the set a char came from decides its meaning.
     */
    public static final char PLCY_ONE = 'o';
    public static final char PLCY_HOURLY = 'h';
    public static final char PLCY_DALIY = 'd';
    public static final char PLCY_WEEKLY = 'w';
    public static final char PLCY_MONTHLY = 'm';
    public static final char PLCY_SEASONLY = 's';
    public static final char PLCY_NONE = 'n';
    public static final char PLCY_YEARLY  = 'y';
    public static final char PLCY_AUTO = 'a';

    /**
     * 0xf00 has bits 0x100, 0x200, 0x400 and 0x800 set, and 0xe00 is the same without 0x100. For v
     * = 0x100, (v & PLCY_SCHE) != 0 is true while (v & PLCY_CYCL) != 0 is false.
     */
    public static final int PLCY_SCHE = 0xf00;
    public static final int PLCY_CYCL = 0xe00;

    /**
     * Single bits 0x10, 0x20 and 0x40, below the 0xf00 mask range. They can be OR-ed together
     * (0x10 | 0x20 = 0x30) and with the masks without overlapping.
     */
    public static final int PLCY_SCHE_MD = 0x10;
    public static final int PLCY_SCHE_WD = 0x20;
    public static final int PLCY_SCHE_D  = 0x40;

    // conf status
    public static final int CONF_WAIT = 0x01;
    /**
     * CONF_WAIT 0x01 and CONF_GVUP 0x02 are separate bits, so both can be set in one int (0x03)
     * and each tested with &.
     */
    public static final int CONF_GVUP = 0x02;

    /**
     * States 0 to 3 in order, with VP_UNKNOWN the highest, so any v > VP_UNKNOWN falls outside
     * this set.
     */
    public static final int VP_ONLINE  = 0;  // online
    public static final int VP_OFFLINE = 1;  // offline
    public static final int VP_TOKENMISSMATCH = 2;  // token missmatch
    public static final int VP_UNKNOWN = 3;

    /**
     * Orchestration results 0 to 3, with ORCH_DONE as 0.
     */
    public static final int ORCH_DONE = 0;
    public static final int ORCH_FAILED = 1;
    public static final int ORCH_PREPARING = 2;
    public static final int ORCH_OFFLINE = 3;

    /**
     * Every rule state is distinct and none uses 3. Values run from 0 to 24, plus RL_STAT_FAILED
     * at -1, so v >= RL_STAT_IDLE excludes only the failed state.
     */
    public static final int RL_STAT_IDLE     = 0;
    public static final int RL_STAT_STOP     = 1;
    public static final int RL_STAT_START    = 2;
    public static final int RL_STAT_QTSK     = 4;
    public static final int RL_STAT_SUM      = 5;
    public static final int RL_STAT_RETRY    = 6;
    public static final int RL_STAT_TRANS    = 7;
    public static final int RL_STAT_MGLC     = 8;
    public static final int RL_STAT_GUARD    = 9;
    public static final int RL_STAT_DONE     = 10;
    public static final int RL_STAT_CRVM     = 11;
    public static final int RL_STAT_ERUL     = 12;
    public static final int RL_STAT_MOVE     = 13;
    public static final int RL_STAT_STAL     = 14;
    public static final int RL_STAT_RVT      = 15;
    public static final int RL_STAT_PEND     = 16;
    public static final int RL_STAT_RUN      = 17;
    public static final int RL_STAT_FAILOVERING = 18;
    public static final int RL_STAT_FAILOVERED = 19;
    public static final int RL_STAT_VPPERMISSION = 20;
    public static final int RL_STAT_TRANSFINISH =21;
    public static final int RL_STAT_ATTACHING = 22;
    public static final int RL_STAT_DETACHING = 23;
    public static final int RL_STAT_DETACHED = 24;
    public static final int RL_STAT_FAILED   = -1;

    /**
     * Values 0, 1, 4 and 8 are not consecutive, so they are matched one by one rather than by
     * range.
     */
    public static final int CLOUD_TASK_DONE = 0;
    public static final int CLOUD_TASK_STOP = 1;
    public static final int CLOUD_TASK_MIR = 4;
    public static final int CLOUD_TASK_TIME_WAITING = 8;


    /**
     * Schedule kinds 0 to 6, written in hex, distinct and consecutive, so each maps to an index
     * 0..6.
     */
    public static final int SCHD_FIX_ONE_TIME   = 0X00;
    public static final int SCHD_DELAY_CYCLE    = 0X01;
    public static final int SCHD_DELAY_ONE_TIME = 0X02;
    public static final int SCHD_FIX_CYCLE = 0X03;
    public static final int SCHD_FR_FIX_CYCLE = 0X04;
    public static final int SCHD_FR_DELAY_CYCLE = 0X05;
    public static final int SCHD_CYCLE = 0X06;

    public static final String PROGDN = "DON";

    /**
     * Millisecond bounds 4*1000 = 4000 and 5*1000 = 5000.
     */
    public static final int MinStateRefreshIntervalMs = 4*1000;
    public static final int MaxStateRefreshIntervalMs = 5*1000;

    /**
     * Device types start at 1, so 0 matches none of them. The controller types below start at 0
     * with CTRL_BSLGC.
     */
    public static final int DEVTYPE_CTLR = 1;
    public static final int DEVTYPE_DISK = 2;
    public static final int DEVTYPE_NIC = 3;
    public static final int DEVTYPE_CDROM = 4;
    public static final int DEVTYPE_FLOPPY = 5;

    public static final int CTRL_BSLGC = 0;
    public static final int CTRL_LSILGC = 1;
    public static final int CTRL_LSILGCSAS = 2;
    public static final int CTRL_PARASCSI = 3;

    public static final int CTRL_SATA = 4;
    public static final int CTRL_USB = 5;
    public static final int CTRL_USBXHCI = 6;
    public static final int CTRL_IDE = 7;
    public static final int CTRL_NVME = 8;

    /**
     * Each code is MSG_TYPE_GENER plus an offset, and with GENER at 0 they equal the offsets:
     * MSG_TYPE_TASK_OP is 7 and MSG_TYPE_UNLOCKVM is 14.
     */
    public static final int MSG_TYPE_GENER = 0;
    public static final int MSG_TYPE_VERINFO = MSG_TYPE_GENER + 1;
    public static final int MSG_TYPE_VMCFG = MSG_TYPE_GENER + 2;
    public static final int MSG_TYPE_CBOFLE = MSG_TYPE_GENER + 3;
    public static final int MSG_TYPE_CBT_START =MSG_TYPE_GENER + 4;
    public static final int MSG_TYPE_CBT_END = MSG_TYPE_GENER + 5;
    public static final int MSG_TYPE_INIT = MSG_TYPE_GENER + 6;
    public static final int MSG_TYPE_TASK_OP = MSG_TYPE_GENER +7;
    public static final int MSG_TYPE_CLN = MSG_TYPE_GENER +8;
    public static final int MSG_TYPE_CLNALL = MSG_TYPE_GENER +9;
    public static final int MSG_TYPE_INFO = MSG_TYPE_GENER +9;
    public static final int MSG_TYPE_RULE = MSG_TYPE_GENER +10;
    public static final int MSG_TYPE_VP = MSG_TYPE_GENER +11;
    public static final int MSG_TYPE_BKSVR = MSG_TYPE_GENER +12;
    public static final int MSG_TYPE_THD = MSG_TYPE_GENER +13;
    public static final int MSG_TYPE_UNLOCKVM = MSG_TYPE_GENER +14;

    /**
     * A second numbering space from 0 to 5 that overlaps the one above. MSG_TYPE_V2L is 1, the
     * same int as MSG_TYPE_VERINFO, so which set a value belongs to comes from context.
     */
    public static final int MSG_TYPE_V2V = 0;
    public static final int MSG_TYPE_V2L = 1;
    public static final int MSG_TYPE_VLV = MSG_TYPE_V2V + 2;
    public static final int MSG_TYPE_L2V = MSG_TYPE_V2V + 3;
    public static final int MSG_TYPE_VPV = MSG_TYPE_V2V + 4;
    public static final int MSG_TYPE_V2O = MSG_TYPE_V2V + 5;

    /**
     * Operation codes 1 to 5, so 0 is none of them.
     */
    public static final int TASK_OP_START = 1;
    public static final int TASK_OP_STOP = 2;
    public static final int TASK_OP_DEL = 3;
    public static final int TASK_OP_PAUS = 4;
    public static final int TASK_OP_INVK = 5;

    /**
     * Two bands, 0 to 2 and 101 to 103, so v > TSKSKIP separates the second band from the first.
     */
    public static final int TSKSUCCESS = 0;
    public static final int TSKCANCEL = 1;
    public static final int TSKSKIP  = 2;
    public static final int TSKSTOP  = 101;
    public static final int TSKFAILED   = 102;
    public static final int TSKNOTFOUND = 103;

    /**
     * Method-name strings, each a dotted "rpc." name except RPC_BK_HELLO, whose value is
     * "vp.Debug". Matching them with String.equals is case-sensitive.
     */
    public static final String RPC_NODE_HELLO    = "rpc.node_hello";
    public static final String RPC_BK_HELLO      = "vp.Debug";
    public static final String RPC_BK_VER        = "rpc.repoVer";
    public static final String RPC_PUSH_INFO     = "rpc.push_info";
    public static final String RPC_PULL          = "rpc.pull_vmdk";
    public static final String RPC_PUSH          = "rpc.push_vmdk";
    public static final String RPC_CHECK_CHAIN   = "rpc.check_chain";
    public static final String RPC_BK_VER_INFO   = "rpc.get_bak_ver_info";
    public static final String RPC_GET_BK_VER_LST = "rpc.get_bak_ver_list";
    public static final String RPC_RL_PROG       = "rpc.virt_prog";
    public static final String RPC_PROC_BK_LMT   = "rpc.proc_bk_lmt";
    public static final String RPC_LC_VM         = "rpc.vmlock";
    public static final String RPC_Q_STG         = "rpc.virt_stage";
    public static final String RPC_PUSH_TSK      = "rpc.push_task";
    public static final String RPC_PUSH_TSK_TO_WORK      = "rpc.push_task_to_work";
    public static final String RPC_DETAIL_TSK    = "rpc.detail_task";
    public static final String RPC_START_FUSE    = "rpc.start_fuse_and_nfs";
    public static final String RPC_STOP_FUSE     = "rpc.stop_fuse_and_nfs";
    public static final String RPC_SEND_PATH     = "rpc.send_file_path";
    public static final String RPC_SET_NFS_PATH     = "rpc.set_nfs_path";
    public static final String RPC_GET_NFS_PATH     = "rpc.get_nfs_path";
    public static final String RPC_MODIFY_POLICY = "rpc.modify_policy";
    public static final String RPC_QUERY_PORT    = "rpc.query_port";
    public static final String RPC_HYPERV_CFG_FILE_NAME = "rpc.get_hyperv_cfg_file_name";
    public static final String RPC_QUERY_STATISTICS = "rpc.query_statistics";
    public static final String RPC_TASK_ADD = "rpc.task_add";
    public static final String RPC_TASK_LIST = "rpc.task_list";
    public static final String RPC_TASK_STOP = "rpc.task_stop";
    public static final String RPC_TASK_DEL = "rpc.task_del";

    public static final String RPC_DEVICE_INFO   = "rpc.wk_get_device_info";
    public static final String RPC_NODE_INFO   = "rpc.node_info";

    public static final String RPC_FFO_DATA_DEL   = "rpc.bak_data_del";
    public static final String RPC_GET_VERSION_DISKS   = "rpc.get_version_disks";
    public static final String RPC_CREATE_CHILD_VMDK   = "rpc.create_child_vmdk";
    public static final String RPC_GET_VMWARE_VER_VALUE   = "rpc.get_vmware_ver_value";
    public static final String RPC_MODIFY_ORCHRESULT = "rpc.modify_orchResult";
    public static final String RPC_CHECK_OR_UPDATE_DESC_EXIST = "rpc.check_or_update_desc_exist";

    public static final String RPC_GET_ALL_BACKUP_DATA_VERSION = "rpc.get_all_bak_version";
    public static final String RPC_DELETE_BACKUP_DATA = "rpc.delete_bak_data";
    public static final String RPC_GET_BACKUP_FULL_VERSIONID = "rpc.get_bak_full_versig";

    public static final String RPC_GET_BLOCK_LIST = "rpc.get_block_list";

    public static final String RPC_VM_FILE_RECOVERY = "rpc.vm_file_recovery";
    public static final String RPC_VM_ADD_DISK = "rpc.vm_add_disk";
    public static final String RPC_VM_MOUNT_DISK = "rpc.vm_mount_disk";
    public static final String RPC_VM_UMOUNT_DISK = "rpc.vm_umount_disk";
    public static final String RPC_VM_RECOVER_SERVER_START = "rpc.vm_recover_server_start";
    public static final String RPC_VM_RECOVER_SERVER_STOP = "rpc.vm_recover_server_stop";
    public static final String RPC_VM_FILE_RECOVERY_DEL = "rpc.vm_file_recovery_del";
    public static final String RPC_VM_MOUNT_STATUS = "rpc.vm_mount_status";
    public static final String RPC_UPDATE_SUB_DISK = "rpc.update_sub_disk";
    public static final String RPC_INSTALL_VIRTIO_DRV = "rpc.install_virtio_drv";
    public static final String RPC_QCOW2_BIND_NBD = "rpc.qcow2_bind_nbd";
    public static final String RPC_MODIFY_NBD_UUID = "rpc.modify_nbd_uuid";

    /**
     * These use the "storage." prefix instead of "rpc.", so grouping by prefix separates them from
     * the neighbouring rpc names.
     */
    public static final String STORAGE_ADD_VOLUME_TO_ISCSI_TARGET = "storage.add_volume_to_iscsi_target";
    public static final String STORAGE_REMOVE_VOLUME_TO_ISCSI_TARGET = "storage.remove_volume_to_iscsi_target";
    public static final String STORAGE_QUERY_ISCSI_TARGET_STATISTIC = "storage.query_iscsi_target_statistic";
    public static final String STORAGE_REMOVE_VOLUME_LIST_TO_ISCSI_TARGET = "storage.remove_volume_list_to_iscsi_target";

    public static final String RPC_QCOW2_UNBIND_NBD = "rpc.qcow2_unbind_nbd";
    public static final String RPC_QCOW2_UNBIND_NBD_LIST = "rpc.qcow2_unbind_nbd_list";

    public static final String STORAGE_UPDATE_ISCSI_TARGET = "storage.update_iscsi_target";

    public static final String RPC_NUMBER_OF_SESSION = "rpc.number_of_session";
    public static final String RPC_PUSH_DRIVER_TO_OPENSTACK = "rpc.push_driver_to_openstack";

    /**
     * Results are Strings and compare with equals. RPC_SUCCESS is "0", and EDERR_TOKEN_INVAL is
     * "-2119", which Integer.parseInt reads as -2119. RPC_ERROR, RPC_AUTH_FAILED and
     * RPC_METHOD_NOT_DEFINED are not numeric, so parsing them throws NumberFormatException.
     */
    public static final String RPC_SUCCESS       = "0";
    public static final String RPC_ERROR         = "error";
    public static final String RPC_OLD_VMWARE_VERSION = "3";
    public static final String RPC_NEW_VMWARE_VERSION = "4";
    public static final String RPC_AUTH_FAILED   = "RPC_AUTH_FAILED";
    public static final String EDERR_TOKEN_INVAL = "-2119";
    public static final String RPC_METHOD_NOT_DEFINED = "METHODNOTDEFINED";

    /**
     * Status strings holding integers, including the negatives "-3522", "-1" and "-2". Between 0
     * and 14 only eight values are named.
     */
    public static final String SREPD_STAT_DONE = "0";
    public static final String SREPD_STAT_STOP = "1";
    public static final String SREPD_STAT_PENDING = "3";
    public static final String SREPD_STAT_SCAN = "8";
    public static final String SREPD_STAT_TRANS = "10";
    public static final String SREPD_STAT_CANCEL = "11";
    public static final String SREPD_STAT_READY = "12";
    public static final String SREPD_STAT_MGLCL = "14";
    public static final String SREPD_STAT_STAL  = "-3522";
    public static final String SREPD_STAT_RPC_LOST  = "-1";
    public static final String SREPD_STAT_RULE_NOT_FOUND  = "-2";

    /**
     * Lowercase chain states, compared with equals. SREPD_CHAIN_ERROR is the short "err".
     */
    public static final String SREPD_CHAIN_UNINITED ="uninited";
    public static final String SREPD_CHAIN_NEXT="next";
    public static final String SREPD_CHAIN_WAIT="wait";
    public static final String SREPD_CHAIN_ERROR="err";

    /**
     * OK is 0, while the E_ codes sit in the 6000s, from 6024 to 6298 with gaps between groups, so
     * none of them equals OK.
     */
    public static final int OK  = 0;
    public static final int E_OFF  = 6024;
    public static final int E_OK  = 6024;
    public static final int E_UNKNOWNHOST = 6025;
    public static final int E_REGHDL      = 6026;
    public static final int E_SVRSTART    = 6027;
    public static final int E_REPOVER     = 6028;
    public static final int E_CREATEFILE  = 6030;
    public static final int E_FILENOTFOUND= 6031;
    public static final int E_OPENFILE    = 6032;
    public static final int E_RDFILE      = 6033;
    public static final int E_WRFILE      = 6034;
    public static final int E_CLOSEFILE   = 6035;
    public static final int E_DELFILE     = 6036;
    public static final int E_FORMATDATE  = 6037;
    public static final int E_DECODE      = 6038;
    public static final int E_NUMFORMAT   = 6039;
    public static final int E_INVALIDOP   = 6040;
    public static final int E_TRUSTALL   = 6056;
    public static final int E_KPALIVE     = 6057;
    public static final int E_INTERNALERROR= 6061;
    public static final int E_NOVP        = 6072;
    public static final int E_NOVM        = 6073;
    public static final int E_CRSNAPSHOT  = 6074;
    public static final int E_DELSNAPSHOT = 6075;
    public static final int E_REVERTSNAP  = 6076;
    public static final int E_RULECONFLICT = 6077;
    public static final int E_CONNBAKSVR   = 6078;
    public static final int E_RULENOTFOUND = 6079;
    public static final int E_STARTRULE    = 6080;
    public static final int E_STOPRULE     = 6081;
    public static final int E_DELRULE      = 6082;
    public static final int E_MODIFYRULE   = 6083;
    public static final int E_INVALIDSCHED = 6084;
    public static final int E_PARA        = 6085;
    public static final int E_SVROBTD     = 6086;
    public static final int E_ENABLECBT   = 6087;
    public static final int E_QUERYOFLE   = 6088;
    public static final int E_NOTRANS     = 6089;
    public static final int E_DSNOTFOUND  = 6090;
    public static final int E_RUNTIMEERROR= 6091;
    public static final int E_CONNVP      = 6092;
    public static final int E_POWEROPT    = 6093;
    public static final int E_POWERONVM   = 6094;
    public static final int E_POWEROFFVM  = 6095;
    public static final int E_NOSNAP      = 6096;
    public static final int E_CRVM        = 6097;
    public static final int E_SUSPENDGST  = 6098;
    public static final int E_RESUMEGST   = 6099;
    public static final int E_BADCAGE     = 6100;
    public static final int E_VMEXIST     = 6101;
    public static final int E_VPEXIST     = 6102;
    public static final int E_CHECKCHAIN  = 6103;
    public static final int E_INITDBCAGE  = 6104;
    public static final int E_DELVM       = 6105;
    public static final int E_QRYVMCFG       = 6106;
    public static final int E_RESTDSK       = 6107;
    public static final int E_TIMEOUT     = 6108;
    public static final int E_CBTCONFIG   = 6109;
    public static final int E_CRNFSDS     = 6110;
    public static final int E_DELDS       = 6111;
    public static final int E_UNSUPPORTDISK = 6112;
    public static final int E_SAMEDISK = 6113;
    public static final int E_INSTALLDATAAGENT = 6114;
    public static final int E_VPNOTSUPPORT = 6115;
    public static final int E_NOHOST = 6116;
    public static final int E_VPVERSIONNOTSUPPORT = 6117;
    public static final int E_HASSNAP = 6118;
    public static final int E_REGISTERHYPERV = 6119;
    public static final int E_NODATAAGENT = 6120;
    public static final int E_CREATEDIRECTORY = 6121;
    public static final int E_CONSOLIDATEFAULT = 6122;
    public static final int E_INSUFFICIENTSPACE = 6123;
    public static final int E_HOSTVERSIONNOTSUPPORT = 6124;
    public static final int E_NOBACKUPVERSION = 6125;
    public static final int E_VNCNOTEXIST = 6126;

    /**
     * Switch and port-group codes 6136 to 6139, after a gap following 6126.
     */
    public static final int E_CREATESWITCH     = 6136;
    public static final int E_CREATEPORTGROUP  = 6137;
    public static final int E_SWITCHEXIST      = 6138;
    public static final int E_PORTGROUPEXIST   = 6139;

    public static final int E_FILEUPLOAD = 6140;
    public static final int E_ORCH_INSTANT_RECOVERY = 6141 ;
    public static final int E_ORCH_SCRIPT_RUNNIG = 6142 ;
    public static final int E_ADDRINACCESS = 6143 ;
    public static final int E_ORCH_PLAT_CONFIG= 6144;
    public static final int E_DATA_INCOMPATIBLE = 6145;
    public static final int E_ORCHEXIST = 6146;
    public static final int E_STARTRULEIMMEDIATELY = 6150;
    public static final int E_NODISK = 6151; 

    public static final int E_CLOUD_PLATFORM_NOT_SAME_REGION = 6152;
    public static final int E_CLOUD_PLATFORM_EXIST = 6153;
    public static final int E_CLOUD_PLATFORM_RUNNING = 6154;

    public static final int E_INSUFFICIENT_CPU = 6168;
    public static final int E_INSUFFICIENT_MEMORY = 6169;
    public static final int E_CREATEDISK = 6170;
    public static final int E_ATTACHDISK = 6171;
    public static final int E_REGISTER_OPENSTACK = 6172;
    public static final int E_DETTACH_DISK = 6173;
    public static final int E_INTALL_VIRTIO = 6174;
    public static final int E_MOUNT_VOLUME = 6175;
    public static final int E_FLAVOR_UNSUPPORT = 6178;
    public static final int E_FLAVOR_SOLDOUT = 6179;
    public static final int E_SNAPSHOT_VOLUME_NOT_SAME_ZONE=6180;
    public static final int E_FLOATINGIP_EXCEEDED = 6181;
    public static final int E_BDM_INVALID = 6182;
    /**
     * Codes 6296 to 6298. The first two pair by name with the EXPORT_QCOW2_CREATE_FAILED and
     * EXPORT_QCOW2_UPDATE_FAILED states at the end.
     */
    public static final int E_EXPORT_QCOW2_CREATE_FAILED = 6296;
    public static final int E_EXPORT_QCOW2_UPDATE_FAILED = 6297;
    public static final int E_ACL_INVALID = 6298;

    // 计划任务

    public static final int SCHED_TARGET_DEFAULT = 0;
    /**
     * Targets 0 to 2, with SCHED_TARGET_DEFAULT at 0.
     */
    public static final int SCHED_TARGET_PAUSE = 1;
    public static final int SCHED_TARGET_RULE = 2;

    public static final int HOST_CONNECTED = 0;
    public static final int HOST_DISCONNECTED = 1;

    /**
     * Names containing spaces, so they need quoting in any space-separated format.
     */
    public static final String ORCH_ISOLATED_SWITCH = "I2 Isolated vSwitch";
    public static final String ORCH_ISOLATED_PORTGROUP = "I2 Isolated VM Network";

    /**
     * Cloud error codes 6280 and 6281, which fall between E_BDM_INVALID (6182) and
     * E_EXPORT_QCOW2_CREATE_FAILED (6296).
     */
    public static final int E_CLOUD_OP_FAILED = 6280;
    public static final int E_CLOUD_JOB_LIMIT_EXCEEDED = 6281;

    public static final String VNC_CONSOLE = "console";
    public static final String MYHUAWEICLOUD = "myhuaweicloud";
    public static final String HUAWEICLOUD = "huaweicloud";

    /**
     * VM states as Strings, compared with equals rather than as ints. VM_STATUS_FAIL is "-1".
     */
    public static final String VM_STATUS_UP = "1";
    public static final String VM_STATUS_DOWN ="5";
    public static final String VM_STATUS_SUSPENDED= "4";
    public static final String VM_STATUS_FAIL= "-1";

    // ExportQcow2State
    public static final String EXPORT_QCOW2_CREATING = "CREATING";
    /**
     * Uppercase state names, and equals is case-sensitive, so "creating" does not match
     * EXPORT_QCOW2_CREATING.
     */
    public static final String EXPORT_QCOW2_CREATE_FAILED = "CREATE_FAILED";
    public static final String EXPORT_QCOW2_CONNECTED = "CONNECTED";
    public static final String EXPORT_QCOW2_UNCONNECTED ="UNCONNECTED";
    public static final String EXPORT_QCOW2_UPDATE_FAILED = "UPDATE_FAILED";
    public static final String EXPORT_QCOW2_UNKNOWN = "UNKNOWN";
}
