/*
 * Turns a batch of raw query rows into result items for a batch-fetching list. The constructor
 * flattens the select result type into one SimpleResultType per column. fetch wraps each row as an
 * array of cells and converts it column by column: id columns become Long, reference columns are
 * read as entities in one context.read per batch, and other cells go through convert. It then
 * appends one item per row. Entity reads use the query's lock mode. A row whose referenced object
 * is gone is put in the caller's invalid index cache and added as null.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.odbms.DatastoreLoid;
import com.bralevo.odbms.model.transcriber.DateConverter;
import com.bralevo.query.ast.types.CompositeSelectResultType;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.SelectResultType;
import com.bralevo.query.ast.types.SimpleResultType;
import com.bralevo.query.ast.types.SingleSelectResultType;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.LockModeType;

/**
 * Turns the rows of a query result into result items: an entity row (a DatastoreLoid) becomes the
 * entity, read in one group read per batch; a projection row (an Object[] of columns) becomes its
 * value, or an Object[] of values for several select items. Rows whose object no longer exists are
 * reported invalid.
 */
public class ResultFetchSource implements LinearFetchingSource<Object> {

    private final BralevoQueryContext context;
    /**
     * One entry per select item; a length of 1 makes fetch return bare values instead of Object[]
     * rows.
     */
    private final SimpleResultType[] columnTypes;
    private final LockModeType lockMode;
    /**
     * Each element is either an Object[] of columns or a single value such as a DatastoreLoid.
     */
    private final Object[] rows;

    public ResultFetchSource(BralevoQueryContext context, SelectResultType type, LockModeType lockMode, Object[] rows) {
        this.context = context;
        this.lockMode = lockMode;
        this.rows = rows;
        // Every item of a composite type must be a SingleSelectResultType; any other type throws
        // ClassCastException here.
        if (type instanceof CompositeSelectResultType) {
            SelectResultType[] types = ((CompositeSelectResultType) type).types;
            columnTypes = new SimpleResultType[types.length];
            for (int i = 0; i < types.length; i++) {
                columnTypes[i] = ((SingleSelectResultType) types[i]).type;
            }
        } else {
            columnTypes = new SimpleResultType[] {((SingleSelectResultType) type).type};
        }
    }

    @Override
    public void fetch(int fromIndex, int maxItems, List<Object> results, Collection<Integer> invalidIndexCache) {
        // Clamps the batch to the rows that exist. For 10 rows, fromIndex 8 and maxItems 5 give
        // min(10, 13) - 8 = 2. fromIndex 12 gives max(0, -2) = 0, and nothing is added.
        int count = Math.max(0, Math.min(rows.length, fromIndex + maxItems) - fromIndex);
        Object[][] cells = new Object[count][];
        for (int i = 0; i < count; i++) {
            Object row = rows[fromIndex + i];
            // Single values are wrapped so one- and many-column rows share one path. Object[] rows
            // are used as they are, so converted cells are written back into the rows array
            // itself.
            cells[i] = row instanceof Object[] ? (Object[]) row : new Object[] {row};
        }
        for (int column = 0; column < columnTypes.length; column++) {
            if (columnTypes[column] == IdResultType.INSTANCE) {
                for (int i = 0; i < count; i++) {
                    Object cell = cells[i][column];
                    // Id columns become Long whether the datastore gives a DatastoreLoid or some
                    // other number.
                    cells[i][column] = cell instanceof DatastoreLoid ? Long.valueOf(((DatastoreLoid) cell).value()) : convert(cell, Long.class);
                }
            } else if (isReferenceColumn(cells, column)) {
                readEntities(cells, column, invalidIndexCache);
            } else {
                for (int i = 0; i < count; i++) {
                    cells[i][column] = convert(cells[i][column], columnTypes[column].type);
                }
            }
        }
        // invalidIndexCache is indexed relative to fromIndex: index 0 stands for rows[fromIndex].
        for (int i = 0; i < count; i++) {
            results.add(invalidIndexCache.contains(i) ? null : columnTypes.length == 1 ? cells[i][0] : cells[i]);
        }
    }

