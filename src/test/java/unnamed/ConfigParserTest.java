/*
 * Parses a named block containing a nested block and checks the root name, the typed getters,
 * child lookup and a value found inside a child.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.utils.Array;

import org.junit.jupiter.api.Test;

class ConfigParserTest {
    @Test
    void parsesNestedBlocksAndValues() {
        Array<ConfigParser.ConfigNode> roots = ConfigParser.parse(
            "weapon\n{\n  speed: 5|x;\n  name: ak;\n  inner\n  {\n    damage: 3.9;\n  }\n}\n");

        assertEquals(1, roots.size);
        ConfigParser.ConfigNode weapon = roots.first();
        assertEquals("weapon", weapon.name);
        // The 5f result shows that the text from '|' onward is not part of the number.
        assertEquals(5f, weapon.getFloat("speed", 0f));
        assertEquals("ak", weapon.getString("name", null));
        assertEquals(3, weapon.getChild("inner").getInt("damage", 0));
        // findValue reaches the damage entry inside the inner child and returns the raw string,
        // while getInt on the same entry gave 3.
        assertEquals("3.9", weapon.findValue("damage"));
    }
}
