// Stand-in for the Honeywell AIDC device SDK (com.honeywell.aidc, not served by any registry): the trigger pressed (true) or let go (false).
package com.honeywell.aidc;

public class TriggerStateChangeEvent {

    private final boolean _state;

    TriggerStateChangeEvent(boolean state) {
        _state = state;
    }

    public boolean getState() {
        return _state;
    }
}
