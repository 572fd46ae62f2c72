package de.ralvono.android.aoe.model;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;

/**
 * For every Model that should be stored with the api and stored in the database and should have a file
 *
 */
public abstract class AbstractApiDocumentModelWithFile<F extends AbstractFile, U extends AbstractUserModel> extends AbstractApiDocumentModel<U> {

    /**
     * ORMLite stores only the file's id in this column. A queried model gets a file object holding
     * just that id unless it is refreshed.
     */
    @DatabaseField(foreign = true)
    @AoeApiField(deserializeChilds = true, serializeChilds = true)
    public F file;

}
