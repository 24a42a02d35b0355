/*
 * Describes one index: its name, its own loid and the loid of the indexed class, an int mask, and
 * an ordered list of field descriptions built through addFieldDescription.
 */
package com.bralevo.odbms.net;

public interface IndexDescription {

    public static long O_INDEX_PROP_APPLY_TO_SUBCLASSES = 0x01;

    public String getIndexName();

    public IndexedFieldDescription[] getFieldDescriptions();

    public void addFieldDescription(String fieldName, long attributeLoid);

    public long getIndexedClassLoid();

    public int getIndexMask();

    public void setIndexMask(int indexMask);

    public long getIndexLoid();

    public void setIndexLoid(long indexLoid);

}
