package com.lab.web.im.cache;

import android.graphics.Bitmap;

import java.util.Collection;

/**
 * Bitmap cache keyed by string ID.
 */
public interface MemoryCache {
    /**
     * @param id - Unique identifier which used to differentiate cached
     *             images
     * @return The cached image
     */
    Bitmap get(String id);

    /**
     * Puts image to memory cache
     *
     * @param id The image ID
     * @param bitmap The image to put
     * @return True if was putted into cache
     * successfully
     */
    boolean put(String id, Bitmap bitmap);

    /**
     * Removes item from memory cache
     *
     * @param id Unique identifier which used to differentiate cached
     *           images
     * @return The removed image
     */
    Bitmap remove(String id);
    /**
     * @return All keys stored in cache
     */
    Collection<String> keys();

    /**
     * Remove all items from cache
     */
    void clear();
}
