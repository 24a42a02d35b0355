/*
 * JPQL (JPA 2.0) statements to the query tree of com.bralevo.query.ast, built through
 * QueryNodeFactory. Constructs that the tree can hold but the checkers reject (DISTINCT, GROUP BY,
 * joins, subqueries, CASE, aggregates, UPDATE, DELETE, ...) are parsed into their nodes, so that
 * the user gets a "not supported" message rather than a syntax error. Constructs with no node at
 * all (EXISTS, ALL/ANY/SOME, IS EMPTY, TYPE, KEY, VALUE, ENTRY) throw NotSupportedException.
 *
 * Keywords are case-insensitive: the IDENT rule turns a reserved word into its keyword token,
 * except right after a dot, so that e.value or e.size still name fields.
 *
 * Errors are raised, never recovered from: a syntax error or a bad literal ends the parse with an
 * AntlrJpqlParserException.
 */
grammar JpqlGenerated;

options {
    // Syntactic predicates speculate on nested parentheses; remembering their outcome keeps deep
    // nesting linear.
    memoize = true;
}

@header {
package com.bralevo.jpa.jpql.parser.antlr;

import com.bralevo.jpa.core.exceptions.NotSupportedException;
import com.bralevo.query.ast.*;

import java.util.Date;
import java.util.Locale;

import static com.bralevo.query.ast.QueryNodeFactory.*;
}

@lexer::header {
package com.bralevo.jpa.jpql.parser.antlr;

import com.bralevo.query.ast.QueryNodeFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
}

@members {
    private DateParser dateParser;

    public void setDateParser(DateParser dateParser) {
        this.dateParser = dateParser;
    }

    @Override
    protected Object recoverFromMismatchedToken(IntStream input, int ttype, BitSet follow) throws RecognitionException {
        throw new MismatchedTokenException(ttype, input);
    }

    @Override
    public Object recoverFromMismatchedSet(IntStream input, RecognitionException e, BitSet follow) throws RecognitionException {
        throw e;
    }

    /**
     * 'it''s' gives it's.
     */
    private static String string(String quoted) {
        return unquote(quoted).replace("''", "'");
    }

    /**
     * A suffix L, F or D gives long, float or double. Otherwise a point or an exponent gives
     * double, and a whole number gives int, or long when it does not fit.
     */
    private static Literal<?> number(String text) {
        try {
            char suffix = Character.toUpperCase(text.charAt(text.length() - 1));
            String digits = text.substring(0, text.length() - 1);
            switch (suffix) {
                case 'L':
                    return lit(Long.parseLong(digits));
                case 'F':
                    return lit(Float.parseFloat(digits));
                case 'D':
                    return lit(Double.parseDouble(digits));
                default:
                    break;
            }
            if (text.indexOf('.') >= 0 || text.indexOf('e') >= 0 || text.indexOf('E') >= 0) {
                return lit(Double.parseDouble(text));
            }
            long value = Long.parseLong(text);
            if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                return lit((int) value);
            }
            return lit(value);
        } catch (NumberFormatException e) {
            throw new AntlrJpqlParserException("Illegal numeric literal: " + text, e);
        }
    }

    /**
     * {d '...'}, {t '...'} and {ts '...'}, read in the time zone of the date parser.
     */
    private Literal<Date> dateTime(String kind, String quoted) {
        String value = string(quoted);
        String lowerKind = kind.toLowerCase(Locale.ENGLISH);
        if (lowerKind.equals("d")) {
            return lit(dateParser.date(value));
        } else if (lowerKind.equals("t")) {
            return lit(dateParser.time(value));
        } else if (lowerKind.equals("ts")) {
            return lit((Date) dateParser.timestamp(value));
        }
        throw new AntlrJpqlParserException("Unknown date/time literal: {" + kind + " " + quoted + "}");
    }

    private static NotSupportedException notSupported(String construct) {
        return new NotSupportedException(construct + " is not supported");
    }
}

