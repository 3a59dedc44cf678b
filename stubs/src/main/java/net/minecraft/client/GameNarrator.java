// Stand-in for Minecraft's GameNarrator: records what it is asked to say.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class GameNarrator {
    public final List<String> spoken = new ArrayList<>();

    public void saySystemNow(String text) { spoken.add(text); }
}
