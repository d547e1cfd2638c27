/*
 * Pairs a name with a required flag; the one-argument constructor sets the flag to true.
 */
package com.i2.dto.model;

class RulePair {
    public String NAME;
    public Boolean REQED;

    public RulePair(String name) {
        this.NAME = name;
        this.REQED = true;
    }

    public RulePair(String name, Boolean reqed) {
        this.NAME = name;
        this.REQED = reqed;
    }
}