@lexer::members {
    private static final Map<String, Integer> keywords = new HashMap<String, Integer>();

    static {
        int[] types = {
            ABS, ALL, AND, ANY, AS, ASC, AVG, BETWEEN, BOTH, BY, CASE, COALESCE, CONCAT, COUNT,
            CURRENT_DATE, CURRENT_TIME, CURRENT_TIMESTAMP, DELETE, DESC, DISTINCT, ELSE, EMPTY, END,
            ENTRY, ESCAPE, EXISTS, FALSE, FETCH, FROM, GROUP, HAVING, IN, INDEX, INNER, IS, JOIN, KEY,
            LEADING, LEFT, LENGTH, LIKE, LOCATE, LOWER, MAX, MEMBER, MIN, MOD, NEW, NOT, NULL, NULLIF,
            OBJECT, OF, OR, ORDER, OUTER, SELECT, SET, SIZE, SOME, SQRT, SUBSTRING, SUM, THEN, TRAILING,
            TRIM, TRUE, TYPE, UPDATE, UPPER, VALUE, WHEN, WHERE,
        };
        for (int type : types) {
            keywords.put(JpqlGeneratedParser.tokenNames[type], type);
        }
    }

    @Override
    public void reportError(RecognitionException e) {
        throw new AntlrJpqlParserException(getErrorHeader(e) + " " + getErrorMessage(e, getTokenNames()), e);
    }

    private boolean afterDot() {
        int start = state.tokenStartCharIndex;
        return start > 0 && input.substring(start - 1, start - 1).equals(".");
    }
}

@rulecatch {
    catch (RecognitionException re) {
        throw new AntlrJpqlParserException(getErrorHeader(re) + " " + getErrorMessage(re, tokenNames), re);
    }
}

// Statements

ql_statement returns [TopLevelQueryNode node]
    : s=select_statement EOF { $node = $s.node; }
    | u=update_statement EOF { $node = $u.node; }
    | d=delete_statement EOF { $node = $d.node; }
    ;

select_statement returns [QueryRootNode node]
@init {
    Condition where = StaticCondition.TRUE;
    List<GroupByItem> groupBy = new ArrayList<GroupByItem>();
    Condition having = null;
    List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
}
    : s=select_clause f=from_clause
      (w=where_clause { where = $w.node; })?
      (g=groupby_clause { groupBy = $g.items; })?
      (h=having_clause { having = $h.node; })?
      (o=orderby_clause { orderBy = $o.items; })?
      { $node = root($s.spec.select, $s.spec.distinct, $f.vars, where, groupBy, having, orderBy); }
    ;

update_statement returns [UpdateStatement node]
@init {
    String var = "";
    List<UpdateStatement.UpdateItem> items = new ArrayList<UpdateStatement.UpdateItem>();
    Condition where = StaticCondition.TRUE;
}
    : UPDATE e=entity_name (AS? v=IDENT { var = $v.text; })?
      SET u=update_item { items.add($u.item); } (COMMA u=update_item { items.add($u.item); })*
      (w=where_clause { where = $w.node; })?
      { $node = new UpdateStatement(rangeVar($e.name, var), items, where); }
    ;

update_item returns [UpdateStatement.UpdateItem item]
    : p=path_expression EQ
      ( NULL { $item = new UpdateStatement.UpdateItem($p.node, nullLit()); }
      | s=scalar_expression { $item = new UpdateStatement.UpdateItem($p.node, $s.node); }
      )
    ;

delete_statement returns [DeleteStatement node]
@init {
    String var = "";
    Condition where = StaticCondition.TRUE;
}
    : DELETE FROM e=entity_name (AS? v=IDENT { var = $v.text; })?
      (w=where_clause { where = $w.node; })?
      { $node = new DeleteStatement(rangeVar($e.name, var), where); }
    ;

// SELECT

select_clause returns [SelectSpec spec]
@init {
    boolean distinct = false;
    List<Selectable> items = new ArrayList<Selectable>();
}
    : SELECT (DISTINCT { distinct = true; })?
      s=select_expression { items.add($s.node); } (COMMA s=select_expression { items.add($s.node); })*
      { $spec = new SelectSpec(distinct, items); }
    ;

select_expression returns [Selectable node]
    : OBJECT LPAREN v=IDENT RPAREN { $node = fieldPath($v.text); }
    | c=constructor_expression { $node = $c.node; }
    | s=scalar_expression { $node = $s.node; }
    ;

