import javax.microedition.lcdui.Graphics;

public final class GameSession {
    Battlefield world;

    public byte cooldown;
    public int menuIndex;
    public static final byte[] enabledFlags = new byte[] { 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1 };

    public static short moveSpeed;
    public static byte level;
    public static short coins = 0;
    /**
     * A value of -1 means no target, and drawHud then skips the target panel.
     */
    public static short bonusTarget = -1;
    public static short bonusCount = 0;
    public static short bonusKills = 0;
    public static short bonusTimer = 0;
    public static byte comboA = 0;
    public static byte comboB = 0;
    public static byte comboC = 0;
    public static byte comboD = 0;
    public static short hintTimer = -1;
    public static boolean autoAdvance = false;
    protected int mode;
    public static byte flags;
    public static int count;
    public static boolean active;
    public static int bodyImage = -1;
    public static int meterIcon = -1;
    public static int barImage = -1;
    public static int cursorImage = -1;
    public static int footerLeftImage = -1;
    public static int bannerImage = -1;
    public static int backgroundImage = -1;
    public static Monster screen;
    public static int bulletBarIcon = -1;

    /**
     * The 39 entries are indexed by unit kind below 35, by kind - 16 for kinds 51 to 54, and by
     * stageIndex.
     */
    public static int[] iconIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    private String[] labels;
    // Remaining frames for each message line; 0 means the line is free.
    private byte[] heroRanks;

    private int actorCount;
    private int[] actorOrder;

    public static int cursorY = -1;

    public static byte stageIndex = 0;
    public static int fontImage = -1;
    public static short maxEnergy = 100;

    int barMax = 100;

    int[] barColors = { 0xff0000, 0xffffff };

    /**
     * A value of -1 means no fade; drawFade advances the value once it is 0 or more.
     */
    int fadeFrame = -1;

