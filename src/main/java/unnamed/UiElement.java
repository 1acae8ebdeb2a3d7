/*
 * Holds one UI layout node. The constructor parses a string attribute map once into final fields,
 * with defaults for missing or malformed values. The raw map is kept so the clone helpers can copy
 * it, override some keys and rebuild through the same constructor. The children list is the only
 * mutable part, and it is filled by the layout loader or by those clones.
 */
package unnamed;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;

public class UiElement {
  /**
   * A missing or unrecognised type attribute maps to NONE.
   */
  public enum ElementType {
    NONE,
    RECT,
    SPRITE,
    TEXT,
    IMAGE
  }

  public final String id;
  public final ElementType type;
  public final float width, height, heightNoWide, paddingX, paddingY, paddingYNoWide;
  /**
   * Alignments are encoded as -1 for Left/Top, 0 for Center/Middle and 1 for Right/Bottom.
   */
  public final int alignX, alignY, textAlignX, textAlignY;
  public final Color color;
  public final float opacity, opacityHover;
  public final String font, value, sprite, frame, animator, parent;
  public final boolean textShadow, stretch;
  /** Deslocamento da sombra do texto, em unidades UI. */
  public final float shadowOffsetX, shadowOffsetY;
  public final Color shadowColor;
  public final ObjectMap<String, String> attributes;
  public final Array<UiElement> children = new Array<>();

  public UiElement(final String id, final ObjectMap<String, String> attributes) {
    this.id = id;
    this.attributes = attributes;
    final String type = attributes.get("type", "");
    this.type =
        type.equals("Rect")
            ? ElementType.RECT
            : type.equals("Sprite")
                ? ElementType.SPRITE
                : type.equals("Text")
                    ? ElementType.TEXT
                    : type.equals("Image") ? ElementType.IMAGE : ElementType.NONE;
    width = parseFloatAttribute(attributes, "width", 0.0f);
    height = parseFloatAttribute(attributes, "height", 0.0f);
    // The NoWide variants default to their regular values, so they matter only when set
    // explicitly.
    heightNoWide = parseFloatAttribute(attributes, "heightNoWide", height);
    paddingX = parseFloatAttribute(attributes, "paddingX", 0.0f);
    paddingY = parseFloatAttribute(attributes, "paddingY", 0.0f);
    paddingYNoWide = parseFloatAttribute(attributes, "paddingYNoWide", paddingY);
    alignX = parseAlign(attributes.get("alignX", "Left"));
    alignY = parseAlign(attributes.get("alignY", "Top"));
    textAlignX = parseAlign(attributes.get("textAlignX", "Left"));
    textAlignY = parseAlign(attributes.get("textAlignY", "Top"));
    color = parseColor(attributes.get("color", "ffffff"));
    // Attributes are given as percentages, so 50 becomes 0.5; opacityHover defaults to the same
    // value as opacity.
    opacity = parseFloatAttribute(attributes, "opacity", 100.0f) / 100.0f;
    opacityHover = parseFloatAttribute(attributes, "opacityHover", opacity * 100.0f) / 100.0f;
    font = attributes.get("font", "Arial");
    value = attributes.get("value", "");
    sprite = attributes.get("sprite");
    frame = attributes.get("frame");
    animator = attributes.get("animator", "");
    parent = attributes.get("parent");
    // Only the exact lowercase string "true" turns these flags on.
    textShadow = "true".equals(attributes.get("textShadow"));
    stretch = "true".equals(attributes.get("stretch"));
    shadowOffsetX = parseFloatAttribute(attributes, "shadowOffsetX", -1);
    shadowOffsetY = parseFloatAttribute(attributes, "shadowOffsetY", 1);
    shadowColor = parseColor(attributes.get("shadowColor", "000000"));
  }

  public String getInAnimation() {
    return findAnimation("in:");
  }

  public String getOutAnimation() {
    return findAnimation("out:");
  }

