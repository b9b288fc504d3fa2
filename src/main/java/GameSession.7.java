public final class GameSession {
    Battlefield world;
/**
 * -1 means no unit is currently tracked for the bonus tally.
 */
public static short bonusTarget = -1;
public static short attackCooldown = -1;
public static short bonusState = -1;
public static short heroDamage = -1;
public static byte comboA = 0;
public static byte comboB = 0;
public static byte comboC = 0;
public static byte critChance = 0;
public static byte comboD = 0;
public static short bonusTimer = 0;
public static Monster screen;
public static short coins = 0;
public static short maxEnergy = 100;
public static byte level;
public static short bonusKills = 0;
public static byte activeMode;
private short damage;
private int[] enemyHp;
private int remainderX;
private int remainderY;
/**
 * Fixed 13-entry table.
 */
public static final byte[] enabledFlags = {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};



/**
 * Element wheel: 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4, 4 beats 1. The winner deals x1.5 and
 * the reverse matchup deals half. Matching types, type 0 or unknown types leave damage unchanged.
 * Integer math truncates, so 7 becomes 10 and 7 becomes 3.
 */
public short scaleDamageByType(int damage, byte fromType, byte toType, boolean targetIsHero) {
        int advantage = 0;
        if (fromType == toType || fromType == 0 || toType == 0) {
            advantage = 0;
        } else {
            switch(fromType) {
                case 1:
                    if (toType == 2) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 4) {
                        damage /= 2;
                    }
                    break;
                case 2:
                    if (toType == 5) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 1) {
                        damage /= 2;
                    }
                    break;
                case 3:
                    if (toType == 4) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 5) {
                        damage /= 2;
                    }
                    break;
                case 4:
                    if (toType == 1) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 3) {
                        damage /= 2;
                    }
                    break;
                case 5:
                    if (toType == 3) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 2) {
                        damage /= 2;
                    }
                    break;
                default:
                    advantage = 0;
            }
        }

        if (advantage != 0 && targetIsHero) {
            // A hero hit by an advantaged type takes a fifth off the boosted damage. Example: 40
            // becomes 60, then 60 - 12 = 48. A disadvantaged hit is not reduced further.
            damage -= damage / 5;
        }

        return (short)damage;
    }
