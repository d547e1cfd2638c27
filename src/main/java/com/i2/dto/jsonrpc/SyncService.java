/*
 * Declares the JSON-RPC surface of the service: each @JsonRpcMethod value is the exact method name
 * a client sends, and jsonrpc4j dispatches it to the Java method it annotates. Every method takes
 * one JSONObject, which matches the one-element params array that DtoInterceptor builds from an
 * object. Comments group the methods into host, sync rule, down rule, storage, transfer, bucket
 * lifecycle and key operations.
 */
package com.i2.dto.jsonrpc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.jsonrpc4j.JsonRpcMethod;

public interface SyncService {
    /**
     * This is the only method with a body, so an implementing class need not provide it; without
     * an override, dto.auth returns a null result.
     */
    @JsonRpcMethod("dto.auth")
    default Object auth(final JSONObject param) {
        return null;
    }

    /**
     * Clients are bound to the annotation strings, not the Java names. Renaming a Java method is
     * therefore invisible to callers, while editing an annotation value changes what they must
     * send.
     */
    @JsonRpcMethod("dto.synchost_add")
    Object synchost_add(JSONObject params);

    @JsonRpcMethod("dto.synchost_modify")
    Object synchost_modify(JSONObject params);

    @JsonRpcMethod("dto.synchost_del")
    Object synchost_del(JSONObject params);

    @JsonRpcMethod("dto.synchost_getstatus")
    Object synchost_getstatus(JSONObject params);

    //  ----- syncrule_* api group ----
    @JsonRpcMethod("dto.syncrule_add_v1")
    Object syncrule_add_v1(JSONObject params);

    @JsonRpcMethod("dto.syncrule_modify_v1")
    Object syncrule_modify_v1(JSONObject params);

    @JsonRpcMethod("dto.syncrule_del_v1")
    Object syncrule_del_v1(JSONObject params);

    @JsonRpcMethod("dto.syncrule_operate_v1")
    Object syncrule_operate_v1(JSONObject params);

    @JsonRpcMethod("dto.syncrule_getstatus_v1")
    Object syncrule_getstatus_v1(JSONObject params);

    @JsonRpcMethod("dto.syncrule_orphan_del_v1")
    Object syncrule_orphan_del_v1(JSONObject params);

    //  ----- downrule_* api group ----
    @JsonRpcMethod("dto.downrule_add_v1")
    Object downrule_add_v1(JSONObject params);

    @JsonRpcMethod("dto.downrule_modify_v1")
    Object downrule_modify_v1(JSONObject params);

    @JsonRpcMethod("dto.downrule_del_v1")
    Object downrule_del_v1(JSONObject params);

    @JsonRpcMethod("dto.downrule_operate_v1")
    Object downrule_operate_v1(JSONObject params);

    @JsonRpcMethod("dto.downrule_getstatus_v1")
    Object downrule_getstatus_v1(JSONObject params);

    //  ----- storage api group ----

    @JsonRpcMethod("dto.readObjectStorDir")
    Object readObjectStorDir(JSONObject params);

    @JsonRpcMethod("dto.read_obj_and_dir_v1")
    Object read_obj_and_dir_v1(JSONObject params);

    @JsonRpcMethod("dto.readDir_v1")
    Object readDir_v1(JSONObject params);

    @JsonRpcMethod("dto.testUserMetaSupport_v1")
    Object testUserMetaSupport_v1(JSONObject params);

    /**
     * The Java name drops the underscore while the RPC name keeps _v1, so callers must send
     * dto.getRecoveryTimePoint_v1.
     */
    @JsonRpcMethod("dto.getRecoveryTimePoint_v1")
    Object getRecoveryTimePointV1(JSONObject params);

    @JsonRpcMethod("dto.deleteObject")
    Object deleteObject(JSONObject params);

    @JsonRpcMethod("dto.getObjectDeleteTaskStatus")
    Object getObjectDeleteTaskStatus(JSONObject params);

    @JsonRpcMethod("dto.getFileCountInDB_v1")
    Object getFileCountInDB_v1(JSONObject params);

    @JsonRpcMethod("dto.getFilelistInDB_v1")
    Object getFilelistInDB_v1(JSONObject params);

    @JsonRpcMethod("dto.getCmpResult_v1")
    Object getCmpResult_v1(JSONObject params);

    @JsonRpcMethod("dto.getSourceDate_v1")
    Object getSourceDate_v1(JSONObject params);

    @JsonRpcMethod("dto.getBackupRecord")
    Object getBackupRecord(JSONObject params);

    @JsonRpcMethod("dto.getArchiveNote_v1")
    Object getArchiveNote_v1(JSONObject params);

    @JsonRpcMethod("dto.upGrade")
    Object upGrade(JSONObject params);

    @JsonRpcMethod("dto.deleteBakdata_v1")
    Object deleteBakdata_v1(JSONObject params);

    //  ----- storage download, revert, upload ----

    @JsonRpcMethod("dto.downloadFile")
    Object downloadFile(JSONObject params);

    @JsonRpcMethod("dto.syncStorage_v1")
    Object syncStorage_v1(JSONObject params);

    @JsonRpcMethod("dto.uploadFile")
    Object uploadFile(JSONObject params);

    @JsonRpcMethod("dto.revertFile_v1")
    Object revertFile_v1(JSONObject params);

    // bucket lifecycle management api
    @JsonRpcMethod("dto.get_bucket_lifecyc_rule_v1")
    Object get_bucket_lifecyc_rule_v1(JSONObject params);

    @JsonRpcMethod("dto.del_bucket_lifecyc_rule_v1")
    Object del_bucket_lifecyc_rule_v1(JSONObject params);

    @JsonRpcMethod("dto.modify_bucket_lifecyc_rule_v1")
    Object modify_bucket_lifecyc_rule_v1(JSONObject params);

    @JsonRpcMethod("dto.add_bucket_lifecyc_rule_v1")
    Object add_bucket_lifecyc_rule_v1(JSONObject params);

    @JsonRpcMethod("dto.enable_bucket_lifecyc_rule_v1")
    Object enable_bucket_lifecyc_rule_v1(JSONObject params);

    @JsonRpcMethod("dto.modify_storage_class_v1")
    Object modify_storage_class_v1(JSONObject params);

    @JsonRpcMethod("dto.get_direct_cold_access_configuration_v1")
    Object get_direct_cold_access_configuration_v1(JSONObject params);

    @JsonRpcMethod("dto.set_direct_cold_access_configuration_v1")
    Object set_direct_cold_access_configuration_v1(JSONObject params);

    @JsonRpcMethod("dto.exist_rule_name")
    Object exist_rule_name(JSONObject params);

    @JsonRpcMethod("dto.getRevertRecord_v1")
    Object getRevertRecord_v1(JSONObject params);

    @JsonRpcMethod("dto.getHostTraffic_v1")
    Object getHostTraffic_v1(JSONObject params);

    /**
     * These three declare fastjson JSON as the return type, so implementations must return a JSON
     * value such as a JSONObject. The other methods may return any Object for jsonrpc4j to
     * serialize.
     */
    @JsonRpcMethod("dto.getPublicKey")
    JSON getPublicKey(JSONObject params);

    @JsonRpcMethod("dto.requestKeyRenewal")
    JSON requestKeyRenewal(JSONObject params);

    @JsonRpcMethod("dto.confirmKeyRenewal")
    JSON confirmKeyRenewal(JSONObject params);

}
