/*
 * Holds one segment of a chain running from start to end, with a precomputed midpoint, a serial
 * number taken from a class-wide counter, and links to the neighbouring segments. After linkParent
 * has joined a segment to the one before it, buildParts turns the gap between the two into five
 * four-corner primitives. These are a base quad spanning both segments, two side bands raised 40
 * to 70 units, and two flat strips at height 70 pushed about 30 units sideways. Colors come from
 * GameData tables indexed by GameStorage.world. release drops every reference the segment holds.
 */
package racing;

import com.GameData;
import com.GameStorage;

public final class Limb {
   private Vec3 mid;
   private Vec3 start;
   private Limb parent;
   private Limb child;
   private Vec3 end;
   private int index;
   public Primitive[] parts;
   public int serial;
   /**
    * Counts every Limb ever constructed and is never decreased, release included, so serials stay
    * unique and count - 1 is the serial of the newest one.
    */
   public static int count = 0;

   public Limb(Vec3 a, Vec3 b) {
      this.start = a;
      this.end = b;
      // Integer division truncates toward zero, so x values 1 and 2 give 1, and -3 and 0 give -1;
      // end must already be assigned because it is read here.
      this.mid = new Vec3((a.x + this.end.x) / 2L, (a.y + this.end.y) / 2L, (a.z + this.end.z) / 2L);
      this.serial = count;
      ++count;
   }

   public final Vec3 getMid() {
      return this.mid;
   }

   public final Vec3 getStart() {
      return this.start;
   }

   // Point at the given percentage (0..100) of the way from start to end.
   public final Vec3 lerpAt(int percent) {
      // Multiplying before dividing keeps precision: start.x 0, end.x 200 and percent 25 give 0 +
      // 200*25/100 = 50; each call returns a new object, and percentages outside 0..100
      // extrapolate past the ends.
      return new Vec3(this.start.x + (this.end.x - this.start.x) * percent / 100L, this.start.y + (this.end.y - this.start.y) * percent / 100L, this.start.z + (this.end.z - this.start.z) * percent / 100L);
   }

   public final Limb getParent() {
      return this.parent;
   }

   public final Limb getChild() {
      return this.child;
   }

   public final Vec3 getEnd() {
      return this.end;
   }

   public final int getIndex() {
      return this.index;
   }

