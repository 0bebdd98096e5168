/*
 * Listens for finished living-damage events. When crystal shatter damage actually lands on a
 * target that carries erosion stacks, it sends a fracture effect payload to players tracking the
 * target and plays a crystal-break sound. Other code can also call the public emit method directly
 * with a stack count.
 */
package com.quarevik.combat;

import com.quarevik.forge.event.LivingDamageEvent;
import com.quarevik.forge.network.Packets;
import com.quarevik.network.CrystalVfxPayload;
import com.quarevik.registry.ModAttachments;
import com.quarevik.registry.ModDamageTypes;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays the visual and sound feedback when crystal shatter damage hits an eroded target. */
@Mod.EventBusSubscriber(modid = "bestiary_unbound")
public final class ErosionFractureFeedback {
    private ErosionFractureFeedback() {}

    @SubscribeEvent
    public static void fracture(LivingDamageEvent.Post event) {
        // Hits whose final damage is zero or less produce no feedback.
        if (!event.getSource().is(ModDamageTypes.CRYSTAL_SHATTER) || event.getNewDamage() <= 0.0F) return;
        LivingEntity target = event.getEntity();
        // Erosion is read from the target's attachment after the damage has been applied, so the
        // stack count reflects the post-hit state.
        int stacks = CrystalErosionService.read(target, ModAttachments.CRYSTAL_EROSION.get()).stacks();
        if (stacks > 0) emit(target, stacks);
    }

    public static void emit(LivingEntity target, int stacks) {
        // On the client this returns at once, so packets and sounds are only sent from the server.
        if (!(target.level() instanceof ServerLevel level)) return;
        Vec3 center = target.getBoundingBox().getCenter();
        // The stack count in the payload is capped at 5, so a target with 8 stacks renders the
        // same fracture as one with 5.
        Packets.sendToPlayersTrackingEntityAndSelf(target, new CrystalVfxPayload(
                CrystalVfxPayload.VfxEvent.EROSION_FRACTURE, target.getId(),
                center.x, center.y, center.z, Math.min(5, stacks)));
        ScorpionSoundscape.playCrystalBreak(level, center);
    }
}
