/*
 * Draws one frame of the 3D scene on a 240 by 320 screen. A frame needs reset, camera setup,
 * projectModel for each model, then sortByDepth and drawAll. Faces of negative type are culled,
 * split into triangles, clipped against a plane focalLength ahead of the camera and copied into
 * pooled triangles, while sprites and cars are queued whole. Each queued item gets a
 * squared-distance depth and items are drawn farthest first. Sprites and cars are drawn as images
 * sized by their projected height, and the other triangles are filled with their color.
 */
package racing;

import com.GameData;
import com.RacerCanvas;
import javax.microedition.lcdui.Graphics;

public final class Renderer
{
  public Vec3 viewDir;
  /**
   * These four vectors are viewDir turned ±45 degrees about Y and about X, and only the back-face
   * test in clipPolygon uses them.
   */
  public Vec3 basisW;
  public Vec3 basisX;
  public Vec3 basisY;
  public Vec3 basisZ;
  /**
   * These arrays are shared by every Renderer. They record which of the current triangle's
   * vertices lie in front of or behind the clip plane.
   */
  private static int[] frontIndices = new int[3];
  private static int[] backIndices = new int[3];
  /**
   * fillTriangle uses this field to hold the largest absolute screen coordinate.
   */
  private long maxDepth = 0L;
  private int yaw;
  /**
   * The center of the 240 by 320 clip area. Projected coordinates are relative to it, with y
   * pointing up.
   */
  private int offsetX = 120;
  private int offsetY = 160;
  private Primitive[] polygons;
  /**
   * Preallocated triangles that enqueuePolygon hands out in order. poolCount is the next free
   * triangle, and reset rewinds it.
   */
  private Primitive[] polygonPool;
  private int poolCount;
  /**
   * depths and polygons are indexed by enqueue order, and after sortByDepth drawOrder lists those
   * indices farthest first.
   */
  private int[] depths;
  private short[] drawOrder;
  private int polygonCount;
  /**
   * A point focalLength ahead of the camera. The clip plane passes through it, facing viewDir.
   */
  public Vec3 invView = null;
  public final Vector2[] screenPoints = new Vector2[3];
  public final Vec3[] vertexBuffer = new Vec3[3];
  /**
   * Holds the result of projectVertex, which each call overwrites.
   */
  public final Vector2 projected = new Vector2();
  private Vec3 tmpA = new Vec3();
  private Vec3 tmpB = new Vec3();
  private Vec3 tmpC = new Vec3();
  private Vec3 tmpD = new Vec3();
  private Vec3 tmpE = new Vec3();
  private long sx0;
  private long sx1;
  private long sx2;
  private long maxX;
  private long minX;
  private long sy0;
  private long sy1;
  private long sy2;
  private long maxY;
  private long minY;
  private static int focalLength = 64;
  private static Vec3 scratchVec = new Vec3();
  private int capacity = 400;
  /**
   * All camera math uses cameraTransform. cameraCopy mirrors it and is the object that getCamera
   * hands out.
   */
  private Vec3 cameraTransform;
  private Vec3 cameraCopy;
  private int tilt;

  public Renderer()
  {
    init();
  }

