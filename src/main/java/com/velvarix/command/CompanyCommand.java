/*
 * Builds the Brigadier command tree for companies and the campaign, and turns each subcommand into
 * one call on the per-server Companies store or on the clan voyage and clan ship helpers. Each
 * handler finds the running player, reads its arguments, makes that single call, and passes the
 * returned Companies.Result to report, which prints either a green success line or a red error
 * line. A few handlers catch particular results first and give them their own messages. Chat
 * output for summaries goes through the shared head, row and entry helpers, which use the ink
 * constants and glyphs below. reply yields 1 and fail yields 0, and every handler returns that
 * value as the command result.
 */
package com.velvarix.command;

import com.velvarix.net.FCNetwork;
import com.velvarix.net.s2c.S2COpenCompany;
import com.velvarix.saga.Campaign;
import com.velvarix.saga.CampaignStage;
import com.velvarix.social.ClanBuff;
import com.velvarix.social.Companies;
import com.velvarix.social.Company;
import com.velvarix.social.CompanyPerk;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The company and campaign commands. Most subcommands that take an argument
 *  print their usage when run bare, and the bare company command opens the
 *  company window. */
public final class CompanyCommand {

    /* title ink, label ink, rule ink */
    private static final int INK_TITLE = 0x6FD0DD;
    /**
     * Ink for row labels, passed as the colour of each label in row.
     */
    private static final int INK_LABEL = 0x8FA5B5;
    /**
     * Ink for the dotted rule under a title and for the bullet before each entry.
     */
    private static final int INK_RULE  = 0x2F4858;

    /**
     * These glyphs are the only markers the output uses: BAR opens a title, DOT draws rules and
     * bullets, TICK opens a success line and CROSS opens an error line.
     */
    private static final String BAR = "|";
    private static final String DOT = "·";
    private static final String TICK = "+";
    private static final String CROSS = "-";

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private CompanyCommand() {}

    /**
     * Returns the root node of the company command tree. Subcommands that take a player name use a
     * single word, which is passed on as text. Only invite resolves a real player entity through
     * EntityArgument. Coin amounts must be at least 1 and tax must be between 0 and 10, so values
     * outside those ranges are rejected before any handler runs.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        // Running the root with no subcommand opens the window. The chain of then calls below
        // hangs every subcommand off this root.
        return Commands.m_82127_("company").executes(CompanyCommand::window)

                .then(Commands.m_82127_("create")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_create"))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(CompanyCommand::create)))

                .then(Commands.m_82127_("invite")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_invite"))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(CompanyCommand::invite)))
                .then(Commands.m_82127_("join")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_join"))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(CompanyCommand::join)))
                .then(Commands.m_82127_("request")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_request"))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(CompanyCommand::request)))
                .then(Commands.m_82127_("accept")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_accept"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> answer(ctx, true))))
                .then(Commands.m_82127_("decline")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_decline"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> answer(ctx, false))))
                .then(Commands.m_82127_("refuse")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_refuse"))
                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                .executes(CompanyCommand::refuse)))
                .then(Commands.m_82127_("leave").executes(CompanyCommand::leave))

                .then(Commands.m_82127_("kick")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_kick"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> manage(ctx, "kick"))))
                .then(Commands.m_82127_("officer")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_officer"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> manage(ctx, "officer"))))
                .then(Commands.m_82127_("unofficer")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_unofficer"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> manage(ctx, "unofficer"))))
                .then(Commands.m_82127_("captain")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_captain"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> manage(ctx, "captain"))))

                .then(Commands.m_82127_("deposit")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_deposit"))
                        .then(Commands.m_82129_("coins", LongArgumentType.longArg(1))
                                .executes(CompanyCommand::deposit)))
                .then(Commands.m_82127_("withdraw")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_withdraw"))
                        .then(Commands.m_82129_("coins", LongArgumentType.longArg(1))
                                .executes(CompanyCommand::withdraw)))
                .then(Commands.m_82127_("pay")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_pay"))
                        .then(Commands.m_82129_("player", StringArgumentType.word())
                                .then(Commands.m_82129_("coins", LongArgumentType.longArg(1))
                                        .executes(CompanyCommand::pay))))
                .then(Commands.m_82127_("tax")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_tax"))
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(0, 10))
                                .executes(CompanyCommand::tax)))
                .then(Commands.m_82127_("buff")
                        .executes(ctx -> com.velvarix.command.ModCommand.usage(ctx, "company_buff"))
                        .then(Commands.m_82129_("kind", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Each ClanBuff id is offered as a suggestion. Suggestions are
                                    // only hints, so any other word is still parsed, and buff must
                                    // check the id itself.
                                    for (ClanBuff bf : ClanBuff.values()) b.suggest(bf.id());
                                    return b.buildFuture();
                                })
                                .executes(CompanyCommand::buff)))

                /* clan voyage and clan ship upgrade */
                .then(Commands.m_82127_("voyage")
                        .then(Commands.m_82127_("start").executes(ctx -> ClanVoyageBridge.run(ctx, 0)))
                        .then(Commands.m_82127_("join").executes(ctx -> ClanVoyageBridge.run(ctx, 1)))
                        .then(Commands.m_82127_("refuse").executes(ctx -> ClanVoyageBridge.run(ctx, 2)))
                        .then(Commands.m_82127_("go").executes(ctx -> ClanVoyageBridge.run(ctx, 3)))
                        .then(Commands.m_82127_("cancel").executes(ctx -> ClanVoyageBridge.run(ctx, 4)))
                        .then(Commands.m_82127_("invite")
                                .then(Commands.m_82129_("name", StringArgumentType.word())
                                        .executes(ctx -> com.velvarix.social.ClanVoyage.invite(
                                                ctx.getSource().m_81375_(),
                                                StringArgumentType.getString(ctx, "name"))))))
                .then(Commands.m_82127_("ship")
                        .then(Commands.m_82127_("upgrade")
                                .executes(ctx -> com.velvarix.social.ClanShip.upgrade(ctx.getSource().m_81375_()))))

