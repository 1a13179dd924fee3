// Stand-in for the Evnorix flight SDK's entry point (the SDK's maker's, not to be had; its mission
// kernel is not rebuilt). It keeps the listeners, the drone session manager that the app hands in,
// the unit system, the user, the device, the installed kernel's version and one loaded mission,
// function and mode executor, each built from its JSON text.
package com.evnorix.core;

import com.evnorix.core.kernel.core.CameraFocusCalibration;
import com.evnorix.core.kernel.core.enums.UnitSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class Evnorix {
    private static Evnorix instance;
    private final List<Listener> listeners = new ArrayList<>();
    private DroneSessionManager sessionManager;
    private UnitSystem unitSystem;
    private User user;
    private Device device;
    private Version kernelVersion;
    private MissionExecutor missionExecutor;
    private FuncExecutor funcExecutor;
    private ModeExecutor modeExecutor;

    public static synchronized Evnorix getInstance() {
        if (instance == null) {
            instance = new Evnorix();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** Registers the SDK with the app's drone session manager; a drone closing during a mission ends its engagement. */
    public void setSessionManager(DroneSessionManager sessionManager) {
        this.sessionManager = sessionManager;
        sessionManager.addListener(new DroneSessionManager.Listener() {
            @Override
            public void onOpened(DroneSession session) {
            }

            @Override
            public void onClosed(DroneSession session) {
                if (missionExecutor != null) {
                    missionExecutor.disconnected();
                }
            }
        });
    }

    public DroneSessionManager getSessionManager() {
        return sessionManager;
    }

    public void setUnitSystem(UnitSystem unitSystem) {
        this.unitSystem = unitSystem;
    }

    public UnitSystem getUnitSystem() {
        return unitSystem;
    }

    public void identifyUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void identifyDevice(Device device) {
        this.device = device;
    }

    public Device getDevice() {
        return device;
    }

    /** Installs the kernel, a JSON text that names its "version". */
    public Version installKernel(String kernel) throws JSONException {
        kernelVersion = new Version(new JSONObject(kernel).getString("version"));
        return kernelVersion;
    }

    public Version getKernelVersion() {
        return kernelVersion;
    }

    /** The flag asks for more of the session's state than this stand-in keeps; it gives the same JSON either way. */
    public static JSONObject getDroneSessionAsJSON(DroneSession session, boolean includeState) throws JSONException {
        return new JSONObject()
                .put("id", session.getId())
                .put("serialNumber", session.getSerialNumber())
                .put("name", session.getName())
                .put("model", session.getModel())
                .put("firmwarePackageVersion", session.getFirmwarePackageVersion());
    }

    public void loadMission(String mission, MissionExecutor.Listener listener, String detailsURL, Consumer<String> error) throws UnregisteredException, KernelUnavailableException {
        loadPlan(null, mission, false, listener, detailsURL, error);
    }

    public void loadMissionCopy(String copyID, String mission, MissionExecutor.Listener listener, String detailsURL, Consumer<String> error) throws UnregisteredException, KernelUnavailableException {
        loadPlan(copyID, mission, false, listener, detailsURL, error);
    }

    /** Loads a mission under the given ID (null: the text's own). */
    public void loadPlan(String id, String plan, boolean verification, MissionExecutor.Listener listener, String detailsURL, Consumer<String> error) throws UnregisteredException, KernelUnavailableException {
        checkLoadable();
        try {
            missionExecutor = new MissionExecutor(id, new JSONObject(plan), verification, detailsURL, listener);
        } catch (JSONException e) {
            error.accept("Unable to read the mission: " + e.getMessage());
            return;
        }
        for (Listener each : listeners) {
            each.onMissionLoaded(missionExecutor);
        }
        missionExecutor.estimate();
    }

    public MissionExecutor getMissionExecutor() {
        return missionExecutor;
    }

    public void loadFunc(String id, String func, String missionID, String modeID, Object metadata, FuncExecutor.Listener listener, Consumer<String> error) throws UnregisteredException, KernelUnavailableException {
        checkLoadable();
        try {
            funcExecutor = new FuncExecutor(id, new JSONObject(func), missionID, modeID, metadata, listener);
        } catch (JSONException e) {
            error.accept("Unable to read the function: " + e.getMessage());
            return;
        }
        for (Listener each : listeners) {
            each.onFuncLoaded(funcExecutor);
        }
    }

    public FuncExecutor getFuncExecutor() {
        return funcExecutor;
    }

    /** The app's metadata stays with the app: nothing reads a mode's metadata back. */
    public void loadMode(String id, Object metadata, String mode, ModeExecutor.Listener listener, Consumer<String> error) throws UnregisteredException, KernelUnavailableException {
        checkLoadable();
        try {
            modeExecutor = new ModeExecutor(id, new JSONObject(mode), listener);
        } catch (JSONException e) {
            error.accept("Unable to read the mode: " + e.getMessage());
            return;
        }
        for (Listener each : listeners) {
            each.onModeLoaded(modeExecutor);
        }
    }

    public ModeExecutor getModeExecutor() {
        return modeExecutor;
    }

    private void checkLoadable() throws UnregisteredException, KernelUnavailableException {
        if (sessionManager == null) {
            throw new UnregisteredException();
        }
        if (kernelVersion == null) {
            throw new KernelUnavailableException();
        }
    }

    public static class UnregisteredException extends Exception {
    }

    public static class KernelUnavailableException extends Exception {
    }

    public interface Listener {
        void onRegistered(String error);

        void onMissionLoaded(MissionExecutor executor);

        void onMissionUnloaded(MissionExecutor executor);

        void onFuncLoaded(FuncExecutor executor);

        void onFuncUnloaded(FuncExecutor executor);

        void onModeLoaded(ModeExecutor executor);

        void onModeUnloaded(ModeExecutor executor);

        void onCameraFocusCalibrationRequested(CameraFocusCalibration calibration);

        void onCameraFocusCalibrationUpdated(CameraFocusCalibration calibration);
    }
}
