/*
 * Parses one query string into a TopLevelQueryNode, or throws JpqlParserException.
 */
package com.bralevo.jpa.jpql.parser;

import com.bralevo.query.ast.TopLevelQueryNode;

public interface JpqlParser {
    TopLevelQueryNode parse(String expression) throws JpqlParserException;
}
