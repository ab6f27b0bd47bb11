// Stand-in for Entity Model Features' traben.entity_model_features.EMF (not the real one): gives its config handler.
package traben.entity_model_features;

import traben.entity_model_features.config.EMFConfigHandler;

public final class EMF {
    /** The live config handler; null stands for a config not loaded yet (a session or test may set it). */
    public static EMFConfigHandler configHandler = new EMFConfigHandler();

    public static EMFConfigHandler config() {
        return configHandler;
    }
}
