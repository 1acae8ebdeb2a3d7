/*
 * Starts a headless application whose internal file lookups read from assets/ under the project
 * root, so the test must run from that root. It then loads the shipped game data through the
 * game's own loaders: the default loadout and character, the level with spawns, bomb zones,
 * collider, meshes and nav mesh, the UI layout and texts, and the sound bank. UI names, text keys
 * and sound names are gathered by regex from string literals under src/main/java. A matching
 * literal added to game code therefore makes this test demand the matching shipped entry.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.HeadlessFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads the game data shipped under assets/gwm through the game's own loaders and checks what
 * the start, the menus and a match need from it.
 */
class ShippedDataTest {

    /** UI.xml groups the screens look up by "Group/Element" name. */
    private static final Pattern UI_NAME = Pattern.compile("\"((?:AddFriend|BaseMenu|Clan|ConsumerInfo|CreateMatch|"
        + "CreateMatchConfig|FinishedMatch|Friend|FriendChat|HistoryScore|InGameUI|InputChat|Inventory|LayoutCustomize|"
        + "Leaderboard|LevelUp|LoadingUI|LobbyRoom|Login|MainMenu|MatchResultUI|MessageBox|OpenPackage|Option|Password|"
        + "Quest|ScoreUI|Shop|ShopCharacter|ShopConsumer|ShopVIP|ShopWeapon|ShopWeaponEquip|ShopWeaponInfo|"
        + "ShopWeaponUpgradeInfo|ShowItemEffect|SpinReward|UpgradeStar|Userinfo|WaitServices)/\\w+)\"");

    @BeforeAll
    static void startHeadless() {
        new HeadlessApplication(new ApplicationAdapter() {}, new HeadlessApplicationConfiguration());
        // The game runs with assets/ as its working directory; the test runs from the project root.
        Files files = new HeadlessFiles();
        // A hand-written Files rather than a proxy: getFileHandle with an Internal type is routed
        // to internal(), so both entry points get the assets/ prefix.
        Gdx.files = new Files() {
            public FileHandle getFileHandle(String path, FileType type) {
                return type == FileType.Internal ? internal(path) : files.getFileHandle(path, type);
            }
            public FileHandle classpath(String path) { return files.classpath(path); }
            // Internal paths become local paths under assets/; every other method forwards to the
            // headless backend unchanged.
            public FileHandle internal(String path) { return files.local("assets/" + path); }
            public FileHandle external(String path) { return files.external(path); }
            public FileHandle absolute(String path) { return files.absolute(path); }
            public FileHandle local(String path) { return files.local(path); }
            public String getExternalStoragePath() { return files.getExternalStoragePath(); }
            public boolean isExternalStorageAvailable() { return files.isExternalStorageAvailable(); }
            public String getLocalStoragePath() { return files.getLocalStoragePath(); }
            public boolean isLocalStorageAvailable() { return files.isLocalStorageAvailable(); }
        };
    }

