// Stand-in for Minecraft's EntityType: an entity kind, registered under its id.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class EntityType {
    public EntityType(String id) { BuiltInRegistries.ENTITY_TYPE.register(Identifier.parse(id), this); }
}
