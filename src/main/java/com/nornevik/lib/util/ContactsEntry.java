package com.nornevik.lib.util;

/**
 * One contact address: key is the contact's name, value a phone number or e-mail address.
 */
public class ContactsEntry {
    public String key;
    public String value;
}
