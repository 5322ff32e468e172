package com.samsung.multidevicecloud.contactssync.common;

/**
 * Plain holder pairing an account type with its name.
 */
public class AccountPlus {
    /**
     * The type of the account.
     */
    public String type;
    /**
     * The name of the account.
     */
    public String name;

    public AccountPlus(String pType, String pName) {
        type = pType;
        name = pName;
    }

}
