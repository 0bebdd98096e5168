/*
 * Steers a Dunereaver toward a point by picking a safe foot spot near it with
 * TrialGround.walkingPlace and handing a reachable path to navigation. A per-mob Plan, weakly
 * keyed, remembers the target, the chosen destination, the next allowed search and the failure
 * count.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class TrialMovement {
  private record Plan(Vec3 desired,Vec3 destination,long nextSearch,int failedSearches){}
  private static final Map<DunereaverEntity,Plan> PLANS=new WeakHashMap<>();

  /**
   * Walks toward a safe spot near the desired point, throttling path searches
   * and rotating the candidate ring after failed searches.
   */
  static void toward(DunereaverEntity mob,Vec3 desired,double speed,double arrival){
    if(!(mob.level() instanceof ServerLevel level))return;
    mob.getNavigation().setSpeedModifier(speed);
    if(mob.position().subtract(desired).horizontalDistanceSqr()<=arrival*arrival&&
      Math.abs(mob.getY()-desired.y)<1.5){
      mob.getNavigation().stop();mob.setSprinting(false);return;
    }
    long now=level.getGameTime();
    Plan previous=PLANS.get(mob);
    // The mob stops if the desired point moved less than half the arrival distance (at most 1.5)
    // and it already stands at its last destination; an arrival of 2 gives a 1-block allowance.
    double settledShift=Math.min(1.5,arrival*0.5);
    if(previous!=null&&previous.destination()!=null&&
      previous.desired().distanceToSqr(desired)<settledShift*settledShift&&
      mob.distanceToSqr(previous.destination())<=arrival*arrival){
      mob.getNavigation().stop();mob.setSprinting(false);return;
    }
    // During the wait, a desired point that moved less than 4 blocks keeps the current path.
    if(previous!=null&&now<previous.nextSearch()&&previous.desired().distanceToSqr(desired)<16)
      return;
    // Waits 15 to 20 ticks, staggered by entity id.
    long nextSearch=now+15+Math.floorMod(mob.getId(),6);
    int failures=previous!=null&&previous.destination()==null?previous.failedSearches()+1:0;
    // Stored before searching, so a search that finds nothing counts as a failure next time.
    PLANS.put(mob,new Plan(desired,null,nextSearch,failures));
    BlockPos center=BlockPos.containing(desired);
    int paths=0,rotate=previous!=null&&previous.destination()==null?
      (int)((now/20)%8):0;
    for(int round=0;round<=3;round++){
      // Ring radii 1, 2, 3 shift with the failure count; one failure gives 2, 3, 1.
      int radius=round==0?0:1+Math.floorMod(round-1+failures,3);
      int points=radius==0?1:8;
      for(int point=0;point<points;point++){
        double angle=(point+rotate)*Math.PI/4.0;
        BlockPos horizontal=center.offset((int)Math.round(Math.cos(angle)*radius),0,
          (int)Math.round(Math.sin(angle)*radius));
        BlockPos feet=TrialGround.walkingPlace(level,mob,horizontal,center,4);
        if(feet==null)continue;
        Path path=mob.getNavigation().createPath(feet,0);
        if(path!=null&&path.canReach()){
          PLANS.put(mob,new Plan(desired,Vec3.atBottomCenterOf(feet),nextSearch,0));
          mob.getNavigation().moveTo(path,speed);
          return;
        }
        // At most 8 path computations per call.
        if(++paths>=8)return;
      }
    }
    if(mob.getNavigation().isDone())mob.setSprinting(false);
  }
  private TrialMovement(){}
}