  /**
   * Takes the geometry from vertexBuffer. polygon supplies only its type and color, or itself as
   * the queued object. Once capacity is reached, further triangles are dropped.
   */
  private void enqueuePolygon(Primitive polygon) {
    if (polygonCount >= depths.length) {
      System.out.println("[BUFFER OVERFLOWED]");
      return;
    }

    long depth;
    if (polygon.getType() == -2) {
      // farthest vertex decides the depth
      scratchVec.set(vertexBuffer[0].x, vertexBuffer[0].y, vertexBuffer[0].z);
      long first;
      depth = first = cameraTransform.distanceSquared(scratchVec);
      scratchVec.set(vertexBuffer[1].x, vertexBuffer[1].y, vertexBuffer[1].z);
      long l2 = cameraTransform.distanceSquared(scratchVec);
      if (depth < l2)
        depth = l2;
      scratchVec.set(vertexBuffer[2].x, vertexBuffer[2].y, vertexBuffer[2].z);
      long l3 = cameraTransform.distanceSquared(scratchVec);
      if (depth < l3)
        depth = l3;
    } else {
      // Other types use the squared distance to the midpoint of vertices 0 and 2. Because + binds
      // tighter than >>, each term is (a + b) >> 1.
      scratchVec.set(vertexBuffer[0].x + vertexBuffer[2].x >> 1, vertexBuffer[0].y + vertexBuffer[2].y >> 1, vertexBuffer[0].z + vertexBuffer[2].z >> 1);

      depth = cameraTransform.distanceSquared(scratchVec);
    }

    // Sprites (types 30 to 33) and cars (type 50) are queued by reference and later projected from
    // their own vertices. Every other type gets a pooled triangle holding copies, because
    // vertexBuffer is overwritten for the next triangle.
    if ((polygon.getType() == 50) || (polygon.getType() == 30) || (polygon.getType() == 31) || (polygon.getType() == 32) || (polygon.getType() == 33))
    {
      polygons[polygonCount] = polygon;
    } else
    {
      polygons[polygonCount] = polygonPool[poolCount];
      poolCount += 1;

      polygons[polygonCount].vertices[0].copyFrom(vertexBuffer[0]);
      polygons[polygonCount].vertices[1].copyFrom(vertexBuffer[1]);
      polygons[polygonCount].vertices[2].copyFrom(vertexBuffer[2]);
      polygons[polygonCount].setColor(polygon.getColor());
      polygons[polygonCount].setType(polygon.getType());
    }

    // The squared distance is narrowed to int for sorting.
    depths[polygonCount] = (int)depth;
    polygonCount += 1;
  }

  /**
   * Relies on sortByDepth having filled drawOrder. Each projected point is copied out because
   * projectVertex reuses one object, and only three points are kept per item.
   */
  public final void drawAll()
  {
    RacerCanvas.currentGraphics.setClip(0, 0, 240, 320);
    for (int i = 0; i < polygonCount; i++) {
      short id = drawOrder[i];
      Primitive polygon = polygons[id];

      for (int j = 0; j < polygon.getVertexCount(); j++) {
        screenPoints[j].copyFrom(projectVertex(polygon.vertices[j]));
      }

      if (polygon.getType() >= 0)
        drawPrimitive(polygon);
      else
        fillTriangle(polygon.getColor());
    }
  }

  public final int getAngle()
  {
    return this.yaw;
  }

  public final Vec3 getCamera()
  {
    return this.cameraCopy;
  }

  /**
   * Sets the per-frame limit at 400 queued items and allocates every pooled triangle up front, so
   * queuing only reuses them.
   */
  private void init() {
    this.capacity = 400;
    this.polygons = new Primitive[this.capacity];
    this.polygonPool = new Primitive[this.capacity];
    this.drawOrder = new short[this.capacity];
    this.depths = new int[this.capacity];

    this.polygonCount = 0;
    this.poolCount = 0;
    this.cameraTransform = new Vec3();
    this.cameraCopy = new Vec3();
    this.viewDir = new Vec3();
    this.basisX = new Vec3();
    this.basisY = new Vec3();
    this.basisZ = new Vec3();
    this.basisW = new Vec3();
    this.invView = new Vec3();

    this.yaw = 0;
    this.tilt = 0;

    updateBasis();

    for (int i = 0; i < this.screenPoints.length; i++) {
      this.screenPoints[i] = new Vector2();
      this.vertexBuffer[i] = new Vec3();
    }

    for (int i = 0; i < this.polygonPool.length; i++)
      this.polygonPool[i] = new Primitive(3);
  }

  /**
   * Moves the camera along y by height, then refreshes the copy and the clip basis.
   */
  public final void raise(int height)
  {
    this.cameraTransform.translate(0L, height, 0L);
    this.cameraCopy.copyFrom(this.cameraTransform);
    updateBasis();
  }

