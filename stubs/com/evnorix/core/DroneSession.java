// Stand-in for the Evnorix flight SDK's drone session: the connected drone's serial number, name,
// model and firmware, the ID it is identified by, and the listeners that hear what the drone does.
package com.evnorix.core;

import com.evnorix.core.command.CommandError;
import com.evnorix.core.kernel.command.Command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public class DroneSession {
    private final String serialNumber;
    private final String name;
    private final String model;
    private final String firmwarePackageVersion;
    private final Date opened = new Date(System.currentTimeMillis());
    private final List<Listener> listeners = new ArrayList<>();
    private String id = UUID.randomUUID().toString();

    public DroneSession(String serialNumber, String model, String name, String firmwarePackageVersion) {
        this.serialNumber = serialNumber;
        this.model = model;
        this.name = name;
        this.firmwarePackageVersion = firmwarePackageVersion;
    }

    public String getId() {
        return id;
    }

    public void identify(String id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getFirmwarePackageVersion() {
        return firmwarePackageVersion;
    }

    public Date getOpened() {
        return opened;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /** The drone's part: its state is read. */
    public void initialize() {
        tell(listener -> listener.onInitialized(this));
    }

    /** The drone's part: it knows where it is. */
    public void locate() {
        tell(listener -> listener.onLocated(this));
    }

    /** The drone's part: its motors start or stop. */
    public void setMotorsOn(boolean on) {
        tell(listener -> listener.onMotorsChanged(this, on));
    }

    private void tell(Consumer<Listener> call) {
        for (Listener listener : listeners) {
            call.accept(listener);
        }
    }

    public interface Listener {
        void onInitialized(DroneSession session);

        void onLocated(DroneSession session);

        void onMotorsChanged(DroneSession session, boolean value);

        void onCommandExecuted(DroneSession session, Command command);

        void onCommandFinished(DroneSession session, Command command, CommandError error);

        void onVideoFeedSourceUpdated(DroneSession session, Integer channel);

        void onCameraFileGenerated(DroneSession session, CameraFile cameraFile);
    }
}
