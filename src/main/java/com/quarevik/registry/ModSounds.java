/*
 * Declares sound events through one deferred register that the other sound classes in this package
 * also add to, and attaches that register to the mod event bus. Each cue becomes a holder while
 * the class initialises, and its SoundEvent is built only when the register invokes the supplier.
 * Beam cues get a fixed range and the rest a volume-scaled one. ALL gathers this class's holders
 * in declaration order.
 */
package com.quarevik.registry;

import com.quarevik.QuareVik;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.forge.registry.DeferredRegister;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ModSounds {
	/**
	 * Must stay above the holder fields. Static fields initialise in textual order, so a holder
	 * declared earlier would call register while this is still null. Each entry is named by the
	 * path string within the namespace given here.
	 */
	public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
			DeferredRegister.create(Registries.SOUND_EVENT, "bestiary_unbound");

	public static final DeferredHolder<SoundEvent, SoundEvent> STEP = register("scorpion.step");
	public static final DeferredHolder<SoundEvent, SoundEvent> WINDUP = register("scorpion.windup");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_SWING = register("scorpion.claw_swing");
	public static final DeferredHolder<SoundEvent, SoundEvent> CLAW_IMPACT = register("scorpion.claw_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> TAIL_SWING = register("scorpion.tail_swing");
	public static final DeferredHolder<SoundEvent, SoundEvent> TAIL_IMPACT = register("scorpion.tail_impact");
	public static final DeferredHolder<SoundEvent, SoundEvent> GROUND_SLAM = register("scorpion.ground_slam");
	public static final DeferredHolder<SoundEvent, SoundEvent> ROAR = register("scorpion.roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> PHASE_ROAR = register("scorpion.phase_roar");
	public static final DeferredHolder<SoundEvent, SoundEvent> HURT = register("scorpion.hurt");
	public static final DeferredHolder<SoundEvent, SoundEvent> DEATH = register("scorpion.death");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHELL_CRACK = register("scorpion.shell_crack");
	public static final DeferredHolder<SoundEvent, SoundEvent> SHELL_BREAK = register("scorpion.shell_break");
	public static final DeferredHolder<SoundEvent, SoundEvent> BEAM_CHARGE = registerWarning("scorpion.beam_charge");
	public static final DeferredHolder<SoundEvent, SoundEvent> BEAM_CHARGE_PULSE = registerWarning("scorpion.beam_charge_pulse");
	public static final DeferredHolder<SoundEvent, SoundEvent> BEAM_FIRE = registerWarning("scorpion.beam_fire");
	public static final DeferredHolder<SoundEvent, SoundEvent> CRYSTAL_LAUNCH = register("scorpion.crystal_launch");
	public static final DeferredHolder<SoundEvent, SoundEvent> CRYSTAL_IMPACT = register("scorpion.crystal_impact");

	/**
	 * List.of rejects null elements and returns an unmodifiable list, so this must follow every
	 * holder it names. It covers all 18 cues above.
	 */
	public static final List<DeferredHolder<SoundEvent, SoundEvent>> ALL = List.of(STEP, WINDUP, CLAW_SWING,
			CLAW_IMPACT, TAIL_SWING, TAIL_IMPACT, GROUND_SLAM, ROAR, PHASE_ROAR, HURT, DEATH, SHELL_CRACK,
			SHELL_BREAK, BEAM_CHARGE, BEAM_CHARGE_PULSE, BEAM_FIRE, CRYSTAL_LAUNCH, CRYSTAL_IMPACT);

	private ModSounds() {
	}

	/**
	 * Attaching to the mod bus lets the queued suppliers run. Cues from the other sound classes
	 * are queued only once those classes have loaded.
	 */
	public static void register(final IEventBus modEventBus) {
		SOUND_EVENTS.register(modEventBus);
	}

	/**
	 * The location is computed now, while the SoundEvent itself is made later in the supplier. Its
	 * hearing range grows with playback volume.
	 */
	private static DeferredHolder<SoundEvent, SoundEvent> register(final String path) {
		ResourceLocation id = QuareVik.id(path);
		return SOUND_EVENTS.register(path, () -> SoundEvent.createVariableRangeEvent(id));
	}

	// Fixed 64-block range for far-audible warning cues.
	private static DeferredHolder<SoundEvent, SoundEvent> registerWarning(final String path) {
		ResourceLocation id = QuareVik.id(path);
		return SOUND_EVENTS.register(path, () -> SoundEvent.createFixedRangeEvent(id, 64.0F));
	}
}