constructor_expression returns [Primary node]
@init {
    List<Primary> args = new ArrayList<Primary>();
}
    : NEW n=entity_name
      LPAREN a=scalar_expression { args.add($a.node); } (COMMA a=scalar_expression { args.add($a.node); })* RPAREN
      { $node = QueryNodeFactory.<Object>unsupportedCtorInvocation($n.name, args); }
    ;

// FROM

from_clause returns [List<FromVariable> vars]
@init {
    $vars = new ArrayList<FromVariable>();
}
    : FROM d=identification_variable_declaration { $vars.addAll($d.vars); }
      ( COMMA
        ( d=identification_variable_declaration { $vars.addAll($d.vars); }
        | c=collection_member_declaration { $vars.add($c.var); }
        )
      )*
    ;

identification_variable_declaration returns [List<FromVariable> vars]
@init {
    $vars = new ArrayList<FromVariable>();
}
    : r=range_variable_declaration { $vars.add($r.var); } (j=join { $vars.add($j.var); })*
    ;

range_variable_declaration returns [RangeVariable var]
    : e=entity_name AS? v=IDENT { $var = rangeVar($e.name, $v.text); }
    ;

collection_member_declaration returns [CollectionVariable var]
    : IN LPAREN p=path_expression RPAREN AS? v=IDENT { $var = collVar($p.node, $v.text); }
    ;

join returns [JoinPathVariable var]
@init {
    JoinType type = JoinType.INNER;
}
    : (LEFT OUTER? { type = JoinType.OUTER; } | INNER)? JOIN
      ( FETCH p=path_expression { $var = joinVar("", $p.node, type); }
      | p=path_expression AS? v=IDENT { $var = joinVar($v.text, $p.node, type); }
      )
    ;

entity_name returns [String name]
    : IDENT (DOT IDENT)* { $name = $text; }
    ;

path_expression returns [FieldPath node]
@init {
    FieldPathBuilder builder = null;
}
    : v=IDENT { builder = pathBuilder($v.text); }
      (DOT f=IDENT { builder.append($f.text); })*
      { $node = builder.build(); }
    ;

// WHERE, GROUP BY, HAVING, ORDER BY

where_clause returns [Condition node]
    : WHERE c=conditional_expression { $node = $c.node; }
    ;

groupby_clause returns [List<GroupByItem> items]
@init {
    $items = new ArrayList<GroupByItem>();
}
    : GROUP BY p=path_expression { $items.add(groupBy($p.node)); }
      (COMMA p=path_expression { $items.add(groupBy($p.node)); })*
    ;

having_clause returns [Condition node]
    : HAVING c=conditional_expression { $node = $c.node; }
    ;

orderby_clause returns [List<OrderByItem> items]
@init {
    $items = new ArrayList<OrderByItem>();
}
    : ORDER BY i=orderby_item { $items.add($i.item); } (COMMA i=orderby_item { $items.add($i.item); })*
    ;

orderby_item returns [OrderByItem item]
@init {
    OrderByDirection direction = OrderByDirection.ASC;
}
    : p=path_expression (ASC | DESC { direction = OrderByDirection.DESC; })?
      { $item = orderBy($p.node, direction); }
    ;

// Subqueries

subquery_expression returns [SubqueryRootNode node]
@init {
    boolean distinct = false;
    Condition where = StaticCondition.TRUE;
    List<GroupByItem> groupBy = new ArrayList<GroupByItem>();
    Condition having = null;
}
    : SELECT (DISTINCT { distinct = true; })? s=scalar_expression f=subquery_from_clause
      (w=where_clause { where = $w.node; })?
      (g=groupby_clause { groupBy = $g.items; })?
      (h=having_clause { having = $h.node; })?
      { $node = QueryNodeFactory.subquery(QueryNodeFactory.<Selectable>list($s.node), distinct, $f.vars, where, groupBy, having); }
    ;

subquery_from_clause returns [List<FromVariable> vars]
@init {
    $vars = new ArrayList<FromVariable>();
}
    : FROM d=subselect_declaration { $vars.addAll($d.vars); }
      (COMMA d=subselect_declaration { $vars.addAll($d.vars); })*
    ;

subselect_declaration returns [List<FromVariable> vars]
@init {
    $vars = new ArrayList<FromVariable>();
}
    : c=collection_member_declaration { $vars.add($c.var); }
    | (IDENT DOT)=> p=path_expression AS? v=IDENT { $vars.add(subqueryVar($v.text, $p.node)); }
      (j=join { $vars.add($j.var); })*
    | r=range_variable_declaration { $vars.add($r.var); } (j=join { $vars.add($j.var); })*
    ;

