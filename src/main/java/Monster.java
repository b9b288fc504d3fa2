import javax.microedition.lcdui.Graphics;

/**
 * A unit: hero, enemy, NPC, bullet, pickup or gate, and the menu sprites. posX/posY is its feet
 * point in world px (y down). States: 0 free, 1 parked, 2 idle, 3 walk, 4 attack, 5 hurt, 6 dying
 * (or opening), 7/8/9 skill slots A/B/C, 11 knocked down, 12 getting up. facing: 0 up, 1 right,
 * 2 down, 3 left. Slot A is attack/attackPower/armor..range/attackVariant, slot B
 * attackRange/dodge/accuracy..evasion/dodgeVariant, slot C price/regen/ammo..maxAmmo/ammoVariant
 * (code, step, frame window, shot interval).
 */
public class Monster {
    public int accuracy;
    public int actionId;
    public int actionIndex;
    public int active;
    public int aggression;
    public byte aimed;
    public boolean alive;
    public int ammo;
    public int ammoVariant;
    public int animFrame;
    public int armor;
    public int armorTicks;
    public short attack;
    public int attackChance;
    public byte attackPower;
    public short attackRange;
    public int attackVariant;
    public short baseDmg;
    public int blockChance;
    public int bodySize;
    public int[] bounds;
    public int burst;
    public int busy;
    public byte camp;
    public int chanceFar;
    public int chanceMid;
    public int chanceNear;
    public int cooldown;
    public int cooldownMax;
    public int cooldownTimer;
    public int counterChance;
    public int critChance;
    public int curve;
    public int defense;
    public int delay;
    public byte dir;
    public byte dodge;
    public int dodgeVariant;
    public int dropBonus;
    public int dropRate;
    public byte element;
    public int evasion;
    public byte facing;
    public int flags;
    public int frame;
    public int frameCount;
    public int group;
    public int height;
    public boolean hidden;
    public int hitAnim;
    public int hitCooldown;
    public int hitFlash;
    public int hits;
    public int homeX;
    public int homeY;
    public int hp;
    public int idleSteps;
    public int lastTargetId;
    public byte layer;
    public byte level;
    public int linkTarget;
    public boolean locked;
    public int maxAmmo;
    public int maxHp;
    public int meleeRange;
    public int mode;
    public int moveTargetX;
    public int moveTargetY;
    public int nextType;
    public int offsetY;
    public int posX;
    public int posY;
    public short price;
    public int range;
    public byte rangeState;
    public int recoverTimer;
    public byte regen;
    public int respawnTimer;
    public int restSubState;
    public int reward;
    public byte role;
    public int shots;
    public byte skin;
    public short spawnPoint;
    public byte spawnState;
    public int special;
    public int speed;
    public Sprite sprite;
    public int stage;
    public int stance;
    public byte state;
    public int stun;
    public int subState;
    public int targetType;
    public byte team;
    public TriggerEvent trigger;
    public int unitClass;
    public short unitId;
    public short unitType;
    public byte vx;
    public byte vy;
    public boolean wasHit;
    public short weaponWard;
    private static final int[] NO_KIND = {0, 0, 1, 0, 0, 0, 0, -1, 1};

    private SpriteSet sprites;
    /** Index of the unit's kind in sprites, -1 when none is loaded. */
    private int spriteKind = -1;
    /** Animation number last given to setAction, and its sequence in the kind. */
    private int action;
    private int seq;
    /** 0 when the last horizontal facing was right (+x), 1 when left. */
    private byte side;
    private int boxW;
    private int boxH;
    private int reach;
    private int color;
    private int[] hitBox = new int[4];

    public Monster(short type) {
        init(type);
    }

