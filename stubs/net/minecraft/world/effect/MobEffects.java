// Stand-in for Minecraft's MobEffects: only the members this mod calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = register(MobEffectCategory.HARMFUL, 0x1F1F23);
    public static final Holder<MobEffect> DARKNESS = register(MobEffectCategory.HARMFUL, 0x292721);
    public static final Holder<MobEffect> GLOWING = register(MobEffectCategory.NEUTRAL, 0x94A061);
    public static final Holder<MobEffect> LEVITATION = register(MobEffectCategory.HARMFUL, 0xCEFFFF);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(MobEffectCategory category, int color) {
        // Direct holders; Minecraft's are references from its effect registry.
        return Holder.direct(new MobEffect(category, color));
    }
}
