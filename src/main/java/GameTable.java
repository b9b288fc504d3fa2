/**
 * Keeps a static table of 112 progression nodes and 50 byte flags; each node carries a status
 * (idle, offered, taken, done or finished), an optional parent index, a cost, required items and
 * an xp reward. init must run after GameState.init. It builds fresh nodes, clears the flags, sets
 * tier -1 on the ten nodes from 102 to 111 (FIRST_ID 40 plus TABLE_OFFSET 62), marks node 0
 * finished, and links nodes 40 to 64 to parents 1 to 25. canPurchase accepts only an offered node
 * whose parent, if it has one, is finished and whose cost is covered by GameState.cooldowns[0].
 * isAvailable rejects finished nodes and the same parent and cost failures. If a node has a
 * requirement list, each required item must match a held item, and the matching item found last in
 * the array must be at no lower level, so an empty list passes; a node without a list must be
 * done.
 */
public class GameTable
{
  public static final int TABLE_OFFSET = 62;
  public static final int ROW_COUNT = 10;
  public static final int FIRST_ID = 40;
  public static final int CASE_COUNT = 50;
  public static final byte STATE_IDLE = 0;
  public static final byte STATE_OFFERED = 1;
  public static final byte STATE_TAKEN = 2;
  public static final byte STATE_DONE = 3;
  public static final byte STATE_FINISHED = 4;
  public static final byte KIND_A = 0;
  public static final byte KIND_B = 1;
  public static final byte KIND_C = 2;
  public static final byte KIND_D = 3;
  public static Node[] nodes;
  public static byte[] flags;

  static
  {
    nodes = new Node[112];
    flags = new byte[CASE_COUNT];
  }

  public static void init()
  {
    int i = nodes.length;
    for (int j = 0; j < i; j++)
    {
      nodes[j] = new Node();
    }
    for (int j = 0; j < CASE_COUNT; j++)
    {
      flags[j] = 0;
    }
    clearLinks();
    unlockRoot();
    initDefaults();
  }

  public static void reset()
  {
  }

  public static boolean canPurchase(int index)
  {
    if ((nodes[index].status != STATE_OFFERED)) return false;
    if ((nodes[index].parent != -1) && (nodes[nodes[index].parent].status != STATE_FINISHED)) return false;
    if (GameState.cooldowns[0] < nodes[index].cost) return false;
    return true;
  }

  // 检测目标是否可以升级
  public static boolean isAvailable(int index)
  {
    if (nodes[index].status == STATE_FINISHED) return false;
    if ((nodes[index].parent != -1) && (nodes[nodes[index].parent].status != STATE_FINISHED)) return false;
    if (GameState.cooldowns[0] < nodes[index].cost) return false;
    if (nodes[index].requirements != null)
    {
      if (GameState.items == null) return false;
      int i = nodes[index].requirements.length - 1;
      boolean flag;
      while (i >= 0)
      {
        flag = false;
        int j = GameState.items.length - 1;
        while (j >= 0)
        {
          if (!Effect.matches(GameState.items[j], nodes[index].requirements[i]))
          {
            j--; continue;
          }
          if (GameState.items[j].level < nodes[index].requirements[i].level) return false;
          flag = true;
          break;
        }
        i--;
        if (flag) continue;
        return false;
      }
      return true;
    }
    else
    {
      if (nodes[index].status == STATE_DONE) return true; 
    }
    return false;
  }

  private static void unlockRoot()
  {
    nodes[0].status = STATE_FINISHED;
  }

  private static void clearLinks()
  {
    int i = ROW_COUNT - 1;
    while (i >= 0)
    {
      nodes[(i + FIRST_ID + TABLE_OFFSET)].tier = -1;
      i--;
    }
  }

  private static void initDefaults()
  {
    // The task of story stage i, id FIRST_ID + i, can be turned in once node i + 1 is done: the
    // stage's goal unit marks it when it dies (trigger code i + 1). It needs no item and no cost;
    // isAvailable tests a requirement list only against an item list, so the player starts with
    // an empty one (GameState.init, which runs first, leaves it null).
    GameState.items = new Effect[0];
    for (int i = 0; i < 25; i++)
    {
      Node node = nodes[FIRST_ID + i];
      node.parent = (short) (i + 1);
      node.cost = 0;
      node.requirements = new Effect[0];
      node.xp = 100;
    }
  }

  public static class Node
  {
    public short parent = -1;
    public short cost = 1;
    public byte tier = 1;
    public byte status = STATE_OFFERED;
    public Effect[] children;
    public Effect[] requirements;
    public byte kind = 0;
    public int xp = 0;
    public int ordinal = 0;
    public Effect[] prerequisites;
  }
}
