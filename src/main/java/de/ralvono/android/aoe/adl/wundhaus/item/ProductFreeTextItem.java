/*
 * List row that shows either a product or a plain text in the item_product_free_text layout,
 * alongside an image button.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_product_free_text)
public class ProductFreeTextItem extends AbstractItem<Object> {

	@ViewById
	TextView mTextView;

	/**
	 * Public, so code outside this package can reach the button, for example to attach a click
	 * listener.
	 */
	@ViewById
	public ImageButton mImageButton;

	public ProductFreeTextItem(Context context) {
		super(context);
	}

	public ProductFreeTextItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductFreeTextItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ProductFreeTextItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public void bind(Object object) {
		if(object != null) {
			// A ProductModel is rendered as name, size and quantity joined by dashes, e.g. name
			// Gauze, size 10x10, quantity 5 gives "Gauze - 10x10 - 5 Stk/OP". Strings are shown as
			// is, and null or any other type leaves the text unchanged.
			if (object instanceof ProductModel) {
				ProductModel model = (ProductModel) object;
				mTextView.setText(model.name + " - " + model.size + " - " + model.quantity + " Stk/OP");
			} else if(object instanceof String) {
				mTextView.setText((String)object);
			}
		}
	}
}
