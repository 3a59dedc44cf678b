// Stand-in for Minecraft's Options: the key mappings and option values the mod reads and sets.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/**
 * Unlike the game's Options, nothing is loaded from or saved to the options file, so every value
 * starts at the default shown here.
 */
public class Options {
    public final KeyMapping keyUp          = new KeyMapping("key.forward", GLFW.GLFW_KEY_W);
    public final KeyMapping keyLeft        = new KeyMapping("key.left", GLFW.GLFW_KEY_A);
    public final KeyMapping keyDown        = new KeyMapping("key.back", GLFW.GLFW_KEY_S);
    public final KeyMapping keyRight       = new KeyMapping("key.right", GLFW.GLFW_KEY_D);
    public final KeyMapping keyJump        = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE);
    public final KeyMapping keyShift       = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT);
    public final KeyMapping keySprint      = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL);
    public final KeyMapping keyInventory   = new KeyMapping("key.inventory", GLFW.GLFW_KEY_E);
    public final KeyMapping keySwapOffhand = new KeyMapping("key.swapOffhand", GLFW.GLFW_KEY_F);
    public final KeyMapping keyDrop        = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q);
    /**
     * These mouse buttons are plain key codes in this stub; in the game they are mappings of the
     * mouse input type, kept apart from keyboard codes.
     */
    public final KeyMapping keyUse         = new KeyMapping("key.use", KeyMapping.MOUSE_RIGHT);
    public final KeyMapping keyAttack      = new KeyMapping("key.attack", KeyMapping.MOUSE_LEFT);
    public final KeyMapping keyPickItem    = new KeyMapping("key.pickItem", KeyMapping.MOUSE_MIDDLE);
    public final KeyMapping keyChat        = new KeyMapping("key.chat", GLFW.GLFW_KEY_T);

    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType type) { cameraType = type; }
}
