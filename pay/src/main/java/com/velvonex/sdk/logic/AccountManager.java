package com.velvonex.sdk.logic;

import com.velvonex.sdk.bean.User;

/**
 * Holds the signed-in user, which the host's sign-in sets.
 */
public class AccountManager {
    /**
     * newInstance returns this one instance every time; the user is null until setUser runs.
     */
    private static final AccountManager instance = new AccountManager();
    private User user;

    public static AccountManager newInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
