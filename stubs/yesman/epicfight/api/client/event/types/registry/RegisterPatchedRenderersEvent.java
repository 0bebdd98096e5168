// Stand-in for Epic Fight's RegisterPatchedRenderersEvent: only the members this mod looks up reflectively.
package yesman.epicfight.api.client.event.types.registry;

import java.util.Map;

import net.minecraft.world.entity.EntityType;

import yesman.epicfight.api.event.Event;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

/**
 * Looks up a patched renderer by entity type; an unmapped type gives null.
 */
public class RegisterPatchedRenderersEvent extends Event {
    public static class ModifyEntity extends RegisterPatchedRenderersEvent {
        private final Map<EntityType<?>, PatchedEntityRenderer> renderers;

        public ModifyEntity(Map<EntityType<?>, PatchedEntityRenderer> renderers) {
            this.renderers = renderers;
        }

        public PatchedEntityRenderer get(EntityType<?> type) {
            return renderers.get(type);
        }
    }
}
