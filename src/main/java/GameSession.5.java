/**
 * Per-tick logic for one session. The static fields are shared by every instance, so all sessions
 * see the same values.
 */
public final class GameSession {

    public static Settings settings;

    public static byte[] buffer;

    public int score;

    private int[] actorOrder;

    public static boolean active;
    public static byte bgMode;

    public static int cursorImage = -1;
    public static int barImage = -1;

    public int[] attack;

    public            byte      cooldown;
    public static     short     bonusKills = 0;
    public static     short     coins = 0;
    public            int       actionCount;
    public            int       menuIndex;

    public static byte flags;
    public static int count;

    Battlefield world;

    int[] costTable = new int[] {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * At -1, update runs respawns and collisions. Any value of 0 or more stops both.
     */
    int pending = -1;

    /**
     * The hero must sit in a posX window from posX - 8 to posX + 4, bounds excluded. Side 0 looks
     * toward larger posY and the other side toward smaller posY. Each matching band rolls on its
     * own, so both can succeed; the later setActorState call wins, leaving state 8 over 7. A roll
     * is drawn only once the position tests pass, since && stops early, so reordering the tests
     * changes how many random numbers are used.
     */
    public boolean tryAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posX > world.units[uid].posX - 8)
            && (world.units[world.heroIndex].posX < world.units[uid].posX + 4)) {
            if (world.units[uid].side() == 0) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 20)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 130)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY - 55)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 55)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            } else {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 20)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 130)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                // posY - (-55) is posY + 55, so this band runs from posY - 55 to posY + 55, the
                // same band as on side 0. The middle bands of tryComboAttack and tryAreaAttack
                // work the same way with 50.
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - (-55))
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 55)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * The near and mid bands meet at 80 ahead without overlapping, so at most one succeeds, and at
     * exactly 80 neither does. The mid band also needs the narrower posX window from posX - 6 to
     * posX + 4.
     */
    public boolean tryRangedAttack(int uid) {
        boolean res = false;

        if (world.units[uid].side() == 0) {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 10)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 8)) {
                if (world.units[world.heroIndex].posY > world.units[uid].posY + 0) {
                    if ((world.units[world.heroIndex].posY < world.units[uid].posY + 80)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                        res = true;
                        setActorState(uid, (byte) 7);
                    }
                }

                if (world.units[world.heroIndex].posX > world.units[uid].posX - 6) {
                    if ((world.units[world.heroIndex].posX < world.units[uid].posX + 4)
                        && (world.units[world.heroIndex].posY > world.units[uid].posY + 80)
                        && (world.units[world.heroIndex].posY < world.units[uid].posY + 250)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                        res = true;
                        setActorState(uid, (byte) 8);
                    }
                }
            }
        } else {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 10)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 8)) {
                if (world.units[world.heroIndex].posY < world.units[uid].posY - 0) {
                    if ((world.units[world.heroIndex].posY > world.units[uid].posY - 80)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                        res = true;
                        setActorState(uid, (byte) 7);
                    }
                }

                if (world.units[world.heroIndex].posX > world.units[uid].posX - 6) {
                    if ((world.units[world.heroIndex].posX < world.units[uid].posX + 4)
                        && (world.units[world.heroIndex].posY < world.units[uid].posY - 80)
                        && (world.units[world.heroIndex].posY > world.units[uid].posY - 250)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                        res = true;
                        setActorState(uid, (byte) 8);
                    }
                }
            }
        }

        return res;
    }

    /**
     * The far band (70 to 240 ahead) overlaps the near band (48 to 150), so with the hero between
     * 70 and 150 ahead a successful far roll replaces state 7 with 9.
     */
    public boolean tryComboAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posX > world.units[uid].posX - 8)
            && (world.units[world.heroIndex].posX < world.units[uid].posX + 4)) {
            if (world.units[uid].side() == 0) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 48)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 150)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 70)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 48)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 150)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - (-50))
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 70)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Same layout as tryComboAttack, but the near band runs from the unit's own posY to 60 ahead,
     * so it never overlaps the far band starting at 70.
     */
    public boolean tryAreaAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posX > world.units[uid].posX - 8)
            && (world.units[world.heroIndex].posX < world.units[uid].posX + 4)) {
            if (world.units[uid].side() == 0) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 70)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - (-50))
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 70)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Near needs the hero within 15 in posX and mid within 50. Their posY bands overlap between 64
     * and 80 ahead. The far roll has no posY band of its own and can fire with the hero anywhere
     * more than 50 away in posX, but only while timer is under its limit.
     */
    public boolean tryChargeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].side() == 0) {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 80)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 64)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            // Each far attack lowers its own chance, down to a floor of 10.
            if ((world.units[uid].timer < 400) && ((world.units[world.heroIndex].posY > world.units[uid].posY + 80)
                || (Math.abs(world.units[world.heroIndex].posX - world.units[uid].posX) > 50))
                && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                // The lowering happens only when the far roll succeeds. From 35 it goes 25, then
                // 15, then 5 is raised to 10, and it stays at 10 after that.
                world.units[uid].chanceFar -= 10;

                if (world.units[uid].chanceFar < 10) {
                    world.units[uid].chanceFar = 10;
                }

                res = true;
                setActorState(uid, (byte) 9);
            }
        } else {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 80)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 64)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            // On this side the far roll waits until timer drops below half of maxTimer, where side
            // 0 uses a fixed 400. It also fires when hero posY is above posY - 80 or the hero is
            // more than 50 away in posX.
            if ((world.units[uid].timer < world.units[uid].maxTimer / 2) && ((world.units[world.heroIndex].posY > world.units[uid].posY - 80)
                || (Math.abs(world.units[world.heroIndex].posX - world.units[uid].posX) > 50))
                && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                world.units[uid].chanceFar -= 10;

                if (world.units[uid].chanceFar < 10) {
                    world.units[uid].chanceFar = 10;
                }

                res = true;
                setActorState(uid, (byte) 9);
            }
        }

        return res;
    }

    /**
     * Near uses the wide window (within 60 in posX, up to 200 ahead) and mid the narrow one
     * (within 15, 40 to 250 ahead). Where both match, a successful mid roll leaves state 8.
     */
    public boolean tryMeleeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].side() == 0) {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 60)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 60)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 40)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 60)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 60)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 40)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * Same layout as tryMeleeAttack, with near within 30 in posX and 20 to 120 ahead, and mid from
     * 40 to 200 ahead.
     */
    public boolean tryLungeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].side() == 0) {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 30)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 30)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 20)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 40)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 30)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 30)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 20)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 15)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 15)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 40)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * All three bands start within 12 of the unit and overlap heavily. A hero 30 ahead takes all
     * three rolls, and the last one to succeed sets the state.
     */
    public boolean trySweepAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posX > world.units[uid].posX - 20)
            && (world.units[world.heroIndex].posX < world.units[uid].posX + 20)) {
            if (world.units[uid].side() == 0) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 56)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 62)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 12)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 121)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 56)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 62)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 12)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 121)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Near and mid share the window within 20 in posX. Far uses a window within 50 and only 60 to
     * 120 ahead, so near (up to 60) and far never both match.
     */
    public boolean tryBurstAttack(int uid) {
        boolean res = false;

        if (world.units[uid].side() == 0) {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 20)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 20)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 0)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)) {
                if ((world.units[world.heroIndex].posY > world.units[uid].posY + 60)
                    && (world.units[world.heroIndex].posY < world.units[uid].posY + 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 20)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 20)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 0)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)) {
                if ((world.units[world.heroIndex].posY < world.units[uid].posY - 60)
                    && (world.units[world.heroIndex].posY > world.units[uid].posY - 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    public void patrol(int uid) {

        // In state 1 the unit is parked 50 ahead of the hero on every call. When subState is 0,
        // that placement is replaced in the same call by the start edge for its direction, and the
        // state moves to 3.
        if (world.units[uid].state == 1) {
            world.units[uid].posY = world.units[world.heroIndex].posY + 50;

            if (world.units[uid].subState == 0) {
                // Direction 1 starts 30 below bounds.bottom and ends past bottom + 270. With
                // bottom 100 it runs from 70 until posY exceeds 370, and the other direction
                // covers the same span in reverse.
                if (world.units[uid].direction == 1) {
                    world.units[uid].posY = world.bounds.bottom - 30;
                } else {
                    world.units[uid].posY = world.bounds.bottom + 240 + 30;
                }

                setActorState(uid, (byte) 3);
            }
        } else {
            boolean res = false;

            // Walk off-screen, then reset next to the hero.
            if (world.units[uid].direction == 1) {
                // The edge test comes before the move, so the unit takes one more step past the
                // edge and is reset on the following call.
                if (world.units[uid].posY > world.bounds.bottom + 240 + 30) {
                    res = true;
                } else {
                    world.units[uid].posY += world.units[uid].speed;
                }
            } else if (world.units[uid].posY < world.bounds.bottom - 30) {
                res = true;
            } else {
                world.units[uid].posY -= world.units[uid].speed;
            }

            if (res) {
                setActorState(uid, (byte) 1);
                world.units[uid].posY = world.units[world.heroIndex].posY + 50;
                // Refilling subState from restSubState restarts the wait in state 1 before the
                // next pass.
                world.units[uid].subState = world.units[uid].restSubState;
            }
        }
    }

    /**
     * Moves the unit through states 1, 8, 7 and 4 in turn, then back to 1.
     */
    public void updateSummonSequence(int uid) {
        if (world.units[uid].state == 1) {
            if (world.units[uid].subState == 0) {
                // The unit is placed at random offsets around the hero before action 2 plays in
                // state 8.
                world.units[uid].posY = world.units[world.heroIndex].posY + TextRenderer.nextRandom(50) - 25;
                world.units[uid].posX = world.units[world.heroIndex].posX + TextRenderer.nextRandom(40) - 20;
                world.units[uid].setAction(2);
                world.units[uid].state = 8;
                world.units[uid].subState = world.units[uid].restSubState;
            } else if (world.units[uid].targetId == -1) {
                world.units[uid].state = 0;
            }
        } else if (world.units[uid].state == 8) {
            // Waits for the last frame of the action 2 animation before moving on.
            if (world.units[uid].frame >= world.units[uid].frameCount - 1) {
                world.units[uid].setAction(1);
                // offsetY starts at posX + 60 and counts down by speed. With posX 100 and speed 30
                // it goes 160, 130, and so on down to 10, then -20 is clamped to 0. The switch to
                // state 4 happens on the next call after it reaches 0.
                world.units[uid].offsetY = world.units[uid].posX + 60;
                world.units[uid].state = 7;
            }
        } else if (world.units[uid].state == 7) {
            if (world.units[uid].offsetY > 0) {
                world.units[uid].offsetY -= world.units[uid].speed;

                if (world.units[uid].offsetY < 0) {
                    world.units[uid].offsetY = 0;
                }
            } else {
                world.units[uid].setAction(5);
                world.units[uid].state = 4;
            }
        } else if (world.units[uid].frame >= world.units[uid].frameCount - 1) {

            // Any other state, state 4 included, ends on the last frame of its animation and parks
            // the unit 30 from the hero on both axes.
            setActorState(uid, (byte) 1);
            world.units[uid].posY = world.units[world.heroIndex].posY + 30;
            world.units[uid].posX = world.units[world.heroIndex].posX + 30;
        }
    }

    /**
     * For kind 8 the four bullets go out on every call while the state stays 4, not once per
     * entry.
     */
    public void emitBurstEffects(int uid) {
        if (world.units[uid].state == 4) {
            if (world.units[uid].kind == 8) {
                // One shot in each of the four directions.
                fireBullet(uid, (short) 71, world.units[uid].posY, world.units[uid].posX, (byte) world.units[uid].element, 1);
                fireBullet(uid, (short) 71, world.units[uid].posY, world.units[uid].posX, (byte) world.units[uid].element, 3);
                fireBullet(uid, (short) 71, world.units[uid].posY, world.units[uid].posX, (byte) world.units[uid].element, 2);
                fireBullet(uid, (short) 71, world.units[uid].posY, world.units[uid].posX, (byte) world.units[uid].element, 0);
            }
        } else if (world.units[uid].subState == 0) {
            // Entering state 4 refills subState from restSubState, so a new entry needs subState
            // to reach 0 again.
            setActorState(uid, (byte) 4);
            world.units[uid].subState = world.units[uid].restSubState;
        }
    }

    public void playIdleAnimation(int uid) {

        if (world.units[uid].subState == 0) {
            setActorState(uid, (byte) 4);
            world.units[uid].subState = world.units[uid].restSubState;
        }
    }

    /**
     * cooldown drops by one per call. The clear check runs only on calls where cooldown was
     * already 0, so a call that counts down never also advances the phase.
     */
    public void updatePhase() {

        if (cooldown > 0) {
            cooldown -= 1;

            if (cooldown == 0) {
                if (bgMode == 2) {
                } else {
                    if (bgMode != 1) {
                        return;
                    }
                }
            }
        } else {
            // Once no living team-2 unit is left, move on to the next phase.
            if (((flags & 2) == 2) && (bgMode == 0)) {
                boolean res = true;
                int i;

                // Scanning stops at the first team-2 unit whose state is nonzero. With unitCount 0
                // the loop does not run and the phase advances at once.
                for (i = world.unitCount - 1; i >= 0; i--) {
                    if ((world.units[i].team == 2) && (world.units[i].state != 0)) {
                        res = false;
                        break;
                    }
                }

                if (res) {
                    if (!GameState2.isLocked()) {
                        // Once set, cooldown 14 runs down over the next 14 calls.
                        cooldown = 14;
                        menuIndex = 0;
                    }

                    // bgMode is set even when GameState2.isLocked() is true, leaving cooldown and
                    // menuIndex unchanged. The check still does not repeat, since it needs bgMode
                    // 0.
                    bgMode = 1;
                }
            }
        }
    }

    /**
     * Respawns and collisions run only while pending is negative, and updateActions runs on every
     * call. Collisions come after updateActions, so they test the positions set during this call.
     */
    public void update() {
        if (pending < 0) {
            tickRespawns();
        }

        updateActions();

        if (pending < 0) {
            resolveCollisions();
        }
    }
}
