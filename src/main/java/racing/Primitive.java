/*
 * Represents one face as a fixed-size vertex array with either a fill color or, for sprite faces,
 * an Animator that draws it. The type stays -1 unless it is set, and Renderer fills faces of
 * negative type while drawing other types as images.
 */
package racing;

import app.sprite.Animator;
import javax.microedition.lcdui.Graphics;

public class Primitive
{
  public Vec3[] vertices;
  private int color;
  protected int type = -1;
  public Animator animator;

  public Primitive(int numVertices)
  {
    this.vertices = new Vec3[numVertices];
    for (int i = 0; i < this.vertices.length; i++)
      this.vertices[i] = new Vec3();
  }

  /**
   * Requires an animator, which Model sets only on kind 1 sprite faces.
   */
  public final void draw(Graphics g, int x, int y)
  {
    this.animator.setPosition(x, y);
    this.animator.draw(g);
  }

  public final int getColor() { return this.color; }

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

  /**
   * Switches action but restores the current frame index, so the animation continues when the
   * sprite size step changes.
   */
  public final void setAction(int action) { int i = this.animator.getFrameIndex();
    this.animator.setAction(action, false);
    this.animator.setFrame(i);
  }

  public final void setColor(int color) {
    this.color = color;
  }

  public final void setType(int type) {
    this.type = type;
  }

  public final void advanceFrame() {
    this.animator.advance(true);
  }
}
