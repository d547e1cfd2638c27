/*
 * Keeps a chain of paging markers as a doubly linked list, so that the marker before a given one
 * can be found again. addOrUpdate links each next marker after its current marker, and get
 * searches backward from the newest node.
 */
package com.i2.dtov2.mode;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MarkerCache {
    private CacheNode first;
    private CacheNode last;

    /**
     * A blank current marker starts a new chain and drops the old one; otherwise the search runs
     * back from last, the found node's old successors are cut off by replacing its next, and an
     * unknown marker throws RuntimeException. Example: after (null, a) and (a, b), calling (a, c)
     * leaves the chain head, a, c.
     */
    public CacheNode addOrUpdate(String currentMarker, String nextMarker) {
        if (StringUtils.isBlank(currentMarker)) {
            first = new CacheNode(null, null, currentMarker);
            first.next = new CacheNode(first, null, nextMarker);
            last = first.next;
            return first;
        }
        CacheNode node = last;
        while (node != null && !Objects.equals(node.value, currentMarker)) {
            node = node.prev;
        }

        if (null == node) {
            throw new RuntimeException("marker no find:" + currentMarker);
        }
        node.next = new CacheNode(node, null, nextMarker);
        last = node.next;
        return node;
    }

    /**
     * The loop stops before the head node, so the head's blank marker is never returned; calling
     * this before any addOrUpdate throws NullPointerException because last is still null.
     */
    public CacheNode get(String marker)  {
        CacheNode node = last;
        while (null != node.prev) {

            if (Objects.equals(node.value, marker)) {
                return node;
            }
            node = node.prev;
        }
        return null;
    }


    public static class CacheNode {
        private final CacheNode prev;
        private final String value;
        private CacheNode next;

        public CacheNode(CacheNode prev, CacheNode next, String value) {
            this.prev = prev;
            this.next = next;
            this.value = value;
        }

        public CacheNode getPrev() {
            return prev;
        }

        public CacheNode getNext() {
            return next;
        }

        public String getValue() {
            return value;
        }
    }
}
