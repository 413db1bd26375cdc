// Stand-in for the content server's user security services: each user's security groups, accounts,
// roles and aliases, and the server's security settings, all read from the users data file.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.model.impl.DataFactoryImpl;

/**
 * Answers GET_USER_PERMISSIONS, GET_ALIAS_USER_MAP and GET_SECURITY_SETTINGS from the users data:
 * NAME.groups and NAME.accounts (NAME:PRIVILEGE lists), NAME.roles (ROLE:PRIVILEGE list),
 * alias.ALIAS (a list of users) and security.LOCAL=VALUE (the settings).
 */
public class SecurityServices {
    /** The services answered here. */
    public static final List<String> SERVICES = Arrays.asList("GET_USER_PERMISSIONS", "GET_ALIAS_USER_MAP",
            "GET_SECURITY_SETTINGS");

    private final DataFactoryImpl m_factory = new DataFactoryImpl();
    private final Properties m_users;

    /**
     * @param users the users data
     */
    public SecurityServices(Properties users) {
        m_users = users;
    }

    /**
     * Runs one of SERVICES as the user, filling the answer.
     *
     * @param service the service
     * @param user the user the request runs as
     * @param binder the answer
     */
    public void serve(String service, String user, DataBinder binder) {
        if ("GET_SECURITY_SETTINGS".equals(service)) {
            for (String key : m_users.stringPropertyNames()) {
                if (key.startsWith("security.")) {
                    binder.putLocal(key.substring("security.".length()), m_users.getProperty(key));
                }
            }
        } else if ("GET_ALIAS_USER_MAP".equals(service)) {
            DataResultSet aliases = resultSet(binder, "AliasUserMap", "dAlias", "dUserName");
            for (String key : m_users.stringPropertyNames()) {
                if (key.startsWith("alias.")) {
                    for (String member : m_users.getProperty(key).split(",")) {
                        addRow(aliases, key.substring("alias.".length()), member.trim());
                    }
                }
            }
        } else if (m_users.getProperty(user + ".password") == null) {
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", "The user '" + user + "' is unknown.");
        } else {
            DataResultSet groups = resultSet(binder, "SecurityGroups", "dGroupName", "privilege");
            for (String[] pair : pairs(user + ".groups")) {
                addRow(groups, pair[0], pair[1]);
            }
            DataResultSet accounts = resultSet(binder, "DocumentAccounts", "dDocAccount", "privilege");
            for (String[] pair : pairs(user + ".accounts")) {
                addRow(accounts, pair[0], pair[1]);
            }
            // AttributeInfo: TYPE,NAME,PRIVILEGE triples, for the roles and then the accounts
            StringBuilder attributes = new StringBuilder();
            for (String type : new String[] {"role", "account"}) {
                for (String[] pair : pairs(user + "." + type + "s")) {
                    attributes.append(',').append(type).append(',').append(pair[0]).append(',').append(pair[1]);
                }
            }
            addRow(resultSet(binder, "UserAttribInfo", "dUserName", "AttributeInfo"), user,
                    (attributes.length() == 0) ? "" : attributes.substring(1));
        }
    }

    /**
     * Returns the NAME:PRIVILEGE pairs listed under a key of the users data.
     */
    private List<String[]> pairs(String key) {
        List<String[]> pairs = new ArrayList<String[]>();
        for (String pair : m_users.getProperty(key, "").split(",")) {
            if (pair.contains(":")) {
                pairs.add(pair.trim().split(":"));
            }
        }
        return pairs;
    }

    private DataResultSet resultSet(DataBinder binder, String name, String... fields) {
        DataResultSet resultSet = m_factory.createResultSet();
        for (String field : fields) {
            resultSet.addField(field);
        }
        binder.putResultSet(name, resultSet);
        return resultSet;
    }

    private void addRow(DataResultSet resultSet, String first, String second) {
        DataObject row = m_factory.createDataObject();
        List<String> fields = resultSet.getFieldNames();
        row.put(fields.get(0), first);
        row.put(fields.get(1), second);
        resultSet.addRow(row);
    }
}
