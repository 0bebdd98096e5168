// Stand-in for Minecraft's VibrationSystem: something that hears vibrations through its user.
package net.minecraft.world.level.gameevent.vibrations;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.gameevent.GameEventListener;
import net.minecraft.world.level.gameevent.PositionSource;
import net.minecraft.world.phys.Vec3;

public interface VibrationSystem {
    Data getVibrationData();

    User getVibrationUser();

    /** What a vibration system keeps between ticks; the stand-in keeps nothing. */
    class Data {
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

    /** Hands an event straight to the system's user when the user accepts it. */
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
            BlockPos pos = BlockPos.containing(position);
            if (!user.canReceiveVibration(level, pos, event, context)) {
                return false;
            }
            user.onReceiveVibration(level, pos, event, context.sourceEntity(), null, 0.0F);
            return true;
        }
    }

    /** Vibrations travel at once in the stand-in, so there is nothing to tick. */
    interface Ticker {
        static void tick(Level level, Data data, User user) {
        }
    }
}
