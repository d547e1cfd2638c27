package com.i2.dtov2.common;

/**
 * ONE_TIME_JOB_PREFIX "oneTimeJob_" does not start with JOB_PREFIX "job_", so a startsWith("job_")
 * check never matches a one-time job name.
 */
public interface DtoConstant {
    // 空字符串
    String EMPTY_STRING = "";

    // 扫描比较模式 -- MD5对比
    int COMPARE_TYPE_MD5 = 1;
    // 大小比较
    int COMPARE_TYPE_SIZE_ONLY = 2;
    // 智能比较
    int COMPARE_TYPE_SIZE_SMART = 3;
    // 无需比较
    int COMPARE_TYPE_NONE = 4;

    // 扫描文件后缀过滤模式 -- 禁用
    int SUFFIX_FILTER_TYPE_DISABLE = 0;
    // 扫描文件后缀过滤模式 -- 包含
    int SUFFIX_FILTER_TYPE_INCLUDE = 1;
    // 扫描文件后缀过滤模式 -- 排除
    int SUFFIX_FILTER_TYPE_EXCLUDE = 2;

    // 单次运行任务前缀
    String ONE_TIME_JOB_PREFIX = "oneTimeJob_";
    // 定时任务前缀
    String JOB_PREFIX = "job_";
    // 触发器前缀
    String TRIGGER_PREFIX = "trigger_";

    // 调度类型--手动调度
    int SCHEDULER_TYPE_MANUALLY = 0;
    // 调度类型--定时调度
    int SCHEDULER_TYPE_PERIODIC = 1;
    // 调度类型--周期调度
    int SCHEDULER_TYPE_CYCLE = 2;

    // 启动类型--首次启动
    int START_FLAG_START = 1;
    // 启动类型--继续运行
    int START_FLAG_CONTINUE = 2;
    // 启动类型--重试
    int START_FLAG_RETRY = 3;

    // RPC操作--停止命令
    int RPC_OPERATE_COMMAND_STOP = 0;
    // RPC操作--从头开始运行命令
    int RPC_OPERATE_COMMAND_START_FROM_BEGINNING = 1;
    // RPC操作--继续运行命令
    int RPC_OPERATE_COMMAND_CONTINUE = 2;
    // RPC操作--传输失败文件终止命令
    int RPC_OPERATE_COMMAND_TRAN_FAIL_FILE = 3;
    // RPC操作--禁用任务命令
    int RPC_OPERATE_COMMAND_DISABLE = 4;
    // RPC操作--启用任务命令
    int RPC_OPERATE_COMMAND_ENABLE = 5;

    // 任务状态--未知
    int RULE_STATUS_UNKNOWN = -1;
    // 任务状态--停止
    int RULE_STATUS_STOP = 0;
    // 任务状态--正在统计需归档文件大小
    int RULE_STATUS_CALC = 1;
    // 任务状态--正在镜像文件元信息
    int RULE_STATUS_MIRROR = 2;
    // 任务状态--正在处理孤儿任务文件
    int RULE_STATUS_ORPHAN = 4;
    // 任务状态--正在解冻待归档文件
    int RULE_STATUS_THAWING = 8;
    // 任务状态--正在比较文件差异
    int RULE_STATUS_COMPARING = 16;
    // 任务状态--完成
    int RULE_STATUS_FINISH = 64;
    // 任务状态--空闲
    int RULE_STATUS_IDLE = 65;
    // 任务状态--异常停机
    int RULE_STATUS_EXCEPTION = 67;
    // 任务状态--正在快照
    int RULE_STATUS_SNAPSHOTTING = 128;


    // 状态异常服务状态检测结果 -- 运行中
    int STATUS_EXCEPTION_RUNNING = 0;
    // 状态异常服务状态检测结果 -- 已停止
    int STATUS_EXCEPTION_STOPPED = 1;

    // 对象存储端类型--本地文件系统
    String STORAGE_TYPE_LOCAL = "localfs";

    // 本地存储bucket
    String LOCAL_BUCKET = "LOCAL_BUCKET";

    // 任务类型 -- 上传
    int RULE_TYPE_UPLOAD = 1;
    // 任务类型 -- 仅比较
    int RULE_TYPE_COMPARE_ONLY = 3;
    // 任务类型 -- 扩展元数据读取
    int RULE_TYPE_LISTING = 6;
    // 压缩类型 -- 压缩
    String RULE_TYPE_COMPRESS = "1";

