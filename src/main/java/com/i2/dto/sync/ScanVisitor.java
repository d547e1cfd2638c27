/*
 * A visitor that writes directory paths into a list its caller owns, so the caller reads the
 * result from that list after the walk.
 */
package com.i2.dto.sync;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;

/**
 * Collects the directory a walk starts from, then its direct subdirectories, into the given list
 * (StorageScanThread.getFirstDepthMkdir). The starting directory is always entry 0. Subdirectories
 * are recorded but not entered; files are ignored.
 */
class ScanVisitor extends SimpleFileVisitor<Path> {
    private final List<String> pathList;
    /**
     * Set once and never reset, so an instance serves one walk; a second walk would record its
     * start and then skip its subtree.
     */
    private Path start = null;

    ScanVisitor(List<String> pathList) {
        this.pathList = pathList;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        pathList.add(dir.toString());
        // Example: a walk from /a with subdirectories b and c fills the list with /a, /a/b, /a/c,
        // in the order the walk meets them; depth never passes one.
        if (start == null) {
            start = dir;
            return FileVisitResult.CONTINUE;
        }
        return FileVisitResult.SKIP_SUBTREE;
    }
}