  private String findAnimation(final String prefix) {
    // For an animator of "in:fade;out:slide", the in-animation is "fade"; with no matching token,
    // including the default empty animator, the result is null.
    for (final String token : animator.split(";")) {
      if (token.trim().startsWith(prefix)) {
        return token.trim().substring(prefix.length());
      }
    }
    return null;
  }

  /** Clone do elemento com nova largura. Filhos que acompanham a largura do original acompanham
   * o novo tamanho. */
  public UiElement withWidth(final float newWidth) {
    return withSize(newWidth, height);
  }

  /** Clone com largura/altura novas; filhos que acompanham o tamanho original acompanham o novo. */
  public UiElement withSize(final float newWidth, float newHeight) {
    // Works on a copy so the original element stays unchanged.
    final ObjectMap<String, String> attrs = new ObjectMap<>(attributes);
    attrs.put("width", String.valueOf(newWidth));
    if (newHeight != height) {
      attrs.put("height", String.valueOf(newHeight));
      // Dropping heightNoWide makes it default to the new height instead of keeping the old one.
      attrs.remove("heightNoWide");
    }
    final UiElement copy = new UiElement(id, attrs);
    for (final UiElement child : children) {
      // Children follow only on exact float equality: resizing a 200-wide parent to 300 makes a
      // 200-wide child 300, while a 120-wide child is reused unchanged.
      final boolean followW = child.width == width;
      final boolean followH = child.height == height;
      copy.children.add(
          followW || followH
              ? child.withSize(followW ? newWidth : child.width, followH ? newHeight : child.height)
              : child);
    }
    return copy;
  }

  /** Clone com atributos sobrescritos (pares chave,valor). Filhos sao compartilhados. */
  public UiElement withAttributes(final String... keyValues) {
    final ObjectMap<String, String> attrs = new ObjectMap<>(attributes);
    // A trailing key without a value is ignored.
    for (int i = 0; i + 1 < keyValues.length; i += 2) attrs.put(keyValues[i], keyValues[i + 1]);
    final UiElement copy = new UiElement(id, attrs);
    // Children are shared, not cloned, so a change to a child shows in both elements.
    copy.children.addAll(children);
    return copy;
  }

  /** Clone com largura/altura novas e o atributo "stretch" ligado. */
  public UiElement withStretch(final float newWidth, final float newHeight) {
    final UiElement copy = withSize(newWidth, newHeight);
    // Adds stretch on top of the resized copy's attributes and carries its resized children over.
    final ObjectMap<String, String> attrs = new ObjectMap<>(copy.attributes);
    attrs.put("stretch", "true");
    final UiElement stretched = new UiElement(id, attrs);
    stretched.children.addAll(copy.children);
    return stretched;
  }

  public UiElement findChild(final String name) {
    for (final UiElement child : children) {
      // Searches direct children only and returns the first id match.
      if (child.id.equals(name)) {
        return child;
      }
    }
    return null;
  }

  private static int parseAlign(final String alignment) {
    switch (alignment) {
      case "Center":
      case "Middle":
        return 0;
      case "Right":
      case "Bottom":
        return 1;
      case "Left":
      case "Top":
      // Any unknown text aligns like Left/Top.
      default:
        return -1;
    }
  }

  private static float parseFloatAttribute(
      final ObjectMap<String, String> attributes, final String name, final float fallback) {
    final String value = attributes.get(name);
    // Blank or unparseable values fall back to the default.
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    try {
      return Float.parseFloat(value.trim());
    } catch (final NumberFormatException exception) {
      return fallback;
    }
  }

  static Color parseColor(final String value) {
    try {
      // Parses hex such as "ff0000"; any failure yields a fresh white Color that the caller may
      // modify.
      return Color.valueOf(value.trim());
    } catch (final Exception exception) {
      return new Color(Color.WHITE);
    }
  }
}