public void attack(int attacker, int target, boolean animate) {
        int isCrit = 0;
        int spare = 0;
        int power;
        switch(this.world.units[attacker].attackType) {
            case 7:
                // An attack value in 7000..8400 is not used directly; the paired value field
                // supplies the power instead.
                power = this.world.units[attacker].attackA >= 7000 && this.world.units[attacker].attackA <= 8400 ? (short) this.world.units[attacker].valueA : this.world.units[attacker].attackA;
                break;
            case 8:
                power = this.world.units[attacker].attackB >= 7000 && this.world.units[attacker].attackB <= 8400 ? (short) this.world.units[attacker].valueB : this.world.units[attacker].attackB;
                break;
            case 9:
                power = this.world.units[attacker].attackC >= 7000 && this.world.units[attacker].attackC <= 8400 ? (short) this.world.units[attacker].valueC : this.world.units[attacker].attackC;
                // The value 1001 makes attack type 9 fall back to the unit's base attack.
                if (this.world.units[attacker].attackC == 1001) {
                    power = this.world.units[attacker].baseAttack;
                }
                break;
            default:
                power = this.world.units[attacker].baseAttack + (attacker == this.world.heroIndex ? comboA : 0);
                if (attacker == this.world.heroIndex) {
                    // Mode scales hero power by 5% per step from 95%. Example: power 40 in mode 2
                    // gives 40 * 105 / 100 = 42.
                    power = power * (95 + activeMode * 5) / 100;
                    if(TextRenderer.random(100)<critChance+comboD){
                    	isCrit=1;
                    }
                }
                break;
        }

        if (this.world.units[attacker].attackType == 7 || this.world.units[attacker].attackType == 8 || this.world.units[attacker].attackType == 9 || this.world.units[attacker].unitId >= 70 && this.world.units[attacker].unitId <= 84) {
            // Special attacks (types 7-9) and attackers with ids 70..84 count only a seventh of
            // the target's defense and ignore comboB. Example: power 20 against defense 35 gives
            // 60 - 5 = 55 here, but 60 - 35 = 25 on the normal path.
            this.damage = (short)(power * 3 - this.world.units[target].defense / 7);
        } else {
            this.damage = (short)(power * 3 - (this.world.units[target].defense + (target == this.world.heroIndex ? comboB : 0)));
        }
     
        
        if(isCrit!=0){
        	// A crit multiplies damage by 130% plus a random extra of up to the range given to
        	// TextRenderer.random(70).
        	this.damage = (short)(this.damage*(130+TextRenderer.random(70))/100);
        }
        // Order matters: the crit multiplier applies before the type scaling, so both stack. The
        // kill cap and the clamps below see the scaled value.
        this.damage = this.scaleDamageByType(this.damage, this.world.units[attacker].element, this.world.units[target].element, target == this.world.heroIndex);
        // Tier-2 targets with unit ids 6..35 cannot be killed by one hit and are left at 1 hp. The
        // exceptions are attack type 9 and attackers with ids 76..80.
        if (this.world.units[target].tier == 2 && this.world.units[target].unitId <= 35 && this.world.units[target].unitId >= 6 && this.damage >= this.world.units[target].hp && this.world.units[attacker].attackType != 9 && (this.world.units[attacker].unitId < 76 || this.world.units[attacker].unitId > 80)) {
            this.damage = (short)(this.world.units[target].hp - 1);
        }
        if (this.damage < 0) {
            this.damage = 0;
        }

        // A hit on the hero always costs at least 1 hp, even when defense outweighs power.
        if (this.damage == 0 && target == this.world.heroIndex) {
            this.damage = 1;
        }

       
        if (this.world.units[target].hp > 0) {
            if (target == this.world.heroIndex) {
                spawnPickupEffect(target, 4);
            } else if(isCrit!=0) {
            	spawnPickupEffect(target, 2);
            }else{
            	spawnPickupEffect(target, 1);
            }

            if (target != this.world.heroIndex) {
                int xOff = 0;
                short dealt;
                // Only damage up to the remaining hp counts, so overkill does not inflate the
                // bonus tally.
                if (this.damage < this.world.units[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short)this.world.units[target].hp;
                }

                // bonusState accumulates damage on one target. Hitting a different target restarts
                // the tally from this hit.
                if (bonusTarget == target) {
                    bonusState += dealt;
                } else {
                    bonusTarget = (short)target;
                    bonusState = (short)dealt;
                }

                attackCooldown = 30;
                if (attacker == this.world.heroIndex && this.world.units[attacker].attackType == 4) {
                    coins += 3;
                    if (coins > maxEnergy) {
                        coins = maxEnergy;
                    }
                }
            } else {
                int counter = 0;
                short dealt;
                if (this.damage < this.world.units[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short)this.world.units[target].hp;
                }

                heroDamage += dealt;
                coins += 9;
                // A hit on the hero caps coins at 100, not at maxEnergy.
                if (coins > 100) {
                    coins = 100;
                }
            }
         

            if(isCrit!=0){
            	spawnBullet(target, this.damage, 1);
            }else{
            	spawnBullet(target, this.damage, 0);
            }
        }

        // Runs even when the target was already at 0 hp. The hit effects above are skipped in that
        // case, but the hp change is still applied.
        damageUnit(target, -this.damage, attacker, animate);
        if (this.world.units[target].hp <= 0) {
            // Only kills by the hero or by class-6 units notify onUnitRemoved. Both units' current
            // actions are cleared on any kill.
            if (attacker == this.world.heroIndex || this.world.units[attacker].unitClass == 6) {
                this.onUnitRemoved(target);
            }

            this.world.units[attacker].actionIndex = -1;
            this.world.units[attacker].actionId = -1;
            this.world.units[target].actionIndex = -1;
            this.world.units[target].actionId = -1;
        }
    }

