/*
 * Catalogs each scorpion animation as an enum constant that carries its tick length, loop mode,
 * phase gate, attack classification and two timed lists: beats, which are the hit windows that
 * resolve contact, and cues, which are effect markers. Each constant's constructor copies its
 * beats and appends attack sound cues generated from those beats to the authored cues. It then
 * rejects any beat or cue that reaches the animation length, so a bad entry fails class
 * initialization. Lookups by ordinal and by short name are built once all constants exist, and the
 * query methods answer per-tick and per-role questions from that stored data.
 */
package com.quarevik.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Crystal Scorpion animation catalog.
 *
 * <p>Every timestamp is expressed in ticks from the start of the animation.</p>
 */
public enum ScorpionAnim {
    /**
     * Arguments are short name, length in ticks, loop mode, phase, kind, enum-level shatter mode
     * (null where none applies), group, role, authored beats and authored cues. STATE entries like
     * this one get no generated cues, because addAttackSoundCues only acts on the ATTACK role.
     */
    IDLE("idle", 72, Loop.LOOP, Phase.ANY, Kind.NONE, null, Group.NONE,
            ActionRole.STATE, List.of(), List.of()),
    WALK("walk", 40, Loop.LOOP, Phase.ANY, Kind.NONE, null, Group.NONE,
            ActionRole.STATE, List.of(), List.of()),

