/*
 * Package-private constants naming two auth token types, read-only and full access, each paired
 * with a display label.
 */
package nic.hp.mdm.account;

class AccountGeneral {
    // auth token types
    static final String AUTHTOKEN_TYPE_READ_ONLY = "Read only";

    static final String AUTHTOKEN_TYPE_READ_ONLY_LABEL = "Read only access to an SampleOrg account";

    static final String AUTHTOKEN_TYPE_FULL_ACCESS = "Full access";

    static final String AUTHTOKEN_TYPE_FULL_ACCESS_LABEL = "Full access to an SampleOrg account";


}
