/**
 * Holds game-wide progress in static fields: per-slot hp, maxHp, counts and cooldowns arrays, a
 * task list, level, coins, the item list and a hud monster. init creates one-slot arrays and a
 * ten-entry task array, and reset nulls them again, so init must run before any slot is read.
 * tickCooldown raises a slot's cooldown up to 40 while its count is not positive, refills its hp
 * unless the cooldown was already at 40, and for slot 0 copies both values into hud, which must be
 * set by then.
 */
public class GameState
{
  public static final byte FLAG_SET = 1;

  public static final byte FLAG_CLEAR = 0;

  public static Monster hud;

  public static int[] hp;

  public static int[] maxHp;

  public static int[] activeTasks;

  public static int activeTaskCount;

  public static int level;

  public static int coins;

  public static int[] counts;

  public static byte[] cooldowns;

  public static Effect[] items;

  public static short selected;

  public static void init()
  {
    hud = null;
    hp = new int[1];
    maxHp = new int[1];
    activeTasks = new int[10];
    activeTaskCount = 0;
    counts = new int[1];
    cooldowns = new byte[1];
    items = null;
    selected = 0;
    coins = 0;
  }

  public static void reset()
  {
    hud = null;
    hp = null;
    maxHp = null;
    activeTasks = null;
    activeTaskCount = 0;
    counts = null;
    cooldowns = null;
    items = null;
    selected = 0;
    coins = 0;
  }

  public static void onStart()
  {
  }

  public static void onStop()
  {
  }

  public static void tickCooldown(byte slot)
  {
    int i = 40;
    if (cooldowns[slot] >= i) return;
    while ((counts[slot] <= 0) && (cooldowns[slot] < i)) cooldowns[slot] += 1;
    hp[slot] = maxHp[slot];
    if (slot == 0)
    {
      hud.hp = maxHp[slot];
      hud.cooldown = cooldowns[slot];
    }
  }
}
