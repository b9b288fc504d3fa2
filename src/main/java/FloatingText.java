/*
 * Shows short-lived battlefield overlays: a number or text label that rises above one unit, or a
 * sprite effect animation played at a fixed map position. A caller primes an instance with
 * setNumber, setText, setIndex or setEffect, which set mode to 1 or 2. update is then called once
 * per tick to move or animate it, and it returns mode to 0 when finished. draw renders the current
 * state shifted by the camera offset, and mode 0 makes both update and draw do nothing.
 */
import javax.microedition.lcdui.Graphics;

public class FloatingText
{
  /**
   * Battlefield whose units array is indexed by index and whose sprite set plays the effects.
   */
  private Battlefield owner;

  public byte mode;

  /**
   * Number of rising ticks chosen by the setter (6 for numbers, 14 for text); update also measures
   * the shrinking rise step against it.
   */
  private byte state;

  private int value;

  /**
   * Decimal digits in value, used to centre the digit images: 1234 gives 4, and 0 or any negative
   * value gives 1.
   */
  private int digitCount;

  public int kind;

  public int x;

  public int y;

  /**
   * Ticks left to rise; it counts down from state to 0.
   */
  private byte frame;

  public byte type;

  public byte align;

  /**
   * Index into owner.units of the unit the label follows; setEffect sets it to -1.
   */
  private short index;

  public static byte TYPE_NUMBER = 0;
  public static byte TYPE_NUMBER_ALT = 1;
  public static byte TYPE_TEXT = 2;
  public static byte TYPE_EFFECT = 3;
  public static byte TYPE_IMAGE = 4;
  public static byte TYPE_BONUS = 5;
  public static byte TYPE_MISC = 6;
  public static byte TYPE_LAST = 7;

  private SpriteSet layer;

  /**
   * Effect animation id, found through layer in setEffect.
   */
  private int effectId;

  /**
   * Sequence within the animation, chosen by the effect target.
   */
  private int frames;

  private short frameIndex;

  private int totalFrames;

  private short currentFrame;

  private String text;

  public int targetId;

  public FloatingText(Battlefield world)
  {
    this.owner = world;
    this.mode = 0;
    this.layer = this.owner.sprites;
    this.targetId = -1;
  }

  public void setNumber(int actorIndex, int value, int type)
  {
    this.mode = 1;
    this.index = ((short)actorIndex);
    this.kind = type;
    this.y = 0;
    if ((this.kind == TYPE_NUMBER) || (this.kind == TYPE_NUMBER_ALT))
    {
      this.value = value;
      this.state = 6;
      this.digitCount = 1;
      // Counts digits by repeated division: 305 becomes 30 and then 3, and the loop stops with
      // digitCount 3.
      while (value / 10 > 0)
      {
        value /= 10;
        this.digitCount += 1;
      }
    }
      else
      {
        this.state = 6;
      }
      // frame starts at state, so the rise runs for state ticks.
      this.frame = this.state;
  }

  public void setText(int actorIndex, String text, int type)
  {
    this.mode = 1;
    this.index = ((short)actorIndex);
    this.kind = type;
    // Text starts 10 pixels lower than numbers, which start at 0.
    this.y = 10;
    if (this.kind == TYPE_TEXT)
    {
      this.text = text;
      this.state = 14;
      this.digitCount = 1;
    }
    else
    {
      this.state = 6;
    }

      this.frame = this.state;
  }

  public void setIndex(int actorIndex, int type)
  {
    this.index = ((short)actorIndex);
    this.mode = 1;
    this.kind = type;
    // Reuses state from the previous setNumber or setText, and keeps y, value and text as they
    // were.
    this.frame = this.state;
  }

  public void setEffect(short effectType, int target, int posX, int posY)
  {
    this.mode = 2;
    this.kind = effectType;
    this.index = -1;
    this.effectId = this.layer.findAnimation(effectType);
    this.frames = this.layer.getSequence(this.effectId, target);
    this.totalFrames = this.layer.getFrameCount(this.effectId, this.frames);
    this.frameIndex = 0;
    this.currentFrame = 0;
    this.x = posX;
    this.y = posY;
    this.targetId = target;
  }

