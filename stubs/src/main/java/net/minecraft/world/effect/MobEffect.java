// Stand-in for Minecraft's MobEffect: an effect kind, registered under its id.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class MobEffect {
    public MobEffect(String id) { BuiltInRegistries.MOB_EFFECT.register(Identifier.parse(id), this); }
}
