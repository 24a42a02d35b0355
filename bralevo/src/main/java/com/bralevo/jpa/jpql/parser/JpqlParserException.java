package com.bralevo.jpa.jpql.parser;

/**
 * A JPQL statement could not be parsed: a syntax error or an invalid literal.
 */
public class JpqlParserException extends Exception {

    private static final long serialVersionUID = 2618537054918301482L;

    public JpqlParserException(String message) {
        super(message);
    }

    /**
     * The message is taken from the cause.
     */
    public JpqlParserException(Throwable cause) {
        super(cause);
    }
}
