import javax.microedition.lcdui.Graphics;

public class SpriteSet {
    public void drawFrame(Graphics g, int x, int y, int anim, int seq, short frame) {}
    public int findAnimation(short type) { return 0; }
    public short getFrame(int anim, int seq, short tick) { return 0; }
    public int getFrameCount(int anim, int seq) { return 0; }
    public int getSequence(int anim, int target) { return 0; }
    public void loadSprites(int count, short[] ids) {}
}
