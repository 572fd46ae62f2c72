/*
 * Keeps a separate pool of recycled Views for each type key, holding them through weak references
 * so the garbage collector can still reclaim them. add files a view under its key and creates that
 * key's queue on first use. get polls views in insertion order and discards cleared references
 * until it finds a live one.
 */
package de.ralvono.android.aoe.util;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RecyclerStorage<T, V extends View>
{
    public static final int MAX_PER_TYPE = 10;

    HashMap<T, ConcurrentLinkedQueue<WeakReference<V>>> mWeakMapQueue;

    public RecyclerStorage ()
    {
        mWeakMapQueue = new HashMap<T, ConcurrentLinkedQueue<WeakReference<V>>> ();
    }

    public void add (T type, V object)
    {
        ConcurrentLinkedQueue<WeakReference<V>> weakReferenceQueue = mWeakMapQueue.get (type);
        
        if (weakReferenceQueue == null)
        {
            weakReferenceQueue = new ConcurrentLinkedQueue<WeakReference<V>> ();
            mWeakMapQueue.put (type, weakReferenceQueue);
        }
        
        // The check uses <=, so a queue can reach MAX_PER_TYPE + 1, that is 11 references.
        if (weakReferenceQueue.size () <= MAX_PER_TYPE)
        {
            WeakReference<V> ref = new WeakReference<V> (object);
            weakReferenceQueue.add (ref);
        }
    }

    public V get (T type)
    {
        ConcurrentLinkedQueue<WeakReference<V>> weakReferenceQueue = mWeakMapQueue.get (type);
        
        if (weakReferenceQueue != null)
        {
            // Returns null when the key was never added or when every pooled reference has been
            // cleared.
            while (weakReferenceQueue.size () > 0)
            {
                WeakReference<V> ref = weakReferenceQueue.poll ();
                V obj = ref.get ();
                if (obj != null)
                {
                    return obj;
                }
            }
            
            return null;
        }
        else
        {
            return null;
        }
    }

    public void clear ()
    {
        mWeakMapQueue.clear ();
    }
}
