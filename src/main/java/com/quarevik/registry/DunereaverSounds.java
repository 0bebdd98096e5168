/*
 * Registers the dunereaver's sound events with ModSounds.SOUND_EVENTS, one per cue, each under the
 * path "dunereaver." followed by the cue name. The static fields call register during class
 * initialization, so every entry exists once anything in the class is first touched. ALL then
 * gathers the seventeen holders in declaration order for code that walks them together.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;

import java.util.List;

import net.minecraft.sounds.SoundEvent;

public final class DunereaverSounds {
    public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = register("ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> WARNING = register("warning");
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE = register("bite");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAW = register("claw");
    public static final DeferredHolder<SoundEvent, SoundEvent> HURT = register("hurt");
    public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = register("death");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALPHA_ROAR = register("alpha_roar");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALPHA_ENRAGE = register("alpha_enrage");
    public static final DeferredHolder<SoundEvent, SoundEvent> POUNCE = register("pounce");
    public static final DeferredHolder<SoundEvent, SoundEvent> SPIN = register("spin");
    public static final DeferredHolder<SoundEvent, SoundEvent> ALPHA_THREAT = register("alpha_threat");
    public static final DeferredHolder<SoundEvent, SoundEvent> SNIFF = register("sniff");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_SWIPE = register("claw_swipe");
    public static final DeferredHolder<SoundEvent, SoundEvent> BITE_HIT = register("bite_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_HIT = register("claw_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> TAIL_HIT = register("tail_hit");
    public static final DeferredHolder<SoundEvent, SoundEvent> SAND_BURST = register("sand_burst");

    /**
     * This must stay below the fields it lists. Static initializers run top to bottom, so placed
     * earlier it would see nulls and List.of would throw. A new cue has to be added here as well
     * as declared above.
     */
    public static final List<DeferredHolder<SoundEvent, SoundEvent>> ALL = List.of(
            AMBIENT, WARNING, BITE, CLAW, HURT, DEATH, ALPHA_ROAR, ALPHA_ENRAGE, POUNCE, SPIN,
            ALPHA_THREAT, SNIFF, CLAW_SWIPE, BITE_HIT, CLAW_HIT, TAIL_HIT, SAND_BURST
    );

    private DunereaverSounds() {
    }

    /**
     * Calling this from outside forces the class to initialize, which runs every register call
     * above; the body itself has nothing to do.
     */
    public static void bootstrap() {
    }

    /**
     * For example, "bite" yields the path "dunereaver.bite", used both as the registry name and as
     * the id passed to QuareVik.id. The SoundEvent is built only when the supplier is invoked.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String cue) {
        String path = "dunereaver." + cue;
        return ModSounds.SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(QuareVik.id(path)));
    }
}
