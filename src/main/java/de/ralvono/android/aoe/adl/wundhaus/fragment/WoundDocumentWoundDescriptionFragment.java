/*
 * Edits the wound-description page of a wound document: surrounding skin, edge and ground check
 * boxes, a soft or hard necrosis choice, four exudate spinners and two free-text fields.
 * onAfterViewsWithSession takes the shared WoundDocumentModel from the activity's retained
 * fragment tagged "data" and loads each spinner from an ORMLite query scoped to the session user.
 * It then copies the stored values into the views through the fill methods. From then on, every
 * check, selection or text change writes straight back into that same model object. A finished
 * document has all inputs disabled.
 */
package de.ralvono.android.aoe.adl.wundhaus.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;

import de.ralvono.android.aoe.adapter.ModelAdapter;
import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.adl.wundhaus.activity.WoundDocumentEditActivity;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateAmountItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateAmountItem_;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateColorItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateColorItem_;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateSmellItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateSmellItem_;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateTextureItem;
import de.ralvono.android.aoe.adl.wundhaus.item.ExudateTextureItem_;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateAmountModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateColorModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateSmellModel;
import de.ralvono.android.aoe.adl.wundhaus.model.ExudateTextureModel;
import de.ralvono.android.aoe.adl.wundhaus.model.WoundDocumentModel;
import de.ralvono.android.aoe.adl.wundhaus.session.Session;
import de.ralvono.android.aoe.fragment.AbstractBaseFragment;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.util.Model;

import java.sql.SQLException;

import org.androidannotations.annotations.AfterTextChange;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.CheckedChange;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_wound_page_3)
public class WoundDocumentWoundDescriptionFragment extends AbstractBaseFragment<Session> {

    /**
     * Name matched against the name column to find the placeholder row for color, smell and
     * texture; the amount placeholder is found by a string resource instead.
     */
    private static final String NOT_AVAILABLE = "n/a";

    /**
     * Session injected by AndroidAnnotations; it supplies the DAOs and the current user whose id
     * filters every query here.
     */
    @Bean
    Session mSession;

    @ViewById
    CheckBox mSurroundingPeakyDryCheckBox,
            mSurroundingDryLeproseCheckBox,
            mSurroundingMaceratedCheckBox,
            mSurroundingEdematousCheckBox,
            mSurroundingInflammationSignCheckBox,
            mEdgePlainCheckBox,
            mEdgeRosyCheckBox,
            mEdgeCurvedCheckBox,
            mEdgeBarkyCheckBox,
            mEdgeMaceratedCheckBox,
            mGroundEpithelizingCheckBox,
            mGroundGranulatingCheckBox,
            mGroundFibrinousCheckBox,
            mGroundNecroticCheckBox,
            mGroundNecrosisCheckBox;

    @ViewById
    RadioButton mGroundNecrosisSoftRadioButton, mGroundNecrosisHardRadioButton;

    @ViewById
    Spinner mExudateAmountSpinner, mExudateColorSpinner,
            mExudateSmellSpinner, mExudateTextureSpinner;

    @ViewById
    EditText mWoundDocumentTherapyMiscEditText, mWoundDocumentTherapyAdditionalTextEditText;

    /**
     * Shared document owned by the activity's retained fragment; every handler below mutates it in
     * place, and it stays null until onAfterViewsWithSession runs.
     */
    WoundDocumentModel mDocument;

    /**
     * Each adapter is fed by an iterator from getNAQueryBuilder, so its position 0 is the
     * placeholder row whenever that row exists.
     */
    ModelAdapter<ExudateAmountModel, ExudateAmountItem> mExudateAmountAdapter;

    ModelAdapter<ExudateColorModel, ExudateColorItem> mExudateColorAdapter;

    ModelAdapter<ExudateSmellModel, ExudateSmellItem> mExudateSmellAdapter;

