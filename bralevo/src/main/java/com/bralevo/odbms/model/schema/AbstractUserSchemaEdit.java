/*
 * Empty abstract subclass of AbstractSchemaEdit that declares no members of its own.
 */
package com.bralevo.odbms.model.schema;

public abstract class AbstractUserSchemaEdit extends AbstractSchemaEdit {

}
