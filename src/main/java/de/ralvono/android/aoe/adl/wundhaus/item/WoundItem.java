/*
 * Dropdown row that shows a wound in the support_simple_spinner_dropdown_item layout, labelled by
 * its custom name if it has one.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class WoundItem extends AbstractItem<WoundModel> {

	@ViewById
	TextView text1;

	public WoundItem(Context context) {
		super(context);
	}

	public WoundItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WoundItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public WoundItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * <p>Bind a model to the item</p>
	 * @param woundModel a model
	 */
	@Override
	public void bind(WoundModel woundModel) {
		if (woundModel != null) {
			// customName wins unless it is null or empty. With name Ulcer and customName Left heel
			// the row reads "Left heel", and with customName "" it reads "Ulcer". A customName of
			// only spaces counts as set and shows as blank.
			if(woundModel.customName == null || "".equals(woundModel.customName))
				text1.setText(woundModel.name);
			else
				text1.setText(woundModel.customName);
		}
	}
}