// Conditions

conditional_expression returns [Condition node]
    : t=conditional_term { $node = $t.node; } (OR t=conditional_term { $node = or($node, $t.node); })*
    ;

conditional_term returns [Condition node]
    : f=conditional_factor { $node = $f.node; } (AND f=conditional_factor { $node = and($node, $f.node); })*
    ;

conditional_factor returns [Condition node]
    : NOT p=conditional_primary { $node = not($p.node); }
    | p=conditional_primary { $node = $p.node; }
    ;

conditional_primary returns [Condition node]
    : (LPAREN conditional_expression RPAREN)=> LPAREN c=conditional_expression RPAREN { $node = $c.node; }
    | s=simple_cond_expression { $node = $s.node; }
    ;

simple_cond_expression returns [Condition node]
@init {
    boolean negated = false;
    Character escape = null;
    ComparisonOperand right = null;
    List<LiteralPrimary> items = new ArrayList<LiteralPrimary>();
}
    : EXISTS LPAREN subquery_expression RPAREN { throw notSupported("EXISTS"); }
    | l=scalar_expression
      ( op=comparison_operator r=comparison_rhs { $node = cmp($l.node, $op.op, $r.node); }
      | (NOT { negated = true; })? BETWEEN lo=scalar_expression AND hi=scalar_expression
        { $node = and(cmp($l.node, ComparisonOperator.GREATER_EQUALS, $lo.node), cmp($l.node, ComparisonOperator.SMALLER_EQUALS, $hi.node)); }
      | (NOT { negated = true; })? LIKE pv=like_pattern_value (ESCAPE e=escape_character { escape = $e.c; })?
        { $node = cmp($l.node, ComparisonOperator.LIKE, like($pv.value, escape)); }
      | (NOT { negated = true; })? IN
        ( (LPAREN SELECT)=> LPAREN q=subquery_expression RPAREN { right = $q.node; }
        | LPAREN i=in_item { items.add($i.node); } (COMMA i=in_item { items.add($i.node); })* RPAREN
          { right = new InLiteralList(items); }
        | p=input_parameter { right = $p.node; }
        )
        { $node = cmp($l.node, ComparisonOperator.IN, right); }
      | IS (NOT { negated = true; })?
        ( NULL { $node = cmp($l.node, ComparisonOperator.EQUALS, nullLit()); }
        | EMPTY { throw notSupported("IS EMPTY"); }
        )
      | (NOT { negated = true; })? MEMBER OF? c=path_expression { $node = cmp($l.node, ComparisonOperator.IN, $c.node); }
      )
      { if (negated) { $node = not($node); } }
    ;

comparison_operator returns [ComparisonOperator op]
    : EQ { $op = ComparisonOperator.EQUALS; }
    | NE { $op = ComparisonOperator.NOT_EQUALS; }
    | GT { $op = ComparisonOperator.GREATER; }
    | GE { $op = ComparisonOperator.GREATER_EQUALS; }
    | LT { $op = ComparisonOperator.SMALLER; }
    | LE { $op = ComparisonOperator.SMALLER_EQUALS; }
    ;

comparison_rhs returns [ComparisonOperand node]
    : n=(ALL | ANY | SOME) LPAREN subquery_expression RPAREN { throw notSupported($n.text.toUpperCase(Locale.ENGLISH)); }
    | s=scalar_expression { $node = $s.node; }
    ;

like_pattern_value returns [LikePatternValue value]
    : s=STRING_LITERAL { $value = likePattern(lit(string($s.text))); }
    | p=input_parameter { $value = likePattern($p.node); }
    ;

escape_character returns [Character c]
    : s=STRING_LITERAL
      {
          String escape = string($s.text);
          if (escape.length() != 1) {
              throw new AntlrJpqlParserException("ESCAPE needs a single character: " + $s.text);
          }
          $c = escape.charAt(0);
      }
    | input_parameter { throw notSupported("ESCAPE with an input parameter"); }
    ;

