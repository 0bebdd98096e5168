// Stand-in for Minecraft's Camera: only the members this mod calls; a plain position and rotation.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private float xRot;
    private float yRot;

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