    // 恢复类型 -- 传输历史记录
    int RECOVERY_TYPE_RECOVERY_HISTORY = 1;
    // 恢复类型 -- 普通恢复
    int RECOVERY_TYPE_RESTORE = 2;
    // 恢复类型 -- 卷上传
    int RECOVERY_TYPE_VOLUME = 3;

    // 目标对象端转换目标文件名转大写
    int TARGET_NAME_TO_UPPER_CASE = 1;
    // 目标对象端转换目标文件名转小写
    int TARGET_NAME_TO_LOWER_CASE = 2;

    // 修改归档时间类型 -- 文件创建时间
    int ARCHIVE_TIME_TYPE_CREATE = 8;
    // 修改归档时间类型 -- 文件修改时间
    int ARCHIVE_TIME_TYPE_MODIFY = 4;
    // 修改归档时间类型 -- 文件最后一次访问时间
    int ARCHIVE_TIME_TYPE_ACCESS = 2;

    // 本地文件系统缓存key
    String LOCAL_FILE_SYSTEM_BUFFER_KEY = "Local";
    // 归档目标属性key
    String ARCHIVE_METADATA_KEY = "archiveAttrs";
    // contentType key
    String CONTENT_TYPE_KEY = "contentType";
    // 压缩文件后缀名
    String ZIP_SUFFIX = ".dr.zip";

    // 比较结果 -- 相同
    int COMPARE_RESULT_SAME = 0;
    // 比较结果 -- 比较失败
    int COMPARE_RESULT_FAILED = 1;
    // 比较结果 -- 不同
    int COMPARE_RESULT_DIFF = 1;
    // 比较结果 -- 目标端不存在
    int COMPARE_RESULT_NOT_EXISTS = 2;
    // 比较结果 -- 无法比较
    int COMPARE_RESULT_UNKNOWN = 3;
    // 比较结果 目标端文件已存在且为空目录
    int COMPARE_RESULT_EMPTY_DIR = 4;
    // 异常停非止原因 -- 完成
    int STOP_REASON_FINISH = 0;
    // 异常停非止原因 -- 任务未运行
    int STOP_REASON_NOT_START_RUNNING = 1;
    // 异常停非止原因 -- 被用户停止
    int STOP_REASON_STOP_BY_USER = 2;
    // 异常停非止原因 -- 任务被禁用
    int STOP_REASON_RULE_DISABLED = 3;
    // 异常停非止原因 -- 调度服务已停止
    int STOP_REASON_IGNORE = 4;
    // 异常停非止原因 -- 异常退出
    int STOP_REASON_STOP_BECAUSE_OF_EXCEPTION = 67;

    // 源对象端文件路径链接符
    String FILE_PATH_SPLICE = ":/";

    // 路径处理：统一用 /
    String UNIFIED_SEPARATOR = "/";
    // 路径处理：用于处理重复 //
    String DOUBLE_SLASH = "//";

    // 复合属性分隔符
    String SPLICER_COLON = ":";

    // 孤儿文件处理 -- 删除确认
    int RULE_ORPHAN_DELETE_CONFIRM = 1;
    // 孤儿文件处理 -- 直接删除
    int RULE_ORPHAN_DELETE_DIRECT = 2;
    // 是否孤儿文件处理成功 -- 是
    int ORPHAN_FILE_DELETED = 0;
    // 是否孤儿文件处理成功 -- 否
    int ORPHAN_FILE_NOT_DELETED = 1;

    // 测试文件临时存储路径
    String TEST_FILE_PATH = "./temp/";

    // 测试文件名
    String TEST_FILE_NAME = "i2dtotestfile.txt";

    // userDefinedMeta SMART key
    String USER_META_DATA_KEY_SMART = "smart";

    // 归档类型 -- 全部同步并删除
    int ARCHIVE_TYPE_SYNC_ALL_AND_DELETE = 0;
    // 归档类型 -- 只同步归档文件并删除
    int ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_DELETE = 1;
    // 归档类型 -- 只同步归档文件并不删除
    int ARCHIVE_TYPE_SYNC_ARCHIVE_FILE_AND_NOT_DELETE = 2;

    // 归档名称 -- 不添加后缀
    int ARCHIVE_NAME_NO_SUFFIX = 0;
    // 归档名称 -- 添加生成时间后缀
    int ARCHIVE_NAME_ADD_SUFFIX = 1;

