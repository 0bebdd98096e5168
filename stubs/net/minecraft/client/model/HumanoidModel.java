// Stand-in for Minecraft's HumanoidModel: only the members this mod calls; it draws nothing.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
}
