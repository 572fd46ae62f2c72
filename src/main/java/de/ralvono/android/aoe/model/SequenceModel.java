package de.ralvono.android.aoe.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import de.ralvono.android.aoe.util.Api;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Sequence model to request a next number
 *
 */
@DatabaseTable(tableName = "sequence")
public class SequenceModel implements Serializable {

    /**
     * Sequencer id
     */
    @DatabaseField(generatedId = true)
    Long id;

    /**
     * Every method looks rows up by this key. The index is not unique, so queryForFirst takes
     * whichever matching row comes first.
     */
    @DatabaseField(index = true)
    String name;

    /**
     * The number the next request hands out. A missing row behaves as if it held 1.
     */
    @DatabaseField
    Long nextValue;

    /**
     * Request a new number and increments for next call
     *
     * @param sequenceDao Dao for a Sequencer model and repository
     * @param name        Name of the sequencer to get the next number i.e. typeModel
     * @return Returns the next number each time called an increments the value for the next call. If error occurred
     * returns null
     */
    public static Long requestNextValue(Dao<SequenceModel, Long> sequenceDao, String name) {
        Long nextValue = null;

        try {
            // Query the database to get the current model with name = typeModel
            SequenceModel sequenceModel = sequenceDao.queryBuilder().where().eq("name", name).queryForFirst();

            // If does nto exists
            if (sequenceModel == null) {
                // A missing row starts at 1, so the first call returns 1 and stores 2.
                sequenceModel = new SequenceModel();
                sequenceModel.name = name;
                sequenceModel.nextValue = 1L;
            }

            // Get the current Value as next number
            nextValue = sequenceModel.nextValue;

            // Increment the value for the next Number in database
            sequenceModel.nextValue += 1;
            // id is generated and still null for a new row, so createOrUpdate inserts it.
            // Otherwise it updates the existing row.
            sequenceDao.createOrUpdate(sequenceModel);
        }
        catch (SQLException e) {
            // Any SQL failure returns null, so callers must null-check before unboxing.
            e.printStackTrace();
            nextValue = null;
        }

        return nextValue;
    }

    /**
     * Request a new number and increments for next call
     *
     * @param sequenceDao Dao for a Sequencer model and repository
     * @param typeModel   Model with annotations to check for the Sequencer
     * @return Returns the next number each time called an increments the value for the next call. If error occurred
     * returns null
     */
    public static Long requestNextValue(Dao<SequenceModel, Long> sequenceDao, Class<? extends AbstractApiModel> typeModel) {
        Long nextValue = null;

        // Get cached Annotations from Model
        Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(typeModel);

        // If no annotation exists throw an Exception
        if (apiModelAnnotationCache == null) {
            // Unlike SQL failures, which return null, a class without API annotations throws.
            throw new IllegalArgumentException("clazz must have api model annotations");
        }
        else {
            // The key comes from the model's annotations, so models reporting the same sequencer
            // name share one counter.
            String name = apiModelAnnotationCache.getSequencerName();

            try {
                // Query the database to get the current model with name = typeModel
                SequenceModel sequenceModel = sequenceDao.queryBuilder().where().eq("name", name).queryForFirst();

                // If does not exists
                if (sequenceModel == null) {
                    // First use hands out 1 and stores 2, matching the String overload.
                    sequenceModel = new SequenceModel();
                    sequenceModel.name = name;
                    sequenceModel.nextValue = 2L;
                    sequenceDao.create(sequenceModel);

                    // Get value for the next number
                    nextValue = 1L;
                }
                else {
                    // Get value for the next number
                    nextValue = sequenceModel.nextValue;

                    // Update with the next number
                    sequenceModel.nextValue += 1;
                    // The row already exists, so a plain update suffices.
                    sequenceDao.update(sequenceModel);
                }
            }
            catch (SQLException e) {
                // On failure the counter is not advanced and null is returned.
                e.printStackTrace();
                nextValue = null;
            }
        }

        return nextValue;
    }

    /**
     * Peeks in sequence and returns the next value to be used for a new model
     *
     * @param sequenceDao Dao to sequence database table
     * @param typeModel   Model typeModel to be used for sequence naming
     * @return Value that would be request by calling {@link SequenceModel#requestNextValue(Dao, Class)} but does not
     * increment for next call.
     */
    public static Long peekNextValue(Dao<SequenceModel, Long> sequenceDao, Class<? extends AbstractApiModel> typeModel) {
        Long nextValue = null;

        // Get cached Annotations from Model
        Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(typeModel);

        // If no annotation exists throw an Exception
        if (apiModelAnnotationCache == null) {
            throw new IllegalArgumentException("clazz must have api model annotations");
        }
        else {
            String name = apiModelAnnotationCache.getSequencerName();

            try {
                // Query the database to get the current model with name = typeModel
                SequenceModel sequenceModel = sequenceDao.queryBuilder().where().eq("name", name).queryForFirst();

                // No row yet means the first requestNextValue would return 1.
                if (sequenceModel == null) {
                    // Get value for the first Number
                    nextValue = 1L;
                }
                else {
                    // Get value for the next number
                    nextValue = sequenceModel.nextValue;
                }
            }
            catch (SQLException e) {
                // Only logged; nextValue stays null, so callers must null-check.
                e.printStackTrace();
            }
        }

        return nextValue;
    }

    /**
     * Increments the the value of a Sequencer by a given count
     *
     * @param sequenceDao Dao to sequence database table
     * @param typeModel   Model typeModel to be used for sequence naming
     * @param value       count to add to the sequence
     */
    public static void incrementValue(Dao<SequenceModel, Long> sequenceDao, Class<? extends AbstractApiModel> typeModel, final long value) {

        // Get cached Annotations from Model
        Api.ApiModelAnnotationCache apiModelAnnotationCache = Api.getApiAnnotationCache(typeModel);

        // If no annotation exists throw an Exception
        if (apiModelAnnotationCache == null) {
            throw new IllegalArgumentException("clazz must have api model annotations");
        }
        else {
            String name = apiModelAnnotationCache.getSequencerName();

            try {
                // Query the database to get the current model with name = typeModel
                SequenceModel sequenceModel = sequenceDao.queryBuilder().where().eq("name", name).queryForFirst();

                // If does not exists
                if (sequenceModel == null) {
                    // A missing row is treated as starting at 1. With value 5 it stores 6, and the
                    // next request returns 6.
                    sequenceModel = new SequenceModel();
                    sequenceModel.name = name;
                    sequenceModel.nextValue = 1L + value;
                    sequenceDao.create(sequenceModel);
                }
                else {
                    // Update with the next number
                    sequenceModel.nextValue += value;
                    // value is not checked. Zero leaves the counter as is, and a negative value
                    // moves it back.
                    sequenceDao.update(sequenceModel);
                }
            }
            catch (SQLException e) {
                // Only logged, so the caller cannot tell whether the increment was applied.
                e.printStackTrace();
            }
        }
    }

}
