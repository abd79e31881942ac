package com.baidu.wallet.core.fsm;

import java.util.ArrayList;
import java.util.List;

/**
 * Event-driven transition table over int states and events. On an event the transition leaving
 * the current state with that event sets the new state first and then runs its handler, so a
 * handler may send the next event from inside handle(). Events without a transition are ignored.
 */
public class PluginStateMachine {

    /** The work done on a transition. */
    public interface StateHandler {
        void handle();
    }

    /** One row of the table. */
    public class Transition {
        private final int fromState;
        private final int toState;
        private final int event;
        private final StateHandler handler;

        public Transition(int fromState, int toState, int event, StateHandler handler) {
            this.fromState = fromState;
            this.toState = toState;
            this.event = event;
            this.handler = handler;
        }
    }

    private final List<Transition> transitions = new ArrayList<Transition>();

    private int currentState;

    public PluginStateMachine(int initialState) {
        currentState = initialState;
    }

    public synchronized void addTransition(Transition t) {
        transitions.add(t);
    }

    public void handleEvent(int event) {
        Transition found = null;
        synchronized (this) {
            for (Transition t : transitions) {
                if (t.fromState == currentState && t.event == event) {
                    found = t;
                    break;
                }
            }
            if (found == null) {
                return;
            }
            currentState = found.toState;
        }
        if (found.handler != null) {
            found.handler.handle();
        }
    }

    /** The handlers' name for handleEvent. */
    public void sendEvent(int event) {
        handleEvent(event);
    }

    /** Same as sendEvent. */
    public void fireEvent(int event) {
        handleEvent(event);
    }

    public synchronized void setState(int state) {
        currentState = state;
    }
}
