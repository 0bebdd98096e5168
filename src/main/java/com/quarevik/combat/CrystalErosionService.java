/*
 * Stores crystal erosion state in an entity attachment and keeps a movement-speed modifier and
 * ErosionMirror in step with it. Every change passes through setState. On the server, setState
 * writes the attachment, reapplies the modifier, syncs the mirror and reports gains. applyTail and
 * tickDecay derive the next state from the current one and hand it to setState, and tickDecay also
 * reports fades.
 */
package com.quarevik.combat;

import com.quarevik.forge.attachment.AttachmentType;
import com.quarevik.forge.attachment.ForgeAttachments;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CrystalErosionService {
    /**
     * One fixed id lets the modifier be removed and re-added without ever stacking duplicates.
     */
    public static final ResourceLocation SPEED_MODIFIER_ID = ResourceLocation.fromNamespaceAndPath(
            "bestiary_unbound", "crystal_erosion_speed");

    private CrystalErosionService() {}

    public static CrystalErosionState read(LivingEntity entity, AttachmentType<CrystalErosionState> attachment) {
        return ForgeAttachments.getData(entity, attachment);
    }

    public static boolean setState(LivingEntity entity, AttachmentType<CrystalErosionState> attachment,
            CrystalErosionState next) {
        // The client never writes state and always gets false.
        if (entity.level().isClientSide) return false;
        CrystalErosionState previous = ForgeAttachments.getData(entity, attachment);
        // An unchanged state returns false and skips the modifier and mirror work, so tickDecay
        // reports a fade only when state really changed.
        if (previous.equals(next)) return false;
        ForgeAttachments.setData(entity, attachment, next);
        applySpeedModifier(entity, next);
        ErosionMirror.sync(entity, next, entity.level().getGameTime());
        // Gain is reported only when stacks rise, for example from 2 to 3, not on decay or on an
        // equal count.
        if (next.stacks() > previous.stacks()) ErosionMirror.gained(entity, next.stacks());
        return true;
    }

    public static CrystalErosionState applyTail(LivingEntity entity,
            AttachmentType<CrystalErosionState> attachment, long gameTime) {
        return applyTail(entity, attachment, gameTime, 1);
    }

    public static CrystalErosionState applyTail(LivingEntity entity,
            AttachmentType<CrystalErosionState> attachment, long gameTime, int amount) {
        // Amounts outside 1 to 5, such as 0 or 6, throw before any state is read.
        if (amount <= 0 || amount > 5) throw new IllegalArgumentException(
                "tail erosion amount must be in [1, 5]");
        CrystalErosionState next = read(entity, attachment).applyTail(gameTime, amount);
        setState(entity, attachment, next);
        // Returns the computed state even when setState made no change, for example on the client.
        return next;
    }

    public static CrystalErosionState tickDecay(LivingEntity entity,
            AttachmentType<CrystalErosionState> attachment, long gameTime) {
        CrystalErosionState current = read(entity, attachment);
        CrystalErosionState next = current.decayAt(gameTime);
        // Fade is reported only if the write happened and stacks dropped, for example from 3 to 2.
        if (setState(entity, attachment, next) && next.stacks() < current.stacks()) ErosionMirror.faded(entity);
        return next;
    }

    public static void restoreModifier(LivingEntity entity, AttachmentType<CrystalErosionState> attachment) {
        applySpeedModifier(entity, read(entity, attachment));
    }

    private static void applySpeedModifier(LivingEntity entity, CrystalErosionState state) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Removing first makes reapplication replace the old modifier, and at zero stacks no
        // modifier remains. ADD_MULTIPLIED_TOTAL scales total speed by one plus the profile
        // amount.
        speed.removeModifier(SPEED_MODIFIER_ID);
        if (state.stacks() > 0) speed.addTransientModifier(new AttributeModifier(SPEED_MODIFIER_ID,
                CrystalSpeedProfile.modifierAmount(state.stacks()), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