  public void update()
  {
    if (this.mode == 1)
    {
      // The switch to mode 0 comes one tick after the last rise step, so the final position is
      // drawn for one more frame.
      if (this.frame == 0)
      {
        this.mode = 0;
      }
      else
      {
        // Text rises a steady 3 pixels per tick: 14 ticks starting from 10 end at -32.
        if (this.kind == TYPE_TEXT) this.y -= 3;
        else {
          // Numbers rise fast and then slow down: with state 6, frames 6 down to 1 give shifts 0
          // to 5 and steps of 16, 8, 4, 2, 1 and 0, for a total of 31 pixels.
          this.y -= 16 >> this.state - this.frame;
        }
        this.frame = ((byte)(this.frame - 1));
      }
    }
    else if (this.mode == 2) // 放置特效
    {
      this.frameIndex = ((short)(this.frameIndex + 1));
      this.currentFrame = this.layer.getFrame(this.effectId, this.frames, this.frameIndex);
      // The animation ends once the frame looked up for the new index reaches the sequence's last
      // frame; the indices are reset for the next setEffect.
      if (this.currentFrame >= this.totalFrames - 1)
      {
        this.frameIndex = 0;
        this.currentFrame = 0;
        this.mode = 0;
      }
    }
  }

  public void draw(Graphics g, int offsetX, int offsetY)
  {
    if (this.mode == 1) // 文字显示
    {
      if ((this.kind == TYPE_NUMBER) || (this.kind == TYPE_NUMBER_ALT))
      {
        // Without the digit image, the value is drawn as plain red system text, bottom-centred
        // above the unit.
        if (ImageCache.images[GameSession.numberImageId] == null)
        {
          g.setClip(0, 0, 240, 320);
          g.setColor(16711680);
          // The vertical anchor is 2 pixels above the unit's top (posY minus height), plus the
          // rise offset, which is zero or negative.
          g.drawString(this.value + "", this.owner.units[this.index].posX - offsetX, this.owner.units[this.index].posY - offsetY - this.owner.units[this.index].height - 2 + this.y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else
        {
          // 不小于0才显示
          if (this.value >= 0)
          {
            // Each digit glyph is taken as a tenth of the image width, and x moves left by half
            // the total width to centre the number; for example, an 80-pixel image with 3 digits
            // gives 8-pixel glyphs and a 12-pixel shift.
            if (this.kind == TYPE_NUMBER)
              TextRenderer.drawNumber(g, GameSession.numberImageId, this.value, this.owner.units[this.index].posX - offsetX - (ImageCache.images[GameSession.numberImageId].getWidth() / 10 * this.digitCount >> 1), this.owner.units[this.index].posY - offsetY - this.owner.units[this.index].height - 2 + this.y, ImageCache.images[GameSession.numberImageId].getWidth() / 10, 0, 0, Graphics.TOP | Graphics.LEFT);
            else
              TextRenderer.drawNumber(g, GameSession.altNumberImageId, this.value, this.owner.units[this.index].posX - offsetX - (ImageCache.images[GameSession.altNumberImageId].getWidth() / 10 * this.digitCount >> 1), this.owner.units[this.index].posY - offsetY - this.owner.units[this.index].height - 2 + this.y, ImageCache.images[GameSession.altNumberImageId].getWidth() / 10, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
      else if (this.kind == TYPE_TEXT)
      {
        // The clip is reset to the 240 by 320 area at the origin, and the text is drawn white and
        // centred.
        g.setClip(0, 0, 240, 320);

          TextRenderer.draw(g, this.text, this.owner.units[this.index].posX - offsetX, this.owner.units[this.index].posY - offsetY - this.owner.units[this.index].height - 2 + this.y, Graphics.HCENTER | Graphics.TOP, 16777215, 0);
      }
    }
    else if (this.mode == 2) // 放置状态显示
    {
      // Effects use their stored map position instead of a unit, shifted by the camera offset.
      this.layer.drawFrame(g, this.x - offsetX, this.y - offsetY, this.effectId, this.frames, this.currentFrame);
    }
  }
}
