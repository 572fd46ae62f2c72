package de.ralvono.android.aoe.util;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Generic implementation of a recycler that stores old used and no more needed
 * objects.
 */
public class Recycler<T>
{
    public static final int MAX = 10;

    ConcurrentLinkedQueue<WeakReference<T>> mWeakReferenceQueue;

    public Recycler ()
    {
        mWeakReferenceQueue = new ConcurrentLinkedQueue<WeakReference<T>> ();
    }

    /**
     * Adds an object to the recycler. If the number of objects in the recycler
     * already reached the maximum, the object gets disposed. Uses weak
     * references and can therefore not assure the object exists afterwards.
     * 
     * @param object
     */
    public void add (T object)
    {
        // Cleared references still count toward MAX until get() polls them, so collected objects
        // can block new ones from being added.
        if (mWeakReferenceQueue.size () < MAX)
        {
            WeakReference<T> ref = new WeakReference<T> (object);
            mWeakReferenceQueue.add (ref);
        }
    }

    /**
     * Returns the next used object, if the recycler is not empty, or null if no
     * object is currently available. The object then has to be filled with the 
     * data that is currently needed.
     */
    public T get ()
    {
        // Discards cleared references while searching. A returned object is removed from the
        // queue, so each add hands it out at most once.
        while (mWeakReferenceQueue.size () > 0)
        {
            WeakReference<T> ref = mWeakReferenceQueue.poll ();
            T obj = ref != null ? ref.get () : null;
            if (obj != null)
            {
                return obj;
            }
        }
        return null;
    }

    /**
     * Empties the recycler, removing all object references.
     */
    public void clear ()
    {
        mWeakReferenceQueue.clear ();
    }
}
