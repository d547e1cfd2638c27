/*
 * Mutable, package-private holder for one traffic record whose values are all strings, accessed
 * through plain getters and setters.
 */
package com.i2.util;

class TrafficData {
    private String iv = "10";
    private String late_status = "UNUSED";
    private String latency = "0";
    /**
     * These two fields have no default, so getSt and getTraf return null until their setters run.
     */
    private String st;
    private String traf;

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getLate_status() {
        return late_status;
    }

    public void setLate_status(String late_status) {
        this.late_status = late_status;
    }

    public String getLatency() {
        return latency;
    }

    public void setLatency(String latency) {
        this.latency = latency;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public String getTraf() {
        return traf;
    }

    public void setTraf(String traf) {
        this.traf = traf;
    }
}
