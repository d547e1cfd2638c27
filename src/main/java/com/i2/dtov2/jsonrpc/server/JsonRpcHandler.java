/*
 * Declares the JSON-RPC methods that jsonrpc4j exposes under "dto."-prefixed names, each taking a
 * single JSONObject of parameters. They cover adding, modifying, deleting, operating and querying
 * sync rules and download rules, directory and object listing, comparison and database file
 * queries, storage class and cold-access settings, bucket lifecycle rules, host traffic, file
 * revert, backup data deletion and snapshot listing. Methods declared with Object instead of JSON
 * may return any value the server can serialize.
 */
package com.i2.dtov2.jsonrpc.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.googlecode.jsonrpc4j.JsonRpcMethod;

public interface JsonRpcHandler {
	/**
	 * The annotation value is the name clients call; the Java method name can differ, as with
	 * modifyStorageClass answering "dto.modify_storage_class".
	 */
	@JsonRpcMethod("dto.syncrule_add")
	JSON syncrule_add(JSONObject params);

	@JsonRpcMethod("dto.syncrule_modify")
	JSON syncrule_modify(JSONObject params);

	@JsonRpcMethod("dto.syncrule_del")
	JSON syncrule_del(JSONObject params);

	@JsonRpcMethod("dto.syncrule_operate")
	JSON syncrule_operate(JSONObject params);
	
	@JsonRpcMethod("dto.syncrule_getstatus")
	JSON syncrule_getstatus(JSONObject params);
	
	@JsonRpcMethod("dto.readDir")
	JSON readDir(JSONObject params);
	
	/**
	 * The download-rule methods return Object, unlike the sync-rule methods, which return JSON.
	 */
	@JsonRpcMethod("dto.downrule_add")
	Object downrule_add(JSONObject params);
	
	@JsonRpcMethod("dto.downrule_modify")
	Object downrule_modify(JSONObject params);
	
	@JsonRpcMethod("dto.downrule_del")
	Object downrule_del(JSONObject params);
	
	@JsonRpcMethod("dto.downrule_operate")
	Object downrule_operate(JSONObject params);
	
	@JsonRpcMethod("dto.downrule_getstatus")
	Object downrule_getstatus(JSONObject params);
	
	@JsonRpcMethod("dto.getArchiveNote")
	JSON getArchiveNote(JSONObject params);
	
	@JsonRpcMethod("dto.read_obj_and_dir")
	JSON read_obj_and_dir(JSONObject params);
	
	@JsonRpcMethod("dto.getCmpResult")
	JSON getCmpResult(JSONObject params);
	
	@JsonRpcMethod("dto.getFileCountInDB")
	JSON getFileCountInDB(JSONObject params);
	
	@JsonRpcMethod("dto.getFilelistInDB")
	JSON getFilelistInDB(JSONObject params);

	@JsonRpcMethod("dto.syncrule_orphan_del")
	Object syncrule_orphan_del(JSONObject params);

	@JsonRpcMethod("dto.testUserMetaSupport")
	Object testUserMetaSupport(JSONObject params);

	 /**
     * 修改存储等级
     */
	@JsonRpcMethod("dto.modify_storage_class")
	JSON modifyStorageClass(JSONObject params);

	/**
     * 获取冷数据直接访问配置
     */
	@JsonRpcMethod("dto.get_direct_cold_access_configuration")
	JSON getDirectColdAccessConfiguration(JSONObject params);

	/**
     * 设置冷数据直接访问配置
     */
	@JsonRpcMethod("dto.set_direct_cold_access_configuration")
	JSON setDirectColdAccessConfiguration(JSONObject params);

	/**
     *  获取存储分配规则
     */
	@JsonRpcMethod("dto.get_bucket_lifecyc_rule")
	JSON getBucketLifecycRule(JSONObject params);

	/**
     * 修改存储分配规则 
     */
	@JsonRpcMethod("dto.modify_bucket_lifecyc_rule")
	JSON modifyBucketLifecycRule(JSONObject params);
	/**
     * 添加存储分配规则 
     */
	@JsonRpcMethod("dto.add_bucket_lifecyc_rule")
	JSON addBucketLifecycRule(JSONObject params);
	/**
     * 启用/禁用存储分配规则 
     */
	@JsonRpcMethod("dto.enable_bucket_lifecyc_rule")
	JSON enableBucketLifecycRule(JSONObject params);
	/**
     * 删除存储分配规则 
     */
	@JsonRpcMethod("dto.del_bucket_lifecyc_rule")
	JSON delBucketLifecycRule(JSONObject params);
	
	@JsonRpcMethod("dto.getHostTraffic")
	JSON getHostTraffic(JSONObject params);
	

	/**
	 * The revert methods pair up: revertFile starts a revert and getRevertRecord queries the
	 * record.
	 */
	@JsonRpcMethod("dto.revertFile")
	Object revertFile(JSONObject params);
	
	@JsonRpcMethod("dto.getRevertRecord")
	Object getRevertRecord(JSONObject params);
	
	@JsonRpcMethod("dto.syncStorage")
	Object syncStorage(JSONObject params);
	
	@JsonRpcMethod("dto.deleteBakdata")
	Object deleteBakdata(JSONObject params);
	
	@JsonRpcMethod("dto.getSourceDate")
	Object getSourceDate(JSONObject params);
	
	@JsonRpcMethod("dto.get_snapshot_list")
	JSON getSnapshotList(JSONObject params);
}
