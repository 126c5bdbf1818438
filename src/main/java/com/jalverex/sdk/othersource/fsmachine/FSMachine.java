/*
 * Runs a state machine in which each integer state owns a table from message names to callbacks.
 * process looks a message up in the current state's table and either runs or drops it. enter
 * switches state, fires the state callback's exit and entry hooks, runs the new state's own
 * "entry" message and then replays what enqueue handlers kept. Once the final state is reached,
 * process and enter do nothing.
 */
package com.jalverex.sdk.othersource.fsmachine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A finite state machine whose states are integers and whose inputs are named messages. Every
 * handler runs on the thread of the Handler given to the constructor: process and enter run at
 * once when called on that thread and are posted to it otherwise.
 */
public class FSMachine {
    public interface FSMachineStateCallback {
        void onStateEntry(Integer value);
        void onStateExit(Integer value);
        String nameForState(Integer index);
    }

    public static final On.OnCB NO_OP = new On.OnCB() {
        @Override
        public void on(String name, ArrayList args) {
        }
    };

    private final Handler handler;
    /**
     * Maps a state number to that state's name-to-callback table; a state with no table drops
     * every message.
     */
    private final HashMap<Integer, HashMap<String, On.OnCB>> handlers = new HashMap<>();
    // messages kept by enqueue() until the next state change, each as {name, args}
    private ArrayList<Object[]> kept = new ArrayList<>();
    /**
     * -1 means no state has been entered yet: enter skips onStateExit for it, and nameOf prints it
     * as a plain number.
     */
    private int state = -1;
    /**
     * Null means no final state, so the machine never freezes.
     */
    private Integer finalState = null;
    private boolean log = false;
    private String logName;
    private FSMachineStateCallback stateCallback;

    public FSMachine(Handler handler) {
        this.handler = handler;
    }

    public static On[] group(On... handlers) {
        return handlers;
    }

    public void addHandlers(int state, On[] group) {
        HashMap<String, On.OnCB> byName = new HashMap<>();
        for (On on : group) {
            byName.put(on.name, on.cb);
        }
        // Replaces any table already added for this state. If two On entries in the group share a
        // name, the later one wins.
        handlers.put(state, byName);
    }

    public void setFinalState(int state) {
        finalState = state;
    }

    public void setLog(boolean log, String name) {
        this.log = log;
        this.logName = name;
    }

    public void setStateCallback(FSMachineStateCallback callback) {
        stateCallback = callback;
    }

    public int getState() {
        return state;
    }

    /**
     * A handler that keeps the message with its arguments, to be processed again against the
     * next state.
     */
    public On.OnCB enqueue() {
        return new On.OnCB() {
            @Override
            public void on(String name, ArrayList args) {
                kept.add(new Object[]{name, args});
            }
        };
    }

    public void process(final String name, final ArrayList args) {
        onHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Messages reaching a machine in its final state are discarded, not kept.
                if (!isFinal()) {
                    dispatch(name, args);
                }
            }
        });
    }

    /**
     * Leaves the current state and enters the given one, runs its "entry" handler, then
     * processes the kept messages against it. A nested enter from a handler replays them itself.
     */
    public void enter(final int newState) {
        onHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (isFinal()) {
                    return;
                }
                // The exit is reported for the old state before the field changes, and skipped on
                // the first enter while state is still -1.
                if (stateCallback != null && state >= 0) {
                    stateCallback.onStateExit(state);
                }
                state = newState;
                log("enter " + nameOf(newState));
                if (stateCallback != null) {
                    stateCallback.onStateEntry(newState);
                }
                // Entry handlers already see state set to newState, so any process or enter they
                // call acts against the new state.
                dispatch("entry", new ArrayList());
                // This is skipped when entry moved elsewhere. For example, if enter(0) runs an
                // entry that calls enter(1), state is 1 here and the kept messages have already
                // gone to state 1.
                if (state == newState) {
                    ArrayList<Object[]> replay = kept;
                    // The list is swapped out before the replay. Messages that an enqueue handler
                    // keeps again during the replay then wait for the following change instead of
                    // growing the list being iterated.
                    kept = new ArrayList<>();
                    for (Object[] message : replay) {
                        dispatch((String) message[0], (ArrayList) message[1]);
                    }
                }
            }
        });
    }

    private void dispatch(String name, ArrayList args) {
        HashMap<String, On.OnCB> byName = handlers.get(state);
        // A missing table and a missing name are treated alike: the message is logged and lost.
        On.OnCB cb = byName != null ? byName.get(name) : null;
        if (cb == null) {
            log("dropped " + name + " in " + nameOf(state));
            return;
        }
        log("process " + name + " in " + nameOf(state));
        cb.on(name, args);
    }

    private boolean isFinal() {
        return finalState != null && state == finalState;
    }

    private void onHandlerThread(Runnable task) {
        // Calls from the handler's own thread run synchronously, so a nested enter completes
        // before the outer one checks state. Calls from other threads are only queued and return
        // at once.
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    private String nameOf(int value) {
        // Negative values, such as the initial -1, are never passed to nameForState.
        return stateCallback != null && value >= 0 ? stateCallback.nameForState(value) : String.valueOf(value);
    }

    private void log(String message) {
        if (log) {
            Log.d(logName, message);
        }
    }
}
