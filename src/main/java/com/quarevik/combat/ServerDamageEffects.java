/*
 * Applies the crystal scorpion's attacks to a target on the server: tail strikes, claw sweeps,
 * beam hits, ground-crystal contact, and the per-beat dispatch used by its animations. Most entry
 * points first drop client-side calls, dead targets, spectators and invulnerable targets, then
 * deal damage through DamageContactResolver.hurt and branch on whether a shield blocked. A blocked
 * hit records crystal stacks on the active shield item, where they may overload it or be shattered
 * off. An unblocked hit writes erosion to the target's CrystalErosionState attachment instead.
 * Every path returns a record of processed/applied flags and before/after states, and each record
 * has a rejected() form built from empty states.
 */
package com.quarevik.combat;

import com.quarevik.entity.CrystalScorpionEntity;
import com.quarevik.entity.ScorpionAnim;
import com.quarevik.forge.attachment.AttachmentType;
import com.quarevik.forge.attachment.ForgeAttachments;
import com.quarevik.forge.event.ForgeDamageSources;
import com.quarevik.registry.ModDamageTypes;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ServerDamageEffects {
  /**
   * Used only in effectivePhysicalDamageFor, and always together with BASE_DAMAGE_TUNING, so a
   * crystal scorpion's attack attribute is scaled by 1.5 * 0.585 = 0.8775.
   */
  public static final double CRYSTAL_SCORPION_PHYSICAL_MULTIPLIER = 1.5D;
  /**
   * Shared scale for the beam and ground-crystal constants below and for the crystal scorpion's
   * physical damage.
   */
  public static final double BASE_DAMAGE_TUNING = 0.585D;
  /**
   * 4.25 * 0.585 = 2.48625, narrowed to float; this fixed amount is used for every beam hit,
   * whatever the attacker's attributes.
   */
  public static final float BEAM_DAMAGE = (float) (4.25D * BASE_DAMAGE_TUNING);
  /**
   * 6.0 * 0.585 = 3.51, narrowed to float; this fixed amount is used for every ground-crystal
   * contact.
   */
  public static final float GROUND_CRYSTAL_DAMAGE = (float) (6.0D * BASE_DAMAGE_TUNING);

  /**
   * Outcome of a tail strike. The shield states and overload fields are filled only when a shield
   * blocked. shieldDurabilityDamage holds the value returned by applySaturationOverload, not the
   * tail-block damage.
   */
  public record TailApplication(
      boolean processed,
      boolean physicalApplied,
      boolean shieldBlocked,
      ShieldCrystalState shieldStateBefore,
      ShieldCrystalState shieldStateAfter,
      boolean shieldOverloaded,
      int shieldDurabilityDamage
  ) {
    /**
     * Shorthand for results with no overload: shieldOverloaded is false and shieldDurabilityDamage
     * is 0. It is used by unblocked hits and by rejected().
     */
    public TailApplication(
        boolean processed,
        boolean physicalApplied,
        boolean shieldBlocked,
        ShieldCrystalState shieldStateBefore,
        ShieldCrystalState shieldStateAfter
    ) {
      this(
          processed,
          physicalApplied,
          shieldBlocked,
          shieldStateBefore,
          shieldStateAfter,
          false,
          0
      );
    }

    /**
     * processed is false, so the boolean applyTail wrapper reports false for any rejection.
     */
    public static TailApplication rejected() {
      return new TailApplication(
          false,
          false,
          false,
          ShieldCrystalState.empty(),
          ShieldCrystalState.empty()
      );
    }
  }

  /**
   * Outcome of a beam or ground-crystal hit. shieldOverloaded comes before the two shield states
   * here, which is not the field order TailApplication uses, so positional construction must
   * follow this order.
   */
  public record CrystalContactApplication(
      boolean processed,
      boolean physicalApplied,
      boolean shieldBlocked,
      boolean shieldOverloaded,
      ShieldCrystalState shieldStateBefore,
      ShieldCrystalState shieldStateAfter,
      int shieldDurabilityDamage
  ) {
    public static CrystalContactApplication rejected() {
      return new CrystalContactApplication(
          false,
          false,
          false,
          false,
          ShieldCrystalState.empty(),
          ShieldCrystalState.empty(),
          0
      );
    }
  }

  /**
   * Body-side half of a claw sweep. result is null inside ClawApplication.rejected(), so readers
   * of result() must allow for null.
   */
  public record ShatterApplication(
      boolean processed,
      boolean physicalApplied,
      boolean bonusApplied,
      ShatterPipeline.Result result,
      CrystalErosionState stateBefore,
      CrystalErosionState stateAfter
  ) {
  }

  /**
   * Outcome of a claw sweep. shieldShattered is true only when the blocking shield held crystal
   * stacks before the hit. shieldDurabilityDamage is the amount from damageShieldForShatter.
   */
  public record ClawApplication(
      boolean processed,
      boolean physicalApplied,
      boolean bonusApplied,
      boolean shieldBlocked,
      boolean shieldShattered,
      int shieldDurabilityDamage,
      ShatterApplication bodyApplication,
      ShieldCrystalState shieldStateBefore,
      ShieldCrystalState shieldStateAfter
  ) {
    /**
     * The nested body application carries a null pipeline result and empty erosion states, so
     * applyClawSweep passes back a non-null ShatterApplication even when the sweep is rejected.
     */
    public static ClawApplication rejected() {
      return new ClawApplication(
          false,
          false,
          false,
          false,
          false,
          0,
          new ShatterApplication(
              false,
              false,
              false,
              null,
              CrystalErosionState.empty(),
              CrystalErosionState.empty()
          ),
          ShieldCrystalState.empty(),
          ShieldCrystalState.empty()
      );
    }
  }

  /**
   * Common result for every beat resolution. For tail-based beats the shieldShattered slot carries
   * the shield overload flag. For claw-based beats it carries whether the shield was shattered.
   * erosionDelta is copied from the beat, or set to 0 on shatter paths.
   */
  public record BeatApplication(
      boolean processed,
      boolean physicalApplied,
      boolean bonusApplied,
      boolean shieldBlocked,
      boolean shieldShattered,
      int erosionDelta,
      ScorpionAnim.BeatResolution resolution,
      CrystalErosionState stateBefore,
      CrystalErosionState stateAfter,
      ShieldCrystalState shieldStateBefore,
      ShieldCrystalState shieldStateAfter,
      ShatterPipeline.Result shatterResult
  ) {
    /**
     * resolution may be null, which applyBeatDetailed passes when the beat itself is null.
     */
    public static BeatApplication rejected(ScorpionAnim.BeatResolution resolution) {
      return new BeatApplication(
          false,
          false,
          false,
          false,
          false,
          0,
          resolution,
          CrystalErosionState.empty(),
          CrystalErosionState.empty(),
          ShieldCrystalState.empty(),
          ShieldCrystalState.empty(),
          null
      );
    }
  }

  /**
   * Only static entry points; the class has no instances.
   */
  private ServerDamageEffects() {
  }

  /**
   * Applies one crystal stack with the unscaled physical multiplier 1.0 and keeps only the
   * processed flag.
   */
  public static boolean applyTail(Mob attacker, LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType, long gameTime) {
    return applyTailDetailed(attacker, target, attachmentType, gameTime, 1).processed();
  }

  /**
   * Throws IllegalArgumentException for a stack amount outside 1..5, but only after the
   * client-side and dead-target checks. A bad amount passed on the client therefore returns
   * rejected() instead of throwing.
   */
  public static TailApplication applyTailDetailed(Mob attacker, LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType, long gameTime,
      int shieldStackAmount) {
    return applyTailDetailed(
        attacker,
        target,
        attachmentType,
        gameTime,
        shieldStackAmount,
        1.0D
    );
  }

  /**
   * Core of every tail path. physicalMultiplier scales the attacker's attack attribute through
   * effectivePhysicalDamage. Beats pass their own multiplier here, while the public overloads pass
   * 1.0.
   */
  private static TailApplication applyTailDetailed(Mob attacker, LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType, long gameTime,
      int shieldStackAmount, double physicalMultiplier) {
    if (
        attacker.level().isClientSide || !target.isAlive() || target.isDeadOrDying()
    ) {
      return TailApplication.rejected();
    }
    // Placed after the liveness check, so the range rule is only enforced for hits that would
    // otherwise go ahead.
    if (shieldStackAmount <= 0 || shieldStackAmount > 5) {
      throw new IllegalArgumentException("tail shield stack amount must be in [1, 5]");
    }
    if (
        target instanceof Player player
            && (player.isSpectator() || player.getAbilities().invulnerable)
    ) {
      return TailApplication.rejected();
    }
    // This source is built only to test invulnerability before any damage is attempted.
    // applyPhysicalContact builds an equal source again for the actual hit.
    DamageSource physicalSource = ModDamageTypes.contactSource(
        attacker.level(),
        attacker
    );
    if (target.isInvulnerableTo(physicalSource)) {
      return TailApplication.rejected();
    }
    // Repeats the eligibility and invulnerability checks through canReceiveContact, then hurts the
    // target by the scaled attack damage.
    DamageContactResolver.Contact resolved = applyPhysicalContact(
        attacker,
        target,
        physicalMultiplier
    );
    // A hit refused by DamageContactResolver leaves both shield and erosion state untouched.
    if (!resolved.accepted()) {
      return TailApplication.rejected();
    }
    boolean shieldBlocked = resolved.shieldBlocked();
    boolean physical = resolved.physicalApplied();

    // On a blocked hit the crystals go to the shield, not the body. The tail-block durability
    // damage is applied first, and the active shield is fetched afterwards, so the stacks are
    // recorded on whatever stack is held at that point.
    if (shieldBlocked) {
      ShieldCrystalService.damageForTailBlock(target, shieldStackAmount);
      ItemStack active = ShieldCrystalService.activeShield(target);
      ShieldCrystalService.BlockedCrystalContact contact =
          ShieldCrystalService.recordBlockedCrystalContact(
              active,
              shieldStackAmount,
              gameTime
          );
      // The returned overload damage becomes shieldDurabilityDamage in the result.
      // contact.overloaded() reports whether the recorded stacks tipped the shield over.
      int overloadDamage =
          ShieldCrystalService.applySaturationOverload(target, contact);
      return new TailApplication(
          true,
          physical,
          true,
          contact.before(),
          contact.after(),
          contact.overloaded(),
          overloadDamage
      );
    }

    // Unblocked: the body gains shieldStackAmount erosion stacks. The returned state is not kept,
    // so the result carries empty shield states and no erosion snapshot.
    CrystalErosionService.applyTail(
        target,
        attachmentType,
        gameTime,
        shieldStackAmount
    );
    return new TailApplication(
        true,
        physical,
        false,
        ShieldCrystalState.empty(),
        ShieldCrystalState.empty()
    );
  }

  /**
   * Runs a CONSUME sweep at multiplier 1.0 and returns only the body half of the ClawApplication.
   */
  public static ShatterApplication applyClawSweep(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime
  ) {
    return applyClawSweepDetailed(attacker, target, attachmentType, gameTime)
        .bodyApplication();
  }

  public static ClawApplication applyClawSweepDetailed(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime
  ) {
    return applyClawSweepDetailed(
        attacker,
        target,
        attachmentType,
        gameTime,
        ShatterPipeline.Mode.CONSUME,
        1.0D
    );
  }

  /**
   * Exposes mode and shatter multiplier while keeping the physical multiplier at 1.0.
   */
  public static ClawApplication applyClawSweepDetailed(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime,
      ShatterPipeline.Mode mode,
      double multiplier
  ) {
    return applyClawSweepDetailed(
        attacker,
        target,
        attachmentType,
        gameTime,
        mode,
        multiplier,
        1.0D
    );
  }

  /**
   * multiplier feeds ShatterPipeline.resolve for the bonus, while physicalMultiplier scales the
   * contact hit. Both are kept apart so beats can tune each one separately.
   */
  private static ClawApplication applyClawSweepDetailed(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime,
      ShatterPipeline.Mode mode,
      double multiplier,
      double physicalMultiplier
  ) {
    // Argument validation runs before the client-side check, so a null mode or a negative, NaN or
    // infinite multiplier throws even on the client. A multiplier of exactly 0.0 is allowed.
    if (
        mode == null || !Double.isFinite(multiplier) || multiplier < 0.0D
    ) {
      throw new IllegalArgumentException("invalid claw beat mode/multiplier");
    }
    if (attacker.level().isClientSide || !target.isAlive()) {
      return ClawApplication.rejected();
    }
    if (target instanceof Player player && player.isSpectator()) {
      return ClawApplication.rejected();
    }
    DamageSource physicalSource = ModDamageTypes.contactSource(
        attacker.level(),
        attacker
    );
    if (!canReceiveContact(target, physicalSource)) {
      return ClawApplication.rejected();
    }
    // Both snapshots are taken before the hit lands, because the contact damage and the shield
    // branch change these states. The shield state is decayed to gameTime so that expired stacks
    // do not count toward the shatter damage.
    CrystalErosionState before = ForgeAttachments.getData(target, attachmentType);
    ShieldCrystalState blockedStateBefore =
        ShieldCrystalService.read(ShieldCrystalService.activeShield(target))
            .decayAt(gameTime);
    DamageContactResolver.Contact resolved = applyPhysicalContact(
        attacker,
        target,
        physicalMultiplier
    );
    if (!resolved.accepted()) {
      return ClawApplication.rejected();
    }
    boolean shieldBlocked = resolved.shieldBlocked();
    boolean physical = resolved.physicalApplied();

    // Blocked: the shield absorbs the shatter and the body erosion is left alone.
    if (shieldBlocked) {
      ItemStack active = ShieldCrystalService.activeShield(target);
      ShieldCrystalState shieldBefore = blockedStateBefore;
      // Durability damage is sized from the pre-hit stack count. It is 0 when the shield held no
      // crystals, so an empty shield takes no shatter damage.
      int customDamage = damageShieldForShatter(target, shieldBefore.stacks(), mode);
      ShieldCrystalState shieldAfter;
      // The active shield is fetched again after damageShieldForShatter, because hurtAndBreak may
      // have broken the previous stack. CONSUME wipes the crystal state to empty, while other
      // modes only decay it to gameTime.
      if (mode == ShatterPipeline.Mode.CONSUME) {
        active = ShieldCrystalService.activeShield(target);
        shieldAfter = ShieldCrystalService.set(
            active,
            ShieldCrystalState.empty()
        );
      } else {
        active = ShieldCrystalService.activeShield(target);
        shieldAfter =
            ShieldCrystalService.decay(active, gameTime);
      }
      // The !active.isEmpty() test uses the re-fetched stack, so a shield destroyed by the shatter
      // damage above is not also disabled.
      if (mode == ShatterPipeline.Mode.CONSUME
          && shieldBefore.stacks() > 0
          && target instanceof Player player
          && !active.isEmpty()) {
        // Only forced CONSUME surfaces a crystal shatter. An already-empty
        // shield must not grant a fake vanilla-shield cooldown/feedback.
        player.disableShield();
      }
      // A neutral pipeline result with zero damage values and stateAfter equal to before, so
      // callers see that no body shatter took place.
      ShatterPipeline.Result noBodyShatter =
          new ShatterPipeline.Result(
              before.stacks(),
              0.0D,
              0.0D,
              0.0D,
              mode,
              before
          );
      ShatterApplication body = new ShatterApplication(
          true,
          physical,
          false,
          noBodyShatter,
          before,
          before
      );
      return new ClawApplication(
          true,
          physical,
          false,
          true,
          shieldBefore.stacks() > 0,
          customDamage,
          body,
          shieldBefore,
          shieldAfter
      );
    }

    // Unblocked: the same scaled physical amount used for the hit is passed to the pipeline, which
    // derives the shatter bonus from it and the stored erosion stacks.
    double physicalDamage =
        effectivePhysicalDamage(attacker, physicalMultiplier);
    ShatterPipeline.Result result = ShatterPipeline.resolve(
        before,
        gameTime,
        physicalDamage,
        mode,
        multiplier
    );
    // The bonus hit is tried only when the pipeline yields a positive amount, and it uses the
    // crystal-shatter damage type rather than the contact type.
    boolean bonus =
        result.bonusDamage() > 0.0D
            && DamageContactResolver.hurt(
                target,
                shatterSource(attacker),
                (float) result.bonusDamage()
            ).accepted();
    // The pipeline's new erosion state is stored only if the target is still eligible and either
    // no bonus was due or the bonus landed. For example, a due bonus of 3.0 that hurt refuses
    // leaves after equal to before, so stacks are not consumed without the bonus damage.
    CrystalErosionState after = before;
    if (DamageContactResolver.eligible(target)
        && (result.bonusDamage() <= 0.0D || bonus)) {
      after = result.stateAfter();
      CrystalErosionService.setState(
          target,
          attachmentType,
          after
      );
    }
    ShatterApplication body = new ShatterApplication(
        true,
        physical,
        bonus,
        result,
        before,
        after
    );
    return new ClawApplication(
        true,
        physical,
        bonus,
        false,
        false,
        0,
        body,
        ShieldCrystalState.empty(),
        ShieldCrystalState.empty()
    );
  }

  /**
   * Dispatches one animation beat by its resolution. A null beat returns a rejection with a null
   * resolution instead of throwing. The switch has no default, so each resolution value needs its
   * own arm.
   */
  public static BeatApplication applyBeatDetailed(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime,
      ScorpionAnim.Beat beat
  ) {
    if (beat == null) {
      return BeatApplication.rejected(null);
    }
    return switch (beat.resolution()) {
      // Math.max lifts an erosionDelta of 0 or less to 1, so a delta of 0 still applies one stack,
      // but a delta above 5 still throws in applyTailDetailed. The raw delta, not the lifted one,
      // is reported, and erosion states stay empty because the tail path does not snapshot them.
      case TAIL_EROSION -> {
        TailApplication application = applyTailDetailed(
            attacker,
            target,
            attachmentType,
            gameTime,
            Math.max(1, beat.erosionDelta()),
            beat.physicalMultiplier()
        );
        yield new BeatApplication(
            application.processed(),
            application.physicalApplied(),
            false,
            application.shieldBlocked(),
            application.shieldOverloaded(),
            beat.erosionDelta(),
            beat.resolution(),
            CrystalErosionState.empty(),
            CrystalErosionState.empty(),
            application.shieldStateBefore(),
            application.shieldStateAfter(),
            null
        );
      }
      // Only PRESERVE maps to PRESERVE mode; every other shatter value, null included, becomes
      // CONSUME.
      case CLAW_SHATTER -> {
        ShatterPipeline.Mode mode =
            beat.shatter() == ScorpionAnim.Shatter.PRESERVE
                ? ShatterPipeline.Mode.PRESERVE
                : ShatterPipeline.Mode.CONSUME;
        yield applyShatterBeat(
            attacker,
            target,
            attachmentType,
            gameTime,
            beat,
            mode
        );
      }
      // A release deals no damage. It only checks that the target is still valid, and it is the
      // one arm here that tolerates a null target. physicalApplied stays false.
      case THROW_RELEASE -> !attacker.level().isClientSide
          && target != null
          && target.isAlive()
          && !target.isDeadOrDying()
          && (!(target instanceof Player player)
              || !player.isSpectator())
              ? new BeatApplication(
                  true,
                  false,
                  false,
                  false,
                  false,
                  0,
                  beat.resolution(),
                  CrystalErosionState.empty(),
                  CrystalErosionState.empty(),
                  ShieldCrystalState.empty(),
                  ShieldCrystalState.empty(),
                  null
              )
              : BeatApplication.rejected(beat.resolution());
      // A physical beat flagged as a shatter beat takes the full claw-shatter path instead of
      // plain contact.
      case PHYSICAL_ONLY -> {
        if (beat.isShatterBeat()) {
          ShatterPipeline.Mode mode =
              beat.shatter() == ScorpionAnim.Shatter.PRESERVE
                  ? ShatterPipeline.Mode.PRESERVE
                  : ShatterPipeline.Mode.CONSUME;
          yield applyShatterBeat(
              attacker,
              target,
              attachmentType,
              gameTime,
              beat,
              mode
          );
        }
        // These checks are repeated here because this arm calls applyPhysicalContact directly,
        // without the guards in applyTailDetailed or applyClawSweepDetailed.
        if (
            attacker.level().isClientSide || !target.isAlive()
                || target.isDeadOrDying()
                || (target instanceof Player player && player.isSpectator())
        ) {
          yield BeatApplication.rejected(beat.resolution());
        }
        DamageSource source = ModDamageTypes.contactSource(
            attacker.level(),
            attacker
        );
        if (!canReceiveContact(target, source)) {
          yield BeatApplication.rejected(beat.resolution());
        }
        DamageContactResolver.Contact contact = applyPhysicalContact(
            attacker,
            target,
            beat.physicalMultiplier()
        );
        if (!contact.accepted()) {
          yield BeatApplication.rejected(beat.resolution());
        }
        // shieldBlocked is reported, but a plain physical beat moves no crystals, so both shield
        // states stay empty.
        yield new BeatApplication(
            true,
            contact.physicalApplied(),
            false,
            contact.shieldBlocked(),
            false,
            0,
            beat.resolution(),
            CrystalErosionState.empty(),
            CrystalErosionState.empty(),
            ShieldCrystalState.empty(),
            ShieldCrystalState.empty(),
            null
        );
      }
      // Like THROW_RELEASE, this deals no damage. Unlike it, this arm does not check isDeadOrDying
      // or null.
      case GRAB_ACQUIRE -> {
        yield !attacker.level().isClientSide
            && target.isAlive()
            && (!(target instanceof Player player)
                || !player.isSpectator())
                ? new BeatApplication(
                    true,
                    false,
                    false,
                    false,
                    false,
                    0,
                    beat.resolution(),
                    CrystalErosionState.empty(),
                    CrystalErosionState.empty(),
                    ShieldCrystalState.empty(),
                    ShieldCrystalState.empty(),
                    null
                )
                : BeatApplication.rejected(beat.resolution());
      }
      // Body impacts either shatter, erode through the tail path, or land as plain contact, chosen
      // in that order.
      case BODY_IMPACT -> {
        if (beat.isShatterBeat()) {
          ShatterPipeline.Mode mode =
              beat.shatter() == ScorpionAnim.Shatter.PRESERVE
                  ? ShatterPipeline.Mode.PRESERVE
                  : ShatterPipeline.Mode.CONSUME;
          yield applyShatterBeat(
              attacker,
              target,
              attachmentType,
              gameTime,
              beat,
              mode
          );
        }
        if (
            attacker.level().isClientSide || !target.isAlive()
                || target.isDeadOrDying()
                || (target instanceof Player player && player.isSpectator())
        ) {
          yield BeatApplication.rejected(beat.resolution());
        }
        DamageSource source = ModDamageTypes.contactSource(
            attacker.level(),
            attacker
        );
        if (!canReceiveContact(target, source)) {
          yield BeatApplication.rejected(beat.resolution());
        }
        // A positive delta reuses the tail path, so shield blocking and overload work as they do
        // for tail strikes. A delta above 5 throws there.
        if (beat.erosionDelta() > 0) {
          // Snapshot taken before the tail call writes erosion.
          CrystalErosionState bodyBefore =
              ForgeAttachments.getData(target, attachmentType);
          TailApplication contact = applyTailDetailed(
              attacker,
              target,
              attachmentType,
              gameTime,
              beat.erosionDelta(),
              beat.physicalMultiplier()
          );
          // The attachment is read again only when erosion was actually written (processed, not
          // blocked, target still eligible). Otherwise the snapshot is reported as both before and
          // after.
          CrystalErosionState bodyAfter =
              contact.processed()
                  && !contact.shieldBlocked()
                  && DamageContactResolver.eligible(target)
                      ? ForgeAttachments.getData(target, attachmentType)
                      : bodyBefore;
          yield new BeatApplication(
              contact.processed(),
              contact.physicalApplied(),
              false,
              contact.shieldBlocked(),
              contact.shieldOverloaded(),
              beat.erosionDelta(),
              beat.resolution(),
              bodyBefore,
              bodyAfter,
              contact.shieldStateBefore(),
              contact.shieldStateAfter(),
              null
          );
        }

        // Reached only with erosionDelta of 0 or less: a plain hit with no shield crystal
        // bookkeeping.
        DamageContactResolver.Contact contact = applyPhysicalContact(
            attacker,
            target,
            beat.physicalMultiplier()
        );
        if (!contact.accepted()) {
          yield BeatApplication.rejected(beat.resolution());
        }
        CrystalErosionState before =
            ForgeAttachments.getData(target, attachmentType);
        CrystalErosionState after = before;
        if (beat.erosionDelta() > 0) {
          after = CrystalErosionService.applyTail(
              target,
              attachmentType,
              gameTime,
              beat.erosionDelta()
          );
        }
        yield new BeatApplication(
            true,
            contact.physicalApplied(),
            false,
            contact.shieldBlocked(),
            false,
            beat.erosionDelta(),
            beat.resolution(),
            before,
            after,
            ShieldCrystalState.empty(),
            ShieldCrystalState.empty(),
            null
        );
      }
    };
  }

  /**
   * Adapts a claw sweep to the beat result, using the beat's shatter multiplier and physical
   * multiplier. erosionDelta is reported as 0 because shatter consumes or preserves stacks rather
   * than adding them.
   */
  private static BeatApplication applyShatterBeat(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime,
      ScorpionAnim.Beat beat,
      ShatterPipeline.Mode mode
  ) {
    ClawApplication result = applyClawSweepDetailed(
        attacker,
        target,
        attachmentType,
        gameTime,
        mode,
        beat.multiplier(),
        beat.physicalMultiplier()
    );
    ShatterApplication body = result.bodyApplication();
    return new BeatApplication(
        result.processed(),
        result.physicalApplied(),
        result.bonusApplied(),
        result.shieldBlocked(),
        result.shieldShattered(),
        0,
        beat.resolution(),
        body.stateBefore(),
        body.stateAfter(),
        result.shieldStateBefore(),
        result.shieldStateAfter(),
        body.result()
    );
  }

  /**
   * Returns the durability actually dealt. It returns 0 for a null target, no stacks, a null mode,
   * a rounded amount of zero, or no active shield. CONSUME takes the full amount, while other
   * modes scale it by mode.multiplier() and round. For example, a full amount of 10 with
   * multiplier 0.5 gives 5, and with multiplier 0.04 it gives round(0.4) = 0, so nothing is dealt.
   */
  private static int damageShieldForShatter(
      LivingEntity target,
      int shieldStacks,
      ShatterPipeline.Mode mode
  ) {
    if (target == null || shieldStacks <= 0 || mode == null) {
      return 0;
    }
    int fullDamage = ShieldCrystalService.damageForShatter(shieldStacks);
    int damage = mode == ShatterPipeline.Mode.CONSUME
        ? fullDamage
        : (int) Math.round(fullDamage * mode.multiplier());
    if (damage <= 0) {
      return 0;
    }
    ItemStack shield = ShieldCrystalService.activeShield(target);
    if (shield.isEmpty()) {
      return 0;
    }
    // The damage goes to the slot of the hand the target is using, which is assumed to hold the
    // active shield.
    shield.hurtAndBreak(
        damage,
        target,
        LivingEntity.getSlotForHand(target.getUsedItemHand())
    );
    return damage;
  }

  /**
   * Attributes the shatter bonus to the attacker under the CRYSTAL_SHATTER damage type.
   */
  private static DamageSource shatterSource(Mob attacker) {
    return ForgeDamageSources.source(
        attacker.level(),
        ModDamageTypes.CRYSTAL_SHATTER,
        attacker
    );
  }

  /**
   * Shared contact hit. It returns a rejected Contact without calling hurt when the target cannot
   * receive contact. The amount may be 0.0 for a non-positive attack or multiplier, and hurt still
   * receives it.
   */
  private static DamageContactResolver.Contact applyPhysicalContact(
      Mob attacker,
      LivingEntity target,
      double physicalMultiplier
  ) {
    DamageSource source = ModDamageTypes.contactSource(
        attacker.level(),
        attacker
    );
    if (!canReceiveContact(target, source)) {
      return DamageContactResolver.Contact.rejected();
    }
    double amount = effectivePhysicalDamage(attacker, physicalMultiplier);
    return DamageContactResolver.hurt(target, source, (float) amount);
  }

  /**
   * Combines resolver eligibility with the spectator, creative-invulnerability and damage-type
   * immunity checks. All of these must pass.
   */
  private static boolean canReceiveContact(
      LivingEntity target,
      DamageSource source
  ) {
    if (!DamageContactResolver.eligible(target)) {
      return false;
    }
    if (
        target instanceof Player player
            && (player.isSpectator() || player.getAbilities().invulnerable)
    ) {
      return false;
    }
    return !target.isInvulnerableTo(source);
  }

  /**
   * Reads the live ATTACK_DAMAGE attribute, so attribute modifiers on the attacker affect every
   * contact and shatter amount.
   */
  private static double effectivePhysicalDamage(
      Mob attacker,
      double physicalMultiplier
  ) {
    double attackDamage = attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
    return effectivePhysicalDamageFor(
        attackDamage,
        attacker instanceof CrystalScorpionEntity,
        physicalMultiplier
    );
  }

  /**
   * Package-private and free of side effects, so it can be tested apart from any entity.
   * Non-finite or non-positive inputs give 0.0. For example, attack 8 with multiplier 2 gives 16
   * for other mobs and 8 * 2 * 0.8775 = 14.04 for a crystal scorpion. The last check turns an
   * overflow to infinity into 0.0.
   */
  static double effectivePhysicalDamageFor(
      double attackDamage,
      boolean crystalScorpion,
      double physicalMultiplier
  ) {
    if (!Double.isFinite(attackDamage)
        || attackDamage <= 0.0D
        || !Double.isFinite(physicalMultiplier)
        || physicalMultiplier <= 0.0D) {
      return 0.0D;
    }
    double amount = attackDamage
        * physicalMultiplier
        * (crystalScorpion
            ? CRYSTAL_SCORPION_PHYSICAL_MULTIPLIER * BASE_DAMAGE_TUNING
            : 1.0D);
    return Double.isFinite(amount) && amount > 0.0D ? amount : 0.0D;
  }

  /**
   * Default beam hit that applies one erosion stack.
   */
  public static boolean applyBeam(Mob attacker, LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType, long gameTime) {
    return applyBeam(attacker, target, attachmentType, gameTime, 1);
  }

  public static boolean applyBeam(Mob attacker, LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType, long gameTime,
      int erosionStacks) {
    return applyBeamDetailed(
        attacker,
        target,
        attachmentType,
        gameTime,
        erosionStacks
    ).processed();
  }

  /**
   * Only 0 or 1 stacks are accepted, checked before any null or client check, so a bad count
   * always throws. Unlike the tail and claw paths, a null attacker or target is rejected here
   * without throwing.
   */
  public static CrystalContactApplication applyBeamDetailed(
      Mob attacker,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime,
      int erosionStacks
  ) {
    if (erosionStacks < 0 || erosionStacks > 1) {
      throw new IllegalArgumentException(
          "beam erosion stack amount must be 0 or 1"
      );
    }
    if (
        attacker == null || target == null || attacker.level().isClientSide
            || !target.isAlive() || target.isDeadOrDying()
            || (
                target instanceof Player player
                    && (player.isSpectator() || player.getAbilities().invulnerable)
            )
    ) {
      return CrystalContactApplication.rejected();
    }
    // Beam damage is fixed at BEAM_DAMAGE and does not depend on the attacker's attack attribute.
    DamageSource source = ModDamageTypes.beamSource(
        attacker.level(),
        attacker
    );
    if (target.isInvulnerableTo(source)) {
      return CrystalContactApplication.rejected();
    }
    DamageContactResolver.Contact resolved = DamageContactResolver.hurt(
        target,
        source,
        BEAM_DAMAGE
    );
    if (!resolved.accepted()) {
      return CrystalContactApplication.rejected();
    }
    boolean shieldBlocked = resolved.shieldBlocked();
    boolean physical = resolved.physicalApplied();
    // Zero stacks means damage only. The block flag is still reported, but no crystal state is
    // touched on either shield or body.
    if (erosionStacks == 0) {
      return new CrystalContactApplication(
          true,
          physical,
          shieldBlocked,
          false,
          ShieldCrystalState.empty(),
          ShieldCrystalState.empty(),
          0
      );
    }
    // Unlike a blocked tail strike, a blocked beam records its stack on the shield without first
    // dealing tail-block durability damage.
    if (shieldBlocked) {
      ItemStack shield = ShieldCrystalService.activeShield(target);
      ShieldCrystalService.BlockedCrystalContact contact =
          ShieldCrystalService.recordBlockedCrystalContact(
              shield,
              erosionStacks,
              gameTime
          );
      int overloadDamage =
          ShieldCrystalService.applySaturationOverload(target, contact);
      return new CrystalContactApplication(
          true,
          physical,
          true,
          contact.overloaded(),
          contact.before(),
          contact.after(),
          overloadDamage
      );
    }
    // Unblocked: the single stack goes to body erosion and the returned state is not kept.
    CrystalErosionService.applyTail(
        target,
        attachmentType,
        gameTime,
        erosionStacks
    );
    return new CrystalContactApplication(
        true,
        physical,
        false,
        false,
        ShieldCrystalState.empty(),
        ShieldCrystalState.empty(),
        0
    );
  }

  /**
   * Keeps only whether the ground-crystal contact was processed.
   */
  public static boolean applyGroundCrystal(Entity crystal, Entity owner,
      LivingEntity target, AttachmentType<CrystalErosionState> attachmentType,
      long gameTime) {
    return applyGroundCrystalDetailed(
        crystal,
        owner,
        target,
        attachmentType,
        gameTime
    ).processed();
  }

  public static CrystalContactApplication applyGroundCrystalDetailed(
      Entity crystal,
      Entity owner,
      LivingEntity target,
      AttachmentType<CrystalErosionState> attachmentType,
      long gameTime
  ) {
    // Level and client checks use the target because the crystal and owner may both be null.
    if (
        target == null || target.level().isClientSide || !target.isAlive()
            || target.isDeadOrDying()
            || (
                target instanceof Player player
                    && (player.isSpectator() || player.getAbilities().invulnerable)
            )
    ) {
      return CrystalContactApplication.rejected();
    }

    // Attribution order: a crystal with an owner credits the owner, a crystal alone credits
    // itself, an owner alone is the source, and with neither the generic source is used.
    DamageSource source;
    if (crystal != null) {
      Entity causing = owner == null ? crystal : owner;
      source = ModDamageTypes.groundSource(crystal.level(), crystal, causing);
    } else if (owner != null) {
      source = ModDamageTypes.groundSource(owner.level(), owner);
    } else {
      source = target.damageSources().generic();
    }
    if (target.isInvulnerableTo(source)) {
      return CrystalContactApplication.rejected();
    }
    DamageContactResolver.Contact resolved = DamageContactResolver.hurt(
        target,
        source,
        GROUND_CRYSTAL_DAMAGE
    );
    if (!resolved.accepted()) {
      return CrystalContactApplication.rejected();
    }
    boolean shieldBlocked = resolved.shieldBlocked();
    boolean physical = resolved.physicalApplied();
    // Ground contact always moves exactly one stack, onto the shield when blocked.
    if (shieldBlocked) {
      ItemStack shield = ShieldCrystalService.activeShield(target);
      ShieldCrystalService.BlockedCrystalContact contact =
          ShieldCrystalService.recordBlockedCrystalContact(
              shield,
              1,
              gameTime
          );
      int overloadDamage =
          ShieldCrystalService.applySaturationOverload(target, contact);
      return new CrystalContactApplication(
          true,
          physical,
          true,
          contact.overloaded(),
          contact.before(),
          contact.after(),
          overloadDamage
      );
    }
    // Unblocked ground contact adds one erosion stack to the body.
    CrystalErosionService.applyTail(target, attachmentType, gameTime, 1);
    return new CrystalContactApplication(
        true,
        physical,
        false,
        false,
        ShieldCrystalState.empty(),
        ShieldCrystalState.empty(),
        0
    );
  }
}
