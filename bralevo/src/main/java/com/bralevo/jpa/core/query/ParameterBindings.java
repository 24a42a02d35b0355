/*
 * Holds the JPA Parameter objects declared by a typed query AST and the values bound to them. Each
 * value is checked against the type constraints the AST recorded for that parameter. Parameters
 * are keyed by id: the name for named parameters, and the position as text for positional ones,
 * which is what paramId rebuilds from a Parameter. bindings converts the bound values into the map
 * used to run the datastore query, turning entities into DatastoreObjects and collections into
 * lists or arrays.
 */
package com.bralevo.jpa.core.query;

import com.bralevo.jpa.cobra.InputParameterUsage;
import com.bralevo.jpa.cobra.JpqlToCobraWildCardConverter;
import com.bralevo.jpa.foundation.ByRef;
import com.bralevo.jpa.generic.DatabaseObject;
import com.bralevo.jpa.spi.PersistenceCapable;
import com.bralevo.jpa.util.ClassUtils;
import com.bralevo.jpa.util.CollectionUtil;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.query.ast.InLiteralList;
import com.bralevo.query.ast.InputParameter;
import com.bralevo.query.ast.InputParameterUtil;
import com.bralevo.query.ast.NamedInputParameter;
import com.bralevo.query.ast.PositionalInputParameter;
import com.bralevo.query.ast.check.TypeCompatibilityChecker;
import com.bralevo.query.ast.types.ASTTypes;
import com.bralevo.query.ast.types.BaseResultType;
import com.bralevo.query.ast.types.CompositeResultType;
import com.bralevo.query.ast.types.IdResultType;
import com.bralevo.query.ast.types.InputParameterResultType;
import com.bralevo.query.ast.types.NullResultType;
import com.bralevo.query.ast.types.ResultType;
import com.bralevo.query.ast.types.ResultTypeFactory;
import com.bralevo.query.ast.types.ResultTypeVisitor;
import com.bralevo.query.ast.types.SimpleResultType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Parameter;

class ParameterBindings {
  private final Map<String,Parameter<?>> parameters = new HashMap<String,Parameter<?>>();
  private final Map<Parameter<?>,Object> bindings = new HashMap<Parameter<?>,Object>();
  private final ASTTypes astTypes;

  public ParameterBindings(ASTTypes astTypes) {
    this.astTypes = astTypes;
    // Each AST parameter gets one Parameter object up front, so a lookup by an unknown id fails
    // rather than creating a new one.
    for (InputParameter astParam: astTypes.parameters()) {
      Parameter param;
      if (astParam instanceof NamedInputParameter) {
        param = new BralevoNamedParameter(astParam.id());
      } else { // positional
        param = new BralevoPositionalParameter(((PositionalInputParameter)astParam).pos);
      }
      parameters.put(astParam.id(), param);
    }
  }

  /**
   * The value is validated before it is stored, so an incompatible value is never kept; binding
   * again replaces the earlier value.
   */
  public <T> void bind(Parameter<T> p, T v) {
    checkParameter(p,v);
    bindings.put(p, v);
  }

  private <T> void checkParameter(Parameter<T> p) {
    if (!parameters.containsKey(paramId(p))) {
      throw new IllegalArgumentException("Unknown parameter: " + p);
    }
  }

  public <T> Parameter<T> param(String name) {
    Parameter<T> p = (Parameter<T>) parameters.get(name);
    if (p == null) {
      throw new IllegalArgumentException("Unknown parameter: " + name);
    }
    return p;
  }

  public Map<String,Object> bindings(Map<String, InputParameterUsage> parameterUsage) {
    Map<String,Object> cobraBindings = new HashMap<String,Object>();
    for (InputParameter param: this.astTypes.parameters()) {
      Parameter<?> jpaParam = parameters.get(param.id());
      // Every AST parameter must be bound before execution; one missing value aborts building the
      // map.
      if (!isBound(jpaParam)) {
        throw new IllegalStateException("Parameter " + jpaParam + " not bound.");
      }        
      InputParameterUsage paramUsage = parameterUsage.get(param.id());
      // A parameter can be used both directly and in LIKE, so it may produce two entries: one
      // under its own id and one under a derived like-pattern key.
      if (paramUsage.normalUsage()) {
        cobraBindings.put(param.id(), cobraBindingObject(jpaParam));
      }
      
      if (paramUsage.likePatternUsage()) {        
        // The bound value is treated as a String and its JPQL wildcards are converted using the
        // escape character recorded for that usage.
        cobraBindings.put(InputParameterUtil.nameForLikePattern(param.id()), 
            JpqlToCobraWildCardConverter.convert((String) cobraBindingObject(jpaParam), paramUsage.escapeCharacter()));
      }          
      
    }
    return cobraBindings;
  }

  private Set<ResultType> constraints(Parameter<?> p) {
    return astTypes.constraints(paramId(p));
  }

  private String paramId(Parameter<?> p) {
    String paramName = p.getName();
    // A positional parameter has no name, so its position as text is used as the id; position 2 is
    // looked up as "2".
    if (paramName == null) {
      paramName = String.valueOf(p.getPosition());
    }
    return paramName;
  }

  /**
   * Entities are sent as DatastoreObjects built from their id, and a collection of entities
   * becomes a list of them. Any other collection is turned into an array.
   */
  private Object cobraBindingObject(Parameter<?> jpaParam) {
    Object obj = bindings.get(jpaParam);
    if (!(obj instanceof Collection)) {
      return convertReference(obj);
    }
    @SuppressWarnings("unchecked")
    Collection<?> coll = (Collection<?>) obj;
    // The collection's element type decides the form: entity collections become DatastoreObject
    // lists, and any other collection becomes an array copy.
    if (ClassUtils.isAssignableFrom(PersistenceCapable.class, CollectionUtil.type(coll))) {
      return produceDatastoreObjectList(coll);
    } else {
      return CollectionUtil.toArray(new ArrayList<Object>(coll));
    }
  }

