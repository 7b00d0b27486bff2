/*
 * Translates a parsed SQL WHERE expression into DynamoDB condition-expression text, together with
 * the maps of placeholder names and values that go with it. DynamoSQLExpressionAnalyzer splits the
 * top-level AND chain into conjuncts and translates each one into a small condition tree, using a
 * fresh DynamoCondExprBuilder per conjunct. The builder's part counts let the analyzer recognise
 * simple comparisons, ranges and prefix tests on key attributes and keep them as key conditions;
 * every other conjunct becomes a filter condition. DynamoConditionFormatter, a visitor over the
 * tree, then renders the chosen trees as text and fills the name and value maps. The three public
 * prepare methods combine these steps for selection, partial scan and mutation requests.
 */
package com.renritor.db.dynamodb.exec;

import com.renritor.db.dynamodb.DynamoConstants;
import com.renritor.db.dynamodb.model.DynamoKeyType;
import com.renritor.db.dynamodb.model.DynamoTable;
import com.renritor.db.dynamodb.model.DynamoTableAttribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.schema.Column;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLConstants;
import org.jkiss.dbeaver.model.sql.SQLUtils;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.utils.ImmutableMap;

/**
 * Holds no state of its own; every public entry point builds a fresh analyzer and formatter per
 * call.
 */
public class DynamoSQL {
    /**
     * Double-dispatch visitor over the condition tree: each node's applyImpl calls exactly one of
     * these methods, passing the caller's argument through. In this file it is implemented only by
     * DynamoConditionFormatter, which uses a StringBuilder as both argument and result.
     */
    interface DynamoConditionPartsVisitor <T, R> {
        public R visitOrExpr(DynamoOrExpr expr, T arg);

        public R visitAndExpr(DynamoAndExpr expr, T arg);

        public R visitNotExpr(DynamoNotExpr expr, T arg);

        public R visitCompareExpr(DynamoCompareExpr expr, T arg);

        public R visitInExpr(DynamoInExpr expr, T arg);

        public R visitBetweenExpr(DynamoBetweenExpr expr, T arg);

        public R visitFunctionExpr(DynamoCondFuncExpr expr, T arg);

        public R visitAttrRefOperand(DynamoAttrRefOpnd op, T arg);

        public R visitLiteralValueOperand(DynamoValueOpnd op, T arg);

        public R visitSizeFuncOperand(DynamoSizeFuncOpnd op, T arg);
    }

    /**
     * DynamoDB FilterExpression and KeyConditionExpression structure model.
     */
    abstract static class DynamoCondPart {
        /**
         * Public entry for visiting; each concrete subclass routes to its matching visitor method
         * through applyImpl.
         */
        public <T, R>  R  apply(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return applyImpl(visitor, arg);
        }

        protected abstract <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg);

