package com.seldania.smoothplayeranimations.state;

/**
 * Who currently owns the player's upper body this tick, as reported by {@link ActionController}.
 *
 * <ul>
 *   <li>{@link #FREE} — nothing of ours holds the upper body; the locomotion base may play full-body
 *       and idle fidgets may run.</li>
 *   <li>{@link #OURS} — our own action owns the upper body.</li>
 *   <li>{@link #YIELD} — the upper body is yielded; the locomotion replay masks the arms out.</li>
 * </ul>
 */
public enum UpperBodyMode {
    FREE,
    /**
     * The arms stay unmasked because only YIELD masks them; fidgets stay off because they need
     * FREE.
     */
    OURS,
    YIELD
}
