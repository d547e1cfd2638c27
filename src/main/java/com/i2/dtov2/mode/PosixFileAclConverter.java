/*
 * Captures the owner, group and permission set of a file from its POSIX attributes, so the three
 * values can be held and changed apart from the file. The no-argument constructor and the setters
 * let the values be set one at a time.
 */
package com.i2.dtov2.mode;

import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Set;

public class PosixFileAclConverter {
    private GroupPrincipal group;
    private UserPrincipal owner;
    private Set<PosixFilePermission> permissions;

    public PosixFileAclConverter() {
    }

    /**
     * Reads the three values once, at construction; the object does not read the file again
     * afterwards.
     */
    public PosixFileAclConverter(PosixFileAttributes posixAttrs) {
        this.group = posixAttrs.group();
        this.owner = posixAttrs.owner();
        this.permissions = posixAttrs.permissions();
    }

    public GroupPrincipal getGroup() {
        return group;
    }

    public void setGroup(GroupPrincipal group) {
        this.group = group;
    }

    public UserPrincipal getOwner() {
        return owner;
    }

    public void setOwner(UserPrincipal owner) {
        this.owner = owner;
    }

    public Set<PosixFilePermission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<PosixFilePermission> permissions) {
        this.permissions = permissions;
    }
}
