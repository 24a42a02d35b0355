/*
 * Wraps a parse or validation cause and builds its message as "While parsing: ", the file name,
 * then the cause's own message.
 */
package com.bralevo.jpa.core.xml;

import javax.persistence.PersistenceException;

public class XmlValidationException extends PersistenceException {

	private static final long serialVersionUID = 5579543582443529252L;

	private final String fileName;

	public XmlValidationException(String fileName, Throwable cause) {
		super(cause);
		this.fileName = fileName;
	}

	public String getMessage() {
		return "While parsing: " + fileName + ": " + getCause().getMessage();
	}
}
