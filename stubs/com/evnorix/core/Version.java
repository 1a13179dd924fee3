// Stand-in for the Evnorix flight SDK's version: the installed kernel's version as its text gives it.
package com.evnorix.core;

public class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
