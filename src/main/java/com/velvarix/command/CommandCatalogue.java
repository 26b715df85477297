/*
 * Holds a fixed, immutable catalogue of slash-commands for the admin help. CATEGORIES gives the
 * category names in display order, and each Entry in ALL names one of those categories as a plain
 * string. An entry's category comes from its category field, not from where it sits in ALL. For
 * example, the "/fc admin unlock" entry sits among the looks entries but is tagged "progress".
 * categoryKey turns a category name into its lang key, and each entry carries its own description
 * key, so the only text that gets localized is keys.
 */
package com.velvarix.command;

import java.util.List;

/**
 * The command map behind the admin help: commands grouped into titled
 * categories, each with a one-line localized description.
 *
 * <p>The usage strings are literal slash-commands, so they are not themselves
 * chat text to localize; only the short {@link Entry#descKey description} and the
 * category title live in the lang files.</p>
 */
public final class CommandCatalogue {

    /** One catalogued command: where it renders, its usage text, its description key. */
    public record Entry(String category, String usage, String descKey) {}

    /** Category order; each category's key is {@code admin.velvarix.cmdcat.<name>}. */
    public static final List<String> CATEGORIES = List.of(
            "server", "player", "money", "looks", "progress", "harbour", "sea", "build", "other");

    /**
     * Usage strings follow one notation: angle brackets mark an argument, square brackets an
     * optional part, a vertical bar separates alternatives, and "…" stands for a family of
     * subcommands. Description keys mix numbered keys ("cmd.0" to "cmd.40") with named ones, and
     * each is used once in this list. Several keys are also used by CommandHints.ALL, such as
     * "admin.velvarix.cmd.2" for "/fc home", so changing a key's text changes both lists. List.of
     * gives an unmodifiable list and throws on a null element.
     */
    public static final List<Entry> ALL = List.of(
            // ── Сервер ──
            new Entry("server", "/fc admin status", "admin.velvarix.cmd.status"),
            new Entry("server", "/fc admin backup all|map|players", "admin.velvarix.cmd.backup"),
            new Entry("server", "/fc admin backup list", "admin.velvarix.cmd.backup_list"),
            new Entry("server", "/fc admin spawn save", "admin.velvarix.cmd.spawn_save"),
            new Entry("server", "/fc admin wipe world", "admin.velvarix.cmd.wipe_world"),
            new Entry("server", "/fc admin wipe server [confirm]", "admin.velvarix.cmd.wipe_server"),
            new Entry("server", "/fc admin wipe full [confirm]", "admin.velvarix.cmd.wipe_all"),
            new Entry("server", "/fc admin npcs heart auto|replace", "admin.velvarix.cmd.heart_auto"),
            new Entry("server", "/fc admin npcs heart <житель>", "admin.velvarix.cmd.heart_place"),
            new Entry("server", "/fc admin npcs where", "admin.velvarix.cmd.heart_where"),
            new Entry("server", "/fc admin npcs heartreset <игрок> [шаг]", "admin.velvarix.cmd.heart_reset"),
            // ── Игрок ──
            new Entry("player", "/fc spawn", "admin.velvarix.cmd.0"),
            new Entry("player", "/fc back", "admin.velvarix.cmd.1"),
            new Entry("player", "/fc home", "admin.velvarix.cmd.2"),
            new Entry("player", "/fc daily", "admin.velvarix.cmd.3"),
            new Entry("player", "/fc gift <игрок> <вещь>", "admin.velvarix.cmd.4"),
            new Entry("player", "/fc serverboost <буст>", "admin.velvarix.cmd.5"),
            new Entry("player", "/fc info", "admin.velvarix.cmd.6"),
            new Entry("player", "/fc guests", "admin.velvarix.cmd.7"),
            new Entry("player", "/fc visit <игрок>", "admin.velvarix.cmd.8"),
            new Entry("player", "/fc trust <игрок>, untrust", "admin.velvarix.cmd.9"),
            new Entry("player", "/company …", "admin.velvarix.cmd.10"),
            new Entry("player", "/lot …", "admin.velvarix.cmd.11"),
            // ── Деньги ──
            new Entry("money", "/fc admin coins <игрок> <n>", "admin.velvarix.cmd.12"),
            new Entry("money", "/fc admin pearls <игрок> <n>", "admin.velvarix.cmd.13"),
            new Entry("money", "/fc admin economy", "admin.velvarix.cmd.14"),
            new Entry("money", "/fc admin fishpass grant|revoke|status <игрок> [дней]", "admin.velvarix.cmd.15"),
            // ── Внешность ──
            new Entry("looks", "/fc admin prefix <игрок> \"<текст>\" <hex> [hex2] [0-3]", "admin.velvarix.cmd.16"),
            new Entry("progress", "/fc admin unlock <игрок> <локация>", "admin.velvarix.cmd.17"),
            new Entry("looks", "/fc admin pet <игрок> <питомец>", "admin.velvarix.cmd.18"),
            new Entry("looks", "/fc admin cosmetic <игрок> <id>", "admin.velvarix.cmd.cosmetic"),
            new Entry("looks", "/fc admin rank <игрок> <ранг>", "admin.velvarix.cmd.19"),
            // ── Прогресс ──
            new Entry("progress", "/fc admin course skip <игрок>", "admin.velvarix.cmd.20"),
            new Entry("progress", "/fc admin hull <игрок> <уровень>", "admin.velvarix.cmd.21"),
            new Entry("progress", "/fc admin rod <игрок> <тир>", "admin.velvarix.cmd.22"),
            new Entry("progress", "/fc admin island <игрок> …", "admin.velvarix.cmd.23"),
            new Entry("progress", "/fc admin wipe <игрок>", "admin.velvarix.cmd.24"),
            new Entry("progress", "/fc admin wipe <игрок> full", "admin.velvarix.cmd.wipe_full"),
            new Entry("progress", "/fc admin whitelist add|remove <ник>", "admin.velvarix.cmd.whitelist"),
            new Entry("progress", "/fc admin whitelist list|on|off", "admin.velvarix.cmd.whitelist_state"),
            new Entry("progress", "/fc admin beta status|open confirm", "admin.velvarix.cmd.beta_open"),
            // ── Порт ──
            new Entry("harbour", "/fc admin npc clear|rebuild", "admin.velvarix.cmd.25"),
            new Entry("harbour", "/fc admin place crates [reset]", "admin.velvarix.cmd.26"),
            new Entry("harbour", "/fc admin place sheep [reset]", "admin.velvarix.cmd.27"),
            new Entry("harbour", "/fc admin holograms clear|restore", "admin.velvarix.cmd.28"),
            new Entry("harbour", "/fc admin hunt reset|where", "admin.velvarix.cmd.29"),
            new Entry("harbour", "/fc admin tops here|reset", "admin.velvarix.cmd.30"),
            new Entry("harbour", "/fc admin text reload", "admin.velvarix.cmd.31"),
            new Entry("harbour", "/fc admin find <блок>", "admin.velvarix.cmd.32"),
            // ── Море ──
            new Entry("sea", "/fc admin sea go|build|drop|tp", "admin.velvarix.cmd.33"),
            new Entry("sea", "/fc admin pvp tag|clear", "admin.velvarix.cmd.34"),
            new Entry("sea", "/fc admin sink", "admin.velvarix.cmd.35"),
            new Entry("sea", "/fc admin corpse [sample]", "admin.velvarix.cmd.36"),
            new Entry("sea", "/location …", "admin.velvarix.cmd.37"),
            // ── Стройка и прочее ──
            new Entry("build", "/fc build …", "admin.velvarix.cmd.38"),
            new Entry("other", "/fc admin panel", "admin.velvarix.cmd.39"),
            new Entry("other", "/fc admin demo", "admin.velvarix.cmd.40")
            );

    /**
     * The private constructor stops instances from being created, since the class only holds
     * static data.
     */
    private CommandCatalogue() {}

    /** The lang key for a category's human title. */
    public static String categoryKey(String category) {
        // No check that the category is one of CATEGORIES; an unknown name yields a key the lang
        // files may not define, e.g. "money" gives "admin.velvarix.cmdcat.money".
        return "admin.velvarix.cmdcat." + category;
    }
}
