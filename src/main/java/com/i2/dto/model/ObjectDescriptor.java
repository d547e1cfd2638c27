/*
 * Groups what one object operation needs: an input stream, its DtoFile entry, content type, user
 * metadata, bucket, key and a DataOperator. Accessors do no checks and no field depends on
 * another, so callers set what they use and fields not given stay null.
 */
package com.i2.dto.model;

import com.i2.dto.io.DtoO2OInputStream;
import com.i2.dto.sync.DataOperator;

import java.util.Map;

public class ObjectDescriptor 
{
	private DtoO2OInputStream ins = null;
	private DtoFile dtoFile = null;
	private String contentType;
	private Map<String, String> userMetaMap = null;
	private String bucket = null;
	private String key = null;
	private DataOperator operator = null;
	
	public DataOperator getOperator() {
		return operator;
	}
	public void setOperator(DataOperator operator) {
		this.operator = operator;
	}
	public String getBucket() {
		return bucket;
	}
	
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	
	public ObjectDescriptor()
	{
		super();
	}
	
	/**
	 * Sets only the stream and file entry; bucket, key, operator, content type and metadata stay
	 * null.
	 */
	public ObjectDescriptor(DtoO2OInputStream ins, DtoFile theFile)
	{
		this.ins = ins;
		this.dtoFile = theFile;
	}
	
	public DtoO2OInputStream getIns()
	{
		return ins;
	}
	public void setIns(DtoO2OInputStream ins)
	{
		this.ins = ins;
	}
	public DtoFile getDtoFile() {
		return dtoFile;
	}

	public void setDtoFile(DtoFile dtoFile) {
		this.dtoFile = dtoFile;
	}
	public String getContentType()
	{
		return contentType;
	}
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}
	public Map<String, String> getUserMetaMap()
	{
		return userMetaMap;
	}
	public void setUserMetaMap(Map<String, String> userMetaMap)
	{
		this.userMetaMap = userMetaMap;
	}
}
