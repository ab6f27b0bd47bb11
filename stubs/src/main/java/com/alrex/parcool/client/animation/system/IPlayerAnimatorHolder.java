// Stand-in for ParCool's com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder (not the real one): a player with a ParCool animator.
package com.alrex.parcool.client.animation.system;

public interface IPlayerAnimatorHolder {
    PlayerAnimator getParCoolPlayerAnimator();
}
