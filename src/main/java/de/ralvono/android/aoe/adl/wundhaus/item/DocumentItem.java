/*
 * Shows one stored document, either a wound document or an order, as a list row with a headline, a
 * date line and a delete button. bind picks the headline text by the document's concrete type and
 * reloads a wound document's wound through the session's DAO to get its name. It colours the
 * headline by sync state and shows the delete button only for documents that are not finished. A
 * press on that button reaches whichever OnDocumentDeleteListener is set at the time of the press.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.model.AdlFileModel;
import de.ralvono.android.aoe.adl.wundhaus.model.OrderDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.UserModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.item.AbstractItem;
import de.ralvono.android.aoe.model.AbstractApiDocumentModelWithFile;
import de.ralvono.android.aoe.util.Formatting;

import java.sql.SQLException;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Document Item
 */
@EViewGroup(R.layout.item_document)
public class DocumentItem extends AbstractItem<AbstractApiDocumentModelWithFile<AdlFileModel, UserModel>> {

    /**
     * Filled by the view lookup after inflation; bind relies on all three being set before it
     * runs.
     */
    @ViewById
    TextView mDocumentItemHeadline;
    @ViewById
    TextView mDocumentItemDate;
    @ViewById
    ImageButton mDocumentDeleteButton;

    /**
     * Supplies the DAO that reloads the wound belonging to a wound document.
     */
    @Bean
    Session mSession;

    private OnDocumentDeleteListener mDocumentDeleteListener;

    public DocumentItem(Context context) {
        super(context);
    }

    public DocumentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DocumentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DocumentItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * A null document changes nothing. A document that is neither a wound nor an order keeps the
     * headline text and colour from the previous bind, and only its date line and delete button
     * are updated.
     */
    @Override
    public void bind(AbstractApiDocumentModelWithFile doc) {
        if (doc != null) {
            if (doc instanceof WoundDocumentModel) {
                WoundDocumentModel woundDoc = (WoundDocumentModel) doc;
                String title = getResources().getString(R.string.adl_wound_document) + " - ";
                Dao<WoundModel, Long> woundDao = mSession.getDao(WoundModel.class, getContext());
                // Reloads the wound's fields from the database. On SQLException the stack trace is
                // printed and the title is built from whatever the wound already holds.
                try {
                    woundDao.refresh(woundDoc.wound);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // When there is no wound, the title stays as the label followed by " - ".
                if (woundDoc.wound != null) {
                    // An empty custom name counts as absent. For example, customName "" and name
                    // "Heel" gives the label, then " - ", then "Heel".
                    if (woundDoc.wound.customName != null && !"".equals(woundDoc.wound.customName)) {
                        title += woundDoc.wound.customName;
                    } else {
                        title += woundDoc.wound.name;
                    }
                }

                mDocumentItemHeadline.setText(title);

                if (!woundDoc.synced) {
                    mDocumentItemHeadline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
                } else {
                    mDocumentItemHeadline.setTextColor(getResources().getColor(R.color.adl_default_color));
                }
            } else if (doc instanceof OrderDocumentModel) {
                OrderDocumentModel orderDoc = (OrderDocumentModel) doc;
                // The order headline is a fixed resource string and contains no per-document
                // detail.
                mDocumentItemHeadline.setText(R.string.adl_order);
                if (!orderDoc.synced) {
                    mDocumentItemHeadline.setTextColor(getResources().getColor(R.color.adl_not_synced_color));
                } else {
                    mDocumentItemHeadline.setTextColor(getResources().getColor(R.color.adl_default_color));
                }
            }

            String finishedString = "";
            // finished is a Boolean that may be null, and null is treated as not finished.
            if (doc.finished != null && doc.finished) {
                finishedString = " - " + getResources().getString(R.string.adl_document_finished);
                // INVISIBLE, unlike GONE, keeps the button's space in the layout.
                mDocumentDeleteButton.setVisibility(View.INVISIBLE);
            } else {
                mDocumentDeleteButton.setVisibility(View.VISIBLE);
                // The listener field is read on each click, so setDocumentDeleteListener can be
                // called before or after bind. A finished document keeps any click listener left
                // by an earlier bind, but the button is hidden.
                mDocumentDeleteButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mDocumentDeleteListener != null) {
                            mDocumentDeleteListener.onDocumentDelete();
                        }

                    }
                });
            }
            // A finished document shows its formatted creation time followed by " - " and the
            // finished text, while an unfinished one shows only the time.
            mDocumentItemDate.setText(Formatting.dateTime(doc.created) + finishedString);
        }
    }

    /**
     * Passing null makes presses on the delete button do nothing.
     */
    public void setDocumentDeleteListener(OnDocumentDeleteListener deleteListener) {
        this.mDocumentDeleteListener = deleteListener;
    }

    /**
     * The callback carries no document, so the owner must track which document this row was bound
     * to.
     */
    public interface OnDocumentDeleteListener {
        void onDocumentDelete();
    }

}
