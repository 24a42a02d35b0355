package com.bralevo.jpa.metadata;

/**
 * Messy indicator of how to serialize a Map of Enum values. (E.g. as ints or strings)  
 */
public enum EnumMappingType {
    VALUE_STRING, VALUE_ORDINAL, KEY_STRING, KEY_ORDINAL, ORDINAL_ORDINAL, ORDINAL_STRING, STRING_ORDINAL, STRING_STRING;
}
