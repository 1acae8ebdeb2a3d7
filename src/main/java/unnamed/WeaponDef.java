/*
 * Builds and caches the game's weapon definitions from the WeaponConfig, WeaponStats and
 * WeaponAnim XML sheets, then adds melee weapons, mod weapons and stat aliases on top. loadWeapons
 * is the single entry point that fills the static lists. Nearly every lookup calls it first, and
 * reload discards the caches and rebuilds them. Each gun with stats gets an array of upgrade
 * levels derived from its level-0 stats; all levels share that array, and the level is packed into
 * the high 16 bits of onlineId. Name and packed-id lookups resolve through these lists and id
 * maps, while alias handling rewrites stats in place and remembers the originals so the aliases
 * can be reapplied.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ObjectSet;
import com.badlogic.gdx.utils.XmlReader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Cloneable backs copy(), which relies on Object.clone. The copy is shallow, so arrays, Color
 * objects, price and the skins array stay shared with the source until a field is reassigned.
 */
public class WeaponDef implements Cloneable {

    /**
     * Packed id: the low 16 bits hold the weapon id and the high 16 bits the upgrade level (see
     * packId). Level-0 defs have level 0, so for them this equals the plain id.
     */
    public int onlineId;
    /**
     * Upgrade level of this def, 0 for the base; set on each generated level copy.
     */
    public int skinIndex;
    /**
     * Upgrade levels, with index 0 being the base def. Every level of one weapon points to the
     * same array. Null means the weapon has no levels, so getSkin and getBase return this.
     */
    private WeaponDef[] skins;
    /**
     * Sheet name. Lookups compare it ignoring case, and upgrade level copies keep the base's name.
     */
    public String name;
    public String category;
    /**
     * Normalized Resource path, replaced by the WeaponAssets path when one exists; null when
     * the sheet row has no Resource.
     */
    public String modelPath;

    /** Dano (entre rangeNear e rangeFar cai a partir de damage x damageRangeScale). */
    public float damage = 25f;
    /** Cadencia de tiro em TIROS/MINUTO. */
    public int bulletPerMin = 600;
    /** Tamanho do pente. */
    public int numBullets = 30;
    /** Reserva total. */
    public int totalBullets = 120;
    /** Tiros disparados por click. */
    public int bulletPerShoot = 1;

    /**
     * Distances used by getDamageAt: full damage up to rangeNear, scaling down to damageRangeScale
     * at rangeFar. Defaults stay when the WeaponStats row lacks the column.
     */
    public float rangeNear = 12f;
    public float rangeFar = 40f;
    public float damageRangeScale = 0.75f;
    /**
     * Recoil angle in degrees. Upgrades reduce it by recoilUpgradeStep per level.
     */
    public float maxVibrateAngle = 2.6f;
    /**
     * Focus defaults are overwritten by applyStats from the WeaponStats columns, and copyStats
     * carries them all to aliased skins.
     */
    public float focusMin = 3f;
    public float focusMax = 60f;
    public float moveFocusMin = 7f;
    public float moveFocusMax = 70f;
    public float focusIncrease = 0.013f;
    public float focusDecrease = 0.0018f;
    public float focusRestore = 0.002f;
    public float bulletSpeed = 22f;
    /**
     * Not read from any sheet here; it is only carried between defs by copyStats.
     */
    public float reloadTime = 2.2f;
    /**
     * Shot sound from the WeaponStats Sound column; stays null for weapons without a stats row.
     */
    public String soundName;

    /** Modelo do pente (Resource do Mag no WeaponConfig). Null quando a arma nao tem pente. */
    public String magazinePath;
    /**
     * Taken from the Scope row whose ParentID text equals this weapon's OnlineID text, then
     * replaced by the WeaponAssets path when one exists. hasSniperScope needs it non-null.
     */
    public String scopePath;

    /** Modelo da peca (Resource do Part no WeaponConfig). */
    public String partPath;

    /** Cor do clarao do cano. Vem da coluna "MUZZLE COLOR" do WeaponConfig.xml. */
    public Color muzzleColor = new Color(Color.WHITE);

    /** Cor do laser. Vem da coluna "LASER COLOR" do WeaponConfig.xml (vermelho se ausente).
     * Null quando a arma nao tem laser. */
    public Color laserColor;

    /** Escala uniforme aplicada ao modelo da arma. 1 = tamanho padrao. */
    public float modelScale = 1.0f;

    /** Offsets definidos por mods. Nulo = nao definido. */
    public float[] attachOffsets;

    /** Posicoes definidas por mods. Nulo = nao definido. */
    public float[] attachPositions;

    /**
     * Read from MOVE SPEED; 0 when the column is absent.
     */
    public float moveSpeed;

    /** Multiplicador da forca com que a arma empurra o cadaver no efeito ragdoll. 1 = forca padrao.
     * Vem da coluna "RAGDOLL FORCE RATIO" do WeaponConfig.xml. */
    public float ragdollForceRatio = 1f;

    /** Nome da arma cujos stats esta skin usa (alias). Null = arma normal. */
    public String baseName;

    /**
     * Zoom levels from AIM(FOV), with a single level of 30 by default. copyStats clones this
     * array, but copy() shares it.
     */
    public float[] aimFov = {30f};
    /**
     * Sniper, trueSniper and shootResume come from the same-named WeaponStats columns. They are
     * set only for weapons with a level-0 stats row.
     */
    public boolean sniper;
    public boolean trueSniper;
    public boolean shootResume;
    /**
     * From the AimShakeRatio column.
     */
    public float aimShakeRatio = 0.5f;
    /**
     * From the ScopeAimAnimation column; null when the weapon has no WeaponAnim row.
     */
    public String scopeAimAnimation;

    /** True quando a arma e sniper e tem modelo de scope. */
    public boolean hasSniperScope() {
        return sniper && scopePath != null;
    }

    /** Hint base do conjunto de animações da arma (coluna AnimationHint do WeaponAnim.xml). O default é o M4A1. */
    public String animationHint = "M4A1";

    /** Hint do conjunto de IDLE proprio da arma (coluna AnimationIdleHint do WeaponAnim.xml). Vazio =
     * arma sem idle próprio. */
    public String animationIdleHint = "";

    /** Coluna CustomTPAnimation do WeaponAnim.xml. */
    public boolean customTPAnimation;

    /** Coluna RightHandReload do WeaponAnim.xml. */
    public boolean rightHandReload;

    /**
     * Tipo de animação da arma: granada, C4, pistola ou, nos demais tipos, {@code animationHint}.
     */
    public String getAnimationType() {
        // Checks run in this order, so a def flagged grenade reports Grenade even if its category
        // is Pistol. Melee defs fall through to animationHint, which loadMeleeWeapons sets and
        // defaults to Knife.
        if (grenade) return "Grenade";
        if (bomb) return "C4";
        if ("Pistol".equals(category)) return "Pistol";
        return animationHint;
    }

    /** Duração das etapas de reload em segundos. A 1ª etapa = tirar o pente; a 2ª = colocar o pente.
     * Vem da coluna {@code ReloadTime1(MagEject)} / {@code ReloadTime2(MagAttachToGun)} (em MS) do
     * {@code WeaponAnim.xml}. -1 = nao definido. */
    public float reloadTime1 = -1f;
    /**
     * Both stay -1 when the weapon has no WeaponAnim row. With a row but an empty cell, the -1000
     * default divided by 1000 also yields -1, while a cell of 1500 ms becomes 1.5 s.
     */
    public float reloadTime2 = -1f;

