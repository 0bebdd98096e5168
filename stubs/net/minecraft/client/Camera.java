// Stand-in for Minecraft's Camera: only the members this mod calls; a plain position and rotation, set at its
// entity's eyes, or behind or in front of them in third person.
package net.minecraft.client;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;
    private Entity entity;
    private boolean detached;

    /**
     * At the entity's eyes, looking where it looks (first person). Detached (third person), turned round toward the
     * entity where reversed, then moved back from the eyes by up to 4 blocks, stopping short of a block in the way.
     */
    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
            float partialTick) {
        this.entity = entity;
        this.detached = detached;
        position = entity.getEyePosition(partialTick);
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        setAnglesInternal(detached && thirdPersonReverse ? yaw + 180.0F : yaw,
                detached && thirdPersonReverse ? -pitch : pitch);
        if (!detached) return;
        Vec3 back = Vec3.directionFromRotation(xRot, yRot).scale(-4.0);
        HitResult hit = level.clip(new ClipContext(position, position.add(back), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, entity));
        double distance = hit.getType() == HitResult.Type.MISS ? 4.0
                : Math.max(0.0, hit.getLocation().distanceTo(position) - 0.1);
        position = position.add(back.scale(distance / 4.0));
    }

    /** Forge's camera angles: the rotation follows them. */
    public void setAnglesInternal(float yaw, float pitch) {
        yRot = yaw;
        xRot = pitch;
        rotation.rotationYXZ(-yaw * Mth.DEG_TO_RAD, pitch * Mth.DEG_TO_RAD, 0.0F);
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public Vector3f getUpVector() {
        return rotation.transform(new Vector3f(0.0F, 1.0F, 0.0F));
    }

    public Vector3f getLeftVector() {
        return rotation.transform(new Vector3f(1.0F, 0.0F, 0.0F));
    }

    public FogType getFluidInCamera() {
        return FogType.NONE;
    }
}
