/*
 * Chooses the scorpion's sound cues (a sound supplier plus volume and pitch) and plays them at a
 * position on a server level as hostile sounds. Attack animations get a four-moment profile, built
 * once in a holder class on first lookup. cue(...) reads that profile, or picks a fixed cue by
 * limb when a beat names an attack point. play(...) emits the primary event, then the auxiliary
 * layers that AuxiliaryCatalog keys by the primary's resource id, each with a small random pitch
 * offset; playDetailsOnly(...) emits only those layers. TickGate and BeatLedger are per-instance
 * state a caller keeps so the same channel or beat does not sound twice.
 */
package com.quarevik.combat;

import com.quarevik.QuareVik;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.forge.registry.DeferredHolder;
import com.quarevik.registry.ModSounds;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class ScorpionSoundscape {
    public enum Moment {
        ANTICIPATION,
        SWING,
        CONTACT,
        MISS
    }

    public enum Channel {
        ATTACK,
        MOVEMENT,
        LIFECYCLE
    }

    /**
     * sound() calls the supplier on every read and throws if it yields null, so an unresolved
     * event surfaces when the cue is played, not when it is built.
     */
    public record SoundCue(Supplier<SoundEvent> soundSupplier, float volume, float pitch) {
        /**
         * Volume and pitch must be finite and strictly positive, so a zero or NaN volume fails
         * here and never reaches playSound.
         */
        public SoundCue {
            soundSupplier = Objects.requireNonNull(soundSupplier, "soundSupplier");
            if (!Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch) || pitch <= 0.0F) {
                throw new IllegalArgumentException("invalid scorpion sound cue");
            }
        }

        public SoundCue(SoundEvent sound, float volume, float pitch) {
            this(() -> sound, volume, pitch);
        }

        public SoundEvent sound() {
            return Objects.requireNonNull(soundSupplier.get(), "unresolved scorpion sound");
        }
    }

    /**
     * Families group catalog entries, and several ids can share one; for example, the three guard
     * ids all use GUARD.
     */
    enum LayerFamily { STEP, WINDUP, CLAW_SWING, CLAW_IMPACT, TAIL_SWING, TAIL_IMPACT, GROUND_SLAM, GUARD, ROAR, PHASE_CRACK, BREAK, BEAM_CHARGE, BEAM_FIRE, CRYSTAL_LAUNCH, CRYSTAL_IMPACT, DEATH }

    /**
     * Layer volume is the primary's volume times volumeScale, and its pitch moves by up to
     * pitchSpread either way; a spread of zero keeps the primary's exact pitch.
     */
    record AuxiliaryLayer(Supplier<SoundEvent> soundSupplier, float volumeScale, float pitchSpread) {
        AuxiliaryLayer(Supplier<SoundEvent> soundSupplier, float volumeScale, float pitchSpread) {
            this.soundSupplier = Objects.requireNonNull(soundSupplier, "soundSupplier");
            // Scale must lie in (0, 0.22] and spread in [0, 0.045]. A 0.25 scale in the catalog
            // would throw during its class initialization.
            if (!Float.isFinite(volumeScale) || volumeScale <= 0.0F || volumeScale > MAX_LAYER_VOLUME_SCALE || !Float.isFinite(pitchSpread) || pitchSpread < 0.0F || pitchSpread > MAX_LAYER_PITCH_SPREAD) {
                throw new IllegalArgumentException("invalid scorpion sound layer");
            }
            this.volumeScale = volumeScale;
            this.pitchSpread = pitchSpread;
        }

        AuxiliaryLayer(SoundEvent sound, float volumeScale, float pitchSpread) {
            this(() -> sound, volumeScale, pitchSpread);
        }

        SoundEvent sound() {
            return Objects.requireNonNull(soundSupplier.get(), "unresolved scorpion sound layer");
        }
    }

    record AuxiliaryProfile(LayerFamily family, List<AuxiliaryLayer> layers) {
        AuxiliaryProfile {
            family = Objects.requireNonNull(family, "family");
            layers = Objects.requireNonNull(layers, "layers");
            // A profile holds one to MAX_AUXILIARY_LAYERS layers, and the list is copied into an
            // immutable one after the count check.
            if (layers.isEmpty() || layers.size() > MAX_AUXILIARY_LAYERS) {
                throw new IllegalArgumentException("invalid scorpion sound layer count");
            }
            layers = List.copyOf(layers);
        }
    }

    /**
     * Lets emission go to a level's playSound or to any other sink, with the random source passed
     * separately as a DoubleSupplier.
     */
    @FunctionalInterface
    interface SoundEmitter {
        void emit(SoundEvent sound, float volume, float pitch);
    }

    /**
     * All four moments are required, so once a profile exists cue(...) can return its fields
     * without a null check.
     */
    public record SoundProfile(SoundCue anticipation, SoundCue swing, SoundCue contact, SoundCue miss) {
        public SoundProfile {
            Objects.requireNonNull(anticipation, "anticipation");
            Objects.requireNonNull(swing, "swing");
            Objects.requireNonNull(contact, "contact");
            Objects.requireNonNull(miss, "miss");
        }
    }

    /** Per-channel same-tick gate. It does not rate-limit independent beats. */
    public static final class TickGate {
        /**
         * Holds the last tick seen on each channel; a channel with no entry always passes.
         */
        private final EnumMap<Channel, Long> lastTick = new EnumMap<>(Channel.class);

        /**
         * The one-argument form always gates the ATTACK channel.
         */
        public boolean shouldEmit(long gameTime) {
            return shouldEmit(Channel.ATTACK, gameTime);
        }

        public boolean shouldEmit(Channel channel, long gameTime) {
            Objects.requireNonNull(channel, "channel");
            // Only an exact repeat of gameTime on the same channel is refused. For example, ATTACK
            // at 100 passes, ATTACK at 100 again is refused, MOVEMENT at 100 passes, and ATTACK at
            // 101 or even 99 passes and records that tick.
            Long previous = lastTick.get(channel);
            if (previous != null && previous == gameTime) {
                return false;
            }
            lastTick.put(channel, gameTime);
            return true;
        }
    }

    /**
     * Exactly-once beat ledger, keyed by one committed action.
     */
    public static final class BeatLedger {
        /**
         * Beat keys for the current action only, cleared whenever markCommitted sees a different
         * animation or start tick. The null animation and Long.MIN_VALUE start mean the first
         * markCommitted always resets.
         */
        private final Set<String> committed = new HashSet<>();
        private ScorpionAnim animation;
        private long actionStart = Long.MIN_VALUE;

        /**
         * Returns true only the first time a beat is marked within one action. Switching to
         * another action and back clears the set, so the beats can fire again.
         */
        public boolean markCommitted(ScorpionAnim animation, long actionStart, ScorpionAnim.Beat beat) {
            begin(animation, actionStart);
            return committed.add(key(animation, beat));
        }

        /**
         * Read-only: it never resets, and it answers false for any action other than the one last
         * marked.
         */
        public boolean isCommitted(ScorpionAnim animation, long actionStart, ScorpionAnim.Beat beat) {
            return this.animation == animation && this.actionStart == actionStart && committed.contains(key(animation, beat));
        }

        private void begin(ScorpionAnim animation, long actionStart) {
            Objects.requireNonNull(animation, "animation");
            if (this.animation != animation || this.actionStart != actionStart) {
                this.animation = animation;
                this.actionStart = actionStart;
                committed.clear();
            }
        }

        /**
         * Two beats with equal start tick, end tick and attack point give the same key and count
         * as one beat.
         */
        private static String key(ScorpionAnim animation, ScorpionAnim.Beat beat) {
            Objects.requireNonNull(animation, "animation");
            Objects.requireNonNull(beat, "beat");
            return animation.ordinal() + ":" + beat.startTick() + ":" + beat.endTick() + ":"
                    + beat.attackPoint();
        }
    }

    private static final class Profiles {
        /**
         * Filled by createProfiles when Profiles is first touched, which happens on the first
         * profile(...) call; only animations with isAttackAction() have entries.
         */
        private static final Map<ScorpionAnim, SoundProfile> VALUE;

        static {
            VALUE = createProfiles();
        }
    }

    private ScorpionSoundscape() {
    }

    public static TickGate newTickGate() {
        return new TickGate();
    }

    /**
     * Returns null for a non-attack animation and throws for a null one.
     */
    public static SoundProfile profile(ScorpionAnim animation) {
        return Profiles.VALUE.get(Objects.requireNonNull(animation, "animation"));
    }

    /** Beam and projectile actions get no server attack sounds from the attack profile. */
    public static boolean emitsServerAttackSounds(ScorpionAnim animation) {
        // A null animation gives false.
        return animation != null && animation.isAttackAction() && !animation.isBeamAction()
                && !animation.isProjectileAction();
    }

    public static boolean isEpochPrimary(SoundEvent primary) {
        // True when the event's id is one of the six ids in EPOCH_PRIMARY_IDS; a null event gives
        // false.
        return primary != null && EPOCH_PRIMARY_IDS.contains(primary.getLocation());
    }

    public static SoundCue cue(ScorpionAnim animation, Moment moment) {
        // Without an attack point, this is a plain read of the profile.
        return cue(animation, moment, null);
    }

    /**
     * Beat-aware profile lookup.
     */
    public static SoundCue cue(ScorpionAnim animation, Moment moment, ScorpionAnim.AttackPoint attackPoint) {
        // Returns null for an animation with no profile before the moment is checked, so a null
        // moment only throws for attack animations.
        SoundProfile profile = profile(animation);
        if (profile == null) {
            return null;
        }
        Moment resolvedMoment = Objects.requireNonNull(moment, "moment");
        // With no attack point, or NONE, the profile field for the moment is returned.
        if (attackPoint == null || attackPoint == ScorpionAnim.AttackPoint.NONE) {
            return switch (resolvedMoment) {
                case ANTICIPATION -> profile.anticipation();
                case SWING -> profile.swing();
                case CONTACT -> profile.contact();
                case MISS -> profile.miss();
            };
        }
        // Anticipation always comes from the profile, whatever the limb.
        if (resolvedMoment == Moment.ANTICIPATION) {
            return profile.anticipation();
        }
        // Contact for GRAB_SLAM, or for any ground-impact point, plays the ground slam at 1.45,
        // louder than the profile's 1.35.
        if (resolvedMoment == Moment.CONTACT && (animation == ScorpionAnim.GRAB_SLAM
                || attackPoint == ScorpionAnim.AttackPoint.GROUND_IMPACT)) {
            return cue(ModSounds.GROUND_SLAM, 1.45F, 1.0F);
        }
        // Otherwise the limb picks a fixed cue, and swing and miss differ only in pitch. For
        // example, a TAIL point gives TAIL_SWING at 0.74 with pitch 1.0 on SWING and 1.04 on MISS,
        // and TAIL_IMPACT at 1.05 with pitch 0.96 on CONTACT.
        return switch (attackPoint.limb()) {
            case TAIL -> resolvedMoment == Moment.CONTACT
                    ? cue(ModSounds.TAIL_IMPACT, 1.05F, 0.96F)
                    : cue(ModSounds.TAIL_SWING, 0.74F, resolvedMoment == Moment.MISS ? 1.04F : 1.0F);
            case BODY -> resolvedMoment == Moment.CONTACT
                    ? cue(ModSounds.GROUND_SLAM, 1.45F, 1.0F)
                    : cue(ModSounds.CLAW_SWING, 0.82F, resolvedMoment == Moment.MISS ? 0.94F : 0.92F);
            // Claw limbs and the remaining limb values all share the claw cues.
            case LEFT_CLAW, RIGHT_CLAW, BOTH_CLAWS, NONE, PROJECTILE ->
                    resolvedMoment == Moment.CONTACT
                            ? cue(ModSounds.CLAW_IMPACT, 1.08F, 1.0F)
                            : cue(ModSounds.CLAW_SWING, 0.88F, resolvedMoment == Moment.MISS ? 0.96F : 1.0F);
        };
    }

    public static SoundCue walkFootstep() {
        return cue(ModSounds.STEP, 0.9F, 1.0F);
    }

    /**
     * Guard cues use vanilla events whose ids are keys in AuxiliaryCatalog, so play(...) adds
     * guard layers to each of them.
     */
    public static SoundCue guardEnter() {
        return new SoundCue(SoundEvents.SHIELD_BLOCK, 1.05F, 0.92F);
    }

    public static SoundCue guardHold() {
        return new SoundCue(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.34F, 0.96F);
    }

    public static SoundCue guardExit() {
        // ARMOR_EQUIP_IRON is a holder, resolved with value() when the cue is built rather than
        // when it is played.
        return new SoundCue(SoundEvents.ARMOR_EQUIP_IRON.value(), 0.46F, 0.98F);
    }

    public static SoundCue phaseTransition() {
        return cue(ModSounds.PHASE_ROAR, 1.7F, 1.0F);
    }

    public static SoundCue roar() {
        return cue(ModSounds.ROAR, 1.7F, 1.0F);
    }

    // Per-crack escalation: each later shell crack plays louder.
    public static SoundCue shellCrack(int cueTick) {
        // Known ticks map to rising volumes of 0.35, 0.45, 0.65 and 0.85. Any other tick, such as
        // 30, falls back to the quietest, 0.35.
        float volume = switch (cueTick) {
            case 24 -> 0.35F;
            case 48 -> 0.45F;
            case 64 -> 0.65F;
            case 73 -> 0.85F;
            default -> 0.35F;
        };
        return cue(ModSounds.SHELL_CRACK, volume, 1.0F);
    }

    public static SoundCue shellBreak() {
        return cue(ModSounds.SHELL_BREAK, 0.85F, 1.0F);
    }

    public static SoundCue death() {
        return cue(ModSounds.DEATH, 1.9F, 1.0F);
    }

    public static SoundEvent hurtSound() {
        // Returns a resolved event rather than a cue, so nothing here attaches auxiliary layers to
        // it.
        return ModSounds.HURT.get();
    }

    public static SoundCue beamCharge() {
        return cue(ModSounds.BEAM_CHARGE, 1.6F, 1.1F);
    }

    /** Charge accents: an opening cue, then one pulse at each fixed fraction of the charge time. */
    public static SoundCue beamChargeProgress(int elapsed, int fireStart) {
        // Only elapsed ticks in [0, fireStart) can sound, and only when fireStart is at least 20;
        // everything else yields null.
        if (elapsed < 0 || fireStart < 20
                || elapsed >= fireStart) {
            return null;
        }
        // Ticks 0 and 1 both return the opening cue, whose pitch rises for short charges.
        // fireStart 20 gives 34/20 = 1.7, while 40 gives 0.85 and is held at 1.1.
        if (elapsed <= 1) {
            return new SoundCue(ModSounds.BEAM_CHARGE, 1.6F,
                    Math.max(1.1F, 34.0F / fireStart));
        }
        // Pulse ticks use integer division, so fireStart 40 gives ticks 13, 24, 32 and 37. With
        // fireStart at least 20 the first pulse is at tick 6 or later, past the opening ticks.
        int[] pulses = {fireStart / 3, fireStart * 3 / 5, fireStart * 4 / 5, fireStart - 3};
        // Each later pulse is louder and higher: index 0 plays at volume 1.1 and pitch 1.05, index
        // 3 at volume 1.4 and pitch 1.74.
        for (int index = 0; index < pulses.length; index++) {
            if (elapsed == pulses[index]) {
                return new SoundCue(ModSounds.BEAM_CHARGE_PULSE,
                        1.1F + index * 0.1F, 1.05F + index * 0.23F);
            }
        }
        return null;
    }

    /**
     * GENERIC_EXPLODE is passed as a value method reference, so the holder is resolved only when
     * the cue's sound() is read.
     */
    static List<SoundCue> crystalBreakLayers() {
        // Vanilla sources only: glass fracture, amethyst shatter and a restrained explosion.
        return List.of(
                new SoundCue(SoundEvents.GLASS_BREAK, 0.72F, 0.78F),
                new SoundCue(SoundEvents.AMETHYST_BLOCK_BREAK, 0.85F, 1.18F),
                new SoundCue(SoundEvents.GENERIC_EXPLODE::value, 0.42F, 1.35F)
        );
    }

    /** Plays each crystal break layer directly, without auxiliary layers. */
    public static void playCrystalBreak(ServerLevel level, Vec3 position) {
        // playDirect skips the catalog lookup, so these layers are played exactly as listed and
        // add nothing more.
        for (SoundCue layer : crystalBreakLayers()) {
            playDirect(level, position, layer);
        }
    }

    /** Shell break cue followed by the crystal break layers. */
    public static void playShellBreak(ServerLevel level, Vec3 position) {
        // shell_break has catalog layers, but playDirect skips them here; the crystal break layers
        // then follow at the same position.
        playDirect(level, position, shellBreak());
        playCrystalBreak(level, position);
    }

    private static void playDirect(ServerLevel level, Vec3 position, SoundCue cue) {
        // A null player plays the sound to everyone in range, and cue.sound() throws if the
        // supplier yields null.
        level.playSound(null, position.x, position.y, position.z, cue.sound(),
                SoundSource.HOSTILE, cue.volume(), cue.pitch());
    }

    public static SoundCue beamFire() {
        return new SoundCue(ModSounds.BEAM_FIRE, 1.6F, 1.5F);
    }

    public static SoundCue beamFireFollowUp() {
        // FIRECHARGE_USE has no catalog entry, so play(...) emits only this primary.
        return new SoundCue(() -> SoundEvents.FIRECHARGE_USE, 0.4F, 1.5F);
    }

    public static SoundCue crystalLaunch() {
        return cue(ModSounds.CRYSTAL_LAUNCH, 1.0F, 1.0F);
    }

    public static SoundCue crystalImpact() {
        return cue(ModSounds.CRYSTAL_IMPACT, 1.35F, 1.0F);
    }

    public static void play(ServerLevel level, Vec3 position, SoundCue cue) {
        // Null arguments make this a silent no-op rather than an error.
        if (level == null || position == null || cue == null) {
            return;
        }
        SoundEvent primary = cue.sound();
        // The level's random supplies each layer's pitch offset, and every emission goes through
        // playSound at the same position.
        emitWithLayers(primary, cue.volume(), cue.pitch(), level.getRandom()::nextFloat,
                (sound, volume, pitch) -> level.playSound(null, position.x(), position.y(), position.z(),
                        sound, SoundSource.HOSTILE, volume, pitch));
    }

    /**
     * Emits only the auxiliary layers, for callers that play the primary event themselves.
     */
    public static void playDetailsOnly(ServerLevel level, Vec3 position, SoundCue cue) {
        if (level == null || position == null || cue == null) {
            return;
        }
        // Layers are still derived from the cue's own volume and pitch, even though its primary is
        // not played here; an id with no catalog entry emits nothing.
        SoundEvent primary = cue.sound();
        emitAuxiliaryLayers(primary, cue.volume(), cue.pitch(), level.getRandom()::nextFloat,
                (sound, volume, pitch) -> level.playSound(null, position.x(), position.y(), position.z(),
                        sound, SoundSource.HOSTILE, volume, pitch));
    }

    /** Plays the untouched primary first, then the fixed auxiliary recipe when one exists. */
    static int emitWithLayers(SoundEvent primary, float volume, float pitch, DoubleSupplier randomUnit,
            SoundEmitter emitter) {
        // Returns the number of auxiliary layers emitted, not counting the primary, which always
        // plays first at the unscaled volume and pitch.
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(randomUnit, "randomUnit");
        Objects.requireNonNull(emitter, "emitter");
        if (!Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch) || pitch <= 0.0F) {
            throw new IllegalArgumentException("invalid scorpion primary sound");
        }
        emitter.emit(primary, volume, pitch);
        return emitAuxiliaryLayers(primary, volume, pitch, randomUnit, emitter);
    }

    /** Emits at most three bounded layers derived from but never replacing the primary. */
    private static int emitAuxiliaryLayers(SoundEvent primary, float volume, float pitch,
            DoubleSupplier randomUnit, SoundEmitter emitter) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(randomUnit, "randomUnit");
        Objects.requireNonNull(emitter, "emitter");
        // The validation is repeated because playDetailsOnly reaches this method without passing
        // through emitWithLayers.
        if (!Float.isFinite(volume) || volume <= 0.0F || !Float.isFinite(pitch) || pitch <= 0.0F) {
            throw new IllegalArgumentException("invalid scorpion primary sound");
        }

        // Lookup uses the primary's id only. Layer sounds go straight to the emitter, so a layer
        // that is itself a catalog key, such as AMETHYST_BLOCK_RESONATE, does not cascade.
        List<AuxiliaryLayer> layers = auxiliaryLayersFor(primary);
        if (layers.isEmpty()) {
            return 0;
        }
        int emitted = 0;
        for (AuxiliaryLayer layer : layers) {
            // Profiles are already limited to three layers, and this counter applies the same cap
            // again at emission.
            if (emitted >= MAX_AUXILIARY_LAYERS) {
                break;
            }
            double rawUnit = randomUnit.getAsDouble();
            // A non-finite random value falls back to 0.5, the midpoint that adds no pitch offset;
            // other values are clamped to [0, 1].
            double unit = Double.isFinite(rawUnit) ? Math.max(0.0, Math.min(1.0, rawUnit)) : 0.5;
            // Maps the unit to an offset in [-spread, +spread], with the pitch floored at 0.05.
            // For example, CLAW_IMPACT's glass layer at pitch 1.0 with unit 0.75 plays at 1.0 +
            // 0.5 * 0.045 = 1.0225, with volume 1.08 * 0.22 = 0.2376.
            float variedPitch = Math.max(0.05F, pitch + (float) ((unit * 2.0 - 1.0)
                    * layer.pitchSpread()));
            emitter.emit(layer.sound(), volume * layer.volumeScale(), variedPitch);
            emitted++;
        }
        return emitted;
    }

    static AuxiliaryProfile auxiliaryProfileForId(ResourceLocation primaryId) {
        // Both a null id and an id without an entry give null.
        return primaryId == null ? null : AuxiliaryCatalog.VALUE.get(primaryId);
    }

    static List<AuxiliaryLayer> auxiliaryLayersFor(SoundEvent primary) {
        AuxiliaryProfile profile = primary == null ? null : auxiliaryProfileForId(primary.getLocation());
        // A missing profile gives an empty list, which makes emission stop before the loop.
        return profile == null ? List.of() : profile.layers;
    }

    static Map<ResourceLocation, AuxiliaryProfile> auxiliaryCatalog() {
        return AuxiliaryCatalog.VALUE;
    }

    private static final class AuxiliaryCatalog {
        /**
         * Created when AuxiliaryCatalog is first touched. A layer outside its bounds, or a
         * duplicate id, throws during that initialization.
         */
        private static final Map<ResourceLocation, AuxiliaryProfile> VALUE = create();

        private static Map<ResourceLocation, AuxiliaryProfile> create() {
            Map<ResourceLocation, AuxiliaryProfile> catalog = new HashMap<>();
            add(catalog, customId("step"), LayerFamily.STEP,
                    layer(SoundEvents.POINTED_DRIPSTONE_STEP, 0.16F, 0.035F),
                    layer(SoundEvents.GRAVEL_HIT, 0.10F, 0.040F));
            add(catalog, customId("windup"), LayerFamily.WINDUP,
                    layer(SoundEvents.GLASS_HIT, 0.12F, 0.035F),
                    layer(SoundEvents.TUFF_HIT, 0.10F, 0.035F));
            add(catalog, customId("claw_swing"), LayerFamily.CLAW_SWING,
                    layer(SoundEvents.GLASS_HIT, 0.14F, 0.040F),
                    layer(SoundEvents.STONE_HIT, 0.10F, 0.035F));
            add(catalog, customId("claw_impact"), LayerFamily.CLAW_IMPACT,
                    layer(SoundEvents.GLASS_BREAK, 0.22F, 0.045F),
                    layer(SoundEvents.STONE_HIT, 0.16F, 0.035F));
            add(catalog, customId("tail_swing"), LayerFamily.TAIL_SWING,
                    layer(SoundEvents.POINTED_DRIPSTONE_HIT, 0.15F, 0.040F),
                    layer(SoundEvents.GLASS_HIT, 0.12F, 0.035F));
            add(catalog, customId("tail_impact"), LayerFamily.TAIL_IMPACT,
                    layer(SoundEvents.POINTED_DRIPSTONE_BREAK, 0.20F, 0.045F),
                    layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.16F, 0.040F));
            add(catalog, customId("ground_slam"), LayerFamily.GROUND_SLAM,
                    layer(SoundEvents.GENERIC_EXPLODE::value, 0.10F, 0.040F),
                    layer(SoundEvents.STONE_BREAK, 0.17F, 0.040F),
                    layer(SoundEvents.AMETHYST_BLOCK_BREAK, 0.15F, 0.035F));

            // Vanilla ids key the guard entries, matching the events used by guardEnter, guardHold
            // and guardExit.
            add(catalog, minecraftId("item.shield.block"), LayerFamily.GUARD,
                    layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.12F, 0.035F));
            add(catalog, minecraftId("block.amethyst_block.resonate"), LayerFamily.GUARD,
                    layer(SoundEvents.AMETHYST_CLUSTER_HIT, 0.12F, 0.035F),
                    layer(SoundEvents.STONE_HIT, 0.05F, 0.030F));
            add(catalog, minecraftId("item.armor.equip_iron"), LayerFamily.GUARD,
                    layer(SoundEvents.AMETHYST_BLOCK_HIT, 0.08F, 0.030F));

            add(catalog, customId("roar"), LayerFamily.ROAR,
                    layer(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.12F, 0.040F),
                    layer(SoundEvents.GLASS_HIT, 0.06F, 0.035F));
            add(catalog, customId("phase_roar"), LayerFamily.ROAR,
                    layer(SoundEvents.AMETHYST_BLOCK_CHIME, 0.14F, 0.040F),
                    layer(SoundEvents.GLASS_HIT, 0.08F, 0.035F));
            add(catalog, customId("shell_crack"), LayerFamily.PHASE_CRACK,
                    layer(SoundEvents.GLASS_HIT, 0.14F, 0.040F),
                    layer(SoundEvents.AMETHYST_BLOCK_HIT, 0.12F, 0.035F));
            add(catalog, customId("shell_break"), LayerFamily.BREAK,
                    layer(SoundEvents.GENERIC_EXPLODE::value, 0.08F, 0.040F),
                    layer(SoundEvents.GLASS_BREAK, 0.20F, 0.045F),
                    layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.15F, 0.040F));
            // Charge and pulse share one layer with zero spread, so it keeps the primary's exact
            // pitch; 0.22 is the highest scale allowed.
            add(catalog, customId("beam_charge"), LayerFamily.BEAM_CHARGE,
                    layer(SoundEvents.AMETHYST_BLOCK_HIT, 0.22F, 0.0F));
            add(catalog, customId("beam_charge_pulse"), LayerFamily.BEAM_CHARGE,
                    layer(SoundEvents.AMETHYST_BLOCK_HIT, 0.22F, 0.0F));
            add(catalog, customId("beam_fire"), LayerFamily.BEAM_FIRE,
                    layer(SoundEvents.AMETHYST_BLOCK_BREAK, 0.18F, 0.025F),
                    layer(SoundEvents.GENERIC_EXPLODE::value, 0.04F, 0.020F));
            add(catalog, customId("crystal_launch"), LayerFamily.CRYSTAL_LAUNCH,
                    layer(SoundEvents.GLASS_HIT, 0.12F, 0.035F),
                    layer(SoundEvents.POINTED_DRIPSTONE_HIT, 0.08F, 0.035F));
            add(catalog, customId("crystal_impact"), LayerFamily.CRYSTAL_IMPACT,
                    layer(SoundEvents.AMETHYST_CLUSTER_BREAK, 0.20F, 0.045F),
                    layer(SoundEvents.GLASS_BREAK, 0.15F, 0.040F),
                    layer(SoundEvents.STONE_HIT, 0.10F, 0.035F));
            add(catalog, customId("death"), LayerFamily.DEATH,
                    layer(SoundEvents.AMETHYST_BLOCK_BREAK, 0.20F, 0.045F),
                    layer(SoundEvents.GLASS_BREAK, 0.16F, 0.040F),
                    layer(SoundEvents.GENERIC_EXPLODE::value, 0.08F, 0.040F));
            // Map.copyOf makes the catalog immutable and rejects null keys or values.
            return Map.copyOf(catalog);
        }

        private static void add(Map<ResourceLocation, AuxiliaryProfile> catalog,
                ResourceLocation primaryId, LayerFamily family, AuxiliaryLayer... layers) {
            // Keys must be unique: a repeated id throws instead of replacing the earlier profile.
            AuxiliaryProfile previous = catalog.put(primaryId, new AuxiliaryProfile(family, List.of(layers)));
            if (previous != null) {
                throw new IllegalStateException("duplicate scorpion sound layer id: " + primaryId);
            }
        }

        private static AuxiliaryLayer layer(SoundEvent sound, float volumeScale, float pitchSpread) {
            return new AuxiliaryLayer(sound, volumeScale, pitchSpread);
        }

        private static AuxiliaryLayer layer(Supplier<SoundEvent> sound, float volumeScale,
                float pitchSpread) {
            return new AuxiliaryLayer(sound, volumeScale, pitchSpread);
        }

        private static ResourceLocation customId(String name) {
            // The name gets a "scorpion." prefix before QuareVik.id, so "step" is passed as
            // "scorpion.step".
            return QuareVik.id("scorpion." + name);
        }

        private static ResourceLocation minecraftId(String path) {
            return ResourceLocation.fromNamespaceAndPath("minecraft", path);
        }
    }

    private static Map<ScorpionAnim, SoundProfile> createProfiles() {
        // Iterates every ScorpionAnim and keeps only attack actions, then copies the EnumMap into
        // an immutable map.
        EnumMap<ScorpionAnim, SoundProfile> profiles = new EnumMap<>(ScorpionAnim.class);
        for (ScorpionAnim animation : ScorpionAnim.values()) {
            if (animation.isAttackAction()) {
                profiles.put(animation, profileFor(animation));
            }
        }
        return Map.copyOf(profiles);
    }

    /**
     * Anticipation is the same windup for every attack, and kind decides the rest: TAIL uses tail
     * events, while every other kind swings and misses with the claw. Contact is the 1.35 ground
     * slam for BODY, GRAB_SLAM and ULTIMATE_CRYSTAL_CATACLYSM, and claw impact otherwise.
     */
    private static SoundProfile profileFor(ScorpionAnim animation) {
        SoundCue anticipation = cue(ModSounds.WINDUP, 0.80F, 1.0F);
        SoundCue swing;
        if (animation.kind() == ScorpionAnim.Kind.TAIL) {
            swing = cue(ModSounds.TAIL_SWING, 0.88F, 1.0F);
        } else {
            swing = cue(ModSounds.CLAW_SWING, 0.95F, 1.0F);
        }

        SoundCue contact;
        if (animation.kind() == ScorpionAnim.Kind.TAIL) {
            contact = cue(ModSounds.TAIL_IMPACT, 1.05F, 1.0F);
        } else if (animation.kind() == ScorpionAnim.Kind.BODY || animation == ScorpionAnim.GRAB_SLAM
                || animation == ScorpionAnim.ULTIMATE_CRYSTAL_CATACLYSM) {
            contact = cue(ModSounds.GROUND_SLAM, 1.35F, 1.0F);
        } else {
            contact = cue(ModSounds.CLAW_IMPACT, 1.10F, 1.0F);
        }

        // A miss reuses the swing event at a lower volume: 0.68 for the tail and 0.72 for claws.
        SoundCue miss = animation.kind() == ScorpionAnim.Kind.TAIL
                ? cue(ModSounds.TAIL_SWING, 0.68F, 1.0F)
                : cue(ModSounds.CLAW_SWING, 0.72F, 1.0F);
        return new SoundProfile(anticipation, swing, contact, miss);
    }
    /**
     * Read only by isEpochPrimary; it lists the windup id and the attack swing, impact and slam
     * ids.
     */
    private static final Set<ResourceLocation> EPOCH_PRIMARY_IDS = Set.of(
            QuareVik.id("scorpion.windup"),
            QuareVik.id("scorpion.claw_swing"),
            QuareVik.id("scorpion.claw_impact"),
            QuareVik.id("scorpion.tail_swing"),
            QuareVik.id("scorpion.tail_impact"),
            QuareVik.id("scorpion.ground_slam")
    );
    public static final double FOOTSTEP_DISTANCE_BLOCKS = 3.25D;

    /**
     * AuxiliaryProfile checks this cap when the catalog is built, and emitAuxiliaryLayers checks
     * it again at emission.
     */
    public static final int MAX_AUXILIARY_LAYERS = 3;

    /**
     * Upper bound checked by AuxiliaryLayer; the catalog's largest scales, such as CLAW_IMPACT's
     * glass break and the beam charge layers, sit exactly at it.
     */
    static final float MAX_LAYER_VOLUME_SCALE = 0.22F;
    /** +/- pitch spread; always emitted in the stable list order, never randomized for order. */
    static final float MAX_LAYER_PITCH_SPREAD = 0.045F;

    /**
     * Wraps a ModSounds holder in a cue through the SoundCue constructor, which applies the usual
     * volume and pitch checks.
     */
    private static SoundCue cue(DeferredHolder<SoundEvent, SoundEvent> sound, float volume, float pitch) {
        return new SoundCue(sound, volume, pitch);
    }

}
