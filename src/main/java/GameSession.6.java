public final class GameSession {
    Battlefield world;
    public static short bonusTarget = -1;
    public static short attackCooldown = -1;
    public static short bonusState = -1;
    /**
     * spawnItems keeps the remaining type-A and type-B spawn counts in slots 0 and 1.
     */
    public static byte[] cooldowns = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int elapsedTime = 0;
    public static byte[] buffer;
    public static byte frameRate = 1;
    public static byte[] itemTypesB;
    public static byte cursorMode = 3;
    public static byte[] itemTypesC;
    public static byte itemRangeC = 1;
    public static byte level;
    public static short bonusKills = 0;
    public static byte defaultMode = 3;
    public static byte activeMode;
    public static int prevKeyState = -1;
    public static int keyState = -1;
    private int actorCount;
    private int[] actorOrder;
    public int[] attackTable;
    public boolean flashOn;
    public static byte flags;
    public int pauseTimer;
    public static boolean debugMode;
    public static boolean active;
    public static final byte[] enabledFlags = {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Any value of 0 or more halts the actions of every non-hero unit in updateActions.
     */
    int blockedTarget = -1;

    /**
     * At level 11: total = 6 + 44/3 = 20, cooldowns[1] = min(1 + 22/3, 20) = 8 and cooldowns[0] =
     * 12. groupCount is 4 + 2 = 6, typeBCount is 6*8/20 = 2 and typeACount is 4. The extra C item
     * applies, and cooldowns ends at 8 and 6.
     */
    public void spawnItems() {
        int total = 6 + 4 * level / 3;
        int spareA = 5;
        int spareB = 5;
        int extraCount = 0;
        cooldowns[1] = (byte) java.lang.Math.min(1 + 2 * level / 3, total);
        cooldowns[0] = (byte) (total - cooldowns[1]);
        int groupCount = 4 + level / 5;
        if (groupCount > 10) {
            groupCount = 10;
        }
        // Integer division can round typeBCount down to 0. The fixes below then put at least one
        // of each due kind in this wave, even if that goes past groupCount.
        int typeBCount = groupCount * cooldowns[1] / total;
        int typeACount = groupCount - typeBCount;
        if (typeBCount == 0 && cooldowns[1] > 0) {
            typeBCount = 1;
        }
        if (typeACount == 0 && cooldowns[0] > 0) {
            typeACount = 1;
        }
        if (level > 1) {
            // Levels 11, 21, 31 and so on add one type-C item.
            extraCount = (level - 1) % 10 == 0 ? 1 : 0;
        }
        // What stays in cooldowns[0] and cooldowns[1] is the count still left to spawn after this
        // wave.
        cooldowns[1] -= typeBCount;
        cooldowns[0] -= typeACount;
        int spareC = 0;
        for (int index = 0; index < typeACount; ++index) {
            int roll = GameUtil.random(100);
            // frameRate, cursorMode and itemRangeC are the random bounds used to index buffer,
            // itemTypesB and itemTypesC. Items start 40 units left of camera.x facing 1, or at
            // camera.x + 280 facing 3.
            fireBullet(-1, (short) buffer[GameUtil.random(frameRate)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + GameUtil.random(100), (byte) 0, roll < 50 ? 1 : 3);
        }
        for (int index = 0; index < typeBCount; ++index) {
            int roll = GameUtil.random(100);
            fireBullet(-1, (short) itemTypesB[GameUtil.random(cursorMode)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + GameUtil.random(100), (byte) 0, roll < 50 ? 1 : 3);
        }
        for (int index = 0; index < extraCount; ++index) {
            int roll = GameUtil.random(100);
            fireBullet(-1, (short) itemTypesC[GameUtil.random(itemRangeC)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + GameUtil.random(100), (byte) 0, roll < 50 ? 1 : 3);
        }
    }

    /**
     * Setting bit 2 of flags stops all respawns, and a positive pauseTimer skips the whole pass.
     * Units of type 6 or 7 never respawn here.
     */
    public void tickRespawns() {
        if (pauseTimer > 0) {
            return;
        }
        for (int i1 = actorCount - 1; i1 >= 0; --i1) {
            if ((flags & 2) == 2 || world.units[actorOrder[i1]].type == 6 || world.units[actorOrder[i1]].type == 7 || world.units[actorOrder[i1]].respawnTimer <= 0) {
                continue;
            }
            Unit unit = world.units[actorOrder[i1]];
            // The decrement comes first, so a timer of 1 respawns on this call. A timer already at
            // 0 or below is ignored.
            if (--unit.respawnTimer != 0) {
                continue;
            }
            world.units[actorOrder[i1]].y = elapsedTime + GameUtil.random(100);
            // A respawn restores full hp and puts the unit back in its spawnState.
            world.units[actorOrder[i1]].hp = world.units[actorOrder[i1]].maxHp;
            // respawn just outside the left or right edge of the camera
            if (GameUtil.random(100) < 50) {
                world.units[actorOrder[i1]].x = world.camera.x - 40;
                world.units[actorOrder[i1]].facing = 1;
            } else {
                world.units[actorOrder[i1]].x = world.camera.x + 240 + 40;
                world.units[actorOrder[i1]].facing = 3;
            }
            setActorState(actorOrder[i1], world.units[actorOrder[i1]].spawnState);
        }
    }

    /**
     * The hero only runs its attack slots here. Other units move by unitType band and then run
     * their slots, unless blockedTarget is 0 or more, which freezes all of them.
     */
    public void updateActions() {
        for (int i1 = actorCount - 1; i1 >= 0; --i1) {
            int i2 = actorOrder[i1];
            if (i2 != world.heroId) {
                if (world.units[i2].state != 0 && blockedTarget < 0) {
                    if (world.units[i2].state == 6) {
                        if (world.units[i2].unitType >= 6 && world.units[i2].unitType <= 35 && world.units[i2].stage == 1) {
                            // Either branch resets hits to 1. Only the first shot after hits
                            // reaches 2 uses projectile 47, and later shots use 46.
                            if (world.units[i2].hits >= 2) {
                                fireBullet(i2, (short) 47, world.units[i2].x, world.units[i2].y, (byte) 0, 0);
                                world.units[i2].hits = 1;
                            } else {
                                fireBullet(i2, (short) 46, world.units[i2].x, world.units[i2].y, (byte) 0, 0);
                                world.units[i2].hits = 1;
                            }
                        }
                    } else {
                        if (world.units[i2].unitType >= 71 && world.units[i2].unitType <= 83 && world.units[i2].unitType != 81) {
                            // A unit of unitType 71 to 83, except 81, becomes inactive once
                            // advanceUnit returns false.
                            if (!advanceUnit(i2)) {
                                world.units[i2].state = 0;
                            }
                        } else if (world.units[i2].unitType >= 6 && world.units[i2].unitType <= 15) {
                            updateEntity(i2, false, 6, 4, false);
                        } else if (world.units[i2].unitType >= 16 && world.units[i2].unitType <= 25) {
                            updateEntity(i2, true, 6, 4, false);
                        } else if (world.units[i2].unitType >= 26 && world.units[i2].unitType <= 35) {
                            updateEntity(i2, true, 4, 4, true);
                        } else if (world.units[i2].unitType == 39) {
                            patrol(i2);
                        } else if (world.units[i2].unitType == 40) {
                            updateSummonSequence(i2);
                        } else if (world.units[i2].unitType == 51) {
                            emitBurstEffects(i2);
                        } else if (world.units[i2].unitType == 52 || world.units[i2].unitType == 53) {
                            playIdleAnimation(i2);
                        } else if (world.units[i2].unitType == 46 || world.units[i2].unitType == 47) {
                            moveUnit(i2, world.units[world.heroId].x, world.units[world.heroId].y, 8, false);
                        }
                        updateShooters(i2);
                    }
                }
            } else {
                updateShooters(i2);
            }
        }
    }

    /**
     * Unlike updateActions, this includes the hero and ignores blockedTarget. unitType 26 and
     * above fires projectile 47 without needing hits.
     */
    public void updateAttacks() {
        for (int i1 = actorCount - 1; i1 >= 0; --i1) {
            int i2 = actorOrder[i1];
            if (world.units[i2].state != 0) {
                if (world.units[i2].state == 6) {
                    if ((world.units[i2].hits >= 2 || world.units[i2].unitType >= 26) && world.units[i2].stage == 1) {
                        fireBullet(i2, (short) 47, world.units[i2].x, world.units[i2].y, (byte) 0, 0);
                        world.units[i2].hits = 1;
                    }
                } else {
                    // A homing unit of type 46 or 47 is deactivated with effect 7 when moveUnit
                    // returns false.
                    if ((world.units[i2].unitType == 46 || world.units[i2].unitType == 47) && !moveUnit(i2, world.units[world.heroId].x, world.units[world.heroId].y, 8, false)) {
                        world.units[i2].state = 0;
                        spawnPickupEffect(i2, 7);
                    }
                    updateShooters(i2);
                }
            }
        }
    }

    /**
     * States 7, 8 and 9 use the A, B and C fields of the unit. Each slot acts only while frame is
     * within the start to end range of that slot.
     */
    public void updateShooters(int unitIndex) {
        // codes from 7000 to 8400 fire a projectile of type code / 100
        if (world.units[unitIndex].state == 7) {
            if (world.units[unitIndex].codeA >= 7000 && world.units[unitIndex].codeA <= 8400) {
                // Shots start at startA and repeat every intervalA frames. With start 4 and
                // interval 3 they fire on frames 4, 7, 10 and so on, up to endA.
                if (world.units[unitIndex].frame >= world.units[unitIndex].startA && world.units[unitIndex].frame <= world.units[unitIndex].endA && (world.units[unitIndex].frame - world.units[unitIndex].startA) % world.units[unitIndex].intervalA == 0) {
                    // facingSign 0 gives direction 1 (toward larger x), and facingSign 1 gives
                    // direction 3.
                    fireBullet(unitIndex, (short) (world.units[unitIndex].codeA / 100), world.units[unitIndex].x, world.units[unitIndex].y, world.units[unitIndex].stepA, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].stepA > 0) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].startA && world.units[unitIndex].frame <= world.units[unitIndex].endA) {
                    // A positive step lunges the unit step units per frame along its facing. The
                    // effect plays only on the first frame, and only when the step is larger than
                    // 1.
                    moveUnit(unitIndex, world.units[unitIndex].x - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].stepA, world.units[unitIndex].y, world.units[unitIndex].stepA, false);
                    if (world.units[unitIndex].stepA > 1 && world.units[unitIndex].frame == world.units[unitIndex].startA) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].stepA < 0 && world.units[unitIndex].frame >= world.units[unitIndex].startA && world.units[unitIndex].frame <= world.units[unitIndex].endA) {
                // A negative step moves the unit to 20 units beyond the hero on its facing side,
                // with a step of 500. The facing is then flipped so the unit looks back at the
                // hero.
                moveUnit(unitIndex, world.units[world.heroId].x - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroId].y, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        } else if (world.units[unitIndex].state == 8) {
            if (world.units[unitIndex].codeB >= 7000 && world.units[unitIndex].codeB <= 8400) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].startB && world.units[unitIndex].frame <= world.units[unitIndex].endB && (world.units[unitIndex].frame - world.units[unitIndex].startB) % world.units[unitIndex].intervalB == 0) {
                    fireBullet(unitIndex, (short) (world.units[unitIndex].codeB / 100), world.units[unitIndex].x, world.units[unitIndex].y, world.units[unitIndex].stepB, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].stepB > 0) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].startB && world.units[unitIndex].frame <= world.units[unitIndex].endB) {
                    moveUnit(unitIndex, world.units[unitIndex].x - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].stepB, world.units[unitIndex].y, world.units[unitIndex].stepB, false);
                    if (world.units[unitIndex].stepB > 1 && world.units[unitIndex].frame == world.units[unitIndex].startB) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].stepB < 0 && world.units[unitIndex].frame >= world.units[unitIndex].startB && world.units[unitIndex].frame <= world.units[unitIndex].endB) {
                moveUnit(unitIndex, world.units[world.heroId].x - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroId].y, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        } else if (world.units[unitIndex].state == 9) {
            if (world.units[unitIndex].codeC >= 7000 && world.units[unitIndex].codeC <= 8400) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].startC && world.units[unitIndex].frame <= world.units[unitIndex].endC && (world.units[unitIndex].frame - world.units[unitIndex].startC) % world.units[unitIndex].intervalC == 0) {
                    fireBullet(unitIndex, (short) (world.units[unitIndex].codeC / 100), world.units[unitIndex].x, world.units[unitIndex].y, world.units[unitIndex].stepC, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].codeC < 0) {
                // a negative code heals the unit
                if (world.units[unitIndex].frame >= world.units[unitIndex].startC && world.units[unitIndex].frame <= world.units[unitIndex].endC) {
                    // codeC is negative here, so codeC -5 adds 15 hp on every frame in the window.
                    // The clamp to maxHp comes after the add.
                    world.units[unitIndex].hp -= world.units[unitIndex].codeC * 3;
                    bonusTarget = (short) unitIndex;
                    bonusState = 0;
                    attackCooldown = 30;
                    if (world.units[unitIndex].hp > world.units[unitIndex].maxHp) {
                        world.units[unitIndex].hp = world.units[unitIndex].maxHp;
                    }
                }
            } else if (world.units[unitIndex].stepC > 0) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].startC && world.units[unitIndex].frame <= world.units[unitIndex].endC) {
                    moveUnit(unitIndex, world.units[unitIndex].x - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].stepC, world.units[unitIndex].y, world.units[unitIndex].stepC, false);
                    if (world.units[unitIndex].stepC > 1 && world.units[unitIndex].frame == world.units[unitIndex].startC) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].stepC < 0 && world.units[unitIndex].frame >= world.units[unitIndex].startC && world.units[unitIndex].frame <= world.units[unitIndex].endC) {
                moveUnit(unitIndex, world.units[world.heroId].x - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroId].y, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        }
    }

    public void resolveCollisions() {
        for (int i1 = actorCount - 1; i1 >= 0; --i1) {
            int i2 = actorOrder[i1];
            if (world.units[i2].state == 0 || world.units[i2].state == 6) {
                continue;
            }
            // Only indices below i1 are visited, so each unordered pair is resolved once per call.
            // Pairs with higher indices were handled when those units were the outer one.
            for (int i3 = i1 - 1; i3 >= 0; --i3) {
                int i4 = actorOrder[i3];
                if (world.units[i4].state == 0 || world.units[i4].state == 6) {
                    continue;
                }
                // The sign of the relation picks which unit goes in as "first" to resolvePair. A
                // relation of 0 means the pair does not interact at all.
                byte relation = relationBetween((short) world.units[i2].type, (short) world.units[i4].type);
                if (relation > 0) {
                    resolvePair(i2, i4);
                }
                if (relation < 0) {
                    resolvePair(i4, i2);
                }
            }
            // Settle this unit's trigger only after the inner loop. Because the loops run from
            // high index to low, every pair that includes i2 has already gone through resolvePair
            // by now. A state of 4 (overlapped this frame) goes back to 2 (held). A state of 5
            // (just separated) goes back to 1 (armed). For kind 7, separating is what raises the
            // event.
            if (world.units[i2].trigger.triggerState == 4) {
                world.units[i2].trigger.triggerState = 2;
                continue;
            }
            if (world.units[i2].trigger.triggerState == 5) {
                world.units[i2].trigger.triggerState = 1;
                if (world.units[i2].trigger.triggerKind == 7) {
                    handleEvent(world.units[i2].trigger, findTargetIndex(world.units[i2].trigger, -1, i2), i2);
                }
            }
        }
    }

    /**
     * The second unit's type splits this method. Types other than 6 and 7 take the trigger and
     * contact path, then a team-versus-team hit check. Types 6 and 7 take the hit-box path against
     * "first". Either path returns before the other is tried.
     */
    public void resolvePair(int first, int second) {
        if (world.units[second].type != 6 && world.units[second].type != 7) {
            if (GameUtil.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(50)) > 0) {
                handleInteraction(first, second);
                // An overlap marks a held (2) or just-released (5) trigger as touched this frame
                // (4). resolveCollisions later turns 4 back into 2.
                if (world.units[second].trigger.triggerState == 2 || world.units[second].trigger.triggerState == 5) {
                    world.units[second].trigger.triggerState = 4;
                }
            } else {
                if (world.units[first].type == 0 && world.units[second].type == 3) {
                    // checks whether the first unit is facing the second one within reach
                    int hit = 0;
                    // Facing 1 and 3 look toward larger and smaller x, and facing 0 and 2 toward
                    // smaller and larger y. Each case also needs overlap on the other axis, and
                    // allows up to 8 units of gap in the facing direction.
                    switch (world.units[first].facing) {
                    case 0:
                        if (world.units[first].box[0] + world.units[first].box[2] > world.units[second].box[0] && world.units[first].box[0] < world.units[second].box[0] + world.units[second].box[2] && world.units[first].y > world.units[second].y && world.units[first].box[1] < world.units[second].box[1] + world.units[second].box[3] + 8) {
                            hit = 1;
                        }
                        break;
                    case 1:
                        if (world.units[first].box[1] + world.units[first].box[3] > world.units[second].box[1] && world.units[first].box[1] < world.units[second].box[1] + world.units[second].box[3] && world.units[first].x < world.units[second].x && world.units[first].box[0] + world.units[first].box[2] > world.units[second].box[0] - 8) {
                            hit = 1;
                        }
                        break;
                    case 2:
                        if (world.units[first].box[0] + world.units[first].box[2] > world.units[second].box[0] && world.units[first].box[0] < world.units[second].box[0] + world.units[second].box[2] && world.units[first].y < world.units[second].y && world.units[first].box[1] + world.units[first].box[3] > world.units[second].box[1] - 8) {
                            hit = 1;
                        }
                        break;
                    case 3:
                        if (world.units[first].box[1] + world.units[first].box[3] > world.units[second].box[1] && world.units[first].box[1] < world.units[second].box[1] + world.units[second].box[3] && world.units[first].x > world.units[second].x && world.units[first].box[0] < world.units[second].box[0] + world.units[second].box[2] + 8) {
                            hit = 1;
                        }
                    }
                    // The trigger fires only from the armed state 1 and only when it has a target.
                    // This stops it firing again while contact is held.
                    if (hit != 0 && world.units[second].trigger.triggerTarget != -1 && world.units[second].trigger.triggerState == 1) {
                        applyTrigger(first, second);
                        if (debugMode) {
                            setActorState(first, (byte) 2);
                            // Adding 2 and masking with 3 gives the opposite facing, for example 1
                            // becomes 3 and 0 becomes 2. The second unit therefore turns toward
                            // the first.
                            world.units[second].facing = (byte) (world.units[first].facing + 2 & 3);
                            if (world.units[second].state == 2 || world.units[second].state == 3) {
                                setActorState(second, (byte) 2);
                            }
                        }
                    }
                }
                // A held trigger with no overlap this frame becomes 5 (just separated).
                if (world.units[second].trigger.triggerState == 2) {
                    world.units[second].trigger.triggerState = 5;
                }
            }
            if (world.units[first].team != world.units[second].team) {
                if (world.units[second].type != 3) {
                    if (world.units[first].state == 4 || world.units[first].state == 7 || world.units[first].state == 8 || world.units[first].state == 9) {
                        checkAttackHit(first, second);
                    }
                    if (world.units[second].state == 4 || world.units[second].state == 7 || world.units[second].state == 8 || world.units[second].state == 9) {
                        checkAttackHit(second, first);
                    }
                }
            }
            return;
        }
        if (world.units[second].state <= 1) {
            return;
        }
        if (world.units[first].stunTimer > 0) {
            return;
        }
        // An attack window shields "first" while it is in state 7, 8 or 9 and its frame lies in
        // that slot's range. States 6, 10, 11 and 12 always shield it. Units of unitType 76 to 80,
        // except 79, ignore the attack windows.
        if (world.units[first].state != 6 && world.units[first].state != 10 && world.units[first].state != 12 && world.units[first].state != 11
                && (world.units[first].state != 7 || world.units[first].frame < world.units[first].rangeLoA || world.units[first].frame > world.units[first].rangeHiA
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)
                && (world.units[first].state != 8 || world.units[first].frame < world.units[first].rangeLoB || world.units[first].frame > world.units[first].rangeHiB
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)
                && (world.units[first].state != 9 || world.units[first].frame < world.units[first].rangeLoC || world.units[first].frame > world.units[first].rangeHiC
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)) {
            if (GameUtil.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(52)) > 0) {
                if (canAttack(second, first)) {
                    attack(second, first, true);
                }
            } else if (GameUtil.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(51)) > 0) {
                // Only the box-51 contact uses hitCooldown. After a hit it waits 20 decrements,
                // while a box-52 contact ignores the cooldown.
                if (world.units[second].hitCooldown == 0 && canAttack(second, first)) {
                    attack(second, first, false);
                    world.units[second].hitCooldown = 20;
                }
            }
            return;
        }
        // When the hero is shielded by its own attack window, contact does not attack it. Instead
        // it shows effect 3 and sets stunTimer to 3, which also blocks this path on the next calls
        // until the timer drops.
        if (first == world.heroId && world.units[first].stunTimer < 1 && (world.units[first].state == 7 || world.units[first].state == 8 || world.units[first].state == 9)) {
            if (GameUtil.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(52)) > 0) {
                spawnPickupEffect(first, 3);
                world.units[first].stunTimer = 3;
            } else if (GameUtil.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(51)) > 0) {
                spawnPickupEffect(first, 3);
                world.units[first].stunTimer = 3;
            }
        }
    }

    /**
     * The target's own attack window protects it, just as in resolvePair. The one exception is an
     * attack from the hero while the hero is in state 9.
     */
    public void checkAttackHit(int attackerId, int targetId) {
        if (world.units[targetId].state != 6 && world.units[targetId].state != 10 && world.units[targetId].state != 12 && world.units[targetId].state != 11
                && (world.units[targetId].state != 7 || world.units[targetId].frame < world.units[targetId].rangeLoA || world.units[targetId].frame > world.units[targetId].rangeHiA
                || attackerId == world.heroId && world.units[attackerId].state == 9)
                && (world.units[targetId].state != 8 || world.units[targetId].frame < world.units[targetId].rangeLoB || world.units[targetId].frame > world.units[targetId].rangeHiB
                || attackerId == world.heroId && world.units[attackerId].state == 9)
                && (world.units[targetId].state != 9 || world.units[targetId].frame < world.units[targetId].rangeLoC || world.units[targetId].frame > world.units[targetId].rangeHiC
                || attackerId == world.heroId && world.units[attackerId].state == 9)) {
            // Only the hero can hit a target that is still stunned.
            if (world.units[targetId].stunTimer > 0 && attackerId != world.heroId) {
                return;
            }
            if (world.units[targetId].maxHp < 0 || world.units[targetId].hp < 0) {
                return;
            }
            if (world.units[attackerId].type == 1 && world.units[attackerId].lastTargetId != targetId) {
                return;
            }
            if (GameUtil.overlap(world.units[attackerId].collisionBox(52), world.units[targetId].collisionBox(50)) > 0) {
                if (canAttack(attackerId, targetId)) {
                    attack(attackerId, targetId, true);
                    world.units[attackerId].lastTargetId = targetId;
                    if (world.units[targetId].lastTargetId == -1) {
                        world.units[targetId].lastTargetId = attackerId;
                    }
                }
            } else if (GameUtil.overlap(world.units[attackerId].collisionBox(51), world.units[targetId].collisionBox(50)) > 0 && canAttack(attackerId, targetId)) {
                // A box-51 hit from the hero counts as a box-52 hit (third argument true) while
                // defaultMode equals activeMode.
                if (attackerId == world.heroId && defaultMode == activeMode) {
                    attack(attackerId, targetId, true);
                } else {
                    attack(attackerId, targetId, false);
                }
                world.units[attackerId].lastTargetId = targetId;
                if (world.units[targetId].lastTargetId == -1) {
                    world.units[targetId].lastTargetId = attackerId;
                }
            }
            return;
        }
        if (targetId == world.heroId && world.units[targetId].stunTimer < 1 && (world.units[targetId].state == 7 || world.units[targetId].state == 8 || world.units[targetId].state == 9)) {
            if (GameUtil.overlap(world.units[attackerId].collisionBox(52), world.units[targetId].collisionBox(50)) > 0) {
                spawnPickupEffect(targetId, 3);
                world.units[targetId].stunTimer = 3;
            } else if (GameUtil.overlap(world.units[attackerId].collisionBox(51), world.units[targetId].collisionBox(50)) > 0) {
                spawnPickupEffect(targetId, 3);
                world.units[targetId].stunTimer = 3;
            }
        }
    }

    /**
     * Attackers of unitType 76, 77, 78 or 80 skip the dodge roll, and so does any attacker in
     * state 9.
     */
    public boolean canAttack(int attacker, int target) {
        if (world.units[attacker].unitType != 76 && world.units[attacker].unitType != 77 && world.units[attacker].unitType != 78 && world.units[attacker].unitType != 80 && world.units[attacker].state != 9) {
            // a target with code 1000 may dodge the attack
            if (world.units[target].codeC == 1000) {
                if (world.units[target].state == 2 || world.units[target].state == 3) {
                    // In state 2 or 3 the dodge succeeds with a chance of summonChance in 100.
                    // When it does, the target switches to state 9.
                    if (GameUtil.random(100) < world.units[target].summonChance) {
                        setActorState(target, (byte) 9);
                        // With facingSign 0 this moves to x - 3, and with 1 to x + 3, so the
                        // target steps back against its facing.
                        moveUnit(target, world.units[target].x + ((world.units[target].facingSign() << 1) - 1) * 3, world.units[target].y, 3, false);
                        spawnPickupEffect(target, 3);
                        return false;
                    }
                } else if (world.units[target].state == 9) {
                    // A target already in state 9 always dodges again, and its frame is reset to
                    // -1.
                    world.units[target].frame = -1;
                    moveUnit(target, world.units[target].x + ((world.units[target].facingSign() << 1) - 1) * 3, world.units[target].y, 3, false);
                    spawnPickupEffect(target, 3);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

}
