/*
 * A subclass of WoundDocumentPainFragment that injects the session and binds the two pain spinners
 * to the parent's selection handlers. During onCreate it registers itself on its own view-change
 * notifier. Once the view exists, onViewCreated fires that notifier, and onViewChanged looks up
 * the spinners, attaches item-selected listeners and then runs the base fragment's after-views
 * hook. onDestroyView drops the view and spinner references, and FragmentBuilder_ creates
 * instances carrying an arguments bundle.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WoundDocumentPainFragment_
    extends WoundDocumentPainFragment
    implements HasViews, OnViewChangedListener
{

    private View contentView_;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped only around init_ so the registration inside it lands on
        // this fragment's notifier, then the previous one is put back for other code.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView this yields null, so onViewChanged finds no
        // spinners and attaches no listeners.
        return ((contentView_ == null)?null:((T)contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the parent class wins; the page-4 layout is inflated only as a
        // fallback, unattached because the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_wound_page_4, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this, internalFindViewById returns null and the fragment holds no spinner from the
        // destroyed view.
        contentView_ = null;
        mWoundPainQualitySpinner = null;
        mWoundPainQuantitySpinner = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The session is set before internalAfterInject so that hook can already use mSession.
        mSession = Session_.getInstance_(getActivity());
        internalAfterInject();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The notifier holds this fragment, registered in init_, so this call leads straight into
        // onViewChanged with the new view.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        mWoundPainQualitySpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_wound_pain_quality_spinner));
        mWoundPainQuantitySpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_wound_pain_quantity_spinner));
        if (mWoundPainQualitySpinner != null) {
            mWoundPainQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // A false flag with position -1 tells the handler that the spinner has no
                    // selection.
                    WoundDocumentPainFragment_.this.onPainQualitySelect(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    WoundDocumentPainFragment_.this.onPainQualitySelect(true, position);
                }

            }
            );
        }
        if (mWoundPainQuantitySpinner != null) {
            mWoundPainQuantitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    WoundDocumentPainFragment_.this.onPainQuantitySelect(false, -1);
                }

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    WoundDocumentPainFragment_.this.onPainQuantitySelect(true, position);
                }

            }
            );
        }
        // This runs last, so the base fragment's hook sees the spinners already bound and wired.
        internalAfterBaseFragmentViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, WoundDocumentPainFragment>
    {


        @Override
        public WoundDocumentPainFragment build() {
            WoundDocumentPainFragment_ fragment_ = new WoundDocumentPainFragment_();
            // The fragment receives the bundle collected by the builder's argument setters.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
