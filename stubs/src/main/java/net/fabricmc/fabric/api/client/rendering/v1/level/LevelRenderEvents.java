// Stand-in for Fabric API's LevelRenderEvents: the host fires BEFORE_GIZMOS after each tick with a
// LevelRenderContext that records what is drawn.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = new Event<>();

    public interface BeforeGizmos { void beforeGizmos(LevelRenderContext context); }

    private LevelRenderEvents() {}
}
