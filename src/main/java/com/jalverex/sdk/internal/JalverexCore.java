/*
 * Static holder of the single current contact. JalverexAPIManager reads it to choose which
 * incoming requests to answer; getContact is the same lookup.
 */
package com.jalverex.sdk.internal;

/**
 * Holds the current contact, which the app sets.
 */
public class JalverexCore {
    private static JalverexContactCore sContact;

    public static JalverexContactCore getContactCore() {
        return sContact;
    }

    public static JalverexContactCore getContact() {
        return getContactCore();
    }

    public static void setContact(JalverexContactCore contact) {
        sContact = contact;
    }
}
