package de.ralvono.android.aoe.model;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;

/**
 * For every Model that should be stored with the api and stored in the database
 *
 */
public abstract class AbstractApiDocumentModel<U extends AbstractUserModel> extends AbstractApiModelWithOwner<U> {

    /**
     * Model has been finished and should not editable anymore (i.e. questionnaire completed or report acknowledged)
     */
    @DatabaseField(index = true)
    @AoeApiField
    public Boolean finished;

    /**
     * Date when model has been finished
     */
    @DatabaseField
    @AoeApiField(dateSerializeFormat = AoeApiField.DateSerializeFormat.UTC_DATE, isTimestamp = true)
    public Long finishedDate;

}
