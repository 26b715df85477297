/*
 * Lets a company captain or officer replace or clear the company flag. The handler finds the
 * sender's company, checks rights, and validates a non-empty flag with ClanFlag.valid. It then
 * stores a copy, or null for an empty array, broadcasts the company and confirms to the sender.
 * Players with no company, and invalid flags, are dropped without any message.
 */
package com.velvarix.net.c2s;

import com.velvarix.social.ClanFlag;
import com.velvarix.social.ClanFlags;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Officer-or-captain-only: commit a new company flag (an empty one clears it) and
 * broadcast it.
 */
public class C2SClanFlag {

    /**
     * Raw flag bytes; an empty array means clear the flag.
     */
    private final byte[] flag;

    public C2SClanFlag(byte[] flag) {
        this.flag = flag;
    }

    public C2SClanFlag(FriendlyByteBuf buf) {
        this.flag = buf.m_130101_(256);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130087_(flag);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) return;
            Companies companies = Companies.get(sp.f_8924_);
            Company company = companies.of(sp);
            if (company == null) return;
            boolean rights = company.captain().equals(sp.m_20148_())
                    || company.officers().contains(sp.m_20148_());
            if (!rights) {
                sp.m_5661_(Component.m_237115_("company.velvarix.flag.no_rights")
                        .m_130940_(ChatFormatting.RED), true);
                return;
            }
            if (flag.length != 0 && !ClanFlag.valid(flag)) return; // a forged packet isn't a flag
            // Stores a clone, so later changes to the packet's array can't reach the company.
            company.setFlag(flag.length == 0 ? null : flag.clone());
            companies.m_77762_();
            // Broadcast comes after the store so the new flag is what goes out.
            ClanFlags.broadcast(sp.f_8924_, company);
            sp.m_5661_(Component.m_237115_("company.velvarix.flag.saved")
                    .m_130940_(ChatFormatting.GREEN), true);
        });
        ctx.get().setPacketHandled(true);
    }
}
