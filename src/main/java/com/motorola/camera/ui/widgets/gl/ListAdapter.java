package com.motorola.camera.ui.widgets.gl;

import com.motorola.camera.ui.widgets.gl.textures.Texture;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * List adapted based on the Android ListAdapter implementation.
 * It can be used similarly to the ListAdapter, with thread safety,
 * as well as notifying observers of data changes. This is used in the
 * gl view, like the ListAdapter.
 *
 */
public class ListAdapter extends CopyOnWriteArrayList<Texture> {
    /** Observer interface for data set changes. */
    public interface DataSetObserver {
        /**
         * On data set is dirty, but we haven't been updated yet.
         */
        void onDirty();

        /**
         * The data has changed.
         */
        void onChanged();

        /**
         * Request render when dirty
         *
         * @param texture Texture
         */
        void requestRenderWhenDirty(Texture texture);

        /**
         * Request render continuously
         *
         * @param texture Texture
         */
        void requestRenderContinuously(Texture texture);
    }

    /** List of all observers. */
    List<DataSetObserver> mObservers = new CopyOnWriteArrayList<>();

    /**
     * Registers a observer for data set changes.
     *
     * @param observer Observer.
     */
    public synchronized void registerDataSetObserver(DataSetObserver observer) {
        // Registration is synchronized; notifyDataSetChanged iterates a snapshot of this
        // copy-on-write list without holding the lock.
        mObservers.add(observer);
    }

    /**
     * Unregisters a observer for data set changes.
     *
     * @param observer Observer.
     */
    public synchronized void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    /**
     * Notifies all observers that the data set has changed.
     */
    private void notifyDataSetChanged() {
        // Observers are called on the thread that changed the list.
        for (DataSetObserver observer : mObservers) {
            observer.onChanged();
        }
    }

    /**
     * Observers are notified only when the list actually changed; adding an empty collection sends
     * no notification.
     */
    @Override
    public boolean addAll(Collection<? extends Texture> collection) {
        boolean ret = super.addAll(collection);
        if (ret) {
            notifyDataSetChanged();
        }
        return ret;
    }

    @Override
    public boolean add(Texture texture) {
        boolean ret = super.add(texture);
        if (ret) {
            notifyDataSetChanged();
        }
        return ret;
    }

    @Override
    public Texture remove(int index) {
        // Notifies after every successful removal by index. An out-of-range index throws before
        // any notification.
        Texture texture = super.remove(index);
        notifyDataSetChanged();
        return texture;
    }

    @Override
    public synchronized boolean remove(Object o) {
        // Notifies even when the object was not in the list.
        boolean ret = super.remove(o);
        notifyDataSetChanged();
        return ret;
    }

    @Override
    public void clear() {
        // Notifies even if the list was already empty.
        super.clear();
        notifyDataSetChanged();
    }

    /**
     * Lets callers signal content changes that did not change list membership.
     */
    public void invalidateContent() {
        notifyDataSetChanged();
    }
}
