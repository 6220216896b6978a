// Stand-in for the Kingdee Cosmic platform: form numbers and new form ids.
package kd.bos.nocode.utils;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.stub.Store;

public final class FormMetaUtil {
    private FormMetaUtil() {
    }

    public static String getFormNumberById(String id) {
        String[] row = MetadataDao.readRow(id);
        return row != null ? row[1] : Store.form(id) == null ? null : Store.form(id).getString("number");
    }

    /** A new id of letters and digits. */
    public static String genIdUrlFriendly() {
        return "1" + Long.toString(Store.newId(), 36).toUpperCase();
    }
}