  /**
   * Changes only yaw; viewDir, the basis vectors and invView keep their old values until
   * setPosition, raise or setCamera calls updateBasis. If angleOf returns -1, yaw is left
   * unchanged.
   */
  public final void turnToward(Vec3 direction)
  {
    int i;
    if ((i = MathUtil.angleOf(direction)) == -1)
      return;
    int diff = i - this.yaw;
    int j;
    // turn two thirds of the way along the shorter side
    if ((j = Math.abs(diff)) > 180) {
      // For example, yaw 350 toward 10 gives diff -340, a short way of 20, and a step of 13, so
      // yaw becomes (350 + 360 + 13) % 360 = 3.
      j = 360 - j;
      int step = j * 2 / 3;
      if (diff > 0)
        j = -step;
      else
        j = step;
    } else if (diff != 0) {
      j = j * 2 / 3;
      if (diff <= 0)
        j = -j;
    }
    else {
      j = 0;
    }
    // Adding 360 keeps the sum non-negative before the modulo. For example, yaw 0 toward 90 gives
    // j = 60, so yaw becomes 60.
    this.yaw += 360 + j;
    this.yaw %= 360;
  }

  public final void sortByDepth()
  {
    int i;
    for (i = 0; i < this.polygonCount; i++) {
      this.drawOrder[i] = ((short)i);
    }

    // insertion sort, farthest first; cars (type 50) are never moved ahead of type -2 polygons
    for (i = 1; i < this.polygonCount; i++) {
      // At the start of each pass drawOrder[i] still equals i, because only slots below i have
      // moved. Entry i goes in front of the first earlier entry with a strictly smaller depth, so
      // ties keep enqueue order; for example, depths 5, 9, 7 give the order 1, 2, 0.
      long j = this.depths[this.drawOrder[i]];

      for (int k = 0; k < i; k++) {
        if (((this.polygons[this.drawOrder[i]].getType() != 50) || (this.polygons[this.drawOrder[k]].getType() != -2)) && (j > this.depths[this.drawOrder[k]])) {
          for (int m = i; m > k; m--) {
            this.drawOrder[m] = this.drawOrder[(m - 1)];
          }
          this.drawOrder[k] = ((short)i);
          break;
        }
        // Reaching the last k without inserting leaves entry i where it is.
        if (k + 1 < i)
          continue;
        this.drawOrder[i] = ((short)i);
      }
    }
  }

  /**
   * Works from the bounding box of the three projected points: its horizontal center, bottom edge
   * and height in pixels.
   */
  private void drawPrimitive(Primitive polygon)
  {
    Graphics graphics = RacerCanvas.currentGraphics;

    this.sx0 = (this.screenPoints[0].xCoord + this.offsetX);
    // Screen y grows downward, so the projected y is subtracted from the center.
    this.sy0 = (this.offsetY - this.screenPoints[0].yCoord);
    this.sx1 = (this.screenPoints[1].xCoord + this.offsetX);
    this.sy1 = (this.offsetY - this.screenPoints[1].yCoord);
    this.sx2 = (this.screenPoints[2].xCoord + this.offsetX);
    this.sy2 = (this.offsetY - this.screenPoints[2].yCoord);

    this.minX = this.sx0;
    this.maxX = this.sx0;
    if (this.minX > this.sx1) this.minX = this.sx1;
    if (this.maxX < this.sx1) this.maxX = this.sx1;
    if (this.minX > this.sx2) this.minX = this.sx2;
    if (this.maxX < this.sx2) this.maxX = this.sx2;

    this.minY = this.sy0;
    this.maxY = this.sy0;
    if (this.minY > this.sy1) this.minY = this.sy1;
    if (this.maxY < this.sy1) this.maxY = this.sy1;
    if (this.minY > this.sy2) this.minY = this.sy2;
    if (this.maxY < this.sy2) this.maxY = this.sy2;

    int centerX = (int)(this.minX + this.maxX >> 1);
    int bottomY = (int)this.maxY;
    int height = (int)(this.maxY - this.minY);

    if (polygon.getType() != 50) {
      // pick the first sprite size the projected height exceeds
      for (int m = 0; m < 7; m++) {
        // The threshold is scaled by 2/5 in integer math. If the height exceeds none of the seven
        // thresholds, the sprite is neither drawn nor advanced.
        if (height <= GameData.sizeThresholds[m] * 2 / 5) continue;
        polygon.setAction(m);
        polygon.draw(graphics, centerX, bottomY);
        polygon.advanceFrame();

        break;
      }
    }
    else
    {
      // Type 50 primitives are RaceCar objects, and their trackPos is compared with the camera yaw
      // to choose which side of the car is shown.
      int heading = ((RaceCar)polygon).trackPos;
      int side = 0;
      if (MathUtil.isAngleGreater(heading, this.yaw))
      {
        // Each 15 units of angleBetween is one side step, clamped to -3..3, and isAngleGreater
        // picks the sign. For example, 40 gives 2, and 70 gives 4, which is clamped to 3.
        side = -MathUtil.angleBetween(heading, this.yaw) / 15;
        if (side < -3)
          side = -3;
      }
      else
      {
        side = MathUtil.angleBetween(heading, this.yaw) / 15;
        if (side > 3)
          side = 3;
      }
      ((RaceCar)polygon).paint(graphics, centerX, bottomY - height / 2, height, side);
    }
  }

