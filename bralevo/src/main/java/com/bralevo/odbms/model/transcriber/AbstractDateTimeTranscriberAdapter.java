package com.bralevo.odbms.model.transcriber;

import com.bralevo.odbms.model.PrimitiveSchemaClass;

/**
 * DateTime transcriber adapter base class. It does not say anything about the
 * physical structure of a Datetime field subclasses must define that.
 * 
 */
abstract class AbstractDateTimeTranscriberAdapter extends
		AbstractObjectTranscriberAdapter {

	/**
	 * Constructor.
	 */
	AbstractDateTimeTranscriberAdapter(final Class<?>[] javaTypes,
			final PrimitiveSchemaClass domain) {
		// javaTypes must hold the object type at index 0 and its array type at index 1, because
		// the generic adapter reads only those two slots.
		super(javaTypes, domain);
	}
}
