// Stand-in for GeckoLib's BoneSnapshot: only the members this mod calls.
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

/** The rotation, position and scale of a bone at the time it was taken. */
public class BoneSnapshot {
    private final float rotX, rotY, rotZ, posX, posY, posZ, scaleX, scaleY, scaleZ;

    public BoneSnapshot(GeoBone bone) {
        rotX = bone.getRotX();
        rotY = bone.getRotY();
        rotZ = bone.getRotZ();
        posX = bone.getPosX();
        posY = bone.getPosY();
        posZ = bone.getPosZ();
        scaleX = bone.getScaleX();
        scaleY = bone.getScaleY();
        scaleZ = bone.getScaleZ();
    }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
}
