/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The conditions and ordering that the grid applies to a data container.
 */
public class DBDDataFilter {
    private final List<DBDAttributeConstraint> constraints;

    public DBDDataFilter(List<DBDAttributeConstraint> constraints) {
        this.constraints = new ArrayList<>(constraints);
    }

    public List<DBDAttributeConstraint> getConstraints() {
        return constraints;
    }

    public boolean hasConditions() {
        return constraints.stream().anyMatch(DBDAttributeConstraint::hasCondition);
    }

    public boolean hasOrdering() {
        return constraints.stream().anyMatch(c -> c.getOrderPosition() > 0);
    }

    public List<DBDAttributeConstraint> getOrderConstraints() {
        List<DBDAttributeConstraint> result = new ArrayList<>();
        for (DBDAttributeConstraint constraint : constraints) {
            if (constraint.getOrderPosition() > 0) {
                result.add(constraint);
            }
        }
        result.sort(Comparator.comparingInt(DBDAttributeConstraint::getOrderPosition));
        return result;
    }
}
