/*
 * Implements the Alpha's two roars: rally buffs same-pack Dunereavers and gives allied players
 * Pack Roar, and threaten applies Cowed to threatenable creatures ahead of it. alliedPlayers
 * decides which players are on the Alpha's side, and both rally and pressingEnemies use it.
 * pressingEnemies, menaces and prefersThreat supply the inputs for choosing threaten over rally.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.registry.ModEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class PackRoar {
  /**
   * Durations in game ticks, 20 per second: Pack Roar lasts 10 seconds and Cowed lasts 6.
   */
  public static final int RALLY_TICKS=200, THREAT_TICKS=120;
  public static final double RALLY_RADIUS=20, THREAT_RADIUS=12, PRESSURE_RADIUS=8;
  public static final int THREAT_COOLDOWN=500;

  /** Rallies nearby able pack members and refreshes nearby allies' Pack Roar. */
  public static void rally(DunereaverEntity alpha){
    if(!(alpha.level() instanceof ServerLevel)||!alpha.isAlive())return;
    alpha.pactCommandBuff();
    UUID pack=DunereaverRecognition.packId(alpha);
    // The inflated box is a cube, so members up to 20 blocks along each axis qualify;
    // incapacitated members and other packs' members are skipped.
    for(DunereaverEntity other:alpha.level().getEntitiesOfClass(DunereaverEntity.class,
    alpha.getBoundingBox().inflate(RALLY_RADIUS),
    mob->mob!=alpha&&mob.isAlive()&&!mob.getAction().incapacitated()&&
    pack.equals(DunereaverRecognition.packId(mob))))other.pactCommandBuff();
    for(ServerPlayer player:alliedPlayers(alpha)){
      // 400 is RALLY_RADIUS squared, which trims players to a true 20-block sphere around the
      // Alpha.
      if(player.distanceToSqr(alpha)>400)continue;
      // Cowed is removed first, so the rally lifts fear before granting Pack Roar with the Alpha
      // as source.
      player.removeEffect(ModEffects.COWED.getHolder());
      player.addEffect(new MobEffectInstance(ModEffects.PACK_ROAR.getHolder(),RALLY_TICKS,0,false,true,true),alpha);
    }
  }

  /**
   * Cows threatenable creatures in front of the Alpha, within the radius and
   * line of sight; returns how many were cowed.
   */
  public static int threaten(DunereaverEntity alpha,double radius){
    if(!(alpha.level() instanceof ServerLevel)||!alpha.isAlive())return 0;
    // Built from yaw only, with pitch zero, so the facing vector is horizontal.
    Vec3 facing=Vec3.directionFromRotation(0f,alpha.getYRot());int cowed=0;
    for(LivingEntity victim:alpha.level().getEntitiesOfClass(LivingEntity.class,
    alpha.getBoundingBox().inflate(radius,4,radius),
    candidate->candidate!=alpha&&candidate.isAlive()&&alpha.canThreaten(candidate))){
      // The vertical offset is dropped, so radius is a horizontal distance; the box already limits
      // height to 4 blocks either way.
      Vec3 delta=victim.position().subtract(alpha.position()).multiply(1,0,1);
      if(delta.lengthSqr()>radius*radius||!facesRoar(facing,delta)||!alpha.hasLineOfSight(victim))continue;
      victim.addEffect(new MobEffectInstance(ModEffects.COWED.getHolder(),THREAT_TICKS,0,false,true,true),alpha);
      cowed++;
    }
    return cowed;
  }

  static boolean facesRoar(Vec3 facing,Vec3 horizontalDelta){
    double distanceSqr=horizontalDelta.lengthSqr();
    // Anything within 2 blocks counts (4 is 2 squared), which also avoids dividing by zero.
    // Otherwise the dot product must be at least -0.25, about 104 degrees off facing: a creature
    // directly beside passes with 0, and one straight behind fails with -1.
    return distanceSqr<=4||facing.dot(horizontalDelta.scale(1/Math.sqrt(distanceSqr)))>=-.25;
  }

  /** Owner and players allied to the owner, or the recognized challenger while hunting beside the pack. */
  public static List<ServerPlayer> alliedPlayers(DunereaverEntity alpha){
    if(!(alpha.level() instanceof ServerLevel level)||DunereaverFoodContest.isTemporary(alpha))return List.of();
    DunereaverPactData.PackRecord pack=DunereaverPacts.record(alpha);
    if(pack==null)return List.of();
    ArrayList<ServerPlayer>result=new ArrayList<>();
    // An owned pact's side is the owner plus players allied to the owner; if the owner is not
    // present, nobody counts.
    if(pack.ownerId!=null){
      ServerPlayer owner=level.getServer().getPlayerList().getPlayer(pack.ownerId);
      if(!present(owner,level))return result;
      result.add(owner);
      for(ServerPlayer other:level.players())
        if(other!=owner&&present(other,level)&&other.isAlliedTo(owner))result.add(other);
      return result;
    }
    // Without an owner, only the active challenger can count, and only during the two hunting
    // stages and when recognized.
    if(pack.activePlayer==null)return result;
    DunereaverPactData.Progress progress=pack.progress.get(pack.activePlayer);
    if(progress==null||!huntsBeside(progress.stage))return result;
    ServerPlayer challenger=level.getServer().getPlayerList().getPlayer(pack.activePlayer);
    if(present(challenger,level)&&DunereaverRecognition.recognized(alpha,challenger))result.add(challenger);
    return result;
  }

  public static boolean huntsBeside(PackQuestState stage){
    return stage==PackQuestState.HUNT_STARTED||stage==PackQuestState.DEFENSE_STARTED;
  }
  private static boolean present(ServerPlayer player,ServerLevel level){
    return player!=null&&player.isAlive()&&!player.isSpectator()&&player.level()==level;
  }

  /** Counts nearby threatenable creatures menacing the Alpha or someone on its side. */
  public static int pressingEnemies(DunereaverEntity alpha){
    if(!(alpha.level() instanceof ServerLevel))return 0;
    List<ServerPlayer> allies=alliedPlayers(alpha);UUID pack=DunereaverRecognition.packId(alpha);
    // The box allows 3 blocks vertically; the distanceToSqr limit of 64 then trims it to an
    // 8-block sphere.
    return alpha.level().getEntitiesOfClass(LivingEntity.class,
    alpha.getBoundingBox().inflate(PRESSURE_RADIUS,3,PRESSURE_RADIUS),candidate->
    candidate!=alpha&&candidate.isAlive()&&candidate.distanceToSqr(alpha)<=64&&
    alpha.canThreaten(candidate)&&menaces(candidate,alpha,pack,allies)).size();
  }

  static boolean menaces(LivingEntity candidate,DunereaverEntity alpha,UUID pack,List<ServerPlayer>allies){
    // A mob menaces when its target is the Alpha, a listed ally, or a member of the same pack.
    if(candidate instanceof Mob mob&&mob.getTarget() instanceof LivingEntity target&&
      (target==alpha||allies.contains(target)||
       target instanceof DunereaverEntity member&&pack.equals(DunereaverRecognition.packId(member))))return true;
    // A player menaces only when the Alpha targets it or it last hurt the Alpha.
    if(candidate instanceof Player)return candidate==alpha.getTarget()||candidate==alpha.getLastHurtByMob();
    // Any other Enemy menaces within 4 blocks, 16 being 4 squared.
    return candidate instanceof Enemy&&candidate.distanceToSqr(alpha)<16;
  }

  public static boolean prefersThreat(int pressingEnemies,boolean alphaFirstBelowHalf,boolean allyUnderAttack){
    // For example, one pressing enemy with no other trigger gives false, while two give true.
    return pressingEnemies>=2||alphaFirstBelowHalf||allyUnderAttack;
  }
  private PackRoar(){}
}
