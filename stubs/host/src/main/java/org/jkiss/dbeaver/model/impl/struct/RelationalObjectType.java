/* Host API stand-in: plain own code for what the plug-in calls; the real host program supplies this type. */
package org.jkiss.dbeaver.model.impl.struct;

import org.jkiss.dbeaver.model.struct.DBSObjectType;

public class RelationalObjectType implements DBSObjectType {

    public static final RelationalObjectType TYPE_TABLE = new RelationalObjectType();
}