    // 解冻结果--失败
    int THAW_RESULT_FAIL = -1;
    // 解冻结果--已解冻
    int THAW_RESULT_THAWED = 0;
    // 解冻结果--待解冻
    int THAW_RESULT_SUCCESS = 1;

    // 数据上传时加密类型 -- 不加密
    int ENCRYPT_NO = 0;
    // 数据上传时加密类型 -- 服务端加密
    int ENCRYPT_STANDARD = 1;
    // 数据上传时加密类型 -- SSE-COS
    int ENCRYPT_SSE_COS = 2;
    // 数据上传时加密类型 -- SSE-C
    int ENCRYPT_SSE_C = 3;
    // 数据上传时加密类型 -- AES
    int ENCRYPT_AES = 4;
    // 数据上传时加密类型 -- SM4
    int ENCRYPT_SM4 = 5;

    // 数据下载时加密类型 -- 不加密
    int DECRYPT_NO = 0;
    // 数据下载时加密类型 -- 标准
    int DECRYPT_STANDARD = 1;
    // 数据下载时加密类型 -- SSE-COS
    int DECRYPT_SSE_COS = 2;
    // 数据下载时加密类型 -- SSE-C
    int DECRYPT_SSE_C = 3;
    // 数据下载时加密类型 -- AES
    int DECRYPT_AES = 4;
    // 数据下载时加密类型 -- SM4
    int DECRYPT_SM4 = 5;

    // 缓存日志类型 -- 写入扫描缓存
    int CACHE_TYPE_INSERT_SCAN_RESULT = 1;
    // 缓存日志类型 -- 更新失败缓存
    int CACHE_TYPE_UPDATE_FAIL_FILE = 2;

    // etcd服务前缀
    String ETCD_SERVICE_PREFIX = "/service/";
    // etcd dto集群服务列表前缀
    String ETCD_DTO_SERVICE_PREFIX = "/service/dto/";
    // rule配置文件在etcd中的存储前缀
    String ETCD_RULE_PREFIX = "/rule/";
    // 同步传输流量流量信息前缀
    String ETCD_RULE_SYNCHOST_INFO = "/synchost_info/";
    // dto集群服务状态信息前缀
    String ETCD_LOAD_PREFIX = "/load/";
    // 服务实例零时锁前缀
    String ETCD_LOCK_SERVICE = "/lock/dto";
    // 秘钥同步--rule锁前缀
    String ETCD_LOCK_SECURITY = "/lock/security/";
    // 集群 -- rule同步锁前缀
    String ETCD_LOCK_RULE = "/lock/rule";
    // 集群 -- 传输流量同步锁
    String ETCD_LOCK_TRAN_BYTES = "/lock/tranBytes";
    // 集群 -- 负载同步锁
    String ETCD_LOCK_LOAD_RULE = "/lock/loadRule";
    // 集群 -- 数据库初始化操作锁
    String ETCD_LOCK_INIT_DB = "/lock/initDb";
    // dto获取秘钥时用
    String ETCD_PREFIX_SECURITY_KEY = "/security/key/";

    //meta 存在类型
    // 扫描时得到
    int META_TYPE_SCAN = 0b01;
    // 需要传输  上传|同步|归档
    int META_TYPE_NEED_TRAN = 0b10;
    // 异常
    int META_TYPE_ERROR = 0b11;


    // ACL同步开关 -- 关闭
    int SYNCHRONIZE_ACL_DISABLE = 0;
    // ACL同步开关 -- 开启
    int SYNCHRONIZE_ACL_ENABLE = 1;

    // 文件ACL同步开关 -- 关闭
    int SYNCHRONIZE_FILE_ACL_DISABLE = 0;
    // 文件ACL同步开关 -- 开启
    int SYNCHRONIZE_FILE_ACL_ENABLE = 1;

    // 用户自定义属性key -- ACL
    String USER_DEFINED_ATTRIBUTE_ACL = "acl";

    // 用户自定义属性key -- 存储文件大小
    String USER_DEFINED_ATTRIBUTE_SIZE = "dto-size";

    // 用户自定义属性key -- 存储文件MD5
    String USER_DEFINED_ATTRIBUTE_MD5 = "dto-md5";

    // 用户自定义属性key -- 存储文件ETAG
    String USER_DEFINED_ATTRIBUTE_ETAG = "dto-etag";

    // 用户自定义属性key -- 存储文件ACL
    String USER_DEFINED_ATTRIBUTE_FILE_ACL = "dto-file-acl";

    int MAX_RETRY_FILE = 100000;
}
