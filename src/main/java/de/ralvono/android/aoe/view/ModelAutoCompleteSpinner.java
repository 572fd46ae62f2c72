/*
 * Lets the user pick a model either from a Spinner or by typing into an auto-complete field, with
 * an image button toggling between the two. Both widgets sit in one layout and only one is visible
 * at a time; setMode swaps visibility, focus and the button icon. A spinner selection and a picked
 * suggestion both end in setSelection, which records the index and the model read from the spinner
 * adapter and notifies the listener. A suggestion is mapped back to a spinner index through the
 * adapter's list or iterator, so the spinner adapter must be set before selections can resolve.
 */
package de.ralvono.android.aoe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.j256.ormlite.dao.CloseableIterator;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.adapter.ModelAdapter;
import de.ralvono.android.aoe.util.AttributeResource;
import de.ralvono.android.aoe.util.Model;

import java.util.List;

public class ModelAutoCompleteSpinner<T, V extends View> extends LinearLayout {
    public static final String TAG = "ModelAutoCompleteSpi...";

    /**
     * MODE_SPINNER shows the spinner; MODE_SEARCH shows the text field.
     */
    public static final int MODE_SPINNER = 0;
    public static final int MODE_SEARCH = 1;

    protected ImageButton mImageButton;
    protected Spinner mSpinner;
    protected ModelAutoCompleteTextView mModelAutoCompleteTextView;

    protected ModelAdapter<T, V> mSpinnerAdapter;
    protected ModelAdapter<T, V> mModelAutoCompleteTextViewAdapter;

    protected Listener<T> mListener;

    protected int mMode;
    /**
     * -1 means no selection, and mSelected is then null.
     */
    protected int mSelectedPosition = -1;
    protected T mSelected;

    public ModelAutoCompleteSpinner(Context context) {
        super(context);

        init();
    }

