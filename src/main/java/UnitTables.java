/**
 * Fills a Monster's combat, sprite and reward fields from its numeric unitType and the session's
 * levels, and builds the NPC id list for a story island. applyStats first switches on the type to
 * set fixed stats, many of them scaled by GameSession.defenseLevel or by a wave level capped at
 * 40. It then loads the type's texture once into GameSession.iconIds and rescales hp, damage, ward
 * and reward for the type ranges 6–15, 16–25 and 26–35 by the current wave. applyStartEffects
 * adjusts the fields a unit already holds by its level and the area's progress, and rebuilds types
 * up to 5 from the attack and defense levels. That rebuild also writes critChance, maxEnergy and
 * defaultMode back to GameSession. buildIdList packs an island's open task into a length-prefixed
 * array that hasType3Member and hasType1Member scan, while resolveState reads the island's dialog
 * entry.
 */
public final class UnitTables {
  private static final short[][][] emptyShorts = new short[0][][];

  /**
   * Thirty-six rows of {first, second} pairs. The second values run from 0 to 113 in order across
   * all rows, so each pair has its own running number, while the first values range from 0 to 13
   * and can repeat within a row.
   */
  public static final int[][][] slotPairs = new int[][][] {
    {{0,0}, {1,1}, {0,2}, {1,3}},
    {{0,4}, {1,5}, {0,6}, {1,7}, {0,8}, {1,9}},
    {{0,10}, {2,11}, {0,12}, {2,13}},
    {{0,14}, {3,15}, {0,16}, {3,17}},
    {{0,18}},
    {{4,19}, {13,20}, {4,21}, {13,22}},
    {{4,23}, {13,24}, {4,25}},
    {{0,26}, {4,27}, {0,28}, {4,29}, {0,30}, {4,31}, {0,32}, {4,33}},
    {{13,34}, {5,35}, {13,36}, {5,37}},
    {{0,38}, {3,39}},
    {{13,40}, {6,41}, {13,42}, {6,43}},
    {{6,44}, {13,45}, {6,46}, {13,47}},
    {{0,48}, {5,49}, {0,50}, {3,51}, {0,52}, {1,53}},
    {{0,54}, {1,55}},
    {{11,56}, {13,57}, {11,58}},
    {{11,59}},
    {{7,60}},
    {{7,61}, {13,62}},
    {{13,63}, {7,64}, {13,65}, {7,66}},
    {{0,67}, {2,68}, {5,69}, {3,70}},
    {{10,71}, {3,72}, {10,73}, {3,74}, {10,75}},
    {{8,76}, {3,77}},
    {{13,78}, {9,79}, {13,80}, {9,81}},
    {{13,82}, {8,83}},
    {{10,84}, {3,85}, {10,86}},
    {{10,87}, {3,88}, {10,89}},
    {{10,90}, {3,91}},
    {{10,92}, {3,93}},
    {{3,94}},
    {{0,95}, {2,96}, {1,97}},
    {{13,98}, {11,99}},
    {{13,100}, {11,101}, {13,102}},
    {{11,103}, {13,104}},
    {{11,105}},
    {{4,106}, {5,107}, {3,108}, {2,109}, {1,110}, {12,111}},
    {{12,112}, {0,113}},
  };