    ModelAdapter<ExudateTextureModel, ExudateTextureItem> mExudateTextureAdapter;

    /**
     * DAOs fetched at the start of onAfterViewsWithSession; used both to find placeholder rows and
     * to build the spinner queries.
     */
    Dao<ExudateAmountModel, Long> exudateAmountDao;

    Dao<ExudateColorModel, Long> exudateColorDao;

    Dao<ExudateSmellModel, Long> exudateSmellDao;

    Dao<ExudateTextureModel, Long> exudateTextureDao;

    @Override
    protected Session getSession() {
        return mSession;
    }

    @Override
    protected boolean needSession() {
        // Returning true makes the base class wait for a session before calling
        // onAfterViewsWithSession.
        return true;
    }

    @Override
    protected void onAfterViewsWithSession() {
        // The DAOs and the placeholder variables are set up before the super call; each na*
        // variable stays null if its lookup finds nothing or throws.
        exudateAmountDao = mSession.getDao(ExudateAmountModel.class, getActivity());
        exudateColorDao = mSession.getDao(ExudateColorModel.class, getActivity());
        exudateSmellDao = mSession.getDao(ExudateSmellModel.class, getActivity());
        exudateTextureDao = mSession.getDao(ExudateTextureModel.class, getActivity());
        ExudateAmountModel naAmount = null;
        ExudateColorModel naColor = null;
        ExudateSmellModel naSmell = null;
        ExudateTextureModel naTexture = null;
        final String exudateAmountNone = getResources().getString(R.string.exudate_amount_none);

        super.onAfterViewsWithSession();

        // The document comes from the retained fragment, not from arguments, so edits here are
        // visible to the activity and to other pages sharing that fragment.
        WoundDocumentEditActivity.RetainedFragment fragment =
                (WoundDocumentEditActivity.RetainedFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("data");
        mDocument = fragment.getDocumentModel();

        // Exudate Amount
        mExudateAmountAdapter = new ModelAdapter<ExudateAmountModel, ExudateAmountItem>(getActivity()) {
            @Override
            protected ExudateAmountItem onCreateItemView(int i, View view, ViewGroup viewGroup) {
                return ExudateAmountItem_.build(getContext());
            }
        };

        // First finds this user's non-deleted amount row whose name equals the localized "none"
        // string, then passes it to getNAQueryBuilder so that row sorts first. On SQLException the
        // trace is printed, the adapter gets no iterator and naAmount may stay null.
        try {
            naAmount = exudateAmountDao.queryBuilder().where().eq("owner_id", getSession().getUser().id).and()
                    .eq("deleted", false).and().eq("name", exudateAmountNone)
                    .queryForFirst();
            mExudateAmountAdapter.setIterator(getNAQueryBuilder(exudateAmountDao, naAmount).iterator());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mExudateAmountSpinner.setAdapter(mExudateAmountAdapter);

        // Exudate Color
        mExudateColorAdapter = new ModelAdapter<ExudateColorModel, ExudateColorItem>(getActivity()) {
            @Override
            protected ExudateColorItem onCreateItemView(int i, View view, ViewGroup viewGroup) {
                return ExudateColorItem_.build(getContext());
            }
        };
        try {
            // Same placeholder lookup for color, by the literal NOT_AVAILABLE name; a null result
            // means no row is pinned to the top.
            naColor = exudateColorDao.queryBuilder().where().eq("owner_id", getSession().getUser().id).and()
                    .eq("deleted", false).and().eq("name", NOT_AVAILABLE)
                    .queryForFirst();
            mExudateColorAdapter.setIterator(getNAQueryBuilder(exudateColorDao, naColor).iterator());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mExudateColorSpinner.setAdapter(mExudateColorAdapter);

        // Exudate Smell
        mExudateSmellAdapter = new ModelAdapter<ExudateSmellModel, ExudateSmellItem>(getActivity()) {
            @Override
            protected ExudateSmellItem onCreateItemView(int i, View view, ViewGroup viewGroup) {
                return ExudateSmellItem_.build(getContext());
            }
        };
        try {
            // Smell placeholder lookup; its result decides smellNA below.
            naSmell = exudateSmellDao.queryBuilder().where().eq("owner_id", getSession().getUser().id).and()
                    .eq("deleted", false).and().eq("name", NOT_AVAILABLE)
                    .queryForFirst();
            mExudateSmellAdapter.setIterator(getNAQueryBuilder(exudateSmellDao, naSmell).iterator());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mExudateSmellSpinner.setAdapter(mExudateSmellAdapter);

        // Exudate Texture
        mExudateTextureAdapter = new ModelAdapter<ExudateTextureModel, ExudateTextureItem>(getActivity()) {
            @Override
            protected ExudateTextureItem onCreateItemView(int i, View view, ViewGroup viewGroup) {
                return ExudateTextureItem_.build(getContext());
            }
        };
        try {
            // Texture placeholder lookup; its result decides textureNA below.
            naTexture = exudateTextureDao.queryBuilder().where().eq("owner_id", getSession().getUser().id).and()
                    .eq("deleted", false).and().eq("name", NOT_AVAILABLE)
                    .queryForFirst();
            mExudateTextureAdapter.setIterator(getNAQueryBuilder(exudateTextureDao, naTexture).iterator());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        mExudateTextureSpinner.setAdapter(mExudateTextureAdapter);

        // Captured as final booleans so the listener below can use them; a spinner is only locked
        // and reset when its placeholder row exists, because only then is position 0 known to be
        // that row.
        final boolean colorNA = naColor != null;
        final boolean smellNA = naSmell != null;
        final boolean textureNA = naTexture != null;

        // Registered directly on the amount spinner, this listener does nothing on a finished
        // document (finished null counts as not finished). Otherwise it stores the picked amount
        // and couples the other three spinners to it. Example: if the color placeholder has id 7,
        // choosing the "none" amount disables the color spinner and selects position 0, the row
        // with id 7; choosing any other amount re-enables all three.
        mExudateAmountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (mDocument.finished == null || !mDocument.finished) {
                    ExudateAmountModel amount = (ExudateAmountModel) adapterView.getItemAtPosition(i);
                    mDocument.exudateAmount = amount;
                    // Comparing with the constant first avoids a call on a null name.
                    if (exudateAmountNone.equals(amount.name)) {
                        if (colorNA) {
                            mExudateColorSpinner.setEnabled(false);
                            mExudateColorSpinner.setSelection(0);
                        }
                        if (smellNA) {
                            mExudateSmellSpinner.setEnabled(false);
                            mExudateSmellSpinner.setSelection(0);
                        }
                        if (textureNA) {
                            mExudateTextureSpinner.setEnabled(false);
                            mExudateTextureSpinner.setSelection(0);
                        }
                    } else {
                        // All three are re-enabled even when their placeholder was missing, which
                        // matches the fact that they were never disabled in that case.
                        mExudateColorSpinner.setEnabled(true);
                        mExudateSmellSpinner.setEnabled(true);
                        mExudateTextureSpinner.setEnabled(true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Show Values
        fillSurrounding();
        fillEdge();
        fillGround();
        // Passes the placeholder id so a document with no stored amount shows the "none" row
        // instead of whatever sorts first.
        fillExudate(naAmount != null ? naAmount.id : null);

        // Text is only written when non-empty; setting it triggers the text-change handlers, which
        // copy the same value back into the document.
        if (mDocument.therapyMisc != null && !mDocument.therapyMisc.isEmpty())
            mWoundDocumentTherapyMiscEditText.setText(mDocument.therapyMisc);

        if (mDocument.woundAdditionalText != null && !mDocument.woundAdditionalText.isEmpty())
            mWoundDocumentTherapyAdditionalTextEditText.setText(mDocument.woundAdditionalText);

        // Disabling comes last so that the fill steps and their change callbacks still run on a
        // finished document.
        if (mDocument.finished != null && mDocument.finished)
            disableFields();
    }

    @AfterTextChange(R.id.m_wound_document_therapy_misc_edit_text)
    public void onAfterTextChangeTherapyMisc() {
        // The null check ignores text changes that arrive before mDocument is assigned; afterwards
        // every edit, including an empty string, overwrites the model field.
        if (mDocument != null) {
            mDocument.therapyMisc = mWoundDocumentTherapyMiscEditText.getText().toString();
        }
    }

    @AfterTextChange(R.id.m_wound_document_therapy_additional_text_edit_text)
    public void onAfterTextChangeAdditionalText() {
        if (mDocument != null) {
            mDocument.woundAdditionalText = mWoundDocumentTherapyAdditionalTextEditText.getText().toString();
        }
    }

    protected void fillSurrounding() {
        if (mDocument.surroundingPeakyDry) {
            mSurroundingPeakyDryCheckBox.setChecked(mDocument.surroundingPeakyDry);
            mSurroundingPeakyDryCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.surroundingDryLeprose) {
            mSurroundingDryLeproseCheckBox.setChecked(mDocument.surroundingDryLeprose);
            mSurroundingDryLeproseCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.surroundingMacerated) {
            mSurroundingMaceratedCheckBox.setChecked(mDocument.surroundingMacerated);
            mSurroundingMaceratedCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.surroundingEdematous) {
            mSurroundingEdematousCheckBox.setChecked(mDocument.surroundingEdematous);
            mSurroundingEdematousCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.inflammationSign) {
            mSurroundingInflammationSignCheckBox.setChecked(mDocument.inflammationSign);
            mSurroundingInflammationSignCheckBox.jumpDrawablesToCurrentState();
        }
    }

    /**
     * Same rule as fillSurrounding: only true edge flags are applied, each without the check
     * animation.
     */
    protected void fillEdge() {
        if (mDocument.edgePlain) {
            mEdgePlainCheckBox.setChecked(mDocument.edgePlain);
            mEdgePlainCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.edgeRosy) {
            mEdgeRosyCheckBox.setChecked(mDocument.edgeRosy);
            mEdgeRosyCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.edgeCurved) {
            mEdgeCurvedCheckBox.setChecked(mDocument.edgeCurved);
            mEdgeCurvedCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.edgeBarky) {
            mEdgeBarkyCheckBox.setChecked(mDocument.edgeBarky);
            mEdgeBarkyCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.edgeMacerated) {
            mEdgeMaceratedCheckBox.setChecked(mDocument.edgeMacerated);
            mEdgeMaceratedCheckBox.jumpDrawablesToCurrentState();
        }
    }

    /**
     * The necrotic box is handled like the others. The necrosis box has no flag of its own and is
     * derived from the soft and hard flags.
     */
    protected void fillGround() {
        if (mDocument.groundEpithelizing) {
            mGroundEpithelizingCheckBox.setChecked(mDocument.groundEpithelizing);
            mGroundEpithelizingCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.groundGranulating) {
            mGroundGranulatingCheckBox.setChecked(mDocument.groundGranulating);
            mGroundGranulatingCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.groundFibrinous) {
            mGroundFibrinousCheckBox.setChecked(mDocument.groundFibrinous);
            mGroundFibrinousCheckBox.jumpDrawablesToCurrentState();
        }
        if (mDocument.groundNecrotic) {
            mGroundNecroticCheckBox.setChecked(mDocument.groundNecrotic);
            mGroundNecroticCheckBox.jumpDrawablesToCurrentState();
        }
        // Neither hardness set: the radios are disabled and cleared. Either set: the necrosis box
        // is checked, the radios are enabled, and soft wins when both flags are true.
        if (!mDocument.groundNecrosisHard && !mDocument.groundNecrosisSoft) {
            mGroundNecrosisSoftRadioButton.setEnabled(false);
            mGroundNecrosisHardRadioButton.setEnabled(false);
            mGroundNecrosisSoftRadioButton.setChecked(false);
            mGroundNecrosisSoftRadioButton.jumpDrawablesToCurrentState();
            mGroundNecrosisHardRadioButton.setChecked(false);
            mGroundNecrosisHardRadioButton.jumpDrawablesToCurrentState();
        } else {
            mGroundNecrosisCheckBox.setChecked(true);
            mGroundNecrosisCheckBox.jumpDrawablesToCurrentState();

            mGroundNecrosisSoftRadioButton.setEnabled(true);
            mGroundNecrosisHardRadioButton.setEnabled(true);
            if (mDocument.groundNecrosisSoft) {
                mGroundNecrosisSoftRadioButton.setChecked(true);
                mGroundNecrosisSoftRadioButton.jumpDrawablesToCurrentState();
            } else {
                mGroundNecrosisHardRadioButton.setChecked(true);
                mGroundNecrosisHardRadioButton.jumpDrawablesToCurrentState();
            }
        }
    }

    protected void fillExudate(Long naAmountId) {
        // The stored amount wins; otherwise the placeholder id is used; if both are null the
        // spinner keeps its initial selection.
        Long id = null;

        if (mDocument.exudateAmount != null) {
            id = mDocument.exudateAmount.id;
        } else {
            id = naAmountId;
        }

        if (id != null) {
            // Model.position maps a row id to its index in the adapter's iteration order, which is
            // the order getNAQueryBuilder produced.
            mExudateAmountSpinner.setSelection(Model.position(mExudateAmountAdapter.getIterator(), id));
        }

        // Color, smell and texture are only moved when the document holds a value; otherwise they
        // stay at their initial selection, which is the placeholder row when one was found.
        if (mDocument.exudateColor != null) {
            mExudateColorSpinner.setSelection(Model.position(mExudateColorAdapter.getIterator(),
                    mDocument.exudateColor.id));
        }

        if (mDocument.exudateSmell != null) {
            mExudateSmellSpinner.setSelection(Model.position(mExudateSmellAdapter.getIterator(),
                    mDocument.exudateSmell.id));
        }

        if (mDocument.exudateTexture != null) {
            mExudateTextureSpinner.setSelection(Model.position(mExudateTextureAdapter.getIterator(),
                    mDocument.exudateTexture.id));
        }
    }

    @CheckedChange(R.id.m_surrounding_peaky_dry_check_box)
    public void onCheckedChangeSurroundingPeakyDry() {
        // Each check-box handler copies the box state into the matching document flag. The null
        // check drops events that fire before mDocument is set.
        if (mDocument != null)
            mDocument.surroundingPeakyDry = mSurroundingPeakyDryCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_surrounding_dry_leprose_check_box)
    public void onCheckedChangeSurroundingDryLeprose() {
        // Same pattern: mirrors the dry-leprose box into surroundingDryLeprose.
        if (mDocument != null)
            mDocument.surroundingDryLeprose = mSurroundingDryLeproseCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_surrounding_macerated_check_box)
    public void onCheckedChangeSurroundingMacerated() {
        // Mirrors the macerated box into surroundingMacerated.
        if (mDocument != null)
            mDocument.surroundingMacerated = mSurroundingMaceratedCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_surrounding_edematous_check_box)
    public void onCheckedChangeSurroundingEdematous() {
        // Mirrors the edematous box into surroundingEdematous.
        if (mDocument != null)
            mDocument.surroundingEdematous = mSurroundingEdematousCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_surrounding_inflammation_sign_check_box)
    public void onCheckedChangeSurroundingInflammationSign() {
        // Mirrors the box into inflammationSign, the only surrounding flag without the
        // "surrounding" prefix.
        if (mDocument != null)
            mDocument.inflammationSign = mSurroundingInflammationSignCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_edge_plain_check_box)
    public void onCheckedChangeEdgePlain() {
        // Edge handlers follow the same mirror-the-box rule as the surrounding ones.
        if (mDocument != null)
            mDocument.edgePlain = mEdgePlainCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_edge_rosy_check_box)
    public void onCheckedChangeEdgeRosy() {
        // Mirrors the rosy edge box into edgeRosy.
        if (mDocument != null)
            mDocument.edgeRosy = mEdgeRosyCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_edge_curved_check_box)
    public void onCheckedChangeEdgeCurved() {
        // Mirrors the curved edge box into edgeCurved.
        if (mDocument != null)
            mDocument.edgeCurved = mEdgeCurvedCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_edge_barky_check_box)
    public void onCheckedChangeEdgeBraky() {
        // Writes edgeBarky even though the method name spells it differently; the annotation's id,
        // not the name, binds it.
        if (mDocument != null)
            mDocument.edgeBarky = mEdgeBarkyCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_edge_macerated_check_box)
    public void onCheckedChangeEdgeMacerated() {
        // Mirrors the macerated edge box into edgeMacerated.
        if (mDocument != null)
            mDocument.edgeMacerated = mEdgeMaceratedCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_ground_epithelizing_check_box)
    public void onCheckedChangeGroundEpithelizing() {
        // Ground handlers mirror their boxes into the ground flags.
        if (mDocument != null)
            mDocument.groundEpithelizing = mGroundEpithelizingCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_ground_granulating_check_box)
    public void onCheckedChangeGroundGranulating() {
        // Mirrors the granulating box into groundGranulating.
        if (mDocument != null)
            mDocument.groundGranulating = mGroundGranulatingCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_ground_fibrinous_check_box)
    public void onCheckedChangeGroundFibrinous() {
        // Mirrors the fibrinous box into groundFibrinous.
        if (mDocument != null)
            mDocument.groundFibrinous = mGroundFibrinousCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_ground_necrotic_check_box)
    public void onCheckedChangeGroundNecrotic() {
        // Mirrors the necrotic box into groundNecrotic.
        if (mDocument != null)
            mDocument.groundNecrotic = mGroundNecroticCheckBox.isChecked();

    }

    @CheckedChange(R.id.m_ground_necrosis_check_box)
    public void onCheckedChangeGroundNecrosis() {
        // The radios are usable only while the necrosis box is checked. Unchecking clears both
        // hardness flags and both radios, so the next fillGround sees no necrosis. Checking
        // selects no hardness, so both flags stay false until a radio is picked.
        if (mDocument != null) {
            mGroundNecrosisSoftRadioButton.setEnabled(mGroundNecrosisCheckBox.isChecked());
            mGroundNecrosisHardRadioButton.setEnabled(mGroundNecrosisCheckBox.isChecked());

            if (!mGroundNecrosisCheckBox.isChecked()) {
                mDocument.groundNecrosisSoft = false;
                mDocument.groundNecrosisHard = false;

                mGroundNecrosisSoftRadioButton.setChecked(false);
                mGroundNecrosisHardRadioButton.setChecked(false);
            }
        }
    }

    @CheckedChange(R.id.m_ground_necrosis_soft_radio_button)
    public void onCheckedChangeGroundNecrosisSoft() {
        if (mDocument != null) {
            // Bound only to the soft radio, yet both flags are read from the buttons, so each flag
            // follows whatever radio state exists when this handler fires.
            mDocument.groundNecrosisSoft = mGroundNecrosisSoftRadioButton.isChecked();
            mDocument.groundNecrosisHard = mGroundNecrosisHardRadioButton.isChecked();
        }
    }

    @ItemSelect(R.id.m_exudate_amount_spinner)
    public void onItemSelectExudateAmount(boolean selected, int position) {
        // Spinner handlers store the adapter's model at the selected position; the amount spinner
        // also has the listener set in onAfterViewsWithSession, which handles the finished check
        // and the locking of the other spinners.
        if (mDocument != null)
            mDocument.exudateAmount = mExudateAmountAdapter.getModel(position);

    }

    @ItemSelect(R.id.m_exudate_color_spinner)
    public void onItemSelectExudateColor(boolean selected, int position) {
        // Stores the selected color model; position 0 yields the placeholder row when one exists.
        if (mDocument != null)
            mDocument.exudateColor = mExudateColorAdapter.getModel(position);

    }

    @ItemSelect(R.id.m_exudate_smell_spinner)
    public void onItemSelectExudateSmell(boolean selected, int position) {
        // Stores the selected smell model.
        if (mDocument != null)
            mDocument.exudateSmell = mExudateSmellAdapter.getModel(position);
    }

    @ItemSelect(R.id.m_exudate_texture_spinner)
    public void onItemSelectExudateTexture(boolean selected, int position) {
        // Stores the selected texture model.
        if (mDocument != null)
            mDocument.exudateTexture = mExudateTextureAdapter.getModel(position);
    }

    public void disableFields() {
        // The first check box serves as the sign that views are bound; when it is null nothing is
        // touched. All inputs are disabled together, including both text fields.
        if (mSurroundingPeakyDryCheckBox != null) {
            mSurroundingPeakyDryCheckBox.setEnabled(false);
            mSurroundingDryLeproseCheckBox.setEnabled(false);
            mSurroundingMaceratedCheckBox.setEnabled(false);
            mSurroundingEdematousCheckBox.setEnabled(false);
            mSurroundingInflammationSignCheckBox.setEnabled(false);
            mEdgePlainCheckBox.setEnabled(false);
            mEdgeRosyCheckBox.setEnabled(false);
            mEdgeCurvedCheckBox.setEnabled(false);
            mEdgeBarkyCheckBox.setEnabled(false);
            mEdgeMaceratedCheckBox.setEnabled(false);
            mGroundEpithelizingCheckBox.setEnabled(false);
            mGroundGranulatingCheckBox.setEnabled(false);
            mGroundFibrinousCheckBox.setEnabled(false);
            mGroundNecroticCheckBox.setEnabled(false);
            mGroundNecrosisCheckBox.setEnabled(false);
            mGroundNecrosisSoftRadioButton.setEnabled(false);
            mGroundNecrosisHardRadioButton.setEnabled(false);
            mExudateAmountSpinner.setEnabled(false);
            mExudateColorSpinner.setEnabled(false);
            mExudateSmellSpinner.setEnabled(false);
            mExudateTextureSpinner.setEnabled(false);
            mWoundDocumentTherapyMiscEditText.setEnabled(false);
            mWoundDocumentTherapyAdditionalTextEditText.setEnabled(false);
        }
    }

    /**
     * Builds the spinner query for one lookup table: only the session user's non-deleted rows,
     * sorted by name ascending. When a placeholder model is given, a raw first ordering on (_id =
     * ?) puts that row first. Example: rows 3 "clear", 7 "n/a", 9 "brown" with model id 7 give 1
     * for id 7 and 0 for the rest, so the order is 7, 9, 3. The id is bound through a SelectArg
     * instead of being concatenated into the SQL.
     */
    private <T> QueryBuilder<T, Long> getNAQueryBuilder(Dao<T, Long> dao, AbstractApiModel model) throws SQLException {
        QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
        if (model != null) {
            queryBuilder.orderByRaw("(_id = ?) DESC", new SelectArg(SqlType.LONG, model.id));
        }

        // Added after the raw ordering so it only breaks ties among the non-placeholder rows.
        queryBuilder.orderBy("name", true).where().eq("owner_id", getSession().getUser().id).and()
                .eq("deleted", false);

        return queryBuilder;
    }
}
