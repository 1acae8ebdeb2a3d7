/*
 * Loads the playable character list once from the character config sheet, then layers mod
 * characters on top of it and finally runs the override pass over every entry. Two static lists
 * are kept. The first is characters, the live list returned to callers. The second is
 * availableCharacters, a snapshot taken before mods, which getById and applyMods use as the
 * unmodded base. Every public static entry point except createModdedCharacter
 * is synchronized on the class. reset discards the cache so that the next load rebuilds both
 * lists.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Definicao dos personagens do jogo, lidos de gwm/Config/CharacterConfig.xml
// e completados pelos personagens das mods.
public class CharacterDef {
    public int onlineId;
    public String name;
    public String thirdPersonModel;
    public String firstPersonModel;
    public int hp = 100;
    public boolean female;
    /**
     * Raw coin and cash figures from the sheet or mod; price is built from them during loading, so
     * changing these afterwards does not change price.
     */
    public int coin, cash;
    public int bonusExp;
    public int bonusCoin;
    /**
     * True only when the ShopVisible cell holds exactly the lowercase text true.
     */
    public boolean shopVisible;
    /** Nota opcional vinda da mod. null = sem nota */
    public String note;
    public PriceList price = new PriceList();
    /**
     * This field default is what loadCharacters falls back to when the MoveSpeed cell is empty or
     * unparsable; it differs from DEFAULT_MOVE_SPEED.
     */
    public float moveSpeed = 0.5f;
    public float crouchSpeed = 0.15f;
    public String thirdPersonAnim;
    public String animationHint;
    public String firstPersonAnim;
    public String fpAnimationHint;
    public String sprite;
    public String frame;

    /**
     * Null until the first load; reset sets it back to null to force a rebuild.
     */
    private static Array<CharacterDef> characters;
    /**
     * Pre-mod list, so replacements always resolve against sheet entries even after an earlier mod
     * has replaced the same slot in characters.
     */
    private static Array<CharacterDef> availableCharacters;

    /**
     * Keyed by onlineId; setOverrides stores its own HashMap, so later changes to the caller's map
     * are not seen, though the float arrays inside are shared.
     */
    private static Map<Integer, float[]> overrides; // [hp, move, crouch, bonusExp, bonusCoin], negativo = valor base
    /**
     * Set the first time applyOverrides sees this instance, so the base values are captured only
     * once and later passes restore from them rather than from values already changed.
     */
    private boolean overridesApplied;

    public static final int DEFAULT_HP = 100;
    public static final float DEFAULT_MOVE_SPEED = 0.53f;
    public static final float DEFAULT_CROUCH_SPEED = 0.2f;

    /**
     * Passing null clears all overrides. If the characters are already loaded the pass runs at
     * once; otherwise loadCharacters runs it at the end of loading.
     */
    public static synchronized void setOverrides(Map<Integer, float[]> values) {
        overrides = values == null ? null : new HashMap<Integer, float[]>(values);
        if (characters != null) applyOverrides();
    }

    /**
     * Runs after applyMods so that mod-added and replaced entries get their base snapshot too;
     * both callers hold the class lock.
     */
    private static void applyOverrides() {
        for (CharacterDef c : characters) {
            if (!c.overridesApplied) {
                c.overridesApplied = true;
                c.baseHp = c.hp;
                c.baseMoveSpeed = c.moveSpeed;
                c.baseCrouchSpeed = c.crouchSpeed;
                c.baseBonusExp = c.bonusExp;
                c.baseBonusCoin = c.bonusCoin;
            }
            // override explícito vence o valor base
            float[] o = overrides == null ? null : overrides.get(c.onlineId);
            boolean hit = o != null;
            c.hp = hit && o[0] >= 0 ? Math.round(o[0]) : c.baseHp;
            c.moveSpeed = hit && o[1] >= 0 ? o[1] : c.baseMoveSpeed;
            c.crouchSpeed = hit && o[2] >= 0 ? o[2] : c.baseCrouchSpeed;
            c.bonusExp = hit && o[3] >= 0 ? Math.round(o[3]) : c.baseBonusExp;
            c.bonusCoin = hit && o[4] >= 0 ? Math.round(o[4]) : c.baseBonusCoin;
        }
    }

    /**
     * Values as loaded from the sheet or built by a mod, captured before any override pass touches
     * the public fields.
     */
    private int baseHp;
    private float baseMoveSpeed;
    private float baseCrouchSpeed;
    private int baseBonusExp;
    private int baseBonusCoin;

    public static synchronized Array<CharacterDef> loadCharacters() {
        // Every later call returns the cached list, so sheet or mod changes only take effect after
        // reset.
        if (characters != null) return characters;

        characters = new Array<CharacterDef>();
        boolean loaded = false;
        try {
            SpreadsheetReader sheet = SpreadsheetReader.parse3(
                Gdx.files.internal(AssetPaths.normalizePath("Config/CharacterConfig.xml")));

            for (String[] row : sheet.rows) {
                String folder = sheet.getCell(row, "Folder");
                // Every model path is built from Folder, so rows without one are dropped along with
                // the Bot and Drone folders.
                if (folder.isEmpty() || folder.startsWith("Bot") || folder.startsWith("Drone")) {
                    continue;
                }

                CharacterDef ch = new CharacterDef();
                // OnlineID falls back to 0 when missing or unparsable, so several such rows share id 0
                // and lookups return whichever one the search meets.
                ch.onlineId = (int) sheet.getFloatCell(row, "OnlineID", 0f);
                ch.name = sheet.getCell(row, "Name");
                ch.shopVisible = "true".equals(sheet.getCell(row, "ShopVisible"));
                // Example: Folder Soldier with a ThirdPersion cell of body.dae gives
                // gwm/3D/Character/TP/Soldier/body.glb.
                ch.thirdPersonModel = "gwm/3D/Character/TP/" + folder + "/"
                    + sheet.getCell(row, "ThirdPersion").replace(".dae", ".glb");
                ch.firstPersonModel = "gwm/3D/Character/FP/" + folder + "/"
                    + sheet.getCell(row, "FirstPersion").replace(".dae", ".glb");
                // Parsed as a float and truncated, so 99.9 becomes 99; an empty cell gives DEFAULT_HP.
                ch.hp = (int) sheet.getFloatCell(row, "HP", DEFAULT_HP);
                ch.moveSpeed = sheet.getFloatCell(row, "MoveSpeed", ch.moveSpeed);
                ch.crouchSpeed = sheet.getFloatCell(row, "CrouchSpeed", ch.crouchSpeed);
                ch.thirdPersonAnim = sheet.getCell(row, "ThirdPersionAnim");
                ch.animationHint = sheet.getCell(row, "AnimationHint");
                // Only the folder prefix decides this; no sheet column is read for it.
                ch.female = folder.startsWith("Female");
                ch.firstPersonAnim = sheet.getCell(row, "FirstPersionAnim");
                ch.fpAnimationHint = sheet.getCell(row, "FPAnimationHint");
                ch.sprite = sheet.getCell(row, "Sprite");
                ch.frame = sheet.getCell(row, "Frame");
                ch.coin = (int) sheet.getFloatCell(row, "Coin", 0f);
                ch.cash = (int) sheet.getFloatCell(row, "Cash", 0f);
                ch.price = PriceList.ofCoinsAndCash(ch.coin, ch.cash);
                ch.bonusExp = (int) sheet.getFloatCell(row, "BonusEXP", 0f);
                ch.bonusCoin = (int) sheet.getFloatCell(row, "BonusCOIN", 0f);

                characters.add(ch);
            }

            // copia da lista ANTES dos mods
            availableCharacters = new Array<CharacterDef>(characters);

            // Mods run before overrides so that the override pass also covers mod characters.
            applyMods();
            applyOverrides();
            loaded = true;
            return characters;
        } finally {
            if (!loaded) characters = null;
        }
    }

    // personagem da lista sem mods por OnlineID
    public static synchronized CharacterDef getById(int id) {
        // Inside applyMods this returns immediately because characters is already set, so lookups
        // made there see the pre-mod snapshot.
        loadCharacters();
        // Because it reads the pre-mod list, a mod replacement with the same id is never returned
        // here; getByIdOrDefault is the lookup that sees mods.
        for (CharacterDef ch : availableCharacters) {
            if (ch.onlineId == id) return ch;
        }
        return null;
    }

    // personagens de mods: substituição de índice em characters ou personagem novo
    private static void applyMods() {
        // Seeded with the sheet ids and grown with each accepted new mod character, so a new id
        // can be claimed only once, by the first mod loaded that asks for it.
        Set<Integer> usedIds = new HashSet<Integer>();
        for (CharacterDef ch : characters) usedIds.add(ch.onlineId);
        for (ModPack mod : ModRegistry.loadMods()) {
            for (ModPack.CharacterEntry replacement : mod.characters) {
                if (replacement.replace) {
                    int index = -1;
                    // Keeps the last matching slot, not the first, when ids repeat.
                    for (int i = 0; i < characters.size; i++) {
                        if (characters.get(i).onlineId == replacement.baseIndex) index = i;
                    }
                    // Example: two mods both replacing id 5 each start from the sheet entry, and
                    // the later mod's result overwrites the earlier one's slot.
                    CharacterDef baseCharacter = getById(replacement.baseIndex); // base vem da lista sem mods
                    if (index >= 0 && baseCharacter != null && !replacement.displayName.isEmpty()) {
                        characters.set(index, createModdedCharacter(baseCharacter, replacement, mod));
                    } else {
                        Gdx.app.error("Mods", "alteracao de " + replacement.displayName
                            + " (mod " + mod.modId + ") ignorada: original "
                            + replacement.baseIndex + " nao existe");
                    }
                    // Replacements never add to usedIds, since they keep the base onlineId.
                    continue;
                }
                CharacterDef base = null;
                for (CharacterDef ch : availableCharacters) {
                    if (ch.onlineId == replacement.baseIndex) base = ch;
                }
                // id já usado por personagem (de qualquer mod): ignora
                if (base == null || usedIds.contains(replacement.id)
                    || replacement.displayName.isEmpty()) {
                    Gdx.app.error("Mods", "personagem " + replacement.displayName
                        + " (mod " + mod.modId + ") ignorado: base ou id invalido");
                    continue;
                }
                usedIds.add(replacement.id);
                characters.add(createModdedCharacter(base, replacement, mod));
            }
        }
    }

    public static CharacterDef createModdedCharacter(CharacterDef base,
            ModPack.CharacterEntry replacement, ModPack mod) {
        CharacterDef charDef = new CharacterDef();
        // A replacement keeps the slot's id, so existing references by onlineId land on the modded
        // entry.
        charDef.onlineId = replacement.replace ? base.onlineId : replacement.id;
        charDef.name = replacement.displayName;
        charDef.thirdPersonModel = replacement.thirdPersonModel != null
            ? mod.assetPath(replacement.thirdPersonModel) : base.thirdPersonModel;
        charDef.firstPersonModel = replacement.firstPersonModel != null
            ? mod.assetPath(replacement.firstPersonModel) : base.firstPersonModel;
        // ossos e poses vêm do slot base; o modelo continua o da mod
        SkeletonData.overridePath(charDef.thirdPersonModel, base.thirdPersonModel);
        SkeletonData.overridePath(charDef.firstPersonModel, base.firstPersonModel);
        // Health of 0 or below inherits the base hp, while speeds and bonuses inherit only when
        // negative, so 0 is a usable speed or bonus.
        charDef.hp = replacement.health > 0 ? replacement.health : base.hp;
        charDef.female = base.female;
        charDef.moveSpeed = replacement.moveSpeed >= 0 ? replacement.moveSpeed : base.moveSpeed;
        charDef.crouchSpeed = replacement.crouchSpeed >= 0 ? replacement.crouchSpeed : base.crouchSpeed;
        charDef.thirdPersonAnim = base.thirdPersonAnim;
        charDef.animationHint = base.animationHint;
        charDef.firstPersonAnim = base.firstPersonAnim;
        charDef.fpAnimationHint = base.fpAnimationHint;
        charDef.sprite = base.sprite;
        charDef.frame = base.frame;
        // The icon is taken only when its file is found; the sprite then holds a png: prefixed
        // path with frame icon, and otherwise the base sprite and frame stay.
        if (replacement.icon != null && !replacement.icon.isEmpty()
            && fileExists(mod.assetPath(replacement.icon))) {
            charDef.sprite = "png:" + mod.assetPath(replacement.icon);
            charDef.frame = "icon";
        }

        // Example: a replacement for a 300-coin character with no price of its own keeps 300
        // coins, the very same price object and the base's shop visibility.
        if (replacement.replace && !replacement.priceSet) {
            // substituicao sem preco proprio mantem o do original
            charDef.coin = base.coin;
            charDef.cash = base.cash;
            charDef.price = base.price;
            charDef.shopVisible = base.shopVisible;
        } else {
            charDef.coin = replacement.coin;
            charDef.cash = replacement.cash;
            // A positive rentDays builds a one-entry price list for that rental period; otherwise
            // the coin and cash pair is turned into a price as loadCharacters does.
            if (replacement.rentDays > 0) {
                charDef.price = new PriceList();
                charDef.price.add(replacement.rentDays, replacement.coin, replacement.cash);
            } else {
                charDef.price = PriceList.ofCoinsAndCash(replacement.coin, replacement.cash);
            }
            charDef.shopVisible = replacement.shop;
        }
        // Surrounding spaces are trimmed, and a blank note becomes null.
        charDef.note = replacement.shopNote != null
            && !replacement.shopNote.trim().isEmpty() ? replacement.shopNote.trim() : null;
        charDef.bonusExp = replacement.bonusExp >= 0 ? replacement.bonusExp : base.bonusExp;
        charDef.bonusCoin = replacement.bonusCoin >= 0 ? replacement.bonusCoin : base.bonusCoin;
        return charDef;
    }

    /**
     * A missing file system or any runtime failure counts as present so the character is kept; a
     * null path is the only input reported absent without a check.
     */
    static boolean fileExists(String path) {
        try {
            return path != null && (Gdx.files == null || Gdx.files.internal(path).exists());
        } catch (RuntimeException e) {
            return true; // sem contexto libGDX: não descarta o personagem
        }
    }

    // recarrega a lista, reaplicando mods e overrides
    public static synchronized void reset() {
        // Clearing characters makes loadCharacters rebuild both lists from the sheet, rerun the
        // mods and apply the stored overrides to fresh instances.
        characters = null;
        loadCharacters();
    }
    
    /**
     * Synchronized on the class like loadCharacters. It searches the
     * live list, so mod replacements and mod-added ids are found.
     */
    public static synchronized CharacterDef getByIdOrDefault(int id) {
        for (CharacterDef c : loadCharacters()) {
            // The first match wins. An unknown id yields the first entry, which is the first kept
            // sheet row unless a mod replaced it.
            if (c.onlineId == id) return c;
        }
        // fallback para o primeiro personagem se o ID não existir
        return loadCharacters().first();
    }
}
