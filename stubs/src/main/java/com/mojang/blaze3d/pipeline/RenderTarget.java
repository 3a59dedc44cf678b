// Stand-in for Minecraft's RenderTarget: the frame a screenshot would read.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {}
