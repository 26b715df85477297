/*
 * Defines a token item that stores a PetType id under one NBT key and grants that pet to the
 * player who uses it. pet() decodes the key, and the name, glow, tooltip and use all start from
 * it, treating a null result as "no pet". On the server, use checks the player's progress
 * capability first. An already owned pet leaves the token untouched; otherwise the pet is granted,
 * marked for saving and synced before one token is removed.
 */
package com.velvarix.item;

import com.velvarix.capability.FCCapabilities;
import com.velvarix.cosmetic.PetType;
import com.velvarix.registry.FCItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A token that grants a cosmetic pet. The token carries its {@link PetType}
 * in the stack's NBT, and its name is tinted by the pet's rarity. Using a
 * token for a pet already owned is refused and the token is kept.
 */
public class PetTokenItem extends Item {
    /**
     * NBT key holding the pet's id string, written by of() and read by pet().
     */
    public static final String TAG = "VelvarixPet";

    public PetTokenItem(Properties props) {
        super(props);
    }

    @Override
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> c) {
        // Supplies the client with PetTokenRenderer as the item's custom renderer.
        c.accept(new net.minecraftforge.client.extensions.common.IClientItemExtensions() {
            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return com.velvarix.client.render.PetTokenRenderer.INSTANCE;
            }
        });
    }

    public static ItemStack of(PetType type) {
        ItemStack stack = new ItemStack(FCItems.PET_TOKEN.get());
        stack.m_41784_().m_128359_(TAG, type.id());
        return stack;
    }

    public static PetType pet(ItemStack stack) {
        // Untagged stacks give null; tagged stacks defer to PetType.byId. Every caller below
        // checks for null before using the result.
        return stack.m_41782_() ? PetType.byId(stack.m_41783_().m_128461_(TAG)) : null;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        PetType pet = pet(stack);
        // Without a pet the default item name is used.
        if (pet == null) return super.m_7626_(stack);
        return Component.m_237110_("item.velvarix.pet_token.named",
                        Component.m_237115_(pet.translationKey()))
                .m_130938_(s -> s.m_178520_(pet.rarity().tint()));
    }

    /** Legendary and higher rarities glow. */
    @Override
    public boolean m_5812_(ItemStack stack) {
        PetType pet = pet(stack);
        // Compares enum positions, so every Rarity declared at or after LEGENDARY glows.
        return pet != null && pet.rarity().ordinal() >= com.velvarix.fish.Rarity.LEGENDARY.ordinal();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tips, TooltipFlag flag) {
        PetType pet = pet(stack);
        if (pet == null) return;
        tips.add(Component.m_237115_(pet.rarity().translationKey()).m_130948_(pet.rarity().color()));
        // Quality bonuses show as a rounded whole number, so 2.6 gives "+3". Other bonuses are
        // fractions shown as a percent with one decimal: 0.125 becomes round(125) / 10f =
        // "+12.5%", and 0.05 becomes "+5.0%".
        String amount = pet.bonus() == PetType.Bonus.QUALITY
                ? "+" + Math.round(pet.amount())
                : "+" + Math.round(pet.amount() * 1000f) / 10f + "%";
        tips.add(Component.m_237115_(pet.bonus().translationKey())
                .m_7220_(Component.m_237113_(" " + amount)).m_130940_(ChatFormatting.AQUA));
        tips.add(Component.m_237115_("item.velvarix.pet_token.use")
                .m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client and non-server players pass without granting anything.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19090_(stack);
        }
        PetType pet = pet(stack);
        // A token without a readable pet fails and is kept.
        if (pet == null) return InteractionResultHolder.m_19100_(stack);
        var progress = FCCapabilities.get(sp);
        if (progress.hasPet(pet)) {
            // An owned pet does not consume the token.
            sp.m_5661_(Component.m_237110_("item.velvarix.pet_token.owned",
                    Component.m_237115_(pet.translationKey())).m_130940_(ChatFormatting.GOLD), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Grant, mark for saving, then sync the client. The token is only removed after these
        // steps succeed without throwing.
        progress.grantPet(pet);
        progress.markDirty();
        FCCapabilities.sync(sp, progress);
        stack.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.4f);
        // Unlike the owned-pet refusal, this message is sent with false as its second argument.
        sp.m_5661_(Component.m_237110_("item.velvarix.pet_token.added",
                Component.m_237115_(pet.translationKey()).m_130948_(pet.rarity().color()))
                .m_130940_(ChatFormatting.GREEN), false);
        return InteractionResultHolder.m_19096_(stack);
    }
}