    /** String literals of the main sources matching the pattern (group 1). */
    private static Set<String> sourceLiterals(Pattern pattern) throws IOException {
        Set<String> found = new TreeSet<>();
        // Walks src/main/java recursively, relative to the working directory; try-with-resources
        // closes the stream.
        try (Stream<Path> paths = java.nio.file.Files.walk(Paths.get("src/main/java"))) {
            // Casting the method reference to Iterable allows a for-each loop, where readAllBytes
            // may throw IOException, which a stream lambda could not throw.
            for (Path p : (Iterable<Path>) paths.filter(x -> x.toString().endsWith(".java"))::iterator) {
                // Each file is read whole as UTF-8; the TreeSet drops duplicates and keeps the
                // names sorted, so runs check them in the same order.
                Matcher m = pattern.matcher(new String(java.nio.file.Files.readAllBytes(p), "UTF-8"));
                while (m.find()) found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    void startGateAndDefaultLoadout() {
        // Fails when the level map file that the start depends on is missing from assets.
        assertTrue(AssetPaths.levelMapExists());
        // Each name in the first bag must resolve to a weapon; a null model path is accepted, but
        // a path that is set must exist.
        for (String name : GameState.bags[0]) {
            WeaponDef weapon = WeaponDef.findByName(name);
            assertNotNull(weapon, name);
            assertTrue(weapon.modelPath == null || Gdx.files.internal(weapon.modelPath).exists(), weapon.modelPath);
        }
        assertTrue(WeaponDef.getMelee().notEmpty());
        assertNotNull(WeaponDef.getGrenade());
        assertNotNull(WeaponDef.getBomb());
        // Bots need at least one weapon for argument 1.
        assertTrue(WeaponDef.getAIWeapons(1).notEmpty());

        CharacterDef character = CharacterDef.getById(GameState.character);
        assertNotNull(character);
        assertTrue(Gdx.files.internal(character.thirdPersonModel).exists());
        assertTrue(Gdx.files.internal(character.firstPersonModel).exists());
        // The first-person model must also parse as skeleton data, not merely exist.
        assertNotNull(SkeletonData.load(character.firstPersonModel));
        // WeaponView reads the first-person animation set unconditionally.
        assertNotNull(AnimationSet.load(character.firstPersonAnim));
        // At least one loaded character must be female.
        boolean female = false;
        for (CharacterDef c : CharacterDef.loadCharacters()) female |= c.female;
        assertTrue(female);
    }

    @Test
    void levelHasBothTeamsBombZonesAndNavmesh() {
        // The LevelInfo found for GameState.mapName must carry that same id and support bomb mode.
        LevelInfo info = LevelInfo.getLevel(GameState.mapName);
        assertEquals(GameState.mapName, info.levelId);
        assertTrue(info.hasBombMode());

        Level level = Level.load(info.levelId);
        // Both team spawn lists must be non-empty, and each spawn must carry the team it is listed
        // under.
        for (int team : new int[] {Level.SPAWN_TEAM_1, Level.SPAWN_TEAM_2}) {
            Array<Level.SpawnPoint> spawns = level.getSpawns(team);
            assertTrue(spawns.notEmpty());
            for (Level.SpawnPoint spawn : spawns) assertEquals(team, spawn.teamId);
        }
        assertNotNull(level.zoneA);
        assertNotNull(level.zoneB);
        assertTrue(level.bombZones.notEmpty());
        assertNotNull(level.colliderFile);
        assertTrue(Gdx.files.internal(level.colliderFile).exists());
        for (String mesh : level.meshFiles) assertTrue(Gdx.files.internal(mesh).exists(), mesh);

        // The nav file is looked up by level.name, not levelId, loaded as a mesh, and must yield
        // at least one polygon.
        String nav = BotWorldCache.findNavFile(level.name);
        assertNotNull(nav);
        assertTrue(new NavMeshWrapper(GlbMesh.loadMesh(Gdx.files.internal(nav))).polyCount > 0);
    }

    @Test
    void everyUiElementAndTextTheCodeUsesIsShipped() throws IOException {
        UiLayoutLoader layout = new UiLayoutLoader(Gdx.files.internal("gwm/Config/UI.xml"));
        // Every "Group/Element" literal in the sources must name an element of UI.xml.
        for (String name : sourceLiterals(UI_NAME)) assertTrue(layout.hasElement(name), name);
        // Children that the screens read without a null check.
        assertNotNull(new Widget(layout.getElement("MessageBox/Popup")).findChild("Message"));
        assertNotNull(new Widget(layout.getElement("WaitServices/Popup")).findChild("WaitIcon"));
        assertNotNull(new Widget(layout.getElement("LoadingUI/Background")).findChild("BG"));
        assertNotNull(new Widget(layout.getElement("InGameUI/HPBar")).findChild("Slider"));

        // Keys must end in a letter or digit, so a literal such as "TXT_ITEM_" that serves as a
        // prefix is not collected.
        Set<String> keys = sourceLiterals(Pattern.compile("\"(TXT_[A-Z0-9_]*[A-Z0-9])\""));
        for (String language : new String[] {Texts.LANG_EN, Texts.LANG_PT}) {
            Texts.setLanguage(language);
            // A translation that returns the key itself counts as missing; every key is checked in
            // both languages.
            for (String key : keys) assertNotEquals(key, Texts.translate(key), key);
        }
        // The loop leaves Portuguese selected, so this checks that a Portuguese text differs from
        // the English one for the same key.
        assertFalse(Texts.translate("TXT_CANCEL").equals(Texts.translateEnglish("TXT_CANCEL")));
    }

    @Test
    void everySoundTheCodePlaysIsNamed() throws IOException {
        SoundBank bank = new SoundBank();
        // Names start with sfx_ or mus_ and end in a letter or digit; the lookahead skips a
        // literal followed by +, such as "sfx_gun" + suffix, whose full name is built at run time.
        for (String name : sourceLiterals(Pattern.compile("\"((?:sfx|mus)_[a-z0-9_]*[a-z0-9])\"(?!\\s*\\+)"))) {
            assertTrue(bank.hasSound(name), name);
        }
        // The footstep name comes from FootstepSound rather than from a literal, so the scan does
        // not cover it and it is checked here on its own.
        assertTrue(bank.hasSound(FootstepSound.getSoundName()));
    }
}
