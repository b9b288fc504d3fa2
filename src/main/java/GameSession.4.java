// Per-frame movement of the player and the AI that lets enemy units pick a
// move target, attack or close in on the player.
public final class GameSession {

    /**
     * Added to the player's speed in updateDirection, both to the step taken and to the speed
     * passed to moveUnit.
     */
    public static byte comboC = 0;

    public int score;

    public static int count;

    Battlefield world;

    public static short bonusKills = 0;

    public static int barImage = -1;
    public static Monster screen;
    public static int cursorImage = -1;

    public static byte flags;

    private int cachedValue;

    public byte[] inputHistory;

    public int counter;

    /**
     * Moves the player from inputHistory[0]. -1 means no input, 0 moves up (y decreases), 2 down,
     * 1 right and 3 left. Only state 3 moves the player; with no input, state 3 drops back to 2.
     */
    public void updateDirection() {
        if (inputHistory[0] == -1) {
            if (world.units[world.playerIndex].state == 3) {
                setActorState(world.playerIndex, (byte) 2);
            }
        } else {
            // This is read before the state change below. A press from standstill therefore sets
            // facing and state 3, and the state 3 block right after moves the player in that same
            // frame.
            boolean isStopping = world.units[world.playerIndex].state == 2;
            int hitLeft, hitLeftY, hitRight, cell;
            // When a move is stopped at a tile edge with only one side blocked,
            // the player is nudged toward the open side.
            if (inputHistory[0] == 0) {
                if (isStopping) {
                    if (world.units[world.playerIndex].facing != 0) {
                        world.units[world.playerIndex].facing = 0;
                    }
                    setActorState(world.playerIndex, (byte) 3);
                }

                if (world.units[world.playerIndex].state == 3) {
                    moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY - (world.units[world.playerIndex].speed + comboC), world.units[world.playerIndex].speed + comboC, true);
                    if (world.units[world.playerIndex].posY == world.units[world.playerIndex].stopY) {
                        // The probe row is one tile above the top edge. Cells are sampled one
                        // pixel left of the box and at the first x past its right edge. Cell
                        // values 1 and 8 count as blocking; anything else counts as open.
                        hitLeftY = world.units[world.playerIndex].bounds[1] - world.tileHeight;
                        cell = world.cellAt(world.units[world.playerIndex].bounds[0] - 1, hitLeftY);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(world.units[world.playerIndex].bounds[0] + world.units[world.playerIndex].bounds[2], hitLeftY);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                // Left side blocked and right side open: shift right by the gap
                                // from the left edge to the next tile column. The mask works as a
                                // modulo only when tileWidth is a power of two. With tileWidth 16
                                // and bounds[0] = 37, 37 & 15 = 5, so posX moves 11 and the left
                                // edge lands on 48.
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX + world.tileWidth - (world.units[world.playerIndex].bounds[0] & world.tileWidth - 1), world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                            } else {
                                // Right side blocked: shift left by how far the right edge reaches
                                // into its tile. With tileWidth 16, bounds[0] = 37 and width 20,
                                // the edge is at 57, 57 & 15 = 9, so posX moves back 9 and the
                                // edge lands on 48.
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX - ((world.units[world.playerIndex].bounds[0] + world.units[world.playerIndex].bounds[2]) & world.tileWidth - 1), world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 2) {
                if (isStopping) {
                    if (world.units[world.playerIndex].facing != 2) {
                        world.units[world.playerIndex].facing = 2;
                    }
                    setActorState(world.playerIndex, (byte) 3);
                }

                if (world.units[world.playerIndex].state == 3) {
                    moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY + world.units[world.playerIndex].speed + comboC, world.units[world.playerIndex].speed + comboC, true);
                    if (world.units[world.playerIndex].posY == world.units[world.playerIndex].stopY) {
                        // For a downward move the probe row lies one tile below the bottom edge.
                        hitLeftY = world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3] + world.tileHeight - 1;
                        cell = world.cellAt(world.units[world.playerIndex].bounds[0] - 1, hitLeftY);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(world.units[world.playerIndex].bounds[0] + world.units[world.playerIndex].bounds[2], hitLeftY);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX + world.tileWidth - (world.units[world.playerIndex].bounds[0] & world.tileWidth - 1), world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                            } else {
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX - ((world.units[world.playerIndex].bounds[0] + world.units[world.playerIndex].bounds[2]) & world.tileWidth - 1), world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 1) {
                if (isStopping) {
                    if (world.units[world.playerIndex].facing != 1) {
                        world.units[world.playerIndex].facing = 1;
                    }
                    setActorState(world.playerIndex, (byte) 3);
                }

                if (world.units[world.playerIndex].state == 3) {
                    moveUnit(world.playerIndex, world.units[world.playerIndex].posX + world.units[world.playerIndex].speed + comboC, world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                    if (world.units[world.playerIndex].posX == world.units[world.playerIndex].stopX) {
                        hitLeftY = world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3] + world.tileHeight - 1;
                        cell = world.cellAt(hitLeftY, world.units[world.playerIndex].bounds[1] - 1);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(hitLeftY, world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3]);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY + world.tileHeight - (world.units[world.playerIndex].bounds[1] & world.tileHeight - 1), world.units[world.playerIndex].speed + comboC, true);
                            } else {
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY - ((world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3]) & world.tileHeight - 1), world.units[world.playerIndex].speed + comboC, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 3) {
                if (isStopping) {
                    if (world.units[world.playerIndex].facing != 3) {
                        world.units[world.playerIndex].facing = 3;
                    }
                    setActorState(world.playerIndex, (byte) 3);
                }

                if (world.units[world.playerIndex].state == 3) {
                    moveUnit(world.playerIndex, world.units[world.playerIndex].posX - world.units[world.playerIndex].speed - comboC, world.units[world.playerIndex].posY, world.units[world.playerIndex].speed + comboC, true);
                    if (world.units[world.playerIndex].posX == world.units[world.playerIndex].stopX) {
                        // For a left move the probe is the column one tile left of the box. Here
                        // hitLeft tests just above the box and hitRight just below it.
                        hitLeftY = world.units[world.playerIndex].bounds[0] - world.tileWidth;
                        cell = world.cellAt(hitLeftY, world.units[world.playerIndex].bounds[1] - 1);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(hitLeftY, world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3]);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                // Above blocked: shift down to the next tile row. With tileHeight
                                // 16 and bounds[1] = 20, 20 & 15 = 4, so the shift is 12.
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY + world.tileHeight - (world.units[world.playerIndex].bounds[1] & world.tileHeight - 1), world.units[world.playerIndex].speed + comboC, true);
                            } else {
                                // Below blocked: shift up by how far the bottom edge reaches into
                                // its tile row.
                                moveUnit(world.playerIndex, world.units[world.playerIndex].posX, world.units[world.playerIndex].posY - ((world.units[world.playerIndex].bounds[1] + world.units[world.playerIndex].bounds[3]) & world.tileHeight - 1), world.units[world.playerIndex].speed + comboC, true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * AI step for one enemy per frame. Cooldown ticks down and stops at 0 before any other check,
     * so it keeps counting even for units too far away to act.
     */
    public void updateEntity(int unit, boolean canAttack, int rangeUp, int rangeDown, boolean lowAggro) {
        world.units[unit].cooldown--;
        if (world.units[unit].cooldown < 0) {
            world.units[unit].cooldown = 0;
        }

        // Units more than 240 away horizontally do nothing else this frame. Vertical distance is
        // not checked.
        if (Math.abs(world.units[unit].posX - world.units[world.playerIndex].posX) > 240) {
            return;
        }
        if (world.units[unit].state == 3 || world.units[unit].state == 2) {
            boolean result = false;
            // Attacks are considered only while recoverTimer is 0 and the player is not in state
            // 10. This method sets the timer but never lowers it.
            if (world.units[unit].recoverTimer == 0 && world.units[world.playerIndex].state != 10) {
                // Type-specific attacks are rolled only on every 10th animTick and only when
                // canAttack is set.
                if (GameCanvas.animTick % 10 == 0 && canAttack) {
                    // Types 16 to 20 and 21 to 25 share handlers in pairs five apart. Any type
                    // outside 16 to 34 leaves result false.
                    switch (world.units[unit].unitType) {
                        default:
                            break;
                        case 16:
                        case 21:
                            result = tryAttackFromSide(unit);
                            break;
                        case 17:
                        case 22:
                            result = tryAttackNear(unit);
                            break;
                        case 18:
                        case 23:
                            result = tryAttackVertical(unit);
                            break;
                        case 19:
                        case 24:
                            result = tryAttackHorizontal(unit);
                            break;
                        case 20:
                        case 25:
                            result = tryAttackClose(unit);
                            break;
                        case 26:
                            result = tryAttack(unit);
                            break;
                        case 27:
                            result = tryRangedAttack(unit);
                            break;
                        case 28:
                            result = tryChargeAttack(unit);
                            break;
                        case 29:
                            result = tryMeleeAttack(unit);
                            break;
                        case 30:
                            result = tryLungeAttack(unit);
                            break;
                        case 31:
                            result = tryBurstAttack(unit);
                            break;
                        case 32:
                            result = trySweepAttack(unit);
                            break;
                        case 33:
                            result = tryComboAttack(unit);
                            break;
                        case 34:
                            result = tryAreaAttack(unit);
                    }
                    if (result) {
                        // -1 marks no move target, so a fresh one is chosen when the unit next
                        // moves. The sidestep below may overwrite it.
                        world.units[unit].moveTargetX = -1;
                    }
                }

                // Fallback when no type-specific attack fired. It applies if the player is
                // strictly between posY - rangeUp and posY + rangeDown and in front of the unit
                // within range; the unit then enters state 4.
                if (world.units[world.playerIndex].posY > world.units[unit].posY - rangeUp && world.units[world.playerIndex].posY < world.units[unit].posY + rangeDown) {
                    if (!result && world.units[unit].direction() == 0 && world.units[world.playerIndex].posX > world.units[unit].posX && world.units[world.playerIndex].posX < world.units[unit].posX + world.units[unit].range) {
                        setActorState(unit, (byte) 4);
                        result = true;
                    } else if (!result && world.units[unit].direction() == 1 && world.units[world.playerIndex].posX < world.units[unit].posX && world.units[world.playerIndex].posX > world.units[unit].posX - world.units[unit].range) {
                        setActorState(unit, (byte) 4);
                        result = true;
                    }
                }

                // Any action sets recoverTimer to 30. This blocks the attack checks above until
                // the timer is 0 again.
                if (result) {
                    world.units[unit].recoverTimer = 30;
                }

                if (result) {
                    // Half the time the unit also queues a 40 step sidestep, up or down with equal
                    // odds, which is 25% each overall.
                    if (TextRenderer.nextInt(100) < 50) {
                        if (TextRenderer.nextInt(100) < 50) {
                            world.units[unit].moveTargetX = world.units[unit].posX;
                            world.units[unit].moveTargetY = world.units[unit].posY - 40;
                        } else {
                            world.units[unit].moveTargetX = world.units[unit].posX;
                            world.units[unit].moveTargetY = world.units[unit].posY + 40;
                        }
                    }
                }
            }

            // Movement runs only when nothing started this frame and cooldown is 0. Otherwise a
            // unit in state 2 just turns toward the player.
            if (!result && world.units[unit].cooldown == 0) {
                // Keeps the unit between half of hitBox(50)[3] and mapColumns * tileWidth plus
                // that half. Outside that range it steps back by speed each frame in state 3,
                // without going through moveUnit.
                if (world.units[unit].posX < world.units[unit].hitBox(50)[3] / 2) {
                    setActorState(unit, (byte) 3);
                    world.units[unit].posX += world.units[unit].speed;
                } else if (world.units[unit].posX > world.mapColumns * world.tileWidth + world.units[unit].hitBox(50)[3] / 2) {
                    setActorState(unit, (byte) 3);
                    world.units[unit].posX -= world.units[unit].speed;
                } else {
                    if (world.units[unit].moveTargetX == -1) {
                        chooseMoveTarget(unit, lowAggro);
                    }

                    // Turns toward the player when the player is behind it. direction() 0 looks
                    // toward larger x, so a player on the left sets facing 3, and the mirror case
                    // sets facing 1.
                    if (world.units[unit].direction() == 0 && world.units[unit].posX > world.units[world.playerIndex].posX) {
                        world.units[unit].facing = 3;
                    } else if (world.units[unit].direction() == 1 && world.units[unit].posX < world.units[world.playerIndex].posX) {
                        world.units[unit].facing = 1;
                    }

                    // When moveUnit returns false the unit idles for cooldownMax. It may instead
                    // pick a new target at once. The chance is aggression, plus half the remainder
                    // when the player is closer than 100 by x plus y distance. With aggression 40
                    // at distance 80 the chance is 40 + 30 = 70%.
                    if (!moveUnit(unit, world.units[unit].moveTargetX, world.units[unit].moveTargetY, world.units[unit].speed, true)) {
                        setActorState(unit, (byte) 2);
                        world.units[unit].cooldown = world.units[unit].cooldownMax;
                        int distSum = Math.abs(world.units[unit].posX - world.units[world.playerIndex].posX) + Math.abs(world.units[unit].posY - world.units[world.playerIndex].posY);
                        if (TextRenderer.nextInt(100) < world.units[unit].aggression + (distSum < 100 ? (100 - world.units[unit].aggression) / 2 : 0)) {
                            chooseMoveTarget(unit, lowAggro);
                            world.units[unit].cooldown = 0;
                        }
                    }
                }
            } else if (world.units[unit].state == 2) {
                if (world.units[unit].direction() == 0 && world.units[unit].posX > world.units[world.playerIndex].posX) {
                    world.units[unit].facing = 3;
                    setActorState(unit, (byte) 2);
                } else if (world.units[unit].direction() == 1 && world.units[unit].posX < world.units[world.playerIndex].posX) {
                    world.units[unit].facing = 1;
                    setActorState(unit, (byte) 2);
                }
            }

        }
    }

    /**
     * Picks the next move target. If the unit's hitBox(50) overlaps, on side 1, a 40 by 50 box
     * centred on the player, the unit is sent 30 to either side of the player at the player's y.
     */
    public void chooseMoveTarget(int unit, boolean lowAggro) {
        int flip = 40,
                tileSize = 50;
        if (TextRenderer.overlapSide(world.units[unit].hitBox(50), new int[]{
				world.units[world.playerIndex].posX - (flip >> 1),
				world.units[world.playerIndex].posY - (tileSize >> 1),
				flip,
				tileSize
			}) == 1) {
            if (TextRenderer.nextInt(2) == 0) {
                world.units[unit].moveTargetX = world.units[world.playerIndex].posX - 30;
            } else {
                world.units[unit].moveTargetX = world.units[world.playerIndex].posX + 30;
            }

            world.units[unit].moveTargetY = world.units[world.playerIndex].posY;
        } else {
            int distX = Math.abs(world.units[unit].posX - world.units[world.playerIndex].posX);
            int distY = Math.abs(world.units[unit].posY - world.units[world.playerIndex].posY);
            // The horizontal step chance is 50 + (distX - 2 * distY) / 10 percent, using integer
            // division. distX 200 and distY 30 give 64. With distX 0 and distY 250 it is 0, so the
            // step never happens.
            if (TextRenderer.nextInt(100) < 50 + (distX - distY * 2) / 10) {
                // The horizontal step is always 40 toward the player, keeping the unit's own y.
                if (world.units[unit].posX > world.units[world.playerIndex].posX) {
                    world.units[unit].moveTargetX = world.units[unit].posX - 40;
                    world.units[unit].moveTargetY = world.units[unit].posY;
                } else {
                    world.units[unit].moveTargetX = world.units[unit].posX + 40;
                    world.units[unit].moveTargetY = world.units[unit].posY;
                }
            } else if (!lowAggro && TextRenderer.nextInt(100) >= 35) {
                if (TextRenderer.nextInt(100) < 50) {
                    world.units[unit].moveTargetX = world.units[unit].posX;
                    world.units[unit].moveTargetY = world.units[unit].posY + 40;
                } else {
                    world.units[unit].moveTargetX = world.units[unit].posX;
                    world.units[unit].moveTargetY = world.units[unit].posY - 40;
                }
            } else if (world.units[unit].posY > world.units[world.playerIndex].posY) {
                world.units[unit].moveTargetX = world.units[unit].posX;
                world.units[unit].moveTargetY = world.units[unit].posY - (distY < 40 ? 20 : 40);
            } else {
                world.units[unit].moveTargetX = world.units[unit].posX;
                world.units[unit].moveTargetY = world.units[unit].posY + (distY < 40 ? 20 : 40);
            }
        }
    }

    /**
     * Facing larger x, state 7 needs the player within 20 vertically and 0 to 100 ahead. State 8
     * needs the band from 8 above to 6 below and 48 to 120 ahead. All bounds are exclusive. Both
     * rolls can succeed in one call, and state 8 wins because it is set last.
     */
    public boolean tryAttackFromSide(int unit) {
        boolean result = false;
        if (world.units[unit].direction() == 0) {
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 20) && (world.units[world.playerIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.playerIndex].posX > world.units[unit].posX) && (world.units[world.playerIndex].posX < world.units[unit].posX + 100)) {
                if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 6)
                    && (world.units[world.playerIndex].posX > world.units[unit].posX + 48) && (world.units[world.playerIndex].posX < world.units[unit].posX + 120)) {
                if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 20) && (world.units[world.playerIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.playerIndex].posX < world.units[unit].posX) && (world.units[world.playerIndex].posX > world.units[unit].posX - 100)) {
                if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 6)
                    && (world.units[world.playerIndex].posX < world.units[unit].posX - 48) && (world.units[world.playerIndex].posX > world.units[unit].posX - 120)) {
                if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        }
        return result;
    }

