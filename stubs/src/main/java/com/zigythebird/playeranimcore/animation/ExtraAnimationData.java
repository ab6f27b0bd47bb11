// Stand-in for PlayerAnimationLib's com.zigythebird.playeranimcore.animation.ExtraAnimationData (not the real one).
package com.zigythebird.playeranimcore.animation;

import java.util.HashMap;
import java.util.Map;

/** Free-form values attached to an animation ("name" holds its id when loaded from a file). */
public class ExtraAnimationData {
    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
