package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;
import com.quarevik.entity.DunereaverPackData;
import com.quarevik.pack.legacy.DunereaverDefenseTrial;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TrialLifecycle {
  /** Whether the pack is unowned and its active challenger is in a running trial stage. */
  public static boolean active(DunereaverPactData.PackRecord pack){
    if(pack==null||pack.ownerId!=null||pack.activePlayer==null)return false;
    DunereaverPactData.Progress progress=pack.progress.get(pack.activePlayer);
    return progress!=null&&(progress.stage.active()||progress.stage==PackQuestState.HUNT_COMPLETE||
    progress.stage==PackQuestState.OFFERING_STARTED||
    progress.stage==PackQuestState.OFFERING_COMPLETE||progress.stage==PackQuestState.DEFENSE_COMPLETE||
    progress.stage==PackQuestState.DUEL_READY||progress.stage==PackQuestState.DUEL_WON);
  }

  /** Fails every active trial the dying player was running. */
  public static void challengerDied(ServerPlayer player){
    ServerLevel level=player.serverLevel();
    for(DunereaverPactData.PackRecord pack:List.copyOf(DunereaverPactData.get(level).records())){
      if(!active(pack)||!player.getUUID().equals(pack.activePlayer))continue;
      DunereaverPactData.Progress progress=pack.progress.get(pack.activePlayer);
      fail(level,pack,progress.stage==PackQuestState.DUEL_ACTIVE?
      "duel_failed_death":"failed.death");
    }
  }

  /**
   * Temporary contest creatures report to the food contest; otherwise the
   * alpha's death, or losing the whole pack during the hunt, fails the trial.
   */
  public static void creatureDied(DunereaverEntity victim){
    if(!(victim.level() instanceof ServerLevel level))return;
    if(DunereaverFoodContest.isTemporary(victim)){
      DunereaverFoodContest.died(victim);return;
    }
    DunereaverPactData.PackRecord pack=DunereaverPacts.record(victim);
    if(!active(pack))return;
    DunereaverPactData.Progress progress=pack.progress.get(pack.activePlayer);
    if(victim.isAlpha())fail(level,pack,"failed.alpha");
    else if(progress.stage==PackQuestState.HUNT_STARTED&&
    DunereaverPackData.get(level).livingMembers(pack.alphaId)==0)fail(level,pack,"failed.pack");
  }

  /**
   * Fails the active trial. Unless the alpha died, stages past the hunt only
   * calm the pack, a running duel may retry and a food contest restarts;
   * otherwise the trial site is removed, the rite night consumed and the
   * challenger released.
   */
  public static void fail(ServerLevel context,DunereaverPactData.PackRecord pack,String reason){
    if(!active(pack))return;
    UUID challenger=pack.activePlayer;
    DunereaverPactData.Progress progress=pack.progress.get(challenger);
    if(!"failed.alpha".equals(reason)&&
    (progress.stage==PackQuestState.HUNT_COMPLETE||
    progress.stage==PackQuestState.OFFERING_STARTED||
    progress.stage==PackQuestState.OFFERING_COMPLETE||
    progress.stage==PackQuestState.DEFENSE_COMPLETE||
    progress.stage==PackQuestState.DUEL_READY||
    progress.stage==PackQuestState.DUEL_WON)){
      pack.currentTarget=null;
      pack.state=PackState.TRIAL;
      PackRoster.calmAll(context,pack);
      DunereaverPactData.get(context).setDirty();
      return;
    }
    if(progress.stage==PackQuestState.DUEL_ACTIVE&&!"failed.alpha".equals(reason)&&
    DuelTrial.retry(context,pack,reason))return;
    if(progress.stage==PackQuestState.DEFENSE_STARTED&&progress.contestRun!=null){
      if(!"failed.alpha".equals(reason)){
        DunereaverFoodContest.end(context,pack,progress,false,"contest_retry");
        return;
      }
      DunereaverFoodContest.cleanup(context,pack,progress);
    }
    if(progress.stage==PackQuestState.DEFENSE_STARTED)
      for(ServerLevel level:context.getServer().getAllLevels())
        DunereaverDefenseTrial.cleanup(level,pack,progress);
    OfferingTrial.removeSite(context,progress);
    DunereaverPactData.get(context).consumeRiteNight(
    challenger,context.getServer().overworld().getDayTime());
    progress.stage=PackQuestState.FAILED;
    progress.outsideTicks=0;
    progress.pendingWaveTicks=0;
    pack.state=PackState.WILD;
    pack.currentTarget=null;
    pack.surrenderUntil=0;
    DunereaverPactData data=DunereaverPactData.get(context);
    data.release(pack,challenger);
    data.setDirty();
    PackRoster.calmAll(context,pack);
    ServerPlayer player=context.getServer().getPlayerList().getPlayer(challenger);
    if(player!=null)DunereaverPacts.tell(player,reason);
  }
  private TrialLifecycle(){}
}
