/*
 * Base class for menu screens built from widget trees on the shared UI viewport. Each frame it
 * updates, lays out and draws the root tree. Input is turned into presses and clicks, hover
 * highlighting, focus on text inputs, and a stack of popups of which only the topmost can be hit.
 * Touches pass first through a processor that forwards them to the layout editor or to a
 * subclass's extra processor, and only then reach the widget logic. Subclasses plug in through the
 * empty protected hooks (handlePress, handleKey, drawBackground and the like). show() must run
 * before any of this input reaches the screen.
 */
package unnamed;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.ScreenUtils;

import java.util.Iterator;

public abstract class MenuScreen extends ScreenAdapter {
   protected final MainGame game;
   protected final UiViewport renderer;
   protected final Widget root;
   /**
    * Stack of open popup containers; only peek() is hit-tested, so the newest popup blocks every
    * widget under it.
    */
   private final Array<Widget> popups;
   /**
    * Every registered text input, in registration order; this order drives Tab cycling, per-frame
    * rendering and the check that skips the click sound.
    */
   private final Array<TextInput> textInputs;
   /**
    * The one focused text input, or null; it receives typed characters and paste.
    */
   private TextInput selectedInput;
   private boolean ctrlDown;
   private boolean shiftDown;
   /**
    * Widget under the current press, tied to touchPointer; while it is set, events from other
    * pointers are refused.
    */
   private Widget pressedWidget;
   private Widget hoveredWidget;
   private int touchPointer = -1;
   /**
    * Created lazily by showOverlay; it gets the first chance at touches and at keycodes 4 and 111.
    */
   private CrosshairPopup overlay;
   /**
    * Non-null only while the layout customizer is open; it then receives touches ahead of the
    * widgets and is drawn over the UI each frame.
    */
   private TouchControls layoutEditor;
   /**
    * Takes effect only when it is a direct child of root; drawing and hit-testing then ignore
    * root's children that come before it.
    */
   protected Widget focusedWidget;
   private static final float DRAG_THRESHOLD = 14.0F;
   /**
    * World-space position of the last accepted touchDown, used to measure how far a press has
    * moved.
    */
   private float touchStartX;
   private float touchStartY;

   /**
    * Repeated calls keep the existing overlay instead of replacing it.
    */
   protected void showOverlay() {
      if (this.overlay == null) {
         this.overlay = new CrosshairPopup(this);
      }

   }

   /**
    * The identity check keeps a stale popup that is closing from clearing a newer overlay.
    */
   void clearOverlay(CrosshairPopup popup) {
      if (this.overlay == popup) {
         this.overlay = null;
      }

   }

   protected MenuScreen(MainGame game) {
      this.root = new Widget(makeRootDescriptor("root"));
      this.popups = new Array();
      this.textInputs = new Array();
      this.touchPointer = -1;
      this.touchStartX = 0.0F;
      this.touchStartY = 0.0F;
      this.game = game;
      this.renderer = game.stage;
   }

   /**
    * Gives width and height the value "-1"; root, popup containers and the customizer's dim layer
    * all use this value.
    */
   public static UiElement makeRootDescriptor(String name) {
      ObjectMap<String, String> props = new ObjectMap();
      props.put("width", "-1");
      props.put("height", "-1");
      return new UiElement(name, props);
   }

   /**
    * Reads kv as key/value pairs; a trailing unpaired key is dropped, so ("a","1","b") yields only
    * a=1.
    */
   public static UiElement makeDescriptor(String name, String... kv) {
      ObjectMap<String, String> props = new ObjectMap();

      for(int i = 0; i + 1 < kv.length; i += 2) {
         props.put(kv[i], kv[i + 1]);
      }

      return new UiElement(name, props);
   }

   protected Widget addToRoot(String groupName) {
      return this.addWidget(groupName, null);
   }

