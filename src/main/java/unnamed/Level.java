/*
 * Builds one map's data. load reads the map's layout file, looks up each block's "Game object" in
 * a template table that is parsed once and shared, and hands the object to addObject. addObject
 * puts it in exactly one category, tested in a fixed order where the first match returns, so an
 * object with a spawn component is never also read as a mesh. After loading, callers read the
 * public fields, may drop TeamBomb-only meshes with removeMeshes, and query spawns by team with
 * getSpawns.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import unnamed.ConfigParser.ConfigNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Level {

    public static final String[] MAP_NAMES = {
        "Map01",
        "Map02",
        "Map03",
        "Map04",
        "Map05",
        "Map06",
        "Map07",
        "Map08",
        "Map09",
        "Map10",
        "Map11",
    };

    /**
     * isPlayableMap checks this list before MAP_NAMES, so a name here is rejected even though
     * MAP_NAMES also lists it.
     */
    public static final String[] DISABLED_MAPS = {
        "Map09",
    };

    public final String name;

    public final Array<String> meshFiles = new Array<>();
    /**
     * Keyed by normalized mesh path, so a path added twice keeps one entry: the material of the
     * later template.
     */
    public final ObjectMap<String, String> materialByMesh = new ObjectMap<>();

    /**
     * Set from templates whose name ends in "_Col"; if several match, the last one in the layout
     * wins.
     */
    public String colliderFile;
    /**
     * Holds each template's collisionData by mesh path, only for meshes whose material type is not
     * AlphaTest, Water or WaterSpec.
     */
    public final ObjectMap<String, Integer> collisionByMesh = new ObjectMap<>();

    public static final int SPAWN_ANY = 0;
    public static final int SPAWN_TEAM_1 = 1; 
    public static final int SPAWN_TEAM_2 = 2;

    public static class SpawnPoint {
        public final int teamId;
        public final Vector3 position;
        public final float rotationY;

        SpawnPoint(int teamId, Vector3 position, float rotationY) {
            this.teamId = teamId;
            this.position = position;
            this.rotationY = rotationY;
        }
    }

    public final Array<SpawnPoint> spawns = new Array<>();

    public final Array<Vector3> bombZones = new Array<>();
    public Vector3 zoneA;
    public Vector3 zoneB;
    /**
     * Normalized paths of visible meshes whose template has Game Match Visible mode TeamBomb; they
     * stay in meshFiles until removeMeshes runs.
     */
    public final Array<String> teamBombMeshes = new Array<>();

    public String skyTexture;
    public Vector3 sunPosition;

    private Level(String name) {
        this.name = name;
    }

    public static Level load(String mapName) {
        Level level = new Level(mapName);

        ObjectMap<String, ConfigNode> templates = loadTemplates();

        // Blocks without a "Game object" child, or whose objectTemplate is not in the table, are
        // skipped without error.
        String layoutText = Gdx.files.internal("gwm/Level/" + mapName + ".lv").readString("UTF-8");
        for (ConfigNode blockNode : ConfigParser.parse(layoutText)) {
            ConfigNode gameObject = blockNode.getChild("Game object");
            if (gameObject == null) {
                continue;
            }

            String templateName = gameObject.getString("objectTemplate", "");
            ConfigNode template = templates.get(templateName);
            if (template == null) {
                continue;
            }

            level.addObject(gameObject, templateName, template, templates);
        }

        return level;
    }

    /**
     * Objects whose mode is PvE are dropped before the mesh checks. An object with neither
     * meshFile nor groupFile adds nothing.
     */
    private void addObject(ConfigNode gameObject,
            String templateName,
            ConfigNode template,
            ObjectMap<String, ConfigNode> templates) {
        
        ConfigNode spawn = template.getChild("Spawn point component");
        if (spawn != null) {
            // The team comes from teamID1 and defaults to 0, which is SPAWN_ANY.
            spawns.add(new SpawnPoint(
                spawn.getInt("teamID1", 0),
                readPosition(gameObject),
                mirrorAngle(gameObject.getFloat("rotationY", 0f))));
            return;
        }

        if (template.getChild("Bomb Zone Component") != null || templateName.equals("BombZone")) {
            bombZones.add(readPosition(gameObject));
            return;
        }

        if (templateName.equals("ZoneA") || templateName.equals("ZoneB")) {
            if (templateName.equals("ZoneA")) {
                zoneA = readPosition(gameObject);
            } else {
                zoneB = readPosition(gameObject);
            }
            return;
        }

        ConfigNode sky = template.getChild("Sky Dome Component");
        if (sky != null) {
            String texture = sky.getString("skyTexture", "");
            if (!texture.isEmpty()) {
                skyTexture = texture;
            }
            return;
        }

        if (template.getChild("Sun Moon Component") != null) {
            sunPosition = readPosition(gameObject);
            return;
        }

        ConfigNode gameMode = template.getChild("Game Match Visible");
        if (gameMode != null && gameMode.getString("mode", "").equals("PvE")) {
            return;
        }
        boolean teamBombZone = gameMode != null && gameMode.getString("mode", "").equals("TeamBomb");

        String meshFile = template.findValue("meshFile");
        if (meshFile != null && !meshFile.isEmpty()) {
            // A _Col template only sets the collider and never enters meshFiles. Other meshes are
            // added only when visible is missing or exactly "true", so "false" or "TRUE" hides
            // them.
            if (templateName.endsWith("_Col")) {
                colliderFile = AssetPaths.normalizePath(meshFile);
            } else if (gameObject.getString("visible", "true").equals("true")) {
                addMesh(meshFile, template);
                if (teamBombZone) {
                    teamBombMeshes.add(AssetPaths.normalizePath(meshFile));
                }
            }
            return;
        }

        String groupFile = template.findValue("groupFile");
        if (groupFile != null && !groupFile.isEmpty()) {
            // Each <Object template="..."> in the group file names a template, and unknown ones or
            // ones without a meshFile are skipped. Members go through addMesh only, so the
            // visibility, _Col and TeamBomb checks above do not apply to them.
            String group = AssetPaths.getFileHandle(groupFile).readString("UTF-8");
            Matcher m = OBJECT_TEMPLATE_PATTERN.matcher(group);
            while (m.find()) {
                ConfigNode sub = templates.get(m.group(1));
                String subMesh = sub == null ? null : sub.findValue("meshFile");
                if (subMesh != null && !subMesh.isEmpty()) {
                    addMesh(subMesh, sub);
                }
            }
        }
    }

    private void addMesh(String meshFile, ConfigNode template) {
        String path = AssetPaths.normalizePath(meshFile);
        meshFiles.add(path);

        ConfigNode override = template.getChild("Material Override Component");
        String material = override == null ? null : override.getString("material", "");
        if (material != null && !material.isEmpty()) {
            materialByMesh.put(path, material);
        }

        ConfigNode collision = template.getChild("Object Collision Component");
        if (collision != null) {
            // readMaterial returns "" when there is no material, so such meshes still get a
            // collision entry.
            String type = readMaterial(material);
            if (!type.equals("AlphaTest") && !type.equals("Water") && !type.equals("WaterSpec")) {
                collisionByMesh.put(path, collision.getInt("collisionData", 0));
            }
        }
    }

    /**
     * Returns the word in the first Material="..." attribute of the material file. It returns ""
     * when the name is empty, when the file is missing or when no attribute matches.
     */
    private static String readMaterial(String material) {
        if (material == null || material.isEmpty()) {
            return "";
        }

        FileHandle file = AssetPaths.getFileHandle(material);
        if (file == null || !file.exists()) {
            return "";
        }

        String text = file.readString("UTF-8");
        Matcher matcher = MATERIAL_PATTERN.matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Negates X and scales all three axes by 0.01, with missing fields read as 0. For example,
     * positionX 250, positionY 100, positionZ -300 gives (-2.5, 1, -3).
     */
    public static Vector3 readPosition(ConfigNode gameObject) {
        return new Vector3(
            -gameObject.getFloat("positionX", 0f),
            gameObject.getFloat("positionY", 0f),
            gameObject.getFloat("positionZ", 0f)).scl(0.01f);
    }

    /**
     * Applied to spawn rotations read together with the negated X of readPosition; 30 becomes 150
     * and 0 becomes 180.
     */
    public static float mirrorAngle(float angle) {
        return 180f - angle;
    }

    private static final Pattern OBJECT_TEMPLATE_PATTERN = Pattern.compile(
        "<Object\\s+template=\"([^\"]+)\"");
    private static final Pattern MATERIAL_PATTERN = Pattern.compile("Material=\"(\\w+)\"");

    private static ObjectMap<String, ConfigNode> templates;

    /**
     * Synchronized so that concurrent first calls build a single table; a template name that
     * repeats keeps the later node.
     */
    private static synchronized ObjectMap<String, ConfigNode> loadTemplates() {
        if (templates == null) {
            templates = new ObjectMap<>();
            String text = Gdx.files.internal("gwm/ObjectConfig/ObjectTemplate.css").readString("UTF-8");
            for (ConfigNode template : ConfigParser.parse(text)) {
                templates.put(template.name, template);
            }
        }
        return templates;
    }

    /**
     * Falls back in three steps: spawns of the requested team, else spawns marked SPAWN_ANY, else
     * every spawn. With spawns for teams 1, 1 and 0, asking for team 2 returns the one team-0
     * spawn. SPAWN_ANY and the last fallback return the level's own array, so changing the result
     * changes the level.
     */
    public Array<SpawnPoint> getSpawns(int teamId) {
        if (teamId == SPAWN_ANY) {
            return spawns;
        }

        Array<SpawnPoint> selected = new Array<>();
        for (SpawnPoint spawn : spawns) {
            if (spawn.teamId == teamId) {
                selected.add(spawn);
            }
        }
        if (selected.isEmpty()) {
            for (SpawnPoint spawn : spawns) {
                if (spawn.teamId == SPAWN_ANY) {
                    selected.add(spawn);
                }
            }
        }
        return selected.isEmpty() ? spawns : selected;
    }

    /**
     * Removes meshes that only exist for TeamBomb visuals.
     */
    public void removeMeshes() {
        // Paths leave both maps by key, and each listed path removes one equal entry from
        // meshFiles.
        for (String path : teamBombMeshes) {
            meshFiles.removeValue(path, false);
            materialByMesh.remove(path);
            collisionByMesh.remove(path);
        }
    }

    public static boolean isPlayableMap(String mapName) {
        if (mapName == null) {
            return false;
        }
        for (String disabled : DISABLED_MAPS) {
            if (disabled.equals(mapName)) {
                return false;
            }
        }
        for (String map : MAP_NAMES) {
            if (map.equals(mapName)) {
                return true;
            }
        }
        return false;
    }
}
