/*
 * Resolves access from the document's security group alone, using the user's SecurityGroups result
 * set. The first row whose dGroupName equals the document's dSecurityGroup supplies the privilege;
 * otherwise the level is 0. Null is returned only when the document or the user binder is missing.
 */
package oracle.stellent.ridc.convenience.usersecurity.impl;

import java.util.List;

import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.convenience.usersecurity.IAccessResolver;
import oracle.stellent.ridc.convenience.usersecurity.ITrace;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataResultSetRow;

public class AccessResolverSecurityGroups implements IAccessResolver {
    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder) {
        // Trace-free form; an IdcClientException is swallowed and reported as null.
        try {
            return resolveAccessLevel(docInfo, userBinder, null);
        }
        catch (IdcClientException e) {
        }
        return null;
    }

    @Override
    public Integer resolveAccessLevel(DataObject docInfo, DataBinder userBinder, ITrace trace) throws IdcClientException {
        // Starts at 0, so a group the user lacks, or a missing group field or result set, yields
        // no access rather than null.
        Integer access = 0;

        if (trace != null) trace.addTraceStartSection(ITrace.Kind.group,String.format("resolveAccessLevel() in AccessResolverSecurityGroups"));

        if(docInfo != null && userBinder != null) {
            String docSecurityGroup = docInfo.get("dSecurityGroup");
            DataResultSet userSecurityGroups = userBinder.getResultSet("SecurityGroups");

            if(trace != null)
                trace.addTrace(ITrace.Kind.group, String.format("docInfo: dSecurityGroup='%s'", docSecurityGroup));

            if(docSecurityGroup != null && userSecurityGroups != null) {
                List<DataObject> sgRows = userSecurityGroups.getRows();
                for (int row = 0; row < sgRows.size(); row++) {
                    DataResultSetRow sg = (DataResultSetRow)sgRows.get(row);
                    // Exact, case-sensitive comparison; the first match wins and later rows for
                    // the same group are ignored.
                    if (sg.get("dGroupName").equals(docSecurityGroup)) {
                        access = Integer.parseInt(sg.get("privilege"));
                        if(trace != null)
                            trace.addTrace(ITrace.Kind.group, String.format("userInfo: %s='%s'", docSecurityGroup, sg.get("privilege")));
                        break;
                    }
                }
            }
            if (trace != null) trace.addTraceEndSection();
            return access;
        }
        else {
            if(docInfo == null && trace != null) {
                trace.addTrace(ITrace.Kind.error, "docInfo passed to resolveAccessLevel() is null");
            }

            if(userBinder == null && trace != null) {
                trace.addTrace(ITrace.Kind.error, "userBinder passed to resolveAccessLevel() is null");
            }
        }

        // Closes the section opened at the start on the null path, matching the close on the
        // success path.
        if (trace != null) trace.addTraceEndSection();
        return null;
    }

    public void clearCache() {
        //nothing to do
    }
}
