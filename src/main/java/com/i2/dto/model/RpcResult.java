/*
 * Builds a reply object whose code, state and uuid are kept as strings and turned into JSON
 * together with any extra key-value pairs added through setParamJson.
 */
package com.i2.dto.model;

import com.alibaba.fastjson.JSONObject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RpcResult {
	private String code;

	private String state;

	private String uuid;

	private JSONObject paramJson;

	private static final Logger logger = LogManager.getLogger(RpcResult.class.getName());

	public String getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code + "";
	}

	public String getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state + "";
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Creates the extra-parameter object on first use, so it stays null until a key is added.
	 */
	public void setParamJson(String key, Object value) {
		if (null == paramJson) {
			paramJson = new JSONObject();
		}
		paramJson.put(key, value);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String toJsonStr() {
		JSONObject j = JSONObject.parseObject(JSONObject.toJSONString(this));
		if (paramJson != null) {
			// Extra keys are merged at the top level and overwrite a bean value with the same key.
			j.putAll(paramJson);
		}
		String str = j.toString();
		return str;
	}
}
