public class Effect {
    public int level;
    public static boolean matches(Effect a, Effect b) { return false; }
}
