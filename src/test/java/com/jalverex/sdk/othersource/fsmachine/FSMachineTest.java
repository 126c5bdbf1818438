/*
 * Checks FSMachine on Robolectric's main looper, where the test thread is the handler's thread, so
 * process and enter act at once. One test uses a second thread to show that its calls are posted
 * instead.
 */
package com.jalverex.sdk.othersource.fsmachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FSMachineTest {
    private final FSMachine fsm = new FSMachine(new Handler(Looper.getMainLooper()));
    private final ArrayList<String> seen = new ArrayList<>();
    private final On.OnCB record = (name, args) -> seen.add(name + args);

    @Test
    public void keptMessageIsReplayedAndActedOnAfterTheChange() {
        // State 0 keeps m, and entering state 1 replays it with its arguments to the recording
        // handler.
        fsm.addHandlers(0, FSMachine.group(new On("m", fsm.enqueue())));
        fsm.addHandlers(1, FSMachine.group(new On("m", record)));
        fsm.enter(0);
        fsm.process("m", new ArrayList<>(Arrays.asList("x")));
        assertTrue(seen.isEmpty());
        fsm.enter(1);
        assertEquals(Arrays.asList("m[x]"), seen);
    }

    @Test
    public void messageWithNoHandlerIsDropped() {
        fsm.addHandlers(0, FSMachine.group(new On("other", FSMachine.NO_OP)));
        fsm.addHandlers(1, FSMachine.group(new On("m", record)));
        fsm.enter(0);
        // m has no handler in state 0, so it is dropped rather than kept and never reaches state
        // 1.
        fsm.process("m", new ArrayList());
        fsm.enter(1);
        assertTrue(seen.isEmpty());
    }

    @Test
    public void entryRunsOnEnterAndNestedEntersEndInTheLastState() {
        // State 0's entry enters 1 at once. The machine ends in state 1, and only state 1's entry
        // is recorded.
        fsm.addHandlers(0, FSMachine.group(new On("entry", (name, args) -> fsm.enter(1))));
        fsm.addHandlers(1, FSMachine.group(new On("entry", record)));
        fsm.enter(0);
        assertEquals(1, fsm.getState());
        assertEquals(Arrays.asList("entry[]"), seen);
    }

    @Test
    public void offThreadProcessIsPostedAndOnThreadRunsAtOnce() throws InterruptedException {
        fsm.addHandlers(0, FSMachine.group(new On("m", record)));
        fsm.enter(0);
        Thread other = new Thread(() -> fsm.process("m", new ArrayList()));
        other.start();
        other.join();
        // The call posted from the other thread waits until the main looper is idled.
        assertTrue(seen.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seen.size());
        fsm.process("m", new ArrayList());
        assertEquals(2, seen.size());
    }

    @Test
    public void nothingMovesAfterTheFinalState() {
        // Entering the final state itself still happens; after that, both process and enter are
        // ignored.
        fsm.setFinalState(2);
        fsm.addHandlers(2, FSMachine.group(new On("m", record)));
        fsm.enter(2);
        fsm.process("m", new ArrayList());
        fsm.enter(0);
        assertEquals(2, fsm.getState());
        assertTrue(seen.isEmpty());
    }
}