  private void fillTriangle(int color)
  {
    Graphics graphics = RacerCanvas.currentGraphics;

    this.sx0 = (this.screenPoints[0].xCoord + this.offsetX);
    this.sy0 = (this.offsetY - this.screenPoints[0].yCoord);
    this.sx1 = (this.screenPoints[1].xCoord + this.offsetX);
    this.sy1 = (this.offsetY - this.screenPoints[1].yCoord);
    this.sx2 = (this.screenPoints[2].xCoord + this.offsetX);
    this.sy2 = (this.offsetY - this.screenPoints[2].yCoord);

    this.maxDepth = 0L;
    // A vertex projected at zero depth lies near Integer.MAX_VALUE, so its triangle always fails
    // the bound below. The bound also keeps the int casts in range.
    if (this.maxDepth < Math.abs(this.sx0)) {
      this.maxDepth = MathUtil.absLong(this.sx0);
    }
    if (this.maxDepth < Math.abs(this.sx1)) {
      this.maxDepth = MathUtil.absLong(this.sx1);
    }
    if (this.maxDepth < Math.abs(this.sx2)) {
      this.maxDepth = MathUtil.absLong(this.sx2);
    }

    if (this.maxDepth < Math.abs(this.sy0)) {
      this.maxDepth = MathUtil.absLong(this.sy0);
    }
    if (this.maxDepth < Math.abs(this.sy1)) {
      this.maxDepth = MathUtil.absLong(this.sy1);
    }
    if (this.maxDepth < Math.abs(this.sy2)) {
      this.maxDepth = MathUtil.absLong(this.sy2);
    }

    // skip triangles with coordinates too large to draw
    if (this.maxDepth > 800000L) {
      return;
    }

    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(color);
    graphics.fillTriangle((int)this.sx0, (int)this.sy0, (int)this.sx1, (int)this.sy1, (int)this.sx2, (int)this.sy2);
  }

