/* Stand-in for the gateway's custom-assertion API (the host cannot be had here): only the members that the plug-in calls. */
package com.dalretec.policy.assertion.ext.store;

import java.util.List;

public interface KeyValueStoreChangeEventListener {
    enum Operation { CREATE, UPDATE, DELETE }

    interface Event {
        Operation getOperation();

        String getKey();
    }

    interface Callback {
        String getKeyPrefix();

        void onEvent(List<Event> events);
    }

    void add(Callback callback);

    void remove(Callback callback);
}
