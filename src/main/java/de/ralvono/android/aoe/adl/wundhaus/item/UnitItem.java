/*
 * Single-line dropdown row showing a unit's name, built on the
 * support_simple_spinner_dropdown_item layout, whose text view has the id android.R.id.text1.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.UnitModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.support_simple_spinner_dropdown_item)
public class UnitItem extends AbstractItem<UnitModel> {

	@ViewById
	TextView text1;

	public UnitItem(Context context) {
		super(context);
	}

	public UnitItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UnitItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public UnitItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * <p>Bind a model to the item</p>
	 * @param unitModel a model
	 */
	@Override
	public void bind(UnitModel unitModel) {
		// A null model is ignored, leaving the row's existing text. text1 is null until the layout
		// is inflated, so bind must come after that.
		if (unitModel != null) {
			text1.setText(unitModel.name);
		}
	}
}
