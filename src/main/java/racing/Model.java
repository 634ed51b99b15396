package racing;

import com.GameData;
import com.GameStorage;
import com.RacerCanvas;
import app.sprite.Animator;

public final class Model
{
  protected int kind;
  protected int id;
  protected int variant;
  protected int level;
  protected int sizeIndex;
  protected int zOffset;
  public int frameIndex;
  public Vec3 position;
  protected Vec3 transform;
  public Primitive[] parts;
  public int[] frameIndices;

  public Model(int paramInt1, int paramInt2, Vec3 paramVec3, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    this.kind = paramInt1;
    this.id = paramInt2;
    this.position = new Vec3(paramVec3);
    this.variant = paramInt3;
    this.level = paramInt4;
    this.sizeIndex = paramInt5;
    this.zOffset = (-paramInt6);
    this.frameIndex = 0;
  }

  public final void load()
  {
    this.transform = new Vec3();

    int[][] localObject1 = null;
    int[][] localObject2 = null;
    switch (this.kind) {
    case 0:
      switch (this.id) {
      case 1:
        localObject1 = GameData.vertexSetA;
        localObject2 = GameData.indexSetA;
        this.frameIndices = GameData.frameTables1[GameStorage.world];
        break;
      case 2:
        localObject1 = GameData.vertexSetB;
        localObject2 = GameData.indexSetA;
        this.frameIndices = GameData.frameTables2[GameStorage.world];
        break;
      case 3:
        localObject1 = GameData.vertexSetB;
        localObject2 = GameData.indexSetA;
        this.frameIndices = GameData.frameTables3[GameStorage.world];
        break;
      case 10:
        localObject1 = GameData.vertexSetC;
        localObject2 = GameData.indexSetB;
        this.frameIndices = GameData.frameTables6[GameStorage.world];
        break;
      case 11:
        localObject1 = GameData.vertexSetD;
        localObject2 = GameData.indexSetC;
        this.frameIndices = GameData.frameTables4[GameStorage.world];
        break;
      case 12:
        localObject1 = GameData.vertexSetE;
        localObject2 = GameData.indexSetD;
        this.frameIndices = GameData.frameTables5;
      }

      break;
    case 1:
      switch (this.id) {
      case 30:
        localObject1 = GameData.vertexSetF;
        localObject2 = GameData.indexSetE;
        break;
      case 31:
      case 32:
      case 33:
        this.sizeIndex = 10;
        localObject1 = GameData.vertexSetF;
        localObject2 = GameData.indexSetE;
      }

      break;
    }

    switch (this.kind) {
    case 0:
      this.parts = new Primitive[localObject2.length];
      for (int i = 0; i < this.parts.length; i++) {
        this.parts[i] = new Primitive(localObject2[i].length);
        if (this.frameIndices == null)
          continue;
        this.parts[i].setTag(this.frameIndices[i]);
      }
      break;
    case 1:
      this.parts = new Primitive[1];
      this.parts[0] = new Primitive(3);
      this.parts[0].setType(this.id);
      switch (this.id) {
      case 30:
        this.parts[0].frame = new Animator(RacerCanvas.effectPack, 2 + GameStorage.world, false);
        break;
      case 31:
        this.parts[0].frame = new Animator(RacerCanvas.effectPack, 8, false);
        break;
      case 32:
        this.parts[0].frame = new Animator(RacerCanvas.effectPack, 9, false);
        break;
      case 33:
        this.parts[0].frame = new Animator(RacerCanvas.effectPack, 18, false);
      }
    }

    for (int i = 0; i < this.parts.length; i++) {
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
      {
        int k = localObject2[i][j];
        this.parts[i].vertices[j].set(localObject1[k][0], localObject1[k][1], localObject1[k][2]);
      }
    }

    scaleParts(this.variant, this.sizeIndex, this.level);
    translateParts(this.position);
    rotateParts(this.zOffset);
  }

  private void translateParts(Vec3 paramVec3)
  {
    this.transform.translateBy(paramVec3);
    updateParts(paramVec3);
  }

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

  private void offsetParts(long paramLong1, long paramLong2, long paramLong3)
  {
    this.transform.translate(paramLong1, paramLong2, paramLong3);
    updatePartsLong(paramLong1, paramLong2, paramLong3);
  }

  private void updateParts(Vec3 paramVec3) {
    for (int i = 0; i < this.parts.length; i++)
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
        this.parts[i].vertices[j].translateBy(paramVec3);
  }

  private void updatePartsLong(long x, long y, long z)
  {
    for (int i = 0; i < this.parts.length; i++)
      for (int j = 0; j < this.parts[i].getVertexCount(); j++)
        this.parts[i].vertices[j].translate(x, y, z);
  }
}
