// Stand-in for Minecraft's OwnableEntity: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import javax.annotation.Nullable;

public interface OwnableEntity {
    @Nullable
    UUID getOwnerUUID();

    @Nullable
    default LivingEntity getOwner() {
        UUID owner = getOwnerUUID();
        return owner == null || !(this instanceof Entity self)
                || !(self.level().getPlayerByUUID(owner) instanceof LivingEntity living) ? null : living;
    }
}
