/*
 * Holds one user id, fixed when the user is built.
 */
package com.velvonex.sdk.bean;

public class User {
    private final String uid;

    public User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
