/*
 * Holds thumbnails newest-first: add inserts at the head. When the count passes the capacity, one
 * entry near the tail is evicted and returned so the caller can release it. In secure mode the
 * final element stays in place, and the one before it is evicted instead.
 */
package com.motorola.camera.ui.widgets.gl.photoroll;

import com.motorola.camera.fsm.camera.record.SequenceIdentifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

/**
 * Bounded queue of thumbnails; once it exceeds its capacity the last entry is dropped
 * (the one before the last in secure mode).
 * @param <T> type of objects queue will hold.
 */
public class ThumbnailQueue<T extends iThumbnail> {
    private LinkedList<T> mList = new LinkedList<>();
    private final int mSize;
    private final boolean mIsSecure;


    public ThumbnailQueue(int size, boolean isSecure) {
        mSize = size;
        mIsSecure = isSecure;
    }

    public T add(int index, T e) {
        mList.add(index, e);
        if (mList.size() > mSize) {
            return removeLast();
        }

        return null;
    }

    public T add(T e) {
        return add(0, e);
    }

    public T removeLast() {
        // Example: capacity 3 and list [d,a,b,c] after an add. Normal mode removes c; secure mode
        // removes index 4-2=2, which is b, leaving [d,a,c].
        return mList.remove(mList.size() - (mIsSecure ? 2 : 1));
    }

    public T remove(int index) {
        return mList.remove(index);
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    public void clear() {
        mList.clear();
    }

    public List<T> getList() {
        return Collections.unmodifiableList(mList);
    }

    public int size() {
        return mList.size();
    }

    public T get(int index) {
        return mList.get(index);
    }

    public T getSeqId(SequenceIdentifier sequenceIdentifier) {
        // Linear scan; Objects.equals lets a null sequence id match a thumbnail without one.
        for (iThumbnail thumb : mList) {
            if (Objects.equals(thumb.getSeqId(), sequenceIdentifier)) {
                return (T) thumb;
            }
        }

        return null;
    }

    public int indexOf(T thumb) {
        return mList.indexOf(thumb);
    }

    /**
     * Unlike getList, this view is modifiable and writes through to the queue.
     */
    public List<T> sublist(int from, int to) {
        return mList.subList(from, to);
    }
}
