/*
 * Reads UI.xml with regular expressions rather than an XML parser and builds a UiElement tree
 * under each top-level Element, indexed by its name attribute. Opening tags push onto a stack,
 * closing tags pop, and self-closing tags attach without pushing. Only top-level names can be
 * looked up.
 */
package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UiLayoutLoader {
  /**
   * Groups are the closing slash, the tag name, the raw attribute text and the self-closing slash.
   */
  private static final Pattern ELEMENT_TAG_PATTERN = Pattern.compile("<(/?)(Package|Element)\\b([^>]*?)(/?)>");
  /**
   * Only double-quoted values are recognised.
   */
  private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");
  private final ObjectMap<String, UiElement> elements = new ObjectMap<>();

  public UiLayoutLoader(final FileHandle file) {
    // Comments are removed first so that commented-out tags are never matched.
    final String xml = file.readString("UTF-8").replaceAll("(?s)<!--.*?-->", "");
    final Array<UiElement> stack = new Array<>();
    for (final Matcher matcher = ELEMENT_TAG_PATTERN.matcher(xml); matcher.find(); ) {
      final boolean closing = !matcher.group(1).isEmpty();
      final boolean isElement = matcher.group(2).equals("Element");
      final boolean selfClosing = !matcher.group(4).isEmpty();
      if (!isElement) {
        // Any Package tag, opening or closing, resets nesting, so the next Element is top-level.
        stack.clear();
        continue;
      }
      if (closing) {
        if (stack.notEmpty()) {
          stack.pop();
        }
        continue;
      }
      final ObjectMap<String, String> attrs = new ObjectMap<>();
      for (final Matcher attrMatcher = ATTRIBUTE_PATTERN.matcher(matcher.group(3));
          attrMatcher.find();
      ) {
        // When an attribute repeats, the first occurrence wins.
        if (!attrs.containsKey(attrMatcher.group(1))) {
          attrs.put(attrMatcher.group(1), attrMatcher.group(2));
        }
      }
      final UiElement element = new UiElement(attrs.get("name", ""), attrs);
      if (stack.isEmpty()) {
        // A later top-level element with the same name replaces an earlier one; a missing name
        // becomes the key "".
        elements.put(element.id, element);
      } else {
        stack.peek().children.add(element);
      }
      if (!selfClosing) {
        stack.add(element);
      }
    }
  }

  public UiElement getElement(final String name) {
    final UiElement element = elements.get(name);
    if (element == null) {
      throw new IllegalArgumentException("Elemento nao existe no UI.xml: " + name);
    }
    return element;
  }

  /** Diz se existe um elemento de topo com esse nome no UI.xml. */
  public boolean hasElement(final String name) {
    return elements.containsKey(name);
  }
}
