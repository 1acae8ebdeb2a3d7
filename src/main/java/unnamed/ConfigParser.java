/*
 * Reads a line-based text format of named blocks into a tree of ConfigNode objects. parse keeps a
 * stack of open blocks: a bare line is remembered as the name for the next "{", "key: value;"
 * lines land in the innermost open block, and "}" closes it. Nodes offer typed lookups with
 * defaults and a depth-first search through their children.
 */
package unnamed;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public class ConfigParser {

    public static class ConfigNode {
        public final String name;
        public final ObjectMap<String, String> values = new ObjectMap<>();
        public final Array<ConfigNode> children = new Array<>();

        ConfigNode(String name) { this.name = name; }

        public String getString(String key, String def) {
            return values.get(key, def);
        }

        public float getFloat(String key, float def) {
            String v = values.get(key);
            if (v == null || v.isEmpty()) return def;
            try { return Float.parseFloat(v); } catch (NumberFormatException e) { return def; }
        }

        public int getInt(String key, int def) {
            // Parses as float and truncates, so "3.9" gives 3; missing or unparsable values give
            // def.
            return (int) getFloat(key, def);
        }

        public ConfigNode getChild(String name) {
            for (ConfigNode c : children) if (c.name.equals(name)) return c;
            return null;
        }

        /**
         * A node's own values win over its children's; children are searched depth-first in order
         * and the first match is returned.
         */
        public String findValue(String key) {
            String v = values.get(key);
            if (v != null) return v;
            for (ConfigNode child : children) {
                String found = child.findValue(key);
                if (found != null) return found;
            }
            return null;
        }
    }

    // Parses blocks of "name", "{", "key: value;" lines and "}"; an optional "|..." suffix on a value is dropped
    public static Array<ConfigNode> parse(String text) {
        Array<ConfigNode> roots = new Array<>();
        Array<ConfigNode> stack = new Array<>();
        String pendingName = null;

        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty()) continue;

            if (line.equals("{")) {
                // A block with no preceding name line gets the empty string as its name.
                ConfigNode node = new ConfigNode(pendingName != null ? pendingName : "");
                pendingName = null;
                if (stack.isEmpty()) {
                    roots.add(node);
                } else {
                    stack.peek().children.add(node);
                }
                stack.add(node);
                continue;
            }

            if (line.equals("}")) {
                // Extra closing braces are ignored rather than failing.
                if (!stack.isEmpty()) stack.pop();
                continue;
            }

            // Key-value lines outside any block fail this test and fall through to become the
            // pending name.
            if (line.endsWith(";") && line.contains(":") && !stack.isEmpty()) {
                ConfigNode current = stack.peek();
                int colon = line.indexOf(':');
                int pipe = line.lastIndexOf('|');
                String key = line.substring(0, colon).trim();
                String value;
                // Only a pipe after the colon cuts the value: "speed: 5|x;" stores 5, while "a:
                // b;" strips the semicolon and stores b. Repeated keys overwrite.
                if (pipe > colon) {
                    value = line.substring(colon + 1, pipe).trim();
                } else {
                    value = line.substring(colon + 1, line.length() - 1).trim();
                }
                current.values.put(key, value);
                continue;
            }

            pendingName = line;
        }
        return roots;
    }
}
