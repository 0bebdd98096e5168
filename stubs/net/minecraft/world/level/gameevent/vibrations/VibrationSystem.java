// Stand-in for Minecraft's VibrationSystem: something that hears vibrations through its user.
package net.minecraft.world.level.gameevent.vibrations;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    Data getVibrationData();

    User getVibrationUser();

    /** What a vibration system keeps between ticks: the vibrations on their way to it. */
    class Data {
        private final List<Vibration> travelling = new ArrayList<>();

        /** What happened, where, who made it (and the owner of a projectile that did), how far off, when it arrives. */
        private record Vibration(Holder<GameEvent> event, Vec3 pos, @Nullable Entity source,
                @Nullable Entity projectileOwner, float distance, long arrival) {
        }
    }

    interface User {
        int getListenerRadius();

        PositionSource getPositionSource();

        TagKey<GameEvent> getListenableEvents();

        boolean canReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event,
                GameEvent.Context context);

        void onReceiveVibration(ServerLevel level, BlockPos pos, Holder<GameEvent> event, @Nullable Entity source,
                @Nullable Entity projectileOwner, float distance);
    }

    /** Takes an event in the user's listenable tag that the user accepts; it travels one tick a block to the user. */
    class Listener implements GameEventListener {
        private final VibrationSystem system;

        public Listener(VibrationSystem system) {
            this.system = system;
        }

        @Override
        public PositionSource getListenerSource() {
            return system.getVibrationUser().getPositionSource();
        }

        @Override
        public int getListenerRadius() {
            return system.getVibrationUser().getListenerRadius();
        }

        @Override
        public boolean handleGameEvent(ServerLevel level, Holder<GameEvent> event, GameEvent.Context context,
                Vec3 position) {
            User user = system.getVibrationUser();
            Optional<Vec3> at = user.getPositionSource().getPosition(level);
            if (at.isEmpty() || !event.is(user.getListenableEvents())
                    || !user.canReceiveVibration(level, BlockPos.containing(position), event, context)) {
                return false;
            }
            Entity source = context.sourceEntity();
            float distance = (float) position.distanceTo(at.get());
            system.getVibrationData().travelling.add(new Data.Vibration(event, position, source,
                    source instanceof Projectile projectile ? projectile.getOwner() : null, distance,
                    level.getGameTime() + Mth.floor(distance)));
            return true;
        }
    }

    /** Each tick the user receives the vibrations that have arrived. */
    interface Ticker {
        static void tick(Level level, Data data, User user) {
            if (data.travelling.isEmpty() || !(level instanceof ServerLevel server)) return;
            for (Data.Vibration vibration : List.copyOf(data.travelling)) {
                if (vibration.arrival() > level.getGameTime()) continue;
                data.travelling.remove(vibration);
                user.onReceiveVibration(server, BlockPos.containing(vibration.pos()), vibration.event(),
                        vibration.source(), vibration.projectileOwner(), vibration.distance());
            }
        }
    }
}