   /**
    * The group is looked up by name in renderer.uiLayout. With no parent given, the parent named
    * in the group data is searched under root. If that search also finds nothing, the widget is
    * attached directly to root.
    */
   protected Widget addWidget(String groupName, Widget parent) {
      Widget widget = new Widget(this.renderer.uiLayout.getElement(groupName));
      if (parent == null && widget.data.parent != null) {
         parent = this.root.findDescendant(widget.data.parent);
      }

      (parent != null ? parent : this.root).addChild(widget);
      return widget;
   }

   protected Widget setAction(Widget widget, Runnable action) {
      widget.onClick = action;
      return widget;
   }

   /**
    * Clicking the field's root widget focuses the field and, on mobile, opens the on-screen
    * keyboard. Registering it in textInputs is what makes it render each frame, take part in Tab
    * cycling and stay silent on click.
    */
   protected TextInput addTextInput(Widget root, String placeholder) {
      TextInput field = new TextInput(root, placeholder);
      root.onClick = () -> {
         this.setFocusedInput(field);
         if (MainGame.isMobile()) {
            Gdx.input.setOnscreenKeyboardVisible(true);
         }

      };
      this.textInputs.add(field);
      return field;
   }

   /**
    * Unregisters the input and drops focus if it held it, so typed characters never reach a
    * removed field.
    */
   protected void removeTextInput(TextInput input) {
      this.textInputs.removeValue(input, true);
      if (this.selectedInput == input) {
         this.setFocusedInput(null);
      }

   }

   protected void setFocusedInput(TextInput input) {
      // Choosing the already focused input is a no-op, but null always passes, so clearing focus
      // always hides the mobile keyboard.
      if (input == null || input != this.selectedInput) {
         if (this.selectedInput != null) {
            this.selectedInput.focused = false;
         }

         this.selectedInput = input;
         if (input != null) {
            input.focused = true;
            // Restarts blinkTimer each time a field gains focus.
            input.blinkTimer = 0.0F;
         }

         if (MainGame.isMobile()) {
            Gdx.input.setOnscreenKeyboardVisible(input != null);
         }

      }
   }

   /**
    * The container is added to root last, so it draws above earlier children. It is pushed on
    * popups so hits go only to it. With no group names it starts empty, which openLayoutCustomizer
    * uses to fill it by hand.
    */
   protected Widget openPopup(String... groupNames) {
      Widget popup = new Widget(makeRootDescriptor("popup"));
      this.root.addChild(popup);

      for(String name : groupNames) {
         Widget widget = new Widget(this.renderer.uiLayout.getElement(name));
         popup.addChild(widget);
         widget.show();
      }

      this.popups.add(popup);
      return popup;
   }

   /**
    * The popup leaves the stack and its inputs are unregistered at once, so input goes elsewhere
    * during any out animation. It is detached from root only after every child that has an out
    * animation reports back. A popup not on the stack is ignored and onClosed is not run.
    */
   protected void closePopup(Widget popup, Runnable onClosed) {
      if (this.popups.contains(popup, true)) {
         this.popups.removeValue(popup, true);
         this.textInputs.removeAll(this.inputsUnder(popup), true);
         // Focus is dropped only if the focused input was one of those just removed.
         if (this.selectedInput != null && !this.textInputs.contains(this.selectedInput, true)) {
            this.setFocusedInput(null);
         }

         // Number of children still playing their out animation
         int[] remaining = new int[]{0};
         Iterator it = popup.children.iterator();

         while(it.hasNext()) {
            Widget child = (Widget)it.next();
            if (child.data.getOutAnimation() != null) {
               ++remaining[0];
            }
         }

         // Detaches the container first, then runs the optional callback.
         Runnable finish = () -> {
            popup.removeFromParent();
            if (onClosed != null) {
               onClosed.run();
            }

         };
         // With no animated children the popup closes at once; otherwise finish waits for the
         // counter.
         if (remaining[0] == 0) {
            finish.run();
         } else {
            it = popup.children.iterator();

            while(it.hasNext()) {
               Widget child = (Widget)it.next();
               if (child.data.getOutAnimation() != null) {
                  // Each hide callback counts down; with three animated children, finish runs on
                  // the third callback.
                  child.hide(() -> {
                     --remaining[0];
                     if (remaining[0] == 0) {
                        finish.run();
                     }

                  });
               }
            }

         }
      }
   }