in_item returns [LiteralPrimary node]
    : MINUS n=NUMERIC_LITERAL { $node = number(ParserUtil.neg($n.text, true)); }
    | l=literal { $node = $l.node; }
    | p=input_parameter { $node = $p.node; }
    ;

// Expressions

scalar_expression returns [Primary node]
    : t=arithmetic_term { $node = $t.node; }
      ( PLUS t=arithmetic_term { $node = addFunction($node, $t.node); }
      | MINUS t=arithmetic_term { $node = subtFunction($node, $t.node); }
      )*
    ;

arithmetic_term returns [Primary node]
    : f=arithmetic_factor { $node = $f.node; }
      ( STAR f=arithmetic_factor { $node = multFunction($node, $f.node); }
      | SLASH f=arithmetic_factor { $node = divFunction($node, $f.node); }
      )*
    ;

arithmetic_factor returns [Primary node]
    : (MINUS NUMERIC_LITERAL)=> MINUS n=NUMERIC_LITERAL { $node = number(ParserUtil.neg($n.text, true)); }
    | MINUS p=arithmetic_primary { $node = minusFunction($p.node); }
    | PLUS p=arithmetic_primary { $node = $p.node; }
    | p=arithmetic_primary { $node = $p.node; }
    ;

arithmetic_primary returns [Primary node]
    : (LPAREN SELECT)=> LPAREN q=subquery_expression RPAREN { $node = $q.node; }
    | LPAREN s=scalar_expression RPAREN { $node = $s.node; }
    | p=path_expression { $node = $p.node; }
    | l=literal { $node = $l.node; }
    | i=input_parameter { $node = $i.node; }
    | f=function_expression { $node = $f.node; }
    | c=case_expression { $node = $c.node; }
    ;

function_expression returns [Primary node]
@init {
    List<Primary> args = new ArrayList<Primary>();
}
    : LOWER LPAREN a=scalar_expression RPAREN { $node = lowerFunction($a.node); }
    | UPPER LPAREN a=scalar_expression RPAREN { $node = upperFunction($a.node); }
    | CONCAT LPAREN a=scalar_expression { args.add($a.node); } (COMMA a=scalar_expression { args.add($a.node); })* RPAREN
      { $node = concatFunction(args); }
    | MOD LPAREN a=scalar_expression COMMA b=scalar_expression RPAREN { $node = modFunction($a.node, $b.node); }
    | ABS LPAREN a=scalar_expression RPAREN { $node = absFunction($a.node); }
    | CURRENT_DATE { $node = currentDate(); }
    | CURRENT_TIME { $node = currentTime(); }
    | CURRENT_TIMESTAMP { $node = currentTimestamp(); }
    | n=(SUBSTRING | LOCATE) LPAREN scalar_expression COMMA scalar_expression (COMMA scalar_expression)? RPAREN
      { $node = unsupportedFunction($n.text); }
    | n=(LENGTH | SQRT | SIZE | INDEX) LPAREN scalar_expression RPAREN
      { $node = unsupportedFunction($n.text); }
    | n=TRIM LPAREN ((trim_specification)=> trim_specification)? scalar_expression RPAREN
      { $node = unsupportedFunction($n.text); }
    | n=(AVG | MAX | MIN | SUM | COUNT) LPAREN DISTINCT? scalar_expression RPAREN
      { $node = unsupportedFunction($n.text); }
    | n=(TYPE | KEY | VALUE | ENTRY) LPAREN (IDENT | input_parameter) RPAREN
      { throw notSupported($n.text.toUpperCase(Locale.ENGLISH)); }
    ;

trim_specification
    : (LEADING | TRAILING | BOTH)? (STRING_LITERAL | input_parameter)? FROM
    ;

case_expression returns [Primary node]
    : CASE
      ( (WHEN conditional_expression THEN scalar_expression)+
      | scalar_expression (WHEN scalar_expression THEN scalar_expression)+
      )
      ELSE scalar_expression END { $node = caseNode(); }
    | COALESCE LPAREN scalar_expression (COMMA scalar_expression)+ RPAREN { $node = caseNode(); }
    | NULLIF LPAREN scalar_expression COMMA scalar_expression RPAREN { $node = caseNode(); }
    ;