public void handleInteraction(int actor, int other) {
        // Units are pushed apart when they are on opposing teams (except the team 0 versus team 1
        // pairing), the other is not alive and both have nonzero flags. The hero is also always
        // pushed apart from the listed unit ids.
        if ((this.world.units[actor].team != 0 || this.world.units[other].team != 1) && this.world.units[actor].team != this.world.units[other].team && !this.world.units[other].alive && this.world.units[actor].flags != 0 && this.world.units[other].flags != 0
                || actor == this.world.heroIndex && (this.world.units[other].unitId >= 51 && this.world.units[other].unitId <= 63 || this.world.units[other].unitId == 87 || this.world.units[other].unitId == 88 || this.world.units[other].unitId == 102 || this.world.units[other].unitId == 103 || this.world.units[other].unitId == 107 || this.world.units[other].unitId == 116 || this.world.units[other].unitId == 117 || this.world.units[other].unitId == 118 || this.world.units[other].unitId == 118)) {
            this.resolveCollision(actor, other);
        }

        // Ids 41..47 are pickups collected by the hero. Setting attackType to 0 below marks the
        // pickup as used.
        if (actor == this.world.heroIndex && this.world.units[other].unitId >= 41 && this.world.units[other].unitId <= 47) {
            if (this.world.units[other].unitId <= 43) {
                screen.setUnitId(this.world.units[other].unitId);
                screen.mode = 1;
                screen.popAction(1);
            }

            this.world.units[other].attackType = 0;
            if (this.world.units[other].unitId <= 45) {
                // The label is indexed by id - 41, so upgradeLabels needs at least five entries
                // for ids 41..45.
                spawnTextEffect(other, TextConstants.upgradeLabels[this.world.units[other].unitId - 41], FloatingText.TYPE_TEXT);
            }

            switch(this.world.units[other].unitId) {
                case 41:
                    // The byte cast wraps if half the stat exceeds 127.
                    comboA = (byte)(this.world.units[this.world.heroIndex].baseAttack / 2);
                    bonusTimer = 3000;
                    break;
                case 42:
                    comboB = (byte)(this.world.units[this.world.heroIndex].defense / 2);
                    bonusTimer = 3000;
                    break;
                case 43:
                    comboC = (byte)(this.world.units[this.world.heroIndex].radius / 2);
                    bonusTimer = 3000;
                    break;
                case 44:
                    coins = maxEnergy;
                    break;
                case 45:
                    this.world.units[this.world.heroIndex].hp = this.world.units[this.world.heroIndex].maxHp;
                    break;
                // Case 47 falls through into 46, so it heals twice 3 + level / 5. At level 12 that
                // is 5 + 5 = 10, capped at maxHp.
                case 47:
                    this.world.units[this.world.heroIndex].hp += 3 + level / 5;
                case 46:
                    this.world.units[this.world.heroIndex].hp += 3 + level / 5;
                    if (this.world.units[this.world.heroIndex].hp > this.world.units[this.world.heroIndex].maxHp) {
                        this.world.units[this.world.heroIndex].hp = this.world.units[this.world.heroIndex].maxHp;
                    }
                    break;
            }

            spawnPickupEffect(this.world.heroIndex, 7);
        }

        // The other unit counterattacks and then restarts its cooldown. This happens only when it
        // is alive, ready, hostile, the actor is not stunned and canAttack allows it.
        if (this.world.units[other].alive && this.world.units[other].cooldownTimer == 0 && this.world.units[other].team != this.world.units[actor].team && this.world.units[actor].stunned == 0 && this.canAttack(other, actor)) {
            this.attack(other, actor, false);
            this.world.units[other].cooldownTimer = this.world.units[other].cooldownMax;
        }

        // A trigger maxHp of -1 means there is no trigger. Mask 7 only arms the trigger by moving
        // it to state 2. Other masks apply it now.
        if (this.world.units[other].trigger.maxHp != -1 && (this.world.units[other].trigger.triggerState == 1 || this.world.units[other].trigger.triggerState == 2 && (this.world.units[other].trigger.triggerMask & 4) == 4)) {
            if (this.world.units[other].trigger.triggerMask == 7) {
                this.world.units[other].trigger.triggerState = 2;
            } else {
                this.applyTrigger(actor, other);
            }
        }

    }

public void applyTrigger(int source, int target) {
        // The trigger fires only if its mask passes condition 1.
        if (this.checkCondition(this.world.units[target].trigger.triggerMask, 1)) {
            int targetIndex = this.findTargetIndex(this.world.units[target].trigger, source, target);
            this.handleEvent(this.world.units[target].trigger, targetIndex, target);
        }
    }
/**
 * Separates two overlapping units on each axis, using each unit's move away from home (delta) this
 * frame. If both moved the same way, the trailing one is set flush against the leader. If they
 * moved toward each other, both are pulled back in proportion. If only one moved, only that one is
 * pushed back. The flag bits gate which pushes are allowed on each axis and direction.
 */