    /** Sons das etapas de reload. Vindos da coluna {@code ReloadSound1} / {@code ReloadSound2} do
     * {@code WeaponAnim.xml}. */
    public String reloadSound1;
    /**
     * Null without a WeaponAnim row; otherwise the raw cell text, which may be empty.
     */
    public String reloadSound2;

    /** Definicoes melee carregadas do WeaponConfig (e de mods). */
    private static final Array<WeaponDef> meleeWeapons = new Array<WeaponDef>();
    /** Id online das armas melee = 10000 + indice no array {@link #meleeWeapons}. */
    public static final int MELEE_ID_BASE = 10000;

    /**
     * Set only by loadMeleeWeapons and carried to mod copies by the clone; alias pairs must agree
     * on it.
     */
    public boolean melee;
    /**
     * Second melee attack damage from DAMAGE 2, default 80; guns leave it 0.
     */
    public float damage2;
    /**
     * Shop currencies from COIN and CASH, truncated to int. price is rebuilt from them by
     * applyShop and createModWeapon.
     */
    public int coin;
    public int cash;
    /** Fração que a armadura absorve do dano de corpo (1 = bloqueia 100%). */
    public float armor = 0.75f;
    /** Fração que a armadura absorve do dano na cabeça (igual à de corpo por padrão). */
    public float armorHead = 0.75f;
    /** Preço unificado. Derivado de coin/cash. */
    public PriceList price = new PriceList();
    /**
     * The default true is overwritten by applyShop, where only the text true (any case) makes the
     * weapon visible, so an empty ShopVisible cell hides it.
     */
    public boolean shopVisible = true;
    /**
     * Set only on the defs built by getGrenade and getBomb; getAnimationType and getAIWeapons
     * check these flags.
     */
    public boolean grenade;
    public boolean bomb;

    // ------------------------------------------------------------------
    // Upgrades: cada arma com stats ganha ate 4 níveis além do base, todos
    // compartilhando o mesmo modelo (só os stats mudam). O nível vai no
    // proprio onlineId:
    //   onlineId = classId (16 bits baixos) | skinIndex (16 bits altos).
    // ------------------------------------------------------------------
    /** Nº máx. de níveis de upgrade (0=base). */
    public static final int   maxUpgradeLevel    = 4;
    /** Bônus de dano por nível. */
    public static final float damageUpgradeStep    = 0.020f;
    /** +1,75% de cadência de tiro por nível (bulletPerMin). */
    public static final float fireRateUpgradeStep  = 0.0175f;
    /** Bônus de alcance (rangeNear/rangeFar) por nível. */
    public static final float rangeUpgradeStep   = 0.05f;
    /**
     * Example at level 4: 2.6 * (1 - 0.04) = 2.496 degrees.
     */
    public static final float recoilUpgradeStep  = 0.01f;   // corte de recoil (vibração)
    /** Fração extra do pente (numBullets) no nível máximo. */
    public static final float healthUpgradeStep  = 0.07f;

    /**
     * levelShift and idMask split onlineId into a level in bits 16 and up and an id in the low 16
     * bits, so weapon ids must stay below 65536.
     */
    private static final int levelShift = 16;
    private static final int idMask = 0xFFFF;

    /**
     * Null until loadWeapons runs, and null again after reload. setAliases uses it as the loaded
     * flag.
     */
    private static Array<WeaponDef> weapons;

    /** Gera os stats do nível {@code level} em {@code target} a partir dos stats de {@code base}. */
    static void applyUpgrade(WeaponDef base, WeaponDef target, int level) {
        // Damage is rounded to one decimal: a base of 25 at level 2 gives 25 * 1.04 = 26.0.
        target.damage = Math.round(base.damage * (1f + damageUpgradeStep * level) * 10f) / 10f;
        // Rounded to a whole rate: 600 at level 4 gives 600 * 1.07 = 642 shots per minute.
        target.bulletPerMin = Math.round(base.bulletPerMin * (1f + fireRateUpgradeStep * level));
        target.rangeNear = Math.round(base.rangeNear * (1f + rangeUpgradeStep * level) * 10f) / 10f;
        // Both ranges grow 5% per level and round to one decimal, so rangeFar 40 at level 4
        // becomes 48.0.
        target.rangeFar = Math.round(base.rangeFar * (1f + rangeUpgradeStep * level) * 10f) / 10f;
        // Recoil shrinks 1% per level and is rounded to three decimals.
        target.maxVibrateAngle = Math.round(base.maxVibrateAngle * (1f - recoilUpgradeStep * level) * 1000f) / 1000f;
        // Ammo equals the base's at every level; only the top level changes it below.
        target.numBullets = base.numBullets;
        target.totalBullets = base.totalBullets;
        // nível máximo: pente maior, reserva proporcional
        if (level >= maxUpgradeLevel && base.numBullets > 0) {
            // The top level adds 7% of the magazine, at least one round, so 30 becomes 30 +
            // round(2.1) = 32. The reserve scales by the same ratio: 120 * 32 / 30 = 128. The
            // numBullets > 0 guard keeps that division valid.
            target.numBullets = base.numBullets + Math.max(1, Math.round(base.numBullets * healthUpgradeStep));
            target.totalBullets = Math.round((float) base.totalBullets * target.numBullets / base.numBullets);
        }
    }

    public static int packId(int classId, int level) {
        // Example: packId(7, 3) = 7 | (3 << 16) = 196615. Negative levels pack as 0, and ids above
        // 65535 lose their high bits.
        return (classId & idMask) | (Math.max(0, level) << levelShift);
    }
    /**
     * The unsigned shift gives levelOf(196615) = 3, and baseIdOf(196615) = 7.
     */
    public static int levelOf(int onlineId)  { return onlineId >>> levelShift; }
    public static int baseIdOf(int onlineId) { return onlineId & idMask; }

    /** Indice do nível máximo de upgrade desta arma (0 se não tem upgrades). */
    public int getMaxLevel() { return skins == null ? 0 : skins.length - 1; }
    /** Nível {@code idx} desta arma (0..getMaxLevel). */
    public WeaponDef getSkin(int idx) {
        // Out-of-range levels are clamped rather than rejected: with five levels, index 9 returns
        // level 4 and -1 returns level 0.
        if (skins == null) return this;
        return skins[Math.max(0, Math.min(skins.length - 1, idx))];
    }
    /** Nível base (0) desta arma. */
    public WeaponDef getBase() {
        return skins == null ? this : skins[0];
    }

    /** Intervalo entre tiros em segundos. */
    public float getFireInterval() {
        // Converts rounds per minute to seconds, so 600 gives 0.1 s. Values below 1 count as 1,
        // which gives 60 s and avoids division by zero.
        return 60f / Math.max(bulletPerMin, 1);
    }

