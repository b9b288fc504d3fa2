/**
 * the screen layout: the play area between the 32 px HUD at the top and the footer at y 288.
 */
public class Screen {
    public static final int playHeight = 256;
}
