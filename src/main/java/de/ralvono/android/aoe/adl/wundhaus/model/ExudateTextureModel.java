/*
 * Holds one selectable exudate texture as a row of table "exudate_texture", read from API entries
 * in the array "exudate_textures".
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

/**
 * Only a deserialize array name is set, unlike models such as PatientModel that also name an
 * upload array.
 */
@DatabaseTable(tableName = "exudate_texture")
@AoeApiModel(deserializeArrayName = "exudate_textures")
public class ExudateTextureModel extends AbstractApiModelWithOwner<UserModel> {
    @DatabaseField
    @AoeApiField
    public String name;
}
