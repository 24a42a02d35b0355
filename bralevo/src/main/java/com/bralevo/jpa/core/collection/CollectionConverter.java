/*
 * Turns collections and arrays of persistent objects into arrays of the long identifiers from
 * _vjpaGetId, and copies collections into typed arrays. A LoidAwareCollection supplies its own
 * identifiers; any other collection goes through getLoids. Every method is static and the private
 * constructor blocks instantiation.
 */
package com.bralevo.jpa.core.collection;

import com.bralevo.jpa.spi.PersistenceCapable;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;

public class CollectionConverter
{

    private CollectionConverter()
    {
        // no public constructor
    }

    public static long[] convert(Collection<?> col)
    {
        if (col == null)
        {
            return null;
        } else if (col instanceof LoidAwareCollection)
        {
            return ((LoidAwareCollection) col).getLoids();
        } else
        {
            return getLoids(col);
        }
    }

    /**
     * Needs a non-null collection. toArray throws ArrayStoreException for an element that is not
     * PersistenceCapable. A null element leaves 0 in its slot, so [id 7, null, id 9] gives [7, 0,
     * 9].
     */
    public static long[] getLoids(Collection<?> col)
    {
        PersistenceCapable[] pcs = col.toArray(new PersistenceCapable[col.size()]);
        long[] retval = new long[pcs.length];
        for (int i = 0; i < pcs.length; i++)
        {
            if (pcs[i] != null)
            {
                retval[i] = pcs[i]._vjpaGetId();
            }
        }
        return retval;
    }

    public static long[] convert(Object[] arr)
    {
        if (arr == null)
        {
            return null;
        } else
        {
            long[] retval = new long[arr.length];
            for (int i = 0; i < arr.length; i++)
            {
                if (arr[i] != null)
                {
                    // The cast throws ClassCastException for an element that is not
                    // PersistenceCapable.
                    retval[i] = ((PersistenceCapable) arr[i])._vjpaGetId();
                }
            }
            return retval;
        }
    }

    public static Object convert(Collection<?> col, Type elementType)
    {
        if (col == null)
        {
            return null;
        } else
        {
            // A Class element type gives an array of that class, so String.class gives String[].
            // Any other Type, such as a parameterized type, gives Object[]. A primitive class
            // would create a primitive array, which fails the Object[] cast.
            Object retval = Array.newInstance((elementType instanceof Class) ? (Class) elementType : Object.class,
                col.size());
            return col.toArray((Object[]) retval);
        }
    }
}
