package com.i2.dto.app;

/**
 * Settings of an application mapping table, handed to a MappingTable when it is built. No
 * setting is read in this code base, so it carries none.
 */
public class MappingConfig {
}
