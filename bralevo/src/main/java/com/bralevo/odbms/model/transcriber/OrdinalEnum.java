package com.bralevo.odbms.model.transcriber;

/**
 * A marker interface for enums that are handled by the
 * {@link OrdinalEnumAdapter}.
 */
public interface OrdinalEnum {

}
