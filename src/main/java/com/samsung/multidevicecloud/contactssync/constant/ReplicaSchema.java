/*
 * Column names, column SQL types and the default sort order for the replica table, all as string
 * constants.
 */
package com.samsung.multidevicecloud.contactssync.constant;

public class ReplicaSchema {

    public static final String _ID = "_ID";

    public static final String RAW_CONTACT_ID = "raw_contact_id";

    public static final String VERSION = "version";

    public static final String CID = "cid";

    public static final String LOOKUP_KEY = "lookup_key";

    public static final String PHOTO_URL = "photo_url";

    public static final String PHOTO_VERSION = "photo_version";

    public static final String ACCOUNT_TYPE = "account_type";

    public static final String ACCOUNT_NAME = "account_name";

    public static final String EXTRA = "extra";

    /**
     * Used as the ORDER BY clause, so every query that passes it returns rows in ascending
     * raw_contact_id order.
     */
    public static final String DEFAULT_SORT = RAW_CONTACT_ID + " ASC";

    /**
     * These type names are not referenced by LocalContactReplica, whose CREATE TABLE writes the
     * same types literally, so changing a value here alone leaves the table unchanged.
     */
    public static final String _ID_TYPE = "integer";

    public static final String RAW_CONTACT_ID_TYPE = "integer";

    public static final String VERSION_TYPE = "integer";

    public static final String CID_TYPE = "varchar";

    public static final String LOOKUP_KEY_TYPE = "varchar";

    public static final String PHOTO_URL_TYPE = "varchar";

    public static final String PHOTO_VERSION_TYPE = "integer";

    public static final String ACCOUNT_TYPE_TYPE = "varchar";

    public static final String ACCOUNT_NAME_TYPE = "varchar";

    public static final String EXTRA_TYPE = "varchar";

}