   protected boolean hasPopup() {
      return this.popups.notEmpty();
   }

   /**
    * True only for the most recently opened popup that is still open.
    */
   protected boolean isTopPopup(Widget popup) {
      return popup != null && this.popups.notEmpty() && this.popups.peek() == popup;
   }

   /**
    * Resets the controls, marks them as editing and stores them so the editor processor and
    * render() drive them. It then opens an empty popup holding a dim layer, a hint text and
    * Back/Reset buttons.
    */
   protected void openLayoutCustomizer(TouchControls controls, Runnable onDone) {
      controls.reset();
      controls.editing = true;
      this.layoutEditor = controls;
      Widget popup = this.openPopup();
      popup.addChild(new Widget(makeDescriptor("Dim", "type", "Rect", "width", "-1", "height", "-1", "color", "000000", "opacity", "85")));
      Widget hint = new Widget(makeDescriptor("Hint", "type", "Text", "font", "Arial", "color", "ffffff", "width", "900", "height", "30", "alignX", "Center", "alignY", "Top", "paddingY", "20", "textAlignX", "Center", "textAlignY", "Middle", "textShadow", "true", "shadowOffsetX", "-1", "shadowOffsetY", "1"));
      hint.text = Localizer2.pick("Arraste para mover  |  Pin\u00e7a para mudar o tamanho  |  Toque para ocultar (fica vermelho)", "Drag to move  |  Pinch to resize  |  Tap to hide (turns red)");
      popup.addChild(hint);
      // Back saves the control layout and player state before leaving edit mode. layoutEditor is
      // nulled before closePopup, so touches stop going to the editor while the popup animates
      // out.
      this.setAction(this.addWidget("LayoutCustomize/Back", popup), () -> {
         controls.saveLayout();
         GameState.save();
         controls.reset();
         controls.editing = false;
         this.layoutEditor = null;
         this.closePopup(popup, onDone);
      });
      // Reset works on the live controls and leaves the customizer open.
      this.setAction(this.addWidget("LayoutCustomize/Reset", popup), controls::resetLayout);
   }

   /**
    * Walks each registered input's parent chain and collects those whose chain contains the given
    * widget, including the widget itself.
    */
   private Array<TextInput> inputsUnder(Widget root) {
      Array<TextInput> found = new Array();
      Iterator it = this.textInputs.iterator();

      while(it.hasNext()) {
         TextInput input = (TextInput)it.next();
         for(Widget p = input.root; p != null; p = p.parent) {
            if (p == root) {
               found.add(input);
            }
         }
      }

      return found;
   }

   /**
    * Does nothing when the game has no soundPlayer.
    */
   protected void playSound(String file) {
      if (this.game.soundPlayer != null) {
         this.game.soundPlayer.playSimple(file);
      }

   }

   /**
    * Called by render() after drawBackground and only while focusedIndex() is non-negative.
    */
   protected void updateFocus(float delta) {
   }

   /**
    * Returns -1 when nothing is focused or when focusedWidget is not a direct child of root.
    */
   private int focusedIndex() {
      return this.focusedWidget == null ? -1 : this.root.children.indexOf(this.focusedWidget, true);
   }

   /**
    * Runs after the screen clear and before the batch begins, so whatever it draws lies under the
    * widgets.
    */
   protected void drawBackground(float delta) {
   }

   /**
    * Runs after the widget batch ends and before the layout editor draws.
    */
   protected void drawForeground(float delta) {
   }

   /**
    * Runs on every render call, before the check that this screen is still the current one.
    */
   protected void preUpdate(float delta) {
   }

