/*
 * Locks shared by every slot for work on one asset key (a cache folder, a package hash): forHash
 * gives the same lock object for the same key in every slot, so two slots never download, verify
 * or prune the same files at once. Keys share a fixed set of 64 locks by hash.
 */
package com.valvonix.x6;

public final class SharedAssetLocks {
    private static final Object[] LOCKS = new Object[64];

    static {
        for (int i = 0; i < LOCKS.length; i++) LOCKS[i] = new Object();
    }

    private SharedAssetLocks() {
    }

    public static Object forHash(String key) {
        return LOCKS[Math.floorMod(key.hashCode(), LOCKS.length)];
    }
}