    /**
     * Dano nesta distancia:
     * <code>dist &lt;= near</code> -> full; <code>near..far</code> -> cai linear
     * ate <code>damageRangeScale</code>; <code>dist &gt;= far</code> -> fixo.
     */
    public float getDamageAt(float distance) {
        // If rangeFar equals rangeNear, every distance is caught by one of the first two checks,
        // so the division below never sees zero.
        if (distance <= rangeNear) return damage;
        if (distance >= rangeFar) return damage * damageRangeScale;
        // Linear interpolation: with damage 25, near 12, far 40 and scale 0.75, distance 26 gives
        // t = 0.5 and 25 * (1 - 0.125) = 21.875.
        float t = (distance - rangeNear) / (rangeFar - rangeNear);
        return damage * (1f + (damageRangeScale - 1f) * t);
    }

    /** Caminhos normalizados dos modelos marcados REFLECTION=true no WeaponConfig, mais os caminhos
     * resolvidos das peças dessas armas. */
    private static final ObjectSet<String> reflectionNames = new ObjectSet<String>();

    public static boolean isReflectionName(String resolvedPath) {
        // loadWeapons runs first so the set is filled before the check. The lookup takes the same
        // class lock that loadWeapons holds while writing the set.
        loadWeapons();
        synchronized (WeaponDef.class) {
            return resolvedPath != null && reflectionNames.contains(resolvedPath);
        }
    }

    /**
     * Resolve o modelo de cada peça da arma (corpo, mag, scope, part) via {@link WeaponAssets}.
     * Se a arma é refletiva, os caminhos resolvidos também entram em {@link #reflectionNames}.
     */
    private static void resolvePaths(WeaponDef wd) {
        // Reflection is decided from the normalized sheet path before resolvePath replaces it,
        // because reflectionNames holds exactly those paths from step 1 of loadWeapons.
        boolean reflect = (wd.modelPath != null && reflectionNames.contains(wd.modelPath));
        String v;
        // Each part keeps its sheet path when WeaponAssets has no model for it; only non-null
        // results overwrite.
        if ((v = resolvePath(wd, "Main",  reflect)) != null) wd.modelPath = v;
        if ((v = resolvePath(wd, "Mag",   reflect)) != null) wd.magazinePath = v;
        if ((v = resolvePath(wd, "Scope", reflect)) != null) wd.scopePath = v;
        if ((v = resolvePath(wd, "Part",  reflect)) != null) wd.partPath = v;
    }

    /** Caminho do modelo da peça; se {@code reflective}, registra-o como refletivo. Null se não houver. */
    private static String resolvePath(WeaponDef wd, String typeFragment, boolean reflective) {
        String v = WeaponAssets.getModelPath(wd.name, typeFragment);
        // Resolved paths join the set so isReflectionName matches them as well as the sheet paths.
        if (v != null && reflective) reflectionNames.add(v);
        return v;
    }

    /**
     * Carrega as armas (Gun/Pistol) a partir do WeaponConfig.xml + WeaponStats.xml + WeaponAnim.xml,
     * depois as melee, as armas de mods e os aliases. Resultado cacheado.
     */
    public static synchronized Array<WeaponDef> loadWeapons() {
        if (weapons != null) return weapons;
        // Assigned before filling, so a reentrant call on the same thread during loading returns
        // the partly built list.
        weapons = new Array<WeaponDef>();

        // 1) WeaponConfig.xml -> lista de armas + resources das peças.
        SpreadsheetReader wc = SpreadsheetReader.parse3(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));
        // Resources declarados REFLECTION=true.
        reflectionNames.clear();
        for (String[] row : wc.rows) {
            String res = wc.getCell(row, "Resource");
            // Only rows whose REFLECTION is true (any case) and whose Resource is non-empty count.
            if ("true".equalsIgnoreCase(wc.getCell(row, "REFLECTION")) && !res.isEmpty())
                reflectionNames.add(AssetPaths.normalizePath(res));
        }

        // 2) WeaponStats.xml -> stats por Name.
        SpreadsheetReader ws = SpreadsheetReader.parse3(Gdx.files.internal("gwm/Config/WeaponStats.xml"));
        // WeaponAnim.xml -> dados de animação por Name.
        SpreadsheetReader wa = SpreadsheetReader.parse3(Gdx.files.internal("gwm/Config/WeaponAnim.xml"));
        ObjectMap<String, String[]> animByName = new ObjectMap<String, String[]>();
        // One WeaponAnim row per Name; a later row with a duplicate name replaces the earlier one.
        for (String[] r : wa.rows) animByName.put(wa.getCell(r, "Name"), r);

        // 3) WeaponConfig -> mapa {tipo:ParentID -> Resource} pra achar pente, scope e part.
        ObjectMap<String, String> magBy = new ObjectMap<String, String>();
        for (String[] r : wc.rows) {
            String type = wc.getCell(r, "Type");
            if (("Mag".equals(type) || "Scope".equals(type) || "Part".equals(type))
                    && !wc.getCell(r, "Resource").isEmpty()) {
                // The key is the part type plus the raw ParentID text, e.g. Mag:12. Guns look it
                // up with their raw OnlineID text, so both cells must be written the same way. A
                // later row with the same key wins.
                magBy.put(type + ":" + wc.getCell(r, "ParentID"), AssetPaths.normalizePath(wc.getCell(r, "Resource")));
            }
        }

        // 4) Indexa WeaponStats -> {Name: rows}, começando na linha 'Level 0', até 5 linhas.
        ObjectMap<String, Array<String[]>> statsByName = new ObjectMap<String, Array<String[]>>();
        for (String[] r : ws.rows) {
            String name = ws.getCell(r, "Name");
            if (name.isEmpty()) continue;
            Array<String[]> lv = statsByName.get(name);
            if (lv == null) {
                // A name is indexed only from its Level 0 row onward; rows for that name that
                // appear before it are skipped.
                if (!"0".equals(ws.getCell(r, "Level"))) continue;
                lv = new Array<String[]>();
                statsByName.put(name, lv);
            }
            // Keeps at most maxUpgradeLevel + 1 = 5 rows per name and drops any extra rows.
            if (lv.size <= maxUpgradeLevel) lv.add(r);
        }

