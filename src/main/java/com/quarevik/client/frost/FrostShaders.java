/*
 * Loads three frost shader programs while the client's shader registration event runs. Each
 * program is built from the event's resource provider with its own vertex layout: particle,
 * position-texture-colour, or entity. Forge hands each compiled instance back through a callback
 * that stores it in a static field. The package-private getters return those fields, which stay
 * null until registration has run.
 */
package com.quarevik.client.frost;

import com.quarevik.QuareVik;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraftforge.client.event.RegisterShadersEvent;

public final class FrostShaders {
	private static ShaderInstance soft;
	private static ShaderInstance glow;
	private static ShaderInstance ghost;

	private FrostShaders() {
	}

	public static void register(RegisterShadersEvent event) {
		try {
			// Registration order matters on failure: if building one program throws, the programs
			// after it are never registered.
			event.registerShader(new ShaderInstance(event.getResourceProvider(), QuareVik.id("frost_soft"), DefaultVertexFormat.PARTICLE), shader -> soft = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(), QuareVik.id("frost_glow"), DefaultVertexFormat.POSITION_TEX_COLOR), shader -> glow = shader);
			event.registerShader(new ShaderInstance(event.getResourceProvider(), QuareVik.id("frost_ghost"), DefaultVertexFormat.NEW_ENTITY), shader -> ghost = shader);
		} catch (IOException error) {
			// Any load error stops shader registration outright instead of leaving a null shader
			// to be used later.
			throw new IllegalStateException("snow drake frost shaders", error);
		}
	}

	static ShaderInstance soft() {
		return soft;
	}

	static ShaderInstance glow() {
		return glow;
	}

	static ShaderInstance ghost() {
		return ghost;
	}
}