  private Object produceDatastoreObjectList(Collection<?> coll) {
    List<DatastoreObject> referenceList = new ArrayList<DatastoreObject>(coll.size());
    for (Object item: coll) {
      referenceList.add(datastoreObject((PersistenceCapable)item));
    }
    return referenceList;
  }

  private Object convertReference(Object obj) {
    if (obj instanceof PersistenceCapable) {
      return datastoreObject((PersistenceCapable) obj);
    } else {
      return obj;
    }
  }

  private DatastoreObject datastoreObject(PersistenceCapable pc) {
    // Only the entity's id is sent; the datastore reference is built from it.
    return new DatastoreObject(pc._vjpaGetId());
  }

  public <T> T binding(Parameter<T> param) {
    // Unlike bindings, this checks first that the parameter is known, then that it is bound.
    checkParameter(param);
    if (!isBound(param)) {
      throw new IllegalStateException("parameter not bound: " + param);
    }
    return (T) bindings.get(param);
  }

  public <T> boolean isBound(Parameter<T> param) {
    return bindings.containsKey(param);
  }

  public Set<Parameter<?>> parameters() {
    // Returns a copy, so changes to the returned set do not affect the registered parameters.
    return new HashSet<Parameter<?>>(parameters.values());
  }

  private <T> void checkParameter(Parameter<T> p, T v) {
    checkParameter(p);
    // Taken from the value's runtime type; null maps to NullResultType.
    ResultType paramType = paramType(v); // type of actual binding value
    // A collection bound to an IN-list parameter is checked element by element there and skips the
    // per-constraint check below.
    if (isValidInListParam(p, v)) return;
    Set<ResultType> resultTypes = constraints(p);
    for (ResultType constraintType: resultTypes) {
      // When a constraint is another parameter, it is replaced by the type of that parameter's
      // bound value, if one is bound.
      constraintType = checkBoundParamConstraintType(p, constraintType);

      // Every constraint must accept the value; the first mismatch throws an
      // IllegalArgumentException naming both types.
      if (!TypeCompatibilityChecker.areCompatible(paramType, constraintType)) {
        throw new IllegalArgumentException("value " + v + " for param " + p + " (" + paramType + ") is incompatible with constraint " + constraintType);
      }
    }
  }

  private <T> boolean isValidInListParam(Parameter<T> p, T v) {
    // Shared across the visitor's calls so that all IN-list constraints must agree on one element
    // type.
    final ByRef<Type> elementType = ByRef.newRef();
    ResultTypeVisitor<Void, Boolean> inListParamChecker = new ResultTypeVisitor<Void, Boolean>() {
      @Override
      public Boolean visit(BaseResultType type, Void context) {
        return processSimpleType(elementType, type);
      }
      @Override
      public Boolean visit(NullResultType type, Void context) {
        return false;
      }
      @Override
      public Boolean visit(InputParameterResultType type, Void context) {
        // A constraint coming from another parameter does not rule out IN-list use.
        return true;
      }
      @Override
      public Boolean visit(CompositeResultType type, Void context) {
        return false;
      }
      @Override
      public Boolean visit(IdResultType type, Void context) {
        return processSimpleType(elementType, type);
      }
      private Boolean processSimpleType(ByRef<Type> elementType, SimpleResultType type) {
        // Only InLiteralList types qualify. The first sets the element type, and later ones must
        // carry the very same element type object, compared by reference.
        if (!ClassUtils.isAssignableFrom(InLiteralList.class, type.type)) {
          return false;
        }
        if (elementType.value == null) {
          elementType.value = type.elementType;
        }
        return elementType.value == type.elementType;
      }
    };
    boolean isInListParam = true;
    // Every constraint must pass; a single failing constraint makes this a non-IN-list case.
    for (ResultType constraintType: constraints(p)) {
      if (!constraintType.accept(inListParamChecker, null)) {
        isInListParam = false;
        break;
      }
    }
    // With constraints {InLiteralList of String}, the value ["a","b"] returns true. ["a", null] or
    // a value that is not a collection returns false, and the normal constraint check runs
    // instead.
    if (isInListParam &&
        v != null && ClassUtils.isAssignableFrom(Collection.class, v.getClass())) {
      for (Object obj: ((Collection<?>) v)) {
        if (obj == null || !TypeCompatibilityChecker.areCompatible(elementType.value, obj.getClass())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  private <T> ResultType checkBoundParamConstraintType(Parameter<T> p, ResultType constraintType) {
    if (constraintType instanceof InputParameterResultType) {
      InputParameterResultType constraintParamType = (InputParameterResultType) constraintType;
      Parameter<?> jpaParam = parameters.get(constraintParamType.param.id());
      if (jpaParam == null) {
        throw new IllegalStateException("param " + p + " constrained by unknown param " + constraintType);
      }
      // If the other parameter is still unbound, its InputParameterResultType stays as the
      // constraint.
      if (isBound(jpaParam)) { // don't try to get binding of not bound parameter
        Object constraintValue = binding(jpaParam);
        constraintType = paramType(constraintValue);
      }
    }
    return constraintType;
  }

  private <T> ResultType paramType(T v) {
    if (v == null) {
      return NullResultType.INSTANCE;
    } else if (v instanceof DatabaseObject) {
      // DatabaseObject values are typed by their getType result rather than by their Java class.
      return ResultTypeFactory.base(((DatabaseObject)v).getType());
    } else {
      return ResultTypeFactory.base(v.getClass());
    }
  }


}
