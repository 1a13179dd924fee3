// Stand-in for the Evnorix flight SDK's mode executor: a mode built from its JSON text (id,
// descriptors).
package com.evnorix.core;

import com.evnorix.core.kernel.core.Message;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class ModeExecutor extends Executor {
    private final Listener listener;

    ModeExecutor(String id, JSONObject json, Listener listener) throws JSONException {
        super(id, json);
        this.listener = listener;
    }

    public void getExecutableSerialized(Consumer<String> callback) {
        callback.accept(json.toString());
    }

    @Override
    Message[] engageDisallowedReasons() {
        return listener.modeEngageDisallowedReasons(this);
    }

    @Override
    void engaging() {
        listener.onModeEngaging(this);
    }

    @Override
    void engaged(Engagement engagement) {
        listener.onModeEngaged(this, engagement);
    }

    @Override
    void executed(Engagement engagement, double seconds) {
        listener.onModeExecuted(this, engagement);
    }

    @Override
    void disengaged(Engagement engagement, Message reason) {
        listener.onModeDisengaged(this, engagement, reason);
    }

    public interface Listener {
        Message[] modeEngageDisallowedReasons(ModeExecutor executor);

        void onModeEngaging(ModeExecutor executor);

        void onModeEngaged(ModeExecutor executor, Engagement engagement);

        void onModeExecuted(ModeExecutor executor, Engagement engagement);

        void onModeDisengaged(ModeExecutor executor, Engagement engagement, Message reason);
    }
}
