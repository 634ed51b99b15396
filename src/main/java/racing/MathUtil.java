/*
 * Integer and fixed-point math for the 3D code: degree-based sine and cosine read from a 360-entry
 * table loaded from a resource, an inverse sine found by binary search, and a full-circle vector
 * angle built on it. It also provides an integer square root, angle comparison helpers and a
 * line–plane intersection. The four public 4x4 matrices hold 16.16 fixed-point values with 65536
 * as one. The set methods overwrite their changing entries in place and Vec3 applies the matrix
 * right after, so every caller shares these instances and each set must be followed by its
 * transform before that matrix is set again.
 */
package racing;

import util.GameUtil;

public final class MathUtil {
   public static long[][] rotationX;
	  public static long[][] rotationY;
   public static long[][] scaleMatrix;
   public static long[][] translateMatrix;
   /**
    * Indexed by whole degrees 0..359; every lookup goes through normalizeDeg first.
    */
   public static final int[] sinTable = new int[360];
   /**
    * Returned by lineIntersect, so each call overwrites the point returned by the previous one.
    */
   private static Vec3 scratch;

   static {
      GameUtil.readInts("/res/sin.bin", 0, sinTable);
      translateMatrix = new long[][]{{65536L, 0L, 0L, 0L}, {0L, 65536L, 0L, 0L}, {0L, 0L, 65536L, 0L}, {0L, 0L, 0L, 65536L}};
      scaleMatrix = new long[][]{{0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L}, {0L, 0L, 0L, 65536L}};
      rotationX = new long[][]{{65536L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L}, {0L, 0L, 0L, 0L}, {0L, 0L, 0L, 65536L}};
      rotationY = new long[][]{{0L, 0L, 0L, 0L}, {0L, 65536L, 0L, 0L}, {0L, 0L, 0L, 0L}, {0L, 0L, 0L, 65536L}};
      scratch = new Vec3();
   }

   public static int absInt(int value) {
      if(value < 0) {
         value = -value;
      }

      return value;
   }

   public static long absLong(long value) {
      if(value < 0L) {
         value = -value;
      }

      return value;
   }

   // Binary search over the sine table in the range -90..90 degrees.
   public static int asinDegrees(long value) {
      int low = -90;
      int high = 90;
      int angle = 0;

      // Halves the range each step and stops when the midpoint equals one bound, which happens
      // once the bounds are one apart: low -1 and high 0 give (-1)/2 = 0 in Java, equal to high.
      // It relies on sine rising over -90..90; negative angles go through normalizeDeg, so -45
      // reads index 315.
      for(; angle != low && angle != high; angle = (low + high) / 2) {
         int sin = sinDeg(angle);
         if(value > sin) {
            low = angle;
         } else {
            // An exact match with the table returns at once.
            if(value >= sin) {
               return angle;
            }

            high = angle;
         }
      }

      return angle;
   }

   public static int cosDeg(int degrees) {
      // Cosine is sine shifted by 90 degrees: 0 reads index 90, and 300 reads (300 + 450) % 360 =
      // 30.
      return sinTable[( normalizeDeg(degrees) + 360 + 90) % 360];
   }

   public static int angleOf(Vec3 v) {
      // Passing -z as the second argument makes the result a heading in the x–z plane.
      return atan2Deg(v.x, -v.z);
   }

   public static boolean isCyclicOrder(int first, int second, int third) {
      // True only for the three rotations of 0,1,2; reversed orders such as 2,1,0 and repeated
      // values give false.
      return first == 0 && second == 1 && third == 2 || first == 1 && second == 2 && third == 0 || first == 2 && second == 0 && third == 1;
   }

   public static int angleBetween(int a, int b) {
      int diff;
      // Takes the shorter way round, 0..180: 350 and 10 differ by 340, so 20 is returned.
      return ( diff = absInt( normalizeDeg(a) -  normalizeDeg(b))) < 180?diff:360 - diff;
   }

   public static boolean isAngleGreater(int a, int b) {
      int nA = normalizeDeg(a);
      int nB = normalizeDeg(b);

      // Compares along the shorter arc, so crossing 0 flips the plain comparison: a = 10 and b =
      // 350 differ by 340, so 10 counts as greater.
      if (absInt(nA - nB) < 180) {
          return nA > nB;
      } else {
          return nA < nB;
      }
  }

   public static int max(int a, int b) {
      if(a > b) {
         b = a;
      }

      return b;
   }

   public static void setRotationX(int cos, int sin) {
      rotationX[1][1] = cos;
      rotationX[1][2] = -sin;
      rotationX[2][1] = sin;
      rotationX[2][2] = cos;
   }

   public static void setRotationY(int cos, int sin) {
      rotationY[0][0] = cos;
      rotationY[0][2] = sin;
      rotationY[2][0] = -sin;
      rotationY[2][2] = cos;
   }

