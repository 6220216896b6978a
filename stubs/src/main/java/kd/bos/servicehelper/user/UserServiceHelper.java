// Stand-in for the Kingdee Cosmic platform: users (the store's "bos_user" rows, their "org").
package kd.bos.servicehelper.user;

import java.util.Map;

import kd.bos.stub.Store;

public final class UserServiceHelper {
    private UserServiceHelper() {
    }

    /** The user's main org (the row's "org"); 0 when the user or the org is unknown. */
    public static long getUserMainOrgId(long userId) {
        for (Map<String, Object> u : Store.rows("bos_user")) {
            if (String.valueOf(userId).equals(String.valueOf(u.get("id"))) && u.get("org") != null) {
                return Long.parseLong(String.valueOf(u.get("org")));
            }
        }
        return 0L;
    }
}
