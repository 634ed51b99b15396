package racing;

public final class DrawQueue
{
  private Model[] models;
  private int layer;
  public static Limb head;
  public static int count = 0;

  public DrawQueue(int l)
  {
    this.layer = l;
  }

  public final void addModel(Model m)
  {
    Model[] localObject;
    if (this.models == null) {
      localObject = new Model[1];
      localObject[0] = m;
    } else {
      localObject = new Model[this.models.length + 1];
      System.arraycopy(this.models, 0, localObject, 0, this.models.length);
      localObject[this.models.length] = m;
    }

    this.models = localObject;
  }

  public final void addNode(Limb n) {
    n.setIndex(this.layer);

    if (head == null) {
      head = n;
      System.out.println("set linkHead");
    } else {
      Limb localLinkDecal = lastNode();
      localLinkDecal.linkParent(n);
    }
    count += 1;
  }

  // links the last node back to the head
  public static void flushNodes() {
    lastNode().linkParent(head);
  }

  private static Limb lastNode() {
    Object localObject = head;
    if (localObject == null) {
      return null;
    }
    while (((Limb)localObject).getParent() != null)
      localObject = ((Limb)localObject).getParent();
    return (Limb)localObject;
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

  public static void clearNodes() {
    Limb localObject = head;
    if (localObject == null) {
      return;
    }
    Limb next;
    for (; localObject != null; localObject = next) {
      next = localObject.getParent();
      localObject.release();
    }

    head = null;
    System.out.println("clear linkHead");
  }

  public final void removeModel(Model paramModel) {
    if (this.models == null) {
      return;
    }
    int i = 0;
    Model[] arrayOfModel = new Model[this.models.length - 1];
    for (int j = 0; j < this.models.length; j++)
      if (this.models[j] == paramModel)
        i = j;
    System.arraycopy(this.models, 0, arrayOfModel, 0, i);
    System.arraycopy(this.models, i + 1, arrayOfModel, i, this.models.length - 1 - i);
    this.models = arrayOfModel;
  }

  public final void setModels(Model[] paramArrayOfModel) {
    this.models = paramArrayOfModel;
  }
}
