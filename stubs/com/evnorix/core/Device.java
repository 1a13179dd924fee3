// Stand-in for the Evnorix flight SDK's device: the ID the app identifies this device by.
package com.evnorix.core;

public class Device {
    public final String id;

    public Device(String id) {
        this.id = id;
    }
}
