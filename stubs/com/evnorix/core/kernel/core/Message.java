// Stand-in for the Evnorix kernel's message: a title and optional details.
package com.evnorix.core.kernel.core;

public class Message {
    public final String title;
    public final String details;

    public Message(String title, String details) {
        this.title = title;
        this.details = details;
    }
}
