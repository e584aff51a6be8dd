package com.mojang.blaze3d.pipeline;

/** Stand-in for a Minecraft render pipeline: a name, nothing is rendered. */
public record RenderPipeline(String name) {}
