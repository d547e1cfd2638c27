/*
 * Single compile-time constant holding the build version string.
 */
package com.i2.dto;

public class DtoVersion {
    public static final String DTO_VERSION = "9.1.2-2507301539";
}
