// Stand-in for Mojang's RenderTarget: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public int width;
    public int height;

    public void bindWrite(boolean setViewport) {
    }
}
