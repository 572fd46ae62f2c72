package de.ralvono.android.aoe.db;

/**
 * Defines database related attributes.
 */
public abstract class AbstractContract {
    /**
     * @return all model classes, the database shall have tables for.
     */
    public abstract Class<?>[] getModelClasses();

    /**
     * @return The filename of the database.
     */
    abstract public String getDatabaseName();

    /**
     * @return The version of the database.
     */
    abstract public int getDatabaseVersion();
}
