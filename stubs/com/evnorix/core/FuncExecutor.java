// Stand-in for the Evnorix flight SDK's function executor: a function built from its JSON text,
// which names the executable that it yields when it executes ("executable": type "Mission" or
// "Mode", descriptors, coordinate {latitude, longitude} and content).
package com.evnorix.core;

import com.evnorix.core.kernel.core.Descriptors;
import com.evnorix.core.kernel.core.GeoCoordinate;

import org.json.JSONObject;

public class FuncExecutor {
    public final String id;
    public final String missionID;
    public final String modeID;
    public final Object metadata;
    private final JSONObject json;
    private final Listener listener;
    private JSONObject executable;

    FuncExecutor(String id, JSONObject json, String missionID, String modeID, Object metadata, Listener listener) {
        this.id = id;
        this.json = json;
        this.missionID = missionID;
        this.modeID = modeID;
        this.metadata = metadata;
        this.listener = listener;
    }

    /** The dashboard user's part: executes the function, which yields its executable. */
    public void execute() {
        executable = json.optJSONObject("executable");
        listener.onFuncExecuted(this);
    }

    public String getExecutableType() {
        return executable == null ? null : executable.optString("type", null);
    }

    public Descriptors getExecutableDescriptors() {
        return executable == null ? null : Executor.descriptors(executable.optJSONObject("descriptors"));
    }

    public GeoCoordinate getExecutableCoordinate() {
        JSONObject coordinate = executable == null ? null : executable.optJSONObject("coordinate");
        return coordinate == null ? null : new GeoCoordinate(coordinate.optDouble("latitude"), coordinate.optDouble("longitude"));
    }

    public String getExecutableSerialized() {
        Object content = executable == null ? null : executable.opt("content");
        return content == null ? null : content.toString();
    }

    public interface Listener {
        void onFuncInputsChanged(FuncExecutor executor);

        void onFuncExecuted(FuncExecutor executor);
    }
}
