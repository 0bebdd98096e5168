/*
 * Declares seven cues for the shield and scythe as holders on the register owned by ModSounds,
 * each under the vaelrime_gear. prefix. They are queued when this class first loads, which
 * bootstrap triggers.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;

import java.util.List;

import net.minecraft.sounds.SoundEvent;

// Sound cues for the vaelrime shield and scythe, registered into ModSounds'
// DeferredRegister.
public final class VaelrimeGearSounds {
	public static final DeferredHolder<SoundEvent, SoundEvent> BASH = register("shield.bash");
	public static final DeferredHolder<SoundEvent, SoundEvent> HURL = register("shield.hurl");
	public static final DeferredHolder<SoundEvent, SoundEvent> FIZZLE = register("shield.fizzle");
	public static final DeferredHolder<SoundEvent, SoundEvent> READY = register("shield.ready");
	public static final DeferredHolder<SoundEvent, SoundEvent> VEIL_CAST = register("scythe.veil_cast");
	public static final DeferredHolder<SoundEvent, SoundEvent> VEIL_FADE = register("scythe.veil_fade");
	public static final DeferredHolder<SoundEvent, SoundEvent> REAP = register("scythe.reap");
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> ALL = List.of(BASH, HURL, FIZZLE, READY,
			VEIL_CAST, VEIL_FADE, REAP);

	private VaelrimeGearSounds() {
	}

	// Calling this loads the class, which registers its cues.
	public static void bootstrap() {
	}

	/**
	 * Example: register("scythe.reap") yields vaelrime_gear.scythe.reap. That path is both the
	 * entry name and, through QuareVik.id, the event's location, built lazily in the supplier.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(final String cue) {
		String path = "vaelrime_gear." + cue;
		return ModSounds.SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(QuareVik.id(path)));
	}
}
