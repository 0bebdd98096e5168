/*
 * Declares the resonance bird's cues, plus three egg cues, as holders on the register owned by
 * ModSounds rather than on one of its own. Every holder is created while this class initialises,
 * so calling bootstrap queues them all. That first read of ModSounds.SOUND_EVENTS also initialises
 * ModSounds, which queues its own cues first. All cues here use a volume-scaled range. ALL
 * collects the 34 holders in declaration order.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;

import java.util.List;

import net.minecraft.sounds.SoundEvent;

// Resonance bird cues, registered into ModSounds' DeferredRegister.
public final class ResonanceBirdSounds {
	/**
	 * Each register(cue) call adds the resonance_bird. prefix, so "ambient" is stored as
	 * resonance_bird.ambient. These paths share one name space with every class using the same
	 * register and must not repeat one used there.
	 */
	public static final DeferredHolder<SoundEvent, SoundEvent> AMBIENT = register("ambient");
	public static final DeferredHolder<SoundEvent, SoundEvent> WARNING = register("warning");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHARGE = register("charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> FIRE = register("fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> IMPACT = register("impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> ECHO = register("echo");
	public static final DeferredHolder<SoundEvent, SoundEvent> HURT = register("hurt");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = register("death");
	public static final DeferredHolder<SoundEvent, SoundEvent> STEP = register("step");
	public static final DeferredHolder<SoundEvent, SoundEvent> PECK = register("peck");
	public static final DeferredHolder<SoundEvent, SoundEvent> KICK = register("kick");
	public static final DeferredHolder<SoundEvent, SoundEvent> LAND = register("land");
	public static final DeferredHolder<SoundEvent, SoundEvent> STAGGER = register("stagger");
	public static final DeferredHolder<SoundEvent, SoundEvent> WHISTLE = register("whistle");
	public static final DeferredHolder<SoundEvent, SoundEvent> FOOT_SENSE = register("foot_sense");
	public static final DeferredHolder<SoundEvent, SoundEvent> ECHO_PING = register("echo_ping");
	public static final DeferredHolder<SoundEvent, SoundEvent> STOMP = register("stomp");
	public static final DeferredHolder<SoundEvent, SoundEvent> TRACK = register("track");
	public static final DeferredHolder<SoundEvent, SoundEvent> EAT = register("eat");
	public static final DeferredHolder<SoundEvent, SoundEvent> HUM = register("hum");
	public static final DeferredHolder<SoundEvent, SoundEvent> BOOM = register("boom");
	public static final DeferredHolder<SoundEvent, SoundEvent> ALARM = register("alarm");
	public static final DeferredHolder<SoundEvent, SoundEvent> GREET = register("greet");
	public static final DeferredHolder<SoundEvent, SoundEvent> PREEN = register("preen");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHAKE = register("shake");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHICK = register("chick");
	public static final DeferredHolder<SoundEvent, SoundEvent> CHICK_DISTRESS = register("chick_distress");
	public static final DeferredHolder<SoundEvent, SoundEvent> WING = register("wing");
	public static final DeferredHolder<SoundEvent, SoundEvent> SLEEP = register("sleep");
	public static final DeferredHolder<SoundEvent, SoundEvent> NEST = register("nest");
	public static final DeferredHolder<SoundEvent, SoundEvent> ANSWER = register("answer");

	// Resonance Egg cues use their own path prefix instead of resonance_bird.
	public static final DeferredHolder<SoundEvent, SoundEvent> EGG_CRACK = registerPath("resonance_egg.crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> EGG_TAP = registerPath("resonance_egg.tap");
	public static final DeferredHolder<SoundEvent, SoundEvent> EGG_HATCH = registerPath("resonance_egg.hatch");

	/**
	 * Must stay after every holder, since List.of throws on a null element. A new holder is not
	 * added here automatically, but its field initialiser still registers it.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> ALL = List.of(AMBIENT, WARNING, CHARGE, FIRE,
			IMPACT, ECHO, HURT, DEATH, STEP, PECK, KICK, LAND, STAGGER, WHISTLE, FOOT_SENSE, ECHO_PING, STOMP, TRACK,
			EAT, HUM, BOOM, ALARM, GREET, PREEN, SHAKE, CHICK, CHICK_DISTRESS, WING, SLEEP, NEST, ANSWER,
			EGG_CRACK, EGG_TAP, EGG_HATCH);

	private ResonanceBirdSounds() {
	}

	// Calling this loads the class, which registers its cues.
	public static void bootstrap() {
	}

	/**
	 * Only prefixes the cue. For example, register("chick_distress") hands
	 * resonance_bird.chick_distress to registerPath.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(final String cue) {
		return registerPath("resonance_bird." + cue);
	}

	private static DeferredHolder<SoundEvent, SoundEvent> registerPath(final String path) {
		// The same path names the register entry and, through QuareVik.id, the event's location.
		// The location is computed inside the supplier, so nothing is built until the register
		// runs it.
		return ModSounds.SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(QuareVik.id(path)));
	}
}
