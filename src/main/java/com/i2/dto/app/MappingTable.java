package com.i2.dto.app;

public abstract class MappingTable {
    private MappingConfig config = null;

    public MappingTable(MappingConfig config) {
        this.config = config;
    }

    public MappingConfig getConfig() {
        return config;
    }

    public void setConfig(MappingConfig config) {
        this.config = config;
    }

    /**
     * Subclasses give the returned int its meaning.
     */
    public abstract int update(String objkey, String objstatus);
}