                .then(Commands.m_82127_("roster").executes(CompanyCommand::roster))
                .then(Commands.m_82127_("list").executes(CompanyCommand::list));
    }

    /**
     * A separate root node, campaign, with no arguments. Its handler reads server-wide campaign
     * state and does not need a player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> campaign() {
        return Commands.m_82127_("campaign").executes(CompanyCommand::campaignInfo);
    }

    /* ----------------------------------------------------- plumbing ---- */

    /** The executing player, or null when a block or the console ran it. */
    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) {
        // Any exception thrown while resolving the player becomes null. Callers then return 0
        // quietly instead of letting the error reach the dispatcher.
        try {
            return ctx.getSource().m_81375_();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The supplier only hands back the line that is already built. Returning 1 lets a handler end
     * with return reply(...) and count as a success.
     */
    private static int reply(CommandContext<CommandSourceStack> ctx, Component line) {
        ctx.getSource().m_288197_(() -> line, false);
        return 1;
    }

    /**
     * Writes two lines: the BAR and the title, both in title ink, and then an indented rule.
     * Callers follow it with row or entry lines.
     */
    private static void head(CommandContext<CommandSourceStack> ctx, Component title) {
        reply(ctx, Component.m_237113_(BAR + " ")
                .m_130938_(s -> s.m_178520_(INK_TITLE))
                .m_7220_(title.m_6881_().m_130938_(s -> s.m_178520_(INK_TITLE))));
        // The rule is a two-space indent followed by 22 DOT glyphs in rule ink, a fixed width that
        // does not depend on the title's length.
        reply(ctx, Component.m_237113_("  " + DOT.repeat(22)).m_130938_(s -> s.m_178520_(INK_RULE)));
    }

    /**
     * One indented line: the label in label ink, two spaces, then the value in the colour the
     * caller passes. info uses a different colour for each kind of value.
     */
    private static void row(CommandContext<CommandSourceStack> ctx, Component label, Component value, int colour) {
        reply(ctx, Component.m_237113_("  ")
                .m_7220_(label.m_6881_().m_130938_(s -> s.m_178520_(INK_LABEL)))
                .m_7220_(Component.m_237113_("  "))
                .m_7220_(value.m_6881_().m_130938_(s -> s.m_178520_(colour))));
    }

    /**
     * One bulleted line, the indent and DOT in rule ink followed by the text in the given colour.
     * roster and list use it below a head.
     */
    private static void entry(CommandContext<CommandSourceStack> ctx, Component text, int colour) {
        reply(ctx, Component.m_237113_("  " + DOT + " ").m_130938_(s -> s.m_178520_(INK_RULE))
                .m_7220_(text.m_6881_().m_130938_(s -> s.m_178520_(colour))));
    }

    /**
     * Sends the red CROSS and the translated key through the source's error path and returns 0.
     * Handlers can therefore end with return fail(...).
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String key) {
        ctx.getSource().m_81352_(Component.m_237113_(CROSS + " ")
                .m_130940_(ChatFormatting.RED)
                .m_7220_(Component.m_237115_(key).m_130940_(ChatFormatting.RED)));
        return 0;
    }

    /**
     * Turns a Result into one message. OK shows the caller's doneKey, and every error constant
     * listed here has its own key.
     */
    private static int report(CommandContext<CommandSourceStack> ctx, Companies.Result r, String doneKey) {
        return switch (r) {
            case OK -> reply(ctx, Component.m_237113_(TICK + " ")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237115_(doneKey).m_130940_(ChatFormatting.GREEN)));
            // REQUESTED ignores doneKey and always shows the request-sent line, whichever handler
            // received it.
            case REQUESTED -> reply(ctx, Component.m_237113_(TICK + " ")
                    .m_130940_(ChatFormatting.GREEN)
                    .m_7220_(Component.m_237115_("company.velvarix.request_sent")
                            .m_130940_(ChatFormatting.GREEN)));
            case ALREADY_IN -> fail(ctx, "company.velvarix.error.already_in");
            case NOT_IN -> fail(ctx, "company.velvarix.error.not_in");
            case NAME_TAKEN -> fail(ctx, "company.velvarix.error.name_taken");
            case NAME_BAD -> fail(ctx, "company.velvarix.error.name_bad");
            case NOT_CAPTAIN -> fail(ctx, "company.velvarix.error.not_captain");
            case NO_RIGHTS -> fail(ctx, "company.velvarix.error.no_rights");
            case NO_MONEY -> fail(ctx, "company.velvarix.error.no_money");
            case FULL -> fail(ctx, "company.velvarix.error.full");
            case NOT_INVITED -> fail(ctx, "company.velvarix.error.not_invited");
            case TARGET_IN -> fail(ctx, "company.velvarix.error.target_in");
            // Covers NO_SUCH and any Result constant not listed above, so a new constant shows the
            // generic no-such error until a case is added for it.
            default -> fail(ctx, "company.velvarix.error.no_such");
        };
    }

    /* -------------------------------------------------------- acts ----- */

    private static int create(CommandContext<CommandSourceStack> ctx) {
        // Without a player the handler returns 0 and prints nothing. Every action below opens with
        // the same guard.
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        // The greedy name is passed as typed, including any inner spaces. Companies decides
        // whether the name is taken or invalid.
        return report(ctx, Companies.get(sp.f_8924_).create(sp, name), "company.velvarix.created");
    }

    private static int invite(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        // Both the entity lookup and the invite call are inside the try. A failure in either one
        // is reported as no-such rather than as a syntax error.
        try {
            var target = EntityArgument.m_91474_(ctx, "player");
            return report(ctx, Companies.get(sp.f_8924_).invite(sp, target),
                    "company.velvarix.invite_sent");
        } catch (Exception e) {
            // This also catches the case where the selector matches no player or more than one, so
            // the sender gets one uniform message.
            return fail(ctx, "company.velvarix.error.no_such");
        }
    }

    private static int join(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        String name = StringArgumentType.getString(ctx, "name");
        /* ignore surrounding whitespace in the typed name */
        name = name.trim();
        // Because of the trim, typing "  Harbour Guild  " looks up "Harbour Guild", while the
        // space between the two words stays.
        return report(ctx, Companies.get(sp.f_8924_).join(sp, name),
                "company.velvarix.join_ok");
    }

    private static int request(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        return report(ctx,
                Companies.get(sp.f_8924_).requestByName(sp, StringArgumentType.getString(ctx, "name")),
                "company.velvarix.request_sent");
    }

    /**
     * The accept and decline nodes share this handler. The flag picks both the Companies method
     * and the success key, so each answer shows its own confirmation.
     */
    private static int answer(CommandContext<CommandSourceStack> ctx, boolean accept) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        String who = StringArgumentType.getString(ctx, "player");
        Companies co = Companies.get(sp.f_8924_);
        return accept ? report(ctx, co.accept(sp, who), "company.velvarix.accepted")
                      : report(ctx, co.decline(sp, who), "company.velvarix.declined");
    }

    /**
     * act always comes from a fixed string in build, never from user input, so only kick, officer,
     * unofficer and captain reach this switch.
     */
    private static int manage(CommandContext<CommandSourceStack> ctx, String act) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        String who = StringArgumentType.getString(ctx, "player");
        Companies co = Companies.get(sp.f_8924_);
        return switch (act) {
            case "kick" -> report(ctx, co.kick(sp, who), "company.velvarix.kick_ok");
            case "officer" -> report(ctx, co.setOfficer(sp, who, true), "company.velvarix.officer_ok");
            case "unofficer" -> report(ctx, co.setOfficer(sp, who, false), "company.velvarix.unofficer_ok");
            // Captain is the only act left for the default branch. It hands the captaincy to the
            // named member through transfer.
            default -> report(ctx, co.transfer(sp, who), "company.velvarix.captain_ok");
        };
    }

    /**
     * Refuses a company by the name typed. The full greedy text is passed untrimmed.
     */
    private static int refuse(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        return report(ctx, Companies.get(sp.f_8924_).refuse(sp,
                StringArgumentType.getString(ctx, "name")), "company.velvarix.refused");
    }

    /**
     * Takes no argument. Companies decides what leaving means for a captain or the last member and
     * reports that through Result.
     */
    private static int leave(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        return report(ctx, Companies.get(sp.f_8924_).leave(sp), "company.velvarix.leave_ok");
    }

    /**
     * coins is at least 1 because of the argument bound, so the store never receives zero or a
     * negative amount from here.
     */
    private static int deposit(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        long c = LongArgumentType.getLong(ctx, "coins");
        Companies.Result r = Companies.get(sp.f_8924_).deposit(sp, c);
        // For a deposit, NO_SUCH is shown as the broke message instead of the generic no-such text
        // that report would give.
        return r == Companies.Result.NO_SUCH ? fail(ctx, "company.velvarix.error.broke") :
                report(ctx, r, "company.velvarix.deposit_ok");
    }

    /**
     * The checks below run before report and replace its messages for FULL and NO_RIGHTS. All
     * other results go through report unchanged.
     */
    private static int withdraw(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        long c = LongArgumentType.getLong(ctx, "coins");
        Companies.Result r = Companies.get(sp.f_8924_).withdraw(sp, c);
        // A FULL result from withdraw is shown with the coffers message, not the full-company
        // message.
        if (r == Companies.Result.FULL) return fail(ctx, "company.velvarix.error.coffers");
        if (r == Companies.Result.NO_RIGHTS) return fail(ctx, "company.velvarix.error.withdraw_rights");
        return report(ctx, r, "company.velvarix.withdraw_ok");
    }

    /**
     * The payee is a plain word, and the amount comes after it. With longArg(1), a command like
     * "pay Rook 0" is rejected by the parser.
     */
    private static int pay(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        long c = LongArgumentType.getLong(ctx, "coins");
        String who = StringArgumentType.getString(ctx, "player");
        Companies.Result r = Companies.get(sp.f_8924_).pay(sp, who, c);
        if (r == Companies.Result.FULL) return fail(ctx, "company.velvarix.error.coffers");
        if (r == Companies.Result.NO_RIGHTS) return fail(ctx, "company.velvarix.error.withdraw_rights");
        // For pay, NOT_INVITED is shown with the pay-offline message. FULL and NO_RIGHTS are
        // remapped the same way as in withdraw.
        if (r == Companies.Result.NOT_INVITED) return fail(ctx, "company.velvarix.error.pay_offline");
        return report(ctx, r, "company.velvarix.pay_ok");
    }

    /**
     * The percent argument is bounded from 0 to 10 inclusive, so setTax only ever receives values
     * in that range.
     */
    private static int tax(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        int pct = IntegerArgumentType.getInteger(ctx, "percent");
        return report(ctx, Companies.get(sp.f_8924_).setTax(sp, pct), "company.velvarix.tax_ok");
    }

    /**
     * An unknown id returns no-such before Companies is touched, so nothing is spent on a typo.
     */
    private static int buff(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        ClanBuff b = ClanBuff.byId(StringArgumentType.getString(ctx, "kind"));
        if (b == null) return fail(ctx, "company.velvarix.error.no_such");
        Companies.Result r = Companies.get(sp.f_8924_).buyBuff(sp, b);
        // As with withdraw, FULL from buyBuff is reported with the coffers message.
        if (r == Companies.Result.FULL) return fail(ctx, "company.velvarix.error.coffers");
        return report(ctx, r, "company.velvarix.buff_ok");
    }

    /** The bare company command opens the company window; without a player it falls back to info. */
    private static int window(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx);
        if (sp == null) return info(ctx);
        // Returns 1 as soon as the open message is sent. The window itself is handled by whatever
        // receives S2COpenCompany.
        FCNetwork.toPlayer(sp, new S2COpenCompany());
        return 1;
    }

    /** Prints a summary of the player's company in chat. */
    private static int info(CommandContext<CommandSourceStack> ctx) {
        // Prints a titled block of rows for the player's own company. It fails with not-in when
        // the player has none.
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        Company co = Companies.get(sp.f_8924_).of(sp);
        if (co == null) return fail(ctx, "company.velvarix.error.not_in");

        head(ctx, Component.m_237113_(co.name()));
        row(ctx, Component.m_237115_("company.velvarix.label_level"),
                Component.m_237110_("company.velvarix.line_level",
                        co.level(), co.xp(), co.xpToNext()), 0xE7F0F6);
        row(ctx, Component.m_237115_("company.velvarix.label_coffers"),
                Component.m_237113_(String.valueOf(co.coffers())), 0xE8B93C);
        row(ctx, Component.m_237115_("company.velvarix.label_deeds"),
                Component.m_237110_("company.velvarix.line_deeds",
                        co.fishLanded(), co.campsBroken(), co.wardensFelled()), 0xB6C4D2);
        // The current perk row is shown only when perk() is non-null. The row for the next perk
        // below follows the same rule on its own.
        CompanyPerk perk = co.perk();
        if (perk != null)
            row(ctx, Component.m_237115_("company.velvarix.label_perk"),
                    Component.m_237115_(perk.translationKey()), 0x6FC98A);
        // The next-perk row shows the perk's name together with the level at which it unlocks.
        CompanyPerk next = co.nextPerk();
        if (next != null)
            row(ctx, Component.m_237115_("company.velvarix.label_next"),
                    Component.m_237110_("company.velvarix.line_next",
                            Component.m_237115_(next.translationKey()), next.level()), 0x5C6B78);
        return 1;
    }

    /**
     * Lists every member under a header showing the name, the member count and the member cap, for
     * example 4 of 8.
     */
    private static int roster(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        Company co = Companies.get(sp.f_8924_).of(sp);
        if (co == null) return fail(ctx, "company.velvarix.error.not_in");

        head(ctx, Component.m_237110_("company.velvarix.roster_title",
                co.name(), co.members().size(), co.memberCap()));
        for (var m : co.members().entrySet()) {
            // A member counts as online when the server's lookup on that member's key returns a
            // player. Offline members are drawn in the dimmer colour.
            boolean online = sp.f_8924_.m_6846_().m_11259_(m.getKey()) != null;
            // The captain is found by comparing each member key with captain(), so only the
            // matching member gets the gold captain tag.
            boolean chief = m.getKey().equals(co.captain());
            Component line = Component.m_237113_(m.getValue())
                    .m_7220_(chief ? Component.m_237115_("company.velvarix.captain_tag")
                                       .m_130940_(ChatFormatting.GOLD) : Component.m_237119_());
            entry(ctx, line, online ? 0xE7F0F6 : 0x5C6B78);
        }
        return 1;
    }

    private static int list(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer sp = self(ctx); if (sp == null) return 0;
        // Companies are printed in the order all() returns them, with no sorting here.
        List<Company> all = Companies.get(sp.f_8924_).all();
        // When no company exists, the error is printed and the header is skipped.
        if (all.isEmpty()) return fail(ctx, "company.velvarix.error.none_yet");
        head(ctx, Component.m_237115_("company.velvarix.list_title"));
        int n = 0;
        for (Company co : all) {
            // n is tested before it is increased, so rows are drawn while n is 0 to 9. With 14
            // companies, the eleventh one finds n at 10 and stops the loop, so 10 rows are shown.
            if (n++ >= 10) break;
            entry(ctx, Component.m_237110_("company.velvarix.list_row",
                    co.name(), co.level(), co.members().size()), 0xB6C4D2);
        }
        return 1;
    }

    /* --------------------------------------------------- campaign ------ */

    private static int campaignInfo(CommandContext<CommandSourceStack> ctx) {
        // Campaign state is read from the server, not from a player, so this works from any source
        // that has a server.
        if (ctx.getSource().m_81377_() == null) return 0;
        Campaign c = Campaign.get(ctx.getSource().m_81377_());
        CampaignStage stage = c.stage();

        reply(ctx, Component.m_237115_("campaign.velvarix.title").m_130940_(ChatFormatting.GOLD));
        // A finished campaign prints only the title and the finished line. The stage details below
        // are skipped, and reply's 1 is returned.
        if (c.complete()) {
            return reply(ctx, Component.m_237115_("campaign.velvarix.finished")
                    .m_130940_(ChatFormatting.GREEN));
        }
        reply(ctx, Component.m_237115_(stage.titleKey()).m_130940_(ChatFormatting.AQUA));
        reply(ctx, Component.m_237115_(stage.briefKey()).m_130940_(ChatFormatting.GRAY));
        // The goal line combines the stage's goal text with the current progress and the target
        // count.
        reply(ctx, Component.m_237110_("campaign.velvarix.line_goal",
                Component.m_237115_(stage.goalKey()), c.progress(), c.target())
                .m_130940_(ChatFormatting.WHITE));
        // Bonuses are turned into whole percents by multiplying by 100 and rounding. A value bonus
        // of 0.125 becomes 12.5, which rounds to 13, and 0.25 becomes 25.
        reply(ctx, Component.m_237110_("campaign.velvarix.line_bonus",
                Math.round(c.valueBonus() * 100), Math.round(c.luckBonus() * 100))
                .m_130940_(ChatFormatting.DARK_AQUA));
        return 1;
    }
    /** Dispatches the clan voyage subcommands by index. */
    private static final class ClanVoyageBridge {
        /**
         * Resolves the player directly rather than through self. From a non-player source the
         * CommandSyntaxException therefore reaches the dispatcher instead of turning into a quiet
         * 0.
         */
        static int run(CommandContext<CommandSourceStack> ctx, int op) throws CommandSyntaxException {
            ServerPlayer p = ctx.getSource().m_81375_();
            // The indices match the literals in build: 0 start, 1 join, 2 refuse, 3 go. Any other
            // index, including the 4 sent by cancel, falls through to cancel.
            return switch (op) {
                case 0 -> com.velvarix.social.ClanVoyage.start(p);
                case 1 -> com.velvarix.social.ClanVoyage.join(p);
                case 2 -> com.velvarix.social.ClanVoyage.refuse(p);
                case 3 -> com.velvarix.social.ClanVoyage.go(p);
                default -> com.velvarix.social.ClanVoyage.cancel(p);
            };
        }
    }

}
