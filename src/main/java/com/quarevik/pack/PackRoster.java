/*
 * Finds a pact's alpha and members by UUID in every server level. calmAll uses this to stop each
 * loaded member, suppress its rage, pass -1 to syncPactTarget and re-track it.
 */
package com.quarevik.pack;

import com.quarevik.entity.DunereaverEntity;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Visits a pact's currently loaded, living members across all levels. */
public final class PackRoster {
  public static void forEachLoaded(ServerLevel context,DunereaverPactData.PackRecord pack,
  Consumer<DunereaverEntity>action){
    for(ServerLevel level:context.getServer().getAllLevels()){
      visit(level,pack.alphaId,action);
      // Members are copied first, so an action that changes the set cannot break iteration; in
      // each level the alpha is visited before the members.
      for(UUID member:List.copyOf(pack.members))visit(level,member,action);
    }
  }

  public static void calmAll(ServerLevel context,DunereaverPactData.PackRecord pack){
    forEachLoaded(context,pack,mob->{
      mob.pactStop();
      mob.pactSuppressRage();
      mob.syncPactTarget(-1);
      DunereaverPacts.track(mob);
    });
  }

  /** Looks up the active challenger on the server's player list. */
  public static ServerPlayer challenger(ServerLevel level,DunereaverPactData.PackRecord pack){
    // Null when no challenger is active or that player is offline.
    return pack.activePlayer==null?null:level.getServer().getPlayerList().getPlayer(pack.activePlayer);
  }
  private static void visit(ServerLevel level,UUID id,Consumer<DunereaverEntity>action){
    if(level.getEntity(id) instanceof DunereaverEntity mob&&mob.isAlive())action.accept(mob);
  }
  private PackRoster(){}
}
