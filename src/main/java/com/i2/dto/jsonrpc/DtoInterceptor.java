/*
 * Rewrites incoming JSON-RPC requests so that an object-valued params becomes a one-element array
 * holding that object. jsonrpc4j can then pass it by position as the single JSONObject argument
 * that each SyncService method takes. Only preHandleJson acts; the other three hooks do nothing.
 */
package com.i2.dto.jsonrpc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.googlecode.jsonrpc4j.JsonRpcInterceptor;

import java.lang.reflect.Method;
import java.util.List;

public class DtoInterceptor implements JsonRpcInterceptor {

    private static final String PARAMS = "params";

    @Override
    public void preHandleJson(JsonNode jsonNode) {
        // For example, {"params":{"token":"t"}} becomes {"params":[{"token":"t"}]}, while array,
        // null or absent params pass through untouched.
        if (jsonNode != null && jsonNode.isObject()) {
            if (jsonNode.has(PARAMS) && !jsonNode.get(PARAMS).isNull()) {
                JsonNode params = jsonNode.get(PARAMS);
                if (!params.isObject()) {
                    return; // We are only interested in object nodes
                }
                // 将Object解析为Array
                ObjectNode objectNode = (ObjectNode) jsonNode;
                ArrayNode arrayNode = new ArrayNode(JsonNodeFactory.instance);
                arrayNode.add(params);
                objectNode.replace(PARAMS, arrayNode);
            }
        }
    }


    @Override
    public void postHandleJson(JsonNode jsonNode) {

    }

    @Override
    public void preHandle(Object o, Method method, List<JsonNode> list) {

    }

    @Override
    public void postHandle(Object o, Method method, List<JsonNode> list, JsonNode jsonNode) {

    }
}
