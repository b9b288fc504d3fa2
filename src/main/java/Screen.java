public class Screen { public static final int playHeight = 256; }
