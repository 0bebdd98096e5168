// Stand-in for Epic Fight's EpicFightClientEventHooks: only the members this mod looks up reflectively.
package yesman.epicfight.api.client.event;

import yesman.epicfight.api.client.event.types.registry.RegisterPatchedRenderersEvent;
import yesman.epicfight.api.event.EventHook;

public final class EpicFightClientEventHooks {
    private EpicFightClientEventHooks() {
    }

    public static final class Registry {
        public static final EventHook<RegisterPatchedRenderersEvent.ModifyEntity> MODIFY_PATCHED_ENTITY =
                new EventHook<>();

        private Registry() {
        }
    }
}
