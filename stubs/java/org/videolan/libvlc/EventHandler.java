package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the old LibVLC Android API's EventHandler (that API is in no served libvlc): the
 * one list of handlers that hear player events. Each event is sent to every handler as a Message
 * whose data Bundle holds the event code under the int key "event" (260: playing).
 */
public class EventHandler {

    private static final EventHandler INSTANCE = new EventHandler();

    private final List<Handler> handlers = new ArrayList<Handler>();

    public static EventHandler getInstance() {
        return INSTANCE;
    }

    public synchronized void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.remove(handler);
    }

    /**
     * Only event 260 is ever sent: stop() and the end of media report nothing here, unlike the
     * real player.
     */
    synchronized void callback(int event) {
        for (Handler handler : handlers) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("event", event);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
