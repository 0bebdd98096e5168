// Stand-in for GeckoLib's GeoBone: only the members this mod calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3d;

import software.bernie.geckolib.animation.state.BoneSnapshot;

/**
 * One bone of a baked model: its pose, visibility, cubes and child bones. Each setter marks its part of the pose
 * as changed, so the animation pass leaves it alone until {@link #resetStateChanges()}.
 */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;
    private boolean childrenHidden;
    private boolean trackingMatrices;
    private final Matrix4f worldSpaceMatrix = new Matrix4f();
    private boolean rotationChanged, positionChanged, scaleChanged;
    private BoneSnapshot initialSnapshot;

    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        // This stub adds each new bone to its parent's child list itself; GeckoLib's constructor
        // leaves that list alone.
        if (parent != null) parent.children.add(this);
    }

    public String getName() { return name; }
    public GeoBone getParent() { return parent; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }

    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float value) { rotX = value; rotationChanged = true; }
    public void setRotY(float value) { rotY = value; rotationChanged = true; }
    public void setRotZ(float value) { rotZ = value; rotationChanged = true; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float value) { posX = value; positionChanged = true; }
    public void setPosY(float value) { posY = value; positionChanged = true; }
    public void setPosZ(float value) { posZ = value; positionChanged = true; }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float value) { scaleX = value; scaleChanged = true; }
    public void setScaleY(float value) { scaleY = value; scaleChanged = true; }
    public void setScaleZ(float value) { scaleZ = value; scaleChanged = true; }

    public boolean isHidden() { return hidden; }
    /**
     * This stub sets only this bone's flag; GeckoLib's setHidden also sets whether the children
     * are hidden to the same value.
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean hideChildren) { childrenHidden = hideChildren; }

    public boolean isTrackingMatrices() { return trackingMatrices; }
    public void setTrackingMatrices(boolean track) { trackingMatrices = track; }
    public void setWorldSpaceMatrix(Matrix4f matrix) { worldSpaceMatrix.set(matrix); }

    /** Where the bone's pivot was in the world when it was last rendered with its matrices tracked. */
    public Vector3d getWorldPosition() {
        return new Vector3d(worldSpaceMatrix.m30(), worldSpaceMatrix.m31(), worldSpaceMatrix.m32());
    }

    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasScaleChanged() { return scaleChanged; }

    public void saveInitialSnapshot() {
        if (initialSnapshot == null) initialSnapshot = new BoneSnapshot(this);
    }

    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }

    public void resetStateChanges() {
        rotationChanged = false;
        positionChanged = false;
        scaleChanged = false;
    }
}
