// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (not the real class): a status effect.
package net.minecraft.world.effect;

public final class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
