package de.ralvono.android.aoe.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.ralvono.android.aoe.api.SyncError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows sync errors as a vertical stack of red text lines. build drops errors whose code is in the
 * ignored list and adds a generic heading when any remain and a generic id is set. It then adds
 * one line per error from the localization map, falling back to the unknown-error id and skipping
 * errors that have neither. build appends to the existing children, while rebuild removes them
 * first.
 */
public class ErrorView extends LinearLayout {
    /**
     * Codes listed here are removed by filterErrors before anything is shown; null turns filtering
     * off.
     */
    int[] mIgnoredErrors = null;
    /**
     * Maps SyncError codes to string resource ids.
     */
    Map<Integer, Integer> mLocalizationMap = null;
    Integer mGenericSyncErrorId = null;
    Integer mUnknownErrorId = null;

    public ErrorView(Context context) {
        super(context);
        setDefaultAttributes();
    }

    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultAttributes();
    }

    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDefaultAttributes();
    }

    private void setDefaultAttributes() {
        setOrientation(LinearLayout.VERTICAL);
    }

    public void setLocalizationMap(Map<Integer, Integer> localizationMap) {
        mLocalizationMap = localizationMap;
    }

    public void setIgnoreErrors(int[] ignoreErrors) {
        mIgnoredErrors = ignoreErrors;
    }

    public void setGenericSyncErrorResourceId(Integer id) {
        mGenericSyncErrorId = id;
    }

    public void setUnknownErrorResourceId(Integer id) {
        mUnknownErrorId = id;
    }

    public void build(List<SyncError> errorList) {
        if (mIgnoredErrors != null) {
            errorList = filterErrors(errorList);
        }
        // The heading counts only the errors left after filtering, so a list made only of ignored
        // codes shows no text at all.
        if (errorList.size() > 0 && mGenericSyncErrorId != null) {
            createErrorTextView(mGenericSyncErrorId);
        }
        for (SyncError error : errorList) {
            Integer id = mLocalizationMap.get(error.code);
            if (id == null) {
                id = mUnknownErrorId;
            }
            if (id != null) {
                // The string for this code takes the field name from the error's arguments as a
                // format argument.
                if (error.code == SyncError.Code.MODEL_NO_VALID_FIELD.code()) {
                    String fieldName = error.getFieldNameFromArgs(getContext());
                    String text = getContext().getResources().getString(id, fieldName);
                    createErrorTextView(text);
                } else {
                    createErrorTextView(id);
                }
            }
        }
    }

    public void rebuild(List<SyncError> errorList) {
        removeAllViews();
        build(errorList);
    }

    /**
     * Keeps the input order and returns a new list, leaving the caller's list as it was.
     */
    private List<SyncError> filterErrors(List<SyncError> errorList) {
        List<SyncError> filteredErrors = new ArrayList<>();
        for (SyncError error : errorList) {
            boolean found = false;
            for (int code : mIgnoredErrors) {
                if (code == error.code) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                filteredErrors.add(error);
            }
        }
        return filteredErrors;
    }

    private void createErrorTextView(int id) {
        createErrorTextView(getContext().getResources().getString(id));
    }

    private void createErrorTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextColor(Color.RED);
        addView(textView);
    }
}
