/*
 * Turns JPQL text into a typed, checked AST and runs datastore queries, returning either a fully
 * built list or a cursor that fetches batch by batch. parse builds the AST, and checkAST validates
 * it and yields the ASTTypes used later. The two result methods take a DatastoreQuery that is
 * already built. Both run the query the same way and differ only in the wrapper they return.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.jpql.parser.JpqlParserException;
import com.bralevo.jpa.jpql.parser.antlr.AntlrJpqlParser;
import com.bralevo.jpa.jpql.parser.antlr.DateParser;
import com.bralevo.jpa.metadata.EntityNameResolver;
import com.bralevo.jpa.metadata.EntityNameResolverImpl;
import com.bralevo.jpa.metadata.MetaData;
import com.bralevo.jpa.util.LockModeUtil;
import com.bralevo.odbms.DataStoreLockMode;
import com.bralevo.odbms.query.DatastoreQuery;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.TopLevelQueryNode;
import com.bralevo.query.ast.check.ASTTypeChecker;
import com.bralevo.query.ast.check.TypeSupportChecker;
import com.bralevo.query.ast.resolve.ASTTypeResolver;
import com.bralevo.query.ast.support.SupportCheckingVisitor;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.SelectResultType;

import java.util.Iterator;
import java.util.List;

import javax.persistence.LockModeType;

public class ASTQueryExecutor {

  public static List<Object> getResultList(BralevoQueryContext context, SelectResultType type, DatastoreQuery cq, LockModeType lockMode){    
    // The JPA lock mode is mapped to the datastore's lock mode before execution, and the whole
    // first result array goes to ResultList.
    Object[] result = context.executeQuery(cq, LockModeUtil.mapLockMode(lockMode), DataStoreLockMode.NOLOCK, 0);  
    return new ResultList(context, type, lockMode, result);
  }

  public static Iterator<Object> getResultCursor(BralevoQueryContext context, SelectResultType type, DatastoreQuery cq, LockModeType lockMode){    
    Object[] result = context.executeQuery(cq, LockModeUtil.mapLockMode(lockMode), DataStoreLockMode.NOLOCK, 0);
    // Unlike the list, the cursor keeps the query so it can ask the context for later batches.
    return new CursorIterator(context, type, cq, lockMode, result);
  }

  public static ASTTypes checkAST(BralevoQueryContext context, TopLevelQueryNode ast, MetaData metaData, Class<?> resultClass) {
    // Unsupported constructs are rejected before any type work; the cast below assumes the
    // top-level node is a QueryRootNode and throws ClassCastException otherwise.
    SupportCheckingVisitor.check(ast);    
    QueryRootNode queryAst = (QueryRootNode)ast;
    // Type resolution and type checking share one name resolver, so both map entity names the same
    // way.
    final EntityNameResolver nameResolver = new EntityNameResolverImpl(metaData);
    final ASTTypeResolver typeResolver = new ASTTypeResolver(metaData, nameResolver);
    ASTTypes astTypes = typeResolver.resolve(queryAst);
    // The result class is stored in astTypes before the checks below, so they receive it with the
    // resolved types.
    astTypes.setResultClass(resultClass);
    ASTTypeChecker.check(queryAst, astTypes, nameResolver);
    TypeSupportChecker.check(queryAst, astTypes);
    return astTypes;
  }

  public static TopLevelQueryNode parse(DateParser dateParser, String expression) {
    try {
      return new AntlrJpqlParser(dateParser).parse(expression);
    } catch (JpqlParserException ex) {
      // A parser failure becomes an IllegalArgumentException carrying the parser message and the
      // full query string, with the original exception as cause.
      throw new IllegalArgumentException("Illegal Query String: " + ex.getMessage() + " " + expression, ex);
    }
  }

}
