/*
 * Extends OrderFinishFragment with the lifecycle wiring that injects its session and dialog
 * helpers, inflates its layout and binds its views and listeners. onCreate makes this fragment's
 * notifier current, runs init_ to register itself and inject the helpers, and then restores the
 * previous notifier. After the view exists, onViewCreated fires that notifier, which calls
 * onViewChanged. onViewChanged looks up the eleven widgets by id, attaches the finish button and
 * spinner callbacks, and then runs internalAfterBaseFragmentViews. onDestroyView clears the root
 * view and the same eleven widget fields, and FragmentBuilder_ creates instances of this subclass
 * with the builder's arguments.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.util.Dialog_;
import de.ralvono.android.aoe.view.SignatureView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderFinishFragment_
  extends OrderFinishFragment
  implements HasViews, OnViewChangedListener
{

  /**
   * Collects the listeners registered while it is the current notifier in onCreate; onViewCreated
   * later notifies them with this fragment as the source of views.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
  private View contentView_;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier makes this fragment's notifier current, so the registration inside init_
    // lands on it, and returns the previous notifier for restoring afterwards.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    // init_ runs before super.onCreate, so the session and dialog fields are set before the
    // parent's onCreate runs.
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    // Restoring the previous notifier keeps later registrations by other components off this
    // fragment's notifier.
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public <T extends View> T internalFindViewById(int id) {
    // Returns null until onCreateView has stored a root view, and again after onDestroyView clears
    // it; the cast is unchecked, so a wrong target type only fails at the caller's assignment.
    return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // A root view returned by the parent class takes precedence, and fragment_order_page_2 is
    // inflated only when the parent returns null; it is not attached here because the container
    // attaches it.
    contentView_ = super.onCreateView(inflater, container, savedInstanceState);
    if (contentView_ == null) {
      contentView_ = inflater.inflate(R.layout.fragment_order_page_2, container, false);
    }
    return contentView_;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Dropping the root and every widget reference releases the old view hierarchy and makes
    // internalFindViewById return null until a new view is created.
    contentView_ = null;
    mOrderDeliveryAddressSpinner = null;
    mDoctorLayout = null;
    mDoctorName = null;
    mOrderPrescriptionStatusSpinner = null;
    mOrderDeliveryAddressLayout = null;
    mOrderDeliveryReceiverText = null;
    mOrderDeliveryStreetText = null;
    mOrderDeliveryZipcodeText = null;
    mOrderDeliveryCityText = null;
    mOrderFinishButton = null;
    mUserSignatureView = null;
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mSession = Session_.getInstance_(getActivity());
    mDialog = Dialog_.getInstance_(getActivity());
    // internalAfterInject runs only after both helpers are assigned.
    internalAfterInject();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Notification comes after super.onViewCreated, so onViewChanged searches the view that
    // onCreateView returned.
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static OrderFinishFragment_.FragmentBuilder_ builder() {
    return new OrderFinishFragment_.FragmentBuilder_();
  }

  public void onViewChanged(HasViews hasViews) {
    // An id missing from the layout yields null, and each listener below is attached only when its
    // widget was found.
    mOrderDeliveryAddressSpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_order_delivery_address_spinner));
    mDoctorLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.m_doctor_layout));
    mDoctorName = ((TextView) hasViews.internalFindViewById(R.id.m_doctor_name));
    mOrderPrescriptionStatusSpinner = ((Spinner) hasViews.internalFindViewById(R.id.m_order_prescription_status_spinner));
    mOrderDeliveryAddressLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.m_order_delivery_address_layout));
    mOrderDeliveryReceiverText = ((TextView) hasViews.internalFindViewById(R.id.m_order_delivery_receiver_text));
    mOrderDeliveryStreetText = ((TextView) hasViews.internalFindViewById(R.id.m_order_delivery_street_text));
    mOrderDeliveryZipcodeText = ((TextView) hasViews.internalFindViewById(R.id.m_order_delivery_zipcode_text));
    mOrderDeliveryCityText = ((TextView) hasViews.internalFindViewById(R.id.m_order_delivery_city_text));
    mOrderFinishButton = ((Button) hasViews.internalFindViewById(R.id.m_order_finish_button));
    mUserSignatureView = ((SignatureView) hasViews.internalFindViewById(R.id.m_user_signature_view));
    if (mOrderFinishButton != null) {
      mOrderFinishButton.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View view) {
          OrderFinishFragment_.this.mOrderFinishButtonClicked();
        }

      }
      );
    }
    if (mOrderDeliveryAddressSpinner != null) {
      mOrderDeliveryAddressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          // No selection is passed on as false with position -1 and a selection as true with its
          // adapter position, e.g. picking the third entry gives true, 2.
          OrderFinishFragment_.this.onOrderFinishDeliveryToSelect(false, (-1));
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          OrderFinishFragment_.this.onOrderFinishDeliveryToSelect(true, position);
        }

      }
      );
    }
    if (mOrderPrescriptionStatusSpinner != null) {
      mOrderPrescriptionStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          OrderFinishFragment_.this.onOrderPresiptionStatusSelect(false, (-1));
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          OrderFinishFragment_.this.onOrderPresiptionStatusSelect(true, position);
        }

      }
      );
    }
    // Runs last, after every field and listener above is in place.
    internalAfterBaseFragmentViews();
  }

  public static class FragmentBuilder_
      extends FragmentBuilder<FragmentBuilder_, OrderFinishFragment>
  {


    @Override
    public OrderFinishFragment build() {
      // Building this subclass rather than the parent keeps the injection and view binding above
      // in effect; args holds the arguments collected by the builder.
      OrderFinishFragment_ fragment_ = new OrderFinishFragment_();
      fragment_.setArguments(args);
      return fragment_;
    }

  }

}
