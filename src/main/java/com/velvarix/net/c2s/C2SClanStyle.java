/*
 * Lets a company captain save the company's style or buy one of four style unlocks with pearls.
 * Non-captains get a denial, and players without a company are ignored. SAVE stores all five style
 * values and restyles the company. An unlock op maps to one bit of the company's unlock mask, is
 * skipped if that bit is already set, and is charged the discounted price from price(int). Each
 * stored change is followed by companies.m_77762_() and a restyle.
 */
package com.velvarix.net.c2s;

import com.velvarix.economy.Discount;
import com.velvarix.economy.Premium;
import com.velvarix.net.s2c.S2CSuccess;
import com.velvarix.server.Explain;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Clan style, client → server: the captain saves the company's design, or unlocks one of
 * the four premium style options for pearls.
 */
public class C2SClanStyle {

    /**
     * Op codes: SAVE, then four unlocks numbered 1 to 4, whose number also picks the unlock bit.
     */
    public static final int SAVE = 0;
    public static final int UNLOCK_COLOUR = 1;
    public static final int UNLOCK_EFFECTS = 2;
    public static final int UNLOCK_FONT = 3;
    public static final int UNLOCK_STYLES = 4;

    public static final long PRICE_COLOUR = 490;
    public static final long PRICE_EFFECTS = 990;
    public static final long PRICE_FONT = 690;
    public static final long PRICE_STYLES = 590;

    private final int op;
    /**
     * Read only by SAVE; unlock requests carry these values but handle ignores them.
     */
    private final int colour, colour2, effect, font, flags;

    public C2SClanStyle(int op, int colour, int colour2, int effect, int font, int flags) {
        this.op = op;
        this.colour = colour;
        this.colour2 = colour2;
        this.effect = effect;
        this.font = font;
        this.flags = flags;
    }

    public C2SClanStyle(FriendlyByteBuf buf) {
        this.op = buf.m_130242_();
        this.colour = buf.readInt();
        this.colour2 = buf.readInt();
        this.effect = buf.m_130242_();
        this.font = buf.m_130242_();
        this.flags = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(op);
        buf.writeInt(colour);
        buf.writeInt(colour2);
        buf.m_130130_(effect);
        buf.m_130130_(font);
        buf.m_130130_(flags);
    }

    /**
     * Base pearl price of each unlock op before discount; any other value gives 0. handle charges
     * these values through Discount.price.
     */
    public static long price(int unlock) {
        return switch (unlock) {
            case UNLOCK_COLOUR -> 980L;
            case UNLOCK_EFFECTS -> 1980L;
            case UNLOCK_FONT -> 1380L;
            case UNLOCK_STYLES -> 1180L;
            default -> 0;
        };
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Companies companies = Companies.get(sp.f_8924_);
            Company company = companies.of(sp);
            if (company == null) return;
            if (!company.captain().equals(sp.m_20148_())) {
                deny(sp, "company.velvarix.style.captain_only");
                return;
            }
            if (op == SAVE) {
                company.setStyle(colour, colour2, effect, font, flags);
                companies.m_77762_();
                companies.restyle(sp.f_8924_, company);
                sp.m_5661_(Component.m_237115_("company.velvarix.style.saved")
                        .m_130940_(ChatFormatting.GREEN), true);
                return;
            }
            // Op 1 maps to bit 1 and op 4 to bit 8; for example UNLOCK_FONT (3) gives 1 << 2 = 4.
            int bit = 1 << (op - 1);
            // Ops outside 1 to 4, and styles already unlocked, fall through with no charge and no
            // message.
            if (op >= UNLOCK_COLOUR && op <= UNLOCK_STYLES && !company.styleUnlocked(bit)) {
                long price = Discount.price(sp, price(op));
                // The spend is tagged with the company id, a colon and the op, so each unlock is
                // recorded per company.
                if (Premium.spend(sp, price, "clan_style", company.id() + ":" + op)) {
                    company.unlockStyle(bit);
                    companies.m_77762_();
                    companies.restyle(sp.f_8924_, company);
                    // Reports the pearl amount charged, with a coin amount of 0.
                    S2CSuccess.bought(sp, Component.m_237115_("company.velvarix.style.unlock." + op),
                            0L, price);
                } else {
                    deny(sp, "message.velvarix.need_premium");
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    private static void deny(ServerPlayer sp, String key) {
        sp.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.RED), true);
        Explain.record(sp, Component.m_237115_(key));
    }
}
