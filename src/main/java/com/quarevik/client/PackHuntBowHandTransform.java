package com.quarevik.client;

import com.quarevik.item.PackHuntBowItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** First-person hand transform of the pack-hunt bow while it is raised and drawn. */
public final class PackHuntBowHandTransform {
    /** Where the hand holds the bow before the raise, for the right arm; x is mirrored for the left. */
    private static final float HAND_X = 0.5F;
    private static final float HAND_Y = -0.5F;
    private static final float HAND_Z = -0.7F;
    /** How far the hand is lowered while the bow is being equipped. */
    private static final float EQUIP_DROP = 0.6F;

    private PackHuntBowHandTransform() {}

    /** Applies the raise-and-draw pose; false leaves an undrawn bow to the default transform. */
    public static boolean apply(PoseStack pose, LocalPlayer player, HumanoidArm arm, ItemStack stack,
            float partialTick, float equipProgress, float swingProgress) {
        if (!player.isUsingItem() || player.getUseItem() != stack) {
            return false;
        }
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;
        PackHuntBowPose.HandPose hand = PackHuntBowPose.hand(player.getTicksUsingItem() + partialTick,
                PackHuntBowItem.drawTicks(stack, player), side);
        pose.translate(side * HAND_X + hand.lateral(), HAND_Y - equipProgress * EQUIP_DROP + hand.vertical(),
                HAND_Z + hand.depth());
        pose.mulPose(Axis.XP.rotationDegrees((float) hand.pitchDegrees()));
        pose.mulPose(Axis.YP.rotationDegrees((float) hand.aimYawDegrees()));
        pose.mulPose(Axis.ZP.rotationDegrees((float) hand.rollDegrees()));
        // The drawing arm pushes the bow out, then the bow turns across the body.
        pose.translate(0.0, 0.0, -hand.forward());
        pose.mulPose(Axis.YP.rotationDegrees((float) hand.yawDegrees()));
        pose.scale(1.0F, 1.0F, (float) hand.depthScale());
        return true;
    }
}
