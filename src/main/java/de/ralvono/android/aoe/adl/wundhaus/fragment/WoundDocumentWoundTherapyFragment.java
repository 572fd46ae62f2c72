/*
 * Backs the wound-therapy page of the wound document editor. A RecyclerView lists the products and
 * free texts chosen for four groups (cleaning, filling, covering, fixing), followed by a
 * treatment-frequency form. Selections live in the activity's retained fragment, found under the
 * tag "data", and in its WoundDocumentModel, so every add or remove updates both that fragment and
 * the adapter. Products arrive either from the barcode scanner, resolved through the product DAO,
 * or from the product/free-text picker, and each result is routed back by its own request code.
 * The frequency form writes into the model as the user toggles it, and finished documents are
 * shown read-only.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.ProductFreeTextActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.ScanProductActivity_;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductFreeTextItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ProductFreeTextItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.ProductModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.adl.wundhaus.utils.MultiModelTypeRecycleViewAdapter;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.fragment.PageSelectionFragment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wound_page_5)
public class WoundDocumentWoundTherapyFragment extends AbstractBaseFragment<Session> implements PageSelectionFragment {

    /**
     * Shows the four product groups plus the frequency form, all supplied by MyAdapter.
     */
    @ViewById
    RecyclerView mRecyclerView;

    @ViewById
    ImageButton mWoundDocumentProductCleaningScanImageButton;

    @ViewById
    ImageButton mWoundDocumentProductFillingScanImageButton;

    @ViewById
    ImageButton mWoundDocumentProductCoveringScanImageButton;

    @ViewById
    ImageButton mWoundDocumentProductFixingScanImageButton;

    /**
     * Scanner request codes, one per group. All of 64000 to 64007 fit in the lower 16 bits, which
     * the support library requires for requests started from a fragment.
     */
    public static final int REQUEST_CODE_CLEANING_PRODUCTS_BARCODE = 64000;
    public static final int REQUEST_CODE_FILLING_PRODUCTS_BARCODE = 64001;
    public static final int REQUEST_CODE_COVERING_PRODUCTS_BARCODE = 64002;
    public static final int REQUEST_CODE_FIXING_PRODUCTS_BARCODE = 64003;
    /**
     * Picker request codes, one per group. The add path and the edit path both use them through
     * ADD.
     */
    public static final int REQUEST_CODE_CLEANING_PRODUCTS_ADD = 64004;
    public static final int REQUEST_CODE_FILLING_PRODUCTS_ADD = 64005;
    public static final int REQUEST_CODE_COVERING_PRODUCTS_ADD = 64006;
    public static final int REQUEST_CODE_FIXING_PRODUCTS_ADD = 64007;

    /**
     * Indexed by group number: 0 cleaning, 1 filling, 2 covering, 3 fixing. For example, the plus
     * button of group 2 starts the picker with ADD[2] = 64006, so onAddCoveringProducts receives
     * the result.
     */
    private static final int[] ADD = { REQUEST_CODE_CLEANING_PRODUCTS_ADD, REQUEST_CODE_FILLING_PRODUCTS_ADD, REQUEST_CODE_COVERING_PRODUCTS_ADD, REQUEST_CODE_FIXING_PRODUCTS_ADD };
    /**
     * Header title per group, with the same indexing as ADD; bindHeader looks up HEADER[num].
     */
    private static final int[] HEADER = {
            R.string.adl_wound_therapy_cleaning, R.string.adl_wound_therapy_filling, R.string.adl_wound_therapy_covering, R.string.adl_wound_therapy_fixing
    };

    /**
     * Shared with the activity. It is set in onAfterViewsWithSession and is null before that,
     * which onPageSelected and woundIsHealed check for.
     */
    WoundDocumentEditActivity.RetainedFragment mDataFragment;
    /**
     * The same model object the retained fragment returns, so the frequency listeners change the
     * document directly; nothing is saved here.
     */
    WoundDocumentModel mDocument;
    MyAdapter mAdapter;
    Dao<ProductModel, Long> mProductDao;
    Dao<WoundDocumentModel, Long> mWoundDocumentDao;
    /**
     * Injected session; getSession hands it to the base fragment, and it supplies both DAOs.
     */
    @Bean
    Session mSession;

    /**
     * The frequency controls sit in a separately inflated view, so they are looked up by hand in
     * onAfterViewsWithSession rather than injected.
     */
    RadioButton mWoundDocumentRateDailyRadioButton;
    RadioButton mWoundDocumentRateIntervalRadioButton;
    RadioButton mWoundDocumentRateWeekdayRadioButton;
    LinearLayout mWoundDocumentRateIntervalLinearLayout;
    LinearLayout mWoundDocumentRateWeekdayLinearLayout;
    EditText mWoundDocumentRateIntervalEditText;
    CheckBox mWoundDocumentRateWeekdayMoCheckBox;
    CheckBox mWoundDocumentRateWeekdayTuCheckBox;
    CheckBox mWoundDocumentRateWeekdayWeCheckBox;
    CheckBox mWoundDocumentRateWeekdayThCheckBox;
    CheckBox mWoundDocumentRateWeekdayFrCheckBox;
    CheckBox mWoundDocumentRateWeekdaySaCheckBox;
    CheckBox mWoundDocumentRateWeekdaySuCheckBox;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        return true;
    }

    /**
     * Called when this page becomes the current one. The document may have been finished while
     * another page was shown, so the finished flag is re-read from the retained fragment each
     * time.
     */
    @Override
    public void onPageSelected() {
        if (mDataFragment != null) {
            Boolean finished = mDataFragment.getDocumentModel().finished;
            if (finished != null && finished) {
                disableFields();
            }
        }
    }

    /**
     * Runs once the views and the session exist. It acquires the DAOs, fills the adapter from the
     * retained fragment's lists, builds and wires the frequency form, restores its state from the
     * model, and only then attaches the adapter to the list.
     */
    @Override
    protected void onAfterViewsWithSession() {
        // DAOs are obtained from the session by model class; the scan and add handlers below
        // depend on mProductDao.
        mProductDao = mSession.getDao(ProductModel.class, getActivity());
        mWoundDocumentDao = mSession.getDao(WoundDocumentModel.class, getActivity());

        super.onAfterViewsWithSession();

        // Precondition: the activity has added its RetainedFragment under the tag "data";
        // otherwise the next line throws.
        mDataFragment = (WoundDocumentEditActivity.RetainedFragment) getActivity().getSupportFragmentManager().findFragmentByTag("data");
        mDocument = mDataFragment.getDocumentModel();

        mAdapter = new MyAdapter(getActivity());

        // Products are added before free texts, but the final order comes from MyComparator, which
        // the adapter applies after bulk adds in onAfterAddAllModel and which puts products ahead
        // of free texts.
        mAdapter.addAll(0, mDataFragment.woundDocumentCleaningProducts);
        mAdapter.addAll(1, mDataFragment.woundDocumentFillingProducts);
        mAdapter.addAll(2, mDataFragment.woundDocumentCoveringProducts);
        mAdapter.addAll(3, mDataFragment.woundDocumentFixingProducts);
        mAdapter.addAll(0, mDataFragment.woundDocumentCleaningProductFreeTexts);
        mAdapter.addAll(1, mDataFragment.woundDocumentFillingProductFreeTexts);
        mAdapter.addAll(2, mDataFragment.woundDocumentCoveringProductFreeTexts);
        mAdapter.addAll(3, mDataFragment.woundDocumentFixingProductFreeTexts);

        // The view is inflated without a parent, so the layout params from its XML are dropped.
        // Full-width, wrap-height params are set by hand before the view goes to the adapter.
        View v = getLayoutInflater(new Bundle()).inflate(R.layout.include_wound_therapy_frequenz, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        mWoundDocumentRateDailyRadioButton = (RadioButton) v.findViewById(R.id.m_wound_document_rate_daily_radio_button);
        mWoundDocumentRateIntervalRadioButton = (RadioButton) v.findViewById(R.id.m_wound_document_rate_interval_radio_button);
        mWoundDocumentRateWeekdayRadioButton = (RadioButton) v.findViewById(R.id.m_wound_document_rate_weekday_radio_button);
        mWoundDocumentRateIntervalLinearLayout = (LinearLayout) v.findViewById(R.id.m_wound_document_rate_interval_linear_layout);
        mWoundDocumentRateWeekdayLinearLayout = (LinearLayout) v.findViewById(R.id.m_wound_document_rate_weekday_linear_layout);
        mWoundDocumentRateIntervalEditText = (EditText) v.findViewById(R.id.m_wound_document_rate_interval_edit_text);
        mWoundDocumentRateWeekdayMoCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_mo_check_box);
        mWoundDocumentRateWeekdayTuCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_tu_check_box);
        mWoundDocumentRateWeekdayWeCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_we_check_box);
        mWoundDocumentRateWeekdayThCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_th_check_box);
        mWoundDocumentRateWeekdayFrCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_fr_check_box);
        mWoundDocumentRateWeekdaySaCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_sa_check_box);
        mWoundDocumentRateWeekdaySuCheckBox = (CheckBox) v.findViewById(R.id.m_wound_document_rate_weekday_su_check_box);

        // Shared by the three mode radio buttons. Whichever one is checked picks the mode, clears
        // the inputs of the other modes and shows only that mode's panel. The cleared inputs feed
        // back into the model through their own listeners. Example: checking Interval unchecks
        // every weekday box, whose listener sets each weekday flag to false, and reveals the
        // interval panel.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both panels default to hidden, so if no radio is checked neither is shown.
                int intervalView = View.GONE;
                int weekdayView = View.GONE;

                if (mWoundDocumentRateDailyRadioButton.isChecked()) {
                    mDocument.rateChangeDaily = true;
                    // Clearing the text fires the TextWatcher below, which sets rateEveryXDay to
                    // -1.
                    mWoundDocumentRateIntervalEditText.setText("");
                    resetWeekdays();
                } else if (mWoundDocumentRateIntervalRadioButton.isChecked()) {
                    mDocument.rateChangeDaily = false;
                    resetWeekdays();
                    // resetWeekdays runs here but the interval text is kept, so the value typed
                    // for this mode survives.
                    intervalView = View.VISIBLE;
                } else if (mWoundDocumentRateWeekdayRadioButton.isChecked()) {
                    mDocument.rateChangeDaily = false;
                    mWoundDocumentRateIntervalEditText.setText("");
                    weekdayView = View.VISIBLE;
                }

                mWoundDocumentRateIntervalLinearLayout.setVisibility(intervalView);
                mWoundDocumentRateWeekdayLinearLayout.setVisibility(weekdayView);
            }
        };

        // Maps each weekday box to its model flag by view id. A box unchecked by resetWeekdays
        // clears its flag here too.
        CompoundButton.OnCheckedChangeListener checkedDayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.m_wound_document_rate_weekday_mo_check_box:
                        mDocument.rateMonday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_tu_check_box:
                        mDocument.rateTuesday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_we_check_box:
                        mDocument.rateWednesday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_th_check_box:
                        mDocument.rateThursday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_fr_check_box:
                        mDocument.rateFriday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_sa_check_box:
                        mDocument.rateSaturday = isChecked;
                        break;
                    case R.id.m_wound_document_rate_weekday_su_check_box:
                        mDocument.rateSunday = isChecked;
                        break;
                }
            }
        };

        // Keeps rateEveryXDay in step with the field, with -1 meaning no interval. fillRate
        // restores an interval only when the value is above 0, so both -1 and 0 count as unset
        // there.
        mWoundDocumentRateIntervalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String interval = mWoundDocumentRateIntervalEditText.getText().toString();
                if (!interval.isEmpty()) {
                    mDocument.rateEveryXDay = Integer.parseInt(interval);
                }
                else {
                    mDocument.rateEveryXDay = -1;
                }
            }
        });

        // The listeners are attached before fillRate, so restoring state runs through the same
        // listeners and leaves the panels and the model consistent.
        mWoundDocumentRateWeekdayMoCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdayTuCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdayWeCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdayThCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdayFrCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdaySaCheckBox.setOnCheckedChangeListener(checkedDayListener);
        mWoundDocumentRateWeekdaySuCheckBox.setOnCheckedChangeListener(checkedDayListener);

        mWoundDocumentRateDailyRadioButton.setOnCheckedChangeListener(checkedChangeListener);
        mWoundDocumentRateIntervalRadioButton.setOnCheckedChangeListener(checkedChangeListener);
        mWoundDocumentRateWeekdayRadioButton.setOnCheckedChangeListener(checkedChangeListener);

        fillRate();

        // finished is a Boolean that may be null, and null counts as not finished.
        if (mDocument.finished != null && mDocument.finished)
            disableFields();

        // The form is handed to the adapter through addPost. The list then gets a vertical linear
        // layout and this adapter.
        mAdapter.addPost(v);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Picks exactly one mode with a fixed precedence: daily if rateChangeDaily is set, otherwise
     * interval if rateEveryXDay > 0, otherwise weekdays if any weekday flag is set, otherwise no
     * mode. Example: rateChangeDaily false, rateEveryXDay 3 and rateMonday true restores Interval
     * with "3". Checking that radio runs the shared listener, which unchecks the weekday boxes and
     * so clears rateMonday. jumpDrawablesToCurrentState skips the check animation so the restored
     * state appears at once.
     */
    protected void fillRate() {

        if (mDocument.rateChangeDaily) {
            mWoundDocumentRateDailyRadioButton.setChecked(mDocument.rateChangeDaily);
            mWoundDocumentRateDailyRadioButton.jumpDrawablesToCurrentState();
        } else {
            if (mDocument.rateEveryXDay > 0) {
                mWoundDocumentRateIntervalRadioButton.setChecked(true);
                mWoundDocumentRateIntervalRadioButton.jumpDrawablesToCurrentState();
                // The text is set after the radio is checked. In interval mode the checked
                // listener leaves this field alone, and the TextWatcher parses the text back to
                // the same number.
                mWoundDocumentRateIntervalEditText.setText(String.valueOf(mDocument.rateEveryXDay));
            } else {
                // Each set weekday box is checked first, and the weekday radio last. Its listener
                // clears the interval text (setting rateEveryXDay to -1) and shows the weekday
                // panel without touching the boxes.
                boolean activateRateWeekday = false;
                if (mDocument.rateMonday) {
                    mWoundDocumentRateWeekdayMoCheckBox.setChecked(mDocument.rateMonday);
                    mWoundDocumentRateWeekdayMoCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateTuesday) {
                    mWoundDocumentRateWeekdayTuCheckBox.setChecked(mDocument.rateTuesday);
                    mWoundDocumentRateWeekdayTuCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateWednesday) {
                    mWoundDocumentRateWeekdayWeCheckBox.setChecked(mDocument.rateWednesday);
                    mWoundDocumentRateWeekdayWeCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateThursday) {
                    mWoundDocumentRateWeekdayThCheckBox.setChecked(mDocument.rateThursday);
                    mWoundDocumentRateWeekdayThCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateFriday) {
                    mWoundDocumentRateWeekdayFrCheckBox.setChecked(mDocument.rateFriday);
                    mWoundDocumentRateWeekdayFrCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateSaturday) {
                    mWoundDocumentRateWeekdaySaCheckBox.setChecked(mDocument.rateSaturday);
                    mWoundDocumentRateWeekdaySaCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }
                if (mDocument.rateSunday) {
                    mWoundDocumentRateWeekdaySuCheckBox.setChecked(mDocument.rateSunday);
                    mWoundDocumentRateWeekdaySuCheckBox.jumpDrawablesToCurrentState();
                    activateRateWeekday = true;
                }

                // With no weekday set this passes false, so no mode radio is checked and both
                // panels keep the visibility the layout gives them.
                mWoundDocumentRateWeekdayRadioButton.setChecked(activateRateWeekday);
                mWoundDocumentRateWeekdayRadioButton.jumpDrawablesToCurrentState();
            }
        }
    }

    /**
     * The same mode logic as checkedChangeListener in onAfterViewsWithSession. The null check
     * returns early until that method has set mDocument.
     */
    @CheckedChange({
            R.id.m_wound_document_rate_daily_radio_button,
            R.id.m_wound_document_rate_interval_radio_button,
            R.id.m_wound_document_rate_weekday_radio_button
    })
    public void onCheckedChangeRate() {
        if (mDocument == null)
            return;

        int intervalView = View.GONE;
        int weekdayView = View.GONE;

        if (mWoundDocumentRateDailyRadioButton.isChecked()) {
            mDocument.rateChangeDaily = true;
            mWoundDocumentRateIntervalEditText.setText("");
            resetWeekdays();
        } else if (mWoundDocumentRateIntervalRadioButton.isChecked()) {
            mDocument.rateChangeDaily = false;
            resetWeekdays();
            intervalView = View.VISIBLE;
        } else if (mWoundDocumentRateWeekdayRadioButton.isChecked()) {
            mDocument.rateChangeDaily = false;
            mWoundDocumentRateIntervalEditText.setText("");
            weekdayView = View.VISIBLE;
        }

        mWoundDocumentRateIntervalLinearLayout.setVisibility(intervalView);
        mWoundDocumentRateWeekdayLinearLayout.setVisibility(weekdayView);
    }

    /**
     * The same parsing as the TextWatcher above, guarded in the same way against running before
     * mDocument exists.
     */
    @AfterTextChange(R.id.m_wound_document_rate_interval_edit_text)
    public void onAfterTextChangeIntervall() {
        if (mDocument == null)
            return;

        String interval = mWoundDocumentRateIntervalEditText.getText().toString();
        if (!interval.isEmpty()) {
            mDocument.rateEveryXDay = Integer.parseInt(interval);
        }
        else {
            mDocument.rateEveryXDay = -1;
        }
    }

    /**
     * Unchecks all seven boxes. Each change goes through checkedDayListener, so the model's
     * weekday flags also become false.
     */
    private void resetWeekdays() {
        mWoundDocumentRateWeekdayMoCheckBox.setChecked(false);
        mWoundDocumentRateWeekdayTuCheckBox.setChecked(false);
        mWoundDocumentRateWeekdayWeCheckBox.setChecked(false);
        mWoundDocumentRateWeekdayThCheckBox.setChecked(false);
        mWoundDocumentRateWeekdayFrCheckBox.setChecked(false);
        mWoundDocumentRateWeekdaySaCheckBox.setChecked(false);
        mWoundDocumentRateWeekdaySuCheckBox.setChecked(false);
    }

    /**
     * Starts the scanner without any ids from the current group.
     */
    protected void startScanIntent(int requestId) {
        startScanIntent(requestId, null);
    }

    protected void startScanIntent(int requestId, ArrayList<String> ids) {
        Intent intent = ScanProductActivity_.intent(getActivity()).get();
        intent.putExtra("multiple", true);
        if (ids != null && ids.size() > 0) {
            intent.putExtra("additional_array", ids);
        }
        startActivityForResult(intent, requestId);
    }

    /**
     * Converts product ids to strings because the scanner intent carries them as a string-list
     * extra.
     */
    private ArrayList<String> productsToIdStringArrayList(List<ProductModel> products) {
        ArrayList<String> result = new ArrayList<>();
        for (ProductModel product : products) {
            result.add(product.id.toString());
        }
        return result;
    }

    /**
     * Each scan button passes its group's barcode request code and the ids of the products already
     * in that group.
     */
    @Click(R.id.m_wound_document_product_cleaning_scan_image_button)
    void onClickProductCleaning() {
        startScanIntent(REQUEST_CODE_CLEANING_PRODUCTS_BARCODE,
                productsToIdStringArrayList(mDataFragment.woundDocumentCleaningProducts));
    }

    @Click(R.id.m_wound_document_product_filling_scan_image_button)
    void onClickProductFilling() {
        startScanIntent(REQUEST_CODE_FILLING_PRODUCTS_BARCODE,
                productsToIdStringArrayList(mDataFragment.woundDocumentFillingProducts));
    }

    @Click(R.id.m_wound_document_product_covering_scan_image_button)
    void onClickProductCovering() {
        startScanIntent(REQUEST_CODE_COVERING_PRODUCTS_BARCODE,
                productsToIdStringArrayList(mDataFragment.woundDocumentCoveringProducts));
    }

    @Click(R.id.m_wound_document_product_fixing_scan_image_button)
    void onClickProductFixing() {
        startScanIntent(REQUEST_CODE_FIXING_PRODUCTS_BARCODE,
                productsToIdStringArrayList(mDataFragment.woundDocumentFixingProducts));
    }

    /**
     * Resolves the scanner's "result" id list into products. Only rows whose _id is in the list
     * and whose deleted column is false are kept, so unknown or deleted ids drop out. The returned
     * order follows the query, and the adapter re-sorts afterwards.
     */
    public List<ProductModel> getProductMappingByScanResultIntent(Intent data) throws SQLException {
        // get product mapping
        ArrayList<String> productIds = data.getStringArrayListExtra("result");
        List<ProductModel> products = mProductDao.queryBuilder()
                .where().in("_id", productIds).and()
                .eq("deleted", false)
                .query();
        return products;
    }

    /**
     * Cleaning scan results go to group 0 in both the retained fragment and the adapter. A
     * cancelled scan changes nothing, and a failed query is only printed.
     */
    @OnActivityResult(REQUEST_CODE_CLEANING_PRODUCTS_BARCODE)
    void onOrderItemCleaningProductsResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            List<ProductModel> products = getProductMappingByScanResultIntent(data);
            mDataFragment.woundDocumentCleaningProducts.addAll(products);
            mAdapter.addAll(0, products);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the cleaning handler, for the filling group (1).
     */
    @OnActivityResult(REQUEST_CODE_FILLING_PRODUCTS_BARCODE)
    void onOrderItemFillingProductsResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            List<ProductModel> products = getProductMappingByScanResultIntent(data);
            mDataFragment.woundDocumentFillingProducts.addAll(products);
            mAdapter.addAll(1, products);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the cleaning handler, for the covering group (2).
     */
    @OnActivityResult(REQUEST_CODE_COVERING_PRODUCTS_BARCODE)
    void onOrderItemCoveringProductsResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            List<ProductModel> products = getProductMappingByScanResultIntent(data);
            mDataFragment.woundDocumentCoveringProducts.addAll(products);
            mAdapter.addAll(2, products);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the cleaning handler, for the fixing group (3).
     */
    @OnActivityResult(REQUEST_CODE_FIXING_PRODUCTS_BARCODE)
    void onOrderItemFixingProductsResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        try {
            List<ProductModel> products = getProductMappingByScanResultIntent(data);
            mDataFragment.woundDocumentFixingProducts.addAll(products);
            mAdapter.addAll(3, products);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }
    /**
     * Disables only the frequency form; adapter rows check isDisabled when they are bound. The
     * null check covers calls from onPageSelected before onAfterViewsWithSession has built the
     * form. All these fields are assigned together, so one check stands for all of them.
     */
    public void disableFields() {
        if (mWoundDocumentRateDailyRadioButton != null) {
            mWoundDocumentRateDailyRadioButton.setEnabled(false);
            mWoundDocumentRateIntervalRadioButton.setEnabled(false);
            mWoundDocumentRateIntervalLinearLayout.setEnabled(false);
            mWoundDocumentRateIntervalEditText.setEnabled(false);
            mWoundDocumentRateWeekdayRadioButton.setEnabled(false);
            mWoundDocumentRateWeekdayLinearLayout.setEnabled(false);
            mWoundDocumentRateWeekdayMoCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdayTuCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdayWeCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdayThCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdayFrCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdaySaCheckBox.setEnabled(false);
            mWoundDocumentRateWeekdaySuCheckBox.setEnabled(false);
        }
    }

    /**
     * Returns null for a non-positive id, which includes the -1 default used when the extra is
     * missing. It also returns null after logging a failed query, and when queryForId finds no row
     * with that id.
     */
    private ProductModel getProductModelById(Long id){
        if(id>0) {
            try {
                return mProductDao.queryForId(id);
            } catch (java.sql.SQLException e) {
                Log.e(getClass().getName(), e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Handles picker results for group 0, both new adds and edits. A free text takes precedence
     * over a selected id if both extras are present, an id that resolves to no product adds
     * nothing, and any other payload is only logged.
     */
    @OnActivityResult(REQUEST_CODE_CLEANING_PRODUCTS_ADD)
    void onAddCleaningProducts(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            if (data.hasExtra("mFreeText")) {
                String freeText = data.getStringExtra("mFreeText");
                mDataFragment.addCleaningProductFreeText(freeText);
                mAdapter.addModel(0,freeText);
            }else  if(data.hasExtra("mSelectedId")){
                ProductModel model = getProductModelById(data.getLongExtra("mSelectedId",-1));
                if(model!=null) {
                    mDataFragment.addCleaningProduct(model);
                    mAdapter.addModel(0, model);
                }
            }else{
                Log.e("ERROR","has extras, but the wrong kind :(");
            }
        }
    }

    /**
     * Same handling as onAddCleaningProducts, for the filling group (1).
     */
    @OnActivityResult(REQUEST_CODE_FILLING_PRODUCTS_ADD)
    void onAddFillingProducts(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            if (data.hasExtra("mFreeText")) {
                String freeText = data.getStringExtra("mFreeText");
                mAdapter.addModel(1,freeText);
                mDataFragment.addFillingProductFreeText(freeText);
            }else if(data.hasExtra("mSelectedId")){
                ProductModel model = getProductModelById(data.getLongExtra("mSelectedId",-1));
                if(model!=null) {
                    mDataFragment.addFillingProduct(model);
                    mAdapter.addModel(1, model);
                }
            }else{
                Log.e("ERROR","has extras, but the wrong kind :(");
            }
        }
    }

    /**
     * Same handling as onAddCleaningProducts, for the covering group (2).
     */
    @OnActivityResult(REQUEST_CODE_COVERING_PRODUCTS_ADD)
    void onAddCoveringProducts(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            if (data.hasExtra("mFreeText")) {
                String freeText = data.getStringExtra("mFreeText");
                mAdapter.addModel(2,freeText);
                mDataFragment.addCoveringProductFreeText(freeText);
            }else if (data.hasExtra("mSelectedId")) {
                ProductModel model = getProductModelById(data.getLongExtra("mSelectedId",-1));
                if(model!=null) {
                    mDataFragment.addCoveringProduct(model);
                    mAdapter.addModel(2, model);
                }
            }else{
                Log.e("ERROR","has extras, but the wrong kind :(");
            }
        }
    }

    /**
     * Same handling as onAddCleaningProducts, for the fixing group (3).
     */
    @OnActivityResult(REQUEST_CODE_FIXING_PRODUCTS_ADD)
    void onAddFixingProducts(int result, Intent data) {
        if (result == Activity.RESULT_OK) {
            if (data.hasExtra("mFreeText")) {
                String freeText = data.getStringExtra("mFreeText");
                mAdapter.addModel(3,freeText);
                mDataFragment.addFixingProductFreeText(freeText);
            }else if (data.hasExtra("mSelectedId")) {
                ProductModel model = getProductModelById(data.getLongExtra("mSelectedId",-1));
                if(model!=null) {
                    mDataFragment.addFixingProduct(model);
                    mAdapter.addModel(3, model);
                }
            }else{
                Log.e("ERROR","has extras, but the wrong kind :(");
            }
        }
    }

    /**
     * Clears every group from the retained fragment and the adapter, then redraws the list. It
     * does nothing before onAfterViewsWithSession has set mDataFragment.
     */
    public void woundIsHealed() {
        if(mDataFragment!=null) {
            mDataFragment.removeAllProduct();
            mAdapter.removeAll();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Supplies the holders and bindings for the headers, add buttons and model rows of the four
     * groups (super(context, 4)). A model is either a ProductModel or a free-text String, and each
     * add, edit or remove started here is mirrored into the retained fragment.
     */
    class MyAdapter extends MultiModelTypeRecycleViewAdapter {
        public MyAdapter(Context context) {
            super(context, 4);
        }

        /**
         * RecyclerView.ViewHolder is abstract, hence the empty anonymous subclasses in these
         * holder factories.
         */
        @Override
        public RecyclerView.ViewHolder getHeaderHolder() {
            TextView tv = (TextView) getActivity().getLayoutInflater().inflate(R.layout.view_aoe_headline, null);
            return new RecyclerView.ViewHolder(tv) {
            };
        }

        @Override
        public RecyclerView.ViewHolder getButtonHolder() {
            ImageButton addButton = (ImageButton) getActivity().getLayoutInflater().inflate(R.layout.view_aoe_icon_button, null);
            addButton.setImageResource(R.drawable.ic_plus_green);
            return new RecyclerView.ViewHolder(addButton) {
            };
        }

        @Override
        public RecyclerView.ViewHolder getModelHolder() {
            // Rows are built through the generated ProductFreeTextItem_ and get full-width params,
            // because a view built without a parent has none.
            ProductFreeTextItem item = ProductFreeTextItem_.build(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            item.setLayoutParams(params);
            return new RecyclerView.ViewHolder(item) {
            };
        }

        /**
         * num is the group index, 0 to 3, and is mapped to its title through HEADER.
         */
        @Override
        public void bindHeader(RecyclerView.ViewHolder holder, int position, int num) {
            TextView headerTextView = (TextView) holder.itemView;
            int id = HEADER[num];
            headerTextView.setText(id);
        }

        /**
         * Orders one group. Products come before free texts, and free texts compare as equal, so
         * they keep their insertion order because Collections.sort is stable. Products are ordered
         * by name ignoring case, then by manufacturer, then by quantity. If either name is null,
         * they are ordered by id difference instead. Example: ids 7 and 3 with no names give 7 - 3
         * = 4, so id 3 comes first.
         */
        class MyComparator implements Comparator{


            @Override
            public int compare(Object lhs, Object rhs) {
                int i=0;

                if (lhs instanceof ProductModel && rhs instanceof ProductModel) {
                    ProductModel a = (ProductModel) lhs;
                    ProductModel b = (ProductModel) rhs;
                    // Id difference serves as the result only when a name is missing; otherwise
                    // the name comparison below replaces it.
                    i = (int)(a.id - b.id);
                    if(a.name != null && b.name != null) {
                        i = a.name.compareToIgnoreCase(b.name);
                        if (i == 0 && a.manufacturer != null && b.manufacturer != null) {
                            i = a.manufacturer.compareToIgnoreCase(b.manufacturer);
                            if (i == 0) {
                                i = (int) (a.quantity - b.quantity);
                            }
                        }
                    }
                }else if (lhs instanceof String && rhs instanceof String) {
                    // keine sortierung bei freitext
                } else if(lhs instanceof ProductModel){
                    // erst wundversorgung dann freitext
                    i=-1;
                }else i=1;
                return i;
            }
        }

        @Override
        public void onAfterAddModel(int num, int position, int index, Object model) {
            // mLists holds the base adapter's per-group lists; num selects the group that was just
            // changed, and the whole list is then redrawn.
            Collections.sort((List) mLists.get(num),new MyComparator());
            notifyDataSetChanged();
        }

        @Override
        public void onAfterAddAllModel(int num, int position, int index, List list) {
            Collections.sort((List) mLists.get(num),new MyComparator());
            notifyDataSetChanged();
        }



        /**
         * Looks the retained fragment up again at bind time through this fragment's manager. A
         * null finished flag counts as not finished.
         */
        boolean isDisabled() {
            WoundDocumentEditActivity.RetainedFragment dataFragment = (WoundDocumentEditActivity.RetainedFragment) getFragmentManager().findFragmentByTag("data");
            Boolean finished = dataFragment.getDocumentModel().finished;
            return (finished != null && finished);
        }

        /**
         * A finished document only disables the button. The click listener is still set, but a
         * disabled view does not deliver clicks.
         */
        @Override
        public void bindButton(RecyclerView.ViewHolder holder, final int position, final int num) {
            ImageButton addButton = (ImageButton) holder.itemView;

            if (isDisabled()) {
                addButton.setEnabled(false);
            }

            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myAddModel(num);
                }
            });
        }

        /**
         * Tapping the row's image button removes the model. Tapping the row itself removes the
         * model and opens the picker with its value, so the edited value comes back through the
         * onAdd handler as a new add. If the picker does not return RESULT_OK, the model stays
         * removed.
         */
        @Override
        public void bindModel(RecyclerView.ViewHolder holder, int position, final int num, final Object model) {
            ProductFreeTextItem v = (ProductFreeTextItem) holder.itemView;
            if (isDisabled()) {
                v.setEnabled(false);
                v.mImageButton.setEnabled(false);
            }
            v.mImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myRemoveModel(num, model);
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myRemoveModel(num, model);
                    myEditModel(num, model);
                }
            });
            ((ProductFreeTextItem) holder.itemView).bind(model);
        }

        /**
         * Replaces the adapter's lists with four empty ones, one per group. The caller must call
         * notifyDataSetChanged afterwards, as woundIsHealed does.
         */
        void removeAll() {
            mLists = new ArrayList<>();
            mLists.add(new ArrayList());
            mLists.add(new ArrayList());
            mLists.add(new ArrayList());
            mLists.add(new ArrayList());
        }

        /**
         * Opens the picker for group num with request code ADD[num], so the result reaches that
         * group's onAdd handler.
         */
        void myAddModel(int num) {
            Intent intent = createProductIntent(num);
            startActivityForResult(intent, ADD[num]);
        }

        /**
         * An edit uses the same request code as an add. The current value goes in as mSelectedId
         * for a product or as mFreeText for a free text.
         */
        void myEditModel(int num, Object model) {
            Intent intent = createProductIntent(num);
            if(model instanceof ProductModel){
                intent.putExtra("mSelectedId",((ProductModel) model).id);
            }else if(model instanceof String){
                intent.putExtra("mFreeText", (String) model);
            }
            startActivityForResult(intent, ADD[num]);
        }

        /**
         * Removes the model from the retained fragment's matching list, chosen by group and model
         * type, and then from the adapter. A num outside 0 to 3 skips the fragment but still calls
         * removeModel.
         */
        void myRemoveModel(int num, Object model) {
            if (model instanceof  ProductModel) {
                switch (num) {
                    case 0:
                        mDataFragment.removeCleaningProduct((ProductModel) model);
                        break;
                    case 1:
                        mDataFragment.removeFillingProduct((ProductModel) model);
                        break;
                    case 2:
                        mDataFragment.removeCoveringProduct((ProductModel) model);
                        break;
                    case 3:
                        mDataFragment.removeFixingProduct((ProductModel) model);
                        break;
                }
            } else if (model instanceof String) {
                switch (num) {
                    case 0:
                        mDataFragment.removeCleaningProductFreeText((String) model);
                        break;
                    case 1:
                        mDataFragment.removeFillingProductFreeText((String) model);
                        break;
                    case 2:
                        mDataFragment.removeCoveringProductFreeText((String) model);
                        break;
                    case 3:
                        mDataFragment.removeFixingProductFreeText((String) model);
                        break;
                }
            }
            mAdapter.removeModel(num, model);
        }

        /**
         * Builds the picker intent for a group. It carries the group's ProductGroup and, as
         * mUsedProducts, the ids of the products already in that group; free texts are not
         * included.
         */
        private Intent createProductIntent(int num) {
            Intent i = ProductFreeTextActivity_.intent(getActivity()).get();
            // If the picker activity is already in the task, the activities above it are closed
            // and the intent goes to that instance instead of starting another one.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            ArrayList<Long> usedProducts = new ArrayList<Long>();

            switch (num) {
                case 0: {
                    i.putExtra("productGroup", ProductModel.ProductGroup.Cleaning);
                    for(ProductModel product : mDataFragment.woundDocumentCleaningProducts){
                        usedProducts.add(product.id);
                    }
                }
                break;
                case 1: {
                    i.putExtra("productGroup", ProductModel.ProductGroup.Filling);
                    for(ProductModel product : mDataFragment.woundDocumentFillingProducts){
                        usedProducts.add(product.id);
                    }
                }
                break;
                case 2: {
                    i.putExtra("productGroup", ProductModel.ProductGroup.Covering);
                    for(ProductModel product : mDataFragment.woundDocumentCoveringProducts){
                        usedProducts.add(product.id);
                    }
                }
                break;
                case 3: {
                    i.putExtra("productGroup", ProductModel.ProductGroup.Fixing);
                    for(ProductModel product : mDataFragment.woundDocumentFixingProducts){
                        usedProducts.add(product.id);
                    }
                }
                break;
            }
            i.putExtra("mUsedProducts",usedProducts);
            return i;
        }

        /**
         * Only delegates to the base class.
         */
        @Override
        public void bindPost(RecyclerView.ViewHolder holder, int position, int index, View view) {
            super.bindPost(holder, position, index, view);
        }
    }
}