public void resolveCollision(int first, int second) {
        int delta1 = this.world.units[first].x - this.world.units[first].homeX;
        int delta2 = this.world.units[second].x - this.world.units[second].homeX;
        int gap;
        if (delta1 > 0) {
            if (delta2 > 0) {
                if (this.world.units[first].homeX > this.world.units[second].homeX) {
                    if ((this.world.units[first].flags & 3) == 3) {
                        // gap is the spacing of the two x anchors at which second's right edge
                        // (bounds[0] + bounds[2]) meets first's left edge (bounds[0]). Setting
                        // second.x = first.x - gap leaves the boxes touching.
                        gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].x + this.world.units[first].x - this.world.units[first].bounds[0];
                        this.world.units[second].x = this.world.units[first].x - gap;
                    }
                } else if (this.world.units[first].homeX < this.world.units[second].homeX && (this.world.units[second].flags & 3) == 3) {
                    gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].x + this.world.units[second].x - this.world.units[second].bounds[0];
                    this.world.units[first].x = this.world.units[second].x - gap;
                }
            } else if (delta2 < 0) {
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].x + this.world.units[second].x - this.world.units[second].bounds[0];
                // Moving toward each other: the overlap is shared out in proportion to how far
                // each unit moved this frame. Example: first home 0 moved +6, second home 20 moved
                // -4, gap 14, so the free room is 20 - 0 - 14 = 6 over a closing distance of 10.
                // First gets 6 * 6 / 10 = 3, landing at x = 3, and second lands at 17. delta1 -
                // delta2 is never zero here because the signs differ.
                this.world.units[first].x = this.world.units[first].homeX + delta1 * (this.world.units[second].homeX - this.world.units[first].homeX - gap) / (delta1 - delta2);
                this.world.units[second].x = this.world.units[first].x + gap;
            } else if ((this.world.units[second].flags & 3) == 3) {
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].x + this.world.units[second].x - this.world.units[second].bounds[0];
                // Pushes back only if the two home positions were not already overlapping.
                // Otherwise the mover is left where it is.
                if (this.world.units[first].homeX + gap <= this.world.units[second].homeX) {
                    this.world.units[first].x = this.world.units[second].x - gap;
                }
            }
        } else if (delta1 < 0) {
            if (delta2 > 0) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].x + this.world.units[first].x - this.world.units[first].bounds[0];
                this.world.units[first].x = this.world.units[first].homeX + delta1 * (this.world.units[first].homeX - this.world.units[second].homeX - gap) / (delta2 - delta1);
                this.world.units[second].x = this.world.units[first].x - gap;
            } else if (delta2 < 0) {
                if (this.world.units[first].homeX > this.world.units[second].homeX) {
                    if ((this.world.units[second].flags & 1) == 1) {
                        gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].x + this.world.units[first].x - this.world.units[first].bounds[0];
                        this.world.units[first].x = this.world.units[second].x + gap;
                    }
                } else if (this.world.units[first].homeX < this.world.units[second].homeX && (this.world.units[first].flags & 1) == 1) {
                    gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].x + this.world.units[second].x - this.world.units[second].bounds[0];
                    this.world.units[second].x = this.world.units[first].x + gap;
                }
            } else if ((this.world.units[second].flags & 1) == 1) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].x + this.world.units[first].x - this.world.units[first].bounds[0];
                if (this.world.units[first].homeX - gap >= this.world.units[second].homeX) {
                    this.world.units[first].x = this.world.units[second].x + gap;
                }
            }
        } else if (delta2 > 0) {
            if ((this.world.units[first].flags & 3) == 3) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].x + this.world.units[first].x - this.world.units[first].bounds[0];
                if (this.world.units[second].homeX + gap <= this.world.units[first].homeX) {
                    this.world.units[second].x = this.world.units[first].x - gap;
                }
            }
        } else if (delta2 < 0) {
            if ((this.world.units[first].flags & 1) == 1) {
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].x + this.world.units[second].x - this.world.units[second].bounds[0];
                if (this.world.units[second].homeX - gap >= this.world.units[first].homeX) {
                    this.world.units[second].x = this.world.units[first].x + gap;
                }
            }
        }

        delta1 = this.world.units[first].y - this.world.units[first].homeY;
        delta2 = this.world.units[second].y - this.world.units[second].homeY;
        if (delta1 > 0) {
            if (delta2 > 0) {
                if (this.world.units[first].homeY > this.world.units[second].homeY) {
                    if ((this.world.units[first].flags & 0) == 0) {
                        // The y pass mirrors the x pass, with bounds[1] as the top edge and
                        // bounds[3] as the height.
                        gap = this.world.units[first].y - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].y - this.world.units[second].bounds[1]));
                        this.world.units[second].y = this.world.units[first].y - gap;
                    }
                } else if (this.world.units[first].homeY < this.world.units[second].homeY && (this.world.units[second].flags & 0) == 0) {
                    gap = this.world.units[second].y - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].y - this.world.units[first].bounds[1]));
                    this.world.units[first].y = this.world.units[second].y - gap;
                }
            } else if (delta2 < 0) {
                gap = this.world.units[second].y - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].y - this.world.units[first].bounds[1]));
                this.world.units[first].y = this.world.units[first].homeY + delta1 * (this.world.units[second].homeY - this.world.units[first].homeY - gap) / (delta1 - delta2);
                this.world.units[second].y = this.world.units[first].y + gap;
            } else if ((this.world.units[second].flags & 0) == 0) {
                gap = this.world.units[second].y - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].y - this.world.units[first].bounds[1]));
                if (this.world.units[first].homeY + gap <= this.world.units[second].homeY) {
                    this.world.units[first].y = this.world.units[second].y - gap;
                }
            }
        } else if (delta1 < 0) {
            if (delta2 > 0) {
                gap = this.world.units[first].y - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].y - this.world.units[second].bounds[1]));
                this.world.units[first].y = this.world.units[first].homeY + delta1 * (this.world.units[first].homeY - this.world.units[second].homeY - gap) / (delta2 - delta1);
                this.world.units[second].y = this.world.units[first].y - gap;
            } else if (delta2 < 0) {
                if (this.world.units[first].homeY > this.world.units[second].homeY) {
                    if ((this.world.units[second].flags & 2) == 2) {
                        gap = this.world.units[first].y - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].y - this.world.units[second].bounds[1]));
                        this.world.units[first].y = this.world.units[second].y + gap;
                    }
                } else if (this.world.units[first].homeY < this.world.units[second].homeY && (this.world.units[first].flags & 2) == 2) {
                    gap = this.world.units[second].y - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].y - this.world.units[first].bounds[1]));
                    this.world.units[second].y = this.world.units[first].y + gap;
                }
            } else if ((this.world.units[second].flags & 2) == 2) {
                gap = this.world.units[first].y - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].y - this.world.units[second].bounds[1]));
                if (this.world.units[first].homeY - gap >= this.world.units[second].homeY) {
                    this.world.units[first].y = this.world.units[second].y + gap;
                }
            }
        } else if (delta2 > 0) {
            if ((this.world.units[first].flags & 0) == 0) {
                gap = this.world.units[first].y - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].y - this.world.units[second].bounds[1]));
                if (this.world.units[second].homeY + gap <= this.world.units[first].homeY) {
                    this.world.units[second].y = this.world.units[first].y - gap;
                }
            }
        } else if (delta2 < 0 && (this.world.units[first].flags & 2) == 2) {
            gap = this.world.units[second].y - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].y - this.world.units[first].bounds[1]));
            if (this.world.units[second].homeY - gap >= this.world.units[first].homeY) {
                this.world.units[second].y = this.world.units[first].y + gap;
            }
        }

    }

