/*
 * Keeps one ArrayList per int key in a SparseArray; getList returns null for keys never stored.
 */
package com.rallaria.srp.screenrecord;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class SparseListHolder<E> {
    public SparseListHolder() {
        lists = new SparseArray<>();
    }

    public SparseArray<ArrayList<E>> lists;

    public List<E> getList(int key) {
        return lists.get(key);
    }
}
