// Stand-in for the Evnorix flight SDK's executor, the base of the mission and mode executors: built
// from the executable's JSON text, it engages on the open drone session when its listener allows,
// counts its engagements and their time, and gives the executable's JSON back.
package com.evnorix.core;

import com.evnorix.core.kernel.core.Descriptors;
import com.evnorix.core.kernel.core.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Executor {
    public final String id;
    public final Descriptors descriptors;
    final JSONObject json;
    private Engagement engagement;
    private boolean engaged;
    private int engagementCount;
    private double engagementsTimeElapsed;

    Executor(String id, JSONObject json) throws JSONException {
        this.id = id != null ? id : json.getString("id");
        this.json = json.put("id", this.id);
        this.descriptors = descriptors(json.getJSONObject("descriptors"));
    }

    static Descriptors descriptors(JSONObject json) {
        if (json == null) {
            return null;
        }
        JSONArray tags = json.optJSONArray("tags");
        String[] list = new String[tags == null ? 0 : tags.length()];
        for (int i = 0; i < list.length; i++) {
            list[i] = tags.optString(i);
        }
        return new Descriptors(json.optString("name", null), json.optString("description", null), list);
    }

    abstract Message[] engageDisallowedReasons();

    abstract void engaging();

    abstract void engaged(Engagement engagement);

    abstract void executed(Engagement engagement, double seconds);

    abstract void disengaged(Engagement engagement, Message reason);

    /** The dashboard user's part: engages on the open drone session; answers why it is refused, or null. */
    public Message[] engage() {
        DroneSession session = Evnorix.getInstance().getSessionManager().getSession();
        Message[] reasons = session == null ? new Message[]{new Message("No drone connected", null)} : engageDisallowedReasons();
        if (reasons != null && reasons.length > 0) {
            return reasons;
        }
        engaging();
        engagement = new Engagement(session, json.optString("executionEngine", "evnorix"));
        engaged = true;
        engagementCount++;
        engaged(engagement);
        return null;
    }

    /** The drone's part: one execution step of the given seconds while engaged. */
    public void step(double seconds) {
        if (engaged) {
            engagementsTimeElapsed += seconds;
            executed(engagement, seconds);
        }
    }

    public void disengage(Message reason) {
        if (end()) {
            disengaged(engagement, reason);
        }
    }

    /** Ends the engagement; true when there was one. */
    boolean end() {
        boolean ended = engaged;
        engaged = false;
        return ended;
    }

    Engagement getEngagement() {
        return engagement;
    }

    public boolean isEngaged() {
        return engaged;
    }

    public int getEngagementCount() {
        return engagementCount;
    }

    public double getEngagementsTimeElapsed() {
        return engagementsTimeElapsed;
    }

    public String getDeviceSerialized() {
        Device device = Evnorix.getInstance().getDevice();
        return device == null ? null : "{\"id\":" + JSONObject.quote(device.id) + "}";
    }

    /** The JSON of the drone session of the last engagement. */
    public String getDroneSerialized() {
        try {
            return engagement == null ? null : Evnorix.getDroneSessionAsJSON(engagement.droneSession, false).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static class Engagement {
        public final DroneSession droneSession;
        private final String executionEngine;

        Engagement(DroneSession droneSession, String executionEngine) {
            this.droneSession = droneSession;
            this.executionEngine = executionEngine;
        }

        public String getExecutionEngineRaw() {
            return executionEngine;
        }
    }
}