        // 5) Monta WeaponDef: so Type Gun/Pistol do WeaponConfig.
        for (String[] wr : wc.rows) {
            String type = wc.getCell(wr, "Type");
            if (!"Gun".equals(type) && !"Pistol".equals(type)) continue;
            WeaponDef wd = new WeaponDef();
            // OnlineID is parsed as a float and truncated; a missing value gives 0.
            wd.onlineId = (int) wc.getFloatCell(wr, "OnlineID", 0);
            wd.name = wc.getCell(wr, "Name");
            wd.category = wc.getCell(wr, "Category");
            // An empty Category falls back to the sheet Type, Gun or Pistol.
            if (wd.category.isEmpty()) wd.category = type;
            applyShop(wd, wc, wr);   // COIN/CASH/ShopVisible do WeaponConfig
            String res = wc.getCell(wr, "Resource");
            // No Resource leaves modelPath null, which also makes the weapon non-reflective in
            // resolvePaths.
            wd.modelPath = res.isEmpty() ? null : AssetPaths.normalizePath(res);
            String oid = wc.getCell(wr, "OnlineID");
            wd.magazinePath = magBy.get("Mag:" + oid);
            wd.scopePath = magBy.get("Scope:" + oid);
            wd.partPath = magBy.get("Part:" + oid);
            // Must come after the sheet lookups above, because it overwrites them with
            // WeaponAssets paths when those exist.
            resolvePaths(wd);
            wd.moveSpeed = wc.getFloatCell(wr, "MOVE SPEED", 0);
            wd.ragdollForceRatio = wc.getFloatCell(wr, "RAGDOLL FORCE RATIO", 1f);
            // Cor do clarão do cano.
            String muzzleHex = wc.getCell(wr, "MUZZLE COLOR").trim();
            // Only six hex digits are accepted, e.g. FF8000; anything else keeps white.
            // rgb888ToColor writes into the existing Color.
            if (muzzleHex.matches("[0-9A-Fa-f]{6}")) {
                Color.rgb888ToColor(wd.muzzleColor, Integer.parseInt(muzzleHex, 16));
            }
            // Laser: só liga se "LASER LIGHT = true"; a cor vem de "LASER COLOR" (formato 888)
            // ou vermelho padrão.
            if ("true".equalsIgnoreCase(wc.getCell(wr, "LASER LIGHT").trim())) {
                String laserHex = wc.getCell(wr, "LASER COLOR").trim();
                // Red is set first and kept when LASER COLOR is not six hex digits. Without LASER
                // LIGHT true, laserColor stays null, meaning the weapon has no laser.
                wd.laserColor = new Color(Color.RED);
                if (laserHex.matches("[0-9A-Fa-f]{6}")) {
                    Color.rgb888ToColor(wd.laserColor, Integer.parseInt(laserHex, 16));
                }
            }
            // WeaponAnim: hints de animação, tempos e sons de reload.
            String[] an = animByName.get(wd.name);
            if (an != null) {
                // An empty AnimationHint keeps the M4A1 default; the other columns are copied
                // as-is, empty or not.
                if (!wa.getCell(an, "AnimationHint").isEmpty()) wd.animationHint = wa.getCell(an, "AnimationHint");
                wd.animationIdleHint = wa.getCell(an, "AnimationIdleHint");
                // Only the exact, case-sensitive text true sets these flags.
                wd.customTPAnimation = "true".equals(wa.getCell(an, "CustomTPAnimation"));
                wd.rightHandReload    = "true".equals(wa.getCell(an, "RightHandReload"));
                wd.reloadTime1 = wa.getFloatCell(an, "ReloadTime1(MagEject)", -1000f) / 1000f;
                wd.reloadTime2 = wa.getFloatCell(an, "ReloadTime2(MagAttachToGun)", -1000f) / 1000f;
                wd.reloadSound1 = wa.getCell(an, "ReloadSound1");
                wd.reloadSound2 = wa.getCell(an, "ReloadSound2");
                wd.scopeAimAnimation = wa.getCell(an, "ScopeAimAnimation");
            }
            // WeaponStats.xml -> stats do level 0.
            Array<String[]> lvRows = statsByName.get(wd.name);
            // Only the level-0 row is read. Weapons without a stats row keep the field defaults
            // and get no upgrade levels.
            String[] sr = lvRows == null ? null : lvRows.first();   // level 0 = base
            if (sr != null) {
                applyStats(wd, ws, sr);
                wd.soundName = ws.getCell(sr, "Sound"); // som do tiro, coluna do WeaponStats
                // Sniper / flags de mira, direto da coluna do WeaponStats.
                wd.sniper      = "true".equalsIgnoreCase(ws.getCell(sr, "Sniper").trim());
                wd.trueSniper  = "true".equalsIgnoreCase(ws.getCell(sr, "TrueSniper").trim());
                wd.shootResume = "true".equalsIgnoreCase(ws.getCell(sr, "ShootResume").trim());
                // Níveis de zoom "AIM(FOV)" separados por ';'. Vazio ou inválido, mantem o default {30}.
                String fov = ws.getCell(sr, "AIM(FOV)").trim();
                if (!fov.isEmpty()) {
                    String[] fp = fov.split(";");
                    float[] levels = new float[fp.length];
                    // One bad entry discards the whole list: 30;x keeps {30}, while 30;15 gives
                    // two zoom levels.
                    try { for (int i = 0; i < fp.length; i++) levels[i] = Float.parseFloat(fp[i].trim()); } catch (NumberFormatException ignored) { levels = null; }
                    if (levels != null) wd.aimFov = levels;
                }
                // Upgrades: base + 4 níveis gerados por applyUpgrade. Mesmo modelo, só stats mudam.
                wd.skins = new WeaponDef[maxUpgradeLevel + 1];
                wd.skins[0] = wd;
                for (int lv = 1; lv <= maxUpgradeLevel; lv++) {
                    // Copies start from the fully loaded base, so paths, colors and flags match;
                    // applyUpgrade then overwrites the scaled stats.
                    WeaponDef s = wd.copy();
                    s.skinIndex = lv;
                    // The level id keeps the base id in the low bits: base 7 at level 2 gives
                    // 131079.
                    s.onlineId = packId(wd.onlineId, lv);
                    applyUpgrade(wd, s, lv);
                    wd.skins[lv] = s;
                }
            }
            weapons.add(wd);
        }
        // Order matters: mods need the gun and melee lists to pick bases and check names, and
        // aliases must be able to see mod weapons.
        loadMeleeWeapons(wc, wa, animByName);
        loadModWeapons();
        // Recarga: o estado salvo das skins aliased não vale mais.
        pendingSkins.clear();
        applyAliases();   // aplica aliases já conhecidos (ex.: setAliases chamado antes do load)
        return weapons;
    }

    // ------------------------------------------------------------------
    // Aliases: a skin recebe os stats de outra arma, mantendo modelo e nome próprios.
    // ------------------------------------------------------------------
    private static Map<String, String> aliases = new HashMap<String, String>();    // skin (uppercase) -> nome da arma de stats

    /**
     * Estado original (cópia do nível 0 + skins[] original) de cada skin aliased, para restaurar
     * antes de re-aplicar os aliases.
     */
    private static final Map<WeaponDef, Object[]> pendingSkins = new IdentityHashMap<WeaponDef, Object[]>(); // WeaponDef -> {skin0 copy, skins[] original}

    /** Define o mapa (skin -> arma de stats). Re-aplica se as armas já foram carregadas. null = remove aliases. */
    public static synchronized void setAliases(Map<String, String> mapping) {
        // Keys are trimmed and uppercased, values only trimmed, since findWeapon matches names
        // ignoring case. Null keys or values are skipped, and a null mapping leaves the map empty.
        Map<String, String> m = new HashMap<String, String>();
        if (mapping != null) for (Map.Entry<String, String> e : mapping.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) m.put(e.getKey().trim().toUpperCase(), e.getValue().trim());
        }
        // Replaced whole, not merged: the previous mapping is dropped.
        aliases = m;
        // Before the first load nothing is applied here; loadWeapons applies the current map at
        // its end.
        if (weapons != null) applyAliases();
    }

    /**
     * Restaura o estado original das skins aliased e re-aplica os aliases atuais: a skin recebe
     * os stats (e os níveis) da arma de stats, mantendo modelo e nome próprios.
     */
    private static void applyAliases() {
        // 1) Restaura o estado original de toda skin aliased.
        for (Map.Entry<WeaponDef, Object[]> e : pendingSkins.entrySet()) {
            WeaponDef b = e.getKey();
            // Restores stats from the saved level-0 copy and puts the original levels array back.
            // Non-stat fields were never changed.
            copyStats((WeaponDef) e.getValue()[0], b);
            b.skins = (WeaponDef[]) e.getValue()[1];
            b.baseName = null;
        }
        pendingSkins.clear();
        // 2) Re-aplica os aliases.
        for (Map.Entry<String, String> e : aliases.entrySet()) {
            WeaponDef base = findWeapon(e.getKey());   // a skin
            WeaponDef stat = findWeapon(e.getValue()); // a arma de stats
            // Unknown names on either side are skipped without logging.
            if (base == null || stat == null) continue;
            WeaponDef b = base.getBase();
            WeaponDef s = stat.getBase();
            // Alias inválido (mesma arma, melee x não-melee, ou arma de stats também aliased) loga erro e pula.
            if (b == s || b.melee != s.melee
                    || aliases.containsKey(s.name.toUpperCase())) {
                Gdx.app.error("WeaponDef", "skin " + b.name + " -> " + s.name + " ignorada (base invalida)");
                continue;
            }
            // Salva o estado original antes de alterar.
            pendingSkins.put(b, new Object[]{b.copy(), b.skins});
            b.baseName = s.name;
            copyStats(s, b);
            // The level count follows the stats weapon, so a stats weapon without levels leaves
            // the skin with none.
            int n = (s.skins == null) ? 1 : s.skins.length;
            if (n == 1) { b.skins = null; continue; }

            WeaponDef[] arr = new WeaponDef[n];              // stats por nível da arma de stats, modelo/nome da skin
            arr[0] = b;
            for (int i = 1; i < n; i++) {
                WeaponDef c = b.copy();
                c.skinIndex = i;
                // Level ids use the skin's own base id, so packed ids still resolve to the skin in
                // getByOnlineId.
                c.onlineId = packId(b.onlineId, i);
                // Stats come from the stats weapon's matching level, while model, name and shop
                // fields stay the skin's.
                copyStats(s.skins[i], c);
                arr[i] = c;
            }
            // Every level, including the base, points at the new array so getSkin and getBase work
            // from any of them.
            for (WeaponDef w : arr) w.skins = arr;
        }
    }

    /** Copia SÓ STATS de src -> dst. NÃO copia onlineId, modelos, nome nem skins. */
    private static void copyStats(WeaponDef src, WeaponDef dst) {
        // Field-by-field list: a new stat field must be added here, or aliasing and restoring will
        // not carry it.
        dst.damage = src.damage; dst.damage2 = src.damage2; dst.armor = src.armor; dst.armorHead = src.armorHead; dst.bulletPerMin = src.bulletPerMin;
        dst.numBullets = src.numBullets; dst.totalBullets = src.totalBullets; dst.bulletPerShoot = src.bulletPerShoot;
        dst.rangeNear = src.rangeNear; dst.rangeFar = src.rangeFar; dst.damageRangeScale = src.damageRangeScale;
        dst.maxVibrateAngle = src.maxVibrateAngle; dst.focusMin = src.focusMin; dst.focusMax = src.focusMax;
        dst.moveFocusMin = src.moveFocusMin; dst.moveFocusMax = src.moveFocusMax;
        dst.focusIncrease = src.focusIncrease; dst.focusDecrease = src.focusDecrease; dst.focusRestore = src.focusRestore;
        dst.bulletSpeed = src.bulletSpeed; dst.reloadTime = src.reloadTime; dst.moveSpeed = src.moveSpeed;
        // aimFov is cloned so the destination and source do not share one zoom array.
        dst.aimFov = (src.aimFov == null) ? null : src.aimFov.clone(); dst.sniper = src.sniper; dst.trueSniper = src.trueSniper;
        dst.shootResume = src.shootResume; dst.aimShakeRatio = src.aimShakeRatio;
    }

    /** True se esta arma é uma skin aliased (usa stats de outra arma). */
    public static boolean isAliased(WeaponDef w) { return w != null && w.getBase().baseName != null; }

    /** Arma de stats de uma skin aliased; a própria base se não for aliased. */
    public static WeaponDef resolveAlias(WeaponDef w) {
        if (w == null) return null;
        WeaponDef bb = w.getBase();
        // Returns the base itself when it is not aliased, and also when the stats weapon can no
        // longer be found.
        if (bb.baseName == null) return bb;
        WeaponDef t = findByName(bb.baseName);
        return t == null ? bb : t.getBase();
    }

    /**
     * Skins aliased que usam os stats da arma-base de {@code chosen}. Lista vazia se não houver.
     */
    public static Array<WeaponDef> getAliasesOf(WeaponDef chosen) {
        Array<WeaponDef> out = new Array<WeaponDef>();
        if (chosen == null) return out;
        String base = chosen.getBase().name;
        // Searches only the list that matches chosen's kind, since aliases never mix melee and
        // guns. These lists hold level-0 defs only.
        Array<WeaponDef> src = chosen.melee ? getMelee() : loadWeapons();
        for (int i = 0, n = src.size; i < n; i++) {
            WeaponDef a = src.get(i);
            // Matches on baseName, which applyAliases sets to the stats weapon's name.
            if (a.baseName != null && a.baseName.equalsIgnoreCase(base)) out.add(a);
        }
        return out;
    }

    /**
     * Carrega as armas dos mods: cada uma copia a arma-base indicada e aplica os dados do mod.
     * Entradas sem base, sem nome, com id repetido ou com nome já existente são ignoradas.
     */
    private static void loadModWeapons() {
        Set<Integer> usedIds = new HashSet<Integer>();
        // Ids already taken by guns and melee. Accepted mod ids are added too, so a repeated id in
        // a later entry is rejected.
        for (WeaponDef w : weapons) usedIds.add(w.onlineId);
        for (WeaponDef w : meleeWeapons) usedIds.add(w.onlineId);
        for (ModPack mod : ModRegistry.loadMods()) {
            for (ModPack.WeaponEntry entry : mod.weapons) {
                WeaponDef base = null;
                String baseName = normalizeBaseName(entry.baseName);
                // No break: the last match wins, and a melee match overrides a gun match.
                for (WeaponDef w : weapons) if (w.name.equalsIgnoreCase(baseName)) base = w;
                for (WeaponDef w : meleeWeapons) if (w.name.equalsIgnoreCase(baseName)) base = w;
                // findWeapon also sees mod weapons added earlier, so a second entry reusing a name
                // is rejected.
                if (base != null && !entry.displayName.isEmpty() && !usedIds.contains(entry.id) && findWeapon(entry.displayName) == null) {
                    usedIds.add(entry.id);
                    WeaponDef wd = createModWeapon(base, entry, mod);
                    (wd.melee ? meleeWeapons : weapons).add(wd);
                    continue;
                }
                Gdx.app.error("Mods", "arma " + entry.displayName + " (mod " + mod.modName + ") ignorada: base, nome ou id invalido");
            }
        }
    }

    /** Normaliza o nome da arma-base indicado por um mod (sufixo " LAVA" e nomes de Halloween). */
    public static String normalizeBaseName(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        String upper = trimmed.toUpperCase(Locale.ROOT);
        // Strips the five-character suffix from the trimmed text and keeps its case, so Ak47 lava
        // gives Ak47.
        if (upper.endsWith(" LAVA")) return trimmed.substring(0, trimmed.length() - 5);
        // A few fixed names, matched in uppercase, map to other base names; any other name is
        // returned trimmed.
        switch (upper) {
            case "D.EAGLE HALLOWEEN":
                return "DESERT EAGLE HALLOWEEN";
            case "HALLOWEEN KNIFE AR7":
                return "KNIFE AR7 HALLOWEEN";
            case "HALLOWEEN FIRE AXE":
                return "FIRE AXE HALLOWEEN";
            case "HALLOWEEN TOMAHAWK":
                return "TOMAHAWK AXE HALLOWEEN";
            default:
                return trimmed;
        }
    }

    /** Arma ou melee já carregada cujo nome bate (case-insensitive), sem disparar o load; null se nao achar. */
    private static WeaponDef findWeapon(String name) {
        // Reads weapons directly, so it must run only after loadWeapons has created the list.
        for (WeaponDef wd : weapons) if (wd.name.equalsIgnoreCase(name)) return wd;
        for (WeaponDef wd : meleeWeapons) if (wd.name.equalsIgnoreCase(name)) return wd;
        return null;
    }

    /** Resolve um arquivo do mod; se for textura .png, registra-a como alias da textura original. */
    private static String resolveModFile(ModPack mod, String file, String original) {
        // A null path is returned as-is and overwrites the caller's field.
        String path = mod.assetPath(file);
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".png") && original != null) {
            String aliased = SkinFileResolver.resolve(original);
            // Points the new texture at the final original: if original is itself an alias, its
            // target is used, which keeps chains one step long.
            SkinFileResolver.registerOverride(path, aliased != null ? aliased : original);
        }
        return path;
    }

    /** Cria a arma de um mod a partir da arma-base, com os mesmos níveis de upgrade da base. */
    public static WeaponDef createModWeapon(WeaponDef base, ModPack.WeaponEntry entry, ModPack mod) {
        // Starts from the base's level 0 even when a level def is passed in, copying all its
        // fields by shallow clone.
        WeaponDef wd = base.getBase().copy();
        wd.name = entry.displayName;
        wd.onlineId = entry.id;
        wd.skinIndex = 0;
        // Each part is replaced only when the entry names a file; otherwise the base's path stays.
        if (entry.modelPath != null) wd.modelPath = resolveModFile(mod, entry.modelPath, wd.modelPath);
        if (entry.magModelPath != null) wd.magazinePath = resolveModFile(mod, entry.magModelPath, wd.magazinePath);
        if (entry.scopeModelPath != null) wd.scopePath = resolveModFile(mod, entry.scopeModelPath, wd.scopePath);
        if (entry.partModelPath != null) wd.partPath = resolveModFile(mod, entry.partModelPath, wd.partPath);
        wd.coin = entry.coin;
        wd.cash = entry.cash;
        wd.price = PriceList.ofCoinsAndCash(entry.coin, entry.cash);
        wd.shopVisible = entry.shop;
        wd.attachPositions = entry.fpOffset;
        wd.attachOffsets = entry.muzzle;
        // A scale of zero or below means 1.
        wd.modelScale = entry.muzzleScale > 0f ? entry.muzzleScale : 1f;
        // A fresh Color, so the hex applied below does not repaint the base weapon's instance,
        // which the clone shares.
        wd.muzzleColor = new Color(base.muzzleColor);
        if (entry.muzzleColor != null && entry.muzzleColor.matches("[0-9A-Fa-f]{6}")) {
            Color.rgb888ToColor(wd.muzzleColor, Integer.parseInt(entry.muzzleColor, 16));
        }
        WeaponDef template = base.getBase();
        // The mod gets as many levels as the base's level 0 has: five for guns with stats, one
        // otherwise.
        int n = template.skins == null ? 1 : template.skins.length;
        // A single level keeps skins null, matching loaded weapons that have no levels.
        wd.skins = n > 1 ? new WeaponDef[n] : null;
        for (int lv = 0; lv < n; lv++) {
            // Level 0 is the mod def itself. Higher levels copy it after the mod fields above have
            // been set.
            WeaponDef s = lv == 0 ? wd : wd.copy();
            if (lv > 0) {
                // Upgrades derive from the mod's level-0 stats, not from the base's levels.
                applyUpgrade(wd, s, lv);
                // These reassignments keep every level on the mod's name, paths, price, shop
                // flags, attach data, scale and muzzle color.
                s.name = wd.name;
                s.skinIndex = lv;
                s.onlineId = packId(wd.onlineId, lv);
                s.modelPath = wd.modelPath;
                s.magazinePath = wd.magazinePath;
                s.scopePath = wd.scopePath;
                s.partPath = wd.partPath;
                s.price = wd.price;
                s.coin = wd.coin;
                s.cash = wd.cash;
                s.shopVisible = wd.shopVisible;
                s.attachPositions = wd.attachPositions;
                s.attachOffsets = wd.attachOffsets;
                s.modelScale = wd.modelScale;
                s.muzzleColor = wd.muzzleColor;
            }
            // stats definidos pelo mod para este nível
            if (lv < entry.levels.size) {
                for (ObjectMap.Entry<String, Float> e : entry.levels.get(lv)) {
                    StatKey stat = StatKey.byKey(e.key);
                    if (stat != null) stat.set(s, e.value);
                }
            }
            if (wd.skins != null) {
                wd.skins[lv] = s;
                // Each level points at the shared array, matching the invariant for loaded
                // weapons.
                s.skins = wd.skins;
            }
        }
        return wd;
    }

    /** Descarta os caches e recarrega as armas. */
    public static synchronized void reload() {
        // All caches are dropped before loading so lookups rebuild from the new lists. loadWeapons
        // also reapplies the current aliases.
        weapons = null;
        meleeWeapons.clear();
        byIdCache = null;
        byOnlineIdMelee = null;
        aiWeapons = null;
        loadWeapons();
    }

    /** Aplica os stats de uma linha do WeaponStats.xml; colunas ausentes mantêm o valor atual. */
    private static void applyStats(WeaponDef wd, SpreadsheetReader ws, String[] r) {
        // Every getter gets the current value as its default, so a missing column keeps the field
        // default. Int fields truncate, e.g. 600.9 becomes 600.
        wd.damage = ws.getFloatCell(r, "Damage", wd.damage);
        wd.armor = ws.getFloatCell(r, "Armor", wd.armor);
        wd.armorHead = ws.getFloatCell(r, "ArmorHead", wd.armorHead);
        wd.bulletPerMin = (int) ws.getFloatCell(r, "BulletPerMin", wd.bulletPerMin);
        wd.numBullets = (int) ws.getFloatCell(r, "NumBullets", wd.numBullets);
        wd.totalBullets = (int) ws.getFloatCell(r, "TotalBullets", wd.totalBullets);
        // At least one shot per click, even when the cell is 0 or negative.
        wd.bulletPerShoot = Math.max(1, (int) ws.getFloatCell(r, "BulletPerShoot", wd.bulletPerShoot));
        wd.rangeNear = ws.getFloatCell(r, "RangeNear (Meter)", wd.rangeNear);
        wd.rangeFar = ws.getFloatCell(r, "RangeFar (Meter)", wd.rangeFar);
        wd.damageRangeScale = ws.getFloatCell(r, "Damage Range Scale", wd.damageRangeScale);
        wd.maxVibrateAngle = ws.getFloatCell(r, "MaxVibrateAngle (DEG)", wd.maxVibrateAngle);
        wd.focusMin = ws.getFloatCell(r, "FocusMin(%)", wd.focusMin);
        wd.focusMax = ws.getFloatCell(r, "FocusMax(%)", wd.focusMax);
        wd.moveFocusMin = ws.getFloatCell(r, "MoveFocusMin(%)", wd.moveFocusMin);
        wd.moveFocusMax = ws.getFloatCell(r, "MoveFocusMax(%)", wd.moveFocusMax);
        wd.focusIncrease = ws.getFloatCell(r, "Focus+", wd.focusIncrease);
        wd.focusDecrease = ws.getFloatCell(r, "Focus-", wd.focusDecrease);
        wd.focusRestore = ws.getFloatCell(r, "Focus-Restore", wd.focusRestore);
        wd.bulletSpeed = ws.getFloatCell(r, "BulletSpeed", wd.bulletSpeed);
        wd.aimShakeRatio = ws.getFloatCell(r, "AimShakeRatio", wd.aimShakeRatio);
    }

    private WeaponDef copy() {
        try {
            return (WeaponDef) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; wrapping it spares callers a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Caches por id: armas (Gun/Pistol, incluindo as de mods) e melee.
     */
    private static volatile IntMap<WeaponDef> byIdCache;
    /**
     * Written before byIdCache in buildIdCaches. Because byIdCache is volatile, a reader that sees
     * it non-null also sees this map.
     */
    private static volatile IntMap<WeaponDef> byOnlineIdMelee;

    private static void loadMeleeWeapons(SpreadsheetReader wc, SpreadsheetReader wa, ObjectMap<String, String[]> an) {
        meleeWeapons.clear();
        for (String[] r : wc.rows) {
            if (!"Melee".equals(wc.getCell(r, "Type"))) continue;
            String res = wc.getCell(r, "Resource");
            // Rows without a model, or whose Resource contains /Character/ or BOSS_WEAPON, are
            // left out of the melee list.
            if (res.isEmpty() || res.contains("/Character/") || res.contains("BOSS_WEAPON")) continue;
            WeaponDef h = new WeaponDef();
            h.melee = true;
            // Ids follow list order, so the third accepted row gets 10002. Skipped rows do not
            // consume ids.
            h.onlineId = MELEE_ID_BASE + meleeWeapons.size;
            h.name = wc.getCell(r, "Name");
            h.category = "Melee";
            h.modelPath = AssetPaths.normalizePath(res);
            h.damage = wc.getFloatCell(r, "DAMAGE 1", 35f);   // dano do ataque 1
            h.damage2 = wc.getFloatCell(r, "DAMAGE 2", 80f);   // dano do ataque 2
            h.moveSpeed = wc.getFloatCell(r, "MOVE SPEED", 0f);
            h.ragdollForceRatio = wc.getFloatCell(r, "RAGDOLL FORCE RATIO", 1f);
            applyShop(h, wc, r);
            // No ammo; a rate of 120 gives a 0.5 s interval in getFireInterval.
            h.numBullets = 0;
            h.totalBullets = 0;
            h.bulletPerMin = 120;
            String[] a = an.get(h.name);
            // An empty or missing WeaponAnim hint falls back to Knife.
            h.animationHint = (a == null || wa.getCell(a, "AnimationHint").isEmpty()) ? "Knife" : wa.getCell(a, "AnimationHint");
            meleeWeapons.add(h);
        }
    }

    /** Aplica os campos de loja (coin/cash/preço/visibilidade) do WeaponConfig a uma def. */
    private static void applyShop(WeaponDef wd, SpreadsheetReader wc, String[] r) {
        wd.coin = (int) wc.getFloatCell(r, "COIN", 0);
        wd.cash = (int) wc.getFloatCell(r, "CASH", 0);
        // COIN and CASH are truncated to int before the price is built.
        wd.price = PriceList.ofCoinsAndCash(wd.coin, wd.cash);
        wd.shopVisible = "true".equalsIgnoreCase(wc.getCell(r, "ShopVisible"));
    }

    private static WeaponDef grenadeCache;
    /** Id fixo da granada (acima dos ids melee). */
    public static final int GRENADE_ID = 20000;

    public static final int DEFAULT_ID = 1;

    /** Granada do WeaponConfig, com o Resource do Part filho como modelo da peça. */
    public static WeaponDef getGrenade() {
        // The result is cached once a Grenade row is found. With no such row, the sheet is parsed
        // again on every call and null is returned.
        if (grenadeCache != null) return grenadeCache;
        SpreadsheetReader wc = SpreadsheetReader.parse3(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));
        for (String[] g : wc.rows) {
            if (!"Grenade".equals(wc.getCell(g, "Type"))) continue;
            WeaponDef wd = new WeaponDef();
            wd.grenade = true;
            wd.onlineId = GRENADE_ID;
            wd.name = wc.getCell(g, "Name");
            wd.category = "Grenade";
            String res = wc.getCell(g, "Resource");
            wd.modelPath = res.isEmpty() ? null : AssetPaths.normalizePath(res);
            wd.damage = wc.getFloatCell(g, "DAMAGE 1", 100);                 // dano direto
            // The column is divided by 100, so the default 1000 gives a rangeFar of 10.
            wd.rangeFar = wc.getFloatCell(g, "EX DAMAGE RANGE", 1000) / 100f; // raio da explosão
            wd.moveSpeed = wc.getFloatCell(g, "MOVE SPEED", 0f);
            wd.ragdollForceRatio = wc.getFloatCell(g, "RAGDOLL FORCE RATIO", 1f);
            wd.animationHint = "Grenade";
            // One round in hand, no reserve, and one throw per second via getFireInterval.
            wd.numBullets = 1; wd.totalBullets = 0; wd.bulletPerMin = 60;
            // Part da granada: linha Part cujo ParentID é o OnlineID da granada
            String oid = wc.getCell(g, "OnlineID");
            // No break: the last matching Part row with a Resource wins.
            for (String[] p : wc.rows)
                if ("Part".equals(wc.getCell(p, "Type")) && oid.equals(wc.getCell(p, "ParentID"))
                        && !wc.getCell(p, "Resource").isEmpty())
                    wd.partPath = AssetPaths.normalizePath(wc.getCell(p, "Resource"));
            applyShop(wd, wc, g);   // CASH/COIN do WeaponConfig
            grenadeCache = wd;
            break;
        }
        return grenadeCache;
    }

    /** Bomba C4 do WeaponConfig (Type Bomb); fora da loja. */
    private static WeaponDef bombCache;
    public static final int BOMB_ID = 20001;

    /**
     * Same pattern as getGrenade, but only the model, ragdoll ratio and fixed flags are set; stats
     * keep the field defaults.
     */
    public static synchronized WeaponDef getBomb() {
        if (bombCache != null) return bombCache;
        SpreadsheetReader wc = SpreadsheetReader.parse3(Gdx.files.internal("gwm/Config/WeaponConfig.xml"));
        for (String[] b : wc.rows) {
            if (!"Bomb".equals(wc.getCell(b, "Type"))) continue;
            WeaponDef wd = new WeaponDef();
            wd.bomb = true;
            wd.onlineId = BOMB_ID;
            wd.name = wc.getCell(b, "Name");
            wd.category = "Bomb";
            String res = wc.getCell(b, "Resource");
            wd.modelPath = res.isEmpty() ? null : AssetPaths.normalizePath(res);
            wd.ragdollForceRatio = wc.getFloatCell(b, "RAGDOLL FORCE RATIO", 1f);
            wd.shopVisible = false; // não comprável
            wd.animationHint = "C4";
            bombCache = wd;
            break;
        }
        return bombCache;
    }

    /** Armas melee (garante que as armas foram carregadas). */
    public static Array<WeaponDef> getMelee() {
        loadWeapons(); // garante carregada
        return meleeWeapons;
    }

    /** Arma, melee ou granada pelo nome; retorna a primeira arma se nao achar. */
    public static WeaponDef getByNameOrDefault(String name) {
        Array<WeaponDef> list = loadWeapons();
        for (int i = 0, n = list.size; i < n; i++) {
            WeaponDef w = list.get(i);
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        Array<WeaponDef> mstr = getMelee();
        for (int i = 0, n = mstr.size; i < n; i++) {
            WeaponDef w = mstr.get(i);
            if (w.name.equalsIgnoreCase(name)) return w;
        }
        if (getGrenade() != null && getGrenade().name.equalsIgnoreCase(name)) return getGrenade();
        // Falls back to the first gun. libGDX Array.first throws when the list is empty.
        return loadWeapons().first();
    }

    /**
     * Lista de armas do bot por dificuldade, lida de
     * ({@code gwm/Config/AIWeaponConfig.xml} — seções {@code <Easy>}/{@code <Medium>}/{@code <Hard>}).
     * Melee e granada ficam de fora. Dificuldade limitada a 0..2. Cacheado.
     */
    @SuppressWarnings("unchecked")
    public static synchronized Array<WeaponDef> getAIWeapons(int dificuldade) {
        if (aiWeapons == null) {
            // Three lists, Easy, Medium and Hard, indexed 0 to 2; built once and cleared by
            // reload.
            aiWeapons = new Array[] { new Array<WeaponDef>(), new Array<WeaponDef>(), new Array<WeaponDef>() };
            FileHandle f = Gdx.files.internal("gwm/Config/AIWeaponConfig.xml");
            // A missing file leaves all three lists empty.
            if (f.exists()) {
                XmlReader.Element root = new XmlReader().parse(f);
                String[] secoes = { "Easy", "Medium", "Hard" };
                for (int s = 0; s < secoes.length; s++) {
                    XmlReader.Element sec = root.getChildByName(secoes[s]);
                    if (sec == null) continue; // seção ausente → nivel vazio
                    for (XmlReader.Element w : sec.getChildrenByName("Weapon")) {
                        // Unknown names are skipped. findByName can return melee or grenade defs,
                        // and those are filtered out.
                        WeaponDef wd = findByName(w.getAttribute("name", ""));
                        if (wd != null && !wd.melee && !wd.grenade) aiWeapons[s].add(wd);
                    }
                }
            }
        }
        // Clamped, so -1 gives Easy and 5 gives Hard.
        return aiWeapons[Math.max(0, Math.min(2, dificuldade))];
    }
    private static Array<WeaponDef>[] aiWeapons;

    /** Arma, melee ou granada cujo nome bate (case-insensitive); null se nao achar. */
    public static WeaponDef findByName(String name) {
        if (name == null) return null;
        // Search order is guns, then melee, then grenade, and the first match wins. The bomb is
        // not searched.
        for (WeaponDef wd : loadWeapons()) if (wd.name.equalsIgnoreCase(name)) return wd;
        for (WeaponDef wd : getMelee()) if (wd.name.equalsIgnoreCase(name)) return wd;
        if (getGrenade() != null && getGrenade().name.equalsIgnoreCase(name)) return getGrenade();
        return null;
    }

    /** Melee cujo nome bate, senao a primeira KNIFE, senao a primeira melee. */
    public static WeaponDef getKnifeByName(String modelD2O) {
        for (WeaponDef w : getMelee()) if (w.name.equalsIgnoreCase(modelD2O)) return w;
        // The KNIFE prefix check is case-sensitive.
        for (WeaponDef w : getMelee()) if (w.name.startsWith("KNIFE")) return w;
        // Throws through Array.first when there are no melee weapons.
        return getMelee().first();
    }

    /**
     * Resolve o onlineId (com o nível nos 16 bits altos): armas pelo id base + nível, depois melee,
     * granada e bomba; senão a primeira arma.
     */
    public static WeaponDef getByOnlineId(int onlineId) {
        // The low 16 bits pick the weapon; the high bits pick the level, for guns only.
        int base = baseIdOf(onlineId);
        IntMap<WeaponDef> byId = byIdCache;
        // Fast path without the lock reads the volatile cache; buildIdCaches rechecks it under the
        // lock.
        if (byId == null) byId = buildIdCaches();
        WeaponDef wd = byId.get(base);
        // getSkin clamps the level, so an out-of-range level yields the top level.
        if (wd != null) return wd.getSkin(levelOf(onlineId));
        // Melee ids ignore the level bits.
        IntMap<WeaponDef> melee = byOnlineIdMelee;
        if (melee == null) {
            synchronized (WeaponDef.class) {
                buildIdCaches();
                melee = byOnlineIdMelee;
            }
        }
        WeaponDef m = melee.get(base);
        if (m != null) return m;
        if (base == GRENADE_ID && getGrenade() != null) return getGrenade();
        if (base == BOMB_ID && getBomb() != null) return getBomb();
        return loadWeapons().first(); // fallback: id desconhecido
    }

    private static synchronized IntMap<WeaponDef> buildIdCaches() {
        // Rechecked under the lock so that concurrent first calls build the maps only once.
        if (byIdCache != null) return byIdCache;
        IntMap<WeaponDef> byId = new IntMap<WeaponDef>();
        IntMap<WeaponDef> byOnlineId = new IntMap<WeaponDef>();
        Array<WeaponDef> list = loadWeapons();
        for (int i = 0, n = list.size; i < n; i++) {
            // The first def wins on a duplicate id. Level defs are not in the list and are reached
            // only through getSkin.
            if (!byId.containsKey(list.get(i).onlineId))
                byId.put(list.get(i).onlineId, list.get(i));
        }
        Array<WeaponDef> mstr = getMelee();
        for (int i = 0, n = mstr.size; i < n; i++) {
            if (!byOnlineId.containsKey(mstr.get(i).onlineId))
                byOnlineId.put(mstr.get(i).onlineId, mstr.get(i));
        }
        byOnlineIdMelee = byOnlineId;
        // Published last, after the melee map, so readers of the volatile field see both maps
        // complete.
        byIdCache = byId;
        return byId;
    }
}
