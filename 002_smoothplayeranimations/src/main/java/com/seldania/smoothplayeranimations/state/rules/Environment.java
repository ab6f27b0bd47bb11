/*
 * Names the environments a player can be in and answers per-environment questions such as
 * usesCemBase; classification is delegated to EnvironmentRules.
 */
package com.seldania.smoothplayeranimations.state.rules;

import com.seldania.smoothplayeranimations.state.PlayerSnapshot;

public enum Environment {

    RIDING,
    ELYTRA,
    WATER,
    CLIMB,
    AIR,
    BOUNCE,
    GROUND;

    public static Environment classify(PlayerSnapshot s) {
        return EnvironmentRules.classify(s);
    }

    /**
     * True for every constant.
     */
    public boolean borrowsGroundUpper() { return true; }

    public boolean usesCemBase(boolean fullCoverage) {
        // ELYTRA, WATER and CLIMB follow the caller's fullCoverage flag; RIDING and BOUNCE are
        // always false, AIR and GROUND always true.
        return switch (this) {
            case RIDING, BOUNCE -> false;
            case ELYTRA, WATER, CLIMB -> fullCoverage;
            case AIR, GROUND -> true;
        };
    }
}
