package com.bralevo.jpa.core.query;

import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.query.ast.QueryRootNode;
import com.bralevo.query.ast.types.ASTTypes;

import java.util.Map;

/**
 * Keeps the outcome of parsing and checking together for reuse. The map is stored as given, not
 * copied.
 */
public class CachedQueryState {

  public final ASTTypes astTypes;
  public final QueryRootNode ast;
  public final Map<String, InputParameterUsage> parameterUsage;

  /**
   * 
   * @param astTypes
   * @param ast
   * @param parameterUsage - usage of each input parameter, keyed by parameter id
   * 
   */
  public CachedQueryState(ASTTypes astTypes, QueryRootNode ast, Map<String, InputParameterUsage> parameterUsage
      ) {
    this.astTypes = astTypes;
    this.ast = ast;
    
    this.parameterUsage = parameterUsage;
  }  
}