    public ModelAutoCompleteSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(attrs);
    }

    public ModelAutoCompleteSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(attrs);
    }

    /**
     * Inflates the layout into this view, binds its three children and wires their listeners;
     * setMode at the end starts in MODE_SPINNER, since mMode is still zero.
     */
    void init() {
        inflate(getContext(), R.layout.view_model_auto_complete_spinner, this);

        mSpinner = (Spinner)findViewById(R.id.m_spinner);
        mImageButton = (ImageButton)findViewById(R.id.m_image_button);
        mModelAutoCompleteTextView = (ModelAutoCompleteTextView)findViewById(R.id.m_model_auto_complete_text_view);

        final ModelAutoCompleteSpinner view = this;
        mImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any mode above MODE_SPINNER counts as search, so each click toggles between the
                // two modes.
                if (mMode > MODE_SPINNER) {
                    view.setMode(MODE_SPINNER);
                } else {
                    view.setMode(MODE_SEARCH);
                }
            }
        });

        AdapterView.OnItemClickListener autoCompleteListener = new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picks in the suggestion list only count in search mode; after one, the view
                // returns to the spinner and clears the typed text.
                if (mMode == MODE_SEARCH) {
                    T selected = (T) adapterView.getItemAtPosition(i);
                    setSelection(selected);
                    setMode(MODE_SPINNER);
                    mModelAutoCompleteTextView.setText("");
                }
            }
        };
        AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setSelection(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // not used
            }
        };
        mSpinner.setOnItemSelectedListener(spinnerListener);
        mModelAutoCompleteTextView.setOnItemClickListener(autoCompleteListener);
        // AllTokenizer makes the whole text one token, so the field completes a single model
        // rather than a list.
        mModelAutoCompleteTextView.setTokenizer(new ModelAutoCompleteTextView.AllTokenizer());

        setMode(mMode);
    }

    void init(AttributeSet attrs) {
        init();
    }

    public void setSpinnerAdapter(ModelAdapter<T, V> adapter) {
        mSpinnerAdapter = adapter;
        mSpinner.setAdapter(adapter);
    }

    public void setModelAutoCompleteTextViewAdapter(ModelAdapter<T, V> adapter) {
        mModelAutoCompleteTextViewAdapter = adapter;
        mModelAutoCompleteTextView.setAdapter(adapter);
    }

    public void setModelConverter(ModelAutoCompleteTextView.ModelConverter<T> converter) {
        mModelAutoCompleteTextView.setModelConverter(converter);
    }

    public ModelAdapter<T, V> getSpinnerAdapter() {
        return mSpinnerAdapter;
    }

    public ModelAdapter<T, V> getModelAutoCompleteTextViewAdapter() {
        return mModelAutoCompleteTextViewAdapter;
    }

    public void setMode(int mode) {
        mMode = mode;
        switch (mMode) {
            case MODE_SEARCH:
                // INVISIBLE rather than GONE keeps the hidden widget's space in the layout.
                mSpinner.setVisibility(View.INVISIBLE);
                mModelAutoCompleteTextView.setVisibility(View.VISIBLE);
                mImageButton.setImageResource(AttributeResource.getResourceIdFromAttribute(getContext(), R.attr.aoeModelAutoCompleteSpinnerViewCancelDrawable));
                mModelAutoCompleteTextView.requestFocus();
                break;
            case MODE_SPINNER:
            default:
                mModelAutoCompleteTextView.setVisibility(View.INVISIBLE);
                mSpinner.setVisibility(View.VISIBLE);
                mImageButton.setImageResource(AttributeResource.getResourceIdFromAttribute(getContext(), R.attr.aoeModelAutoCompleteSpinnerViewSearchDrawable));
                mSpinner.requestFocus();
                break;
        }
    }

    public void setSelection(int i) {
        mSelectedPosition = i;
        // Positions outside the adapter's range, such as -1, clear the model but are still stored
        // and passed to the spinner and the listener.
        if (i >= 0 && i < mSpinnerAdapter.getCount()) {
            mSelected = mSpinnerAdapter.getModel(i);
        } else {
            mSelected = null;
        }
        mSpinner.setSelection(mSelectedPosition);
        if (mListener != null) {
            mListener.onModelSelected(i, mSelected);
        }
    }

    public int getSelectionIndex() {
        return mSelectedPosition;
    }

    public T getSelection() {
        return mSelected;
    }

    /**
     * Maps a model to a spinner position: null selects position 0; otherwise the model is looked
     * up in the adapter's list, or by id through its iterator when there is no list.
     */
    public void setSelection(T model) {
        if (mSpinnerAdapter != null) {
            if (model == null) {
                setSelection(0);
            } else {
                List<T> list = mSpinnerAdapter.getList();
                CloseableIterator<T> iterator = mSpinnerAdapter.getIterator();
                if (list != null) {
                    int position = list.indexOf(model);
                    // With an empty value the adapter shifts every model down by one, so a model
                    // at list index 2 is at spinner position 3; a model missing from the list
                    // gives -1, which becomes 0 here.
                    if (mSpinnerAdapter.getEmptyValue()) {
                        position++;
                    }
                    setSelection(position);
                } else if (iterator != null) {
                    try {
                        int position = Model.position(iterator, Model.id(model));
                        if (mSpinnerAdapter.getEmptyValue()) {
                            position++;
                        }
                        setSelection(position);
                    } catch (IllegalAccessException e) {
                        Log.e(TAG, e.getLocalizedMessage(), e);
                        unselect();
                    }
                } else {
                    unselect();
                }
            }
        } else {
            unselect();
        }
    }

    /**
     * Clears the stored selection only; the spinner widget and the listener are not touched.
     */
    void unselect() {
        mSelected = null;
        mSelectedPosition = -1;
    }

    public int getCount() {
        return mSpinner.getCount();
    }

    public void setListener(Listener<T> listener) {
        mListener = listener;
    }

    public Listener<T> getListener() {
        return mListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mSpinner.setEnabled(enabled);
        mModelAutoCompleteTextView.setEnabled(enabled);
        mImageButton.setEnabled(enabled);
    }

    public static interface Listener<T> {
        public void onModelSelected(int index, T model);
    }
}
