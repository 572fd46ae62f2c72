/*
 * Shows a dial button on a list row when the device has telephony and the model has a phone
 * number. Subclasses supply getPhoneNumber and call bind after filling their own texts. Tapping
 * the button opens the system dialer with the number filled in; it does not place the call.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_multiline)
public abstract class AbstractPhoneItem<T> extends AbstractItem<T>
{
    @ViewById ImageButton mItemButton;
    @ViewById TextView mItemHeadline;
    @ViewById TextView mItemSubline;

    /**
     * Shared by every item for the life of the process. A null value means telephony has not been
     * queried yet.
     */
    private static Boolean isPhone = null;

    public AbstractPhoneItem(Context context)
    {
        super(context);
    }
    public AbstractPhoneItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public AbstractPhoneItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
    public AbstractPhoneItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private boolean isPhone()
    {
        if (isPhone == null)
        {
            TelephonyManager telemanager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // Any phone type other than NONE counts as a phone.
            isPhone = telemanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return isPhone;
    }

    @Override
    public void bind(T model)
    {
        final String phoneNumber = getPhoneNumber(model);
        // The button shows only when all three checks pass. For example, a null or empty number
        // hides it even on a phone.
        if (isPhone() && phoneNumber != null && !phoneNumber.isEmpty())
        {
            //Show phone icon
            mItemButton.setVisibility(VISIBLE);
            mItemButton.setImageResource(R.drawable.ic_phone);
            // The listener is replaced on every bind, so a reused row dials the number of the
            // model bound last.
            mItemButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // The number is appended unchanged; for example, "0301234" becomes
                    // "tel:0301234".
                    String uri = "tel:" + phoneNumber;
                    intent.setData(Uri.parse(uri));
                    getContext().startActivity(intent);
                }
            });
        }
        else
        {
            //Hide phone icon
            mItemButton.setVisibility(GONE);
        }
    }


    /**
     * Package-private, so implementing subclasses must live in this package. Returning null or an
     * empty string hides the dial button.
     */
    abstract String getPhoneNumber(T model);
}
