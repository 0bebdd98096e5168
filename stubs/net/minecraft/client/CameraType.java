// Stand-in for Minecraft's CameraType: only the members this mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT;

    public boolean isFirstPerson() {
        return this == FIRST_PERSON;
    }

    /** Seen from the front: the camera turned round toward its entity. */
    public boolean isMirrored() {
        return this == THIRD_PERSON_FRONT;
    }

    /** The next view the perspective key turns to: first person, behind, in front, then first person again. */
    public CameraType cycle() {
        return values()[(ordinal() + 1) % values().length];
    }
}
