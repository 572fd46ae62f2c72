/*
 * Wires the wound therapy fragment to its views, its session and its activity results at runtime.
 * onCreate makes this fragment's own notifier current while init_ registers the fragment as a
 * listener, fetches the session and runs the after-inject hook, then puts the previous notifier
 * back. onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged to look up views by id and attach listeners that forward to handler methods of the
 * superclass. onActivityResult sends each result to a handler chosen by request code, and
 * onDestroyView drops the stored view references.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WoundDocumentWoundTherapyFragment_
		extends WoundDocumentWoundTherapyFragment
		implements HasViews, OnViewChangedListener {

	/**
	 * Root view returned by onCreateView. It is null before creation and again after
	 * onDestroyView, so every lookup through internalFindViewById returns null in those periods.
	 */
	private View contentView_;

	/**
	 * Notifier owned by this fragment. It collects the listeners registered while it is the
	 * current notifier and is fired once the view exists.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Making this notifier current before init_ means the registration inside init_ lands in
		// onViewChangedNotifier_. The previous notifier is restored after super.onCreate, so views
		// created elsewhere register with their own.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Returns null instead of throwing when there is no view, so the null checks in
		// onViewChanged skip listener setup. The cast is unchecked: asking for the wrong type
		// fails with ClassCastException at the caller.
		return contentView_ == null? null : ((T) contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass may supply a view. Only when it returns null is the fixed layout
		// inflated, with attachToRoot false, so the container attaches it.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_wound_page_5, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// After destruction, handlers see null for these fields until the next onViewChanged
		// assigns them again.
		contentView_ = null;
		mWoundDocumentProductCleaningScanImageButton = null;
		mWoundDocumentProductFillingScanImageButton = null;
		mWoundDocumentProductCoveringScanImageButton = null;
		mWoundDocumentProductFixingScanImageButton = null;
		mRecyclerView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// The session is set before super.onCreate runs, so superclass code in onCreate and the
		// after-inject hook can already use it.
		mSession = Session_.getInstance_(getActivity());
		internalAfterInject();
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// This runs after super.onViewCreated, so the view fields are still null during the
		// superclass's own onViewCreated.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	/**
	 * The builder creates this subclass, so the fragment it returns gets the view and session
	 * wiring.
	 */
	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Each lookup yields null when the layout lacks the id, and a listener is attached below
		// only for views that were found.
		mWoundDocumentProductCleaningScanImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_wound_document_product_cleaning_scan_image_button));
		mWoundDocumentProductFillingScanImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_wound_document_product_filling_scan_image_button));
		mWoundDocumentProductCoveringScanImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_wound_document_product_covering_scan_image_button));
		mWoundDocumentProductFixingScanImageButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_wound_document_product_fixing_scan_image_button));
		mRecyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.m_recycler_view));
		// All three radio buttons call onCheckedChangeRate on both check and uncheck. Switching
		// from daily to interval can therefore call it twice: once when daily is unchecked and
		// once when interval is checked.
		CompoundButton view_m_wound_document_rate_daily_radio_button = ((CompoundButton) hasViews.internalFindViewById(R.id.m_wound_document_rate_daily_radio_button));
		CompoundButton view_m_wound_document_rate_interval_radio_button = ((CompoundButton) hasViews.internalFindViewById(R.id.m_wound_document_rate_interval_radio_button));
		CompoundButton view_m_wound_document_rate_weekday_radio_button = ((CompoundButton) hasViews.internalFindViewById(R.id.m_wound_document_rate_weekday_radio_button));
		if (mWoundDocumentProductCleaningScanImageButton != null) {
			mWoundDocumentProductCleaningScanImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WoundDocumentWoundTherapyFragment_.this.onClickProductCleaning();
				}
			});
		}
		if (mWoundDocumentProductFillingScanImageButton != null) {
			mWoundDocumentProductFillingScanImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WoundDocumentWoundTherapyFragment_.this.onClickProductFilling();
				}
			});
		}
		if (mWoundDocumentProductCoveringScanImageButton != null) {
			mWoundDocumentProductCoveringScanImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WoundDocumentWoundTherapyFragment_.this.onClickProductCovering();
				}
			});
		}
		if (mWoundDocumentProductFixingScanImageButton != null) {
			mWoundDocumentProductFixingScanImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					WoundDocumentWoundTherapyFragment_.this.onClickProductFixing();
				}
			});
		}
		if (view_m_wound_document_rate_daily_radio_button != null) {
			view_m_wound_document_rate_daily_radio_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					WoundDocumentWoundTherapyFragment_.this.onCheckedChangeRate();
				}
			});
		}
		if (view_m_wound_document_rate_interval_radio_button != null) {
			view_m_wound_document_rate_interval_radio_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					WoundDocumentWoundTherapyFragment_.this.onCheckedChangeRate();
				}
			});
		}
		if (view_m_wound_document_rate_weekday_radio_button != null) {
			view_m_wound_document_rate_weekday_radio_button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					WoundDocumentWoundTherapyFragment_.this.onCheckedChangeRate();
				}
			});
		}
		// afterTextChanged runs on every edit of the interval field, including text set from code.
		TextView view = ((TextView) hasViews.internalFindViewById(R.id.m_wound_document_rate_interval_edit_text));
		if (view != null) {
			view.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				}

				@Override
				public void afterTextChanged(Editable editable) {
					WoundDocumentWoundTherapyFragment_.this.onAfterTextChangeIntervall();
				}
			});
		}
		// This hook runs only after every field and listener above is in place.
		internalAfterBaseFragmentViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees the result first. Then exactly one handler is chosen by request
		// code, and unknown codes are ignored. Each handler gets the raw resultCode and data,
		// which can be null.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 64000:
			onOrderItemCleaningProductsResult(resultCode, data);
			break;
		case 64001:
			onOrderItemFillingProductsResult(resultCode, data);
			break;
		case 64002:
			onOrderItemCoveringProductsResult(resultCode, data);
			break;
		case 64003:
			onOrderItemFixingProductsResult(resultCode, data);
			break;
		case 64004:
			onAddCleaningProducts(resultCode, data);
			break;
		case 64005:
			onAddFillingProducts(resultCode, data);
			break;
		case 64006:
			onAddCoveringProducts(resultCode, data);
			break;
		case 64007:
			onAddFixingProducts(resultCode, data);
			break;
		default:
			break;
		}
	}

	public static class FragmentBuilder_
			extends FragmentBuilder<FragmentBuilder_, WoundDocumentWoundTherapyFragment> {


		@Override
		public WoundDocumentWoundTherapyFragment build() {
			WoundDocumentWoundTherapyFragment_ fragment_ = new WoundDocumentWoundTherapyFragment_();
			// args holds the bundle filled by the builder's setters, and it is attached before the
			// fragment is handed out.
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
