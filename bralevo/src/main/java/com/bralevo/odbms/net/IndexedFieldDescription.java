package com.bralevo.odbms.net;

/**
 * One field of an index description: its name and its attribute LOID.
 */
public interface IndexedFieldDescription {

    public String getFieldName();

    public long getFieldLoid();
}
