package com.i2.dtov2.storage.iterator;

import com.i2.dtov2.mode.I2DtoFileStatus;

import java.util.Iterator;

/**
 * Iterates over the entries of one listing returned by StorageOperator.listFiles. Each entry is a
 * file or directory status; the scanners skip null entries and treat the listed path itself,
 * when it is returned, as already handled.
 */
public interface I2DtoIterator extends Iterator<I2DtoFileStatus> {
}
