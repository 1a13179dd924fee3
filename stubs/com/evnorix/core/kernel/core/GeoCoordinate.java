// Stand-in for the Evnorix kernel's geographic coordinate.
package com.evnorix.core.kernel.core;

public class GeoCoordinate {
    public final double latitude;
    public final double longitude;

    public GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
