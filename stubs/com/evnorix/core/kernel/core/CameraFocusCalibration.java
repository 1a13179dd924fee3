// Stand-in for the Evnorix kernel's camera focus calibration: the app only names the type.
package com.evnorix.core.kernel.core;

public class CameraFocusCalibration {
}
