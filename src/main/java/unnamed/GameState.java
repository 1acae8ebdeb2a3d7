/*
 * Holds the client's shared player state as static fields: account stats, inventory, rental
 * timers, two weapon bags, gear, VIP levels, clan data and local settings. A server profile comes
 * in through applyProfile, which rebuilds ownership and timers and then calls refreshActiveLoadout
 * to repair both bags against what is owned. expireTimedItems must be polled to drop rentals as
 * their deadlines pass. Timers are deadlines on the monotonic clock from currentMillis, so they
 * are rebuilt from server seconds each session rather than stored. load and save move only
 * settings, bag contents and gear choices through libGDX Preferences, and the
 * primaryWeapon..grenadeWeapon fields mirror the active bag after every syncSlotWeapons call.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.MathUtils;
import com.bravobex.game.net.AccountNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GameState {

    public static String playerName = "Jogador";
    public static String lastHost = "127.0.0.1";
    public static String mapName = "Map01";
    public static int mode = 0;
    public static int character = 1;

    public static final int SLOT_PRIMARY = 0;
    public static final int SLOT_SECONDARY = 1;
    public static final int SLOT_MELEE = 2;
    public static final int SLOT_GRENADE = 3;

    /**
     * Slot order matches the SLOT_ constants, so DEFAULT_WEAPONS[slot] is the fallback name for
     * that slot.
     */
    private static final String[] DEFAULT_WEAPONS = {"M4A1", "MP 412", "KNIFE AR7", "FRAG GRENADE"};
    /**
     * Two independent bags of four slot names, indexed by activeBag; each starts as its own clone,
     * so editing one never changes the other. A slot holds a weapon name or EMPTY_SLOT, or briefly
     * "" after setOverrides until refreshActiveLoadout fills it.
     */
    public static final String[][] bags = {
            DEFAULT_WEAPONS.clone(),
            DEFAULT_WEAPONS.clone()};
    public static final String EMPTY_SLOT = "-";
    /**
     * Only 0 or 1; selectBag and refreshActiveLoadout force 0 while bag2Owned is false.
     */
    public static int activeBag = 0;
    public static boolean bag2Owned = false;
    /** Gifts currently reported by the server. */
    public static AccountNetwork.Gift[] gifts = new AccountNetwork.Gift[0];
    /** Bumped whenever the gift list changes. */
    public static int giftChanges = 0;
    public static PriceList bag2Prices = PriceList.ofCoinsAndCash(40000, 61);

    /**
     * These four mirror the slots of the active bag and are reassigned by syncSlotWeapons, so a
     * direct write is lost at the next sync.
     */
    public static String primaryWeapon = DEFAULT_WEAPONS[SLOT_PRIMARY];
    public static String secondaryWeapon = DEFAULT_WEAPONS[SLOT_SECONDARY];
    public static String meleeWeapon = DEFAULT_WEAPONS[SLOT_MELEE];
    public static String grenadeWeapon = DEFAULT_WEAPONS[SLOT_GRENADE];
    /**
     * Insertion order matters: fallbackWeaponFor picks the first owned item that fits a slot's
     * category.
     */
    public static final Set<String> ownedItems = new LinkedHashSet<>();
    /**
     * Character ids; applyProfile, load and expireTimedItems re-add id 1 whenever the set would be
     * empty, so refreshActiveLoadout can always take the first element.
     */
    public static final Set<Integer> ownedCharacters = new LinkedHashSet<>();
    /** equipment owned but not necessarily equipped. */
    public static final Set<String> ownedGear = new LinkedHashSet<>();
    /**
     * Subset of ownedGear; equipGear and the auto-equip step in applyProfile keep at most one item
     * per ItemDef type.
     */
    public static final Set<String> equippedGear = new LinkedHashSet<>();
    public static int stars;
    /** gear names already known to the player — anything not here is brand new. */
    private static final Set<String> seenGear = new LinkedHashSet<>();
    public static final Map<String, PriceList> itemsByName = new HashMap<>();
    public static final Map<String, PriceList> gearKitPrices = new LinkedHashMap<>();
    public static final Map<String, String[]> gearKitItems = new HashMap<>();
    public static final Map<String, Integer> gearKitDiscounts = new HashMap<>();
    /** weapons that ran out by time. */
    public static final Set<String> expiredItems = new LinkedHashSet<>();
    /** characters whose rental ran out by time. */
    public static final Set<Integer> expiredCharacters = new LinkedHashSet<>();
    /** rental expiry per key (weapon "W:NAME", character "C:id", gear "G:NAME", "BAG2", VIP keys). */
    private static final Map<String, Long> expiryTimes = new HashMap<>();
    /** rental time paused on the server (sent as negative seconds) — not counting down. */
    private static final Map<String, Long> pausedRemaining = new HashMap<>();
    /**
     * Timer key for the rented second bag; when its deadline passes, expireTimedItems clears
     * bag2Owned.
     */
    public static final String BAG2_KEY = "BAG2";
    /** any-VIP key. */
    public static final String VIP_KEY = "VIP";
    /**
     * VIP levels run 0..3; this sizes the per-level arrays and bounds the vipLevelSeconds loop in
     * applyProfile.
     */
    public static final int VIP_LEVEL_COUNT = 4;
    public static final PriceList[] vipPrices =
            new PriceList[VIP_LEVEL_COUNT];

    static {
        for (int i = 0; i < VIP_LEVEL_COUNT; i++) {
            // Filled once at class load, so every vipPrices entry is non-null.
            vipPrices[i] = new PriceList();
        }
    }

    /** VIP bonus rates per level: XP and coins. */
    public static final float[] vipXpBonuses = {0.1f, 0.2f, 0.3f, 0.3f};
    /**
     * Both bonus arrays are indexed by the level from highestVipLevel, so each needs
     * VIP_LEVEL_COUNT entries; for example, level 2 gives 0.3 XP and 0.15 coins.
     */
    public static final float[] vipCoinBonuses = {0.05f, 0.1f, 0.15f, 0.2f};
    public static final int[] vipLevelSpins = {1, 1, 2, 3};
    /**
     * The generic array is created raw, so its element type is unchecked; the static block below
     * gives each level an empty list.
     */
    public static final List<String>[] vipLevelWeapons = new List[VIP_LEVEL_COUNT];

    static {
        for (int i = 0; i < VIP_LEVEL_COUNT; i++) vipLevelWeapons[i] = new ArrayList<>();
    }
    /** weapons held through VIP. */
    public static final Set<String> vipWeapons = new LinkedHashSet<>();
    /** per-item visual skins: item -> equipped skin name. */
    public static final Map<String, String> skinChoices = new HashMap<>();
    /** skins reported as locked by the server. */
    public static final Set<String> lockedSkins = new LinkedHashSet<>();

    public static int healthKits;
    public static int renameCards;
    /**
     * clanXpCardHours and clanXpCardCounts are parallel arrays. applyProfile keeps counts the same
     * length as hours and fills them with zeros when the server's counts don't match.
     */
    public static int[] clanXpCardHours = {};
    public static int[] clanXpCardCounts = {};
    /** local end tick of the clan XP bonus. */
    public static long clanXpEndTime;
    public static float clanXpBonus;

    public static PriceList clanXpCardPrices = new PriceList();
    public static float defaultClanXpBonus = 0.3f;

    /**
     * 0 means no clan; getClanXpRemaining then reports 0.
     */
    public static int clanId;
    public static int clanInvites;
    public static String clanName = "";
    public static String clanTag = "";
    public static boolean clanLeader;
    public static boolean clanVice;

    public static PriceList healthKitPrices = new PriceList();
    public static PriceList renameCardPrices = new PriceList();

    public static int matchCoinBonus;
    public static int healthKitHeal = 50;
    /** bumped each time timed items expire. */
    public static int expiredCount;
    public static int coins;
    public static int cash;
    /** running event reported by the server. */
    public static String eventName;
    public static int eventCoins;
    /** coins earned under this event. */
    public static int eventGained;
    /** mouse look multiplier from Settings. */
    public static float mouseSensitivity = 1.0f;
    public static String touchLayout = "";
    /** large on-screen D-pad. */
    public static boolean touchDpadLarge = true;
    public static boolean touchShootLarge = true;
    public static boolean touchDynamicShoot2 = false;
    public static boolean autoShoot;
    public static boolean invertMouse;
    public static float fov54 = 54f;
    /** crosshair style/color/size/opacity. */
    public static int xhairStyle;
    public static int xhairColor;
    public static float xhairSize = 1f;
    public static float xhairThickness = 1.5f;
    public static float xhairGap = 1f;
    public static float xhairOpacity = 1f;
    public static boolean xhairDot = true;
    public static boolean xhairOutline;
    public static boolean xhairDynamic = true;
    /** 0 low, 1 medium, 2 high — mobile and PC keep separate levels. */
    public static int graphicsLevel = 2;
    /** frame-rate cap: 30, 60 or 120. */
    public static int fpsLimit = 60;
    /**
     * The only fpsLimit values load accepts; anything else is reset to 60.
     */
    public static final int[] fpsOptions = {30, 60, 120};
    public static final int ACTION_IDLE = 0, ACTION_RELOAD = 1, ACTION_SHOOT = 2;
    public static float volume = 0.8f;
    public static float musicVolume = 0.5f;
    public static String language = "pt";
    public static boolean registered;
    public static String roomName = "";
    public static String roomPassword = "";
    public static int roomClients = -1;
    public static int scoreLimit = 50;
    public static int botCount;
    /** -1 to 2, clamped on load. */
    public static int botLevel = 1;
    public static boolean autoAim = true;
    public static int kills, deaths, headshots, matches, wins, losses, quits, mvp, ranking, xp;
    public static String accountToken = "";
    /** registered e-mail and the day of the last mail reminder. */
    public static String email = "";
    public static long mailRemindDay;
    /** last finished match. */
    public static String lastMap = "";
    /** the account that played the last match. */
    public static String lastMatchAccount = "";
    public static String wallpaperName = "";
    public static int wallpaperCrc;
    public static int lastKills, lastDeaths, lastResult, lastStreak;
    /** weapon progress (name upper -> level). */
    public static final Map<String, Integer> weaponLevels = new HashMap<>();
    /** tick of the last gift list refresh. */
    private static long sessionStart = currentMillis();

    /** owned item or locked skin. */
    public static boolean isAvailable(String name) {
        // Both checks ignore case.
        return isOwnedItem(name) || containsIgnoreCase(lockedSkins, name);
    }

    /**
     * Linear, case-insensitive scan; a null wanted gives false, since equalsIgnoreCase(null) is
     * false.
     */
    private static boolean containsIgnoreCase(Set<String> names, String wanted) {
        for (String name : names) if (name.equalsIgnoreCase(wanted)) return true;
        return false;
    }

    /** The chosen owned skin for a base item, or null when none applies. */
    public static WeaponDef findOwned(WeaponDef base) {
        // A choice counts only if it is owned and its alias resolves to this very base object. A
        // stale choice pointing at another weapon's skin yields null, so the plain base is used.
        if (base == null) return null;
        // Choices are keyed by the uppercased base name, the same key setSkinChoice and
        // applyProfile write.
        String choice = skinChoices.get(base.name.toUpperCase());
        if (choice == null || !isOwnedItem(choice)) return null;
        WeaponDef skin = WeaponDef.findByName(choice);
        if (skin == null || WeaponDef.resolveAlias(skin) != base) return null;
        return skin;
    }

    /**
     * Gives the chosen owned skin's name, else the base name; item must be non-null, because
     * item.name is read when findOwned returns null.
     */
    public static String getDisplayName(WeaponDef item) {
        WeaponDef owned = findOwned(item);
        return owned == null ? item.name : owned.name;
    }

    /**
     * Records or clears the skin choice, then rewrites every slot in both bags whose item resolves
     * to base with the new display name, so both bags show the skin at once. The final refresh
     * repairs any slot left unowned and resyncs the slot mirrors.
     */
    public static void setSkinChoice(WeaponDef base, WeaponDef chosen) {
        if (base == null) return;
        if (chosen == null) skinChoices.remove(base.name.toUpperCase());
        else skinChoices.put(base.name.toUpperCase(), chosen.name);
        String replacement = getDisplayName(base);
        for (String[] bag : bags) {
            for (int slot = 0; slot < bag.length; slot++) {
                // Null and EMPTY_SLOT slots are skipped instead of being looked up.
                WeaponDef item = bag[slot] == null || EMPTY_SLOT.equals(bag[slot])
                        ? null : WeaponDef.findByName(bag[slot]);
                if (item != null && WeaponDef.resolveAlias(item) == base) bag[slot] = replacement;
            }
        }
        refreshActiveLoadout();
    }

    public static boolean isVipWeapon(String name) {
        for (String w : vipWeapons) if (w.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * Reads only the four per-level keys through highestVipLevel.
     */
    public static boolean hasVip() {
        return highestVipLevel() >= 0;
    }

    /** level 1 = RAMPAGE, level 3 = GOD LIKE. */
    public static String vipName(int level) {
        // Levels 1 and 3 use fixed names; any other level, such as 2, uses the key "TXT_VIP_2",
        // and 0 or below uses "TXT_VIP".
        if (level == 1) return "VIP RAMPAGE";
        if (level == 3) return "VIP GOD LIKE";
        return Texts.translate(level <= 0 ? "TXT_VIP" : "TXT_VIP_" + level);
    }
    public static String vipIconKey(int level) {
        // For example, level 2 gives "F_VIP_02"; the "0" prefix fits single-digit levels.
        return level <= 0 ? "F_VIP" : "F_VIP_0" + level;
    }
    /** timer key of a VIP level, "VIP0".."VIP3". */
    public static String vipKey(int level) {
        return VIP_KEY + level;
    }

    /** highest VIP level held, or -1. */
    public static int highestVipLevel() {
        // Scans from 3 down, so the first level with time left is the highest; a paused level
        // counts when its frozen remainder is above 0.
        for (int level = 3; level >= 0; level--) if (getRemainingTime(vipKey(level)) > 0) return level;
        return -1;
    }

    /** the live VIP bonus rates. */
    public static float getVipXpBonus() {
        // Example: holding levels 0 and 2 gives level 2, so the XP bonus is 0.3; no VIP gives 0.
        int level = highestVipLevel(); return level < 0 ? 0 : vipXpBonuses[level];
    }
    public static float getVipCoinBonus() {
        int level = highestVipLevel(); return level < 0 ? 0 : vipCoinBonuses[level];
    }

    public static long getClanXpRemaining() {
        // The deadline is on the currentMillis clock, set by applyProfile from server seconds, and
        // the result is never negative.
        return clanId == 0 ? 0 : Math.max(0, clanXpEndTime - currentMillis());
    }

    public static int getClanXpCardCount() {
        int sum = 0; for (int c : clanXpCardCounts) sum += c; return sum;
    }

    public static int getMultisamples(int level) {
        // For example, level 3 gives 4, level 1 gives 2, and level 0 or -1 gives 0.
        return level >= 2 ? 4 : level == 1 ? 2 : 0;
    }

    /** fraction of the window the backbuffer renders at. */
    public static float getRenderScale() {
        // On mobile the scale steps 0.55/0.75/1 by graphicsLevel; on desktop it drops to 0.7 only
        // at level 0.
        if (MainGame.isMobile())
            return graphicsLevel == 0 ? 0.55f : graphicsLevel == 1 ? 0.75f : 1f;
        return graphicsLevel == 0 ? 0.7f : 1f;
    }

    /**
     * Only static state; no instances.
     */
    private GameState() {
    }

    /**
     * Replaces local account state with a server profile and returns whether it carried every
     * owned bag's loadout. Order matters: ownership and timers are rebuilt first, gear is
     * auto-equipped before seenGear is refreshed, and refreshActiveLoadout runs last so the bags
     * are repaired against the new inventory. With isBoot false, the local bags, active bag and
     * character are kept.
     */
    public static boolean applyProfile(AccountNetwork.Profile profile, boolean isBoot) {
        // A null profile changes nothing and reports false.
        if (profile == null) return false;
        playerName = profile.nick;
        // last-match stats belong to one account — reset them for another.
        String matchAccount = profile.id + ":" + profile.nick;
        if (!matchAccount.equals(lastMatchAccount)) {
            lastMap = ""; lastStreak = 0; lastResult = 0; lastDeaths = 0; lastKills = 0;
            lastMatchAccount = matchAccount;
        }
        email = profile.email == null ? "" : profile.email;
        registered = true;
        matches = profile.matches; wins = profile.wins; kills = profile.kills;
        deaths = profile.deaths; headshots = profile.headshots; losses = profile.losses;
        xp = profile.xp;
        quits = profile.quits; mvp = profile.mvp; ranking = profile.ranking;
        coins = profile.coins;
        cash = profile.cash;
        bag2Owned = profile.bag2;
        healthKits = profile.healthKits;
        renameCards = profile.renameCards;
        // A null hour list becomes empty. Counts of a different length are replaced by zeros, so 3
        // hours and 2 counts give counts {0,0,0}.
        clanXpCardHours = profile.clanXpCardHours == null ? new int[0] : profile.clanXpCardHours;
        clanXpCardCounts = profile.clanXpCardCounts != null
                && profile.clanXpCardCounts.length == clanXpCardHours.length
                ? profile.clanXpCardCounts : new int[clanXpCardHours.length];
        // Server seconds become a local deadline: 3600 gives now + 3,600,000 ms, and 0 or less
        // clears it.
        clanXpEndTime = profile.clanXpSeconds > 0
                ? currentMillis() + profile.clanXpSeconds * 1000L : 0;
        clanXpBonus = profile.clanXpBonus;
        stars = profile.stars;
        clanId = profile.clanId;
        clanName = profile.clanName == null ? "" : profile.clanName;
        clanTag = profile.clanTag == null ? "" : profile.clanTag;
        clanInvites = profile.clanInvites;
        clanLeader = profile.clanLeader;
        clanVice = profile.clanVice;
        eventName = profile.eventName;
        eventCoins = profile.eventCoins;
        // setGifts also restarts every gift countdown.
        setGifts(profile.gifts);
        // weapon levels arrive as parallel name/value arrays.
        weaponLevels.clear();
        // Pairs stop at the shorter array, and a null weaponLevels array leaves the map empty;
        // names are uppercased to match getWeaponLevel.
        if (profile.levelWeapons != null)
            for (int i = 0; i < profile.levelWeapons.length; i++)
                if (profile.weaponLevels != null && i < profile.weaponLevels.length)
                    weaponLevels.put(profile.levelWeapons[i].toUpperCase(),
                            profile.weaponLevels[i]);
        // Zero or a negative value keeps the previous local count.
        if (profile.eventGained > 0) eventGained = profile.eventGained;
        // One shared now gives every deadline from this profile the same base.
        long now = currentMillis();
        // Timers are rebuilt from scratch, so entries from startTimer or pauseTimer since the last
        // profile are dropped.
        expiryTimes.clear(); pausedRemaining.clear();
        ownedItems.clear();
        if (profile.items != null)
            for (int i = 0; i < profile.items.length; i++) {
                ownedItems.add(profile.items[i]);
                // A missing or short seconds array means 0: owned with no timer. Positive seconds
                // start a deadline, negative ones store a frozen remainder.
                int seconds = profile.itemSeconds != null && i < profile.itemSeconds.length
                        ? profile.itemSeconds[i] : 0;
                // negative = paused rental.
                if (seconds > 0) expiryTimes.put(weaponKey(profile.items[i]), now + seconds * 1000L);
                else if (seconds < 0) pausedRemaining.put(weaponKey(profile.items[i]), -seconds * 1000L);
            }
        // With no items reported, the four defaults count as owned, so every slot has a fallback.
        if (ownedItems.isEmpty()) for (String w : DEFAULT_WEAPONS) ownedItems.add(w);
        vipWeapons.clear();
        if (profile.vipWeapons != null) Collections.addAll(vipWeapons, profile.vipWeapons);
        expiredItems.clear();
        if (profile.expiredItems != null) for (String w : profile.expiredItems) expiredItems.add(w);
        lockedSkins.clear();
        if (profile.lockedSkins != null) Collections.addAll(lockedSkins, profile.lockedSkins);
        skinChoices.clear();
        // Pairs beyond the shorter of the two arrays are dropped.
        for (int i = 0; profile.skinWeapons != null && i < profile.skinWeapons.length; i++)
            if (profile.skinChoices != null && i < profile.skinChoices.length)
                skinChoices.put(profile.skinWeapons[i].toUpperCase(), profile.skinChoices[i]);
        expiredCharacters.clear();
        if (profile.expiredCharacters != null)
            for (int id : profile.expiredCharacters) expiredCharacters.add(id);
        ownedCharacters.clear();
        if (profile.characters != null)
            for (int i = 0; i < profile.characters.length; i++) {
                ownedCharacters.add(profile.characters[i]);
                int s = profile.characterSeconds != null && i < profile.characterSeconds.length
                        ? profile.characterSeconds[i] : 0;
                // Same positive/negative/zero rule as for items, under "C:" keys.
                if (s > 0) expiryTimes.put(characterKey(profile.characters[i]), now + s * 1000L);
                else if (s < 0) pausedRemaining.put(characterKey(profile.characters[i]), -s * 1000L);
            }
        // Character 1 is always owned, so refreshActiveLoadout's iterator().next() always has an
        // element.
        if (ownedCharacters.isEmpty()) ownedCharacters.add(1);
        ownedGear.clear();
        if (profile.gear != null)
            for (int i = 0; i < profile.gear.length; i++) {
                ownedGear.add(profile.gear[i]);
                int s = profile.gearSeconds != null && i < profile.gearSeconds.length
                        ? profile.gearSeconds[i] : 0;
                if (s > 0) expiryTimes.put(gearKey(profile.gear[i]), now + s * 1000L);
                else if (s < 0) pausedRemaining.put(gearKey(profile.gear[i]), -s * 1000L);
            }
        // Drops equipped names that are no longer owned.
        equippedGear.retainAll(ownedGear);
        // unseen, unpaused gear is equipped automatically when its slot is free.
        for (String g : ownedGear) {
            // Runs before seenGear is replaced, so only gear first reported in this profile is
            // auto-equipped, and a paused rental never is. If two new items share a type, only the
            // first in profile order is equipped.
            ItemDef def = ItemDef.findByName(g);
            if (def != null && !seenGear.contains(g) && !pausedRemaining.containsKey(gearKey(g))
                    && findEquippedBySlot(def.type) == null) equippedGear.add(g);
        }
        // All currently owned gear now counts as seen; save stores this set, so the same gear is
        // not auto-equipped again after a restart.
        seenGear.clear();
        seenGear.addAll(ownedGear);
        // A bag 2 timer exists only when bag 2 is owned; 0 seconds leaves it untimed.
        if (profile.bag2 && profile.bag2Seconds > 0)
            expiryTimes.put(BAG2_KEY, now + profile.bag2Seconds * 1000L);
        else if (profile.bag2 && profile.bag2Seconds < 0)
            pausedRemaining.put(BAG2_KEY, -profile.bag2Seconds * 1000L);
        if (profile.vipSeconds > 0)
            // clamp to 10 years so now + ms can't overflow.
            expiryTimes.put(VIP_KEY, now + Math.min(profile.vipSeconds, 315360000L) * 1000L);
        // Per-level timers are used when the server sends them; otherwise the single vipSeconds
        // value is treated as level 1. Only positive values start a timer, so no VIP entry goes
        // into pausedRemaining.
        if (profile.vipLevelSeconds != null) {
            for (int l = 0; l < Math.min(VIP_LEVEL_COUNT, profile.vipLevelSeconds.length); l++)
                if (profile.vipLevelSeconds[l] > 0)
                    expiryTimes.put(vipKey(l), now + Math.min(profile.vipLevelSeconds[l], 315360000L) * 1000L);
        } else if (profile.vipSeconds > 0)
            expiryTimes.put(vipKey(1), now + Math.min(profile.vipSeconds, 315360000L) * 1000L);
        // true when the profile carried the loadout of every owned bag.
        boolean loadoutReported = profile.bag1Items != null
                && (!profile.bag2 || profile.bag2Items != null);
        // Only the boot profile overwrites the bags, active bag and character; later profiles keep
        // local edits. setOverrides writes "" for missing slots, which the refresh below replaces
        // with fallbacks.
        if (isBoot) {
            if (profile.bag1Items != null) setOverrides(profile.bag1Items, bags[0]);
            if (profile.bag2Items != null) setOverrides(profile.bag2Items, bags[1]);
            // activeBag is taken only with a reported bag 1; refreshActiveLoadout forces 0 if bag
            // 2 isn't owned.
            if (profile.bag1Items != null) activeBag = profile.activeBag;
            if (profile.character > 0) character = profile.character;
        }
        // Repairs both bags and the slot mirrors against the rebuilt inventory.
        refreshActiveLoadout();
        return loadoutReported;
    }

    /**
     * Makes the character and every slot of both bags valid for current ownership, then copies the
     * active bag into the mirrors; callers must keep ownedCharacters non-empty.
     */
    private static void refreshActiveLoadout() {
        if (!ownedCharacters.contains(character))
            character = ownedCharacters.iterator().next();
        if (!bag2Owned) activeBag = 0;
        for (String[] bag : bags)
            for (int i = 0; i < bag.length; i++) {
                // An empty slot stays empty, except melee, which must always hold a weapon.
                if (EMPTY_SLOT.equals(bag[i]) && i != SLOT_MELEE) continue;
                // Null, blank or unowned names go through alias resolution and then the slot
                // fallback.
                if (bag[i] == null || bag[i].isEmpty() || !isOwnedItem(bag[i]))
                    bag[i] = resolveSlotWeapon(bag[i], i);
                else {
                    // Owned names are rewritten to their display name so a chosen skin shows;
                    // aliased items are left as they are.
                    WeaponDef owned = WeaponDef.findByName(bag[i]);
                    if (owned != null && !WeaponDef.isAliased(owned))
                        bag[i] = getDisplayName(owned);
                }
            }
        syncSlotWeapons();
    }

    /**
     * Monotonic milliseconds, not wall-clock time: only differences mean anything and values don't
     * survive a restart, which is why deadlines are rebuilt from server seconds.
     */
    public static long currentMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    /**
     * The name is uppercased, so "m4a1" and "M4A1" share the key "W:M4A1".
     */
    public static String weaponKey(String name) {
        return "W:" + name.toUpperCase();
    }

    /** level of a weapon, 0 when unknown. */
    public static int getWeaponLevel(String name) {
        // A null name or a name with no entry gives 0.
        Integer level = name == null ? null : weaponLevels.get(name.toUpperCase());
        return level == null ? 0 : level;
    }

    /** the skin for the owner's level of this weapon. */
    public static WeaponDef upgrade(WeaponDef gun) {
        // The level is looked up by the given gun's own name, then applied to its base's skin
        // table.
        return gun == null ? null : gun.getBase().getSkin(getWeaponLevel(gun.name));
    }

    /**
     * For example, id 5 gives "C:5".
     */
    public static String characterKey(int id) {
        return "C:" + id;
    }

    public static String gearKey(String name) {
        return "G:" + name.toUpperCase();
    }

    /**
     * Equipped gear filtered by ItemDef.isRebornOrMagazine, in equip order; a name with no ItemDef
     * reaches that check as null.
     */
    public static String[] getAvailableGear() {
        List<String> gear = new ArrayList<>();
        for (String name : equippedGear)
            if (ItemDef.isRebornOrMagazine(ItemDef.findByName(name))) gear.add(name);
        return gear.toArray(new String[0]);
    }

    /** combined stats of the equipped gear. */
    public static ItemDef.EquipmentStats aggregateGearStats() {
        return ItemDef.EquipmentStats.fromItems(equippedGear);
    }

    /**
     * Returns the first equipped item whose ItemDef type equals slot; names without an ItemDef are
     * ignored.
     */
    public static String findEquippedBySlot(String slot) {
        for (String name : equippedGear) {
            ItemDef d = ItemDef.findByName(name);
            if (d != null && d.type.equals(slot)) return name;
        }
        return null;
    }

    /** toggles a gear item, replacing whatever sits in its slot. */
    public static void equipGear(String name) {
        // An equipped item is removed and the call ends, so calling twice with one name equips and
        // then unequips it.
        if (equippedGear.remove(name)) return;
        if (!ownedGear.contains(name)) return;
        ItemDef def = ItemDef.findByName(name);
        if (def == null) return;
        String current = findEquippedBySlot(def.type);
        // Frees the type slot so only one item of that type stays equipped.
        if (current != null) equippedGear.remove(current);
        equippedGear.add(name);
    }

    /**
     * Counts a change only when the ordered list of gift codes differs, so codes A,B followed by
     * B,A counts as a change; null means no gifts. The array reference is stored as given.
     */
    public static void setGifts(AccountNetwork.Gift[] incoming) {
        incoming = incoming == null ? new AccountNetwork.Gift[0] : incoming;
        StringBuilder oldIds = new StringBuilder(), newIds = new StringBuilder();
        for (AccountNetwork.Gift g : gifts) oldIds.append(g.code).append(',');
        for (AccountNetwork.Gift g : incoming) newIds.append(g.code).append(',');
        if (!oldIds.toString().equals(newIds.toString())) giftChanges++;
        gifts = incoming;
        // gift expiry counts from this refresh.
        sessionStart = currentMillis();
    }

    /** remaining time of a gift, counting down since the last refresh; -1 when untimed. */
    public static long getGiftRemaining(AccountNetwork.Gift g) {
        // Null gifts and untimed gifts (expiresIn 0 or less) give -1. Example: expiresIn 60 with
        // 15 s since the last refresh gives 45000, and after 60 s it stays at 0.
        if (g == null || g.expiresIn <= 0) return -1;
        return Math.max(0, g.expiresIn * 1000L
                - (currentMillis() - sessionStart));
    }

    /**
     * A paused rental reports its frozen remainder and wins over any running deadline. A running
     * deadline counts down to 0 and stays there until expireTimedItems removes it. A key with no
     * timer gives -1.
     */
    public static long getRemainingTime(String key) {
        Long paused = pausedRemaining.get(key);
        if (paused != null) return paused;
        Long t = expiryTimes.get(key);
        return t == null ? -1 : Math.max(0, t - currentMillis());
    }

    /**
     * Leaves any running deadline in place; getRemainingTime ignores that deadline while the pause
     * entry exists, but expireTimedItems still acts on it.
     */
    public static void pauseTimer(String key, long remainingMillis) {
        pausedRemaining.put(key, remainingMillis);
    }

    public static boolean isPaused(String key) {
        return pausedRemaining.containsKey(key);
    }

    /** remaining time, marked as unused when the rental is paused. */
    public static String formatTimeWithStatus(long millis, String key) {
        String time = formatDuration(millis);
        return isPaused(key) ? time + Localizer2.pick(" (não usado)", " (unused)") : time;
    }

    /**
     * Does not clear a pause entry for the key, which still takes precedence in getRemainingTime.
     */
    public static void startTimer(String key, long millis) {
        expiryTimes.put(key, currentMillis() + millis);
    }

    /**
     * Rounds down to whole minutes with a minimum of 1, then shows the two largest units. Example:
     * 90,061,000 ms is 1501 min, which is 25 h and so 1 day, giving "TXT_TIME_DAY_HOUR" with 1 and
     * 1; 30 s shows as 1 minute.
     */
    public static String formatDuration(long millis) {
        long minutes = Math.max(1, millis / 60000);
        long hours = minutes / 60;
        long days = hours / 24;
        if (days > 0) return hours % 24 > 0
                ? Texts.format("TXT_TIME_DAY_HOUR", days, hours % 24)
                : Texts.format("TXT_TIME_DAY", days);
        if (hours > 0) return minutes % 60 > 0
                ? Texts.format("TXT_TIME_HOUR_MIN", hours, minutes % 60)
                : Texts.format("TXT_TIME_HOUR", hours);
        return Texts.format("TXT_TIME_MIN", minutes);
    }

    /** drop timed items whose rental ran out; true if anything expired. */
    public static boolean expireTimedItems() {
        // Nothing is timed, so nothing can expire.
        if (expiryTimes.isEmpty()) return false;
        long now = currentMillis();
        boolean expired = false;
        // Removing through the iterator lets the map shrink while it is scanned; calling
        // expiryTimes.remove inside this loop would throw ConcurrentModificationException.
        for (var it = expiryTimes.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            // The deadline is still ahead; a deadline equal to now counts as expired.
            if (entry.getValue() > now) continue;
            it.remove();
            // Any removed timer, VIP ones included, counts as an expiry.
            expired = true;
            String key = entry.getKey();
            if (key.startsWith("VIP")) continue;  // VIP levels lapse quietly
            if (key.equals(BAG2_KEY)) { bag2Owned = false; continue; }
            if (key.startsWith("G:")) {
                // Gear is matched by its uppercased key, so differences in case still remove it,
                // and equipped copies go with it.
                ownedGear.removeIf(n -> gearKey(n).equals(key));
                equippedGear.retainAll(ownedGear);
                continue;
            }
            if (key.startsWith("C:")) {
                // The id follows the "C:" prefix, so "C:5" gives 5.
                int id = Integer.parseInt(key.substring(2));
                ownedCharacters.remove(id);
                expiredCharacters.add(id);
                continue;
            }
            // Only weapons not held through VIP are reported in expiredItems; both kinds are then
            // removed from ownedItems and from vipWeapons.
            for (String w : ownedItems) if (weaponKey(w).equals(key)
                    && !vipWeapons.contains(w)) expiredItems.add(w);
            ownedItems.removeIf(w -> weaponKey(w).equals(key));
            vipWeapons.removeIf(w -> weaponKey(w).equals(key));
        }
        // No deadline passed: no refresh and no expiredCount bump.
        if (!expired) return false;
        // always keep the default character.
        if (ownedCharacters.isEmpty()) ownedCharacters.add(1);
        // Repairs slots that held expired weapons and a character whose rental lapsed.
        refreshActiveLoadout();
        expiredCount++;
        return true;
    }

    /**
     * Copies server slot names into a bag in place. A 3-entry source fills slot 3 with "", which
     * refreshActiveLoadout later resolves.
     */
    private static void setOverrides(String[] source, String[] target) {
        for (int i = 0; i < target.length; i++)
            target[i] = i < source.length && source[i] != null ? source[i] : "";
    }

    /**
     * Case-insensitive linear scan over ownedItems.
     */
    public static boolean isOwnedItem(String name) {
        for (String item : ownedItems) if (item.equalsIgnoreCase(name)) return true;
        return false;
    }

    /**
     * An alias whose base is owned is replaced by the base's display name; anything else gets the
     * slot fallback. A null or blank name is not looked up.
     */
    private static String resolveSlotWeapon(String name, int slot) {
        WeaponDef gun = name == null || name.isEmpty() ? null : WeaponDef.findByName(name);
        WeaponDef resolved = WeaponDef.resolveAlias(gun);
        if (resolved != null && resolved != gun && isOwnedItem(resolved.name))
            return getDisplayName(resolved);
        return fallbackWeaponFor(slot);
    }

    /**
     * Prefers the slot's default if owned, then the first owned item whose category matches the
     * slot, and finally the default even when unowned, so it never returns null.
     */
    private static String fallbackWeaponFor(int slot) {
        if (isOwnedItem(DEFAULT_WEAPONS[slot])) return DEFAULT_WEAPONS[slot];
        for (String owned : ownedItems) {
            WeaponDef resolved = WeaponDef.findByName(owned);
            if (resolved != null && getWeaponCategory(resolved) == slot) return resolved.name;
        }
        return DEFAULT_WEAPONS[slot];
    }

    public static int getWeaponCategory(WeaponDef gun) {
        // Grenade is checked before melee, and every gun whose category is not "Pistol" counts as
        // primary.
        if (gun.grenade) return SLOT_GRENADE;
        if (gun.melee) return SLOT_MELEE;
        return "Pistol".equals(gun.category) ? SLOT_SECONDARY : SLOT_PRIMARY;
    }

    public static AccountNetwork.SaveLoadout buildSaveLoadout() {
        // Bags are cloned so later edits don't change the built message; bag2Items is null when
        // bag 2 isn't owned, the same test applyProfile uses for loadoutReported.
        AccountNetwork.SaveLoadout l = new AccountNetwork.SaveLoadout();
        l.bag1Items = bags[0].clone();
        l.bag2Items = bag2Owned ? bags[1].clone() : null;
        l.activeBag = activeBag;
        l.character = character;
        l.gear = equippedGear.toArray(new String[0]);
        return l;
    }

    /**
     * Five sections: bag 1, bag 2 (empty when not owned), active bag, character, gear. Default
     * bags, bag 2 unowned, bag 0, character 1 and no gear give "M4A1|MP 412|KNIFE AR7|FRAG
     * GRENADE##0#1#".
     */
    public static String serializeLoadout() {
        // '#'-joined sections.
        return String.join("|", bags[0]) + '#'
                + (bag2Owned ? String.join("|", bags[1]) : "") + '#'
                + activeBag + '#' + character + '#' + String.join("|", equippedGear);
    }

    public static void selectBag(int index) {
        // Any index other than 1, or 1 without bag 2, selects bag 0.
        activeBag = index == 1 && bag2Owned ? 1 : 0;
        syncSlotWeapons();
    }

    public static void setSlotWeapon(int slot, String weaponName) {
        // No ownership check here; an unowned name stays until the next refreshActiveLoadout.
        bags[activeBag][slot] = weaponName;
        syncSlotWeapons();
    }

    public static void clearSlot(int slot) {
        // Melee is never cleared, the same rule refreshActiveLoadout keeps.
        if (slot == SLOT_MELEE) return;
        bags[activeBag][slot] = EMPTY_SLOT;
        syncSlotWeapons();
    }

    public static boolean isSlotEmpty(int slot) {
        return EMPTY_SLOT.equals(bags[activeBag][slot]);
    }

    public static WeaponDef getPrimaryWeapon() {
        // An empty slot gives null; otherwise the named gun is upgraded to the skin for the
        // owner's level.
        return isSlotEmpty(SLOT_PRIMARY) ? null : upgrade(WeaponDef.getByNameOrDefault(primaryWeapon));
    }

    /** The held weapon — primary, else secondary, else melee. */
    public static WeaponDef getActiveWeapon() {
        if (!isSlotEmpty(SLOT_PRIMARY)) return getPrimaryWeapon();
        if (!isSlotEmpty(SLOT_SECONDARY)) return upgrade(WeaponDef.getByNameOrDefault(secondaryWeapon));
        // Melee is not passed through upgrade.
        return WeaponDef.getKnifeByName(meleeWeapon);
    }

    /**
     * Must run after any change to bags or activeBag, or the mirror fields go stale.
     */
    private static void syncSlotWeapons() {
        primaryWeapon = bags[activeBag][SLOT_PRIMARY];
        secondaryWeapon = bags[activeBag][SLOT_SECONDARY];
        meleeWeapon = bags[activeBag][SLOT_MELEE];
        grenadeWeapon = bags[activeBag][SLOT_GRENADE];
    }

    private static String join(Iterable<?> values, String separator) {
        StringBuilder joined = new StringBuilder();
        for (Object value : values) {
            if (joined.length() > 0) joined.append(separator);
            joined.append(value);
        }
        return joined.toString();
    }

    private static Preferences getPrefs() {
        // Every key read by load and written by save lives in this one preferences store.
        return Gdx.app.getPreferences("GangWarMafia");
    }

    /**
     * Reads settings and the stored bags, and resets ownership, currency and stats to offline
     * defaults until a server profile arrives; needs Gdx.app to be ready.
     */
    public static void load() {
        Preferences prefs = getPrefs();
        playerName = prefs.getString("playerName", playerName);
        lastHost = prefs.getString("lastHost", lastHost);
        mapName = prefs.getString("map", mapName);
        if (!Level.isPlayableMap(mapName)) mapName = Level.MAP_NAMES[0];
        mode = prefs.getInteger("mode", mode);
        character = prefs.getInteger("character", character);
        if (prefs.contains("bag0")) {
            for (int b = 0; b < 2; b++) {
                // The -1 limit keeps trailing empty fields, so "A|B||" gives 4 parts; empty or
                // missing parts become that slot's default.
                String[] parts = prefs.getString("bag" + b, "").split("\\|", -1);
                for (int i = 0; i < 4; i++)
                    bags[b][i] = i < parts.length && !parts[i].isEmpty()
                            ? parts[i] : DEFAULT_WEAPONS[i];
            }
        } else {
            // Older stored format with only primary and melee names; secondary and grenade keep
            // their current values, and bag 2 becomes a copy of bag 1.
            bags[0][SLOT_PRIMARY] = prefs.getString("primaryWeapon", DEFAULT_WEAPONS[SLOT_PRIMARY]);
            bags[0][SLOT_MELEE] = prefs.getString("meleeWeapon", DEFAULT_WEAPONS[SLOT_MELEE]);
            bags[1] = bags[0].clone();
        }
        // Bag 2 and gifts are server state and are cleared here; activeBag may still read 1 from
        // prefs until a refresh forces it to 0.
        bag2Owned = false;
        setGifts(null);
        activeBag = prefs.getInteger("bag", 0);
        syncSlotWeapons();
        ownedItems.clear();
        // Offline, only the four defaults count as owned.
        for (String item : DEFAULT_WEAPONS) ownedItems.add(item);
        ownedCharacters.clear();
        ownedCharacters.add(1);
        cash = 0;
        coins = 0;
        mouseSensitivity = prefs.getFloat("mouseSensitivity", mouseSensitivity);
        invertMouse = prefs.getBoolean("invertMouse", invertMouse);
        touchLayout = prefs.getString("touchLayout", touchLayout);
        touchDpadLarge = prefs.getBoolean("touchDpadLarge", touchDpadLarge);
        touchShootLarge = prefs.getBoolean("touchShootLarge", touchShootLarge);
        touchDynamicShoot2 = prefs.getBoolean("touchDynamicShoot2", touchDynamicShoot2);
        autoShoot = prefs.getBoolean("autoShoot", autoShoot);
        KeyBindings.load(prefs);
        fov54 = prefs.getFloat("fov54", fov54);
        xhairStyle = prefs.getInteger("xhairStyle", xhairStyle);
        xhairColor = prefs.getInteger("xhairColor", xhairColor);
        xhairSize = prefs.getFloat("xhairSize", xhairSize);
        xhairThickness = prefs.getFloat("xhairThickness", xhairThickness);
        xhairGap = prefs.getFloat("xhairGap", xhairGap);
        xhairOpacity = prefs.getFloat("xhairOpacity", xhairOpacity);
        xhairDot = prefs.getBoolean("xhairDot", xhairDot);
        xhairOutline = prefs.getBoolean("xhairOutline", xhairOutline);
        xhairDynamic = prefs.getBoolean("xhairDynamic", xhairDynamic);
        // Mobile and desktop use separate keys and defaults (mobile 0, desktop the current level),
        // both clamped to 0..2.
        graphicsLevel = MainGame.isMobile()
                ? MathUtils.clamp(prefs.getInteger("graphicsMobile", 0), 0, 2)
                : MathUtils.clamp(prefs.getInteger("graphics", graphicsLevel), 0, 2);
        // The same "fpsMobile" key is used on every platform; values not in fpsOptions become 60.
        fpsLimit = prefs.getInteger("fpsMobile", fpsLimit);
        if (fpsLimit != 30 && fpsLimit != 60 && fpsLimit != 120) fpsLimit = 60;
        volume = prefs.getFloat("volume", volume);
        musicVolume = prefs.getFloat("musicVolume", musicVolume);
        language = prefs.getString("language", language);
        registered = prefs.getBoolean("registered", registered);
        roomName = prefs.getString("roomName", roomName);
        roomPassword = prefs.getString("roomPassword", roomPassword);
        roomClients = prefs.getInteger("roomClients", roomClients);
        scoreLimit = prefs.getInteger("scoreLimit", scoreLimit);
        botCount = prefs.getInteger("bots", botCount);
        // Clamped to -1..2, so a stored 5 becomes 2.
        botLevel = Math.max(-1, Math.min(2, prefs.getInteger("botLevel", botLevel)));
        autoAim = prefs.getBoolean("autoAim", autoAim);
        // equipped gear and the names already seen survive a restart.
        equippedGear.clear(); seenGear.clear();
        // Comma-separated; empty fields are skipped, so an empty string yields no gear.
        for (String g : prefs.getString("equippedGear", "").split(",")) if (!g.isEmpty()) equippedGear.add(g);
        for (String g : prefs.getString("seenGear", "").split(",")) if (!g.isEmpty()) seenGear.add(g);
        accountToken = prefs.getString("accountToken", "");
        mailRemindDay = prefs.getLong("mailRemindDay", 0);
        // stats come from the server; no local copies are used.
        xp = 0; wins = 0; matches = 0; headshots = 0; deaths = 0; kills = 0;
        lastMap = prefs.getString("lastMap", "");
        lastKills = prefs.getInteger("lastKills", 0);
        lastDeaths = prefs.getInteger("lastDeaths", 0);
        lastResult = prefs.getInteger("lastResult", 0);
        lastStreak = prefs.getInteger("lastStreak", 0);
        lastMatchAccount = prefs.getString("lastMatchAccount", "");
        wallpaperName = prefs.getString("wallpaperName", "");
        wallpaperCrc = prefs.getInteger("wallpaperCrc", 0);
    }

    public static void save() {
        // Does nothing while MainGame.screenshotRun is on or MainGame.screenshotPath is set; otherwise it
        // writes settings in the formats load reads.
        if (MainGame.screenshotRun || MainGame.screenshotPath != null) return;
        Preferences prefs = getPrefs();
        prefs.putString("playerName", playerName);
        prefs.putString("lastHost", lastHost);
        prefs.putString("map", mapName);
        prefs.putInteger("mode", mode);
        prefs.putInteger("character", character);
        // Bags are joined with "|", the separator load splits on; bag 2 is saved even when it
        // isn't owned.
        prefs.putString("bag0", String.join("|", bags[0]));
        prefs.putString("bag1", String.join("|", bags[1]));
        prefs.putInteger("bag", activeBag);
        // bag2/inventory/currency are server state — drop any stale local copies.
        prefs.remove("bag2Owned"); prefs.remove("owned"); prefs.remove("ownedChars");
        prefs.remove("coins"); prefs.remove("cash");
        prefs.putFloat("mouseSensitivity", mouseSensitivity);
        prefs.putBoolean("invertMouse", invertMouse);
        prefs.putString("touchLayout", touchLayout);
        prefs.putBoolean("touchDpadLarge", touchDpadLarge);
        prefs.putBoolean("touchShootLarge", touchShootLarge);
        prefs.putBoolean("touchDynamicShoot2", touchDynamicShoot2);
        prefs.putBoolean("autoShoot", autoShoot);
        KeyBindings.save(prefs);
        prefs.putFloat("fov54", fov54);
        prefs.putInteger("xhairStyle", xhairStyle);
        prefs.putInteger("xhairColor", xhairColor);
        prefs.putFloat("xhairSize", xhairSize);
        prefs.putFloat("xhairThickness", xhairThickness);
        prefs.putFloat("xhairGap", xhairGap);
        prefs.putFloat("xhairOpacity", xhairOpacity);
        prefs.putBoolean("xhairDot", xhairDot);
        prefs.putBoolean("xhairOutline", xhairOutline);
        prefs.putBoolean("xhairDynamic", xhairDynamic);
        // Writes only the current platform's graphics key and leaves the other platform's level
        // untouched.
        prefs.putInteger(MainGame.isMobile() ? "graphicsMobile" : "graphics", graphicsLevel);
        prefs.putInteger("fpsMobile", fpsLimit);
        prefs.putFloat("volume", volume);
        prefs.putFloat("musicVolume", musicVolume);
        prefs.putString("language", language);
        prefs.putBoolean("registered", registered);
        prefs.putString("roomName", roomName);
        prefs.putString("roomPassword", roomPassword);
        prefs.putInteger("roomClients", roomClients);
        prefs.putInteger("scoreLimit", scoreLimit);
        prefs.putInteger("bots", botCount);
        prefs.putInteger("botLevel", botLevel);
        prefs.putBoolean("autoAim", autoAim);
        // Joined with "," to match load's split.
        prefs.putString("equippedGear", String.join(",", equippedGear));
        prefs.putString("seenGear", String.join(",", seenGear));
        prefs.putString("accountToken", accountToken);
        prefs.putLong("mailRemindDay", mailRemindDay);
        // legacy stat keys — drop them.
        prefs.remove("totalKills"); prefs.remove("totalDeaths");
        prefs.remove("matchesPlayed"); prefs.remove("xp");
        prefs.putString("lastMap", lastMap);
        prefs.putInteger("lastKills", lastKills);
        prefs.putInteger("lastDeaths", lastDeaths);
        prefs.putInteger("lastResult", lastResult);
        prefs.putInteger("lastStreak", lastStreak);
        prefs.putString("lastMatchAccount", lastMatchAccount);
        prefs.putString("wallpaperName", wallpaperName);
        prefs.putInteger("wallpaperCrc", wallpaperCrc);
        // The puts above are not persisted until flush runs.
        prefs.flush();
    }
}
