/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.exec;

/**
 * Operators of the grid's filter, with their SQL text.
 */
public enum DBCLogicalOperator {
    /**
     * Subset of the host's operators.
     */
    EQUALS("="),
    NOT_EQUALS("<>"),
    GREATER(">"),
    GREATER_EQUALS(">="),
    LESS("<"),
    LESS_EQUALS("<="),
    IN("IN");

    private final String expression;

    DBCLogicalOperator(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
