// Stand-in for KosmX PlayerAnimator's dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer (not the real one): a tick counter up to a stop tick.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer implements IAnimation {
    private final int stopTick;
    private int currentTick;

    public KeyframeAnimationPlayer(int stopTick) {
        this.stopTick = stopTick;
    }

    public void setCurrentTick(int tick) {
        currentTick = tick;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    public int getStopTick() {
        return stopTick;
    }

    @Override
    public boolean isActive() {
        return currentTick < stopTick;
    }
}
