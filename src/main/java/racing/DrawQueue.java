/*
 * Keeps one layer's models in an array that is regrown or shrunk by copying, plus a single chain
 * of Limb nodes that every instance shares through static fields. The chain starts at head and
 * continues through each node's parent link. addNode walks to the end of the chain on every call,
 * so each append costs time in proportion to the chain's length.
 */
package racing;

public final class DrawQueue
{
  private Model[] models;
  private int layer;
  public static Limb head;
  public static int count = 0;

  public DrawQueue(int layer)
  {
    this.layer = layer;
  }

  /**
   * The array grows by exactly one slot per call and keeps insertion order, so n additions copy
   * about n²/2 elements in total.
   */
  public final void addModel(Model m)
  {
    Model[] grown;
    if (this.models == null) {
      grown = new Model[1];
      grown[0] = m;
    } else {
      grown = new Model[this.models.length + 1];
      System.arraycopy(this.models, 0, grown, 0, this.models.length);
      grown[this.models.length] = m;
    }

    this.models = grown;
  }

  /**
   * The node is tagged with this queue's layer before it is appended. count is static, so it
   * totals nodes across all queues.
   */
  public final void addNode(Limb n) {
    n.setIndex(this.layer);

    if (head == null) {
      head = n;
      System.out.println("set linkHead");
    } else {
      lastNode().linkParent(n);
    }
    count += 1;
  }

  // links the last node back to the head
  public static void flushNodes() {
    lastNode().linkParent(head);
  }

  /**
   * Follows parent links from head until one is null, and returns null for an empty chain.
   */
  private static Limb lastNode() {
    Limb node = head;
    if (node == null) {
      return null;
    }
    while (node.getParent() != null)
      node = node.getParent();
    return node;
  }

  public final Model[] getModels() {
    return this.models;
  }

  public final void clearModels() {
    if (this.models != null)
    {
      for (int i = 0; i < this.models.length; i++) {
        this.models[i] = null;
      }
      this.models = null;
    }
  }

  /**
   * Each parent is read before release is called, so the walk never touches a node after releasing
   * it.
   */
  public static void clearNodes() {
    Limb node = head;
    if (node == null) {
      return;
    }
    Limb next;
    for (; node != null; node = next) {
      next = node.getParent();
      node.release();
    }

    head = null;
    System.out.println("clear linkHead");
  }

  /**
   * Copies every element except the last index that holds model into an array one shorter. If
   * model appears twice, only the later entry is dropped.
   */
  public final void removeModel(Model model) {
    if (this.models == null) {
      return;
    }
    int i = 0;
    Model[] shrunk = new Model[this.models.length - 1];
    for (int j = 0; j < this.models.length; j++)
      if (this.models[j] == model)
        i = j;
    System.arraycopy(this.models, 0, shrunk, 0, i);
    System.arraycopy(this.models, i + 1, shrunk, i, this.models.length - 1 - i);
    this.models = shrunk;
  }

  public final void setModels(Model[] models) {
    this.models = models;
  }
}
