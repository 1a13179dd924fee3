// Stand-in for the Evnorix flight SDK's drone session manager: it holds the open drone session and
// tells its listeners when one opens and closes.
package com.evnorix.core;

import java.util.ArrayList;
import java.util.List;

public abstract class DroneSessionManager {
    private final List<Listener> listeners = new ArrayList<>();
    private DroneSession session;

    public DroneSession getSession() {
        return session;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    protected void open(DroneSession session) {
        this.session = session;
        for (Listener listener : listeners) {
            listener.onOpened(session);
        }
    }

    protected void close() {
        DroneSession closed = session;
        session = null;
        for (Listener listener : listeners) {
            listener.onClosed(closed);
        }
    }

    public interface Listener {
        void onOpened(DroneSession session);

        void onClosed(DroneSession session);
    }
}
