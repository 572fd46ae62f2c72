/*
 * Product record stored in the "products" table and owned by a UserModel. It holds text details, a
 * price and quantity that both start at 0.0, and a product group. A lazily loaded collection links
 * the product to units through ProductUnitMapping rows. ProductGroup ties each group to a string
 * resource and parses group names without regard to case.
 */
package de.ralvono.android.aoe.adl.wundhaus.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.adl.wundhaus.R;
import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.api.AoeApiModel;
import de.ralvono.android.aoe.model.AbstractApiModelWithOwner;

import java.io.Serializable;

@AoeApiModel(deserializeArrayName = "products")
@DatabaseTable(tableName = "products")
public class ProductModel extends AbstractApiModelWithOwner<UserModel> implements Serializable {

    @AoeApiField
    @DatabaseField
    public String manufacturer;

    @AoeApiField
    @DatabaseField
    public String name;

    @AoeApiField
    @DatabaseField
    public String size;

    /**
     * Starts at 0.0 rather than null, so a new instance has a numeric value before anything is
     * assigned; quantity below does the same.
     */
    @AoeApiField
    @DatabaseField
    public Double price = 0.0;

    @AoeApiField
    @DatabaseField
    public Double quantity = 0.0;

    @AoeApiField
    @DatabaseField
    public String pzn;

    /**
     * Declared under the API name "code", so the incoming name differs from the field name.
     */
    @AoeApiField(deserializeName = "code")
    @DatabaseField
    public String barcode;

    @AoeApiField(deserializeField = true)
    @DatabaseField
    public ProductGroup productGroup;

    /**
     * ORMLite fills this with the ProductUnitMapping rows whose product column points at this
     * product; it is not a column of this table.
     */
    @ForeignCollectionField
    @AoeApiField(deserializeChilds = true,deserializeName = "units")
    public ForeignCollection<ProductUnitMapping> unitMapping;

    public enum ProductGroup{
        Cleaning(R.string.adl_wound_therapy_cleaning),
        Filling(R.string.adl_wound_therapy_filling),
        Covering(R.string.adl_wound_therapy_covering),
        Fixing(R.string.adl_wound_therapy_fixing);

        private int resourceId;

        ProductGroup(int resourceId){
            this.resourceId = resourceId;
        }

        public int getResourceId() {
            return resourceId;
        }

        /**
         * Lowercases the input before matching, so "FILLING" gives Filling; any unmatched text
         * such as "foo" gives Cleaning; a null argument throws NullPointerException from
         * toLowerCase.
         */
        public static ProductGroup getProductGroupByString(String productGroup){
            ProductGroup toReturn;
            switch (productGroup.toLowerCase()){
                // The default label sits above "cleaning" with no break, so unknown values fall
                // through into the Cleaning assignment.
                default:
                case "cleaning":    toReturn = ProductGroup.Cleaning; break;
                case "filling":     toReturn = ProductGroup.Filling; break;
                case "covering":    toReturn = ProductGroup.Covering; break;
                case "fixing":      toReturn = ProductGroup.Fixing; break;
            }
            return toReturn;
        }
    }
}
