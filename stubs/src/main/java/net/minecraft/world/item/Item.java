// Stand-in for Minecraft's Item: an item kind with its display name, registered under its id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Item {
    public final String name;

    public Item(String id, String name) {
        this.name = name;
        BuiltInRegistries.ITEM.register(Identifier.parse(id), this);
    }
}
