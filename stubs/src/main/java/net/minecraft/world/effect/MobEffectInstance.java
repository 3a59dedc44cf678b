// Stand-in for Minecraft's MobEffectInstance: an active effect with its duration (ticks left) and
// amplifier.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = new Holder<>(effect, null);
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getAmplifier() { return amplifier; }

    /** One game tick of the effect; false once its duration has run out. */
    public boolean tick() { return --duration > 0; }
}
