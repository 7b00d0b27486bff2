/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.data;

import org.jkiss.dbeaver.model.exec.DBCLogicalOperator;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

/**
 * The grid's filter and ordering on one attribute: "attribute operator value", and its place in
 * the ordering (0: not ordered).
 */
public class DBDAttributeConstraint {
    private final DBSAttributeBase attribute;
    private DBCLogicalOperator operator;
    private Object value;
    private int orderPosition;

    public DBDAttributeConstraint(DBSAttributeBase attribute, DBCLogicalOperator operator, Object value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }

    public DBSAttributeBase getAttribute() {
        return attribute;
    }

    public DBCLogicalOperator getOperator() {
        return operator;
    }

    public Object getValue() {
        return value;
    }

    public int getOrderPosition() {
        return orderPosition;
    }

    public void setOrderPosition(int orderPosition) {
        this.orderPosition = orderPosition;
    }

    public boolean hasCondition() {
        return operator != null;
    }
}
