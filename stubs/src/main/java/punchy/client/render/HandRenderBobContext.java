// Stand-in for Punchy's punchy.client.render.HandRenderBobContext (not the real one): set while first-person hands draw.
package punchy.client.render;

public final class HandRenderBobContext {
    /** True while a first-person hand/item draw is in progress; a session or test sets it. */
    public static boolean renderingHands;

    public static boolean isRenderingHands() {
        return renderingHands;
    }
}