public void onUnitRemoved(int unit){}

        


   /**
    * Moves a unit toward (targetX, targetY) at a given speed and returns whether it is still
    * travelling. A negative speed instead treats targetX and targetY as relative offsets and
    * applies them without clamping.
    */
   public boolean moveUnit(int unit, int targetX, int targetY, int speed, boolean setFacing) {
        if (speed >= 0 && this.world.units[unit].x == targetX && this.world.units[unit].y == targetY) {
            return false;
        } else {
            if (setFacing && this.world.units[unit].attackType != 3) {
                this.setActorState(unit, (byte)3);
            }

            // The path buffer is kept in a field and passed to every stepAmount call below.
            this.enemyHp = this.world.units[unit].buildPath(50);
            if (speed >= 0) {
                // split the step between both axes in proportion to the remaining distance
                if (this.world.units[unit].x == targetX) {
                    this.remainderX = 0;
                    this.remainderY = speed;
                } else if (this.world.units[unit].y == targetY) {
                    this.remainderX = speed;
                    this.remainderY = 0;
                } else {
                    // Example: speed 10, 30 to go in x and 10 in y. remainderY = 10 * 10 / 40 = 2
                    // and remainderX = 8. Truncation leaves any leftover on x.
                    this.remainderY = speed * Math.abs(targetY - this.world.units[unit].y) / (Math.abs(targetX - this.world.units[unit].x) + Math.abs(targetY - this.world.units[unit].y));
                    this.remainderX = speed - this.remainderY;
                }

                if (this.remainderY != 0) {
                    if (this.world.units[unit].y > targetY) {
                        // Clamping to the target stops the unit from overshooting. Direction codes
                        // are 0 up, 1 right, 2 down and 3 left, with y growing downward.
                        this.world.units[unit].y = Math.max(targetY, this.world.units[unit].y - this.world.stepAmount(unit, this.enemyHp, 0, this.remainderY, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].moveDir != 0) {
                            this.world.units[unit].moveDir = 0;
                            this.setActorState(unit, this.world.units[unit].attackType);
                        }
                    } else if (this.world.units[unit].y < targetY) {
                        this.world.units[unit].y = Math.min(targetY, this.world.units[unit].y + this.world.stepAmount(unit, this.enemyHp, 2, this.remainderY, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].moveDir != 2) {
                            this.world.units[unit].moveDir = 2;
                            this.setActorState(unit, this.world.units[unit].attackType);
                        }
                    }
                }

                // Units with class below 3 that sit on their home row spend the whole speed on x.
                if (this.world.units[unit].unitClass < 3 && this.world.units[unit].x != targetX && this.world.units[unit].y == this.world.units[unit].homeY) {
                    this.remainderX = speed;
                    this.remainderY = 0;
                }

                if (this.remainderX != 0) {
                    if (this.world.units[unit].x > targetX) {
                        this.world.units[unit].x = Math.max(targetX, this.world.units[unit].x - this.world.stepAmount(unit, this.enemyHp, 3, this.remainderX, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].moveDir != 3) {
                            this.world.units[unit].moveDir = 3;
                            this.setActorState(unit, this.world.units[unit].attackType);
                        }
                    } else if (this.world.units[unit].x < targetX) {
                        this.world.units[unit].x = Math.min(targetX, this.world.units[unit].x + this.world.stepAmount(unit, this.enemyHp, 1, this.remainderX, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].moveDir != 1) {
                            this.world.units[unit].moveDir = 1;
                            this.setActorState(unit, this.world.units[unit].attackType);
                        }
                    }
                }
            } else {
                this.remainderX = targetX;
                this.remainderY = targetY;
                if (this.remainderX > 0) {
                    this.world.units[unit].x += this.world.stepAmount(unit, this.enemyHp, 1, this.remainderX, this.world.units[unit].curve);
                } else if (this.remainderX < 0) {
                    this.world.units[unit].x -= this.world.stepAmount(unit, this.enemyHp, 3, -this.remainderX, this.world.units[unit].curve);
                }

                if (this.remainderY > 0) {
                    this.world.units[unit].y += this.world.stepAmount(unit, this.enemyHp, 2, this.remainderY, this.world.units[unit].curve);
                } else if (this.remainderY < 0) {
                    this.world.units[unit].y -= this.world.stepAmount(unit, this.enemyHp, 0, -this.remainderY, this.world.units[unit].curve);
                }
            }

            // Returns false when the target is reached or the unit is back at its home point.
            // Otherwise it returns true.
            if (speed >= 0 && this.world.units[unit].x == targetX && this.world.units[unit].y == targetY) {
                return false;
            } else if (this.world.units[unit].x == this.world.units[unit].homeX && this.world.units[unit].y == this.world.units[unit].homeY) {
                return false;
            } else {
                return true;
            }
        }
    } 
    
    public boolean advanceUnit(int unit) {
        if (this.world.units[unit].pathIndex == -1) {
            switch(this.world.units[unit].moveDir) {
                case 0:
                    // With no path, the target is one radius plus one pixel ahead of the facing,
                    // moving at radius speed.
                    return this.moveUnit(unit, this.world.units[unit].x, this.world.units[unit].y - this.world.units[unit].radius - 1, this.world.units[unit].radius, true);
                case 1:
                    return this.moveUnit(unit, this.world.units[unit].x + this.world.units[unit].radius + 1, this.world.units[unit].y, this.world.units[unit].radius, true);
                case 2:
                    return this.moveUnit(unit, this.world.units[unit].x, this.world.units[unit].y + this.world.units[unit].radius + 1, this.world.units[unit].radius, true);
                case 3:
                    return this.moveUnit(unit, this.world.units[unit].x - this.world.units[unit].radius - 1, this.world.units[unit].y, this.world.units[unit].radius, true);
                default:
                    return false;
            }
        } else {
            // The path's startIndex and endIndex are used as the target x and y.
            return this.moveUnit(unit, this.world.paths[this.world.units[unit].pathIndex].startIndex, this.world.paths[this.world.units[unit].pathIndex].endIndex, this.world.units[unit].radius, true);
        }
    }

   
}
