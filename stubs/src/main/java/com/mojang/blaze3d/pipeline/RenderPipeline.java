// Stand-in for Blaze3D's RenderPipeline: only a name, since nothing renders here.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {}
