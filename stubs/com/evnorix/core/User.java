// Stand-in for the Evnorix flight SDK's user: the ID the app identifies its user by.
package com.evnorix.core;

public class User {
    public final String id;

    public User(String id) {
        this.id = id;
    }
}
