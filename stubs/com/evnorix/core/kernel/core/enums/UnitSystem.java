// Stand-in for the Evnorix kernel's unit systems.
package com.evnorix.core.kernel.core.enums;

public enum UnitSystem {
    METRIC,
    IMPERIAL
}
