package de.ralvono.android.aoe.fragment.dialog;

import android.app.Activity;
import android.support.v4.app.DialogFragment;

import de.ralvono.android.aoe.util.FragmentListenerManager;

/**
 * Base for the library's dialog fragments. Like AbstractBaseFragment, it wires the listener
 * manager to attach and detach, so a dialog can reach listeners its activity implements.
 */
public abstract class AbstractBaseDialogFragment extends DialogFragment {

    protected FragmentListenerManager mFragmentListenerMananger = new FragmentListenerManager();

    /**
     * Subclasses register their listener types here; it runs before the manager receives the
     * activity.
     */
    protected void setupActivityFragmentListener() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setupActivityFragmentListener();
        mFragmentListenerMananger.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mFragmentListenerMananger.onDetach();
    }
}