    public void drawHud(final Graphics g) {
        // Image ids start at -1 and index ImageCache.images directly, so every id used here must
        // be set before the first draw. Anchor 0x14 is TOP | LEFT and 0x18 is TOP | RIGHT.
        g.drawImage(ImageCache.images[backgroundImage], 0, 0, 0x14);
        int n = 17;
        int n2 = 2;
        short shown = GameSession.hintTimer;
        if (GameSession.autoAdvance) {
            // With autoAdvance on, level + 1 is shown in place of hintTimer. A value of -1 hides
            // the counter.
            shown = (short) (GameSession.level + 1);
        }
        if (shown > -1) {
            g.drawImage(ImageCache.images[fontImage], n, n2, 0x14);
            Utils.drawNumber(g, bulletBarIcon, shown, 20, 9, ImageCache.images[bulletBarIcon].getWidth() / 10, 3, 3, 20);
        }
        if (GameSession.bonusTarget > -1) {
            n = 99;
            n2 = 19;
            g.setClip(0, 0, 240, 320);
            g.drawImage(ImageCache.images[cursorImage], n, n2, 0x14);
            drawGauge(g, n + 5, n2 + 2, 86, world.units[GameSession.bonusTarget].hp, world.units[GameSession.bonusTarget].maxHp, 16581120, 15621392, 16433087, false);
            // A defeated target's icon blinks, drawn on 2 of every 4 animation ticks.
            if (world.units[GameSession.bonusTarget].hp > 0 || GameCanvas.animTick % 4 > 1) {
                n = 201;
                n2 = 3;
                if (world.units[GameSession.bonusTarget].kind < 35) {
                    g.drawImage(ImageCache.images[GameSession.iconIds[world.units[GameSession.bonusTarget].kind]], n, n2, 0x14);
                }
                else if (world.units[GameSession.bonusTarget].kind >= 51 && world.units[GameSession.bonusTarget].kind <= 54) {
                    // Kinds 51 to 54 reuse iconIds 35 to 38.
                    g.drawImage(ImageCache.images[GameSession.iconIds[world.units[GameSession.bonusTarget].kind - 16]], n, n2, 0x14);
                }
            }
            n = 160;
            n2 = 3;
            // Each 11 x 11 clip shows one cell of the cursorY strip by shifting the strip left by
            // cell * 11. The first cell shown is the target's team, and the next two are always
            // cells 6 and 7.
            g.setClip(n, n2, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], n - world.units[GameSession.bonusTarget].team * 11, n2, 0x14);
            n += 12;
            g.setClip(n, n2, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], n - 66, n2, 0x14);
            n += 12;
            g.setClip(n, n2, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], n - 77, n2, 0x14);
            if (world.units[GameSession.bonusTarget].kind <= 35 && world.units[GameSession.bonusTarget].stars == 2) {
                n = 106;
                n2 = 3;
                // Targets of kind up to 35 with 2 stars add cells 8 to 11 at x = 106, 118, 130 and
                // 142.
                for (int i = 0; i < 4; ++i) {
                    g.setClip(n, n2, 11, 11);
                    g.drawImage(ImageCache.images[GameSession.cursorY], n - (8 + i) * 11, n2, 0x14);
                    n += 12;
                }
            }
        }
        n = 0;
        n2 = 288;
        // Resets the 11 x 11 clip left behind by the cell drawing above.
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[GameSession.footerLeftImage], n, n2, 0x14);
        n += ImageCache.images[GameSession.footerLeftImage].getWidth();
        // Draws one tile more than fits between the left piece and the bar, so no gap remains. The
        // right-anchored bar drawn next covers the excess.
        for (int j = (240 - n - ImageCache.images[GameSession.barImage].getWidth()) / ImageCache.images[GameSession.bannerImage].getWidth() + 1; j > 0; --j) {
            g.drawImage(ImageCache.images[GameSession.bannerImage], n + (j - 1) * ImageCache.images[GameSession.bannerImage].getWidth(), n2, 0x14);
        }
        g.drawImage(ImageCache.images[GameSession.barImage], 240, n2, 0x18);
        g.drawImage(ImageCache.images[GameSession.iconIds[GameSession.stageIndex]], 13, n2 + 5, 0x14);
        n = 48;
        n2 = 299;
        g.drawImage(ImageCache.images[GameSession.cursorImage], n, n2, 0x14);
        drawGauge(g, 53, n2 + 2, 86, world.units[world.heroSlot].hp, world.units[world.heroSlot].maxHp, 16581120, 15621392, 16433087, true);
        Utils.drawNumber(g, GameSession.meterIcon, world.units[world.heroSlot].hp, 154, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, 17);
        // meterIcon is cut into 11 equal cells, and cell 10 is drawn between the current and the
        // maximum value.
        g.setClip(164, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, ImageCache.images[GameSession.meterIcon].getHeight());
        g.drawImage(ImageCache.images[GameSession.meterIcon], 164 - ImageCache.images[GameSession.meterIcon].getWidth() / 11 * 10, 300, 0x14);
        Utils.drawNumber(g, GameSession.meterIcon, world.units[world.heroSlot].maxHp, 175, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, 17);
        g.setClip(0, 0, 240, 320);
        n = 48;
        n2 = 309;
        g.drawImage(ImageCache.images[GameSession.cursorImage], n, n2, 0x14);
        drawGauge(g, 53, n2 + 2, 86, GameSession.coins, GameSession.maxEnergy, 80638, 65535, -1, true);
        int n3 = 310;
        Utils.drawNumber(g, GameSession.meterIcon, GameSession.coins, 154, n3, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, 17);
        g.setClip(164, 310, ImageCache.images[GameSession.meterIcon].getWidth() / 11, ImageCache.images[GameSession.meterIcon].getHeight());
        g.drawImage(ImageCache.images[GameSession.meterIcon], 164 - ImageCache.images[GameSession.meterIcon].getWidth() / 11 * 10, n3, 0x14);
        Utils.drawNumber(g, GameSession.meterIcon, GameSession.maxEnergy, 175, 310, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, 17);
        n2 = 292;
        n = 57;
        // bodyImage is cut into 12 cells; cells 10 and 11 are drawn before the hero's star count.
        int n4 = ImageCache.images[GameSession.bodyImage].getWidth() / 12;
        g.setClip(n, n2, n4, ImageCache.images[GameSession.bodyImage].getHeight());
        g.drawImage(ImageCache.images[GameSession.bodyImage], n - n4 * 10, n2, 0x14);
        n += n4 + 1;
        g.setClip(n, n2, n4, ImageCache.images[GameSession.bodyImage].getHeight());
        g.drawImage(ImageCache.images[GameSession.bodyImage], n - n4 * 11, n2, 0x14);
        n = n + n4 + 3;
        Utils.drawNumber(g, GameSession.bodyImage, world.units[world.heroSlot].stars, n, n2, n4, 1, 0, 20);
        if (GameSession.bonusTimer > 0) {
            GameSession.screen.draw(g, 0, 0);
        }
    }

    // Messages slide in and out during the first and last few frames of their countdown.
    public void drawMessages(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; --i) {
            if (heroRanks[i] > 0) {
                --heroRanks[i];
                if (heroRanks[i] != 0) {
                    // Values of 28 and up wait their turn and are not drawn. From 27 to 25 the
                    // line slides in from the left (3/4, 1/2, then 1/4 of its width off screen).
                    // From 24 to 4 it sits at x = 2, and from 3 to 1 it slides back out.
                    if (heroRanks[i] < 28) {
                        if (heroRanks[i] >= 4 && heroRanks[i] <= 24) {
                            // Line i is drawn i + 1 text lines above y = 296, so slot 0 sits
                            // lowest.
                            Utils.drawText(graphics, labels[i], 2, 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                        }
                        else if (heroRanks[i] == 3 || heroRanks[i] == 25) {
                            Utils.drawText(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) >> 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                        }
                        else if (heroRanks[i] == 2 || heroRanks[i] == 26) {
                            Utils.drawText(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) >> 1), 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                        }
                        else if (heroRanks[i] == 1 || heroRanks[i] == 27) {
                            Utils.drawText(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) * 3 >> 2), 296 - (i + 1) * GameCanvas.lineHeight, 20, 16776960, 0);
                        }
                    }
                }
                else {
                    // The label is released on the frame its counter reaches zero, which frees the
                    // slot for showMessage.
                    this.labels[i] = null;
                }
            }
        }
    }

    public void drawOverlay(Graphics graphics) {
    }

    public void drawPlaceholder(final Graphics graphics) {
    }

    public void spawnBullet(final int n, final int n2, final int n3) {
        // Takes the first free slot of the 10 effects. If all are in use, the effect is dropped.
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].inUse == 0) {
                world.effects[i].spawn(n, n2, n3);
                break;
            }
        }
    }

    public void spawnTextEffect(final int n, final String s, final int n2) {
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].inUse == 0) {
                world.effects[i].spawn(n, s, n2);
                break;
            }
        }
    }

    public void spawnPickupEffect(final int n, final int n2) {
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].inUse == 0) {
                world.effects[i].spawn((short) 160, n2, world.units[n].x, world.units[n].y);
                break;
            }
        }
    }

    public void showMessage(final String s) {
        int n = 24;
        for (int i = 4; i >= 0; --i) {
            if (heroRanks[i] > 0) {
                n = Math.max(n, heroRanks[i]);
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (heroRanks[j] == 0) {
                labels[j] = s;
                System.out.println(new StringBuffer().append("\u63d0\u793a\uff1a").append(s).toString());
                // The new line starts 4 frames above the longest countdown still running, or above
                // 24 if none is longer. It stays hidden while its value is 28 or more, so it
                // appears only after the lines already on screen. With nothing showing it gets 28.
                // If all five lines are busy the message is dropped.
                heroRanks[j] = (byte)(n + 4);
                break;
            }
        }
    }

    public void fireBullet(final int n, final short n2, final int n3, final int n4, byte b, final int n5) {
        int n6 = world.bulletStart;
        while (world.units[n6].life > 0) {
            ++n6;
            // When the search reaches this end of the bullet pool, it gives up with a console
            // message and spawns no bullet.
            if (n6 == world.bulletStart + GameData.bulletCount - 1) {
                System.out.println("Bullet overflow.");
                return;
            }
        }
        world.units[n6].init(n2);
        UnitSetup.applyStats(world.units[n6]);
        // A negative b spawns the bullet at the hero instead of at (n3, n4), with dir 1, and its
        // magnitude becomes the damage. Kind 84 is scattered around the hero by -40 +
        // randomInt(80) on each axis.
        if (b < 0) {
            world.units[n6].dir = 1;
            if (n2 == 84) {
                world.units[n6].x = world.units[world.heroSlot].x - 40 + Utils.randomInt(80);
                world.units[n6].y = world.units[world.heroSlot].y - 40 + Utils.randomInt(80);
            }
            else {
                world.units[n6].x = world.units[world.heroSlot].x;
                world.units[n6].y = world.units[world.heroSlot].y;
            }
            b = (byte) Math.abs(b);
        }
        else {
            world.units[n6].dir = (byte)n5;
            // For dir 0 and 2 the bullet starts exactly at n3. For other dirs it is moved 10 px
            // against facing() * 2 - 1.
            if (n5 == 0 || n5 == 2) {
                world.units[n6].x = n3;
            }
            else {
                world.units[n6].x = n3 - (world.units[n6].facing() * 2 - 1) * 10;
            }
            world.units[n6].y = n4;
        }
        // These kinds start in state 1; all others start in state 3 or 4, depending on facing().
        if ((n2 >= 41 && n2 <= 47) || n2 == 70 || n2 == 81 || n2 == 84) {
            world.units[n6].setState(1);
        }
        else {
            world.units[n6].setState(3 + world.units[n6].facing());
        }
        // A zero b keeps the damage set by UnitSetup.applyStats.
        if (b != 0) {
            world.units[n6].damage = (short) b;
        }
        world.units[n6].delay = 0;
        if (n >= 0) {
            world.units[n6].team = world.units[n].team;
        }
        else {
            // A negative shooter index gives team 0.
            world.units[n6].team = 0;
        }
        // Kinds 78 and 80 take their camp from the shooter's kind, so they need n >= 0. A shooter
        // kind up to 5 gives camp 6; any other gives camp 7 with aimed set.
        if (world.units[n6].kind != 78 && world.units[n6].kind != 80) {
            if (world.units[n6].kind >= 74 && world.units[n6].kind <= 80) {
                world.units[n6].camp = 6;
            }
            else if (world.units[n6].kind == 71) {
                world.units[n6].delay = 40;
                world.units[n6].camp = 7;
            }
            else if (world.units[n6].kind == 70 || world.units[n6].kind == 72 || world.units[n6].kind == 73 || (world.units[n6].kind >= 81 && world.units[n6].kind <= 84)) {
                world.units[n6].camp = 7;
            }
            else if (world.units[n6].kind >= 41 && world.units[n6].kind <= 47) {
                world.units[n6].camp = 2;
            }
            else if (world.units[n6].kind <= 35) {
                world.units[n6].camp = 2;
                world.units[n6].aimed = 1;
                this.setActorState(n6, world.units[n6].life);
            }
        }
        else if (world.units[n].kind <= 5) {
            world.units[n6].camp = 6;
            world.units[n6].aimed = 0;
        }
        else {
            world.units[n6].camp = 7;
            world.units[n6].aimed = 1;
        }
    }

    public void updateActors() {
        int n;
        for (int i = this.actorCount - 1; i >= 0; --i) {
            n = this.actorOrder[i];
            // While a fade runs (fadeFrame > -1), only kinds up to 5 tick, unless barMax is above
            // 20, in which case every unit still ticks.
            if (fadeFrame <= -1 || world.units[n].kind <= 5) {
                world.units[n].tick();
            }
            else if (barMax > 20) {
                world.units[n].tick();
            }
            if (mode == 41) {
                if (world.units[n].hitFlash > 0) {
                    world.units[n].hitFlash--;
                }
                if (world.units[n].stun > 0) {
                    world.units[n].stun--;
                }
            }
            if (world.units[n].life == 11) {
                // A unit with life 11 is pushed 10 px along its facing and by yOffset vertically.
                // The step length passed is 10 + |yOffset|.
                this.moveUnit(n, world.units[n].x + ((world.units[n].facing() << 1) - 1) * 10, world.units[n].y + world.units[n].yOffset, 10 + Math.abs(world.units[n].yOffset), false);
            }
        }
        if (GameSession.bonusTimer > 0) {
            --GameSession.bonusTimer;
            // The combo counters are cleared only on the frame the bonus timer runs out.
            if (GameSession.bonusTimer == 0) {
                GameSession.comboA = 0;
                GameSession.comboB = 0;
                GameSession.comboC = 0;
                GameSession.comboD = 0;
            }
        }
        for (n = 9; n >= 0; --n) {
            if (world.effects[n].inUse != 0) {
                world.effects[n].tick();
            }
        }
    }

    public void collectVisible() {
        this.actorCount = 0;
        // The walk starts at the last bullet slot, so it covers every unit and bullet. actorOrder
        // must hold bulletStart + GameData.bulletCount entries.
        for (int i = world.bulletStart + GameData.bulletCount - 1; i >= 0; --i) {
            // Units more than 160 px outside the 240 x 320 view are left out, except kinds 53 and
            // 40, which stay in the list and keep ticking.
            if (world.units[i].x < world.camera.viewX - 160 || world.units[i].x > world.camera.viewX + 240 + 160 || world.units[i].y < world.camera.viewY - 160 || world.units[i].y > world.camera.viewY + 320 + 160) {
                if (world.units[i].camp == 6 || world.units[i].camp == 7) {
                    // Off-screen units of camp 6 or 7 are reset to actor state 0, except kinds 36
                    // to 40.
                    if (world.units[i].kind < 36 || world.units[i].kind > 40) {
                        this.setActorState(i, (byte)0);
                    }
                }
                if (world.units[i].kind == 53 || world.units[i].kind == 40) {
                    this.actorOrder[this.actorCount++] = i;
                }
            }
            else {
                this.actorOrder[this.actorCount++] = i;
            }
        }
        // Sort by depth, then by y, so later entries are drawn on top.
        for (int j = this.actorCount - 1; j > 0; --j) {
            for (int k = j - 1; k >= 0; --k) {
                // An entry moves toward the front when it is deeper, or equally deep and lower on
                // screen. The list ends in descending depth, then descending y, and equal depth
                // and y keep no fixed order.
                if (world.units[this.actorOrder[j]].depth > world.units[this.actorOrder[k]].depth || (world.units[this.actorOrder[j]].depth == world.units[this.actorOrder[k]].depth && world.units[this.actorOrder[j]].y > world.units[this.actorOrder[k]].y)) {
                    final int n = this.actorOrder[j];
                    this.actorOrder[j] = this.actorOrder[k];
                    this.actorOrder[k] = n;
                }
            }
        }
    }

    public void loadStage() {
        int int3 = GameData.levelTable[GameSession.level][2];
        // Values above 3 move down by one, so 3 and 4 both select slot 3, and 5 selects 4.
        if (int3 > 3) {
            --int3;
        }
        // A store open on another slot is closed and dropped first. System.gc() runs before each
        // new SaveStore is allocated.
        if (GameCanvas.saveStore != null && GameCanvas.saveStore.slot != int3) {
            GameCanvas.saveStore.close();
            GameCanvas.saveStore = null;
            System.gc();
            GameCanvas.saveStore = new SaveStore();
        }
        else if (GameCanvas.saveStore == null) {
            System.gc();
            GameCanvas.saveStore = new SaveStore();
        }
        // saveState becomes 2 only when open succeeds; otherwise it is left unchanged.
        if (GameCanvas.saveStore.open(1, int3)) {
            GameCanvas.saveState = 2;
        }
    }

    /**
     * Returns 1, -1 or 0, and any pair not listed gives 0. The table is not symmetric: (0, 2)
     * gives 1 but (2, 0) gives -1.
     */
    public byte relationBetween(final short n, final short n2) {
        if (n == 0) {
            if (n2 == 2 || n2 == 1 || n2 == 3 || n2 == 4 || n2 == 5 || n2 == 7 || n2 == 10 || n2 == 0) {
                return 1;
            }
        } else if (n == 1) {
            if (n2 == 2 || n2 == 1 || n2 == 4 || n2 == 5 || n2 == 7) {
                return 1;
            }
        } else if (n == 2) {
            if (n2 == 2 || n2 == 5 || n2 == 6) {
                return 1;
            }
            if (n2 == 0 || n2 == 1) {
                return -1;
            }
        } else if (n == 3) {
            if (n2 == 5) {
                return 1;
            }
            if (n2 == 0) {
                return -1;
            }
        } else if (n == 4) {
            if (n2 == 0 || n2 == 1) {
                return -1;
            }
        } else if (n == 5) {
            if (n2 == 6 || n2 == 7) {
                return 1;
            }
            if (n2 == 0 || n2 == 1 || n2 == 2 || n2 == 3) {
                return -1;
            }
        } else if (n == 6) {
            if (n2 == 2 || n2 == 5) {
                return -1;
            }
        } else if (n == 7) {
            if (n2 == 0 || n2 == 1 || n2 == 5) {
                return -1;
            }
        } else if (n == 10) {
            if (n2 == 0) {
                return -1;
            }
        }
        return 0;
    }

    public String describeState(final int n) {
        // active ends true only in the default branch; -1 and -2 leave it false.
        GameSession.active = false;
        switch (n) {
            default: {
                GameSession.flags = 1;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                GameSession.active = true;
                break;
            }
            case -1: {
                GameSession.flags = 0;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                this.menuIndex = 0;
                this.cooldown = 0;
                break;
            }
            case -2: {
                GameSession.flags = 2;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                break;
            }
        }
        // Returns n as decimal text, for example "-2".
        return new StringBuffer().append(n).append("").toString();
    }

    public static void initBuffer() {
        int offset = 0;
        byte[] bytes = new byte[4];
    }

    public static void checkSlot(final int n) {
        int offset = 0;
        byte[] bytes = new byte[4];
        if (GameCanvas.recordStore.readRecord(n) == null) {
            return;
        }
    }

    public void handleEvent(final int n, final Effect effect) {
    }

    public void fireRadial(final int n, final short n2) {
        final int n3 = 8;
        int i = world.bulletStart;
        final int x = world.units[n].x;
        final int y = world.units[n].y;
        final int n4 = 2;
        // Eight bullets are spawned, with j running from 7 down to 0. i is not reset, so each
        // search for a free slot resumes from the previous one.
        for (int j = n3 - 1; j >= 0; --j) {
            while (world.units[i].life > 0) {
                // On overflow the bullets already placed stay, and the rest are not spawned.
                if (++i == world.bulletStart + GameData.bulletCount) {
                    System.out.println("resetSkill01 failed. Bullet overflow.");
                    return;
                }
            }
            world.units[i].init(n2);
            // Bullets fired by the hero get camp 6; those fired by any other unit get camp 7.
            if (n == world.heroSlot) {
                world.units[i].camp = 6;
            }
            else {
                world.units[i].camp = 7;
            }
            this.setActorState(i, (byte)1);
            world.units[i].burst = 0;
            world.units[i].hits = 1;
            switch (j) {
                case 1: {
                    world.units[i].x = x + 32;
                    world.units[i].y = y + 32;
                    world.units[i].stun = (byte)n4;
                    break;
                }
                case 2: {
                    world.units[i].x = x + 32;
                    world.units[i].y = y - 32;
                    world.units[i].stun = (byte)n4;
                    break;
                }
                case 3: {
                    world.units[i].x = x - 32;
                    world.units[i].y = y + 32;
                    world.units[i].stun = (byte)n4;
                    break;
                }
                case 4: {
                    world.units[i].x = x - 32;
                    world.units[i].y = y - 32;
                    world.units[i].stun = (byte)n4;
                    break;
                }
                case 5: {
                    world.units[i].x = x + 40;
                    world.units[i].y = y;
                    world.units[i].stun = (byte)(n4 << 1);
                    break;
                }
                case 6: {
                    world.units[i].x = x - 40;
                    world.units[i].y = y;
                    world.units[i].stun = (byte)(n4 << 1);
                    break;
                }
                case 7: {
                    world.units[i].x = x;
                    world.units[i].y = y + 40;
                    world.units[i].stun = (byte)(n4 << 1);
                    break;
                }
                case 8: {
                    world.units[i].x = x;
                    world.units[i].y = y - 40;
                    world.units[i].stun = (byte)(n4 << 1);
                    break;
                }
                case 0: {
                    world.units[i].x = x;
                    world.units[i].y = y;
                    world.units[i].stun = 0;
                    break;
                }
            }
            this.placeRelative(i, n, x, y, world.units[i].burst, world.units[i].burst);
        }
    }

    // Places a unit relative to another one, rotating the offsets and speeds by the other unit's direction.
    public void placeRelative(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        // Offsets (n3, n4) and speeds (n5, n6) are written for dir 1 and turned a quarter turn per
        // direction. For example, offset (10, 5) becomes x + 5, y - 10 for dir 0 and x - 10, y - 5
        // for dir 3. A dir outside 0 to 3 leaves the unit untouched, and speeds are cut to a byte.
        if (world.units[n2].dir == 0) {
            world.units[n].x = world.units[n2].x + n4;
            world.units[n].y = world.units[n2].y - n3;
            world.units[n].vx = (byte)n6;
            world.units[n].vy = (byte)(-n5);
        }
        else if (world.units[n2].dir == 1) {
            world.units[n].x = world.units[n2].x + n3;
            world.units[n].y = world.units[n2].y + n4;
            world.units[n].vx = (byte)n5;
            world.units[n].vy = (byte)n6;
        }
        else if (world.units[n2].dir == 2) {
            world.units[n].x = world.units[n2].x - n4;
            world.units[n].y = world.units[n2].y + n3;
            world.units[n].vx = (byte)(-n6);
            world.units[n].vy = (byte)n5;
        }
        else if (world.units[n2].dir == 3) {
            world.units[n].x = world.units[n2].x - n3;
            world.units[n].y = world.units[n2].y - n4;
            world.units[n].vx = (byte)(-n5);
            world.units[n].vy = (byte)(-n6);
        }
    }

    public void drawFade(final Graphics graphics) {
        final byte[] array = { 0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1 };
        if (fadeFrame < 0) {
            return;
        }
        // The frame advances before drawing, so array[0] is never shown. With barMax at its
        // default of 100, the pattern runs for 25 frames (indices 1 to 25), then fadeFrame goes
        // back to -1.
        ++fadeFrame;
        if (fadeFrame >= barMax || fadeFrame >= array.length) {
            fadeFrame = -1;
        }
        else {
            graphics.setClip(0, 0, 240, 320);
            // Each pattern entry picks from barColors: 0 is red and 1 is white, filling the whole
            // screen.
            graphics.setColor(barColors[array[fadeFrame]]);
            graphics.fillRect(0, 0, 240, 320);
        }
    }
}
