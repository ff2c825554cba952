/*
 * Contract for keeping Parcelables by group and name, with an optional index. The two-argument
 * forms address the unindexed entry, and that entry stays apart from the indexed ones.
 */
package com.selrebex.moments.store;

import android.os.Parcelable;

/**
 * Keeps Parcelables under a group and a name, optionally indexed.
 */
public interface DataStore {
    <T extends Parcelable> T load(String group, String name, int index);

    <T extends Parcelable> T load(String group, String name);

    <T extends Parcelable> void store(T payload, String group, String name, int index);

    <T extends Parcelable> void store(T payload, String group, String name);

    /**
     * Unlike load and store, the index here is a boxed Integer.
     */
    void delete(String group, String name, Integer index);
}