  /**
   * Sets fields in three passes: the switch writes per-type constants, a lookup fills
   * GameSession.iconIds on first use, and range blocks rescale by GameSession.waveLevel. Fields a
   * case does not write keep their previous values and the += steps add to them, so the result
   * depends on what the Monster held before the call.
   */
  public static void applyStats(Monster unit) {
    switch (unit.unitType) {
      case 0:
        unit.attack = 7500;
        // Scales by (8 + 2 × defenseLevel) / 10 with integer division: defenseLevel 1 gives 7 × 10
        // / 10 = 7, and defenseLevel 6 gives 7 × 20 / 10 = 14. The (byte) cast keeps only the low
        // 8 bits, so a product above 127 wraps to a negative value.
        unit.attackPower = (byte) (7 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.armor = 16;
        unit.range = 16;
        unit.attackRange = (byte) (5 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.dodge = 1;
        unit.accuracy = 2;
        unit.evasion = 13;
        unit.price = 7600;
        unit.regen = (byte) (25 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.ammo = 3;
        unit.maxAmmo = 3;
        // The nextType values of types 0 to 5 form one cycle, 0 → 4 → 1 → 2 → 3 → 5 → 0, that
        // passes through all six.
        unit.nextType = 4;
        break;
      case 1:
        unit.attack = 7400;
        unit.attackPower = (byte) (8 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.armor = 18;
        unit.range = 18;
        unit.attackRange = (byte) (10 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.dodge = 10;
        unit.accuracy = 11;
        unit.evasion = 15;
        unit.price = 7700;
        unit.regen = (byte) (25 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.ammo = 5;
        unit.maxAmmo = 5;
        unit.nextType = 2;
        break;
      // Unlike types 0, 1, 3 and 4, type 2 scales attack, dodge and price by the defense level,
      // and it starts with ammo 7 below its maxAmmo of 9.
      case 2:
        unit.attack = (byte) (14 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.attackPower = 10;
        unit.armor = 12;
        unit.range = 18;
        unit.attackRange = 7900;
        unit.dodge = (byte) (22 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.accuracy = 10;
        unit.evasion = 10;
        unit.price = (byte) (25 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.regen = 2;
        unit.ammo = 7;
        unit.maxAmmo = 9;
        unit.nextType = 3;
        break;
      case 3:
        unit.attack = (byte) (16 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.attackPower = 10;
        unit.armor = 2;
        unit.range = 17;
        unit.attackRange = (byte) (12 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.dodge = 0;
        unit.accuracy = 0;
        unit.evasion = 0;
        unit.price = 7800;
        unit.regen = (byte) (25 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.ammo = 5;
        unit.maxAmmo = 5;
        unit.nextType = 5;
        break;
      case 4:
        unit.attack = (byte) (4 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.attackPower = 0;
        unit.armor = 0;
        unit.range = 0;
        unit.attackRange = (byte) (6 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.dodge = 10;
        unit.accuracy = 25;
        unit.evasion = 29;
        unit.price = 8000;
        unit.regen = (byte) (25 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.ammo = 7;
        unit.maxAmmo = 7;
        unit.nextType = 1;
        break;
      case 5:
        // Type 5 writes only these five fields, so its attack, armor and other stats stay as they
        // were before the call.
        unit.price = (byte) (20 * (8 + GameSession.defenseLevel * 2) / 10);
        unit.regen = 0;
        unit.ammo = 0;
        unit.maxAmmo = 0;
        unit.nextType = 0;
        break;
      case 16:
      case 21:
        unit.hp = 100;
        // falls through: stronger variant adds to the base hp below
      case 6:
      case 11:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        // Types 16 and 21 arrive here with hp 100 and leave with 150, while types 6 and 11 add 50
        // to whatever hp they had. For all of them the wave formula after the switch assigns hp
        // again, so this sum lasts only until then.
        unit.hp += 50;
        unit.active = 1;
        unit.speed = 3;
        unit.cooldown = 300;
        unit.bodySize = 48;
        unit.special = 40;
        unit.baseDmg = 4;
        unit.weaponWard = 2;
        unit.defense = 75;
        // Wave scaling caps the level at 40, so the factor (10 + 2 × wave) / 10 runs from 1.2 at
        // wave 1 to 9 at wave 40 and above. At wave 5 this gives 3 × 20 / 10 = 6, and from wave 40
        // on it gives 3 × 90 / 10 = 27.
        unit.attack = (byte) (3 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceNear = 40;
        unit.attackPower = 15;
        unit.armor = 11;
        unit.range = 16;
        unit.critChance = 0;
        unit.attackChance = 100;
        unit.attackRange = (byte) (4 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceMid = 34;
        unit.dodge = 0;
        unit.accuracy = 0;
        unit.evasion = 0;
        unit.blockChance = 5;
        unit.counterChance = 100;
        break;
      case 17:
      case 22:
        // Types 17 and 22 start at 120 before the shared body adds another 120, ending at 240.
        unit.hp = 120;
      case 7:
      case 12:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp += 120;
        unit.active = 1;
        unit.speed = 3;
        unit.cooldown = 300;
        unit.bodySize = 48;
        unit.special = 35;
        unit.baseDmg = 4;
        unit.weaponWard = 2;
        unit.defense = 75;
        unit.attack = 7200;
        unit.chanceNear = 40;
        unit.attackPower = (byte) (4 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.armor = 6;
        unit.range = 14;
        unit.attackVariant = 7;
        unit.critChance = 100;
        unit.attackChance = 100;
        unit.attackRange = (byte) (2 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceMid = 15;
        unit.dodge = -1;
        unit.accuracy = 9;
        unit.evasion = 9;
        unit.blockChance = 0;
        unit.counterChance = 17;
        break;
      case 18:
      case 23:
        // Types 18 and 23 start at 160, and the shared += 180 brings them to 340.
        unit.hp = 160;
      case 8:
      case 13:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp += 180;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 54;
        unit.special = 30;
        unit.baseDmg = 6;
        unit.weaponWard = 3;
        unit.defense = 80;
        unit.attack = (byte) (4 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceNear = 40;
        unit.attackPower = 8;
        unit.armor = 6;
        unit.range = 30;
        unit.critChance = 0;
        unit.attackChance = 40;
        unit.attackRange = (byte) (6 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceMid = 40;
        unit.blockChance = 100;
        unit.counterChance = 100;
        break;
      case 19:
      case 24:
        // Types 19 and 24 start at 200, and the shared += 230 brings them to 430.
        unit.hp = 200;
      case 9:
      case 14:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp += 230;
        unit.active = 1;
        unit.speed = 3;
        unit.cooldown = 300;
        unit.bodySize = 84;
        unit.special = 30;
        unit.baseDmg = 8;
        unit.weaponWard = 7;
        unit.defense = 90;
        unit.attack = 7000;
        unit.chanceNear = 20;
        // The multiplier is negative here, so at wave 5 this is -4 × 20 / 10 = -8, and from wave
        // 40 on it is -36.
        unit.attackPower = (byte) (-4 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.armor = 6;
        unit.range = 6;
        unit.critChance = 100;
        unit.attackChance = 100;
        unit.attackRange = (byte) (2 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceMid = 60;
        unit.blockChance = 100;
        unit.counterChance = 100;
        break;
      case 20:
      case 25:
        // Types 20 and 25 start at 250, and the shared += 300 brings them to 550.
        unit.hp = 250;
      case 10:
      case 15:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp += 300;
        unit.active = 1;
        unit.speed = 3;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 10;
        unit.weaponWard = 9;
        unit.defense = 85;
        unit.attack = (byte) (5 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceNear = 70;
        unit.attackPower = 0;
        unit.armor = 5;
        unit.range = 28;
        unit.critChance = 0;
        unit.attackChance = 100;
        unit.attackRange = (byte) (6 * (10 + 2 * (GameSession.waveLevel < 40 ? GameSession.waveLevel : (byte) 40)) / 10);
        unit.chanceMid = 40;
        unit.dodge = 12;
        unit.accuracy = 5;
        unit.evasion = 28;
        unit.blockChance = 0;
        unit.counterChance = 100;
        // Only past wave 9 do types 10, 15, 20 and 25 get this price and ammo. At wave 9 or below,
        // both fields keep what the unit already held.
        if (GameSession.waveLevel > 9) {
          unit.price = 1001;
          unit.ammo = 35;
        }
        break;
      // Types 26 to 35 also pass through the boss block after the switch, which assigns hp,
      // baseDmg and weaponWard again, so only the other fields set in these cases remain.
      case 26:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 500;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 70;
        unit.special = 30;
        unit.baseDmg = 12;
        unit.weaponWard = 17;
        unit.defense = 90;
        unit.attack = 14;
        unit.chanceNear = 50;
        unit.attackPower = 20;
        unit.armor = 5;
        unit.range = 7;
        unit.critChance = 0;
        unit.attackChance = 100;
        unit.attackRange = 18;
        unit.chanceMid = 40;
        unit.blockChance = 0;
        unit.counterChance = 16;
        unit.price = 1000;
        unit.chanceFar = 50;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        break;
      case 27:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 700;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 15;
        unit.weaponWard = 28;
        unit.defense = 90;
        unit.attack = 20;
        unit.chanceNear = 40;
        unit.attackPower = 12;
        unit.armor = 8;
        unit.range = 12;
        unit.critChance = 0;
        unit.attackChance = 13;
        unit.attackRange = 7300;
        unit.chanceMid = 40;
        unit.dodge = 22;
        unit.accuracy = 7;
        unit.evasion = 16;
        unit.dodgeVariant = 4;
        unit.blockChance = 100;
        unit.counterChance = 100;
        unit.price = 1000;
        unit.chanceFar = 40;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        break;
      case 28:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 800;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 16;
        unit.weaponWard = 35;
        unit.defense = 92;
        unit.attack = 14;
        unit.chanceNear = 40;
        unit.attackPower = 12;
        unit.armor = 13;
        unit.range = 15;
        unit.critChance = 0;
        unit.attackChance = 100;
        unit.attackRange = 8100;
        unit.chanceMid = 20;
        unit.dodge = -35;
        unit.accuracy = 10;
        unit.evasion = 10;
        unit.dodgeVariant = 1;
        unit.blockChance = 0;
        unit.counterChance = 100;
        unit.price = -80;
        unit.chanceFar = 50;
        unit.regen = 0;
        unit.ammo = 26;
        unit.maxAmmo = 26;
        unit.ammoVariant = 1;
        break;
      case 29:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 800;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 17;
        unit.weaponWard = 35;
        unit.defense = 92;
        unit.attack = 25;
        unit.chanceNear = 25;
        unit.attackPower = -1;
        unit.armor = 15;
        unit.range = 15;
        unit.critChance = 0;
        unit.attackChance = 30;
        unit.attackRange = 8200;
        unit.chanceMid = 50;
        unit.dodge = 40;
        unit.accuracy = 5;
        unit.evasion = 5;
        unit.dodgeVariant = 1;
        unit.blockChance = 0;
        unit.counterChance = 100;
        unit.price = 1000;
        unit.chanceFar = 60;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        break;
      case 30:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 1200;
        unit.active = 1;
        unit.speed = 5;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 18;
        unit.weaponWard = 35;
        unit.defense = 96;
        unit.attack = 25;
        unit.chanceNear = 40;
        unit.attackPower = 0;
        unit.armor = 0;
        unit.range = 0;
        unit.critChance = 0;
        unit.attackChance = 21;
        unit.attackRange = 25;
        unit.chanceMid = 40;
        unit.dodge = 20;
        unit.accuracy = 9;
        unit.evasion = 17;
        unit.blockChance = 0;
        unit.counterChance = 17;
        unit.price = 1000;
        unit.chanceFar = 80;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        break;
      case 31:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 4000;
        unit.active = 1;
        unit.speed = 6;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 30;
        unit.weaponWard = 35;
        unit.defense = 96;
        unit.attack = 40;
        unit.attackPower = 0;
        unit.chanceNear = 80;
        unit.armor = 0;
        unit.range = 0;
        unit.critChance = 0;
        unit.attackChance = 100;
        unit.attackRange = 8300;
        unit.dodge = 60;
        unit.chanceMid = 60;
        unit.accuracy = 12;
        unit.evasion = 12;
        unit.blockChance = 0;
        unit.counterChance = 100;
        unit.price = 8400;
        unit.regen = -30;
        unit.chanceFar = 40;
        unit.ammo = 22;
        unit.maxAmmo = 35;
        unit.ammoVariant = 3;
        unit.dropBonus = 0;
        unit.dropRate = 100;
        break;
      case 32:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 800;
        unit.active = 1;
        unit.speed = 5;
        unit.cooldown = 300;
        unit.bodySize = 64;
        unit.special = 30;
        unit.baseDmg = 9;
        unit.weaponWard = 9;
        unit.defense = 95;
        unit.attack = 10;
        unit.chanceNear = 80;
        unit.attackPower = 1;
        unit.armor = 7;
        unit.range = 20;
        unit.critChance = 0;
        unit.attackChance = 21;
        unit.attackRange = 15;
        unit.chanceMid = 80;
        unit.dodge = 0;
        unit.accuracy = 0;
        unit.evasion = 0;
        unit.dodgeVariant = 1;
        unit.blockChance = 0;
        unit.counterChance = 12;
        unit.price = 15;
        unit.chanceFar = 40;
        unit.regen = 0;
        unit.ammo = 0;
        unit.maxAmmo = 0;
        unit.ammoVariant = 0;
        unit.blockChance = 0;
        unit.counterChance = 0;
        break;
      case 33:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 300;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 50;
        unit.special = 30;
        unit.baseDmg = 6;
        unit.weaponWard = 4;
        unit.defense = 85;
        unit.attack = 3;
        unit.attackPower = 10;
        unit.chanceNear = 40;
        unit.armor = 2;
        unit.range = 17;
        unit.critChance = 100;
        unit.attackChance = 100;
        unit.attackRange = 4;
        unit.dodge = 0;
        unit.chanceMid = 40;
        unit.accuracy = 0;
        unit.evasion = 0;
        unit.blockChance = 100;
        unit.counterChance = 100;
        unit.price = 7800;
        unit.regen = 10;
        unit.chanceFar = 60;
        unit.ammo = 5;
        unit.maxAmmo = 5;
        unit.nextType = 5;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        // Besides the unit's fields, this case sets a session-wide flag, so building a type 33
        // unit changes GameSession state. Type 34 below does the same with hero5Active, and this
        // method only ever sets these flags to true.
        GameSession.hero3Active = true;
        break;
      case 34:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.shots = 3;
        unit.frameCount = 48;
        unit.hp = 400;
        unit.active = 1;
        unit.speed = 4;
        unit.cooldown = 300;
        unit.bodySize = 50;
        unit.special = 30;
        unit.baseDmg = 8;
        unit.weaponWard = 8;
        unit.defense = 90;
        unit.attack = 2;
        unit.attackPower = 0;
        unit.chanceNear = 40;
        unit.armor = 0;
        unit.range = 0;
        unit.critChance = 100;
        unit.attackChance = 100;
        unit.attackRange = 3;
        unit.dodge = 10;
        unit.chanceMid = 40;
        unit.accuracy = 25;
        unit.evasion = 29;
        unit.blockChance = 100;
        unit.counterChance = 100;
        unit.price = 8000;
        unit.regen = 12;
        unit.chanceFar = 60;
        unit.ammo = 7;
        unit.maxAmmo = 7;
        unit.nextType = 1;
        unit.dropBonus = 100;
        unit.dropRate = 100;
        GameSession.hero5Active = true;
        break;
      case 36:
      case 37:
        // Types 36 and 37 set unitClass to 0 and then share type 38's body. There baseDmg is 3 +
        // waveLevel, for example 8 at wave 5.
        unit.unitClass = 0;
      case 38:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.stance = 1;
        unit.active = 1;
        unit.baseDmg = (short) (3 + GameSession.waveLevel);
        unit.special = 0;
        break;
      case 40:
        // Type 40 sets speed to 20 and reward to 0, then falls into type 39, whose speed += 10
        // leaves it at 30. A type 39 unit instead gets 10 added to its existing speed.
        unit.speed = 20;
        unit.reward = 0;
      case 39:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 1;
        unit.active = 1;
        unit.baseDmg = (short) (3 + GameSession.waveLevel);
        unit.speed += 10;
        unit.special = 100;
        break;
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        // These types set no targetType here; the range check after the switch gives them 0.
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.layer = 2;
        unit.stance = 1;
        unit.active = 1;
        break;
      case 51:
        // Type 51 ends with special 10 + 40 = 50, while type 52 adds 40 to its existing special.
        // For both, the hp of 250 is replaced after the switch by the wave-based value for types
        // 51 to 54.
        unit.special = 10;
      case 52:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.stance = 1;
        unit.shots = 4;
        unit.frameCount = 48;
        unit.hp = 250;
        unit.active = 1;
        unit.special += 40;
        unit.baseDmg = (short) (3 + GameSession.waveLevel);
        break;
      case 53:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.stance = 3;
        unit.shots = 4;
        unit.hp = 300;
        unit.active = 1;
        unit.special = 100;
        break;
      case 54:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.stance = 1;
        unit.shots = 3;
        unit.hp = 100;
        unit.active = 1;
        break;
      case 61:
      case 62:
      case 63:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 4;
        unit.targetType = 2;
        unit.stance = 1;
        unit.active = 1;
        break;
      case 70:
      case 71:
      case 72:
      case 73:
      case 81:
      case 82:
      case 83:
      case 84:
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 5;
        unit.layer = 3;
        unit.shots = 3;
        unit.speed = 20;
        unit.active = 1;
        break;
      case 74:
      case 75:
      case 76:
      case 77:
      case 78:
      case 79:
      case 80:
        // This group matches the one above except that active is 0 here, for types 74 to 80, and 1
        // there.
        unit.sprite.offsetX = -18;
        unit.sprite.frameRate = 5;
        unit.layer = 3;
        unit.shots = 3;
        unit.speed = 20;
        unit.active = 0;
        break;
      case 86:
      case 114:
      case 115:
      case 124:
      case 126:
      case 146:
      case 147:
      case 148:
      case 149:
        // This group and the next only get a unitClass in the switch. All their types are 85 or
        // above, so the block at the end of the method adds the sprite offset, frame rate,
        // targetType, stance and active flag.
        unit.unitClass = 2;
        break;
      case 100:
      case 104:
      case 119:
      case 154:
        unit.unitClass = 0;
        break;
      default:
        // Unlisted types keep their fields in the switch, but those inside a range below, such as
        // 35, are still scaled there.
        break;
    }
    // Textures are loaded on first use and cached; -1 marks a texture not loaded yet
    if (unit.unitType >= 6 && unit.unitType <= 35) {
      // The array is indexed directly by unitType, so it needs at least 36 entries. For example,
      // type 12 loads "tx12" once and reuses that id on later calls.
      if (GameSession.iconIds[unit.unitType] == -1) {
        GameSession.iconIds[unit.unitType] = ImageCache.load("tx" + unit.unitType);
      }
    } else if (unit.unitType >= 51 && unit.unitType <= 54) {
      // Types 51 to 53 get 100 + 20 × waveLevel (200 at wave 5), and type 54 gets 30 + 6 ×
      // waveLevel (60 at wave 5), replacing the switch's hp.
      unit.hp = 100 + 20 * GameSession.waveLevel;
      if (unit.unitType == 54) {
        unit.hp = 30 + 6 * GameSession.waveLevel;
      }
      // These types use the slot 16 below their own, 35 to 38, so type 51 shares slot 35 and
      // texture "tx35" with type 35.
      if (GameSession.iconIds[unit.unitType - 16] == -1) {
        GameSession.iconIds[unit.unitType - 16] = ImageCache.load("tx" + (unit.unitType - 16));
      }
    }
    // Scale hp, damage and reward with the wave level
    if (unit.unitType >= 6 && unit.unitType <= 15) {
      // The formula is hp = 50 + (12 + (wave − 1) / 4) × wave, so wave 1 gives 62 and wave 10
      // gives 50 + 14 × 10 = 190.
      unit.hp = 50 + (12 + (GameSession.waveLevel - 1) / 4) * GameSession.waveLevel;
      unit.baseDmg = (short) (3 + GameSession.waveLevel);
      // The ward grows with the square of wave / 5: waves 0 to 4 give 0, and waves 10 to 14 give 4
      // × 2 × 2 / 2 = 8.
      unit.weaponWard = (short) (0 + 4 * (GameSession.waveLevel / 5) * (GameSession.waveLevel / 5) / 2);
      // The reward is 20 × (6 × wave + 100) / 100, which is 32 at wave 10. The next two blocks use
      // factors of 60 and 300 instead.
      unit.reward = 20 * (GameSession.waveLevel * 6 + 100) / 100;
      // In summoner mode the ward is capped at 35 and hp is copied to maxHp; outside that mode,
      // maxHp is not touched here.
      if (GameSession.summonerMode) {
        unit.weaponWard = unit.weaponWard > 35 ? (short) 35 : unit.weaponWard;
        unit.maxHp = unit.hp;
        unit.targetType = 2;
        unit.layer = 2;
      }
    }
    // The formulas match types 6 to 15 except for the reward factor of 60 (96 at wave 10).
    // applyStartEffects may later multiply this hp by the unit's level.
    if (unit.unitType >= 16 && unit.unitType <= 25) {
      unit.hp = 50 + (12 + (GameSession.waveLevel - 1) / 4) * GameSession.waveLevel;
      unit.baseDmg = (short) (3 + GameSession.waveLevel);
      unit.weaponWard = (short) (0 + 4 * (GameSession.waveLevel / 5) * (GameSession.waveLevel / 5) / 2);
      unit.reward = 60 * (GameSession.waveLevel * 6 + 100) / 100;
      if (GameSession.summonerMode) {
        unit.weaponWard = unit.weaponWard > 35 ? (short) 35 : unit.weaponWard;
        unit.maxHp = unit.hp;
        unit.targetType = 2;
        unit.layer = 2;
      }
    }
    if (unit.unitType >= 26 && unit.unitType <= 35) {
      // Boss hp is twelve times the regular value, so wave 10 gives 190 × 12 = 2280. Summoner mode
      // then divides this by 4 (570) before copying it to maxHp, and caps the ward, 11 at wave 10,
      // at 40 instead of 35.
      unit.hp = (50 + (12 + (GameSession.waveLevel - 1) / 4) * GameSession.waveLevel) * 12;
      unit.baseDmg = (short) (3 + GameSession.waveLevel);
      unit.weaponWard = (short) (3 + 4 * (GameSession.waveLevel / 5) * (GameSession.waveLevel / 5) / 2);
      unit.reward = 300 * (GameSession.waveLevel * 6 + 100) / 100;
      if (GameSession.summonerMode) {
        unit.weaponWard = unit.weaponWard > 40 ? (short) 40 : unit.weaponWard;
        unit.hp /= 4;
        unit.maxHp = unit.hp;
        unit.targetType = 2;
        unit.layer = 2;
      }
    }
    // This runs after the switch, so types 41–47 and 70–84 always end with targetType 0.
    if (unit.unitType >= 41 && unit.unitType <= 47 || unit.unitType >= 70 && unit.unitType <= 84) {
      unit.targetType = 0;
    }
    // Every type from 85 up, whether listed in the switch or not, gets these shared values on top
    // of any unitClass the switch set.
    if (unit.unitType >= 85) {
      unit.sprite.offsetX = -18;
      unit.sprite.frameRate = 4;
      unit.targetType = 2;
      unit.stance = 1;
      unit.active = 1;
    }
  }

  /**
   * Works on the fields the unit already holds. Three type groups are adjusted by level or area
   * progress, types 16 to 25 have their hp multiplied, and types up to 5 are rebuilt from the
   * session's levels, bonus and stage.
   */
  public static void applyStartEffects(Monster monster) {
    switch (monster.unitType) {
      case 40:
      case 53:
        // Only levels 50 to 125 are copied into special; any other level leaves special unchanged.
        if (monster.level > 49 && monster.level < 126) {
          monster.special = monster.level;
        }
        break;
      case 61:
        // % 10 takes the last decimal digit of the area's progress and compares it with the unit's
        // level.
        if (GameSession.areaProgress[GameSession.currentArea] % 10 >= monster.level) {
          monster.targetType = 0;
        }
        break;
      case 62:
      case 63:
        // For a non-negative progress, / 10 > 0 means the area has been cleared (10 added).
        if (GameSession.areaProgress[GameSession.currentArea] / 10 > 0) {
          monster.targetType = 0;
        }
        break;
      default:
        break;
    }
    // Multiplies the hp the unit already carries by twice its level, so 190 at level 3 becomes 190
    // × 6 = 1140. Levels 0 and 1 leave hp as it is.
    if (monster.unitType >= 16 && monster.unitType <= 25 && monster.level > 1)
      monster.hp *= monster.level * 2;

    // The test is <= 5, so every type up to 5 takes this branch. The unit's own level is replaced
    // by GameSession.attackLevel before hp uses it, so attackLevel 4 gives hp 80 + 80 = 160.
    if (monster.unitType <= 5) {
      monster.level = GameSession.attackLevel;
      monster.sprite.offsetX = -18;
      monster.sprite.frameRate = 5;
      monster.targetType = 2;
      monster.shots = 3;
      monster.frameCount = 48;
      monster.active = 0;
      monster.speed = 6;
      monster.hp = 80 + monster.level * 20;
      // The same sumCost(defenseLevel − 1) is added to both stats. defenseLevel 1 gives sumCost(0)
      // = 0, so baseDmg is 4 and weaponWard 3; defenseLevel 4 gives sumCost(3) = 1 + 2 + 2 = 5, so
      // they are 9 and 8.
      monster.baseDmg = (short) (4 + UnitTables.sumCost(GameSession.defenseLevel - 1));
      monster.weaponWard = (short) (3 + UnitTables.sumCost(GameSession.defenseLevel - 1));
      // Integer division means defenseLevel 4 gives 10 + 45 / 10 = 14. Both this value and
      // maxEnergy are reset on every call before the bonus adds to them.
      GameSession.critChance = (byte) (10 + (GameSession.defenseLevel - 1) * 15 / 10);
      GameSession.maxEnergy = 100;
      // The bonus is applied before the stage doubling below, so with bonus 4 in stage 5 the extra
      // 15 damage is doubled too. Values of pendingBonus other than 1 to 4 add nothing.
      switch (GameSession.pendingBonus) {
        case 1:
          monster.baseDmg += 3;
          monster.weaponWard += 3;
          break;
        case 2:
          monster.hp += 50;
          GameSession.maxEnergy = 150;
          monster.baseDmg += 8;
          break;
        case 3:
          monster.hp += 150;
          monster.baseDmg += 5;
          GameSession.critChance += 20;
          break;
        case 4:
          monster.hp += 300;
          GameSession.maxEnergy = 200;
          monster.baseDmg += 15;
          GameSession.critChance += 5;
          break;
        default:
          break;
      }
      // Stage 5 raises speed from 6 to 9 and doubles hp and baseDmg, but leaves weaponWard as it
      // is.
      if (GameSession.stageIndex == 5) {
        monster.speed += 3;
        monster.hp *= 2;
        monster.baseDmg *= 2;
      }
      // defaultMode starts at 3 and gains one for each threshold passed. defenseLevel 1 gives 3,
      // levels 2–3 give 4, levels 4–5 give 5, and level 6 and up give 6.
      GameSession.defaultMode = 3;
      if (GameSession.defenseLevel > 1) GameSession.defaultMode++;
      if (GameSession.defenseLevel > 3) GameSession.defaultMode++;
      if (GameSession.defenseLevel > 5) GameSession.defaultMode++;
    }
  }

  // Adds 1, 2, 2, 3, 3, 3, then 3 per step: step size n is used n times, capped at 3
  public static int sumCost(int count) {
    int total = 0;
    int cost = 1;
    int step = 1;
    // A count of 0 or less skips the loop and returns 0, which is what defenseLevel 1 produces in
    // applyStartEffects.
    for (int i = 0; i < count; i++) {
      // Cost 4 is not above 4, so the sequence runs 1, 2, 2, 3, 3, 3, then four 4s, and only from
      // cost 5 on does each step add 3. For example, count 7 totals 18 and count 10 totals 30.
      total += (cost > 4) ? 3 : cost;
      // step counts the uses left at the current cost. When it reaches 0, cost rises by one and
      // step is reset to the new cost, so cost n is used n times.
      if (--step <= 0) {
        step = ++cost;
      }
    }
    return total;
  }

  public static Effect findRecord(short key, byte slot) {
    return null;
  }

  /**
   * the dialog that the NPC (unit 1) of story stage island opens: the stage's opening dialog
   * (GameData.stateData), -1 for none.
   */
  public static final int resolveState(int island, int tierIdx) {
    // Only tier 1 reads the table, and any other tier returns -1 without looking at island. The
    // cast needs GameData.stateData to hold a byte[], and the byte read is sign-extended to int.
    if (tierIdx == 1) {
      return ((byte[]) GameData.stateData)[island];
    }
    return -1;
  }

  // Element 0 holds the used length including itself; the ids follow
  public static final int[] buildIdList(int island, int tierIdx) {
    // The NPC (unit 1) of story stage island offers the stage's task, id FIRST_ID + island,
    // until it is turned in.
    int id = GameTable.FIRST_ID + island;
    // The && short-circuits, so nodes is read only for tier 1, and island 0 maps to FIRST_ID
    // itself. The result is {2, id} while the task is not finished, and otherwise the empty list
    // {1}.
    if (tierIdx == 1 && GameTable.nodes[id].status != GameTable.STATE_FINISHED) {
      return new int[] {2, id};
    }
    return new int[] {1};
  }

  /**
   * Returns true when a listed id is below 102 and its node is in STATE_DONE. An empty list, with
   * length word 1, returns false at once, and buildIdList never lists more than one id.
   */
  public static boolean hasType3Member(int island, int tierIdx) {
    int[] arr = buildIdList(island, tierIdx);
    if (arr[0] == 1) return false;
    // The loop reads elements 1 up to arr[0] − 1, relying on element 0 as the count rather than on
    // arr.length.
    for (int i = 1; i < arr[0]; i++) {
      if (arr[i] < 102 && GameTable.nodes[arr[i]].status == GameTable.STATE_DONE) return true;
    }
    return false;
  }

  /**
   * Runs the same scan for STATE_OFFERED, but reads the node's status before the id < 102 test. So
   * nodes needs an entry for every listed id, including 102 and above.
   */
  public static boolean hasType1Member(int island, int tierIdx) {
    int[] arr = buildIdList(island, tierIdx);
    if (arr[0] == 1) return false;
    for (int i = 1; i < arr[0]; i++) {
      if (GameTable.nodes[arr[i]].status == GameTable.STATE_OFFERED && arr[i] < 102) return true;
    }
    return false;
  }

  public static int parseCount(String s) {
    return 0;
  }
}
