/*
 * Mutable vector of three long coordinates. Rotation, scaling and translation fill a shared
 * MathUtil matrix and apply it through transform in 16.16 fixed point. subtract and cross return
 * one static scratch vector, so callers must copy or use the result before the next such call;
 * distance and distanceSquared build on subtract.
 */
package racing;

public final class Vec3 {
   private static Vec3 scratch = new Vec3();
   public long x;
	  /**
	   * Static temporaries written by transform and shared by all instances.
	   */
	  public static long resultX;
   public long y;
	  public static long resultY;
	  public long z;
	  public static long resultZ;

   public Vec3(Vec3 other) {
      this.set(other.x, other.y, other.z);
   }

   public Vec3(long x, long y, long z) {
      this.set(x, y, z);
   }

   public Vec3() {
   }

   public final long length() {
      // Goes through MathUtil.sqrt, so the squared length must stay below 2^32 for an exact floor.
      return MathUtil.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
   }

   // Applies a 16.16 fixed-point 4x4 matrix to this vector.
   private void transform(long[][] matrix) {
      // The fourth column is added once, treating the vector as having w = 1; each sum is 65536
      // times the real value until the shift.
      resultX = matrix[0][0] * this.x + matrix[0][1] * this.y + matrix[0][2] * this.z + matrix[0][3] * 1L;
      resultY = matrix[1][0] * this.x + matrix[1][1] * this.y + matrix[1][2] * this.z + matrix[1][3] * 1L;
      resultZ = matrix[2][0] * this.x + matrix[2][1] * this.y + matrix[2][2] * this.z + matrix[2][3] * 1L;
      // The arithmetic shift rounds toward negative infinity, so a rotated coordinate of -1.5 in
      // 16.16 becomes -2.
      this.x = resultX >> 16;
      this.y = resultY >> 16;
      this.z = resultZ >> 16;
   }

   // Returns a shared instance that is overwritten by the next call.
   public final Vec3 subtract(Vec3 other) {
      scratch.set(this.x - other.x, this.y - other.y, this.z - other.z);
      return scratch;
   }

   public final long distance(Vec3 other) {
      // Uses the scratch vector from subtract at once, before anything can overwrite it.
      return this.subtract(other).length();
   }

   public final long dot(Vec3 other) {
      return this.x * other.x + this.y * other.y + this.z * other.z;
   }

   // Returns a shared instance that is overwritten by the next call.
   public final Vec3 cross(Vec3 other) {
      scratch.set(this.y * other.z - this.z * other.y, this.z * other.x - this.x * other.z, this.x * other.y - this.y * other.x);
      return scratch;
   }

   public final void rotateX(int degrees) {
      MathUtil.setRotationX(MathUtil.cosDeg(degrees), MathUtil.sinDeg(degrees));
      this.transform(MathUtil.rotationX);
   }

   public final void rotateY(int degrees) {
      MathUtil.setRotationY(MathUtil.cosDeg(degrees), MathUtil.sinDeg(degrees));
      this.transform(MathUtil.rotationY);
   }

   public final void scale(long sx, long sy, long sz) {
      MathUtil.setScale(sx, sy, sz);
      this.transform(MathUtil.scaleMatrix);
   }

   public final void copyFrom(Vec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void set(long x, long y, long z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final long distanceSquared(Vec3 other) {
      return this.subtract(other).lengthSquared();
   }

   private long lengthSquared() {
      return this.x * this.x + this.y * this.y + this.z * this.z;
   }

   public final void translateBy(Vec3 offset) {
      // Only the offset's coordinates are read, and they are read immediately, so offset may be
      // the scratch vector from subtract.
      MathUtil.setTranslation(offset.x, offset.y, offset.z);
      this.transform(MathUtil.translateMatrix);
   }

   public final void translate(long dx, long dy, long dz) {
      MathUtil.setTranslation(dx, dy, dz);
      this.transform(MathUtil.translateMatrix);
   }
   
   
}