    /**
     * Resets this slot as a new unit of the type, in state 2 facing right. The position is kept.
     * Stats come from UnitTables.applyStats, which the caller runs afterwards.
     */
    public void init(short type) {
        unitType = type;
        accuracy = active = ammo = animFrame = armor = armorTicks = attackChance = blockChance = 0;
        bodySize = burst = busy = chanceFar = chanceMid = chanceNear = cooldown = cooldownTimer = 0;
        counterChance = critChance = curve = defense = delay = dropBonus = dropRate = evasion = 0;
        group = hitCooldown = hitFlash = hits = hp = idleSteps = linkTarget = maxAmmo = maxHp = 0;
        mode = nextType = offsetY = range = recoverTimer = respawnTimer = reward = shots = 0;
        special = speed = stage = stance = stun = subState = targetType = unitClass = 0;
        actionId = actionIndex = lastTargetId = moveTargetX = moveTargetY = -1;
        attackVariant = dodgeVariant = ammoVariant = 4;
        aggression = 40;
        cooldownMax = 30;
        hitAnim = 20;
        restSubState = 50;
        attack = attackRange = baseDmg = price = weaponWard = spawnPoint = 0;
        unitId = -1;
        aimed = attackPower = dir = dodge = element = regen = role = skin = vx = vy = 0;
        rangeState = -1;
        level = 1;
        layer = 1;
        spawnState = 2;
        state = 2;
        facing = 1;
        side = 0;
        alive = hidden = locked = wasHit = false;
        // Category by type: heroes, enemies, pickups, turrets (54 and up: crates and gates are
        // neutral), bullets, then NPCs and scenery. Pickups, bullets and effects are not solid.
        if (type <= 5) {
            camp = 0;
            team = 0;
        } else if (type <= 40) {
            camp = 2;
            team = 2;
        } else if (type <= 47) {
            camp = 2;
            team = 0;
        } else if (type <= 69) {
            camp = 2;
            team = (byte) (type < 54 ? 2 : 1);
        } else if (type <= 84) {
            camp = 7;
            team = 0;
        } else {
            camp = 3;
            team = 1;
        }
        flags = type >= 41 && type <= 47 || type >= 70 && type <= 84 || type >= 160 ? 0 : 3;
        trigger = new TriggerEvent();
        bounds = new int[4];
        sprite = new Sprite();
        reloadSprite();
        setAction(1);
    }

    public void setSprite(SpriteSet s) {
        sprites = s;
        reloadSprite();
    }

    /** Takes the sizes and frame rate of the kind that covers unitType (after a type change too). */
    public void reloadSprite() {
        spriteKind = sprites == null ? -1 : sprites.findAnimation(unitType);
        int[] row = spriteKind < 0 ? NO_KIND : sprites.rows[spriteKind];
        sprite.frameRate = row[2];
        boxW = row[3];
        boxH = row[4];
        height = row[5];
        reach = row[6];
        color = row[7];
        meleeRange = reach;
    }

    /**
     * Starts animation a from frame 0. frame counts ticks, so frameCount is the sequence's frame
     * count times sprite.frameRate. Animations 0-4 (parked, idle, walk) loop, the others play once.
     */
    public void setAction(int a) {
        action = a;
        frame = 0;
        seq = sprites == null ? 0 : sprites.getSequence(spriteKind, a);
        frameCount = sprite.frameRate * (sprites == null ? 1 : sprites.getFrameCount(spriteKind, seq));
    }

    /**
     * Per-frame tick: stores homeX/homeY, counts the unit's own timers down (the session counts
     * cooldown, respawnTimer, stun and hitFlash) and advances frame. stage is 1 on the tick that
     * shows the last frame. When a one-shot animation is over, states 4, 5, 7, 8, 9 and 12 return
     * to idle, 11 gets up (12) or dies (6), and 6 ends in 0. A bullet that is not flying (state 3)
     * lasts one loop of its animation.
     */
    public void update() {
        homeX = posX;
        homeY = posY;
        if (recoverTimer > 0) {
            recoverTimer--;
        }
        if (subState > 0) {
            subState--;
        }
        if (cooldownTimer > 0) {
            cooldownTimer--;
        }
        if (hitCooldown > 0) {
            hitCooldown--;
        }
        if (armorTicks > 0) {
            armorTicks--;
        }
        if (animFrame > 0) {
            animFrame--;
        }
        if (delay > 0) {
            delay--;
        }
        facingSign();
        if (++frame >= frameCount) {
            if (action <= 4) {
                frame = 0;
                if (unitType >= 70 && unitType <= 84 && state != 3) {
                    state = 0;
                }
            } else {
                frame = frameCount - 1;
                if (state == 6) {
                    state = 0;
                } else if (state == 11) {
                    state = (byte) (hp > 0 ? 12 : 6);
                    setAction((hp > 0 ? 37 : 19) + facingSign());
                } else if (state == 4 || state == 5 || state == 7 || state == 8 || state == 9 || state == 12) {
                    state = 2;
                    setAction(1 + facingSign());
                }
            }
        }
        stage = frame == frameCount - 1 ? 1 : 0;
        collisionBox(50);
    }

