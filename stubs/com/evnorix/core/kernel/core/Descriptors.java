// Stand-in for the Evnorix kernel's descriptors: an executable's name, description and tags.
package com.evnorix.core.kernel.core;

public class Descriptors {
    public final String name;
    public final String description;
    public final String[] tags;

    public Descriptors(String name, String description, String[] tags) {
        this.name = name;
        this.description = description;
        this.tags = tags;
    }
}