        @Override
        public String toString()
        {
            // Each call renders with a new formatter, so placeholders in this text always start
            // from #np0 and :v0, and the filled maps are thrown away.
            return getClass().getName() + "[" + apply(new DynamoConditionFormatter(), new StringBuilder()) + "]";
        }
    }

    /**
     * Logical expression part, either in parenthesis, or top level.
     */
    abstract static class DynamoCondExpr extends DynamoCondPart { }

    /**
     * Renders as "NOT " followed by the child; the formatter adds parentheses only when the child
     * is an AND or OR group.
     */
    static class DynamoNotExpr extends DynamoCondExpr {
        public final DynamoCondExpr child;

        public DynamoNotExpr(DynamoCondExpr child) {
            this.child = child;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitNotExpr(this, arg);
        }
    }

    /**
     * Shared base of the n-ary AND and OR nodes; the list is stored as passed in, and the
     * formatter joins the children with the group's separator.
     */
    abstract static class DynamoCondGroupExpr extends DynamoCondExpr {
        public final List<DynamoCondExpr> children;

        protected DynamoCondGroupExpr(List<DynamoCondExpr> exprs) {
            this.children = exprs;
        }
    }

    static class DynamoAndExpr extends DynamoCondGroupExpr {
        protected DynamoAndExpr(List<DynamoCondExpr> exprs) {
            super(exprs);
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitAndExpr(this, arg);
        }
    }

    static class DynamoOrExpr extends DynamoCondGroupExpr {
        protected DynamoOrExpr(List<DynamoCondExpr> exprs) {
            super(exprs);
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitOrExpr(this, arg);
        }
    }

    /**
     * Rendered as "subj BETWEEN from AND to"; the analyzer also builds one of these when it merges
     * two bounds on a sort key.
     */
    static class DynamoBetweenExpr extends DynamoCondExpr {
        public final DynamoCondOpnd subj;
        public final DynamoCondOpnd from;
        public final DynamoCondOpnd to;

        public DynamoBetweenExpr(DynamoCondOpnd subj, DynamoCondOpnd from, DynamoCondOpnd to) {
            this.subj = subj;
            this.from = from;
            this.to = to;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitBetweenExpr(this, arg);
        }
    }

    /**
     * Rendered as the subject, " IN ", then the entries in parentheses separated by commas;
     * entries may be values or attribute references.
     */
    static class DynamoInExpr extends DynamoCondExpr {
        public final DynamoCondOpnd subj;
        public final List<DynamoCondOpnd> entries;

        public DynamoInExpr(DynamoCondOpnd subj, List<DynamoCondOpnd> entries) {
            this.subj = subj;
            this.entries = entries;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitInExpr(this, arg);
        }
    }

    /**
     * Each kind pairs the function name written into the expression with the exact number of SQL
     * arguments that translateFunctionExpr requires for it.
     */
    enum DynamoCondFunctionKind {
        AttributeExists("attribute_exists", 1),
        AttributeNotExists("attribute_not_exists", 1),
        AttributeType("attribute_type", 2),
        BeginsWith("begins_with", 2),
        Contains("contains", 2);

        public final String  name;
        public final int paramsCount;

        DynamoCondFunctionKind(String name, int paramsCount) {
            this.name = name;
            this.paramsCount = paramsCount;
        }
    }

    static class DynamoCondFuncExpr extends DynamoCondExpr {
        /**
         * Keys are lower-cased names, so that together with tryParseName the lookup of SQL
         * function names ignores case.
         */
        private final static Map<String, DynamoCondFunctionKind> funcKindByName =
            Stream.of(DynamoCondFunctionKind.values()).collect(Collectors.toUnmodifiableMap(k -> k.name.toLowerCase(), k -> k));

        public final DynamoCondFunctionKind kind;
        public final List<DynamoCondOpnd> args;

        private DynamoCondFuncExpr(DynamoCondFunctionKind kind, List<DynamoCondOpnd> args)
        {
            this.kind = kind;
            this.args = args;
        }

        /**
         * Returns null for a name that is not a known function; translateFunctionExpr reports that
         * case as unsupported.
         */
        public static DynamoCondFunctionKind tryParseName(String name) {
            return funcKindByName.get(name.toLowerCase());
        }

        public static Set<String> getKnownNames() {
            return funcKindByName.keySet();
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitFunctionExpr(this, arg);
        }

        /**
         * These factories always put the attribute reference first and the second operand after
         * it, which is the argument order the formatter writes out.
         */
        public static DynamoCondFuncExpr makeAttributeExists(DynamoAttrRefOpnd attr) {
            return new DynamoCondFuncExpr(DynamoCondFunctionKind.AttributeExists, List.of(attr));
        }

        public static DynamoCondFuncExpr makeAttributeNotExists(DynamoAttrRefOpnd attr) {
            return new DynamoCondFuncExpr(DynamoCondFunctionKind.AttributeNotExists, List.of(attr));
        }

        public static DynamoCondFuncExpr makeBeginsWith(DynamoAttrRefOpnd attr, DynamoValueOpnd prefix) {
            return new DynamoCondFuncExpr(DynamoCondFunctionKind.BeginsWith, List.of(attr, prefix));
        }

        public static DynamoCondFuncExpr makeContains(DynamoAttrRefOpnd attr, DynamoCondOpnd attrValuePart) {
            return new DynamoCondFuncExpr(DynamoCondFunctionKind.Contains, List.of(attr, attrValuePart));
        }

        public static DynamoCondFuncExpr makeAttributeType(DynamoAttrRefOpnd attrRef, DynamoValueOpnd typeNameStr) {
            return new DynamoCondFuncExpr(DynamoCondFunctionKind.AttributeType, List.of(attrRef, typeNameStr));
        }
    }

    /**
     * isStrictComparison is false only for >= and <=; tryAnalyzeRangeCheckPart accepts only those
     * two when it merges two bounds into a BETWEEN.
     */
    enum DynamoCompareOperator {
        Equal("=", true),
        NotEqual("<>", true),
        Greater(">", true),
        Less("<", true),
        GreaterOrEqual(">=", false),
        LessOrEqual("<=", false);

        public final String symbol;
        public final boolean isStrictComparison;

        DynamoCompareOperator(String symbol, boolean isStrictComparison) {
            this.symbol = symbol;
            this.isStrictComparison = isStrictComparison;
        }
    }

    /**
     * Either side may be an attribute, a literal or a size() operand; the key-condition shape
     * check needs exactly one attribute and one literal.
     */
    static class DynamoCompareExpr extends DynamoCondExpr {
        public final DynamoCompareOperator operator;
        public final DynamoCondOpnd left, right;

        public DynamoCompareExpr(DynamoCompareOperator operator, DynamoCondOpnd left, DynamoCondOpnd right) {
            this.operator = operator;
            this.left = left;
            this.right = right;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitCompareExpr(this, arg);
        }
    }

    /**
     * Leaf element of a filter conditions expression tree, an operand of some comparison operator or a function.
     */
    abstract static class DynamoCondOpnd extends DynamoCondPart { }

    /**
     * The name may hold dots; the formatter splits it into parts and gives each part its own
     * placeholder.
     */
    static class DynamoAttrRefOpnd extends DynamoCondOpnd {
        public final String name;

        public DynamoAttrRefOpnd(String name) {
            this.name = name;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitAttrRefOperand(this, arg);
        }
    }

    /**
     * preferredKeyName only makes the value placeholder easier to read and may be null, which
     * gives a plain ":vN" key.
     */
    static class DynamoValueOpnd extends DynamoCondOpnd {
        /**
         * The formatter compares values against this constant by equality, so every null literal
         * is written as the single key ":null".
         */
        public static final AttributeValue NULL_VALUE =  AttributeValue.builder().nul(true).build();

        /**
         * The only strings accepted as the second argument of attribute_type; the match is
         * case-sensitive.
         */
        public static final Set<String> KNOWN_TYPE_SIGNATURES =  Set.of("S", "SS", "N", "NS", "B", "BS",
            "BOOL", "NULL", "L", "M");

        public final String preferredKeyName;
        public final AttributeValue value;

        public DynamoValueOpnd(String preferredKeyName, AttributeValue value) {
            this.preferredKeyName = preferredKeyName;
            this.value = value;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitLiteralValueOperand(this, arg);
        }
    }

    /**
     * Rendered as size(attribute); translateOperand creates it for an SQL size() call.
     */
    static class DynamoSizeFuncOpnd extends DynamoCondOpnd {
        public final DynamoAttrRefOpnd attribute;

        public DynamoSizeFuncOpnd(DynamoAttrRefOpnd attribute) {
            this.attribute = attribute;
        }

        @Override
        protected <T, R> R applyImpl(DynamoConditionPartsVisitor<T, R> visitor, T arg) {
            return visitor.visitSizeFuncOperand(this, arg);
        }
    }

    /**
     * Produces DynamoDB filter or key condition expressions as text with attributes and values maps, suitable
     * for a request object property setters.
     */
    static class DynamoConditionFormatter implements DynamoConditionPartsVisitor<StringBuilder, StringBuilder> {
        /**
         * Placeholder to real name part, which becomes the request's expression attribute names.
         */
        private final Map<String, String> attributeNameParts;
        /**
         * Value placeholder to attribute value, which becomes the request's expression attribute
         * values.
         */
        private final Map<String, AttributeValue> expressionValues;
        /**
         * Reverse of attributeNameParts, so a name part that appears more than once reuses its
         * first placeholder.
         */
        private final Map<String, String> attributeNamePartKeys;

        private DynamoConditionFormatter()
        {
            this.attributeNameParts = new HashMap<>();
            this.expressionValues = new HashMap<>();
            this.attributeNamePartKeys = new HashMap<>();
        }

        public Map<String, String> getAttributeNamesMap() {
            return attributeNameParts;
        }

        public Map<String, AttributeValue> getExpressionValuesMap() {
            return expressionValues;
        }

        /**
         * Each call adds to the shared maps and never clears them, so formatting order decides
         * placeholder numbering.
         */
        public String format(DynamoCondExpr condition) {
            return condition.apply(this, new StringBuilder()).toString();
        }

        /**
         * Adds parentheses around an AND group placed inside an OR group, or the reverse, and
         * around any group under NOT. Example: AND[a, OR[b, c]] renders as "a AND (b OR c)".
         * Without them the text would read differently under AND/OR precedence, and "NOT a AND b"
         * would bind NOT to a alone. Same-kind nesting and non-group children are written without
         * parentheses.
         */
        private StringBuilder visit(DynamoCondPart parent, DynamoCondPart node, StringBuilder sb) {
            final boolean needsWrapping =
                ((parent instanceof DynamoCondGroupExpr) && (node instanceof DynamoCondGroupExpr) && (parent.getClass() != node.getClass()))
                    || ((parent instanceof DynamoNotExpr) && (node instanceof DynamoCondGroupExpr));

            if (needsWrapping) {
                sb.append("(");
            }
            node.apply(this, sb);
            if (needsWrapping) {
                sb.append(")");
            }
            return sb;
        }

        /**
         * An empty group appends nothing, so an AND with no children formats to an empty string;
         * this is how a missing filter turns into "".
         */
        private StringBuilder visitGroup(DynamoCondGroupExpr group, StringBuilder sb, String separator) {
            Iterator<DynamoCondExpr> it = group.children.iterator();
            if (it.hasNext()) {
                visit(group, it.next(), sb);
                while (it.hasNext()) {
                    sb.append(separator);
                    visit(group, it.next(), sb);
                }
            }
            return sb;
        }

        /**
         * The parentheses are always written, even for an empty operand list.
         */
        private StringBuilder visitOperandsList(DynamoCondPart expr, List<DynamoCondOpnd> items, StringBuilder arg) {
            arg.append("(");
            Iterator<DynamoCondOpnd> it = items.iterator();
            if (it.hasNext()) {
                visit(expr, it.next(), arg);
                while (it.hasNext()) {
                    arg.append(", ");
                    visit(expr, it.next(), arg);
                }
            }
            arg.append(")");
            return arg;
        }

        @Override
        public StringBuilder visitOrExpr(DynamoOrExpr orExpr, StringBuilder arg) {
            return visitGroup(orExpr, arg, " OR ");
        }

        @Override
        public StringBuilder visitAndExpr(DynamoAndExpr andExpr, StringBuilder arg) {
            return visitGroup(andExpr, arg, " AND ");
        }

        @Override
        public StringBuilder visitNotExpr(DynamoNotExpr notExpr, StringBuilder arg) {
            // "NOT " goes in front first; visit then decides whether the child needs parentheses.
            return visit(notExpr, notExpr.child, arg.append("NOT "));
        }

        @Override
        public StringBuilder visitCompareExpr(DynamoCompareExpr compareExpr, StringBuilder arg) {
            visit(compareExpr, compareExpr.left, arg);
            arg.append(" ").append(compareExpr.operator.symbol).append(" ");
            visit(compareExpr, compareExpr.right, arg);
            return arg;
        }

        @Override
        public StringBuilder visitInExpr(DynamoInExpr inExpr, StringBuilder arg) {
            // The subject is written before " IN ", then the parenthesised entry list.
            visit(inExpr, inExpr.subj, arg).append(" IN ");
            return visitOperandsList(inExpr, inExpr.entries, arg);
        }

        @Override
        public StringBuilder visitBetweenExpr(DynamoBetweenExpr betweenExpr, StringBuilder arg) {
            visit(betweenExpr, betweenExpr.subj, arg);
            arg.append(" BETWEEN ");
            visit(betweenExpr, betweenExpr.from, arg);
            arg.append(" AND ");
            visit(betweenExpr, betweenExpr.to, arg);
            return arg;
        }

        @Override
        public StringBuilder visitFunctionExpr(DynamoCondFuncExpr funcExpr, StringBuilder arg) {
            // Produces text such as begins_with(#np0_x, :v0_x_beginsWith1), with the placeholders
            // made by the operand visitors.
            arg.append(funcExpr.kind.name);
            return visitOperandsList(funcExpr, funcExpr.args, arg);
        }

        @Override
        public StringBuilder visitAttrRefOperand(DynamoAttrRefOpnd op, StringBuilder arg) {
            // Splits a dotted attribute path into its parts through SQLUtils, so each nested level
            // is mapped on its own.
            String[] nameParts = SQLUtils.splitFullIdentifier(
                op.name, ".", SQLConstants.DOUBLE_QUOTE_STRINGS, false);

            for (int i = 0; i < nameParts.length; i++) {
                String namePart = nameParts[i];
                String namePartKey = attributeNamePartKeys.get(namePart);
                if (namePartKey == null) {
                    // The number comes from the current map size, which only grows, so each new
                    // part gets a distinct key. Example: for "a.b" with empty maps, "a" gets #np0_
                    // followed by its escaped form and "b" gets #np1_ followed by its own, and the
                    // text is joined with a dot.
                    namePartKey = "#np" + attributeNameParts.size() + "_" + CommonUtils.escapeIdentifier(namePart);
                    attributeNamePartKeys.put(namePart, namePartKey);
                    attributeNameParts.put(namePartKey, namePart);
                }
                if (i > 0) {
                    arg.append(".");
                }
                arg.append(namePartKey);
            }
            return arg;
        }

        @Override
        public StringBuilder visitLiteralValueOperand(DynamoValueOpnd valueOpnd, StringBuilder arg) {
            String refKeyValue;
            // All null literals share one ":null" entry; putting it again only stores the same
            // value.
            if (DynamoValueOpnd.NULL_VALUE.equals(valueOpnd.value)) {
                refKeyValue = ":null";
            } else {
                // Numbered from the current number of stored values and suffixed with the escaped
                // preferred name when one is given. Example: the first value with preferred name
                // "id_like1" gets ":v0_" followed by that escaped name.
                refKeyValue = ":v" + expressionValues.size();
                if (CommonUtils.isNotEmpty(valueOpnd.preferredKeyName)) {
                    refKeyValue += "_" + CommonUtils.escapeIdentifier(valueOpnd.preferredKeyName);
                }
                // Stops a new value from silently replacing an earlier one under the same
                // placeholder.
                if (expressionValues.containsKey(refKeyValue)) {
                    throw new IllegalStateException("Duplicate value key");
                }
            }
            expressionValues.put(refKeyValue, valueOpnd.value);
            return arg.append(refKeyValue);
        }

        @Override
        public StringBuilder visitSizeFuncOperand(DynamoSizeFuncOpnd sizeFunc, StringBuilder arg) {
            arg.append("size");
            // The single attribute goes through the same list renderer as the function arguments,
            // giving size(#npN_...).
            return visitOperandsList(sizeFunc, List.of(sizeFunc.attribute), arg);
        }
    }

    /**
     * Helper class for parsed expression conditions translation while traversing JSQLParser parsed expression tree.
     */
    static class DynamoCondExprBuilder {
        /**
         * Supplies the numeric suffix for preferred value names; it is pre-incremented, so the
         * first id handed out is 1.
         */
        private int exprIdCount;
        /**
         * Counts operands as well as expressions, so "id = 5" counts three parts.
         */
        private int totalPartsCount;
        private int valuePartsCount;
        private DynamoAttrRefOpnd lastAttrRefOpnd;
        private DynamoValueOpnd lastValueOpnd;
        private DynamoCompareExpr lastCompareExpr;
        private DynamoBetweenExpr lastBetweenExpr;
        private DynamoCondFuncExpr lastFunctionExpr;

        /**
         * Every attribute name referenced in the conjunct, including those inside functions and
         * size(); the analyzer gets this live set and trims it in place to key names.
         */
        private Set<String> referencedAttributeNames;

        public DynamoCondExprBuilder()
        {
            this.exprIdCount = 0;
            this.totalPartsCount = 0;
            this.valuePartsCount = 0;
            this.lastAttrRefOpnd = null;
            this.lastValueOpnd = null;
            this.lastCompareExpr = null;
            this.lastBetweenExpr = null;
            this.referencedAttributeNames = new HashSet<>();
        }

        public int nextExprId() {
            return ++exprIdCount;
        }

        public int getPartsCount() {
            return totalPartsCount;
        }

        public DynamoAttrRefOpnd getLastAttrRefOpnd() {
            return lastAttrRefOpnd;
        }

        public DynamoValueOpnd getLastValueOpnd() {
            return lastValueOpnd;
        }

        public DynamoCompareExpr getLastCompareExpr() {
            return lastCompareExpr;
        }

        public Set<String> getReferencedAttributeNames() {
            return referencedAttributeNames;
        }

        /**
         * Matches exactly an attribute, one literal and a comparison: "id = 5" and "5 = id" each
         * build three parts. "a = b" also has three parts but no literal, so it fails. LIKE 'abc'
         * with no wildcards also matches, because it is translated into an equality.
         */
        public boolean seemsAttributeComparisonWasBuild() {
            return (totalPartsCount == 3) && (lastAttrRefOpnd != null) && (lastValueOpnd != null) &&
                (lastCompareExpr != null);
        }

        /**
         * Matches an attribute BETWEEN two literals: the attribute, two values and the BETWEEN
         * node make four parts. NOT BETWEEN adds a fifth part and so is not treated as a range.
         */
        public boolean seemsAttributeRangeCheckWasBuild() {
            return (totalPartsCount == 4) && (valuePartsCount == 2) && (lastAttrRefOpnd != null) && (lastBetweenExpr != null);
        }

        /**
         * Matches begins_with(attr, 'x') and LIKE 'x%', which both build an attribute, a literal
         * and a BeginsWith node, three parts in all. NOT LIKE adds a fourth part and does not
         * match.
         */
        public boolean seemsAttributePrefixCheckWasBuild() {
            return (totalPartsCount == 3) && (lastAttrRefOpnd != null) && (lastValueOpnd != null) && (lastFunctionExpr != null)
                && (lastFunctionExpr.kind == DynamoCondFunctionKind.BeginsWith);
        }

        /**
         * Every factory method below goes through this method.
         */
        private <T extends DynamoCondPart> T registerPart(T part) {
            // Each factory call adds exactly one here, which is what the shape checks count.
            totalPartsCount++;
            return part;
        }

        public DynamoOrExpr makeOr(List<DynamoCondExpr> exprs) {
            return registerPart(new DynamoOrExpr(exprs));
        }

        public DynamoAndExpr makeAnd(List<DynamoCondExpr> exprs) {
            return registerPart(new DynamoAndExpr(exprs));
        }

        public DynamoNotExpr makeNot(DynamoCondExpr child) {
            return registerPart(new DynamoNotExpr(child));
        }

        public DynamoCompareExpr makeCompare(DynamoCompareOperator operator, DynamoCondOpnd left, DynamoCondOpnd right) {
            // The assignment inside the call records this node as the most recent comparison
            // before it is counted.
            return registerPart(lastCompareExpr = new DynamoCompareExpr(operator, left, right));
        }

        public DynamoInExpr makeIn(DynamoCondOpnd subj, List<DynamoCondOpnd> entries) {
            return registerPart(new DynamoInExpr(subj, entries));
        }

        public DynamoBetweenExpr makeBetween(DynamoCondOpnd subj, DynamoCondOpnd from, DynamoCondOpnd to) {
            // Also used by tryInferRangeCheck, so a merged range updates lastBetweenExpr as well.
            return registerPart(lastBetweenExpr = new DynamoBetweenExpr(subj, from, to));
        }

        public DynamoCondFuncExpr makeAttributeExists(DynamoAttrRefOpnd attr) {
            return registerPart(lastFunctionExpr = DynamoCondFuncExpr.makeAttributeExists(attr));
        }

        public DynamoCondFuncExpr makeAttributeNotExists(DynamoAttrRefOpnd attr) {
            return registerPart(lastFunctionExpr = DynamoCondFuncExpr.makeAttributeNotExists(attr));
        }

        public DynamoCondFuncExpr makeContains(DynamoAttrRefOpnd attr, DynamoCondOpnd part) {
            return registerPart(lastFunctionExpr = DynamoCondFuncExpr.makeContains(attr, part));
        }

        public DynamoCondFuncExpr makeBeginsWith(DynamoAttrRefOpnd attr, DynamoValueOpnd part) {
            return registerPart(lastFunctionExpr = DynamoCondFuncExpr.makeBeginsWith(attr, part));
        }

        public DynamoCondFuncExpr makeAttributeType(DynamoAttrRefOpnd attrRef, DynamoValueOpnd typeNameStr) {
            return registerPart(lastFunctionExpr = DynamoCondFuncExpr.makeAttributeType(attrRef, typeNameStr));
        }

        public DynamoAttrRefOpnd makeAttributeRef(String name) {
            // Recorded before the part is counted, so the analyzer can later tell whether a
            // rejected conjunct touched a key attribute.
            referencedAttributeNames.add(name);
            return registerPart(lastAttrRefOpnd = new DynamoAttrRefOpnd(name));
        }

        public DynamoValueOpnd makeNullValue() {
            // Uses the shared NULL_VALUE constant so the formatter recognises it and writes
            // ":null".
            return makeLiteralValue(DynamoValueOpnd.NULL_VALUE);
        }

        public DynamoValueOpnd makeLiteralValue(AttributeValue value) {
            return makeLiteralValue(null, value);
        }

        public DynamoValueOpnd makeLiteralValue(String preferredName, AttributeValue value) {
            // Only literal values, null included, are counted here; the range shape needs exactly
            // two of them.
            valuePartsCount++;
            return registerPart(lastValueOpnd = new DynamoValueOpnd(preferredName, value));
        }

        public DynamoSizeFuncOpnd makeSize(DynamoAttrRefOpnd attr) {
            return registerPart(new DynamoSizeFuncOpnd(attr));
        }
    }

    /**
     * JSQLParser parsed expression tree analyzer to extract and translate conditions applied on hash or range key attributes
     * and build an appropriate KeyConditionExpression statement while other filtering conditions are left to combined
     * into FilterExpression statement.
     */
    static class DynamoSQLExpressionAnalyzer
    {
        /**
         * Looked up by the expression's exact runtime class in translateBinaryExpr; any binary
         * expression whose class is not in this table is rejected as unsupported.
         */
        private final static Map<Class<?>, DynamoCompareOperator> compareOperatorByExprClass =
            ImmutableMap.<Class<?>, DynamoCompareOperator>builder()
                .put(EqualsTo.class, DynamoCompareOperator.Equal)
                .put(NotEqualsTo.class, DynamoCompareOperator.NotEqual)
                .put(GreaterThan.class, DynamoCompareOperator.Greater)
                .put(GreaterThanEquals.class, DynamoCompareOperator.GreaterOrEqual)
                .put(MinorThan.class, DynamoCompareOperator.Less)
                .put(MinorThanEquals.class, DynamoCompareOperator.LessOrEqual)
                .build();

        /**
         * Table attributes by name; only attributes found here can become key conditions.
         */
        private final Map<String, DynamoTableAttribute> tableAttrByName;
        /**
         * Every attribute with any key type, partition or sort; a complete item key needs an
         * equality on each one.
         */
        private final Set<String> tableAllKeyAttrNames;
        /**
         * Partition key attributes; a key condition can be composed only if each of them has an
         * equality value.
         */
        private final Set<String> tablePartitionKeyNames;
        /**
         * At most one key condition per key attribute name. A second bound on a sort key either
         * replaces the entry with a merged BETWEEN or marks the key conditions as bad.
         */
        private final Map<String, DynamoCondExpr> keyConditions;
        /**
         * The literal from the first equality on each key attribute, used as the item key for
         * scans and mutations.
         */
        private final Map<String, AttributeValue> itemKeyValues;
        /**
         * Conjuncts that are not key conditions, in the order they appear in the WHERE clause.
         */
        private final List<DynamoCondExpr> otherConditions;
        /**
         * Set when a key attribute appears in a conjunct that cannot serve as a key condition;
         * this blocks building a key expression for selection.
         */
        private boolean badKeyConditionsPresented;
        /**
         * Set when a second equality names a key attribute that already has a value.
         */
        private boolean excessiveKeyValuesPresented;

        public DynamoSQLExpressionAnalyzer(DynamoTable table) throws DBCException {
            this.tableAttrByName = new HashMap<>();
            this.tableAllKeyAttrNames = new HashSet<>();
            this.tablePartitionKeyNames = new HashSet<>();
            // Reads the table's attributes with a VoidProgressMonitor, so no progress is reported;
            // failures come out of the constructor as DBCException.
            for (DynamoTableAttribute attr: table.getAttributes(new VoidProgressMonitor())) {
                tableAttrByName.put(attr.getName(), attr);
                if (attr.getKeyType() != null) {
                    tableAllKeyAttrNames.add(attr.getName());
                }
                if (attr.getKeyType() == DynamoKeyType.PARTITION) {
                    tablePartitionKeyNames.add(attr.getName());
                }
            }
            this.keyConditions = new HashMap<>();
            this.itemKeyValues = new HashMap<>();
            this.otherConditions = new ArrayList<>();
            this.badKeyConditionsPresented = false;
            this.excessiveKeyValuesPresented = false;
        }

        /**
         * Needs no bad key conditions, at least one key condition and an equality for every
         * partition key. Example: for partition key id and sort key ts, "id = 1 AND ts > 5"
         * qualifies, while "ts > 5" alone does not because id has no value. With no partition
         * keys, the containsAll check passes trivially.
         */
        public boolean hasComposableKeyCondition() {
            return !badKeyConditionsPresented && (keyConditions.size() > 0)
                && itemKeyValues.keySet().containsAll(tablePartitionKeyNames);
        }

        public boolean hasCompleteItemKey() {
            // True when every key attribute has an equality value; for a table with no key
            // attributes this is trivially true.
            return itemKeyValues.keySet().containsAll(tableAllKeyAttrNames);
        }

        public boolean hasExcessiveMutationKeyValues() {
            return excessiveKeyValuesPresented;
        }

        public boolean hasExcessiveMutationKeyConditions() {
            // An equality on a key attribute adds both a key condition and an item key value, so
            // more key conditions than values means some key attribute has a non-equality test.
            // Example: "id = 1 AND ts >= 5" gives two conditions but one value.
            return (keyConditions.size() > itemKeyValues.size());
        }

        public void analyze(Expression expr) throws DBCException{
            // Results build up in this analyzer's fields; callers read them afterwards through the
            // has* and combine* methods.
            traverseTopLevelConjunction(expr);
        }

        public DynamoCondExpr combineKeyConditions() {
            // The children follow HashMap iteration order over keyConditions, not the order of the
            // SQL text.
            return new DynamoAndExpr(List.copyOf(keyConditions.values()));
        }

        public DynamoCondExpr combineOtherConditions() {
            // Wraps the live list without copying it; with no other conditions this formats to an
            // empty string.
            return new DynamoAndExpr(otherConditions);
        }

        public DynamoCondExpr combineAllConditions() {
            // Key conditions come first, followed by the other conditions, all joined under one
            // AND.
            ArrayList<DynamoCondExpr> exprs = new ArrayList<>(keyConditions.size() + otherConditions.size());
            exprs.addAll(keyConditions.values());
            exprs.addAll(otherConditions);
            return new DynamoAndExpr(exprs);
        }

        public Map<String, AttributeValue> getItemKeyValues() {
            return itemKeyValues;
        }

        /**
         * Flattens the top-level AND chain and any grouping parentheses, so "id = 1 AND (ts > 5
         * AND x = 2)" yields three conjuncts. Anything else, including a top-level OR, is
         * translated as one conjunct; an OR always has more than three parts, so it can never
         * become a key condition.
         */
        private void traverseTopLevelConjunction(Expression expr) throws DBCException {
            if (expr instanceof AndExpression) {
                traverseTopLevelConjunction(((AndExpression)expr).getLeftExpression());
                traverseTopLevelConjunction(((AndExpression)expr).getRightExpression());
            } else if ((expr instanceof ParenthesedExpressionList<?>) && (((ParenthesedExpressionList<?>)expr).size() == 1)){
                // Only a one-element parenthesised list counts as grouping; longer lists go to
                // translateExpression, which rejects them.
                traverseTopLevelConjunction(((ParenthesedExpressionList<?>) expr).get(0));
            } else if (expr instanceof Parenthesis) {
                traverseTopLevelConjunction(((Parenthesis) expr).getExpression());
            }
            else {
                // A fresh builder per conjunct keeps the part counts and recent-node references
                // limited to this conjunct, which the shape checks depend on.
                DynamoCondExprBuilder condBuilder = new DynamoCondExprBuilder();
                DynamoCondExpr condExpr = translateExpression(condBuilder, expr);
                if (!tryRegisterKeyCondition(condBuilder, condExpr)) {
                    Set<String> attrNames = condBuilder.getReferencedAttributeNames();
                    // Trims the builder's own set in place, which is harmless because the builder
                    // is discarded after this conjunct. Example: "id = 1 OR x = 2" references the
                    // key id, so it marks the key conditions as bad and selection falls back to a
                    // full filter.
                    attrNames.retainAll(tableAllKeyAttrNames);
                    if (!attrNames.isEmpty()) {
                        badKeyConditionsPresented = true;
                    }
                    otherConditions.add(condExpr);
                }
            }
        }

        /**
         * Returns true only when the conjunct has been stored in keyConditions, either as given or
         * merged into a BETWEEN; on false the caller adds it to otherConditions. The method may
         * also record an item key value or set one of the flags.
         */
        private boolean tryRegisterKeyCondition(DynamoCondExprBuilder condBuilder, DynamoCondExpr condExpr) {
            boolean isComparison = condBuilder.seemsAttributeComparisonWasBuild();
            boolean isRangeCheck = condBuilder.seemsAttributeRangeCheckWasBuild();
            boolean isPrefixCheck = condBuilder.seemsAttributePrefixCheckWasBuild();
            if (!isComparison && !isRangeCheck && !isPrefixCheck) {
                return false;
            }
            // For each of the three accepted shapes the most recent attribute reference is the
            // only one in the conjunct.
            DynamoAttrRefOpnd attrRef = condBuilder.getLastAttrRefOpnd();
            DynamoTableAttribute attrInfo = tableAttrByName.get(attrRef.name);
            // An attribute missing from the table schema is left to the filter expression.
            if (attrInfo == null) {
                return false;
            }

            String attrName = attrInfo.getName();
            // An equality can only come from the comparison shape; BETWEEN and prefix shapes never
            // count as equality.
            boolean isEqualityComparison = isComparison && (condBuilder.getLastCompareExpr().operator == DynamoCompareOperator.Equal);
            boolean isKeyTest = (attrInfo.getKeyType() != null);

            // A partition key is usable only with "=".
            boolean isValidPartitionKeyTest = (attrInfo.getKeyType() == DynamoKeyType.PARTITION) && isEqualityComparison;
            // A sort key also accepts a prefix test, a BETWEEN with two literals, or any
            // comparison except "<>".
            boolean isValidSortKeyTest = (attrInfo.getKeyType() == DynamoKeyType.SORT) &&
                (isPrefixCheck || isRangeCheck || (isComparison && (condBuilder.getLastCompareExpr().operator != DynamoCompareOperator.NotEqual)));

            // Done before the key-condition check, so an equality records the item key value even
            // if it is later rejected as a duplicate key condition. Example: in "id = 1 AND id =
            // 2", the second equality sets the excessive flag and is then marked bad.
            if (isKeyTest && isEqualityComparison) {
                if (itemKeyValues.containsKey(attrName)) {
                    excessiveKeyValuesPresented = true;
                } else {
                    itemKeyValues.put(attrName, condBuilder.getLastValueOpnd().value);
                }
            }
            if (isValidPartitionKeyTest || isValidSortKeyTest) {
                DynamoCondExpr existingCond = keyConditions.get(attrName);
                if (existingCond == null) {
                    keyConditions.put(attrName, condExpr);
                    return true;
                } else if (isValidSortKeyTest && isComparison && (existingCond instanceof  DynamoCompareExpr)) {
                    DynamoBetweenExpr newExpr = tryInferRangeCheck(
                        condBuilder, attrRef, (DynamoCompareExpr)existingCond, condBuilder.getLastCompareExpr());
                    if (newExpr != null) {
                        keyConditions.put(attrName, newExpr);
                        return true;
                    } else {
                        badKeyConditionsPresented = true;
                    }
                } else {
                    badKeyConditionsPresented = true;
                }
            } else if (isKeyTest) {
                // A key attribute in an unusable shape, such as "id > 5" on a partition key or "ts
                // <> 3" on a sort key, marks the key conditions as bad.
                badKeyConditionsPresented = true;
            }
            return false;
        }

        private DynamoBetweenExpr tryInferRangeCheck(
            DynamoCondExprBuilder condBuilder, DynamoAttrRefOpnd subject, DynamoCompareExpr existing,
            DynamoCompareExpr added
            ) {
            // Both parts must be non-strict numeric bounds pointing in opposite directions; two
            // lower bounds or two upper bounds give null.
            CompareExprInfo x = tryAnalyzeRangeCheckPart(existing), y = tryAnalyzeRangeCheckPart(added);
            if ((x != null) && (y != null) && (x.isFrom != y.isFrom)) {
                // Example: the stored "ts >= 10" and the new "ts <= 20" give x as a lower bound of
                // 10 and y as an upper bound of 20. fromX is true and fromY is false, so the
                // result is ts BETWEEN 10 AND 20. For "ts >= 30 AND ts <= 20", or for equal bounds
                // of 5 and 5, both flags are false and null is returned.
                boolean fromX = x.isFrom && (x.rawValue < y.rawValue);
                boolean fromY = y.isFrom && (y.rawValue < x.rawValue);
                if (fromX == fromY) {
                    return null;
                }
                // Uses the current conjunct's builder, so the names read like
                // "ts_keyBetween1_from" and "ts_keyBetween1_to" once the suffixes are added.
                String preferredValueKeyName = tryMakePreferredValueKeyName(condBuilder, subject, "keyBetween");
                return condBuilder.makeBetween(
                    subject,
                    condBuilder.makeLiteralValue(preferredValueKeyName + "_from", fromX ? x.value : y.value),
                    condBuilder.makeLiteralValue(preferredValueKeyName + "_to", fromX ? y.value : x.value)
                );
            } else {
                return null;
            }
        }

        private CompareExprInfo tryAnalyzeRangeCheckPart(DynamoCompareExpr expr) {
            // The caller passes only comparisons from the comparison shape, which have exactly one
            // literal side; this line works out which side holds it.
            boolean valueOnTheRight = (expr.right instanceof DynamoValueOpnd);
            DynamoValueOpnd valueExpr = (DynamoValueOpnd) (valueOnTheRight ? expr.right : expr.left);
            // Only numeric literals (an empty n() means the value is not a number) and only >= or
            // <= are usable as range bounds.
            if (!CommonUtils.isEmpty(valueExpr.value.n()) && !expr.operator.isStrictComparison) {
                // The condition is a lower bound when it reads "attr >= v" or "v <= attr"; the
                // mirrored forms are upper bounds.
                boolean isFrom = (valueOnTheRight && (expr.operator == DynamoCompareOperator.GreaterOrEqual))
                    || (!valueOnTheRight && (expr.operator == DynamoCompareOperator.LessOrEqual));
                try {
                    // Parsing a number that is not valid returns null, so no merge happens and the
                    // caller marks the key conditions as bad.
                    double rawValue = Double.parseDouble(valueExpr.value.n());
                    return new CompareExprInfo(valueExpr.value, rawValue, isFrom);
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
            return null;
        }

        /**
         * Keeps the original AttributeValue so the BETWEEN reuses the literal's exact number text;
         * rawValue is used only to order the two bounds.
         */
        private static class CompareExprInfo
        {
            public final AttributeValue value;
            public final Double rawValue;
            public final boolean isFrom;

            public CompareExprInfo(AttributeValue value, Double rawValue, boolean isFrom)
            {
                this.value = value;
                this.rawValue = rawValue;
                this.isFrom = isFrom;
            }
        }

        /**
         * Recursively translates one conjunct with a single builder, so every nested node adds to
         * the same part counts. The LIKE branch comes before the generic BinaryExpression branch,
         * because translateBinaryExpr accepts only the classes in its operator table. Any
         * expression not listed throws DBCException.
         */
        private DynamoCondExpr translateExpression(DynamoCondExprBuilder condBuilder, Expression expr) throws DBCException {
            DynamoCondExpr result;
            if (expr instanceof AndExpression) {
                result = condBuilder.makeAnd(List.of(
                    translateExpression(condBuilder, ((AndExpression)expr).getLeftExpression()),
                    translateExpression(condBuilder, ((AndExpression)expr).getRightExpression())
                ));
            } else if (expr instanceof OrExpression) {
                result = condBuilder.makeOr(List.of(
                    translateExpression(condBuilder, ((OrExpression)expr).getLeftExpression()),
                    translateExpression(condBuilder, ((OrExpression)expr).getRightExpression())
                ));
            } else if (expr instanceof NotExpression) {
                result = condBuilder.makeNot(translateExpression(condBuilder, ((NotExpression)expr).getExpression()));
            } else if (expr instanceof InExpression) {
                result = translateInTestExpr(condBuilder, (InExpression)expr);
            } else if (expr instanceof LikeExpression) {
                result = translateLikeExpr(condBuilder, (LikeExpression)expr);
            } else if (expr instanceof BinaryExpression) {
                result = translateBinaryExpr(condBuilder, (BinaryExpression)expr);
            } else if (expr instanceof Between) {
                result = translateBetweenExpr(condBuilder, (Between)expr);
            } else if ((expr instanceof ParenthesedExpressionList<?>) && (((ParenthesedExpressionList<?>)expr).size() == 1)){
                result = translateExpression(condBuilder, ((ParenthesedExpressionList<?>) expr).get(0));
            } else if (expr instanceof Parenthesis) {
                result = translateExpression(condBuilder, ((Parenthesis) expr).getExpression());
            } else if (expr instanceof IsNullExpression) {
                result = translateNullTestExpr(condBuilder, (IsNullExpression)expr);
            } else if (expr instanceof Function) {
                result = translateFunctionExpr(condBuilder, (Function) expr);
            } else {
                throw new DBCException("Unsupported expression: " + expr);
            }
            return result;
        }

        /**
         * Accepts only a plain case-sensitive LIKE against a string literal with no ESCAPE clause,
         * and maps leading and trailing '%' runs onto DynamoDB operators. Examples: 'abc' becomes
         * an equality, 'abc%' becomes begins_with, '%abc%' becomes contains, and '%' or '' becomes
         * contains with an empty string. '%abc' and any inner wildcard are rejected.
         */
        private DynamoCondExpr translateLikeExpr(DynamoCondExprBuilder condBuilder, LikeExpression expr) throws DBCException {
            // The subject is built first, so its attribute reference comes before the literal in
            // the part count.
            DynamoAttrRefOpnd subject = translateAttrRef(condBuilder, expr.getLeftExpression());
            Expression paramExpr = expr.getRightExpression();
            if ((paramExpr instanceof StringValue) && "LIKE".equals(expr.getStringExpression())
                && !expr.isCaseInsensitive() && (expr.getEscape() == null)
            ) {
                String pattern = ((StringValue)paramExpr).getValue();
                int head = 0;
                // head ends as the number of leading '%' characters, for example 2 for '%%ab%'.
                while ((head < pattern.length()) && (pattern.charAt(head) == '%')) {
                    head++;
                }
                int tail = pattern.length();
                // tail ends just after the last character that is not '%', for example 4 for
                // '%%ab%'.
                while ((tail > 0) && (pattern.charAt(tail - 1) == '%')) {
                    tail--;
                }

                DynamoCondExpr result;
                if (head >= tail) { // may be zero or only '%'
                    result = condBuilder.makeContains(subject, makeStringValueOperand(condBuilder, subject, "like", ""));
                } else {
                    String patternBody = pattern.substring(head, tail);
                    // Rejects wildcards left inside the body. Example: 'a%c%' leaves the body
                    // "a%c" and is rejected; 'a_c' is rejected too, so an exact-match pattern
                    // cannot contain '_'.
                    if (patternBody.contains("%") || patternBody.contains("_")) {
                        throw new DBCException("Wildcard characters in the middle of the LIKE pattern are not supported: "
                            + expr);
                    }
                    if ((head == 0) && (tail == pattern.length())) { // exact match
                        result = condBuilder.makeCompare(DynamoCompareOperator.Equal,
                            subject, makeStringValueOperand(condBuilder, subject, "like", pattern));
                    } else if ((head == 0) && (tail < pattern.length())) { // leading exact match
                        result = condBuilder.makeBeginsWith(subject,
                            makeStringValueOperand(condBuilder, subject, "like", patternBody));
                    } else if ((head > 0) && (tail < pattern.length())) {
                        result = condBuilder.makeContains(subject,
                            makeStringValueOperand(condBuilder, subject, "like", patternBody));
                    } else {
                        throw new DBCException("Single wildcard character in the begginning of the LIKE pattern is not supported: "
                            + expr);
                    }
                }

                // NOT LIKE wraps the result and adds a part, so it never matches a key-condition
                // shape.
                if (expr.isNot()) {
                    result = condBuilder.makeNot(result);
                }
                return result;
            } else {
                throw new DBCException("Unsupported kind of pattern matching expression, only leading and trailing wildcards with exact pattern are supported: "
                    + expr);
            }
        }

        /**
         * Looks the name up without regard to case, checks the exact argument count for that kind,
         * and always requires the first argument to be a column. It then builds the node for that
         * kind, checking the second argument where the kind needs one.
         */
        private DynamoCondExpr translateFunctionExpr(DynamoCondExprBuilder condBuilder, Function expr) throws DBCException {
            DynamoCondFunctionKind kind = DynamoCondFuncExpr.tryParseName(expr.getName());
            if (kind == null) {
                throw new DBCException("Unsupported function name: " + expr);
            }
            ExpressionList paramsList = expr.getParameters();
            // A call with no parameter list and a call with the wrong number of arguments are both
            // rejected here.
            if ((paramsList == null) || (paramsList.getExpressions().size() != kind.paramsCount)) {
                throw new DBCException("Unsupported function parameters list while "
                    + kind.paramsCount + " simple parameters expected: " + expr);
            }

            List<Expression> paramsExprs = paramsList.getExpressions();
            DynamoAttrRefOpnd attrRef = translateAttrRef(condBuilder, paramsExprs.get(0));
            switch (kind) {
                case AttributeExists:
                    return condBuilder.makeAttributeExists(attrRef);
                case AttributeNotExists:
                    return condBuilder.makeAttributeNotExists(attrRef);
                case AttributeType: {
                    Expression paramExpr = paramsExprs.get(1);
                    // The type signature must be a string literal that exactly matches one of
                    // KNOWN_TYPE_SIGNATURES; for example 'S' passes and 's' is rejected.
                    if (!(paramExpr instanceof StringValue)
                        || !DynamoValueOpnd.KNOWN_TYPE_SIGNATURES.contains(((StringValue)paramExpr).getValue())
                    ) {
                        throw new DBCException("Expected type signature string ("
                            + String.join(", ", DynamoValueOpnd.KNOWN_TYPE_SIGNATURES)
                            + ") as the second parameter: " + expr);
                    }
                    return condBuilder.makeAttributeType(
                        attrRef, makeStringValueOperand(condBuilder, attrRef, "type", ((StringValue)paramExpr).getValue())
                    );
                }
                case BeginsWith: {
                    DynamoCondOpnd param = translateOperand(
                        condBuilder, paramsExprs.get(1), tryMakePreferredValueKeyName(condBuilder, attrRef, "beginsWith")
                    );
                    // A column in the second position translates to an attribute reference and is
                    // rejected here, because begins_with needs a fixed value.
                    if (!(param instanceof DynamoValueOpnd)) {
                        throw new DBCException("Expected fixed string value as the second parameter: " + expr);
                    }
                    return condBuilder.makeBeginsWith(attrRef, (DynamoValueOpnd) param);
                }
                case Contains:
                    // Unlike begins_with, the second argument may also be an attribute reference.
                    return condBuilder.makeContains(attrRef, translateOperand(
                        condBuilder, paramsExprs.get(1), tryMakePreferredValueKeyName(condBuilder, attrRef, "contains")
                    ));
                // Lists the known names in the error message for any kind without its own case.
                default:
                    throw new DBCException("Unsupported function expression while expecting one of ["
                        + String.join(", ", DynamoCondFuncExpr.getKnownNames()) + "]: " + expr);
            }
        }

        private DynamoValueOpnd makeStringValueOperand(
            DynamoCondExprBuilder condBuilder, DynamoAttrRefOpnd attrRef, String context, String value
        ) {
            // Always builds a string value and gives it a preferred name made from the attribute
            // name, the context and a new expression id.
            return condBuilder.makeLiteralValue(
                tryMakePreferredValueKeyName(condBuilder, attrRef, context),
                AttributeValue.builder().s(value).build()
            );
        }

        private String tryMakePreferredValueKeyName(DynamoCondExprBuilder condBuilder, DynamoCondOpnd subject, String contextKind) {
            // Example: the subject "price" with context "in", on a builder that has not yet given
            // out an id, yields "price_in1". A subject that is not an attribute reference yields
            // null and uses up no id.
            return (subject instanceof DynamoAttrRefOpnd)
                ? (((DynamoAttrRefOpnd) subject).name + "_" + contextKind + condBuilder.nextExprId())
                : null;
        }

        private DynamoCondExpr translateBetweenExpr(DynamoCondExprBuilder condBuilder, Between expr) throws DBCException {
            // The subject may be any operand, including a literal or size().
            DynamoCondOpnd subject = translateOperand(condBuilder, expr.getLeftExpression(), null);
            String preferredValueKeyName = tryMakePreferredValueKeyName(condBuilder, subject, "between");
            DynamoCondExpr result = condBuilder.makeBetween(subject,
                translateOperand(condBuilder, expr.getBetweenExpressionStart(), preferredValueKeyName + "_from"),
                translateOperand(condBuilder, expr.getBetweenExpressionEnd(),  preferredValueKeyName + "_to")
            );
            // NOT BETWEEN is built as NOT around the BETWEEN node, which adds a fifth part so it
            // is no longer a range shape.
            if (expr.isNot()) {
                result = condBuilder.makeNot(result);
            }
            return result;
        }

        private DynamoCondExpr translateInTestExpr(DynamoCondExprBuilder condBuilder, InExpression expr) throws DBCException {
            Expression itemsList = expr.getRightExpression();
            // Only an explicit list of operands on the right side is accepted; any other
            // right-hand expression goes to the error branch.
            if (itemsList instanceof ExpressionList<?>) {
                ExpressionList<?> subexprs = (ExpressionList<?>) itemsList;
                DynamoCondOpnd subject = translateOperand(condBuilder, expr.getLeftExpression(), null);
                String preferredValueKeyName = tryMakePreferredValueKeyName(condBuilder, subject, "in");
                List<DynamoCondOpnd> values = new ArrayList<>();
                for (int i=0; i<subexprs.size(); i++) {
                    // Each entry gets the shared preferred name plus its position. Example: the
                    // subject "c" gives "c_in1_0", "c_in1_1", and so on.
                    values.add(translateOperand(condBuilder, subexprs.get(i), preferredValueKeyName + "_" + i));
                }
                DynamoCondExpr result = condBuilder.makeIn(subject, values);
                if (expr.isNot()) {
                    result = condBuilder.makeNot(result);
                }
                return result;
            } else {
                throw new DBCException("Unsupported item list of IN expression while expecting explicit operands list: "
                    + itemsList);
            }
        }

        private DynamoCondExpr translateBinaryExpr(DynamoCondExprBuilder condBuilder, BinaryExpression expr) throws DBCException {
            // Looked up by exact class, so only the six comparison classes in the table are
            // accepted.
            DynamoCompareOperator op = compareOperatorByExprClass.get(expr.getClass());
            if (op == null) {
                throw new DBCException("Unsupported binary expression: " + expr);
            }
            // Both sides get a null preferred name, so their literals become plain ":vN"
            // placeholders.
            return condBuilder.makeCompare(op,
                translateOperand(condBuilder, expr.getLeftExpression(), null),
                translateOperand(condBuilder, expr.getRightExpression(), null)
            );
        }

        /**
         * DynamoDB treats a missing attribute and an explicit null value as different things, so
         * SQL IS NULL becomes attribute_not_exists(a) OR a = :null, and IS NOT NULL becomes
         * attribute_exists(a) AND a <> :null. Each result has five parts, so a null test is never
         * a key condition, and on a key attribute it marks the key conditions as bad.
         */
        private DynamoCondExpr translateNullTestExpr(DynamoCondExprBuilder condBuilder, IsNullExpression nullTest) throws DBCException {
            DynamoAttrRefOpnd subj = translateAttrRef(condBuilder, nullTest.getLeftExpression());
            if (nullTest.isNot()) {
                return condBuilder.makeAnd(List.of(condBuilder.makeAttributeExists(subj), condBuilder.makeCompare(
                    DynamoCompareOperator.NotEqual, subj, condBuilder.makeNullValue())));
            } else {
                return condBuilder.makeOr(List.of(condBuilder.makeAttributeNotExists(subj),
                    condBuilder.makeCompare(DynamoCompareOperator.Equal, subj, condBuilder.makeNullValue())));
            }
        }

        /**
         * Literals become attribute values: a string becomes S; an integer becomes N with its
         * original text; a decimal becomes N through Double.toString, so 1.50 becomes "1.5". A
         * bare true or false becomes BOOL and NULL becomes a null value; any other column name
         * becomes an attribute reference, and size(x) becomes a size operand.
         */
        private DynamoCondOpnd translateOperand(DynamoCondExprBuilder condBuilder, Expression expr, String preferredKeyName) throws DBCException {
            AttributeValue.Builder builder = AttributeValue.builder();
            if (expr instanceof StringValue) {
                builder.s(((StringValue)expr).getValue());
            } else if (expr instanceof LongValue) {
                builder.n(((LongValue)expr).getStringValue());
            } else if (expr instanceof DoubleValue) {
                builder.n(Double.valueOf(((DoubleValue)expr).getValue()).toString());
            } else if (expr instanceof Column) {
                String literal = unquote(((Column)expr).getFullyQualifiedName());
                // The check runs after unquoting, so only these two exact lower-case names are
                // read as booleans.
                if (literal.equals("true") || literal.equals("false")) {
                    builder.bool(Boolean.valueOf(literal));
                } else {
                    return condBuilder.makeAttributeRef(literal);
                }
            } else if (expr instanceof NullValue) {
                builder.nul(true);
            } else if (expr instanceof Function && ((Function)expr).getName().toLowerCase().equals("size")) {
                ExpressionList<?> exprs = ((Function)expr).getParameters();
                if (exprs.size() != 1) {
                    throw new DBCException("Unexpected number of parameters for a function: " + expr);
                }
                // Registered with the builder as a part of its own, so a condition using size()
                // never matches the part-count shapes used to detect key conditions.
                return condBuilder.makeSize(translateAttrRef(condBuilder, exprs.get(0)));
            } else {
                throw new DBCException("Unsupported operand while expecting literal value or attribute reference: " + expr);
            }
            // Only the literal branches reach this point; attribute references and size() return
            // earlier, so only literals add to the builder's value count.
            return condBuilder.makeLiteralValue(preferredKeyName, builder.build());
        }

        private DynamoAttrRefOpnd translateAttrRef(DynamoCondExprBuilder condBuilder, Expression expr) throws DBCException {
            // Only a column reference is accepted; a literal or any other expression where an
            // attribute is required throws DBCException.
            if (expr instanceof Column) {
                String attrName = unquote(((Column)expr).getFullyQualifiedName());
                return condBuilder.makeAttributeRef(attrName);
            } else {
                throw new DBCException("Unsupported expression while expecting attribute reference: " + expr);
            }
        }
    }

    /**
     * Converts a parsed literal value expression to a Java value.
     */
    public static Object parseValueExpression(Expression expr) throws DBCException {
        // Returns a String, a Long (or a BigInteger when the number does not fit a long), a
        // Double, the parser's timestamp, time or date value, a Boolean, or null for NULL.
        if (expr instanceof StringValue) {
            return ((StringValue) expr).getValue();
        } else if (expr instanceof LongValue) {
            try {
                // getValue throws NumberFormatException when the digits do not fit a long, so the
                // catch falls back to the BigInteger value.
                return ((LongValue) expr).getValue();
            } catch (NumberFormatException e) {
                return ((LongValue) expr).getBigIntegerValue();
            }
        } else if (expr instanceof DoubleValue) {
            return ((DoubleValue) expr).getValue();
        } else if (expr instanceof TimestampValue) {
            return ((TimestampValue)expr).getValue();
        } else if (expr instanceof TimeValue) {
            return ((TimeValue)expr).getValue();
        } else if (expr instanceof DateValue) {
            return ((DateValue)expr).getValue();
        } else if (expr instanceof Column) {
            // A column is accepted only when it names true or false after unquoting; any other
            // name is not a literal here.
            String literal = unquote(((Column)expr).getFullyQualifiedName());
            if (literal.equals("true") || literal.equals("false")) {
                return Boolean.valueOf(literal);
            } else {
                throw new DBCException("Unexpected literal: " + expr);
            }
        } else if (expr instanceof NullValue) {
            return null;
        } else {
            throw new DBCException("Unsupported value: " + expr);
        }
    }

    public static String unquote(String name) {
        // Removes every occurrence of the quote string anywhere in the name, not only at its ends,
        // so a quoted qualified name becomes the plain dotted path.
        return name.replace(DynamoConstants.DEFAULT_QUOTE_STR, "");
    }

    /**
     * DynamoDB request parameters produced by translating the query conditions. The key expression is an empty
     * string when no key condition could be composed.
     */
    public static class RequestConditionsInfo
    {
        /**
         * Empty when no key condition was composed; only prepareSelectionConditions can fill it.
         */
        private final String keyExpression;
        private final String filterExpression;
        private final Map<String, String> exprAttrNames;
        private final Map<String, AttributeValue> exprAttrValues;
        /**
         * Empty for selection; for partial scan and mutation it holds the key values found by the
         * analyzer.
         */
        private final Map<String,  AttributeValue> keyValues;

        /**
         * Stores the formatter's and analyzer's map objects as they are passed in, without copying
         * them.
         */
        protected RequestConditionsInfo(
            String keyExpression, String filterExpression, Map<String, String> exprAttrNames,
            Map<String, AttributeValue> exprAttrValues, Map<String,  AttributeValue> keyValues
        ) {
            this.keyExpression = keyExpression;
            this.filterExpression = filterExpression;
            this.exprAttrNames = exprAttrNames;
            this.exprAttrValues = exprAttrValues;
            this.keyValues = keyValues;
        }

        public String getKeyExpression() {
            return keyExpression;
        }

        public String getFilterExpression() {
            return filterExpression;
        }

        public Map<String, String> getExprAttrNames() {
            return exprAttrNames;
        }

        public Map<String, AttributeValue> getExprAttrValues() {
            return exprAttrValues;
        }

        public Map<String,  AttributeValue> getKeyValues() {
            return keyValues;
        }
    }

    public static RequestConditionsInfo prepareSelectionConditions(
        DynamoTable table, Expression expr
    ) throws DBCException {
        DynamoSQLExpressionAnalyzer analyzer = new DynamoSQLExpressionAnalyzer(table);
        analyzer.analyze(expr);
        DynamoConditionFormatter formatter = new DynamoConditionFormatter();
        // Key and filter text go through the same formatter, so their placeholders share one pair
        // of maps and never clash. Key conditions are formatted first, so they get the lower
        // numbers. The filter is "" when every conjunct became a key condition.
        if (analyzer.hasComposableKeyCondition()) {
            String keyCondExpression = formatter.format(analyzer.combineKeyConditions());
            String filterCondExpression = formatter.format(analyzer.combineOtherConditions());
            return new RequestConditionsInfo(
                keyCondExpression, filterCondExpression, formatter.getAttributeNamesMap(), formatter.getExpressionValuesMap(),
                Collections.emptyMap()
            );
        } else {
            // Without a usable key condition, every conjunct, including those on key attributes,
            // goes into the filter and the key expression stays empty.
            String completeCondExpression = formatter.format(analyzer.combineAllConditions());
            return new RequestConditionsInfo(
                "", completeCondExpression, formatter.getAttributeNamesMap(), formatter.getExpressionValuesMap(), Collections.emptyMap()
            );
        }
    }

    public static RequestConditionsInfo preparePartialScanConditions(
        DynamoTable table, Expression expr
    ) throws DBCException {
        DynamoSQLExpressionAnalyzer analyzer = new DynamoSQLExpressionAnalyzer(table);
        analyzer.analyze(expr);
        DynamoConditionFormatter formatter = new DynamoConditionFormatter();
        // Always builds a full filter. It also passes on any equality values found for key
        // attributes, even if they do not make up a complete key.
        String completeCondExpression = formatter.format(analyzer.combineAllConditions());
        return new RequestConditionsInfo(
            "", completeCondExpression, formatter.getAttributeNamesMap(), formatter.getExpressionValuesMap(), analyzer.getItemKeyValues()
        );
    }

    public static RequestConditionsInfo prepareMutationConditions(
        DynamoTable table, Expression expr
    ) throws DBCException {
        DynamoSQLExpressionAnalyzer analyzer = new DynamoSQLExpressionAnalyzer(table);
        analyzer.analyze(expr);
        // The checks run in this order, so an incomplete key is reported before duplicate values
        // or extra key conditions. Example: with keys id and ts, "id = 1" alone fails here.
        if (!analyzer.hasCompleteItemKey()) {
            throw new DBCException("Incomplete item key condition while one fixed value for each key attribute expected");
        } else if (analyzer.hasExcessiveMutationKeyValues()) {
            throw new DBCException("Excessive key values presented while one fixed value for each key attribute expected.");
        } else if (analyzer.hasExcessiveMutationKeyConditions()) {
            throw new DBCException("Excessive key conditions presented while one fixed value for each key attribute expected.");
        }
        DynamoConditionFormatter formatter = new DynamoConditionFormatter();
        // Key equalities go out through the key values, not the filter. Example: "id = 1 AND ts =
        // 2 AND qty > 0" gives key values id and ts, and the filter #np0_ plus escaped qty, then "
        // > :v0".
        String mutationFilterExpression = formatter.format(analyzer.combineOtherConditions());
        return new RequestConditionsInfo(
            "", mutationFilterExpression, formatter.getAttributeNamesMap(), formatter.getExpressionValuesMap(), analyzer.getItemKeyValues()
        );
    }
}
