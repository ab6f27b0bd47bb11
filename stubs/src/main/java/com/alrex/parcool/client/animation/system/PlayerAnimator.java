// Stand-in for ParCool's per-player animator (not the real one): whether it plays a ParCool animation.
package com.alrex.parcool.client.animation.system;

public class PlayerAnimator {
    /** Id of the ParCool animation now playing (e.g. "vault"), null when idle; a session or test sets it. */
    public String playing;

    public boolean isIdle() {
        return playing == null;
    }
}