  /**
   * A point counts as in front when (p - invView)·viewDir > 0, that is, past the plane through
   * invView facing viewDir.
   */
  public final void clipPolygon(Primitive polygon)
  {
    int i = 0;
    Vec3 relative;
    // skip polygons lying wholly behind the view plane
    for (i = 0; i < polygon.getVertexCount(); i++) {
      relative = polygon.vertices[i].subtract(this.invView);
      if (relative.dot(this.viewDir) > 0L) {
        break;
      }
      if (i == polygon.getVertexCount() - 1)
        return;
    }
    // Sprite and car faces skip culling and clipping, and their first three vertices only feed the
    // depth.
    if (polygon.getType() >= 0) {
      this.vertexBuffer[0].copyFrom(polygon.vertices[0]);
      this.vertexBuffer[1].copyFrom(polygon.vertices[1]);
      this.vertexBuffer[2].copyFrom(polygon.vertices[2]);
      enqueuePolygon(polygon);
    } else {
      // The face normal comes from two edges, so its sign depends on vertex winding. A face is
      // dropped when its normal points along both Y-turned side vectors, or along both X-turned
      // ones.
      relative = new Vec3(polygon.vertices[1].subtract(polygon.vertices[0])).cross(polygon.vertices[2].subtract(polygon.vertices[1]));

      // cull faces turned away from the view
      if (((relative.dot(this.basisX) > 0L) && (relative.dot(this.basisY) > 0L)) || ((relative.dot(this.basisZ) > 0L) && (relative.dot(this.basisW) > 0L)))
      {
        return;
      }

      // A three-vertex face gives one triangle (0,1,2), and a four-vertex face gives a second
      // triangle (2,3,0) that shares the 0–2 diagonal.
      for (int j = 0; j <= polygon.getVertexCount() - 3; j++) {
        if (j == 0) {
          this.vertexBuffer[0].copyFrom(polygon.vertices[0]);
          this.vertexBuffer[1].copyFrom(polygon.vertices[1]);
          this.vertexBuffer[2].copyFrom(polygon.vertices[2]);
        } else if (j == 1) {
          this.vertexBuffer[0].copyFrom(polygon.vertices[2]);
          this.vertexBuffer[1].copyFrom(polygon.vertices[3]);
          this.vertexBuffer[2].copyFrom(polygon.vertices[0]);
        } else {
          System.out.println("[NOT ALLOWED]");
        }

        // k counts the vertices in front and m those behind. A triangle with none in front adds
        // nothing.
        int k = 0; int m = 0;

        for (i = 0; i < 3; i++) {
          Vec3 vector = this.vertexBuffer[i].subtract(this.invView);
          if (vector.dot(this.viewDir) > 0L) {
            frontIndices[k] = i;
            k++;
          } else {
            backIndices[m] = i;
            m++;
          }
        }

        // clip the triangle against the view plane
        Vec3 intersection;
        // With all three vertices in front, the triangle is queued unchanged.
        if (k == 3) {
          enqueuePolygon(polygon);
        }
        else if (k == 2) {
          // With two vertices in front, the piece has four sides and is queued as triangles A-B-D
          // and A-D-E, where D and E are the points MathUtil.lineIntersect returns for edges B–C
          // and A–C.
          this.tmpA.copyFrom(this.vertexBuffer[frontIndices[0]]);
          this.tmpB.copyFrom(this.vertexBuffer[frontIndices[1]]);
          this.tmpC.copyFrom(this.vertexBuffer[backIndices[0]]);

          // A null result skips the rest of this triangle, so nothing from it is queued.
          if ((intersection = MathUtil.lineIntersect(this.tmpB, this.tmpC, this.viewDir, this.invView)) == null)
            continue;
          this.tmpD.copyFrom(intersection);

          // Picks the vertex order so that the new triangles keep the cyclic order the source
          // vertices had.
          boolean inOrder = MathUtil.isCyclicOrder(frontIndices[0], frontIndices[1], backIndices[0]);

          this.vertexBuffer[0].copyFrom(this.tmpA);
          if (inOrder) {
            this.vertexBuffer[1].copyFrom(this.tmpB);
            this.vertexBuffer[2].copyFrom(this.tmpD);
          } else {
            this.vertexBuffer[1].copyFrom(this.tmpD);
            this.vertexBuffer[2].copyFrom(this.tmpB);
          }
          enqueuePolygon(polygon);

          // A null result here keeps the first triangle, which is already queued.
          if ((intersection = MathUtil.lineIntersect(this.tmpA, this.tmpC, this.viewDir, this.invView)) == null)
            continue;
          this.tmpE.copyFrom(intersection);

          this.vertexBuffer[0].copyFrom(this.tmpA);
          if (inOrder) {
            this.vertexBuffer[1].copyFrom(this.tmpD);
            this.vertexBuffer[2].copyFrom(this.tmpE);
          } else {
            this.vertexBuffer[1].copyFrom(this.tmpE);
            this.vertexBuffer[2].copyFrom(this.tmpD);
          }
          enqueuePolygon(polygon);
        }
        else if (k == 1) {
          // With one vertex in front, the piece is the single triangle A-D-E, built on edges A–B
          // and A–C.
          this.tmpA.copyFrom(this.vertexBuffer[frontIndices[0]]);
          this.tmpB.copyFrom(this.vertexBuffer[backIndices[0]]);
          this.tmpC.copyFrom(this.vertexBuffer[backIndices[1]]);

          boolean inOrder = MathUtil.isCyclicOrder(frontIndices[0], backIndices[0], backIndices[1]);

          if ((intersection = MathUtil.lineIntersect(this.tmpA, this.tmpB, this.viewDir, this.invView)) == null)
            continue;
          this.tmpD.copyFrom(intersection);

          if ((intersection = MathUtil.lineIntersect(this.tmpA, this.tmpC, this.viewDir, this.invView)) == null)
            continue;
          this.tmpE.copyFrom(intersection);

          this.vertexBuffer[0].copyFrom(this.tmpA);
          if (inOrder) {
            this.vertexBuffer[1].copyFrom(this.tmpD);
            this.vertexBuffer[2].copyFrom(this.tmpE);
          } else {
            this.vertexBuffer[1].copyFrom(this.tmpE);
            this.vertexBuffer[2].copyFrom(this.tmpD);
          }

          enqueuePolygon(polygon);
        }
      }
    }
  }

