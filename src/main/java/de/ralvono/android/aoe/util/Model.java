/*
 * Saves the public @DatabaseField fields of ORMLite model objects into Android Bundles and
 * restores them by reflection. Each saved object's class goes under the key "class", so load can
 * rebuild the object with its no-arg constructor. A foreign reference is reduced to the referenced
 * object's id, found through id(Class), and comes back as a new instance of the field's type with
 * only that id set. Other helpers compare AbstractApiModel objects on their @AoeApiField fields,
 * count or locate rows in the Android cursor behind an ORMLite iterator, and test whether a
 * model's String fields are all empty.
 */
package de.ralvono.android.aoe.util;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;

import de.ralvono.android.aoe.api.AoeApiField;
import de.ralvono.android.aoe.model.AbstractApiModel;
import de.ralvono.android.aoe.model.AbstractUserModel;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Model
{
    public static final String TAG =  "AoeModelUtil";
    
    /**
     * One counter is shared by every caller of id(), which returns the current value and then
     * increments it, so the first call yields 2000000000 and the next 2000000001. Past
     * Integer.MAX_VALUE the int wraps to negative values.
     */
    static int mId = 2000000000;
    
    public static final int id ()
    {
        return mId++;
    }
    
    /**
     * A null iterator counts as 0 rows. Otherwise the iterator's raw results must be
     * AndroidDatabaseResults, or the cast throws ClassCastException.
     */
    public static int count (CloseableIterator<?> iter)
    {
        if (iter == null)
        {
            return 0;
        }
        else
        {
            AndroidDatabaseResults results = (AndroidDatabaseResults) iter
                    .getRawResults();

            return results.getCount();
        }
    }

    /**
     * Scans the underlying cursor row by row, comparing the "_id" column, read as an int, with id.
     * It returns the zero-based cursor position of the first matching row, or -1 for a null
     * iterator, an empty cursor or no match.
     */
    public static final int position (CloseableIterator<?> iter, long id)
    {
        if (iter == null)
        {
            return -1;
        }
        else
        {
            AndroidDatabaseResults results = (AndroidDatabaseResults) iter
                    .getRawResults();

            Cursor c = results.getRawCursor();

            if (c.getCount() != 0)
            {
                c.moveToFirst();

                // This position is read after moveToFirst, so the restore below always leaves the
                // cursor on the first row, not where the caller had it.
                int initialPosition = c.getPosition();

                int col = c.getColumnIndex("_id");

                int position = -1;

                boolean found = false;
                do
                {
                    int pid = c.getInt(col);
                    if (pid == id)
                    {
                        found = true;
                        position = c.getPosition();
                        break;
                    }
                }
                while (c.moveToNext());

                c.moveToPosition(initialPosition);

                if (found)
                {
                    return position;
                }
            }
            return -1;

        }
    }
    
    /**
     * Each item is written into its own Bundle by save(Bundle, Object), and the resulting list is
     * stored under key as a parcelable ArrayList that loadAll can read back.
     */
    @SuppressWarnings("unchecked")
    public final static void saveAll (Bundle b, String key, Collection<?> c)
    {
        ArrayList<Bundle> bundles = new ArrayList<Bundle> (c.size());
        
        for (Object item : c)
        {
            Bundle i = new Bundle ();
            save (i, item);
            i.putSerializable ("class",  item.getClass ());
            bundles.add (i);
        }
        
        b.putParcelableArrayList (key, bundles);
    }
    
    /**
     * Reverses saveAll. For each stored Bundle the class under "class" is instantiated with its
     * no-arg constructor, filled by load, and appended to c_. Items whose class cannot be
     * instantiated are logged and skipped, so c_ can end up shorter than the saved list. If key is
     * absent, the list is null and the loop throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public final static void loadAll (Bundle b, String key, Collection<?> c_)
    {
        // The unchecked cast lets instances of any saved class be added, so the caller must pass a
        // collection that can hold them.
        Collection<Object> c = (Collection<Object>) c_;
        ArrayList<Bundle> items = b.getParcelableArrayList (key);
        
        for (Bundle i : items)
        {
            try
            {
                Class<?> t = (Class<?>) i.get ("class");
                Object item = t.newInstance ();
                load (i, item);
                c.add (item);
            }
            catch (InstantiationException e)
            {
                Log.e (TAG, e.getLocalizedMessage (), e);
            }
            catch (IllegalAccessException e)
            {
                Log.e (TAG, e.getLocalizedMessage (), e);
            }
            
        }
    }
    
    /**
     * Nests the object's Bundle under key, so several objects can share one outer Bundle.
     */
    public final static void save (Bundle b, String key, Object item)
    {
        Bundle b2 = new Bundle ();
        save (b2, item);
        b.putBundle (key, b2);
    }

    public final static void save (Bundle b, Object item)
    {
        Class<?> c = item.getClass ();
        
        Field[] fields = c.getFields ();
        
        b.putSerializable ("class", c);
        
        for (Field field : fields)
        {
            DatabaseField dbf = field.getAnnotation (DatabaseField.class);
            String key = field.getName ();
            if (dbf != null)
            {
                try
                {
                    if (dbf.foreign ())
                    {
                        Object foreign = field.get (item);
                        if (foreign == null)
                        {
                            b.putSerializable (key, (Long)null);
                        }
                        else
                        {
                            // id(Object) returns null when the referenced class has no id field,
                            // so such a reference is stored the same way as a null reference.
                            Long id = id (foreign);
                            b.putSerializable (key, id);
                        }
                    }
                    else
                    {
                        b.putSerializable (key, (Serializable) field.get (item));
                    }
                    
                }
                catch (IllegalAccessException e)
                {
                    Log.e (TAG,e.getLocalizedMessage (), e);
                }
            }
        }
    }

    public final static void load (Bundle b, String key, Object target)
    {
        Bundle b2 = b.getBundle (key);
        load (b2, target);
    }
    
    public final static Object load (Bundle b, String key)
    {
        Bundle b2 = b.getBundle (key);
        return load (b2);
    }
    
    /**
     * Needs the "class" entry that save writes. If it is missing, c is null and newInstance throws
     * NullPointerException. It returns null when instantiation fails with one of the two caught
     * exceptions.
     */
    public final static Object load (Bundle b)
    {
        try
        {
            Class<?> c = (Class<?>)b.get ("class");
            Object o = c.newInstance ();
            load (b, o);
            return o;
        }
        catch (IllegalAccessException e)
        {
            Log.e (TAG, e.getLocalizedMessage (), e);
        }
        catch (InstantiationException e)
        {
            Log.e (TAG, e.getLocalizedMessage (), e);
        }
        
        return null;
    }

    /**
     * Mirrors save over the same set of fields and keys. For a foreign field, a new instance of
     * the declared field type is created with only its id set, so its other fields keep their
     * defaults until loaded elsewhere. Non-foreign values are assigned as stored. A missing key
     * gives null, and assigning null or a value of the wrong type throws IllegalArgumentException,
     * which is not caught here.
     */
    public final static void load (Bundle b, Object item)
    {
        Class<?> c = item.getClass ();
        
        Field[] fields = c.getFields ();
        
        for (Field field : fields)
        {
            DatabaseField dbf = field.getAnnotation (DatabaseField.class);
            String key = field.getName ();
            if (dbf != null)
            {
                try
                {
                    if (dbf.foreign ())
                    {
                        Object value = b.get (key);
                        if (value == null)
                        {
                            field.set (item, null);
                        }
                        else
                        {
                            Class<?> type = field.getType ();
                            Object id2 = type.newInstance ();
                            id (id2, (Long)value);
                            
                            field.set (item, id2);
                        }
                    }
                    else
                    {
                        field.set (item, b.get (key));
                    }
                }
                catch (IllegalAccessException e)
                {
                    Log.e (TAG,e.getLocalizedMessage (), e);
                }
                catch (InstantiationException e)
                {
                    Log.e (TAG,e.getLocalizedMessage (), e);
                }
            }
        }
    }

    public static Field id (Class<?> c)
    {
        Field[] fields = c.getFields ();
        for (Field f : fields)
        {
            DatabaseField dbf = f.getAnnotation (DatabaseField.class);
            if (dbf != null)
            {
                if (dbf.id () || dbf.generatedId ())
                {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * With a recursion depth of 0, nested AbstractApiModel fields are not compared at all and
     * count as equal.
     */
    public static boolean isEqual (AbstractApiModel a, AbstractApiModel b,
            boolean checkRemoteId, boolean checkId)
    {
        return isEqual (a, b, checkRemoteId, checkId, 0);
    }
    
    public static boolean isEqual (AbstractApiModel a, AbstractApiModel b,
            boolean checkRemoteId, boolean checkId, int recursionDepth)
    {
        if (a.getClass () == b.getClass ())
        {
            Field[] fields = a.getClass ().getFields ();
            
            for (Field field : fields)
            {
                AoeApiField annotation = field.getAnnotation (AoeApiField.class);
                
                if (annotation == null)
                {
                    continue; // ignore non marked fields
                }
                
                boolean shouldCheck = true;
                if (!checkRemoteId && annotation.remotePrimaryKey ())
                {
                    shouldCheck = false;
                }
                
                if (!checkId && "id".equals (field.getName ()))
                {
                    shouldCheck = false;
                }
                
                if (shouldCheck)
                {
                    try
                    {
                        Object fieldValueA = field.get (a);
                        Object fieldValueB = field.get (b);

                        // Exactly one side null means unequal; both null counts as equal and falls
                        // through.
                        if (fieldValueA == null && fieldValueB != null
                                || fieldValueA != null && fieldValueB == null)
                        {
                            return false;
                        }
                        else
                        {
                            if (fieldValueA != null && fieldValueB != null)
                            {
                                if (fieldValueA instanceof AbstractApiModel)
                                {
                                    // At depth 0 the nested models are treated as equal without
                                    // being inspected.
                                    if (recursionDepth > 0
                                            && !isEqual (
                                                    (AbstractApiModel) fieldValueA,
                                                    (AbstractApiModel) fieldValueB,
                                                    checkRemoteId, checkId,
                                                    recursionDepth-1))
                                    {
                                        return false;
                                    }
                                }
                                else if (fieldValueA instanceof ForeignCollection)
                                {
                                    // Two collections must have the same size, and each model in a
                                    // must have an equal counterpart in b; see
                                    // isForeignCollectionEqual.
                                    if (!isForeignCollectionEqual(
                                            (ForeignCollection)fieldValueA, 
                                            (ForeignCollection)fieldValueB, 
                                            checkRemoteId,
                                            checkId))
                                    {
                                        return false;
                                    }
                                }
                                
                                else if(!(fieldValueA instanceof AbstractUserModel))
                                {
                                    // AbstractUserModel values are excluded by the branch above
                                    // and are never compared; every other value uses its own
                                    // equals.
                                    if (!fieldValueA.equals (fieldValueB))
                                    {
                                        return false;
                                    }
                                }
                            }
                        }

                    }
                    catch (IllegalAccessException e)
                    {
                        // An inaccessible field is reported and then treated as equal.
                        e.printStackTrace ();
                    }
                }
            }
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Returns true as soon as any AbstractApiModel element of b equals a under isEqual at depth 0.
     * Non-model elements are ignored, and an empty collection gives false.
     */
    public static boolean isEqualInForeignCollection (AbstractApiModel a, ForeignCollection b, 
            boolean checkRemoteId, boolean checkId)
    {
        if (b.size () > 0)
        {
            boolean found = false;
            Iterator<?> iter = b.iterator ();
            while (iter.hasNext ())
            {
                Object o = iter.next ();
                
                if (o instanceof AbstractApiModel)
                {
                    if (Model.isEqual ((AbstractApiModel)o, a, 
                            checkRemoteId, checkId))
                    {
                        found = true;
                        break;
                    }
                }
            }
            
            return found;
        }
        return false;
    }
    
    /**
     * The sizes must match, and then each AbstractApiModel element of a needs some equal element
     * in b. Matching is not one-to-one: a = [x, x] and b = [x, y] pass because both copies of x
     * find the same x. Non-model elements of a are ignored, while a non-model element of b throws
     * ClassCastException at the cast.
     */
    private static boolean isForeignCollectionEqual (ForeignCollection a, ForeignCollection b, 
            boolean checkRemoteId, boolean checkId)
    {
        if (a.size () == b.size ())
        {
            Iterator<?> iterA = a.iterator ();
            Iterator<?> iterB = null;
            
            
            while (iterA.hasNext ())
            {
                boolean foundEqual = false;
                Object a_ = iterA.next ();
                if (a_ instanceof AbstractApiModel)
                {
                    // A fresh iterator is taken for each element of a, so every search starts from
                    // the beginning of b.
                    iterB = b.iterator ();
                    while (iterB.hasNext ())
                    {
                        Object b_ = iterB.next ();

                        if (isEqual ((AbstractApiModel) a_,
                                (AbstractApiModel) b_, 
                                checkRemoteId, checkId))
                        {
                            foundEqual = true;
                            break;
                        }
                    }

                    if (!foundEqual)
                    {
                        return false;
                    }
                }
            }
            
            
            return true;
        }

        return false;
    }
    
    /**
     * The id field's value is cast to Long, so a long field works through autoboxing, but an int
     * id field throws ClassCastException. The method returns null when the class has no id field.
     */
    public static Long id (Object o) throws IllegalAccessException
    {
        Class<?> c = o.getClass ();
        Field id = id (c);
        if (id != null)
        {
            return (Long)id.get (o);
        }
        return null;
    }
    
    /**
     * Does nothing when the class has no id field. For a primitive long id field, id_ is unboxed,
     * so passing null throws IllegalArgumentException.
     */
    public static void id (Object o, Long id_) throws IllegalAccessException
    {
        Class<?> c = o.getClass ();
        Field id = id (c);
        if (id != null)
        {
            id.set(o, id_);
        }
    }
    
    public static boolean isEmpty (Object model, String... ignoreFields)
    {
        if (model == null)
        {
            return true;
        }
        else
        {
            Class<?> c = model.getClass ();
            
            Set<String> fields = new HashSet<String> ();
            Collections.addAll (fields, 
                    "id", "remoteId", 
                    "created", "modified",
                    "deleted", "version",
                    "owner");
            
            // A caller can pass an explicit null array for the varargs, so this check is needed.
            if (ignoreFields != null)
            {
                fields.addAll (Arrays.asList (ignoreFields));
            }
            
            for (Field field : c.getFields()) 
            {
                if (!fields.contains (field.getName ()))
                {
                    DatabaseField a = field.getAnnotation (DatabaseField.class);
                    if (a != null)
                    {
                        if (!a.foreign ())
                        {
                            try 
                            {
                                Object value = field.get (model);
                                
                                if (value != null)
                                {
                                    if (value instanceof String)
                                    {
                                        if (!((String) value).isEmpty ())
                                        {
                                            return false;
                                        }
                                    }
                                }
                            } 
                            catch (IllegalAccessException e) 
                            {
                                e.printStackTrace ();
                            }
                        }
                    }
                }
            }
        }
        
        return true;
    }
}
