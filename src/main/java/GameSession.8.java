import javax.microedition.lcdui.Graphics;

public final class GameSession {

	Battlefield world;

	GameState2 overlay;

	public static boolean paused = false;
	public static short bonusState = -1;
	public static short heroBonusState = -1;
	public static byte comboD = 0;
	public static byte critChance = 0;
	public static short coins = 0;
	public static byte hintState = 0;
	public static byte[] cooldowns2 = { 0, 0, 0, 0, 0, 0, 0, 0 };
	public static byte[] cooldowns = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	public static int elapsedTime = 0;
	public static boolean allClear = false;
	public static boolean autoAdvance = false;
	public static byte difficulty = 1;
	public static byte level;
	public static short killCount = 0;
	public static short bonusKills = 0;
	public static int gainedExp = 0;
	public static byte stageIndex = 0;
	public static int cursorY = -1;
	public static int logoImage = -1;
	public static int backImage = -1;
	public static int banner = -1;
	protected int mode;
	protected int nextState;

	public static short mapId;
	public static short alertCode;
	public static int alertParam;

	private int actorCount;
	/** 按绘制顺序排列的单位槽位 */
	private int[] actorOrder;
	public byte[] prodUnitCodes;
	private int actionTarget;
	private int actionResult;
	public int cursorIndex;
	public int[] attack;
	/** 当前事件的触发源单位槽位 */
	public int contextSlot;
	public short lastKeyCode;
	public int pageIndex;
	public int pageCount;
	public int effectTimer;
	public int shakeOffset;
	public int shakeLeft;
	public int shakeFrames;
	public static byte stageMode;
	public byte flowState;
	public int counter;
	public int delayTicks;
	public int pauseTimer;
	public int frameIndex;
	private String[] spawnPointNames;
	private byte[] stateFlags;
	private String currentText;
	public static boolean debugMode;
	public static boolean active;
	public static int count;
	public byte speedBonus;
	public static byte bgMode;
	private int[] savedSlots;
	private int[] savedValues;

	int endingImageId = -1;

	int[] costTable = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	boolean busy = false;

	byte flashPhase = 0;

	short[][] actionStack;

	byte bannerPhase = -1;
	byte bannerFrame = 0;

	int sceneFlag = -1;

	int barMax = 100;

	int[] barColors = { 0xff0000, 0xffffff };

	/** 检查触发条件是否满足 */
	public boolean checkCondition(int cond, int progress){
		if (cond < 0) {
			switch (cond) {
			case -1:
				if (bgMode == 1)
					return true;
				return false;
			default:
				break;
			}
		}
		// A value of 30 to 90 is a percentage threshold. It holds while progress is at or below it
		// but still above 10. For example, cond 30 fires once HP falls to 30% and stops firing at
		// 10% or below.
		if (cond >= 30 && cond <= 90) {
			if (progress <= cond && progress > 10) {
				return true;
			}
			return false;
		} else if (cond == 7) {
			if (progress == 7) {
				return true;
			}
			return false;
		} else if ((cond & 3) != progress) {
			return false;
		} else if ((cond & 4) == 4) {
			if (debugMode == true) {
				if (GameTable.nodes[(cond >>> 3)].state == 4) {
					return true;
				}
				return false;
			}
			return false;
		} else if (GameTable.nodes[(cond >>> 3)].state == 4) {
			return true;
		}
		return false;
	}

