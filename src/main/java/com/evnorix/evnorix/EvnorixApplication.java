package com.evnorix.evnorix;

import android.app.Application;

import com.evnorix.core.Evnorix;
import com.evnorix.dji.DJIDroneSessionManager;

/**
 * Hands Evnorix its DJI drone session manager before any activity starts; MainActivity registers
 * it once the permissions are granted.
 */
public class EvnorixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Evnorix.getInstance().setSessionManager(new DJIDroneSessionManager());
    }
}
