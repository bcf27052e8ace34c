package com.motorola.camera.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class FsmTest {

    private final List<String> mRuns = new ArrayList<>();

    private FsmRunnable<String, Boolean[]> log(String what) {
        return (state, context, data) -> mRuns.add(what + ":" + state);
    }

    private Fsm<String, String, Boolean[]> build(Boolean[] allowed) {
        Fsm<String, String, Boolean[]> fsm = new Fsm<>(allowed, 2);
        State<String, String, Boolean[]> idle = new State<>("IDLE", null, log("exit"), null);
        idle.addTransition(new Transition<String, String, Boolean[]>("GO", "IDLE", "BUSY",
                (GuardedTransitionRunnable<Boolean[]>) (context, data) -> context[0]));
        fsm.addState(idle);
        fsm.addState(new State<>("BUSY", log("entry"), null, log("always")));
        fsm.setState("IDLE");
        return fsm;
    }

    @Test
    public void guardedTransitionWaitsForItsGuard() {
        Boolean[] allowed = {false};
        Fsm<String, String, Boolean[]> fsm = build(allowed);

        assertFalse(fsm.handleEvent("GO", null));
        assertEquals("IDLE", fsm.getState());
        assertTrue(mRuns.isEmpty());

        allowed[0] = true;
        assertTrue(fsm.handleEvent("GO", null));
        assertEquals("BUSY", fsm.getState());
        assertEquals(List.of("exit:IDLE", "always:BUSY", "entry:BUSY"), mRuns);
    }

    @Test
    public void unknownEventChangesNothing() {
        Fsm<String, String, Boolean[]> fsm = build(new Boolean[]{true});
        assertFalse(fsm.handleEvent("STOP", null));
        assertEquals("IDLE", fsm.getState());
    }
}
