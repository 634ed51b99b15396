/*
 * Builds the world-space faces of one track object. load picks vertex and face tables by kind and
 * id. Kind 0 gives a mesh of colored faces whose colors depend on GameStorage.world. Kind 1 gives
 * one three-vertex sprite face that carries an Animator and uses the id as its type. The vertices
 * are then scaled, moved by position and rotated about the point that transform tracks.
 */
package racing;

import com.GameData;
import com.GameStorage;
import com.RacerCanvas;
import app.sprite.Animator;

public final class Model
{
  protected int kind;
  protected int id;
  protected int scaleX;
  protected int scaleZ;
  protected int scaleY;
  protected int angle;
  public int frameIndex;
  public Vec3 position;
  protected Vec3 transform;
  public Primitive[] parts;
  public int[] colors;

  /**
   * Only stores settings, so parts stay null until load runs. The azimuth is kept negated as the Y
   * rotation angle.
   */
  public Model(int kind, int id, Vec3 position, int scaleX, int scaleZ, int scaleY, int azimuth)
  {
    this.kind = kind;
    this.id = id;
    this.position = new Vec3(position);
    this.scaleX = scaleX;
    this.scaleZ = scaleZ;
    this.scaleY = scaleY;
    this.angle = (-azimuth);
    this.frameIndex = 0;
  }

  /**
   * Only kind 0 with id 1, 2, 3, 10, 11 or 12, and kind 1 with id 30 to 33, are given tables here.
   * Any other pair leaves vertices and indices null.
   */
  public final void load()
  {
    this.transform = new Vec3();

    int[][] vertices = null;
    int[][] indices = null;
    switch (this.kind) {
    case 0:
      switch (this.id) {
      case 1:
        vertices = GameData.boxVertices;
        indices = GameData.boxFaces;
        // Color tables have one row per world, except marking colors, which are shared by every
        // world.
        this.colors = GameData.boxColors[GameStorage.world];
        break;
      case 2:
        vertices = GameData.pyramidVertices;
        indices = GameData.boxFaces;
        this.colors = GameData.pyramidColors[GameStorage.world];
        break;
      case 3:
        vertices = GameData.pyramidVertices;
        indices = GameData.boxFaces;
        this.colors = GameData.lightPyramidColors[GameStorage.world];
        break;
      case 10:
        vertices = GameData.signVertices;
        indices = GameData.signFaces;
        this.colors = GameData.signColors[GameStorage.world];
        break;
      case 11:
        vertices = GameData.fenceVertices;
        indices = GameData.fenceFaces;
        this.colors = GameData.fenceColors[GameStorage.world];
        break;
      case 12:
        vertices = GameData.markingVertices;
        indices = GameData.markingFaces;
        this.colors = GameData.markingColors;
      }

      break;
    case 1:
      switch (this.id) {
      case 30:
        vertices = GameData.spriteVertices;
        indices = GameData.spriteFaces;
        break;
      case 31:
      case 32:
      case 33:
        // These three sprite ids replace the vertical scale given to the constructor before
        // scaleParts reads it.
        this.scaleY = 10;
        vertices = GameData.spriteVertices;
        indices = GameData.spriteFaces;
      }

      break;
    }

    switch (this.kind) {
    case 0:
      // Creates one primitive per face, sized to that face's index count. Without a color table a
      // face keeps color 0. Every face keeps type -1, so Renderer fills it as a polygon.
      this.parts = new Primitive[indices.length];
      for (int i = 0; i < this.parts.length; i++) {
        this.parts[i] = new Primitive(indices[i].length);
        if (this.colors == null)
          continue;
        this.parts[i].setColor(this.colors[i]);
      }
      break;
    case 1:
      // A sprite is one triangle whose type is the id, so Renderer queues it whole and draws it
      // through its animator.
      this.parts = new Primitive[1];
      this.parts[0] = new Primitive(3);
      this.parts[0].setType(this.id);
      switch (this.id) {
      case 30:
        this.parts[0].animator = new Animator(RacerCanvas.effectPack, 2 + GameStorage.world, false);
        break;
      case 31:
        this.parts[0].animator = new Animator(RacerCanvas.effectPack, 8, false);
        break;
      case 32:
        this.parts[0].animator = new Animator(RacerCanvas.effectPack, 9, false);
        break;
      case 33:
        this.parts[0].animator = new Animator(RacerCanvas.effectPack, 18, false);
      }
    }

    // Vertex j of face i takes the table row indices[i][j]; for example, a face {4, 5, 6} takes
    // rows 4, 5 and 6.
    for (int i = 0; i < this.parts.length; i++) {
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
      {
        int k = indices[i][j];
        this.parts[i].vertices[j].set(vertices[k][0], vertices[k][1], vertices[k][2]);
      }
    }

    // Scaling runs first. Rotation runs last and pivots on transform, which by then has been moved
    // by position.
    scaleParts(this.scaleX, this.scaleY, this.scaleZ);
    translateParts(this.position);
    rotateParts(this.angle);
  }

  private void translateParts(Vec3 offset)
  {
    this.transform.translateBy(offset);
    updateParts(offset);
  }

  /**
   * Shifts the vertices so that transform's point sits at the origin, rotates each vertex about Y,
   * then shifts them back by the saved amounts. transform ends where it started.
   */
  private void rotateParts(int angle) {
    long x = this.transform.x;
    long y = this.transform.y;
    long z = this.transform.z;
    offsetParts(-x, -y, -z);

    for (int i = 0; i < this.parts.length; i++) {
      for (int j = 0; j < this.parts[i].getVertexCount(); j++) {
        this.parts[i].vertices[j].rotateY(angle);
      }
    }
    offsetParts(x, y, z);
  }

  /**
   * Vertices are shifted by -t, scaled, then shifted by the scaled t, which places them as if
   * scaled about the origin. transform is scaled along with them.
   */
  private void scaleParts(int sx, int sy, int sz) {
    long x = this.transform.x;
    long y = this.transform.y;
    long z = this.transform.z;
    offsetParts(-x, -y, -z);

    for (int i = 0; i < this.parts.length; i++) {
      for (int j = 0; j < this.parts[i].getVertexCount(); j++) {
        this.parts[i].vertices[j].scale(sx, sy, sz);
      }
    }
    this.transform.translate(x, y, z);
    this.transform.scale(sx, sy, sz);
    updateParts(this.transform);
  }

  /**
   * Moves transform and every vertex together, which lets rotateParts and scaleParts undo their
   * offsets afterward.
   */
  private void offsetParts(long x, long y, long z)
  {
    this.transform.translate(x, y, z);
    updatePartsLong(x, y, z);
  }

  private void updateParts(Vec3 offset) {
    for (int i = 0; i < this.parts.length; i++)
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
        this.parts[i].vertices[j].translateBy(offset);
  }

  private void updatePartsLong(long x, long y, long z)
  {
    for (int i = 0; i < this.parts.length; i++)
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
        this.parts[i].vertices[j].translate(x, y, z);
  }
}
