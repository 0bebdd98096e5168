/*
 * Declares the snow drake's 53 cues as holders on the register owned by ModSounds, each under the
 * snow_drake. prefix. The cue strings add their own dotted groups (ice., breath., ult., voice.),
 * while hit_chip, groggy, charge_crash and topple sit directly under the prefix. Holders are
 * created during class initialisation, so the cues are queued only after bootstrap or another
 * access loads this class. That access also initialises ModSounds first, because register reads
 * its SOUND_EVENTS field. ALL mirrors the declarations in order.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;

import java.util.List;

import net.minecraft.sounds.SoundEvent;

// Snow drake cues, registered under the snow_drake. prefix into ModSounds' DeferredRegister.
public final class SnowDrakeSounds {
	/**
	 * Example: register("ice.cold_line") stores the entry as snow_drake.ice.cold_line. Dots in the
	 * cue are kept as written, so the cue string decides the full path, and that path must be
	 * unique across every class sharing the register.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> COLD_LINE = register("ice.cold_line");
	public static final DeferredHolder<SoundEvent, SoundEvent> RISE = register("ice.rise");
	public static final DeferredHolder<SoundEvent, SoundEvent> RISE_CRYSTAL = register("ice.rise_crystal");
	public static final DeferredHolder<SoundEvent, SoundEvent> RISE_SNOW = register("ice.rise_snow");
	public static final DeferredHolder<SoundEvent, SoundEvent> SETTLE = register("ice.settle");
	public static final DeferredHolder<SoundEvent, SoundEvent> WARN = register("ice.warn");
	public static final DeferredHolder<SoundEvent, SoundEvent> WHOOSH = register("ice.whoosh");
	public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = register("ice.impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> CRACK = register("ice.crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> SNOW_BURST = register("ice.snow_burst");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER = register("ice.shatter");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER_CERAMIC = register("ice.shatter_ceramic");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER_CRYSTAL = register("ice.shatter_crystal");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHATTER_TAIL = register("ice.shatter_tail");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEBRIS = register("ice.debris");
	public static final DeferredHolder<SoundEvent, SoundEvent> COLLAPSE = register("ice.collapse");
	/**
	 * There is no group segment here, so the path is just snow_drake.hit_chip. The same holds for
	 * groggy below and for charge_crash and topple further down.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> HIT_CHIP = register("hit_chip");
	public static final DeferredHolder<SoundEvent, SoundEvent> GROGGY = register("groggy");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_INHALE = register("breath.inhale");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_START = register("breath.start");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_BEAM = register("breath.beam");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_END = register("breath.end");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_REFRACT = register("breath.refract");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_FOCUS = register("breath.focus");
	public static final DeferredHolder<SoundEvent, SoundEvent> BREATH_FROST = register("breath.frost");
	/**
	 * These return to the ice. group even though they are declared after the breath cues. Grouping
	 * exists only in the path strings, so declaration order changes no path, only a holder's
	 * position in ALL.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> PILLAR_RISE = register("ice.pillar_rise");
	public static final DeferredHolder<SoundEvent, SoundEvent> PILLAR_LAUNCH = register("ice.pillar_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> PRISON_RING = register("ice.prison_ring");
	public static final DeferredHolder<SoundEvent, SoundEvent> PRISON_CLOSE = register("ice.prison_close");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLIDE = register("ice.slide");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLIDE_LAND = register("ice.slide_land");
	public static final DeferredHolder<SoundEvent, SoundEvent> PLAYER_HIT = register("ice.player_hit");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE_CRASH = register("charge_crash");
	public static final DeferredHolder<SoundEvent, SoundEvent> TOPPLE = register("topple");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_INHALE = register("ult.inhale");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_ROAR = register("ult.roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_SLAM = register("ult.slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_SLASH = register("ult.slash");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_SNATCH = register("ult.snatch");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_SKID = register("ult.skid");
	public static final DeferredHolder<SoundEvent, SoundEvent> ULT_EXHALE = register("ult.exhale");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_AMBIENT = register("voice.ambient");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_CALL = register("voice.call");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_GRUNT = register("voice.grunt");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_ROAR = register("voice.roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_DASH = register("voice.dash");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_SHOUT = register("voice.shout");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_BITE = register("voice.bite");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_SCREECH = register("voice.screech");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_HURT = register("voice.hurt");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_STUN = register("voice.stun");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_DEATH = register("voice.death");
	public static final DeferredHolder<SoundEvent, SoundEvent> VOICE_BREATH = register("voice.breath");

	/**
	 * List.of throws on null and yields an unmodifiable list, so this must follow every holder. A
	 * holder left out of this list is still registered, because registration happens in each
	 * field's initialiser, not here.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> ALL = List.of(COLD_LINE, RISE, RISE_CRYSTAL,
			RISE_SNOW, SETTLE, WARN, WHOOSH, IMPACT, CRACK, SNOW_BURST, SHATTER, SHATTER_CERAMIC, SHATTER_CRYSTAL,
			SHATTER_TAIL, DEBRIS, COLLAPSE, HIT_CHIP, GROGGY, BREATH_INHALE, BREATH_START, BREATH_BEAM, BREATH_END,
			BREATH_REFRACT, BREATH_FOCUS, BREATH_FROST, PILLAR_RISE, PILLAR_LAUNCH, PRISON_RING, PRISON_CLOSE,
			SLIDE, SLIDE_LAND, PLAYER_HIT, CHARGE_CRASH, TOPPLE, ULT_INHALE, ULT_ROAR, ULT_SLAM, ULT_SLASH,
			ULT_SNATCH, ULT_SKID, ULT_EXHALE, VOICE_AMBIENT, VOICE_CALL, VOICE_GRUNT, VOICE_ROAR, VOICE_DASH,
			VOICE_SHOUT, VOICE_BITE, VOICE_SCREECH, VOICE_HURT, VOICE_STUN, VOICE_DEATH, VOICE_BREATH);

	/**
	 * Private, so the class is used only through its static fields and bootstrap.
	 */
	private SnowDrakeSounds() {
	}

	// Calling this loads the class, which registers its cues.
	public static void bootstrap() {
	}

	/**
	 * The path string is fixed when the holder is made. The location from QuareVik.id and the
	 * volume-scaled SoundEvent are built only when the register invokes the supplier.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(final String cue) {
		String path = "snow_drake." + cue;
		return ModSounds.SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(QuareVik.id(path)));
	}
}
