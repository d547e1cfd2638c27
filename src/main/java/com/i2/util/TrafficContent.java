/*
 * A plain bean with no logic: getters and setters over node, the list of per-rule entries and a
 * type preset when the object is built; rep is stored by reference, not copied.
 */
package com.i2.util;

import java.util.List;

/**
 * The traffic report of one host: the host uuid and one TrafficRule per rule. type is always
 * "state" unless set.
 */
class TrafficContent {
    private String node;
    private List<TrafficRule> rep;
    private String type = "state";

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public List<TrafficRule> getRep() {
        return rep;
    }

    public void setRep(List<TrafficRule> rep) {
        this.rep = rep;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
