package de.ralvono.android.aoe.model;

import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;

/**
 * For every Model that should be stored with the api and stored in the database
 *
 */
public class AbstractApiModelWithOwner<U extends AbstractUserModel> extends AbstractApiModel {

    /**
     * Holds only the owner's id, not a U reference, and is left out of API serialization.
     */
    @DatabaseField(index = true)
    @AoeApiField(serialize = false)
    public Long owner_id;

}
