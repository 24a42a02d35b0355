/*
 * Holds the outcome of type checking a query: the select result type, the type found for each
 * query node and the set of allowed types for each input parameter. It also carries a result class
 * that is set afterwards through a setter. Parameters can be looked up either by object or by id,
 * using an index built once in the constructor; both maps are kept as passed.
 */
package com.bralevo.query.ast.types;

import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.QueryNode;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ASTTypes {

    public final SelectResultType resultType;

    private Class resultClass;
    private final Map<QueryNode, ResultType> pathTypes;

    private final Map<String, InputParameter> params;
    private final Map<InputParameter, Set<ResultType>> inputConstraints;

    public ASTTypes(SelectResultType resultType, Map<QueryNode, ResultType> pathTypes,
                    Map<InputParameter, Set<ResultType>> inputConstraints) {
        this.resultType = resultType;
        this.pathTypes = pathTypes;
        this.inputConstraints = inputConstraints;
        // The index maps each parameter id to its parameter; if two parameters share an id, the
        // one iterated last wins.
        this.params = new HashMap<String, InputParameter>();
        for (InputParameter param : inputConstraints.keySet()) {
            params.put(param.id(), param);
        }
    }

    public ResultType type(QueryNode path) {
        return pathTypes.get(path);
    }

    public Set<ResultType> constraints(InputParameter param) {
        return inputConstraints.get(param);
    }

    public Set<ResultType> constraints(String paramName) {
        return constraints(params.get(paramName));
    }

    public Set<InputParameter> parameters() {
        return inputConstraints.keySet();
    }

    public Class getResultClass() {
        return resultClass;
    }

    public void setResultClass(Class clazz) {
        this.resultClass = clazz;
    }

}
