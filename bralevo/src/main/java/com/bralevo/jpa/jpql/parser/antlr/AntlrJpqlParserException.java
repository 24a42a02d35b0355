package com.bralevo.jpa.jpql.parser.antlr;

/**
 * Unchecked, so it can leave the generated lexer and parser and the date literal conversion, which
 * declare no exceptions of their own. AntlrJpqlParser turns it into a JpqlParserException.
 */
public class AntlrJpqlParserException extends RuntimeException {

    private static final long serialVersionUID = -3291768253004917716L;

    public AntlrJpqlParserException(String message) {
        super(message);
    }

    public AntlrJpqlParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
