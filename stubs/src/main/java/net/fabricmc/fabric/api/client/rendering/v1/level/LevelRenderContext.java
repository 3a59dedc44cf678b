// Stand-in for Fabric API's LevelRenderContext. No renderer: it holds the camera position and
// records each line and label drawn through it, in camera-relative coordinates with its colour.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class LevelRenderContext {
    public record Line(double x1, double y1, double z1, double x2, double y2, double z2, int argb) {}
    public record Label(String text, double x, double y, double z, int argb) {}

    private final Vec3 cameraPos;
    public final List<Line> lines = new ArrayList<>();
    public final List<Label> labels = new ArrayList<>();

    public LevelRenderContext(Vec3 cameraPos) { this.cameraPos = cameraPos; }

    public Vec3 cameraPos() { return cameraPos; }

    public void line(double x1, double y1, double z1, double x2, double y2, double z2, int argb) {
        lines.add(new Line(x1, y1, z1, x2, y2, z2, argb));
    }

    public void label(String text, double x, double y, double z, int argb) {
        labels.add(new Label(text, x, y, z, argb));
    }
}
