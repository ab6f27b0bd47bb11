// Stand-in for ParCool's com.alrex.parcool.client.animation.system.config.AnimationSystemConfig (not the real one): the animation switch.
package com.alrex.parcool.client.animation.system.config;

public class AnimationSystemConfig {
    private static final AnimationSystemConfig INSTANCE = new AnimationSystemConfig();

    /** ParCool's "animations on" option; a session or test sets it. */
    public final BoolValue enableAnimation = new BoolValue(true);

    public static AnimationSystemConfig getInstance() {
        return INSTANCE;
    }

    /** One boolean config value. */
    public static final class BoolValue {
        private boolean value;

        public BoolValue(boolean value) {
            this.value = value;
        }

        public Boolean get() {
            return value;
        }

        public void set(boolean value) {
            this.value = value;
        }
    }
}
