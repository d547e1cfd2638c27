/*
 * A plain bean whose status starts as "REPLICATION" and whose uuid and traffic stay null until
 * set; traffic is stored by reference, so later changes to that object show in the report.
 */
package com.i2.util;

/**
 * One rule's entry in the traffic report: the rule uuid and the bytes read since the last report.
 * fastjson serializes it through the getters, so the getter names are the JSON keys.
 */
class TrafficRule {
    private String status = "REPLICATION";
    private String uuid;
    private TrafficData traffic;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public TrafficData getTraffic() {
        return traffic;
    }

    public void setTraffic(TrafficData traffic) {
        this.traffic = traffic;
    }
}
