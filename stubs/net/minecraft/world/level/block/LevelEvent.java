// Stand-in for Minecraft's LevelEvent: the event numbers this mod passes to Level.levelEvent.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int PARTICLES_DESTROY_BLOCK = 2001;

    private LevelEvent() {
    }
}