   @Override
   public void render(float delta) {
      // Caps the step at 0.1 s; a 0.5 s stall still advances animations by only 0.1 s.
      delta = Math.min(delta, 0.1F);
      this.preUpdate(delta);
      // preUpdate may have changed the current screen; in that case nothing is updated or drawn.
      if (this.game.getScreen() == this) {
         if (this.overlay != null) {
            this.overlay.update(delta);
         }

         // The tree is updated and text inputs render before layout, so positions reflect this
         // frame's changes.
         this.root.update(delta);
         Iterator it = this.textInputs.iterator();

         while(it.hasNext()) {
            TextInput input = (TextInput)it.next();
            input.render(this.renderer, delta);
         }

         this.root.layout(this.renderer, 0.0F, 0.0F, this.renderer.worldWidth, this.renderer.worldHeight);
         // Shift the view up so the focused field stays above the on-screen keyboard
         float targetOffset = 0.0F;
         // Only a focused field with a visible keyboard pushes the view up. Example: worldHeight
         // 720 and keyboard 300 give topBound 410; a field bottom of 500 gives target 90, capped
         // at 432 (60% of 720).
         if (this.selectedInput != null && this.renderer.keyboardHeight > 0) {
            float fieldBottom = this.selectedInput.root.posY + this.selectedInput.root.height;
            float topBound = this.renderer.worldHeight - this.renderer.getKeyboardHeight() - 10.0F;
            targetOffset = MathUtils.clamp(fieldBottom - topBound, 0.0F, this.renderer.worldHeight * 0.6F);
         }

         // Moves offsetY part of the way to the target each frame; at 60 fps the factor is about
         // 0.23 of the gap. Once within 0.5 it snaps to the target so it stops drifting.
         this.renderer.offsetY += (targetOffset - this.renderer.offsetY) * Math.min(1.0F, delta * 14.0F);
         if (Math.abs(targetOffset - this.renderer.offsetY) < 0.5F) {
            this.renderer.offsetY = targetOffset;
         }

         ScreenUtils.clear(0.0F, 0.0F, 0.0F, 1.0F, true);
         this.drawBackground(delta);
         // With a focused child, updateFocus runs and only the children from that index onward are
         // drawn.
         int focus = this.focusedIndex();
         if (focus >= 0) {
            this.updateFocus(delta);
         }

         this.renderer.batch.setProjectionMatrix(this.renderer.getTransform());
         this.renderer.batch.begin();
         if (focus < 0) {
            this.root.draw(this.renderer, 1.0F, false, false);
         } else {
            for(int i = focus; i < this.root.children.size; ++i) {
               this.root.children.get(i).draw(this.renderer, 1.0F, false, false);
            }
         }

         // Resets the batch tint so a widget's colour does not carry over to later batch users.
         this.renderer.batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
         this.renderer.batch.end();
         this.drawForeground(delta);
         // The editor is updated and rendered after the widget batch ends, so its controls sit on
         // top of the dim popup.
         if (this.layoutEditor != null) {
            this.layoutEditor.update(false, true, false, true);
            this.layoutEditor.render();
         }

         // Capture needs both static launch values and a subclass that opts in through
         // shouldCapture. friendNotices is drawn just before the read-back so it is part of the
         // image.
         if (MainGame.startScreenName != null && MainGame.screenshotPath != null && this.shouldCapture()) {
            this.game.friendNotices.render(this.renderer, 0.0F);
            this.saveScreenshotAndExit();
         }

      }
   }

   protected boolean shouldCapture() {
      return false;
   }

