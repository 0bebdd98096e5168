// Stand-in for Epic Fight's RenderEngine: only the members this mod looks up reflectively.
package yesman.epicfight.client.events.engine;

import yesman.epicfight.client.renderer.FirstPersonRenderer;

public class RenderEngine {
    private static final RenderEngine INSTANCE = new RenderEngine();

    private final FirstPersonRenderer firstPersonRenderer = new FirstPersonRenderer();

    public static RenderEngine getInstance() {
        return INSTANCE;
    }

    public FirstPersonRenderer getFirstPersonRenderer() {
        return firstPersonRenderer;
    }
}
