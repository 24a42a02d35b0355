/*
 * Implements JpqlParser with ANTLR. Each call feeds the string through a fresh lexer, token stream
 * and generated parser, hands that parser the shared DateParser, and returns what the top rule
 * ql_statement builds. Both failure kinds the generated parser raises come out as
 * JpqlParserException.
 */
package com.bralevo.jpa.jpql.parser.antlr;

import com.bralevo.jpa.jpql.parser.JpqlParser;
import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.query.ast.TopLevelQueryNode;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;

public class AntlrJpqlParser implements JpqlParser {
    private final DateParser dateParser;

    public AntlrJpqlParser(DateParser dateParser) {
        this.dateParser = dateParser;
    }

    @Override
    public TopLevelQueryNode parse(String expression) throws JpqlParserException {
        ANTLRStringStream stream = new ANTLRStringStream(expression);
        JpqlGeneratedLexer lexer = new JpqlGeneratedLexer(stream);
        final CommonTokenStream tokens = new CommonTokenStream(lexer);
        JpqlGeneratedParser parser = new JpqlGeneratedParser(tokens);
        // Must be set before ql_statement runs; every parse gets the same DateParser instance.
        parser.setDateParser(dateParser);
        try {
            // An AntlrJpqlParserException is rethrown with only its message, while a
            // RecognitionException is kept as the cause.
            return parser.ql_statement();
        } catch (AntlrJpqlParserException ex) {
            // Unpack
            throw new JpqlParserException(ex.getMessage());
        } catch (RecognitionException e) {
            throw new JpqlParserException(e);
        }
    }
}