   /**
    * Reads the whole back buffer, writes it as PNG to the absolute path held in screenshotPath, then
    * clears the token and exits the app.
    */
   private void saveScreenshotAndExit() {
      Pixmap pixmap = Pixmap.createFromFrameBuffer(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
      PixmapIO.writePNG(Gdx.files.absolute(MainGame.screenshotPath), pixmap, -1, true);
      pixmap.dispose();
      MainGame.screenshotPath = null;
      Gdx.app.exit();
   }

   @Override
   public void resize(int width, int height) {
      this.renderer.resize(width, height);
   }

   protected InputProcessor getExtraInputProcessor() {
      return null;
   }

   /**
    * Clears the pressed flag and the pointer binding without running any click.
    */
   protected void releasePressed() {
      if (this.pressedWidget != null) {
         this.pressedWidget.pressed = false;
      }

      this.pressedWidget = null;
      this.touchPointer = -1;
   }

   protected boolean hasWidgetAt(float x, float y) {
      return this.findWidgetAt(x, y) != null;
   }

   /**
    * Resets the keyboard offset and catches key code 4 so the platform does not act on it. It then
    * installs a multiplexer of two processors built here, so it must run each time the screen is
    * shown.
    */
   @Override
   public void show() {
      Gdx.input.setCursorCatched(false);
      this.renderer.offsetY = 0.0F;
      Gdx.input.setCatchKey(4, true);
      InputAdapter gameProcessor = new InputAdapter() {
         @Override
         public boolean mouseMoved(int screenX, int screenY) {
            // Screen pixels become world coordinates with the same scaleX/toWorldY mapping that
            // hit-testing uses.
            float x = MenuScreen.this.renderer.scaleX(screenX);
            float y = MenuScreen.this.renderer.toWorldY(screenY);
            MenuScreen.this.updateHover(x, y);
            return true;
         }

         @Override
         public boolean touchDragged(int screenX, int screenY, int pointer) {
            // While one pointer holds a press, drags from other pointers are left to other
            // processors.
            if (MenuScreen.this.pressedWidget != null && pointer != MenuScreen.this.touchPointer) {
               return false;
            } else {
               float x = MenuScreen.this.renderer.scaleX(screenX);
               float y = MenuScreen.this.renderer.toWorldY(screenY);
               MenuScreen.this.updateHover(x, y);
               // The overlay gets first claim on the drag; if it claims it, pressed-widget
               // handling and handleDrag are skipped.
               if (MenuScreen.this.overlay != null && MenuScreen.this.overlay.onDrag(x)) {
                  return true;
               } else {
                  // Moving more than 14 units (measured as |dx|+|dy|) cancels the press, so
                  // releasing gives no click. For example, 10 across plus 5 down is 15, which
                  // cancels.
                  if (MenuScreen.this.pressedWidget != null && Math.abs(y - MenuScreen.this.touchStartY) + Math.abs(x - MenuScreen.this.touchStartX) > DRAG_THRESHOLD) {
                     MenuScreen.this.pressedWidget.pressed = false;
                     MenuScreen.this.pressedWidget = null;
                  }

                  return MenuScreen.this.handleDrag(x, y);
               }
            }
         }

         @Override
         public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            // If the held pointer is no longer touching (its touchUp was lost), the stale press is
            // released so this new pointer can press.
            if (MenuScreen.this.pressedWidget != null && pointer != MenuScreen.this.touchPointer && !Gdx.input.isTouched(MenuScreen.this.touchPointer)) {
               MenuScreen.this.releasePressed();
            }

            if (MenuScreen.this.pressedWidget != null && pointer != MenuScreen.this.touchPointer) {
               return false;
            } else {
               float x = MenuScreen.this.renderer.scaleX(screenX);
               float y = MenuScreen.this.renderer.toWorldY(screenY);
               MenuScreen.this.touchStartX = x;
               MenuScreen.this.touchStartY = y;
               if (MenuScreen.this.overlay != null && MenuScreen.this.overlay.onTouchDown(x, y)) {
                  return true;
               } else {
                  // onPress runs for every touchDown the overlay does not take, whether or not a
                  // widget is hit.
                  MenuScreen.this.onPress(x, y);
                  MenuScreen.this.pressedWidget = MenuScreen.this.findWidgetAt(x, y);
                  if (MenuScreen.this.pressedWidget != null) {
                     MenuScreen.this.touchPointer = pointer;
                     MenuScreen.this.pressedWidget.pressed = true;
                     return true;
                  } else {
                     // A tap on empty space removes text focus before the subclass sees the press.
                     MenuScreen.this.setFocusedInput(null);
                     return MenuScreen.this.handlePress(x, y);
                  }
               }
            }
         }

         @Override
         public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            if (MenuScreen.this.pressedWidget != null && pointer != MenuScreen.this.touchPointer) {
               return false;
            } else {
               float x = MenuScreen.this.renderer.scaleX(screenX);
               float y = MenuScreen.this.renderer.toWorldY(screenY);
               if (MenuScreen.this.overlay != null && MenuScreen.this.overlay.onTouchUp()) {
                  return true;
               } else {
                  // pressedWidget is cleared before onClick runs, so a click handler can safely
                  // start a new press or change screens.
                  Widget target = MenuScreen.this.pressedWidget;
                  MenuScreen.this.pressedWidget = null;
                  if (target == null) {
                     return MenuScreen.this.handleRelease(x, y);
                  } else {
                     target.pressed = false;
                     // The click fires only if the release lands inside the widget that was
                     // pressed and that widget is clickable. The event counts as handled either
                     // way.
                     if (target.containsPoint(x, y) && target.isClickable()) {
                        // Text inputs give no click sound
                        boolean isTextInput = false;
                        Iterator it = MenuScreen.this.textInputs.iterator();

                        while(it.hasNext()) {
                           TextInput f = (TextInput)it.next();
                           isTextInput = isTextInput || f.root == target;
                        }

                        if (!isTextInput) {
                           MenuScreen.this.playSound("sfx_menu_select");
                        }

                        target.onClick.run();
                     }

                     return true;
                  }
               }
            }
         }

         @Override
         public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
            // Only the pointer that owns the current press can cancel it.
            if (MenuScreen.this.pressedWidget == null) {
               return false;
            } else if (pointer != MenuScreen.this.touchPointer) {
               return false;
            } else {
               MenuScreen.this.releasePressed();
               return true;
            }
         }

