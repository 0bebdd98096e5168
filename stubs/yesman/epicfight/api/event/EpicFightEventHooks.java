// Stand-in for Epic Fight's EpicFightEventHooks: only the members this mod looks up reflectively.
package yesman.epicfight.api.event;

public final class EpicFightEventHooks {
    private EpicFightEventHooks() {
    }

    public static final class Entity {
        public static final EventHook<LivingEntityPatchEvent> ON_STUNNED = new EventHook<>();

        private Entity() {
        }
    }
}