  /**
   * Models whose parts are still null, because load has not run, add nothing.
   */
  public final void projectModel(Model model)
  {
    Primitive[] parts = model.parts;
    if (parts != null)
      for (int i = 0; i < parts.length; i++)
        clipPolygon(parts[i]);
  }

  /**
   * Moves the vertex into camera space by undoing yaw and then tilt, and divides by |z|. For
   * example, focal 64 with x = 100 and z = -200 gives 32.
   */
  private Vector2 projectVertex(Vec3 vertex)
  {
    (vertex = vertex.subtract(this.cameraTransform)).rotateY(-this.yaw);
    vertex.rotateX(-this.tilt);

    // points with zero depth are sent far off screen
    long x = Integer.MAX_VALUE; long y = Integer.MAX_VALUE;

    if (vertex.z != 0L) {
      x = focalLength * vertex.x / Math.abs(vertex.z);
      y = focalLength * vertex.y / Math.abs(vertex.z);
    }

    this.projected.set(x, y);

    return this.projected;
  }

  /**
   * At yaw and tilt 0 the view looks along -z. viewDir is tilted about X and then turned about Y,
   * so a setFocalLength call takes effect at the next update.
   */
  private void updateBasis()
  {
    this.viewDir.set(0L, 0L, -focalLength);
    this.viewDir.rotateX(this.tilt);
    this.viewDir.rotateY(this.yaw);

    this.basisX.copyFrom(this.viewDir);
    this.basisY.copyFrom(this.viewDir);
    this.basisZ.copyFrom(this.viewDir);
    this.basisW.copyFrom(this.viewDir);

    this.basisX.rotateY(-45);
    this.basisY.rotateY(45);
    this.basisZ.rotateX(-45);
    this.basisW.rotateX(45);

    this.invView.copyFrom(this.cameraTransform);
    this.invView.translateBy(this.viewDir);
  }

  /**
   * Drops the buffers and camera vectors, after which this instance can no longer queue or draw.
   */
  public final void release()
  {
    this.cameraTransform = null;
    this.viewDir = null;
    this.basisX = null;
    this.basisY = null;
    this.basisZ = null;
    this.basisW = null;
    this.invView = null;
    this.polygons = null;
    this.polygonPool = null;
    this.drawOrder = null;
    this.depths = null;
  }

  /**
   * Must run between frames, because it rewinds the queue and pool so the previous frame's entries
   * are overwritten rather than kept.
   */
  public final void reset()
  {
    this.polygonCount = 0;
    this.poolCount = 0;
  }

  /**
   * Sets yaw and tilt outright. A zero-length direction keeps the old tilt, and if angleOf returns
   * -1 nothing changes.
   */
  public final void setCamera(Vec3 direction)
  {
    long length = direction.length();

    int i;
    if ((i = MathUtil.angleOf(direction)) == -1)
      return;
    this.yaw = i;
    if (length != 0L) {
      // Passes y/length as a 16.16 fixed-point ratio, for example 32768 when y is half the length.
      this.tilt = MathUtil.asinDegrees((direction.y << 16) / length);
    }
    updateBasis();
  }

  /**
   * The value is static, so it applies to every Renderer, in both projection and clipping.
   */
  public static void setFocalLength(int length) {
    focalLength = length;
  }

  public final void setPosition(Vec3 position) {
    this.cameraTransform.copyFrom(position);
    this.cameraCopy.copyFrom(this.cameraTransform);
    updateBasis();
  }
}
