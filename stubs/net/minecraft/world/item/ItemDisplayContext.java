// Stand-in for Minecraft's ItemDisplayContext: only the members this mod calls.
package net.minecraft.world.item;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum ItemDisplayContext implements StringRepresentable {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    GUI,
    GROUND,
    FIXED;

    public boolean firstPerson() {
        return this == FIRST_PERSON_LEFT_HAND || this == FIRST_PERSON_RIGHT_HAND;
    }

    @Override
    public String getSerializedName() {
        // Vanilla serializes, for example, thirdperson_lefthand; this stub gives
        // third_person_left_hand.
        return name().toLowerCase(Locale.ROOT);
    }
}
