package com.bralevo.odbms.query;

import com.bralevo.odbms.model.DatastoreObject;

import java.util.List;

/**
 * <p>An operand of a query condition: a literal, a parameter, a field path,
 * a variable, a collection iteration or the result of an arithmetic or string
 * operator applied to other operands.  The operator methods leave this
 * instance unchanged and return a new one.</p>
 *
 * @see com.bralevo.odbms.query.Expression
 */
public class SubExpression implements ExpressionPart {

    public static final Operator ADDITION = new Operator("+", 1001, 2);

    public static final Operator SUBTRACTION = new Operator("-", 1002, 2);

    public static final Operator MULTIPLICATION = new Operator("*", 1003, 2);

    public static final Operator DIVISION = new Operator("/", 1004, 2);

    public static final Operator MODULO = new Operator("%", 1005, 2);

    public static final Operator CONCATENATION = new Operator("concat", 1006, 2);

    public static final Operator ABS = new Operator("abs", 2001, 1);

    public static final Operator PLUS = new Operator("+", 2002, 1);

    public static final Operator MINUS = new Operator("-", 2003, 1);

    public static final Operator COMPLEMENT = new Operator("~", 2004, 1);

    public static final Operator TO_UPPER = new Operator("toUpperCase", 2006, 1);

    public static final Operator TO_LOWER = new Operator("toLowerCase", 2007, 1);

    private final Node _node;

    /**
     * <p>Creates a literal operand.  <code>null</code>, a <code>String</code>,
     * a <code>Long</code>, a <code>DatastoreObject</code> (compared by LOID), an
     * array or list of <code>DatastoreObject</code>s, or any value a transcriber
     * adapter exists for.</p>
     *
     * @param literal - the literal value
     */
    public SubExpression(Object literal) {
        this(new LiteralNode(toLiteral(literal)));
    }

    public SubExpression(Field field) {
        this(new FieldNode(field));
    }

    /**
     * @param field - the path relative to the variable
     * @param variable - the variable the path starts at
     */
    public SubExpression(Field field, Variable variable) {
        this(new FieldNode(field, variable));
    }

    /**
     * @param variable - the variable
     * @param targetObject - true when the operand is the object itself
     */
    public SubExpression(Variable variable, boolean targetObject) {
        this(new VariableNode(variable, targetObject));
    }

    /**
     * <p>Binds <code>variable</code> to the elements of <code>collection</code>;
     * used as the left operand of a quantification.</p>
     */
    public SubExpression(Variable variable, SubExpression collection) {
        this(new CollectionIteratorNode(variable, collection.getNode()));
    }

    /**
     * <p>Wraps a condition, used as the right operand of a quantification.</p>
     */
    public SubExpression(Expression expression) {
        this(new ExpressionNode(expression.getNode()));
    }

    public SubExpression(Parameter parameter) {
        this(new ParameterNode(parameter));
    }

    private SubExpression(Node node) {
        _node = node;
    }

    /**
     * Chooses the literal class for a value.
     */
    static Literal toLiteral(Object value) {
        if (value instanceof String) {
            return new StringLiteral((String) value);
        } else if (value instanceof Long) {
            return new LongLiteral(((Long) value).longValue());
        } else if (value instanceof DatastoreObject) {
            return new LoidLiteral((DatastoreObject) value);
        } else if (value instanceof DatastoreObject[]) {
            return new LoidLiteralArray((DatastoreObject[]) value);
        } else if (value instanceof List && isDatastoreObjectList((List<?>) value)) {
            List<?> list = (List<?>) value;
            return new LoidLiteralArray(list.toArray(new DatastoreObject[list.size()]));
        }
        return new ObjectLiteral(value);
    }

    /**
     * True for a non-empty list of DatastoreObjects only.
     */
    private static boolean isDatastoreObjectList(List<?> list) {
        if (list.isEmpty()) {
            return false;
        }
        for (Object element : list) {
            if (!(element instanceof DatastoreObject)) {
                return false;
            }
        }
        return true;
    }

    public Node getNode() {
        return _node;
    }

    public SubExpression toUpperCase() {
        return unary(TO_UPPER);
    }

    public SubExpression toLowerCase() {
        return unary(TO_LOWER);
    }

    public SubExpression abs() {
        return unary(ABS);
    }

    public SubExpression minus() {
        return unary(MINUS);
    }

    public SubExpression concat(SubExpression rhs) {
        return binary(CONCATENATION, rhs);
    }

    public SubExpression modulo(SubExpression rhs) {
        return binary(MODULO, rhs);
    }

    public SubExpression add(SubExpression rhs) {
        return binary(ADDITION, rhs);
    }

    public SubExpression subtract(SubExpression rhs) {
        return binary(SUBTRACTION, rhs);
    }

    public SubExpression multiply(SubExpression rhs) {
        return binary(MULTIPLICATION, rhs);
    }

    public SubExpression divide(SubExpression rhs) {
        return binary(DIVISION, rhs);
    }

    private SubExpression unary(Operator operator) {
        return new SubExpression(new OperatorNode(operator, _node));
    }

    private SubExpression binary(Operator operator, SubExpression rhs) {
        return new SubExpression(new OperatorNode(_node, operator, rhs._node));
    }

    /**
     * @see com.bralevo.odbms.query.Hintable#setHint(java.lang.String)
     */
    public void setHint(String hint) {
        _node.setHint(hint);
    }

    /**
     * @see com.bralevo.odbms.query.Hintable#getHint()
     */
    public String getHint() {
        return _node.getHint();
    }

    @Override
    public String toString() {
        return _node.toString();
    }
}