   public static void setScale(long sx, long sy, long sz) {
      // Whole-number factors are shifted into 16.16, so a factor 2 stores 131072 and the final
      // >>16 in transform doubles the coordinate.
      scaleMatrix[0][0] = sx << 16;
      scaleMatrix[1][1] = sy << 16;
      scaleMatrix[2][2] = sz << 16;
   }

   public static void setTranslation(long dx, long dy, long dz) {
      // Offsets are shifted into 16.16 to match the diagonal of 65536, so translating x = 1 by 5
      // gives (65536 + 327680) >> 16 = 6.
      translateMatrix[0][3] = dx << 16;
      translateMatrix[1][3] = dy << 16;
      translateMatrix[2][3] = dz << 16;
   }

   public static int sinDeg(int degrees) {
      degrees = normalizeDeg(degrees);
      return sinTable[degrees];
   }

   // Integer square root, bit by bit.
   public static long sqrt(long value) {
      long root = 0L;

      // Bit-pair method starting at 2^30: yields the floor of the root for inputs 0..2^32-1, with
      // a result below 65536; e.g. 10 yields 3 once the bits 4 and 1 are accepted.
      for(long bit = 1073741824L; bit != 0L; bit >>= 2) {
         long trial = root | bit;
         root >>= 1;
         if(value >= trial) {
            value -= trial;
            root |= bit;
         }
      }

      return root;
   }

   public static int normalizeDeg(int degrees) {
      if(degrees < 0) {
         // Negative input is wrapped into 0..359: -30 gives 360 - 390 % 360 = 330, and -360 gives
         // 360, which the final % turns into 0.
         degrees = 360 - (360 -  degrees) % 360;
      }

      return degrees % 360;
   }

   // Intersects the line through lineStart and lineEnd with the plane through planePoint
   // with the given normal. Returns a shared instance, or null if there is no single point.
   public static Vec3 lineIntersect(Vec3 lineStart, Vec3 lineEnd, Vec3 normal, Vec3 planePoint) {
      long x1 = lineStart.x;
      long y1 = lineStart.y;
      long z1 = lineStart.z;
      long x2 = lineEnd.x;
      long y2 = lineEnd.y;
      long z2 = lineEnd.z;
      long px = planePoint.x;
      long py = planePoint.y;
      long pz = planePoint.z;
      long nx = normal.x;
      long ny = normal.y;
      long nz = normal.z;

      try {
         long x;
         long y;
         long z;
         // Picks the coordinate to parametrize by: x when it changes along the line, otherwise y,
         // otherwise the line runs along z and z is solved directly from the plane equation.
         if(x2 == x1) {
            x = x1;
            if(y2 == y1) {
               if(nz == 0L) {
                  return null;
               }

               y = y1;
               z = pz - ((x1 - px) * nx + (y1 - py) * ny) / nz;
            } else {
               long denominator = ny * (y2 - y1) + nz * (z2 - z1);
               // A zero denominator means the line is parallel to the plane or lies in it, so
               // there is no single point.
               if(denominator == 0L) {
                  return null;
               }

               y = (y1 * nz * (z2 - z1) + (y2 - y1) * (py * ny - nx * (x1 - px) - nz * (z1 - pz))) / denominator;
               z = (y - y1) * (z2 - z1) / (y2 - y1) + z1;
            }
         } else {
            long denominator = nx * (x2 - x1) + ny * (y2 - y1) + nz * (z2 - z1);
            if(denominator == 0L) {
               return null;
            }

            x = (x1 * (ny * (y2 - y1) + nz * (z2 - z1)) + (x2 - x1) * (px * nx - ny * (y1 - py) - nz * (z1 - pz))) / denominator;
            y = (x - x1) * (y2 - y1) / (x2 - x1) + y1;
            z = (x - x1) * (z2 - z1) / (x2 - x1) + z1;
         }

         scratch.set(x, y, z);
         return scratch;
      } catch (ArithmeticException e) {
         return null;
      }
   }

   public static int atan2Deg(long x, long y) {
      long length;
      // A zero-length vector has no direction, so -1 is returned, outside the 0..359 range of real
      // results.
      if((length = sqrt(x * x + y * y)) == 0L) {
         return -1;
      } else {
         // Passes |x| over length as a 16.16 ratio, so the search yields an angle a in 0..90; the
         // branches then place it by quadrant: x>0,y>0 gives 360-a after normalizing, x<=0,y>0
         // gives a, x<0,y<=0 gives 180-a, and x>=0,y<=0 gives a+180.
         int angle = asinDegrees(Math.abs(x << 16) / length);
         if(y <= 0L) {
            if(x >= 0L) {
               angle += 180;
            } else {
               angle = 180 - angle;
            }
         } else if(x > 0L) {
            angle = -angle;
         }

         return normalizeDeg(angle);
      }
   }
}
