package com.quarevik.legacy.client;

import com.quarevik.forge.mixin.PostChainAccessor;
import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

/** Sets a float uniform on every pass of a post chain that declares it. */
public final class LegacyPostProcessing {
    private LegacyPostProcessing() {}

    public static void uniform(PostChain chain, String name, float value) {
        for (PostPass pass : ((PostChainAccessor)chain).bestiary$passes()) {
            Uniform uniform = pass.m_110074_().m_108952_(name);
            if (uniform != null) uniform.m_5985_(value);
        }
    }
}