    /**
     * Both attacks need the player from 30 above to 28 below. State 7 also needs the band from 8
     * above to 6 below and 48 to 200 ahead. State 8 needs 0 to 80 ahead and wins if both roll.
     */
    public boolean tryAttackNear(int unit) {
        boolean result = false;
        if ((world.units[world.playerIndex].posY > world.units[unit].posY - 30) && (world.units[world.playerIndex].posY < world.units[unit].posY + 28)) {
            if (world.units[unit].direction() == 0) {
                if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 6)
                        && (world.units[world.playerIndex].posX > world.units[unit].posX + 48) && (world.units[world.playerIndex].posX < world.units[unit].posX + 200)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posX > world.units[unit].posX) && (world.units[world.playerIndex].posX < world.units[unit].posX + 80)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 6)
                        && (world.units[world.playerIndex].posX < world.units[unit].posX - 48) && (world.units[world.playerIndex].posX > world.units[unit].posX - 200)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posX < world.units[unit].posX) && (world.units[world.playerIndex].posX > world.units[unit].posX - 80)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }

    /**
     * State 7 needs the player within 20 vertically and 64 to 210 ahead. State 8 needs the band
     * from 8 above to 4 below and 0 to 90 ahead; it is set last, so it wins when both roll.
     */
    public boolean tryAttackVertical(int unit) {
        boolean result = false;
        if (world.units[unit].direction() == 0) {
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 20) && (world.units[world.playerIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.playerIndex].posX > world.units[unit].posX + 64) && (world.units[world.playerIndex].posX < world.units[unit].posX + 210)) {
                if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)
                    && (world.units[world.playerIndex].posX > world.units[unit].posX) && (world.units[world.playerIndex].posX < world.units[unit].posX + 90)) {
                if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 20) && (world.units[world.playerIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.playerIndex].posX < world.units[unit].posX - 64) && (world.units[world.playerIndex].posX > world.units[unit].posX - 210)) {
                if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)
                    && (world.units[world.playerIndex].posX < world.units[unit].posX) && (world.units[world.playerIndex].posX > world.units[unit].posX - 90)) {
                if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        }
        if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)) {
        }
        return result;
    }

    /**
     * Both attacks need the player from 30 above to 28 below. State 7 needs 48 to 150 ahead. State
     * 8 needs the band from 6 above to 4 below and 0 to 56 ahead, and is set last.
     */
    public boolean tryAttackHorizontal(int unit) {
        boolean result = false;
        if ((world.units[world.playerIndex].posY > world.units[unit].posY - 30) && (world.units[world.playerIndex].posY < world.units[unit].posY + 28)) {
            if (world.units[unit].direction() == 0) {
                if ((world.units[world.playerIndex].posX > world.units[unit].posX + 48) && (world.units[world.playerIndex].posX < world.units[unit].posX + 150)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posY > world.units[unit].posY - 6) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)
                        && (world.units[world.playerIndex].posX > world.units[unit].posX) && (world.units[world.playerIndex].posX < world.units[unit].posX + 56)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                if ((world.units[world.playerIndex].posX < world.units[unit].posX - 48) && (world.units[world.playerIndex].posX > world.units[unit].posX - 150)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posY > world.units[unit].posY - 6) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)
                        && (world.units[world.playerIndex].posX < world.units[unit].posX) && (world.units[world.playerIndex].posX > world.units[unit].posX - 56)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Both attacks need the player from 8 above to 4 below. State 7 fires within 36 on either
     * side, whatever the facing. State 8 needs 48 to 150 ahead and is set last.
     */
    public boolean tryAttackClose(int unit) {
        boolean result = false;
        if ((world.units[world.playerIndex].posY > world.units[unit].posY - 8) && (world.units[world.playerIndex].posY < world.units[unit].posY + 4)) {
            if (world.units[unit].direction() == 0) {
                if ((world.units[world.playerIndex].posX > world.units[unit].posX - 36) && (world.units[world.playerIndex].posX < world.units[unit].posX + 36)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posX > world.units[unit].posX + 48) && (world.units[world.playerIndex].posX < world.units[unit].posX + 150)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                // posX - -36 is posX + 36, so this is the same window as for the other facing.
                if ((world.units[world.playerIndex].posX < world.units[unit].posX - -36) && (world.units[world.playerIndex].posX > world.units[unit].posX - 36)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].attackChance) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.playerIndex].posX < world.units[unit].posX - 48) && (world.units[world.playerIndex].posX > world.units[unit].posX - 150)) {
                    if (TextRenderer.nextInt(100) < world.units[unit].specialChance) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }

}