literal returns [Literal<?> node]
    : s=STRING_LITERAL { $node = lit(string($s.text)); }
    | n=NUMERIC_LITERAL { $node = number($n.text); }
    | TRUE { $node = lit(true); }
    | FALSE { $node = lit(false); }
    | LCURLY k=IDENT s=STRING_LITERAL RCURLY { $node = dateTime($k.text, $s.text); }
    ;

input_parameter returns [InputParameter node]
    : n=NAMED_PARAMETER { $node = param($n.text.substring(1)); }
    | p=POSITIONAL_PARAMETER { $node = param(Integer.parseInt($p.text.substring(1))); }
    ;

// Lexer

IDENT
    : ID_START ID_PART*
      {
          if (!QueryNodeFactory.isValidIdentifier(getText())) {
              throw new AntlrJpqlParserException("Invalid identifier: " + getText());
          }
          if (!afterDot()) {
              Integer keyword = keywords.get(getText().toUpperCase(Locale.ENGLISH));
              if (keyword != null) {
                  $type = keyword;
              }
          }
      }
    ;

NAMED_PARAMETER
    : ':' ID_START ID_PART*
    ;

POSITIONAL_PARAMETER
    : '?' DIGIT+
    ;

STRING_LITERAL
    : '\'' (~'\'' | '\'\'')* '\''
    ;

NUMERIC_LITERAL
    : (DIGIT+ ('.' DIGIT*)? | '.' DIGIT+) EXPONENT? ('l' | 'L' | 'f' | 'F' | 'd' | 'D')?
    ;

EQ : '=' ;
NE : '<>' ;
GT : '>' ;
GE : '>=' ;
LT : '<' ;
LE : '<=' ;
PLUS : '+' ;
MINUS : '-' ;
STAR : '*' ;
SLASH : '/' ;
COMMA : ',' ;
DOT : '.' ;
LPAREN : '(' ;
RPAREN : ')' ;
LCURLY : '{' ;
RCURLY : '}' ;

WS
    : (' ' | '\t' | '\r' | '\n' | '\f')+ { skip(); }
    ;

// Keyword token types. They match nothing by themselves: IDENT assigns them.
fragment ABS : ; fragment ALL : ; fragment AND : ; fragment ANY : ; fragment AS : ;
fragment ASC : ; fragment AVG : ; fragment BETWEEN : ; fragment BOTH : ; fragment BY : ;
fragment CASE : ; fragment COALESCE : ; fragment CONCAT : ; fragment COUNT : ; fragment CURRENT_DATE : ;
fragment CURRENT_TIME : ; fragment CURRENT_TIMESTAMP : ; fragment DELETE : ; fragment DESC : ; fragment DISTINCT : ;
fragment ELSE : ; fragment EMPTY : ; fragment END : ; fragment ENTRY : ; fragment ESCAPE : ;
fragment EXISTS : ; fragment FALSE : ; fragment FETCH : ; fragment FROM : ; fragment GROUP : ;
fragment HAVING : ; fragment IN : ; fragment INDEX : ; fragment INNER : ; fragment IS : ;
fragment JOIN : ; fragment KEY : ; fragment LEADING : ; fragment LEFT : ; fragment LENGTH : ;
fragment LIKE : ; fragment LOCATE : ; fragment LOWER : ; fragment MAX : ; fragment MEMBER : ;
fragment MIN : ; fragment MOD : ; fragment NEW : ; fragment NOT : ; fragment NULL : ;
fragment NULLIF : ; fragment OBJECT : ; fragment OF : ; fragment OR : ; fragment ORDER : ;
fragment OUTER : ; fragment SELECT : ; fragment SET : ; fragment SIZE : ; fragment SOME : ;
fragment SQRT : ; fragment SUBSTRING : ; fragment SUM : ; fragment THEN : ; fragment TRAILING : ;
fragment TRIM : ; fragment TRUE : ; fragment TYPE : ; fragment UPDATE : ; fragment UPPER : ;
fragment VALUE : ; fragment WHEN : ; fragment WHERE : ;

fragment ID_START
    : 'a'..'z' | 'A'..'Z' | '_' | '$' | '\u0080'..'\ufffe'
    ;

fragment ID_PART
    : ID_START | DIGIT
    ;

fragment DIGIT
    : '0'..'9'
    ;

fragment EXPONENT
    : ('e' | 'E') ('+' | '-')? DIGIT+
    ;