         @Override
         public boolean keyTyped(char character) {
            // Typed characters go only to the focused input; with none focused they are left to
            // other processors.
            if (MenuScreen.this.selectedInput != null) {
               MenuScreen.this.selectedInput.handleChar(character);
               return true;
            } else {
               return false;
            }
         }

         @Override
         public boolean keyDown(int keycode) {
            // Keycodes 4 and 111 first close an open overlay. Otherwise keycode 4 is passed to
            // handleKey as 111, so subclasses check one code for both.
            if ((keycode == 4 || keycode == 111) && MenuScreen.this.overlay != null && MenuScreen.this.overlay.isOpen()) {
               MenuScreen.this.overlay.close();
               return true;
            } else if (keycode == 4) {
               return MenuScreen.this.handleKey(111);
            } else {
               // On non-mobile platforms keycode 141 switches between a 1600x900 window and
               // fullscreen at the current display mode.
               if (keycode == 141 && !MainGame.isMobile()) {
                  if (Gdx.graphics.isFullscreen()) {
                     Gdx.graphics.setWindowedMode(1600, 900);
                  } else {
                     Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
                  }

                  return true;
               } else {
                  // Modifier state is tracked from keyDown/keyUp pairs rather than polled from
                  // Gdx.input.
                  if (keycode == 129 || keycode == 130) {
                     MenuScreen.this.ctrlDown = true;
                  }

                  if (keycode == 59 || keycode == 60) {
                     MenuScreen.this.shiftDown = true;
                  }

                  if (MenuScreen.this.selectedInput != null && (MenuScreen.this.ctrlDown && keycode == 50 || MenuScreen.this.shiftDown && keycode == 124)) {
                     MenuScreen.this.selectedInput.paste();
                     return true;
                  } else if (keycode == 61 && MenuScreen.this.textInputs.notEmpty()) {
                     int currentIndex = MenuScreen.this.selectedInput == null ? -1 : MenuScreen.this.textInputs.indexOf(MenuScreen.this.selectedInput, true);
                     int nextIndex = (currentIndex + 1) % MenuScreen.this.textInputs.size;
                     MenuScreen.this.setFocusedInput(MenuScreen.this.textInputs.get(nextIndex));
                     return true;
                  } else {
                     return MenuScreen.this.handleKey(keycode);
                  }
               }
            }
         }

