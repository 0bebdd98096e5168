// Stand-in for Epic Fight's ClientEngine: only the members this mod looks up reflectively.
package yesman.epicfight.client;

import yesman.epicfight.client.events.engine.RenderEngine;

public class ClientEngine {
    private static final ClientEngine INSTANCE = new ClientEngine();

    public RenderEngine renderEngine = RenderEngine.getInstance();

    public static ClientEngine getInstance() {
        return INSTANCE;
    }
}