    /**
     * The single beat spans ticks 17 to 20 with preferred tick 20. The constructor therefore adds
     * anticipation at max(0, 17 - 6) = 11, swing at max(11, 20 - 2) = 18 and contact at 20. It
     * also adds a miss cue at 21, because 21 is below the length of 42.
     */
    CLAW_SWEEP("claw_sweep", 42, Loop.ONCE, Phase.ANY, Kind.CLAW,
            Shatter.CONSUME, Group.CLAW, ActionRole.ATTACK,
            List.of(beatAt(17, 20, 20, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of()),
    /**
     * beat() makes the preferred tick equal the start, so the generated cues land at 20
     * (anticipation), 24 (swing), 26 (contact) and 29 (miss).
     */
    DOUBLE_CLAW_SLAM("double_claw_slam", 55, Loop.ONCE, Phase.ANY, Kind.CLAW,
            Shatter.CONSUME, Group.CLAW, ActionRole.ATTACK,
            List.of(beat(26, 28, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.BOTH_CLAWS)),
            List.of()),
    /**
     * Three narrow windows each add one erosion. beatIndexAt returns 0, 1 or 2 for ticks inside
     * them and -1 between them, for example at tick 30.
     */
    TAIL_STING("tail_sting", 75, Loop.ONCE, Phase.ANY, Kind.TAIL, null,
            Group.TAIL, ActionRole.ATTACK,
            List.of(beat(25, 26, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER),
                    beat(36, 37, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER),
                    beat(48, 49, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER)),
            List.of()),
    TAIL_SWEEP("tail_sweep", 57, Loop.ONCE, Phase.ANY, Kind.TAIL, null,
            Group.TAIL, ActionRole.ATTACK,
            List.of(beatAt(24, 28, 27, ContactKind.TAIL,
                    BeatResolution.TAIL_EROSION, 1, null, 0, false,
                    AttackPoint.TAIL_SWEEP)),
            List.of()),

    COMBAT_IDLE("combat_idle", 84, Loop.LOOP, Phase.ANY, Kind.NONE, null,
            Group.NONE, ActionRole.STATE, List.of(), List.of()),
    CRYSTAL_POWER_UP("crystal_power_up", 72, Loop.ONCE, Phase.ANY, Kind.NONE,
            null, Group.UTILITY, ActionRole.UTILITY, List.of(),
            List.of(cue(43, 43, CueType.POWER_PEAK,
                    AttackPoint.BODY))),
    /**
     * Tick 24 is covered by both ROAR and ROAR_ERUPTION. cueIndexAt(24) returns only the first
     * match in list order, the ROAR cue at index 1, so finding every cue at a tick means scanning
     * cues() directly.
     */
    THREAT_ROAR("threat_roar", 62, Loop.ONCE, Phase.ANY, Kind.NONE, null,
            Group.UTILITY, ActionRole.UTILITY, List.of(),
            List.of(cue(0, 1, CueType.ROAR_SOUND,
                            AttackPoint.BODY),
                    cue(24, 24, CueType.ROAR, AttackPoint.BODY),
                    cue(24, 24, CueType.ROAR_ERUPTION,
                            AttackPoint.BODY),
                    cue(36, 36, CueType.ROAR_ERUPTION,
                            AttackPoint.BODY),
                    cue(48, 48, CueType.ROAR_ERUPTION,
                            AttackPoint.BODY))),

    /**
     * The P1 phase gate makes usableIn return true only when the current phase is P1.
     */
    GUARD_ENTER("crystal_guard_enter", 16, Loop.ONCE, Phase.P1, Kind.NONE,
            null, Group.UTILITY, ActionRole.UTILITY, List.of(),
            List.of(cue(8, 8, CueType.GUARD_CLOSE,
                    AttackPoint.BODY))),
    /**
     * As a LOOP entry its serverLifetime is EXTERNAL, so finiteServerAction is false for it.
     */
    GUARD_HOLD("crystal_guard_hold", 56, Loop.LOOP, Phase.P1, Kind.NONE,
            null, Group.NONE, ActionRole.UTILITY, List.of(), List.of()),
    GUARD_EXIT("crystal_guard_exit", 12, Loop.ONCE, Phase.P1, Kind.NONE,
            null, Group.NONE, ActionRole.UTILITY, List.of(), List.of()),
    /**
     * The authored CHARGE_START cue is neither LAND_IMPACT nor THROW_RELEASE, so it does not
     * suppress generation. The beat (21 to 26, preferred 22) still gets anticipation 15, swing 20,
     * contact 22 and miss 27.
     */
    CLAW_CHARGE("claw_charge", 54, Loop.ONCE, Phase.ANY, Kind.CLAW,
            Shatter.CONSUME, Group.DASH, ActionRole.ATTACK,
            List.of(beatAt(21, 26, 22, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of(cue(21, 21, CueType.CHARGE_START,
                    AttackPoint.RIGHT_CLAW))),

    /**
     * GRAB_ACQUIRE beats must carry a null shatter mode. A multiplier of 0.0 passes validation
     * because only negative values are rejected.
     */
    GRAB_ATTEMPT("grab_attempt", 36, Loop.ONCE, Phase.P2, Kind.CLAW,
            null, Group.GRAB, ActionRole.ATTACK,
            List.of(beatAt(19, 23, 21, ContactKind.GRAB,
                    BeatResolution.GRAB_ACQUIRE, 0, null, 0.0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of()),
    GRAB_HOLD("grab_hold", 48, Loop.LOOP, Phase.P2, Kind.NONE, null,
            Group.NONE, ActionRole.UTILITY, List.of(), List.of()),
    /**
     * PHYSICAL_ONLY beats get generated contact cues at 25 and 48 but never a miss cue.
     */
    GRAB_SLAM("grab_slam", 80, Loop.ONCE, Phase.P2, Kind.CLAW,
            Shatter.CONSUME, Group.GRAB, ActionRole.ATTACK,
            List.of(beat(25, 27, ContactKind.GRAB,
                            BeatResolution.PHYSICAL_ONLY, 0,
                            Shatter.CONSUME, 1.0, false, AttackPoint.BOTH_CLAWS),
                    beat(48, 50, ContactKind.GRAB,
                            BeatResolution.PHYSICAL_ONLY, 0,
                            Shatter.CONSUME, 1.0, false, AttackPoint.BOTH_CLAWS)),
            List.of()),
    /**
     * The authored THROW_RELEASE cue at tick 21 on RIGHT_CLAW covers the beat's preferred tick
     * with the same attack point. Only anticipation (15) and swing (19) are generated, with no
     * contact or miss cue.
     */
    GRAB_THROW("grab_throw", 45, Loop.ONCE, Phase.P2, Kind.CLAW, null,
            Group.GRAB, ActionRole.ATTACK,
            List.of(beat(21, 21, ContactKind.GRAB,
                    BeatResolution.THROW_RELEASE, 0, null, 0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of(cue(21, 21, CueType.THROW_RELEASE,
                    AttackPoint.RIGHT_CLAW))),

    TAIL_SLAM("tail_slam", 58, Loop.ONCE, Phase.P2, Kind.TAIL, null,
            Group.TAIL, ActionRole.ATTACK,
            List.of(beat(26, 28, ContactKind.TAIL,
                    BeatResolution.TAIL_EROSION, 2, null, 0, false,
                    AttackPoint.TAIL_STINGER)),
            List.of()),
    /**
     * The LAND_IMPACT cue over 48 to 50 contains the beat's preferred tick 48, so no contact or
     * miss cue is generated. Only anticipation at 42 and swing at 46 are added.
     */
    CRYSTAL_BODY_SLAM("crystal_body_slam", 81, Loop.ONCE, Phase.P2, Kind.BODY,
            Shatter.CONSUME, Group.DASH, ActionRole.ATTACK,
            List.of(beat(48, 50, ContactKind.BODY,
                    BeatResolution.BODY_IMPACT, 0,
                    Shatter.CONSUME, 1.0, false, AttackPoint.GROUND_IMPACT)),
            List.of(cue(21, 21, CueType.JUMP_START,
                            AttackPoint.BODY),
                    cue(34, 34, CueType.APEX, AttackPoint.BODY),
                    cue(48, 50, CueType.LAND_IMPACT,
                            AttackPoint.GROUND_IMPACT))),
    /**
     * The enum-level mode is PRESERVE and the claw beats use a 0.55 multiplier. The tail beats
     * keep a null shatter, as TAIL_EROSION requires.
     */
    BERSERK_COMBO("berserk_combo", 116, Loop.ONCE, Phase.P2, Kind.MIXED,
            Shatter.PRESERVE, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(17, 19, 18, ContactKind.CLAW,
                            BeatResolution.CLAW_SHATTER, 0,
                            Shatter.PRESERVE, 0.55, false,
                            AttackPoint.LEFT_CLAW),
                    beat(31, 34, ContactKind.CLAW,
                            BeatResolution.CLAW_SHATTER, 0,
                            Shatter.PRESERVE, 0.55, false,
                            AttackPoint.RIGHT_CLAW),
                    beatAt(45, 49, 48, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_SWEEP),
                    beatAt(67, 68, 68, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER)),
            List.of()),
    /**
     * REACTION counts as a utility action in isUtilityAction and as an epoch action, since it is
     * not STATE.
     */
    HEAVY_STAGGER("heavy_stagger", 33, Loop.ONCE, Phase.ANY, Kind.NONE,
            null, Group.NONE, ActionRole.REACTION, List.of(),
            List.of(cue(1, 1, CueType.STAGGER_START,
                    AttackPoint.BODY))),
    /**
     * Although its loop mode is HOLD, serverLifetime special-cases this entry to FINITE. Its cues
     * are not in tick order, and cueIndexAt scans list order: at tick 24 it returns index 1, the
     * first SHELL_CRACK.
     */
    PHASE_TRANSITION("phase_transition", 124, Loop.HOLD, Phase.ANY,
            Kind.NONE, null, Group.UTILITY, ActionRole.UTILITY, List.of(),
            List.of(cue(39, 39, CueType.ROAR_SOUND, AttackPoint.BODY),
                    cue(24, 24, CueType.SHELL_CRACK, AttackPoint.BODY),
                    cue(48, 48, CueType.SHELL_CRACK, AttackPoint.BODY),
                    cue(64, 64, CueType.SHELL_CRACK, AttackPoint.BODY),
                    cue(73, 73, CueType.SHELL_CRACK, AttackPoint.BODY),
                    cue(79, 89, CueType.SHELL_BURST,
                            AttackPoint.BODY))),
    /**
     * HOLD without the special case, so serverLifetime is EXTERNAL. The TERMINAL role counts as a
     * utility action.
     */
    DEATH("death", 152, Loop.HOLD, Phase.ANY, Kind.NONE, null, Group.NONE,
            ActionRole.TERMINAL, List.of(), List.of()),

    /**
     * The beat's knockup flag and an authored KNOCKUP cue cover the same window. KNOCKUP does not
     * count as an authored contact cue, so contact at 25 and miss at 27 are still generated.
     */
    TAIL_HOOK_UPPERCUT("tail_hook_uppercut", 61, Loop.ONCE, Phase.P2,
            Kind.TAIL, null, Group.TAIL, ActionRole.ATTACK,
            List.of(beatAt(24, 26, 25, ContactKind.TAIL,
                    BeatResolution.TAIL_EROSION, 1, null, 0, true,
                    AttackPoint.TAIL_STINGER)),
            List.of(cue(24, 26, CueType.KNOCKUP,
                    AttackPoint.TAIL_STINGER))),
    PINCER_CROSS_CRUSH("pincer_cross_crush", 62, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.CLAW, ActionRole.ATTACK,
            List.of(beat(24, 26, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.BOTH_CLAWS)),
            List.of()),
    CRYSTAL_REAPING_TURN("crystal_reaping_turn", 77, Loop.ONCE, Phase.P2,
            Kind.MIXED, Shatter.PRESERVE, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(25, 30, 28, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_SWEEP),
                    beatAt(43, 46, 45, ContactKind.CLAW,
                            BeatResolution.CLAW_SHATTER, 0,
                            Shatter.PRESERVE, 0.55, false,
                            AttackPoint.LEFT_CLAW)),
            List.of()),
    STINGER_TRIPLE_SKEWER("stinger_triple_skewer", 84, Loop.ONCE, Phase.P2,
            Kind.TAIL, null, Group.COMBO, ActionRole.ATTACK,
            List.of(beat(25, 26, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER),
                    beat(37, 38, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER),
                    beat(49, 50, ContactKind.TAIL,
                            BeatResolution.TAIL_EROSION, 1, null, 0, false,
                            AttackPoint.TAIL_STINGER)),
            List.of()),
    /**
     * actionContext maps this entry to FLANK.
     */
    CRYSTAL_BROADSIDE_RAM("crystal_broadside_ram", 71, Loop.ONCE, Phase.P2,
            Kind.BODY, Shatter.CONSUME, Group.DASH, ActionRole.ATTACK,
            List.of(beat(28, 30, ContactKind.BODY,
                    BeatResolution.BODY_IMPACT, 0, Shatter.CONSUME,
                    1.0, false, AttackPoint.BODY)),
            List.of()),
    /**
     * actionContext maps this entry to REAR.
     */
    BACKSTEP_COUNTER_STING("backstep_counter_sting", 70, Loop.ONCE, Phase.P2,
            Kind.TAIL, null, Group.DASH, ActionRole.ATTACK,
            List.of(beat(33, 34, ContactKind.TAIL,
                    BeatResolution.TAIL_EROSION, 1, null, 0, true,
                    AttackPoint.TAIL_STINGER)),
            List.of()),
    /**
     * The authored LAND_IMPACT cue over 41 to 42 contains the preferred tick 41, which suppresses
     * the generated contact and miss cues.
     */
    AERIAL_SCISSOR_CRASH("aerial_scissor_crash", 82, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.DASH, ActionRole.ATTACK,
            List.of(beat(41, 42, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.BOTH_CLAWS)),
            List.of(cue(41, 42, CueType.LAND_IMPACT,
                    AttackPoint.GROUND_IMPACT))),
    /**
     * With no beats, no cues are generated. isAttack is still true through the PROJECTILE_RELEASE
     * cues, and requiresTarget is true through isRangedAction.
     */
    CRYSTAL_MORTAR_VOLLEY("crystal_mortar_volley", 87, Loop.ONCE, Phase.P2,
            Kind.NONE, null, Group.COMBO, ActionRole.ATTACK, List.of(),
            List.of(cue(30, 30, CueType.PROJECTILE_RELEASE,
                            AttackPoint.PROJECTILE),
                    cue(42, 42, CueType.PROJECTILE_RELEASE,
                            AttackPoint.PROJECTILE),
                    cue(56, 56, CueType.PROJECTILE_RELEASE,
                            AttackPoint.PROJECTILE))),

    /**
     * actionContext maps this entry to UNDERBODY.
     */
    TAIL_FEINT_PINCER_UPPERCUT("tail_feint_pincer_uppercut", 75, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(30, 35, 33, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, true,
                    AttackPoint.RIGHT_CLAW)),
            List.of()),
    /**
     * The windows 25 to 27 and 28 to 38 touch but do not overlap, so each tick maps to at most one
     * beat. The second beat's miss cue lands at 39, inside the length of 78.
     */
    PINCER_DRAG_RAKE("pincer_drag_rake", 78, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.COMBO, ActionRole.ATTACK,
            List.of(beat(25, 27, ContactKind.CLAW,
                            BeatResolution.CLAW_SHATTER, 0,
                            Shatter.CONSUME, 1.0, false,
                            AttackPoint.BOTH_CLAWS),
                    beatAt(28, 38, 38, ContactKind.CLAW,
                            BeatResolution.CLAW_SHATTER, 0,
                            Shatter.CONSUME, 1.0, true, AttackPoint.BOTH_CLAWS)),
            List.of()),
    ALTERNATING_PINCER_GUILLOTINE("alternating_pincer_guillotine", 92, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(23, 25, 24, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.RIGHT_CLAW),
                    beatAt(41, 43, 42, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.LEFT_CLAW),
                    beat(60, 61, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.BOTH_CLAWS)),
            List.of()),
    /**
     * GROUND_IMPACT beats get contact cues at 64 and 113 but no miss cues. The tail beat gets
     * contact at 146 and miss at 149.
     */
    ULTIMATE_CRYSTAL_CATACLYSM("ultimate_crystal_cataclysm", 208, Loop.ONCE, Phase.P2,
            Kind.MIXED, Shatter.PRESERVE, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(64, 66, 64, ContactKind.BODY,
                    BeatResolution.BODY_IMPACT, 0, Shatter.PRESERVE, 0.55, false,
                    AttackPoint.GROUND_IMPACT),
                    beatAt(113, 115, 113, ContactKind.BODY,
                    BeatResolution.BODY_IMPACT, 0, Shatter.PRESERVE, 0.55, false,
                    AttackPoint.GROUND_IMPACT),
                    beatAt(146, 148, 146, ContactKind.TAIL,
                    BeatResolution.TAIL_EROSION, 1, null, 0.0, false,
                    AttackPoint.TAIL_STINGER)),
            List.of()),

    REMIX_CLAW_SWEEP_LEFT("remix_claw_sweep_left", 42, Loop.ONCE, Phase.ANY, Kind.CLAW,
            Shatter.CONSUME, Group.CLAW, ActionRole.ATTACK,
            List.of(beatAt(17, 20, 20, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.LEFT_CLAW)),
            List.of()),
    REMIX_CLAW_SWEEP_RIGHT("remix_claw_sweep_right", 42, Loop.ONCE, Phase.ANY, Kind.CLAW,
            Shatter.CONSUME, Group.CLAW, ActionRole.ATTACK,
            List.of(beatAt(17, 20, 20, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of()),
    REMIX_CLAW_LEFT_RIGHT("remix_claw_left_right", 58, Loop.ONCE, Phase.P2, Kind.CLAW,
            Shatter.CONSUME, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(17, 20, 20, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.LEFT_CLAW),
                    beatAt(33, 36, 35, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.RIGHT_CLAW)),
            List.of()),
    REMIX_DOUBLE_SWEEP_RIP("remix_double_sweep_rip", 55, Loop.ONCE, Phase.P2,
            Kind.CLAW, Shatter.CONSUME, Group.COMBO, ActionRole.ATTACK,
            List.of(beatAt(16, 19, 18, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, false,
                    AttackPoint.BOTH_CLAWS),
                    beatAt(25, 29, 26, ContactKind.CLAW,
                    BeatResolution.CLAW_SHATTER, 0, Shatter.CONSUME, 1.0, true,
                    AttackPoint.BOTH_CLAWS)),
            List.of()),

    /**
     * With no beats or cues, addAttackSoundCues skips this entry twice over, by kind BEAM and by
     * the empty beat list. isAttack is true only through isVirtualBeam.
     */
    CRYSTAL_BEAM("crystal_beam", 136, Loop.ONCE, Phase.P1, Kind.BEAM,
            null, Group.BEAM, ActionRole.ATTACK, List.of(), List.of()),
    CRYSTAL_BEAM_FRENZIED("crystal_beam_frenzied", 136, Loop.ONCE,
            Phase.P2, Kind.BEAM, null, Group.BEAM, ActionRole.ATTACK,
            List.of(), List.of());

    /**
     * id() prepends this to the short name, so IDLE yields PREFIX + "idle".
     */
    public static final String PREFIX = "animation.codex_crystal_scorpion.";
    /**
     * serverLifetime treats ONCE as finite. LOOP and HOLD are external, except for
     * PHASE_TRANSITION.
     */
    public enum Loop { LOOP, ONCE, HOLD }
    public enum ServerLifetime { FINITE, EXTERNAL }
    public enum Phase { ANY, P1, P2 }
    public enum Kind { NONE, TAIL, CLAW, BODY, MIXED, BEAM }
    public enum Shatter { CONSUME, PRESERVE }
    public enum Group { NONE, CLAW, TAIL, GRAB, DASH, COMBO, BEAM, UTILITY }
    /**
     * isEpochAction is false only for STATE. Only ATTACK entries receive generated attack sound
     * cues.
     */
    public enum ActionRole {
        STATE, ATTACK, UTILITY, REACTION, TERMINAL
    }
    public enum ContactKind { NONE, TAIL, CLAW, BODY, GRAB }
    public enum BeatResolution {
        TAIL_EROSION, CLAW_SHATTER, PHYSICAL_ONLY, GRAB_ACQUIRE,
        THROW_RELEASE, BODY_IMPACT
    }
    public enum CueType {
        ROAR, ROAR_SOUND, GUARD_CLOSE, POWER_PEAK, SHELL_BURST,
        STAGGER_START, CHARGE_START, JUMP_START, APEX,
        LAND_IMPACT, THROW_RELEASE, KNOCKUP, PROJECTILE_RELEASE, ATTACK_ANTICIPATION,
        ATTACK_SWING, ATTACK_CONTACT, ATTACK_MISS, SHELL_CRACK, ROAR_ERUPTION
    }
    /**
     * Each point pairs a string id, returned by Beat.limbId and Cue.attackPointId, with a limb.
     * Several points share a limb: TAIL_STINGER and TAIL_SWEEP both map to TAIL, and BODY and
     * GROUND_IMPACT both map to BODY.
     */
    public enum AttackPoint {
        NONE("none", Limb.NONE), LEFT_CLAW("left_claw", Limb.LEFT_CLAW),
        RIGHT_CLAW("right_claw", Limb.RIGHT_CLAW),
        BOTH_CLAWS("both_claws", Limb.BOTH_CLAWS),
        TAIL_STINGER("tail_stinger", Limb.TAIL),
        TAIL_SWEEP("tail_sweep", Limb.TAIL),
        BODY("body", Limb.BODY), GROUND_IMPACT("ground_impact", Limb.BODY),
        PROJECTILE("projectile", Limb.PROJECTILE);
        private final String id;
        private final Limb limb;
        AttackPoint(String id, Limb limb) { this.id = id; this.limb = limb; }
        public String id() { return id; }
        public Limb limb() { return limb; }
    }
    public enum Limb {
        NONE, LEFT_CLAW, RIGHT_CLAW, BOTH_CLAWS, TAIL, BODY, PROJECTILE
    }
    public enum ActionContext {
        ANY, FLANK, REAR, UNDERBODY, RECENT_HIT, DISTANT
    }

    /**
     * A hit window over an inclusive tick range. It records the contact type, how a hit resolves,
     * an erosion delta of 0 to 5, an optional shatter mode, a damage multiplier and a knockup
     * flag. preferredTick places the generated contact cue and answers isPreferredHitTick; the
     * checks below do not require it to lie inside the window.
     */
    public record Beat(int startTick, int endTick, ContactKind contact,
                       BeatResolution resolution, int erosionDelta,
                       Shatter shatter, double multiplier, boolean knockup,
                       AttackPoint attackPoint, double attackMultiplier,
                       int preferredTick) {
        /**
         * Defaults the attack point from the contact kind, the attack multiplier to 1.0 and the
         * preferred tick to the start tick.
         */
        public Beat(int startTick, int endTick, ContactKind contact,
                    BeatResolution resolution, int erosionDelta,
                    Shatter shatter, double multiplier, boolean knockup) {
            this(startTick, endTick, contact, resolution, erosionDelta,
                    shatter, multiplier, knockup, defaultPoint(contact), 1.0,
                    startTick);
        }
        /**
         * Keeps the given point and multiplier but makes the preferred tick equal the start tick.
         */
        public Beat(int startTick, int endTick, ContactKind contact,
                    BeatResolution resolution, int erosionDelta,
                    Shatter shatter, double multiplier, boolean knockup,
                    AttackPoint attackPoint, double attackMultiplier) {
            this(startTick, endTick, contact, resolution, erosionDelta,
                    shatter, multiplier, knockup, attackPoint, attackMultiplier,
                    startTick);
        }
        /**
         * Rejects negative or reversed ticks, null contact, resolution or point, erosion outside 0
         * to 5, a negative or non-finite multiplier and a non-positive or non-finite attack
         * multiplier.
         */
        public Beat {
            if (startTick < 0 || endTick < startTick || preferredTick < 0
                    || contact == null || resolution == null
                    || erosionDelta < 0 || erosionDelta > 5
                    || !Double.isFinite(multiplier) || multiplier < 0.0
                    || attackPoint == null
                    || !Double.isFinite(attackMultiplier)
                    || attackMultiplier <= 0.0) {
                throw new IllegalArgumentException("invalid action beat");
            }
            // Taken together, the three checks below mean CLAW_SHATTER needs a mode, and only
            // CLAW_SHATTER, BODY_IMPACT and PHYSICAL_ONLY may carry one. TAIL_EROSION,
            // GRAB_ACQUIRE and THROW_RELEASE beats must have a null mode.
            if (resolution == BeatResolution.CLAW_SHATTER && shatter == null) {
                throw new IllegalArgumentException(
                        "claw shatter beat requires a mode");
            }
            if (resolution == BeatResolution.THROW_RELEASE && shatter != null) {
                throw new IllegalArgumentException(
                        "throw release beats are timing-only");
            }
            if (shatter != null && resolution != BeatResolution.CLAW_SHATTER
                    && resolution != BeatResolution.BODY_IMPACT
                    && resolution != BeatResolution.PHYSICAL_ONLY) {
                throw new IllegalArgumentException(
                        "shatter mode belongs to a damaging contact beat");
            }
        }
        /**
         * Both ends are inclusive: a 17 to 20 window covers four ticks, and a start equal to the
         * end covers exactly one.
         */
        public boolean contains(int elapsedTick) {
            return elapsedTick >= startTick && elapsedTick <= endTick;
        }
        public Limb limb() { return attackPoint.limb(); }
        public String limbId() { return attackPoint.id(); }
        /**
         * Returns attackMultiplier, not multiplier. Every catalog beat is built through beat or
         * beatAt, which pass 1.0.
         */
        public double physicalMultiplier() { return attackMultiplier; }
        /**
         * Given the constructor's rules, this is true exactly when shatter is non-null.
         */
        public boolean isShatterBeat() {
            return shatter != null && resolution != BeatResolution.TAIL_EROSION
                    && resolution != BeatResolution.GRAB_ACQUIRE
                    && resolution != BeatResolution.THROW_RELEASE;
        }
        /**
         * The switch has no default, so adding a ContactKind constant stops compilation until it
         * is mapped here. GRAB falls back to the right claw.
         */
        private static AttackPoint defaultPoint(ContactKind contact) {
            return switch (contact) {
                case NONE -> AttackPoint.NONE;
                case TAIL -> AttackPoint.TAIL_STINGER;
                case CLAW, GRAB -> AttackPoint.RIGHT_CLAW;
                case BODY -> AttackPoint.BODY;
            };
        }
    }
    /**
     * A timed marker over an inclusive tick range with an attack point. The cue helper always sets
     * once to true.
     */
    public record Cue(int startTick, int endTick, CueType type, boolean once,
                      AttackPoint attackPoint) {
        public Cue(int startTick, int endTick, CueType type, boolean once) {
            this(startTick, endTick, type, once, AttackPoint.NONE);
        }
        /**
         * Only ticks, type and point are checked here. Whether a cue fits inside the animation is
         * checked by the enum constructor.
         */
        public Cue {
            if (startTick < 0 || endTick < startTick || type == null
                    || attackPoint == null) {
                throw new IllegalArgumentException("invalid action cue");
            }
        }
        public boolean contains(int elapsedTick) {
            return elapsedTick >= startTick && elapsedTick <= endTick;
        }
        public String attackPointId() { return attackPoint.id(); }
    }

    /**
     * Builds a beat whose preferred tick is its start, with an attack multiplier of 1.0.
     */
    private static Beat beat(int start, int end, ContactKind contact,
                             BeatResolution resolution, int erosion,
                             Shatter shatter, double multiplier,
                             boolean knockup, AttackPoint point) {
        return new Beat(start, end, contact, resolution, erosion, shatter,
                multiplier, knockup, point, 1.0, start);
    }
    /**
     * Like beat, but with an explicit preferred tick, which moves the generated swing and contact
     * cues.
     */
    private static Beat beatAt(int start, int end, int preferred,
                               ContactKind contact, BeatResolution resolution,
                               int erosion, Shatter shatter, double multiplier,
                               boolean knockup, AttackPoint point) {
        return new Beat(start, end, contact, resolution, erosion, shatter,
                multiplier, knockup, point, 1.0, preferred);
    }
    private static Cue cue(int start, int end, CueType type, AttackPoint point) {
        return new Cue(start, end, type, true, point);
    }

    /**
     * For each beat of a non-beam ATTACK entry, adds an anticipation cue six ticks before the
     * start, clamped at 0. It then adds a swing cue two ticks before the preferred tick, never
     * earlier than the anticipation. Cues are appended in beat order after the authored ones, so
     * list order is not tick order.
     */
    private static void addAttackSoundCues(List<Cue> cues, List<Beat> beats, int length,
                                           Kind kind, ActionRole role) {
        if (role != ActionRole.ATTACK || kind == Kind.BEAM || beats.isEmpty()) return;
        for (Beat beat : beats) {
            int anticipation = Math.max(0, beat.startTick() - 6);
            int swing = Math.max(anticipation, beat.preferredTick() - 2);
            cues.add(cue(anticipation, anticipation, CueType.ATTACK_ANTICIPATION,
                    beat.attackPoint()));
            cues.add(cue(swing, swing, CueType.ATTACK_SWING, beat.attackPoint()));
            // The list being checked already holds cues generated for earlier beats, but their
            // ATTACK_* types never match, so only authored cues can suppress generation.
            if (!hasAuthoredContactCue(cues, beat)) {
                cues.add(cue(beat.preferredTick(), beat.preferredTick(),
                        CueType.ATTACK_CONTACT, beat.attackPoint()));
                // The miss cue goes one tick after the window and is dropped if that reaches the
                // length. For example, a beat ending at 41 in a 42-tick animation gets none.
                // GROUND_IMPACT points and PHYSICAL_ONLY beats never get one.
                int missTick = beat.endTick() + 1;
                if (missTick < length && beat.attackPoint() != AttackPoint.GROUND_IMPACT
                        && beat.resolution() != BeatResolution.PHYSICAL_ONLY) {
                    cues.add(cue(missTick, missTick, CueType.ATTACK_MISS, beat.attackPoint()));
                }
            }
        }
    }

    /**
     * A beat counts as already voiced when a LAND_IMPACT cue of any point covers its preferred
     * tick. A THROW_RELEASE cue on the same attack point that covers that tick also counts.
     */
    private static boolean hasAuthoredContactCue(List<Cue> cues, Beat beat) {
        return cues.stream().anyMatch(candidate ->
                (candidate.type() == CueType.LAND_IMPACT && candidate.contains(beat.preferredTick()))
                        || (candidate.type() == CueType.THROW_RELEASE
                        && candidate.attackPoint() == beat.attackPoint()
                        && candidate.contains(beat.preferredTick())));
    }

    private final String name;
    private final int lengthTicks;
    private final Loop loop;
    private final Phase phase;
    private final Kind kind;
    private final Shatter shatter;
    private final Group group;
    private final ActionRole actionRole;
    private final List<Beat> beats;
    private final List<Cue> cues;

    ScorpionAnim(String name, int lengthTicks, Loop loop, Phase phase, Kind kind,
                 Shatter shatter, Group group, ActionRole actionRole,
                 List<Beat> beats, List<Cue> cues) {
        this.name = name;
        this.lengthTicks = lengthTicks;
        this.loop = loop;
        this.phase = phase;
        this.kind = kind;
        this.shatter = shatter;
        this.group = group;
        this.actionRole = actionRole;
        this.beats = List.copyOf(beats);
        // Generated cues are added before the checks below, so they are validated against
        // lengthTicks together with the authored ones.
        List<Cue> completeCues = new ArrayList<>(cues);
        addAttackSoundCues(completeCues, this.beats, lengthTicks, kind, actionRole);
        this.cues = List.copyOf(completeCues);
        if (name == null || lengthTicks <= 0 || loop == null
                || phase == null || kind == null || group == null
                || actionRole == null) {
            throw new IllegalArgumentException("invalid scorpion animation metadata");
        }
        // Beats are checked before cues. A preferred tick past the end is therefore reported as a
        // beat error, even though its generated contact cue would also exceed the length.
        this.beats.forEach(beat -> {
            if (beat.endTick() >= lengthTicks || beat.preferredTick() >= lengthTicks) {
                throw new IllegalArgumentException(
                        "beat exceeds animation length: " + name);
            }
        });
        this.cues.forEach(candidate -> {
            if (candidate.endTick() >= lengthTicks) {
                throw new IllegalArgumentException(
                        "cue exceeds animation length: " + name);
            }
        });
    }

    /**
     * Static fields initialize only after every constant is constructed, so the constructor must
     * not use VALUES or BY_NAME.
     */
    private static final ScorpionAnim[] VALUES = values();
    /**
     * A duplicate short name makes the collector throw IllegalStateException, which fails class
     * initialization.
     */
    private static final Map<String, ScorpionAnim> BY_NAME = Stream.of(VALUES)
            .collect(Collectors.toUnmodifiableMap(anim -> anim.name,
                    Function.identity()));

    /**
     * Any out-of-range ordinal, such as -1 or 41, falls back to IDLE. Reordering constants changes
     * which entry an ordinal selects.
     */
    public static ScorpionAnim byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < VALUES.length
                ? VALUES[ordinal] : IDLE;
    }
    /**
     * Returns null when no constant has that short name. The name excludes PREFIX.
     */
    public static ScorpionAnim byName(String name) { return BY_NAME.get(name); }
    public String id() { return PREFIX + name; }
    public String shortName() { return name; }
    public int lengthTicks() { return lengthTicks; }
    public Loop loop() { return loop; }
    /**
     * FINITE for every ONCE entry and for PHASE_TRANSITION. EXTERNAL for the LOOP entries and for
     * DEATH.
     */
    public ServerLifetime serverLifetime() {
        return this == PHASE_TRANSITION || loop == Loop.ONCE
                ? ServerLifetime.FINITE : ServerLifetime.EXTERNAL;
    }
    public boolean finiteServerAction() {
        return serverLifetime() == ServerLifetime.FINITE;
    }
    public Phase phase() { return phase; }
    public Kind kind() { return kind; }
    public Shatter shatter() { return shatter; }
    public Group group() { return group; }
    public ActionRole actionRole() { return actionRole; }
    public List<Beat> beats() { return beats; }
    public List<Cue> cues() { return cues; }
    /**
     * True for every role except STATE, including UTILITY, REACTION and TERMINAL.
     */
    public boolean isEpochAction() { return actionRole != ActionRole.STATE; }
    public boolean isUtilityAction() {
        return actionRole == ActionRole.UTILITY
                || actionRole == ActionRole.REACTION
                || actionRole == ActionRole.TERMINAL;
    }
    public boolean isAttackAction() { return actionRole == ActionRole.ATTACK; }
    /**
     * An ATTACK entry qualifies with at least one beat, as a beam, or through a PROJECTILE_RELEASE
     * cue.
     */
    public boolean isAttack() {
        return isAttackAction() && (!beats.isEmpty() || isVirtualBeam()
                || isProjectileAction());
    }
    public boolean isProjectileAction() {
        return isAttackAction() && cues.stream()
                .anyMatch(cue -> cue.type() == CueType.PROJECTILE_RELEASE);
    }
    public boolean isCombatState() { return this == COMBAT_IDLE; }
    /**
     * Every catalog beat has a non-NONE contact, so any entry with beats requires a target. So do
     * the two beams and the mortar volley.
     */
    public boolean requiresTarget() {
        return isRangedAction() || beats.stream()
                .anyMatch(beat -> beat.contact() != ContactKind.NONE);
    }
    public boolean isVirtualBeam() {
        return this == CRYSTAL_BEAM || this == CRYSTAL_BEAM_FRENZIED;
    }
    public boolean isBeamAction() { return isVirtualBeam(); }
    public boolean isRangedAction() {
        return isVirtualBeam() || this == CRYSTAL_MORTAR_VOLLEY;
    }
    public int hitWindowCount() { return beats.size(); }
    /**
     * windowIndex must be in 0 to hitWindowCount() - 1, otherwise List.get throws
     * IndexOutOfBoundsException. The same applies to the two methods below.
     */
    public boolean isHitStart(int windowIndex, int elapsed) {
        return beats.get(windowIndex).startTick() == elapsed;
    }
    public boolean isPreferredHitTick(int windowIndex, int elapsed) {
        return beats.get(windowIndex).preferredTick() == elapsed;
    }
    public boolean isInHitWindow(int windowIndex, int elapsed) {
        return beats.get(windowIndex).contains(elapsed);
    }
    public boolean isInAnyHitWindow(int elapsed) {
        return beats.stream().anyMatch(beat -> beat.contains(elapsed));
    }
    /**
     * Returns the first beat whose inclusive window holds the tick, or -1 if none does. For
     * CLAW_SWEEP, ticks 17 to 20 give 0 and tick 21 gives -1.
     */
    public int beatIndexAt(int elapsed) {
        for (int index = 0; index < beats.size(); index++) {
            if (beats.get(index).contains(elapsed)) return index;
        }
        return -1;
    }
    /**
     * Searches in list order, so an authored cue is found before a generated cue covering the same
     * tick. It returns -1 when no cue matches.
     */
    public int cueIndexAt(int elapsed) {
        for (int index = 0; index < cues.size(); index++) {
            if (cues.get(index).contains(elapsed)) return index;
        }
        return -1;
    }
    /**
     * Passing ANY as the current phase admits only ANY entries, because a P1 or P2 entry matches
     * only its own phase.
     */
    public boolean usableIn(Phase current) {
        return phase == Phase.ANY || phase == current;
    }
    /**
     * Only these four entries map to a specific context; every other entry reports ANY.
     */
    public ActionContext actionContext() {
        return switch (this) {
            case CRYSTAL_BROADSIDE_RAM -> ActionContext.FLANK;
            case BACKSTEP_COUNTER_STING -> ActionContext.REAR;
            case CRYSTAL_MORTAR_VOLLEY -> ActionContext.DISTANT;
            case TAIL_FEINT_PINCER_UPPERCUT -> ActionContext.UNDERBODY;
            default -> ActionContext.ANY;
        };
    }
}
