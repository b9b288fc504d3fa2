/**
 * start-up options. enabled decides whether sound is on when the game starts.
 */
public class Settings {
    public static boolean enabled = true;
}
