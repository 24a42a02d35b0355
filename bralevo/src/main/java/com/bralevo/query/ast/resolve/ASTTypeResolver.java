/*
 * Builds one type-resolution visitor from the given metadata and entity-name resolver, and runs it
 * on a query root to get the ASTTypes. The visitor is created once here and reused by every
 * resolve call.
 */
package com.bralevo.query.ast.resolve;

import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

/**
 * Convenience class that hides the visitor used for type resolution from
 * callers.
 */
public class ASTTypeResolver {
    private final ASTTypeResolverVisitor visitor;

    public ASTTypeResolver(MetaData metaData, EntityNameResolver entityNameResolver) {
        this.visitor = new ASTTypeResolverVisitor(new MetadataASTFieldTypeResolver(metaData), entityNameResolver);
    }

    public ASTTypes resolve(QueryRootNode root) {
        return (ASTTypes) root.accept(visitor);
    }

}
