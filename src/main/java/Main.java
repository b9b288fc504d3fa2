import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * the MIDlet. The canvas and its thread are made on the first startApp only; the host's pause and
 * resume reach the canvas's hide and show logic.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;
    private boolean destroyed;

    protected void startApp() {
        if (canvas != null) {
            canvas.showNotify();
            return;
        }

        Display display = Display.getDisplay(this);
        canvas = new GameCanvas(this, display);
        canvas.popup = new Popup(this);
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    /**
     * stops the game loop and the music and leaves; a second call does nothing.
     */
    public void destroyApp(boolean unconditional) {
        if (destroyed) {
            return;
        }

        destroyed = true;
        if (canvas != null) {
            canvas.running = false;
        }

        if (GameCanvas.musicPlayer != null) {
            GameCanvas.musicPlayer.close();
        }

        notifyDestroyed();
    }
}
