import javax.microedition.lcdui.Graphics;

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
    public Monster(short type) {}
    public void draw(Graphics g, int camX, int camY) {}
    public void setAction(int a) {}
    public void setSprite(SpriteSet s) {}
    public void update() {}
    public int[] collisionBox(int kind) { return bounds; }
    public int facingSign() { return 0; }
    public void init(short type) {}
    public void reloadSprite() {}
    public static class Sprite {
        public int offsetX;
        public int frameRate;
    }
}
