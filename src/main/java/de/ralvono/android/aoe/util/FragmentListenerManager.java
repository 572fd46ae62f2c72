package de.ralvono.android.aoe.util;

import android.app.Activity;

import java.util.HashMap;

import org.androidannotations.annotations.EBean;

/**
 * AndroidAnnotations generates the subclass FragmentListenerManager_ for this bean.
 */
@EBean
public class FragmentListenerManager {

    /**
     * Fragment listener interface simple to prevent type errors in the call to the general methods.
     * Each implementation must have its own methods.
     */
    public interface FragmentListener {

    }

    // maps a class to the listener
    protected HashMap<Class<? extends FragmentListener>, FragmentListener> mListenerMap = new HashMap<Class<? extends FragmentListener>, FragmentListener>();

    /**
     * To be called inside the onAttach method of the fragment. For each listener set add the activity to it, iff it implements the listener interface.
     *
     * @param activity the activity to check for implementation
     */
    public void onAttach(Activity activity) {
        // Replacing the value of an existing key does not change the map's structure, so it is
        // allowed while iterating keySet. Listeners the activity does not implement stay null.
        for(Class<? extends FragmentListener> clazz : mListenerMap.keySet()) {
            if (clazz.isInstance(activity)) {
                mListenerMap.put(clazz, clazz.cast(activity));
            }
        }
    }

    /**
     * To be called inside the onDetach() method of the fragment. For each listener set reset the implementation to null.
     */
    public void onDetach() {
        // Keys are kept and only values cleared, so the registrations survive until the next
        // onAttach.
        for(Class<? extends FragmentListener> clazz : mListenerMap.keySet()) {
            mListenerMap.put(clazz, null);
        }
    }

    /**
     * Gets the activity listener implementation for a specific listener interface, if its set for the fragment.
     *
     * @param fragmentListenerClazz the listener to find the activity implementation for
     * @return the activity listener implementation, or null if its not set for the fragment
     */
    public <T extends FragmentListener> T getActivityFragmentListener(Class<T> fragmentListenerClazz) {
        // Gives null both for an unregistered listener and for a registered one while detached or
        // not implemented by the activity.
        return mListenerMap.containsKey(fragmentListenerClazz) ?  fragmentListenerClazz.cast(mListenerMap.get(fragmentListenerClazz)) : null;
    }

    /**
     * Adds a new listener for the fragment. After calling, the listener can be fetched by calling getActivityFragmentListener().
     * A listener that is already registered is left unchanged.
     * Typically add all listeners you need in the fragment build inside onCreate().
     *
     * @param fragmentListenerClazz the listener to add. Must extend FragmentListener.
     */
    public void addActivityFragmentListener(Class<? extends FragmentListener> fragmentListenerClazz) {
        // Leaves an existing value as it is, so registering again after onAttach does not drop the
        // activity.
        if(!mListenerMap.containsKey(fragmentListenerClazz)) {
            mListenerMap.put(fragmentListenerClazz, null);
        }
    }

    /**
     * Removes a listener from the manager and its reference.
     */
    public void removeActivityFragmentListener(Class<? extends FragmentListener> fragmentListenerClazz) {
        if(mListenerMap.containsKey(fragmentListenerClazz)) {
            mListenerMap.put(fragmentListenerClazz, null);
            mListenerMap.remove(fragmentListenerClazz);
        }
    }
}