         @Override
         public boolean keyUp(int keycode) {
            // Always returns false, so key releases stay visible to other processors.
            if (keycode == 129 || keycode == 130) {
               MenuScreen.this.ctrlDown = false;
            }

            if (keycode == 59 || keycode == 60) {
               MenuScreen.this.shiftDown = false;
            }

            return false;
         }

         @Override
         public boolean scrolled(float amountX, float amountY) {
            // Only vertical scroll is passed on; horizontal amounts are dropped.
            return MenuScreen.this.handleScroll(amountY);
         }
      };
      // Listed first in the multiplexer, so the editor or extra processor sees touches before the
      // widgets. If it returns true, gameProcessor never gets that touch. Key and scroll events
      // are not forwarded.
      InputAdapter editorProcessor = new InputAdapter() {
         private InputProcessor currentProcessor() {
            // While the customizer is open, the subclass's extra processor is bypassed.
            return MenuScreen.this.layoutEditor != null ? MenuScreen.this.layoutEditor : MenuScreen.this.getExtraInputProcessor();
         }

         @Override
         public boolean touchDown(int screenX, int screenY, int pointer, int button) {
            InputProcessor p = this.currentProcessor();
            return p != null && p.touchDown(screenX, screenY, pointer, button);
         }

         @Override
         public boolean touchDragged(int screenX, int screenY, int pointer) {
            InputProcessor p = this.currentProcessor();
            return p != null && p.touchDragged(screenX, screenY, pointer);
         }

         @Override
         public boolean touchUp(int screenX, int screenY, int pointer, int button) {
            InputProcessor p = this.currentProcessor();
            return p != null && p.touchUp(screenX, screenY, pointer, button);
         }

         @Override
         public boolean touchCancelled(int screenX, int screenY, int pointer, int button) {
            InputProcessor p = this.currentProcessor();
            return p != null && p.touchCancelled(screenX, screenY, pointer, button);
         }
      };
      Gdx.input.setInputProcessor(new InputMultiplexer(editorProcessor, gameProcessor));
   }

   /**
    * With a popup open, only the top popup is tested. Otherwise root is tested, or, with a focused
    * child, children are tried from last to the focused index so the topmost hit wins.
    */
   private Widget findWidgetAt(float x, float y) {
      if (this.popups.notEmpty()) {
         return this.popups.peek().hitTest(x, y);
      } else {
         int start = this.focusedIndex();
         if (start < 0) {
            return this.root.hitTest(x, y);
         } else {
            for(int i = this.root.children.size - 1; i >= start; --i) {
               Widget hit = this.root.children.get(i).hitTest(x, y);
               if (hit != null) {
                  return hit;
               }
            }

            return null;
         }
      }
   }

   /**
    * Only the hit widget is highlighted; moving onto empty space just clears the previous
    * highlight.
    */
   private void updateHover(float x, float y) {
      Widget target = this.findWidgetAt(x, y);
      if (target != this.hoveredWidget) {
         if (this.hoveredWidget != null) {
            this.hoveredWidget.highlighted = false;
         }

         this.hoveredWidget = target;
         if (target != null) {
            target.highlighted = true;
         }
      }

   }

   /**
    * Called for every accepted touchDown before the hit test.
    */
   protected void onPress(float x, float y) {
   }

   /**
    * Called only when a touchDown hits no widget; its result becomes the processor's return value.
    */
   protected boolean handlePress(float x, float y) {
      return false;
   }

   protected boolean handleDrag(float x, float y) {
      return false;
   }

   /**
    * Called only when the released pointer had no pressed widget.
    */
   protected boolean handleRelease(float x, float y) {
      return false;
   }

   protected boolean handleKey(int keycode) {
      return false;
   }

   protected boolean handleScroll(float amountY) {
      return false;
   }
}
