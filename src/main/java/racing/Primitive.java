package racing;

import app.sprite.Animator;
import javax.microedition.lcdui.Graphics;

public class Primitive
{
  public Vec3[] vertices;
  private int tag;
  protected int type = -1;
  public Animator frame;

  public Primitive(int numVertices)
  {
    this.vertices = new Vec3[numVertices];
    for (int i = 0; i < this.vertices.length; i++)
      this.vertices[i] = new Vec3();
  }

  public final void draw(Graphics g, int x, int y)
  {
    this.frame.setPosition(x, y);
    this.frame.draw(g);
  }

  public final int getTag() { return this.tag; }

  public final int getType() {
    return this.type;
  }

  public final int getVertexCount() {
    return this.vertices.length;
  }

  public void clearVertices() {
    if (this.vertices != null)
    {
      for (int i = 0; i < this.vertices.length; i++) {
        this.vertices[i] = null;
      }
      this.vertices = null;
    }
  }

  public final void setFrame(int action) { int i = this.frame.getFrameIndex();
    this.frame.setAction(action, false);
    this.frame.setFrame(i);
  }

  public final void setTag(int tag) {
    this.tag = tag;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final void releaseFrame() {
    this.frame.advance(true);
  }
}
