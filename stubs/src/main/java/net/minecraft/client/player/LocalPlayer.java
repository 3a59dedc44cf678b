// Stand-in for Minecraft's LocalPlayer: the player's plain state (health, food, inventory,
// effects, abilities...), its connection, and records of the sounds, swings and action-bar text.
package net.minecraft.client.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;

public class LocalPlayer extends Entity {
    public final ClientPacketListener connection;
    private final Inventory inventory = new Inventory();
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    public final List<MobEffectInstance> effects = new ArrayList<>();
    public float health = 20f, maxHealth = 20f;
    public int experienceLevel;
    public int armor;
    public ItemStack offhand = ItemStack.EMPTY;
    public final List<SoundEvent> soundsPlayed = new ArrayList<>();
    public final List<Component> actionBar = new ArrayList<>();
    public final List<InteractionHand> swings = new ArrayList<>();

    public LocalPlayer(EntityType type, String name, ClientPacketListener connection) {
        super(type, name);
        this.connection = connection;
    }

    public float getHealth() { return health; }
    public float getMaxHealth() { return maxHealth; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public Inventory getInventory() { return inventory; }
    public int getArmorValue() { return armor; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects; }
    public ItemStack getMainHandItem() { return inventory.getItem(inventory.getSelectedSlot()); }
    public ItemStack getOffhandItem() { return offhand; }

    /**
     * Volume and pitch are ignored here; the game plays the sound at the player with them.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) { soundsPlayed.add(sound); }
    public void sendOverlayMessage(Component message) { actionBar.add(message); }
    /**
     * Only the hand is recorded; the game's player also sends a swing packet, which this stub
     * never adds to connection's sent packets.
     */
    public void swing(InteractionHand hand) { swings.add(hand); }
}
