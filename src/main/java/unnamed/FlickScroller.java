/*
 * Scrolls the children of a clipping widget vertically, with drag and fling momentum. Each child
 * keeps its own fixed offset, and applyPosition places it at that offset minus position after
 * clamping position to [0, maxScroll]. A gesture runs beginDrag, then dragBy per move, then
 * endDrag, and stepMomentum is called every frame to carry the fling and re-apply the position.
 */
package unnamed;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

public class FlickScroller {
   private static final float DECAY_FACTOR = 0.04F;
   public final Widget node;
   private final Array<Widget> children = new Array();
   private final FloatArray xOffsets = new FloatArray();
   private final FloatArray yOffsets = new FloatArray();
   private float contentHeight;
   public float position;
   public float velocity;
   public boolean dragging;
   private long lastTimeNanos;

   public FlickScroller(Widget node, float initialPosition) {
      this.node = node;
      this.position = initialPosition;
      node.clip = true;
   }

   public Widget addChild(Widget child, float offsetX, float offsetY, float height) {
      this.children.add(child);
      this.xOffsets.add(offsetX);
      this.yOffsets.add(offsetY);
      // Content height only grows: it is the lowest bottom edge of any child added so far.
      this.contentHeight = Math.max(this.contentHeight, offsetY + height);
      child.setOffset(offsetX, offsetY - this.position);
      return child;
   }

   private float viewHeight() {
      // Before the first layout the node's height is still 0, so the height from its data is used
      // instead.
      return this.node.height > 0.0F ? this.node.height : this.node.data.height;
   }

   public float maxScroll() {
      return Math.max(0.0F, this.contentHeight - this.viewHeight());
   }

   public boolean canScroll() {
      return this.maxScroll() > 0.0F;
   }

   public void applyPosition() {
      float clamped = MathUtils.clamp(this.position, 0.0F, this.maxScroll());
      // Hitting either end stops any fling.
      if (clamped != this.position) {
         this.velocity = 0.0F;
      }

      this.position = clamped;

      for(int i = 0; i < this.children.size; ++i) {
         this.children.get(i).setOffset(this.xOffsets.get(i), this.yOffsets.get(i) - this.position);
      }

   }

   public void scrollBy(float delta) {
      this.position += delta;
      this.applyPosition();
   }

   public void beginDrag() {
      this.dragging = true;
      this.velocity = 0.0F;
      this.lastTimeNanos = System.nanoTime();
   }

   public void dragBy(float dragDelta) {
      long now = System.nanoTime();
      // dt is floored at 1 ms so two events in the same instant cannot divide by zero.
      float dt = Math.max(0.001F, (float)(now - this.lastTimeNanos) / 1.0E9F);
      this.lastTimeNanos = now;
      this.position -= dragDelta;
      // Velocity moves 40% toward the latest drag speed; a 20-unit drag over 0.016 s gives a
      // target of -1250.
      this.velocity = MathUtils.lerp(this.velocity, -dragDelta / dt, 0.4F);
      this.applyPosition();
   }

   public void endDrag() {
      this.dragging = false;
      // A pause before release cancels the fling
      float idle = (float)(System.nanoTime() - this.lastTimeNanos) / 1.0E9F;
      // If the finger rested longer than 80 ms before lifting, no fling follows.
      if (idle > 0.08F) {
         this.velocity = 0.0F;
      }

   }

   public void stepMomentum(float dt) {
      if (!this.dragging && this.velocity != 0.0F) {
         this.position += this.velocity * dt;
         // Velocity decays to 4% per second (about 20% after 0.5 s) and drops to zero below 5.
         this.velocity *= (float)Math.pow(0.03999999910593033, (double)dt);
         if (Math.abs(this.velocity) < 5.0F) {
            this.velocity = 0.0F;
         }

         this.applyPosition();
      } else {
         this.applyPosition();
      }
   }
}
