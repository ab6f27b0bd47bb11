// Stand-in for KosmX PlayerAnimator's dev.kosmx.playerAnim.api.layered.IAnimation (not the real one): something a layer can play.
package dev.kosmx.playerAnim.api.layered;

public interface IAnimation {
    boolean isActive();
}
