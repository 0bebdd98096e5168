// Stand-in for Minecraft's VibrationSystem: something that hears vibrations through its user.
package net.minecraft.world.level.gameevent.vibrations;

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

    /**
     * What a vibration system keeps between ticks: the vibration on its way to it (what happened, where, who made it
     * and the owner of a projectile that did, how far off) and the ticks it still travels.
     */
    class Data {
        @Nullable
        private Holder<GameEvent> event;
        private Vec3 pos;
        @Nullable
        private Entity source;
        @Nullable
        private Entity projectileOwner;
        private float distance;
        private int travelTicks;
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

    /**
     * Takes an event in the user's listenable tag that the user accepts, while no other vibration is on its way to
     * it; the vibration then travels one tick a block.
     */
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
            Data data = system.getVibrationData();
            User user = system.getVibrationUser();
            Optional<Vec3> at = user.getPositionSource().getPosition(level);
            if (data.event != null || at.isEmpty() || !event.is(user.getListenableEvents())
                    || !user.canReceiveVibration(level, BlockPos.containing(position), event, context)) {
                return false;
            }
            data.event = event;
            data.pos = position;
            data.source = context.sourceEntity();
            data.projectileOwner = data.source instanceof Projectile projectile ? projectile.getOwner() : null;
            data.distance = (float) position.distanceTo(at.get());
            data.travelTicks = Mth.floor(data.distance);
            return true;
        }
    }

    /** Each tick the vibration on its way travels on; once it arrives, the user receives it. */
    interface Ticker {
        static void tick(Level level, Data data, User user) {
            Holder<GameEvent> event = data.event;
            if (event == null || --data.travelTicks > 0 || !(level instanceof ServerLevel server)) return;
            data.event = null;
            user.onReceiveVibration(server, BlockPos.containing(data.pos), event, data.source, data.projectileOwner,
                    data.distance);
        }
    }
}
