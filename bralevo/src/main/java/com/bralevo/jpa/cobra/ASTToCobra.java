/*
 * Turns a parsed query root into a datastore query by running a fresh visitor over it, with the
 * factory, AST types, parameter bindings, time zone and entity names that the visitor needs.
 */
package com.bralevo.jpa.cobra;

import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

import java.util.Map;
import java.util.TimeZone;

public class ASTToCobra {
    
    private final DatastoreQueryFactory factory;
    

    public ASTToCobra(DatastoreQueryFactory factory) {
        this.factory = factory;
    }
    

    /**
     * Each call builds a new visitor, so no per-query state carries over between conversions. The
     * cast holds because the root visit returns the query that factory.newQuery builds.
     */
    public DatastoreQuery convert(QueryRootNode root, ASTTypes astTypes, Map<String, Object> bindings, TimeZone timeZone, EntityNameResolver resolver) {
        return (DatastoreQuery) root.accept(new ASTToCobraVisitor(this.factory, astTypes, bindings, timeZone, resolver));
    }
}
