// Stand-in for the Evnorix flight SDK's mission executor: a mission built from its JSON text (id,
// descriptors, estimate {time}), with its details URL and verification flag, whose execution time
// grows with each step.
package com.evnorix.core;

import com.evnorix.core.kernel.core.Message;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class MissionExecutor extends Executor {
    private final Listener listener;
    private final Estimate estimate;
    private double executionDuration;

    MissionExecutor(String id, JSONObject json, boolean verification, String detailsURL, Listener listener) throws JSONException {
        super(id, json.put("verification", verification).putOpt("detailsURL", detailsURL));
        JSONObject estimate = json.optJSONObject("estimate");
        this.estimate = estimate == null ? null : new Estimate(estimate.getDouble("time"));
        this.listener = listener;
    }

    void estimate() {
        listener.onMissionEstimating(this);
        if (estimate != null) {
            listener.onMissionEstimated(this, estimate);
        }
    }

    public Estimate getEstimate() {
        return estimate;
    }

    public double getExecutionDuration() {
        return executionDuration;
    }

    public String getStatusRaw() {
        if (isEngaged()) {
            return "executing";
        }
        if (estimate != null && executionDuration >= estimate.time) {
            return "finished";
        }
        return executionDuration > 0 ? "interrupted" : "ready";
    }

    public void getMissionSerialized(Consumer<String> callback) {
        callback.accept(json.toString());
    }

    /** The drone closed its session while the mission was engaged. */
    void disconnected() {
        if (end()) {
            listener.onMissionUpdatedDisconnected(this, getEngagement());
        }
    }

    @Override
    Message[] engageDisallowedReasons() {
        return listener.missionEngageDisallowedReasons(this);
    }

    @Override
    void engaging() {
        listener.onMissionEngaging(this);
    }

    @Override
    void engaged(Engagement engagement) {
        listener.onMissionEngaged(this, engagement);
    }

    @Override
    void executed(Engagement engagement, double seconds) {
        executionDuration += seconds;
        listener.onMissionExecuted(this, engagement);
    }

    @Override
    void disengaged(Engagement engagement, Message reason) {
        listener.onMissionDisengaged(this, engagement, reason);
    }

    public static class Estimate {
        public final double time;

        Estimate(double time) {
            this.time = time;
        }
    }

    public interface Listener {
        void onMissionEstimating(MissionExecutor executor);

        void onMissionEstimated(MissionExecutor executor, Estimate estimate);

        Message[] missionEngageDisallowedReasons(MissionExecutor executor);

        void onMissionEngaging(MissionExecutor executor);

        void onMissionEngaged(MissionExecutor executor, Engagement engagement);

        void onMissionExecuted(MissionExecutor executor, Engagement engagement);

        void onMissionDisengaged(MissionExecutor executor, Engagement engagement, Message reason);

        void onMissionUpdatedDisconnected(MissionExecutor executor, Engagement engagement);
    }
}
