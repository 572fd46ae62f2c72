/*
 * Two-line list row for a product in item_multiline, with headline and subline text views looked
 * up by id on inflation.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.item.AbstractItem;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_multiline)
public class ProductItem extends AbstractItem<ProductModel> {

	@ViewById
	TextView mItemHeadline;

	@ViewById
	TextView mItemSubline;

	public ProductItem(Context context) {
		super(context);
	}

	public ProductItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ProductItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * <p>Bind a model to the item</p>
	 * @param productModel a model
	 */
	@Override
	public void bind(ProductModel productModel) {
		// A null model leaves previous text in place. The subline joins size, quantity and
		// manufacturer, e.g. size 10x10, quantity 5, manufacturer M gives "10x10 - 5 Stk/OP - M".
		// A null field prints as "null".
		if(productModel != null) {
			mItemHeadline.setText(productModel.name);
			mItemSubline.setText(productModel.size + " - " + productModel.quantity + " Stk/OP - " + productModel.manufacturer);
		}
	}
}