	/** 查找事件目标单位索引
	 *  @param e trigger事件
	 *  @param unitIdx 找不到目标单位时的返回值
	 *  @param srcIdx 事件未指定目标时的返回值
	 *  @return 单位索引 */
	public int findTargetIndex(TriggerEvent e, int unitIdx, int srcIdx) {
		// -1 means "the source unit". Any other negative id, or no match, returns unitIdx. The
		// scan runs from the last unit, so the highest matching index wins.
		if (e.targetId == -1) {
			return srcIdx;
		}
		if (e.targetId >= 0) {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId)
					return i;
				i--;
			}
			return unitIdx;
		}
		return unitIdx;
	}

	/** 执行trigger事件动作
	 *  @param e trigger事件
	 *  @param unitIdx 目标单位索引
	 *  @param ctx 触发源单位索引 */
	public void handleEvent(TriggerEvent e, int unitIdx, int ctx) {
		switch (e.code) {
		case -26:
			// arg packs two numbers: the threshold is arg % 100 and the event is arg / 100. For
			// example, arg 305 triggers event 3 once bonusKills reaches 5.
			if (bonusKills >= e.arg % 100)
				GameState2.triggerEvent(e.arg / 100);
			break;

		case -25: {
			sceneFlag = 0;
			barMax = 100;
			barColors[0] = 0xff0000;
			barColors[1] = 0xffffff;
			int i = 0;
			while (true) {
				if (i < world.units.length) {
					// Every living unit of type 6 to 35 is set to 0 HP and state 11. This is the
					// same range checkAllClear waits on.
					if ((world.units[i] != null) && (world.units[i].state != 0) && (world.units[i].unitType >= 6) && (world.units[i].unitType <= 35)) {
						world.units[i].hp = 0;
						setActorState(i, (byte) 11);
					}
					i++;
					continue;
				}
				break;
			}
			break;
		}

		case -24:
			nextState = 50;
			break;

		case -21: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					int j = world.spawnCount - 1;
					while (j >= 0) {
						if (e.arg == world.spawnPoints[j].id) {
							world.units[i].x = world.spawnPoints[j].x;
							world.units[i].y = world.spawnPoints[j].y;
							// This break leaves only the spawn search. Every unit with a matching
							// unitId is moved, not just the first.
							break;
						}
						j--;
					}
				}
				i--;
			}
			break;
		}

		case -19:
			// delayTicks' sign follows the direction of the toggle (+7 going to 2, -7 going to 1).
			// Any flowState other than 1 or 2 ignores the event.
			if (flowState == 1) {
				flowState = 2;
				delayTicks = 7;
				counter = e.arg;
				GameState2.changeState(8);
			} else if (flowState == 2) {
				flowState = 1;
				delayTicks = -7;
				counter = e.arg;
				GameState2.changeState(8);
			}
			break;

		case -18:
			if (e.targetId == -1) {
				// With no target id, the source unit's own id is used.
				lastKeyCode = world.units[ctx].unitId;
			} else {
				lastKeyCode = e.targetId;
			}
			contextSlot = ctx;
			attack = UnitTables.buildIdList(mapId, lastKeyCode);
			if (attack[0] == 1) {
				actionTarget = UnitTables.resolveState(mapId, lastKeyCode);
				if (actionTarget > -1) {
					actionResult = -1;
					nextState = 45;
					setActorState(world.heroSlot, (byte) 2);
				}
			} else {
				setActorState(world.heroSlot, (byte) 2);
				if (world.units[contextSlot].state == 3) {
					setActorState(contextSlot, (byte) 2);
				}
				if (world.units[world.heroSlot].unitType == GameData.stageUnitTypes[stageIndex]) {
					nextState = 48;
				}
			}
			break;

		case -17:
			GameTable.flags[e.arg] = 1;
			break;

		case -16: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					world.units[i].skin = (byte) e.arg;
					// The unit's current state is passed back in so the new skin is applied
					// without changing state.
					setActorState(i, world.units[i].state);
					break;
				}
				i--;
			}
			break;
		}

		case -15:
			setActorState(unitIdx, (byte) e.arg);
			break;

		case -14: {
			int i = world.spawnCount - 1;
			while (i >= 0) {
				if (e.arg == world.spawnPoints[i].id) {
					world.units[unitIdx].spawnPoint = (short) i;
					if (world.units[unitIdx].role <= 3) {
						setActorState(unitIdx, (byte) 3);
					}
					break;
				}
				i--;
			}
			break;
		}

		case -13: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					world.camera.focusOn(i);
					break;
				}
				i--;
			}
			break;
		}

		case -12:
			effectTimer = 5;
			break;

		case -11:
			// The previous store is closed and released before a new one is created, so two stores
			// are never open at once.
			if (GameCanvas.saveStore != null) {
				GameCanvas.saveStore.close();
				GameCanvas.saveStore = null;
			}
			System.gc();
			GameCanvas.saveStore = new SaveStore();
			if (GameCanvas.saveStore.load(1, e.arg) == true) {
				GameCanvas.saveState = 2;
			}
			break;

		case -10:
			e.status = 0;
			currentText = TextConstants.controlHelpTexts[e.arg];
			nextState = 47;
			break;

		case -9:
			showMessage(TextConstants.emptyLabelList[e.arg]);
			break;

		case -8:
			actionTarget = e.arg;
			actionResult = GameState2.nextIndex();
			nextState = 45;
			break;

		case -7:
			GameState2.changeState(e.arg);
			break;

		case -6:
			GameState2.triggerEvent(e.arg);
			break;

		case -5:
			nextState = 41;
			break;

		case -4:
			nextState = 46;
			break;

		case -3:
			if (allClear == true) {
				if (cooldowns2[hintState] < 10)
					cooldowns2[hintState] += 10;
				alertCode = (short) (byte) e.arg;
				alertParam = e.targetId;
				nextState = 40;
			}
			break;

		case -2:
			nextState = 43;
			break;

		case -1:
			return;

		default:
			// Codes 1 to 101 mark that node as done (state 4), which checkCondition then tests
			// for.
			if (e.code > 0 && e.code < 102) {
				GameTable.nodes[e.code].state = 4;
			}
			break;
		}
		// Status 1 becomes 2, so the event is spent. Status 3 becomes 0, so it is re-armed. Case
		// -1 returns before this step and leaves status untouched.
		if (e.status == 1) {
			e.status = 2;
		} else if (e.status == 3) {
			e.status = 0;
		}
	}

	/** 提升英雄等级并重新计算属性 */
	public void upgradeUnit() {
		if (world.units[world.heroSlot].level < 15) {
			world.units[world.heroSlot].level++;
			// code is the HP ceiling that damageUnit clamps to. For example, level 2 gives 120 and
			// level 15 gives 380.
			world.units[world.heroSlot].code = 80 + world.units[world.heroSlot].level * 20;
			world.units[world.heroSlot].attack = (short) (4 + UnitTables.sumCost(world.units[world.heroSlot].level - 1));
			world.units[world.heroSlot].defense = (short) (3 + UnitTables.sumCost(world.units[world.heroSlot].level - 1));
			// Multiplying before dividing keeps the fraction. For example, level 2 gives 11 and
			// level 15 gives 31.
			comboD = (byte) (10 + (world.units[world.heroSlot].level - 1) * 15 / 10);
			UnitTables.applyStats(world.units[world.heroSlot]);
		}
	}

	/** 检查是否已清场（exclude槽位不计），满足条件时进入下一波 */
	public void checkAllClear(int exclude) {
		// The field is cleared if any cooldown is pending, or if any unit of type 6 to 35 other
		// than exclude is alive or busy.
		allClear = true;
		int j = 0;
		while (j < cooldowns.length) {
			if (cooldowns[j] > 0) {
				allClear = false;
				break;
			}
			j++;
		}
		int i = 0;
		while (i < world.units.length) {
			if (world.units[i] != null && exclude != i && world.units[i].state != 0 && world.units[i].unitType >= 6 && world.units[i].unitType <= 35) {
				if (world.units[i].hp > 0 || world.units[i].busy > 0) {
					allClear = false;
					break;
				}
			}
			i++;
		}
		// allClear is reset after advancing, so one clear advances the level only once.
		if (autoAdvance && allClear) {
			level++;
			spawnItems();
			allClear = false;
		}
	}

	/** 改变单位HP（正值=治疗, 负值=伤害）
	 *  @param srcId 目标单位索引
	 *  @param hpDelta HP变化量
	 *  @param unitIdx 未使用的单位索引
	 *  @param silent 为true时受伤直接进入倒地状态 */
	public void damageUnit(int srcId, int hpDelta, int unitIdx, boolean silent) {
		// Units of type above 35 never take the silent knockdown; they only fall at 0 HP.
		if (world.units[srcId].unitType > 35) {
			silent = false;
		}
		// Units already at 0 HP are ignored, so a death is counted and its trigger fired only
		// once.
		if (world.units[srcId].hp > 0) {
			if (srcId == world.heroSlot) {
				world.units[srcId].hp = Math.max(0, Math.min(world.units[srcId].code, world.units[srcId].hp + hpDelta));
				GameState.hp[0] = world.units[srcId].hp;
			} else {
				world.units[srcId].hp = Math.max(0, Math.min(world.units[srcId].code, world.units[srcId].hp + hpDelta));
			}
			if (hpDelta <= 0) {
				if (silent || world.units[srcId].hp < 1) {
					world.units[srcId].animFrame = world.units[srcId].hitAnim;
					setActorState(srcId, (byte) 11);
					if (world.units[srcId].unitType <= 35) {
						if (srcId != world.heroSlot) {
							// A unit within 20 pixels of the hero's row gets dir -2 if more than 8
							// above, 2 if more than 8 below, and 0 otherwise.
							if (world.units[srcId].y > world.units[world.heroSlot].y - 20 && world.units[srcId].y < world.units[world.heroSlot].y + 20) {
								if (world.units[srcId].y < world.units[world.heroSlot].y - 8) {
									world.units[srcId].dir = -2;
								} else if (world.units[srcId].y > world.units[world.heroSlot].y + 8) {
									world.units[srcId].dir = 2;
								} else {
									world.units[srcId].dir = 0;
								}
							} else {
								world.units[srcId].dir = 0;
							}
						}
						if (world.units[srcId].hp < 1) {
							if (world.units[srcId].unitType >= 6) {
								killCount++;
								// A bonus kill is either a type of 26 or above or a unit above
								// level 1. Experience counts only for types 6 and up.
								if (world.units[srcId].unitType >= 26 || world.units[srcId].level > 1) {
									bonusKills++;
								}
								gainedExp += world.units[srcId].value;
							}
							if (world.units[srcId].level == 3) {
								updateActors();
							}
							checkAllClear(-1);
						}
					} else if (world.units[srcId].hp < 1) {
						if (world.units[srcId].unitType == 54) {
							if (world.units[srcId].level >= 1 && world.units[srcId].level <= 6) {
								// Bullet ids 41 to 46 correspond to levels 1 to 6.
								fireBullet(srcId, (short) (world.units[srcId].level + 40), world.units[srcId].x, world.units[srcId].y, (byte) 0, 0);
							}
						}
					}
					if (world.units[srcId].hp < 1) {
						if (world.units[srcId].trigger.code != -1 && world.units[srcId].trigger.status == 1 && checkCondition(world.units[srcId].trigger.value, 2)) {
							unitIdx = findTargetIndex(world.units[srcId].trigger, -1, srcId);
							handleEvent(world.units[srcId].trigger, unitIdx, srcId);
						}
						tickTimer(srcId);
					}
				} else {
					world.units[srcId].animFrame = world.units[srcId].hitAnim;
					if (world.units[srcId].wasHit == false) {
						world.units[srcId].wasHit = true;
					}
					setActorState(srcId, (byte) 5);
					if (world.units[srcId].unitType <= 35 && srcId != world.heroSlot) {
						// If facing() yields 0 or 1, this becomes a 3-pixel step toward -x or +x.
						moveUnit(srcId, world.units[srcId].x + ((world.units[srcId].facing() << 1) - 1) * 3, world.units[srcId].y, 3, false);
					}
				}
				// hp * 100 / code is the HP percentage. For example, hp 45 of code 150 gives 30.
				// On a killing blow hp is 0, which always fails the "> 10" test in checkCondition.
				if (world.units[srcId].trigger.value >= 30 && world.units[srcId].trigger.value <= 90 && world.units[srcId].trigger.code != -1 && world.units[srcId].trigger.status == 1 && checkCondition(world.units[srcId].trigger.value, world.units[srcId].hp * 100 / world.units[srcId].code)) {
					unitIdx = findTargetIndex(world.units[srcId].trigger, -1, srcId);
					handleEvent(world.units[srcId].trigger, unitIdx, srcId);
					checkAllClear(srcId);
				}
			}
		}
	}

	/** 将节点加入激活列表，列表满时扩容10格 */
	public void pushAction(int nodeIdx) {
		int[] tmp;
		// When the list is full it grows by 10. The new tail is filled with -1 first, because the
		// shift loops in popAction and cancelAction stop at -1.
		if (GameState.scoreCount == GameState.scores.length) {
			tmp = GameState.scores;
			GameState.scores = new int[GameState.scoreCount + 10];
			int i = GameState.scores.length - 10;
			while (i < GameState.scores.length) {
				GameState.scores[i] = -1;
				i++;
			}
			System.arraycopy(tmp, 0, GameState.scores, 0, tmp.length);
		}
		GameState.scores[GameState.scoreCount++] = nodeIdx;
		GameTable.nodes[nodeIdx].state = 2;
		if (GameTable.nodes[nodeIdx].enterEvents != null) {
			int i = GameTable.nodes[nodeIdx].enterEvents.length - 1;
			while (i >= 0) {

				i--;
			}
		}
		onActionStart(nodeIdx);
		updateUnitStates();
	}

	public void popAction(int nodeIdx, int unitIdx) {
		int i;
		// Only nodes 40 to 101 are taken out of the active list. Other nodes only reach
		// onActionEnd.
		if (nodeIdx >= 40 && nodeIdx < 102) {
			i = 0;
			while (i < GameState.scoreCount) {
				if (GameState.scores[i] == nodeIdx) {
					break;
				}
				i++;
			}
			i++;
			while (i < GameState.scoreCount) {
				GameState.scores[i - 1] = GameState.scores[i];
				if (GameState.scores[i] == -1) {
					break;
				}
				i++;
			}
			GameState.scoreCount--;
			GameState.scores[GameState.scoreCount] = -1;
			// repeats above 0 counts down, and reaching 0 marks the node done. -1 repeats forever.
			// Any other value returns here, after removal but with no reward or hook.
			if (GameTable.nodes[nodeIdx].repeats > 0) {
				GameTable.nodes[nodeIdx].repeats--;
				if (GameTable.nodes[nodeIdx].repeats == 0) {
					GameTable.nodes[nodeIdx].state = 4;
				} else {
					GameTable.nodes[nodeIdx].state = 1;
				}
			} else if (GameTable.nodes[nodeIdx].repeats != -1) {
				return;
			} else {
				GameTable.nodes[nodeIdx].state = 1;
			}
			if (GameTable.nodes[nodeIdx].enterEvents != null) {
				int j = GameTable.nodes[nodeIdx].enterEvents.length - 1;
				while (j >= 0) {

					j--;
				}
			}
			if (GameTable.nodes[nodeIdx].exitEvents != null) {
				int j = GameTable.nodes[nodeIdx].exitEvents.length - 1;
				while (j >= 0) {

					j--;
				}
			}
			GameState.coins += GameTable.nodes[nodeIdx].reward;
			if (GameTable.nodes[nodeIdx].cost > 0) {
				// When the cost uses up the whole count, counts[0] ends at zero or below. It is
				// reset to 0 only if cooldowns[0] reads 40 after the tick.
				if (GameTable.nodes[nodeIdx].cost >= GameState.counts[0]) {
					GameState.counts[0] = GameState.counts[0] - GameTable.nodes[nodeIdx].cost;
					GameState.tickCooldown((byte) 0);
					if (GameState.cooldowns[0] == 40) {
						GameState.counts[0] = 0;
					}
				} else {
					GameState.counts[0] = GameState.counts[0] - GameTable.nodes[nodeIdx].cost;
				}
			}
			if (GameTable.nodes[nodeIdx].kind != 0) {
				if (GameTable.nodes[nodeIdx].kind == 3) {
					i = GameTable.nodes[nodeIdx].branches.length - 1;
					while (i >= 0) {

						i--;
					}
				} else if (GameTable.nodes[nodeIdx].kind == 2) {}
			}
			onActionEnd(nodeIdx);
			updateUnitStates();
		} else {
			onActionEnd(nodeIdx);
		}
	}

	public void cancelAction(int nodeIdx) {
		int i = 0;
		while (i < GameState.scoreCount) {
			if (GameState.scores[i] == nodeIdx) {
				// A cancelled node goes back to state 1 and gets no reward and no repeat
				// countdown.
				GameTable.nodes[nodeIdx].state = 1;

				if (GameTable.nodes[nodeIdx].exitEvents != null) {
					int j = GameTable.nodes[nodeIdx].exitEvents.length - 1;
					while (j >= 0) {

						j--;
					}
				}
				break;
			}
			i++;
		}
		i++;
		while (i < GameState.scoreCount) {
			GameState.scores[i - 1] = GameState.scores[i];
			if (GameState.scores[i] == -1) {
				break;
			}
			i++;
		}
		GameState.scoreCount--;
		GameState.scores[GameState.scoreCount] = -1;
		onActionCancel(nodeIdx);
		updateUnitStates();
	}


	public void onActionStart(int nodeIdx) {}

	public void onActionEnd(int nodeIdx) {}

	public void onActionCancel(int nodeIdx) {}


	public void tickTimer(int unitIdx) {
		if (pauseTimer > 0) {
			pauseTimer--;
			// The event fires only on the tick that reaches exactly 0. A pauseTimer of 0 or less
			// never fires it.
			if (pauseTimer == 0) {
				GameState2.triggerEvent(frameIndex);
			}
		}
	}

	/** 根据alertCode更新角色单位的rangeState */
	public void updateUnitStates() {
		int i = world.unitCount - 1;
		while (true) {
			if (i >= 0) {
				if (world.units[i].role == 3) {
					// The type-3 test wins over the type-1 test. Units matching neither get -1.
					if (UnitTables.hasType3Member(alertCode, world.units[i].unitId)) {
						world.units[i].rangeState = 0;
					} else if (UnitTables.hasType1Member(alertCode, world.units[i].unitId)) {
						world.units[i].rangeState = 1;
					} else {
						world.units[i].rangeState = -1;
					}
				}
				i--;
				continue;
			}
			break;
		}
	}

	public void onEnter() {}

	public void onLeave(int unitIndex) {}


	public void drawBanner(Graphics panelGraphics) {
		int imgW = ImageCache.images[backImage].getWidth();

		if (bannerPhase > -1) {
			// Phases 0 to 4 slide two 14-pixel halves in from opposite edges until both sit at 120
			// - imgW/2. For example, imgW 100 at phase 2 puts the left half at x = -15. Phases 5
			// to 21 hold the banner centred. 22 sets -2, which the increment turns into -1 and
			// stops.
			if (bannerPhase > 26) {
				bannerPhase = -2;
			} else if (bannerPhase <= 4) {
				panelGraphics.setClip(-imgW + (imgW / 2 + 120) * bannerPhase / 4, 74, imgW, 14);
				// bannerFrame picks a 28-pixel row of the sheet.
				panelGraphics.drawImage(ImageCache.images[backImage], -imgW + (imgW / 2 + 120) * bannerPhase / 4, 74 - bannerFrame * 28, 0);
				panelGraphics.setClip(240 - (imgW / 2 + 120) * bannerPhase / 4, 88, imgW, 14);
				panelGraphics.drawImage(ImageCache.images[backImage], 240 - (imgW / 2 + 120) * bannerPhase / 4, 74 - bannerFrame * 28, 0);
			} else if (bannerPhase >= 22) {
				bannerPhase = -2;
			} else {
				panelGraphics.setClip(120 - imgW / 2, 74, imgW, 28);
				panelGraphics.drawImage(ImageCache.images[backImage], 120 - imgW / 2, 74 - bannerFrame * 28, 0);
			}
			bannerPhase++;
		}
	}

	/**
	 * 从layerStart向前为layer不大于1的存活小单位绘制标记图像
	 * @param panelGraphics Graphics上下文
	 * @param layerStart actorOrder中的起始位置
	 */
	public void drawUnits(Graphics panelGraphics, int layerStart) {
		int quakeX = 0;
		panelGraphics.setClip(0, 0, 240, 320);
		int i = layerStart;
		while (i >= 0) {
			int ui = actorOrder[i];
			// actorOrder is walked downward and stops at the first unit above layer 1. Anchor 3 is
			// HCENTER | VCENTER.
			if (world.units[ui].layer > 1) break;
			if (world.units[ui].unitType <= 35) {
				if (world.units[ui].state != 0 && world.units[ui].state != 1) {
					panelGraphics.drawImage(ImageCache.images[logoImage], world.units[ui].x - (world.camera.x + shakeOffset), world.units[ui].y - (world.camera.y + (shakeOffset >> 1)), 3);
				}
			}
			i--;
		}
	}

	public void paint(Graphics panelGraphics) {
		int quakeX = 0, quakeY = 0;
		panelGraphics.setClip(0, 0, 240, 320);

		world.drawMap(panelGraphics, 0, quakeX = world.camera.x + shakeOffset, quakeY = world.camera.y);

		drawHud2(panelGraphics);
		boolean firstNormal = true;
		for (int layerIdx = actorCount - 1; layerIdx >= 0; layerIdx--) {
			int ui = actorOrder[layerIdx];
			// Ground markers are drawn once, just before the first layer-1 unit.
			if (firstNormal && world.units[ui].layer == 1) {
				firstNormal = false;
				drawUnits(panelGraphics, layerIdx);
			}
			if (world.units[ui].unitType > 84 && sceneFlag > -1) continue;
			// Units in state 6 of type 35 or below are skipped on two of every four ticks, so they
			// blink. Larger types stay drawn.
			if (world.units[ui].state == 6 && GameCanvas.animTick % 4 > 1) {
				if (world.units[ui].unitType > 35) {
					world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
				}
			} else if (ui != world.heroSlot || world.units[ui].animFrame <= 5 || GameCanvas.animTick % 2 <= 0) {
				if (world.units[ui].unitType == 161) {
					if (allClear) {
						world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
					}
				} else {
					world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
				}
			}
			if (mode == 41 && world.units[ui].role == 3 && world.units[ui].state != 0 && world.units[ui].rangeState != 0 && world.units[ui].rangeState == 1) {
			}
		}

		int i = 0;
		while (i < 10) {
			if (world.texts[i].mode != 0) {
				world.texts[i].draw(panelGraphics, world.camera.x, world.camera.y);
			}
			i++;
		}
		if (shakeOffset != 0) {
			// At a map edge the shake would expose space outside the map, so that strip is filled
			// black.
			if (world.camera.x == 0 && shakeOffset < 0) {
				panelGraphics.setColor(0);
				panelGraphics.setClip(0, 0, shakeOffset, 320);
				panelGraphics.fillRect(0, 0, shakeOffset, 320);
			} else if (world.camera.x == (world.mapWidth << world.tileShift) - 240 && shakeOffset > 0) {
				panelGraphics.setColor(0);
				panelGraphics.setClip(240 - shakeOffset, 0, shakeOffset, 320);
				panelGraphics.fillRect(240 - shakeOffset, 0, shakeOffset, 320);
			}
		}
		panelGraphics.setColor(0);
		panelGraphics.setClip(0, 0, 240, 320);
		if (shakeLeft > 0) {
			panelGraphics.fillRect(0, 0, shakeLeft, 320);
			panelGraphics.fillRect(240 - shakeLeft, 0, shakeLeft, 320);
		}
		if (shakeFrames > 0) {
			panelGraphics.fillRect(0, 0, 240, shakeFrames);
			panelGraphics.fillRect(0, 320 - shakeFrames, 240, shakeFrames);
		}

		if (alertCode != 0) {
			// Anchor 17 is HCENTER | TOP. The banner shows on ticks 4 to 7 of every 8.
			if (allClear && GameCanvas.animTick % 8 / 2 >= 2) {
				panelGraphics.drawImage(ImageCache.images[banner], 120, 50, 17);
			}
			// Case -3 of handleEvent adds 10 when the value is below 10, which lifts it past this
			// threshold of 9.
			if (allClear && alertCode == 5 && cooldowns2[hintState] < 9) {
				TextRenderer.drawOutlined(panelGraphics, "按9键查看地图", 120, 100, 17, 16777215, 16711680);
			}
		}

		drawBanner(panelGraphics);
		panelGraphics.setClip(0, 0, 240, 320);

		drawHud(panelGraphics);
	}

	/** 绘制数值条，并在其后绘制逐帧缩短的残留段
	 *  @param panelX 左上角X |panelY 左上角Y |panelW 满值宽度
	 *  @param value 当前值 |maxValue 最大值
	 *  @param clipWidth 上两行颜色 |maxWidth 底行颜色
	 *  @param color 残留段颜色(-1不绘制)
	 *  @param force true=使用英雄残留值heroBonusState
	 */
	public void drawGauge(Graphics panelGraphics, int panelX, int panelY, int panelW, int value, int maxValue, int clipWidth, int maxWidth, int color, boolean force) {
		// clipWidth and maxWidth are colours, despite their names. maxValue must be non-zero. For
		// example, panelW 50, value 30 and maxValue 120 give 12 pixels.
		int panelH = panelW * value / maxValue;
		int xOffset = 0;
		int rightWidth;
		if (force) {
			rightWidth = panelW * heroBonusState / maxValue;
		} else {
			rightWidth = panelW * bonusState / maxValue;
		}
		// A live value never shows as an empty bar while a residual colour is set.
		if (color > 0 && value > 0 && panelH == 0) {
			panelH = 1;
		}
		panelGraphics.setColor(clipWidth);
		panelGraphics.fillRect(panelX, panelY, panelH, 2);
		panelGraphics.setColor(maxWidth);
		panelGraphics.fillRect(panelX, panelY + 2, panelH, 1);

		if (color > -1) {
			panelGraphics.setColor(color);
			panelGraphics.fillRect(panelX + panelH, panelY, rightWidth, 3);
			if (force) {
				if (heroBonusState > 0) {
					// The residual shrinks by a 25th of maxValue per call, so a full one drains in
					// about 25 frames. When maxValue is below 25 the step is 0 and the residual
					// stays.
					heroBonusState -= maxValue / 25;
					if (heroBonusState < 0) {
						heroBonusState = 0;
					}
				}
			} else if (bonusState > 0) {
				bonusState -= maxValue / 25;
				if (bonusState < 0) {
					bonusState = 0;
				}
			}
		}
	}


}