    private static boolean isReferenceColumn(Object[][] cells, int column) {
        for (Object[] row : cells) {
            if (row[column] instanceof DatastoreLoid) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null reference (LOID 0) stays null; a reference to an object that is gone makes its row
     * invalid.
     */
    private void readEntities(Object[][] cells, int column, Collection<Integer> invalidIndexCache) {
        long[] loids = new long[cells.length];
        for (int i = 0; i < cells.length; i++) {
            Object cell = cells[i][column];
            // Cells that are not a DatastoreLoid, null among them, are read as LOID 0.
            loids[i] = cell instanceof DatastoreLoid ? ((DatastoreLoid) cell).value() : 0L;
        }
        // One read covers the whole batch, and the returned array is indexed like loids.
        PersistenceCapable[] entities = context.read(loids, true, lockMode);
        for (int i = 0; i < cells.length; i++) {
            cells[i][column] = entities[i];
            // The contains check keeps an index from being added twice when several reference
            // columns of the same row point to missing objects.
            if (loids[i] != 0L && entities[i] == null && !invalidIndexCache.contains(i)) {
                invalidIndexCache.add(i);
            }
        }
    }

    /**
     * Converts a value as the datastore returns it (numbers in their stored width, date and time
     * values as nanoseconds or timestamps, enums as ordinal or name, big numbers as text, empty for
     * null) to the type of the select item.
     */
    static Object convert(Object value, Type type) {
        // Null values, and types that are not a Class such as parameterized types, pass through
        // unchanged.
        if (value == null || !(type instanceof Class)) {
            return value;
        }
        Class<?> cls = (Class<?>) type;
        // A value already of the target class is returned as is, except a Date subclass value,
        // such as a Timestamp, requested as another Date class; wrapper and primitive pairs, such
        // as Integer for int, also pass.
        if (cls.isInstance(value) && !(value instanceof Date && cls != value.getClass())
                || ClassUtils.isWrapperFor(value.getClass(), cls)) {
            return value;
        }
        // Dates are turned into nanoseconds first, so the Number branches below can rebuild
        // whichever date class is requested.
        if (value instanceof Timestamp) {
            value = DateConverter.toNanoseconds((Timestamp) value);
        } else if (value instanceof Date) {
            value = DateConverter.toNanoseconds((Date) value);
        }
        if (cls.isEnum()) {
            Object[] constants = cls.getEnumConstants();
            if (value instanceof Number) {
                int ordinal = ((Number) value).intValue();
                // An out-of-range ordinal gives null; for example, ordinal 3 of an enum with three
                // constants.
                return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
            }
            // Other values match a constant by its exact name, compared with toString; no match
            // gives null.
            for (Object constant : constants) {
                if (((Enum<?>) constant).name().equals(value.toString())) {
                    return constant;
                }
            }
            return null;
        }
        if ((cls == BigDecimal.class || cls == BigInteger.class) && value.toString().length() == 0) {
            return null;
        }
        // Text that is not a number makes these constructors throw NumberFormatException.
        if (cls == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (cls == BigInteger.class) {
            return new BigInteger(value.toString());
        }
        // Values that are not numbers by this point, such as strings, are returned unconverted.
        if (!(value instanceof Number)) {
            return value;
        }
        Number number = (Number) value;
        if (cls == Timestamp.class) {
            return DateConverter.toSqlTimestamp(number.longValue());
        } else if (cls == java.sql.Date.class) {
            return DateConverter.toSqlDate(number.longValue());
        } else if (cls == Time.class) {
            return DateConverter.toSqlTime(number.longValue());
        } else if (Date.class.isAssignableFrom(cls)) {
            return DateConverter.toDate(number.longValue());
        } else if (cls == int.class || cls == Integer.class) {
            return number.intValue();
        } else if (cls == long.class || cls == Long.class) {
            return number.longValue();
        } else if (cls == short.class || cls == Short.class) {
            return number.shortValue();
        } else if (cls == byte.class || cls == Byte.class) {
            return number.byteValue();
        } else if (cls == double.class || cls == Double.class) {
            return number.doubleValue();
        } else if (cls == float.class || cls == Float.class) {
            return number.floatValue();
        } else if (cls == boolean.class || cls == Boolean.class) {
            // Any non-zero int is true; for example, 2 gives true.
            return number.intValue() != 0;
        } else if (cls == char.class || cls == Character.class) {
            // Treats the number as a character code: 65 gives 'A'.
            return (char) number.intValue();
        }
        return value;
    }
}
