// Stand-in for Minecraft's SoundType: the sounds a block makes; only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public class SoundType {
    public static final SoundType GRASS = new SoundType(SoundEvents.GRASS_STEP);
    public static final SoundType GLASS = new SoundType(SoundEvents.GLASS_HIT);

    private final SoundEvent stepSound;

    public SoundType(SoundEvent stepSound) {
        this.stepSound = stepSound;
    }

    public SoundEvent getStepSound() {
        return stepSound;
    }
}