   /**
    * Requires linkParent to have been called, since every quad reads parent.start and parent.end.
    * It also requires start to differ from parent.start and end from parent.end, because the strip
    * widths divide by those distances. Calling it again replaces the previous parts.
    */
   public final void buildParts() {
      this.parts = new Primitive[5];

      for(int i = 0; i < this.parts.length; ++i) {
         this.parts[i] = new Primitive(4);
      }

      this.parts[0].type = -2;
      this.parts[1].type = -1;
      this.parts[2].type = -1;
      this.parts[3].type = -1;
      this.parts[4].type = -1;
      // Corners go start, end, parent.end, parent.start, so the outline runs around the four
      // endpoints without crossing.
      this.parts[0].vertices[0].copyFrom(this.start);
      this.parts[0].vertices[1].copyFrom(this.end);
      this.parts[0].vertices[2].copyFrom(this.parent.end);
      this.parts[0].vertices[3].copyFrom(this.parent.start);
      Primitive part;
      int color;
      // Only the most recently constructed segment matches, so it alone gets the fixed color;
      // every other segment alternates stripe colors by serial parity, e.g. serial 4 takes index 0
      // and serial 5 takes index 1.
      if( this.serial == count - 1) {
         part = this.parts[0];
         color = 16777215;
      } else {
         part = this.parts[0];
         color = ((this.serial % 2) == 0) ? GameData.stripeColors[GameStorage.world][0] : GameData.stripeColors[GameStorage.world][1];
      }

      part.setColor(color);
      
      // Band on the start side: corners at start and parent.start lifted by 70 and by 40, giving a
      // 30-unit-high strip; parts[2] does the same on the end side with the corner order reversed.
      this.parts[1].vertices[0].copyFrom(this.start);
      this.parts[1].vertices[0].translate(0L, 70L, 0L);
      this.parts[1].vertices[1].copyFrom(this.start);
      this.parts[1].vertices[1].translate(0L, 40L, 0L);
      this.parts[1].vertices[2].copyFrom(this.parent.start);
      this.parts[1].vertices[2].translate(0L, 40L, 0L);
      this.parts[1].vertices[3].copyFrom(this.parent.start);
      this.parts[1].vertices[3].translate(0L, 70L, 0L);
      this.parts[1].setColor( GameData.wallColors[GameStorage.world]);
      this.parts[2].vertices[0].copyFrom(this.end);
      this.parts[2].vertices[0].translate(0L, 40L, 0L);
      this.parts[2].vertices[1].copyFrom(this.end);
      this.parts[2].vertices[1].translate(0L, 70L, 0L);
      this.parts[2].vertices[2].copyFrom(this.parent.end);
      this.parts[2].vertices[2].translate(0L, 70L, 0L);
      this.parts[2].vertices[3].copyFrom(this.parent.end);
      this.parts[2].vertices[3].translate(0L, 40L, 0L);
      this.parts[2].setColor(  GameData.wallColors[GameStorage.world]);
      this.parts[3].vertices[0].copyFrom(this.start);
      this.parts[3].vertices[0].translate(0L, 70L, 0L);
      // subtract returns a shared vector, so its result is copied into the vertex before the next
      // subtract call overwrites it.
      this.parts[3].vertices[1].copyFrom(this.parent.start.subtract(this.start));
      // Taken from the full 3D difference before rotation, and reused for vertex 2, which is built
      // from the same difference.
      long length = this.parts[3].vertices[1].length();
      this.parts[3].vertices[1].rotateY(90);
      // Scaling x and z by 30/length turns the rotated direction into a sideways offset of about
      // 30 units, e.g. a rotated x of 200 with length 400 becomes 15; y stays unscaled, so after
      // the translate this vertex sits at parent.start.y + 70.
      this.parts[3].vertices[1].x = this.parts[3].vertices[1].x * 30L / length;
      this.parts[3].vertices[1].z = this.parts[3].vertices[1].z * 30L / length;
      this.parts[3].vertices[1].translate(this.start.x, this.start.y + 70L, this.start.z);
      this.parts[3].vertices[2].copyFrom(this.parent.start.subtract(this.start));
      this.parts[3].vertices[2].rotateY(90);
      this.parts[3].vertices[2].x = this.parts[3].vertices[2].x * 30L / length;
      this.parts[3].vertices[2].z = this.parts[3].vertices[2].z * 30L / length;
      // Same x and z offset as vertex 1, but anchored at parent.start, so the strip's outer edge
      // follows the segment between start and parent.start.
      this.parts[3].vertices[2].translate(this.parent.start.x, this.parent.start.y + 70L, this.parent.start.z);
      this.parts[3].vertices[3].copyFrom(this.parent.start);
      this.parts[3].vertices[3].translate(0L, 70L, 0L);
      this.parts[3].setColor( GameData.railColors[GameStorage.world]);
      // The end-side strip rotates by -90 instead of 90, turning the other way from parts[3];
      // length is recomputed for this difference and reused for vertex 3.
      this.parts[4].vertices[0].copyFrom(this.parent.end.subtract(this.end));
      length = this.parts[4].vertices[0].length();
      this.parts[4].vertices[0].rotateY(-90);
      this.parts[4].vertices[0].x = this.parts[4].vertices[0].x * 30L / length;
      this.parts[4].vertices[0].z = this.parts[4].vertices[0].z * 30L / length;
      this.parts[4].vertices[0].translate(this.end.x, this.end.y + 70L, this.end.z);
      this.parts[4].vertices[1].copyFrom(this.end);
      this.parts[4].vertices[1].translate(0L, 70L, 0L);
      this.parts[4].vertices[2].copyFrom(this.parent.end);
      this.parts[4].vertices[2].translate(0L, 70L, 0L);
      this.parts[4].vertices[3].copyFrom(this.parent.end.subtract(this.end));
      this.parts[4].vertices[3].rotateY(-90);
      this.parts[4].vertices[3].x = this.parts[4].vertices[3].x * 30L / length;
      this.parts[4].vertices[3].z = this.parts[4].vertices[3].z * 30L / length;
      this.parts[4].vertices[3].translate(this.parent.end.x, this.parent.end.y + 70L, this.parent.end.z);
      this.parts[4].setColor( GameData.railColors[GameStorage.world]);
   }

   /**
    * Leaves serial and count untouched; any later call that reads start, end, mid or parts, such
    * as buildParts or getMid, returns or dereferences null.
    */
   public final void release() {
      if(this.parts != null) {
         for(int i = 0; i < this.parts.length; ++i) {
            this.parts[i] = null;
         }

         this.parts = null;
      }

      this.start = null;
      this.end = null;
      this.mid = null;
      this.parent = null;
      this.child = null;
   }

   public final void setIndex(int index) {
      this.index = index;
   }

   /**
    * Sets the link in both directions, replacing the parent's previous child if it had one; parent
    * must not be null.
    */
   public final void linkParent(Limb parent) {
      this.parent = parent;
      this.parent.child = this;
   }
}
