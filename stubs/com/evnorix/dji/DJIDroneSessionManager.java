// Stand-in for the Evnorix flight SDK's DJI drone session manager: registering sets up DJI's SDK,
// and a DJI drone connecting (the device's part) opens a drone session, disconnecting closes it.
package com.evnorix.dji;

import android.content.Context;

import com.evnorix.core.DroneSession;
import com.evnorix.core.DroneSessionManager;

import dji.sdk.sdkmanager.DJISDKManager;

public class DJIDroneSessionManager extends DroneSessionManager {
    public void register(Context context) {
        DJISDKManager.getInstance().registerApp(context);
    }

    /** The device's part: a drone connects and its state is read. */
    public void connect(String serialNumber, String model, String name, String firmwarePackageVersion) {
        DroneSession session = new DroneSession(serialNumber, model, name, firmwarePackageVersion);
        open(session);
        session.initialize();
    }

    /** The device's part: the drone disconnects. */
    public void disconnect() {
        close();
    }
}