    /**
     * Draws the current frame standing on (posX - camX, posY - camY - offsetY), in the camp
     * colour with a mark on the facing side. Nothing in state 0 (free) or 1 (parked), or when hidden.
     */
    public void draw(Graphics g, int camX, int camY) {
        if (state <= 1 || hidden || sprites == null) {
            return;
        }
        int x = posX - camX;
        int y = posY - camY - offsetY;
        switch (camp) {
            case 0:
                g.setColor(0x3070F0);
                break;
            case 2:
                g.setColor(unitType >= 41 && unitType <= 47 ? 0x40C040 : team == 2 ? 0xE03030 : 0xA07040);
                break;
            case 3:
                g.setColor(0xE0C040);
                break;
            case 6:
                g.setColor(0x60E0FF);
                break;
            case 7:
                g.setColor(0xFF8000);
                break;
            default:
                g.setColor(0xA050E0);
                break;
        }
        sprites.drawFrame(g, x, y, spriteKind, seq, (short) (frame / sprite.frameRate));
        if (color < 0) {
            g.fillRect(facingSign() == 0 ? x + boxW / 2 - 5 : x - boxW / 2 + 2, y - height + 3, 3, 3);
        }
    }

    /**
     * Box {x, y, w, h} in world px. 50: the body box, centred on posX/posY (this is bounds). 51:
     * a bullet's body while it is in state 2 or more, or the melee reach in front on the middle
     * tick of a state-4 attack. 52: the melee reach during the frame window of slot A, B or C in
     * state 7, 8 or 9 when the slot code is a blow (above 0, not a projectile 7000-8400 and not
     * the dodge 1000). Empty (w = h = 0) otherwise, and while delay runs.
     */
    public int[] collisionBox(int kind) {
        if (kind == 50) {
            bounds[0] = posX - boxW / 2;
            bounds[1] = posY - boxH / 2;
            bounds[2] = boxW;
            bounds[3] = boxH;
            return bounds;
        }
        int code = 0;
        int start = 0;
        int end = 0;
        if (state == 7) {
            code = attack;
            start = armor;
            end = range;
        } else if (state == 8) {
            code = attackRange;
            start = accuracy;
            end = evasion;
        } else if (state == 9) {
            code = price;
            start = ammo;
            end = maxAmmo;
        }
        hitBox[1] = posY - boxH / 2;
        hitBox[2] = 0;
        hitBox[3] = 0;
        if (delay > 0) {
            return hitBox;
        }
        if (unitType >= 70 && unitType <= 84) {
            if (kind == 51 && state >= 2) {
                hitBox[0] = posX - boxW / 2;
                hitBox[2] = boxW;
                hitBox[3] = boxH;
            }
        } else if (reach > 0 && (kind == 51 && state == 4 && frame == frameCount / 2
                || kind == 52 && code > 0 && code != 1000 && (code < 7000 || code > 8400) && frame >= start && frame <= end)) {
            hitBox[0] = facingSign() == 0 ? posX : posX - reach;
            hitBox[2] = reach;
            hitBox[3] = boxH;
        }
        return hitBox;
    }

    /** 0 when the last horizontal facing was right (+x), 1 when left; facing 0 or 2 keeps it. */
    public int facingSign() {
        if (facing == 1) {
            side = 0;
        } else if (facing == 3) {
            side = 1;
        }
        return side;
    }

    public static class Sprite {
        public int offsetX;
        /** Ticks each animation frame is shown. */
        public int frameRate;
    }
}
