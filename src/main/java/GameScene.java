/*
 * Drives the game's numbered scenes: splash images, loading screens, the level intro, play, game
 * over and the pause overlay. enterScene does one-time setup when a scene begins, update advances
 * it once per frame, handleKeys reacts to input and paint draws it; splash timers, dialog timers
 * and countdowns all step by 60 per call. startState does the heavy loading: state 0 loads boot
 * assets and state 1 loads templates, animations and one level, then resets the camera bounds.
 * During play, new sprites wait in pendingEntities and are merged into a height-sorted master list
 * plus per-type lists, which drive drawing and collision checks. The camera eases toward a target
 * inside clamped bounds, and menu and dialog overlays are drawn on top of the world.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * GameScene: level world state, scene commands, per-frame update and rendering.
 */
public final class GameScene {

	/** Active level world; null between levels. */
	public static MapLevel world = null;
	/** The player's unit in this level. */
	public static LevelScreen player = null;

	public static int timer = 0;
	public static boolean noDamage = false;

	/**
	 * When this is not 2 and a player exists, startState loads the player's own level instead of
	 * GameMidlet.level.
	 */
	public static int mode = 0;
	/**
	 * Scenes 3 and 14 move on only once this is null, and paint reads its index to choose which
	 * loading screen to draw.
	 */
	static Throttle pendingLoad;
	/**
	 * Locks out input: handleKeys subtracts 60 per call and waits until it runs out. It is set to
	 * 500 for the level intro and 2500 for scene 17.
	 */
	private static int countdownTicks = 0;

	public static long cheatCode = 0;
	/**
	 * Counted down by the pause screen's paint; on odd values the resume text is drawn again in a
	 * highlight colour, so it flashes.
	 */
	public static int blinkFrames = 0;
	public static int cheatKeyCount = 0;
	public static int bestScore = 0;
	public static int worldMask = 0;
	public static int bonusLives = 0;
	public static int bonusCredits = 0;
	/**
	 * One bit per level number. A set bit for the player's level picks the replay intro event and
	 * leaves the level not running.
	 */
	public static int rewardMask = 0;
	
	static boolean menuOpen;
	/**
	 * Grows by one per frame while a scroll input is held, is clamped to -10..10, and decays one
	 * step toward zero once released.
	 */
	public static int menuScrollSpeed = 0;
	public static int menuScroll = 0;
	public static Layout menuList = null;
	public static Rect menuBox = null;
	public static boolean savedMenuOpen = false;
	public static Rect savedMenuBox = null;
	public static Layout savedMenuList = null;
	public static int savedMenuScrollSpeed = 0;
	public static int savedMenuScroll = 0;
	public static boolean savedShowingResults = false;

	/**
	 * Every live sprite, kept in ascending getHeight order, so paintEntities draws lower keys
	 * first.
	 */
	public static Vector entities = null;
	/**
	 * Solid MapUnits; only kinds 0 and 5 are tested against the player.
	 */
	private static Vector healthEntities = null;
	/**
	 * Solid Units; each active one is tested against the player, against units of its dock type
	 * and against effects.
	 */
	public static Vector enemyEntities = null;
	/**
	 * Solid Effects; each is tested against every active unit except its owner.
	 */
	private static Vector itemEntities = null;
	public static Vector npcEntities = null;
	/**
	 * Sprites queued during a frame; they join the lists at the next flush, so the lists never
	 * change while they are being iterated.
	 */
	public static Vector pendingEntities = new Vector(10, 5);
	/**
	 * Keep the scroll offsets of text labels across frames, because those labels are rebuilt on
	 * every paint. X serves the pause title and drawTitle, and Y serves the resume line.
	 */
	public static int menuCursorX = 0;
	public static int menuCursorY = 0;

	private static Sprite cameraTarget;
	/**
	 * Camera centre in fixed-point world units; getCameraX/getCameraY turn it into the top-left
	 * corner.
	 */
	private static int cameraX;
	private static int cameraY;
	/**
	 * Shake offset added last frame; updateCamera subtracts it first, so shaking never moves the
	 * camera for good.
	 */
	private static int cameraVelX;
	private static int cameraVelY;
	private static int shakeRange;
	private static int shakeTimer;
	/**
	 * Clamp range for the camera centre. startState sets min X equal to max X, so the camera stays
	 * at the map's horizontal centre.
	 */
	private static int cameraMinX;
	private static int cameraMaxX;
	private static int cameraMinY;
	private static int cameraMaxY;
	private static int targetX;
	private static int targetY;
	/**
	 * True once the camera has reached its target; from then on it follows the target exactly,
	 * with no easing.
	 */
	private static boolean cameraSnapped;

	// --- Dialog state ---
	private static int dialogMode = 0;
	private static int dialogTimer = -1;   // auto-hide countdown (-1 = manual)
	private static TextLabel dialogBox = null;
	private static int dialogColor = 0;
	/**
	 * 1 makes the dialog flash on and off every 100 ms.
	 */
	private static byte dialogAnim = 0;
	// --- Game state ---
	public static void enterScene(int scene) {
		switch (scene) {
		case 1:
			AudioControl.init();
			GameMidlet.setScene(2);
			return;
		case 2:
			GameMidlet.imageIndex = 0;
			GameMidlet.imageStep = 0;
			GameMidlet.splashTimer = 3000;
			if (!GameMidlet.loadNextImage("/P")) {
				GameMidlet.setScene(3);
				return;
			}
			break;
		case 3:
			GameMidlet.imageIndex = 0;
			GameMidlet.splashTimer = 3000;
			GameMidlet.loadNextImage("/L");
			// Scene 3 shows a loading bar driven by Throttle.progress; update then waits for
			// pendingLoad to clear before going to scene 4.
			new Throttle(0);
			return;
		case 4:
			GameMidlet.imageIndex = 0;
			GameMidlet.splashTimer = 3000;
			if (!GameMidlet.loadNextImage("/A")) {
				GameMidlet.setScene(5);
				return;
			}
			break;
		case 5:
			GameMidlet.splashTimer = 0;
			AudioControl.pushState(5);
			AudioControl.setPending();
			return;
		case 6:
			GameMidlet.imageIndex = 0;
			GameMidlet.splashTimer = 3000;
			if (!GameMidlet.loadNextImage("/G")) {
				GameMidlet.setScene(7);
				AudioControl.pushState(0);
				AudioControl.setPending();
				return;
			}
			break;
		case 7:
			GameMidlet.splashTimer = 0;
			return;
		case 8:
			GameMidlet.imageIndex = 0;
			GameMidlet.splashTimer = 3000;
			if (!GameMidlet.loadNextImage("/E")) {
				GameMidlet.setScene(9);
				return;
			}
			break;
		case 9:
			GameMidlet.instance.destroyApp(false);
			return;
		case 14:
			new Throttle(1);
			return;
		// Level intro. For example, if the player is on level 3, bit 8 of rewardMask chooses
		// between the first-time intro and the replay intro.
		case 18: {
				MapLevel context = world;
				int eventId = context.introEvent;
				if ((rewardMask & 1 << player.level) != 0) {
					eventId = context.replayIntroEvent;
					context.running = false;
				} else {
					context.running = true;
				}

				// A negative event id means there is no intro script, so the level goes straight
				// to state 0 and runs its restart check.
				if (eventId >= 0) {
					EventBus.startEvent(eventId, -1, null, false);
				} else {
					context.setState(0);
					context.checkRestart();
				}

				// With 60 taken off per handleKeys call, 500 blocks input for 8 calls and frees it
				// on the 9th (500 - 9*60 = -40).
				countdownTicks = 500;
				GameMidlet.playSound(8);
			}
			break;
		case 13:
			GameMidlet.releaseAllSounds();
			System.gc();
			GameMidlet.paused = false;
			// Continuing restores the saved game; otherwise a fresh player is made. Both paths go
			// on to the level loader in scene 14.
			if (GameMidlet.continueRequested) {
				MathUtil.loadContinue(2);
				GameMidlet.continueRequested = false;
			} else {
				player = LevelScreen.newInstance();
			}

			GameMidlet.setScene(14);
			return;
		case 17: {
				countdownTicks = 2500;
				// Shows message 16 centred and flashing for 2500, the same span as the input
				// lockout.
				showDialogById(16, 1, 2500);
				dialogAnim = 1;
				GameMidlet.releaseAllSounds();
				GameMidlet.playSound(10);
			}
			break;
		case 19:
			GameMidlet.releaseAllSounds();
			GameMidlet.playSound(9);
			break;
		case 20:
			ScoreHud.setSlideDirection(1);
			break;
		}

	}

	/**
	 * Draws one frame. The pause overlay and any pending AudioControl screen take priority over
	 * the normal per-scene drawing.
	 */
	public static void paint(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		if (GameMidlet.paused) {
			Graphics g2 = g;
			SpriteStore.resetClip(g2);
			drawBackground(g2);
			String resumeText = new StringBuffer().append(LocalizedText.getString(151)).append(" ").append(LocalizedText.getString(28)).toString();
			int pw = SpriteStore.screenWidth - 30;
			int ph = LocalizedText.getLineHeight(1);
			TextLabel pauseLbl = new TextLabel(LocalizedText.getString(150), pw, ph, 1, 28, 28);
			pauseLbl.scrollOffset = menuCursorX;
			pauseLbl.paint(g2, 15, 12, SpriteStore.getIndexValue(9), SpriteStore.getIndexValue(9), false);
			menuCursorX = pauseLbl.scrollOffset;
			// During running, non-bonus play (scene 21) the paused screen shows the menu box;
			// everywhere else it shows the blinking cursor instead.
			if (world != null && GameMidlet.scene == 21 && !MapLevel.isBonusStage() && world.running) {
				drawMenuBox(g2, SpriteStore.screenWidth >> 1, ph + 24);
			}
			int resumeH = LocalizedText.getLineHeight(1);
			int resumeY = SpriteStore.screenHeight - 15 - resumeH;
			TextLabel resumeLbl = new TextLabel(resumeText, pw, resumeH, 1, 28, 28);
			resumeLbl.scrollOffset = menuCursorY;
			resumeLbl.paint(g2, 15, resumeY, SpriteStore.getIndexValue(9), SpriteStore.getIndexValue(9), false);
			if (world == null || GameMidlet.scene != 21 || MapLevel.isBonusStage() || !world.running) {
				drawCursor(g2);
			}
			if (blinkFrames > 0) {
				int blink = --blinkFrames;
				if (blink % 2 == 1) {
					resumeLbl.scrollOffset = menuCursorY;
					resumeLbl.paint(g2, 15, resumeY, SpriteStore.getIndexValue(9), SpriteStore.getIndexValue(13), false);
				}
			}
			menuCursorY = resumeLbl.scrollOffset;
			return;
		}
		// While AudioControl has a pending screen, it replaces all scene drawing.
		if (AudioControl.isPending()) {
			AudioControl.paint(g);
			return;
		}
		switch (GameMidlet.scene) {
		case 2:
		case 4:
		case 6:
		case 8:
			g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
			g.setColor(GameMidlet.splashColor);
			g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
			SpacerItem.paintBackdrop(g, 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
			if (GameMidlet.image != null) {
				g.drawImage(GameMidlet.image, SpriteStore.screenWidth >> 1, SpriteStore.screenHeight >> 1, 3);
			}
			break;
		case 3:
			g.setColor(GameMidlet.splashColor);
			g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
			try {
				int cx = SpriteStore.screenWidth >> 1;
				int cy = SpriteStore.screenHeight >> 1;
				// Progress can run past 100, so it is capped before it sizes the bar.
				int pct = Throttle.progress;
				if (pct > 100) {
					pct = 100;
				}
				// The backdrop appears only once loading has reached 70%.
				if (pct >= 70) {
					SpacerItem.paintBackdrop(g, 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
				}
				if (GameMidlet.image != null) {
					g.drawImage(GameMidlet.image, cx, cy, 33);
				}
				Graphics g2 = g;
				int bx = SpriteStore.screenWidth >> 1;
				int bh = SpriteStore.screenHeight - 48;
				// The bar is 69 px wide, so 50% fills 34 px (50*69/100 = 34, truncated).
				int fillW = pct * 69 / 100;
				g2.setColor(SpriteStore.getIndexValue(21));
				g2.fillRect(bx + 2 - 36, bh + 2, 69, 9);
				g2.setColor(SpriteStore.getIndexValue(20));
				g2.fillRect(bx + 2 - 36, bh + 2, fillW, 9);
				g2.drawRect(bx - 36, bh, 72, 12 );
				drawTitle(g2, 1, bh + 12);
			} catch (Exception ignored) {
			}
			break;
		case 11:
			return;
		case 12:
		case 14:
			if (pendingLoad != null) {
				int pct = Throttle.progress;
				if (pct > 100) {
					pct = 100;
				}
				// Loader 0 draws nothing here; loader 1 draws the level-loading screen.
				switch (pendingLoad.index) {
				case 0:
					return;
				case 1:
					g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
					g.setColor(SpriteStore.getIndexValue(25));
					g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
					drawBackground(g);
					int barH = SpriteStore.getHeight(88);
					int barW = SpriteStore.getWidth(88);
					int cx = SpriteStore.screenWidth >> 1;
					int bx = SpriteStore.screenWidth >> 1;
					int by = (SpriteStore.screenHeight >> 1) + 24;
					int fillW = barW * pct / 100;
					drawCursor(g);
					// Two clips split one bar. For example, if barW is 100 and pct is 40, frame 89
					// fills the left 40 px and frame 88 fills the remaining 60 px.
					g.setClip(bx - (barW >> 1), by - barH, fillW, barH);
					SpriteStore.drawFrame(g, cx, by, 89);
					g.setClip(bx + fillW - (barW >> 1), by - barH, barW - fillW, barH);
					SpriteStore.drawFrame(g, cx, by, 88);
					drawTitle(g, 3, by);
					break;
				default:
					break;
				}
			}
			break;
		case 17:
		case 18:
		case 19:
		case 20:
		case 22:
			// The world scenes draw the map, the score HUD, the menu if it is open, and then the
			// dialog on top.
			world.paint(g);
			ScoreHud.paint(g);
			if (menuOpen) {
				drawHud(g);
			}
			drawDialog(g);
			return;
		case 21:
			world.paint(g);
			ScoreHud.paint(g);
			if (menuOpen) {
				drawHud(g);
			}
			drawDialog(g);
			return;
		default:
			return;
		}
	}

	/**
	 * Advances the current scene by one frame. The splash timers lose 60 per call, so each 3000
	 * splash image lasts 50 updates.
	 */
	public static void update() {
		if (GameMidlet.paused || !GameMidlet.drawEnabled) {
			return;
		}
		switch (GameMidlet.scene) {
		case 2:
			GameMidlet.splashTimer -= 60;
			if (GameMidlet.splashTimer <= 0) {
				GameMidlet.splashTimer = 3000;
				if (!GameMidlet.loadNextImage("/P")) {
					GameMidlet.setScene(3);
					return;
				}
			}
			return;
		case 3:
			if (pendingLoad == null) {
				GameMidlet.setScene(4);
				return;
			}
			return;
		case 4:
			GameMidlet.splashTimer -= 60;
			if (GameMidlet.splashTimer <= 0) {
				GameMidlet.splashTimer = 3000;
				if (!GameMidlet.loadNextImage("/A")) {
					GameMidlet.setScene(5);
				}
			}
			return;
		case 6:
			GameMidlet.splashTimer -= 60;
			if (GameMidlet.splashTimer <= 0) {
				GameMidlet.splashTimer = 3000;
				if (!GameMidlet.loadNextImage("/G")) {
					GameMidlet.setScene(7);
					AudioControl.pushState(0);
					AudioControl.setPending();
				}
			}
			return;
		case 8:
			GameMidlet.splashTimer -= 60;
			if (GameMidlet.splashTimer <= 0) {
				GameMidlet.splashTimer = 3000;
				if (!GameMidlet.loadNextImage("/E")) {
					GameMidlet.setScene(9);
				}
			}
			return;
		case 9:
			GameMidlet.instance.destroyApp(false);
			return;
		case 11:
			return;
		case 14:
			if (pendingLoad == null) {
				GameMidlet.setScene(18);
			}
			return;
		case 17:
		case 18:
		case 19:
		case 22:
			if (AudioControl.isPending()) {
				return;
			}
			EventBus.flush();
			// Nothing moves until a player exists.
			if (player != null) {
				world.update();
				syncEntities();
				ScoreHud.update();
				updateCamera();
			}
			return;
		// Runs one full frame, switches to scene 21, and calls onPause on every entity in the
		// world.
		case 20: {
			if (AudioControl.isPending()) {
				return;
			}
			EventBus.flush();
			world.update();
			syncEntities();
			ScoreHud.update();
			updateCamera();
			GameMidlet.setScene(21);
			MapLevel context = world;
			int count = context.entities.size();
			for (int index = 0; index < count; ++index) {
				Sprite entity = (Sprite) context.entities.elementAt(index);
				entity.onPause();
			}
			return;
		}
		// Main play loop: timed objectives, level timers, speed easing, entity upkeep, collisions
		// and stage progress.
		case 21: {
			if (AudioControl.isPending()) {
				return;
			}
			EventBus.flush();
			if (world != null) {
				MapLevel context = world;
				// maxWait loses 60 per frame; when it drops below zero, the objectives are checked
				// and it is reset to 1000, so the checks run roughly once per 1000 of tick time.
				context.maxWait -= 60;
				if (context.maxWait < 0) {
					// once per second: refresh timed objectives
					EventBus.post(13, null, 0, 0, 0, 0, true);
					int objIndex = context.objectives.length;

					while (--objIndex >= 0) {
						int[] objEntry;
						// Entries with [4] == 1 and type 2 store the elapsed whole seconds in [6]
						// and fail once tick passes [3] seconds. For example, [3] = 90 fails once
						// tick exceeds 90000.
						if ((objEntry = context.objectives[objIndex])[4] == 1) {
							switch (objEntry[0]) {
							case 2:
								objEntry[6] = context.tick / 1000;
								if (context.tick > objEntry[3] * 1000) {
									context.failObjective(objIndex);
								}
								break;
							default:
								break;
							}
						}
					}
					context.maxWait = 1000;
				}

				context.tick();
				// Each bit set in runningTimers moves its timer on by 50, and event 15 is posted
				// when a whole second is crossed. For example, going from 950 to 1000 posts,
				// because 1000/1000 = 1 while 950/1000 = 0.
				for (int flag = 0; flag < context.timers.length; ++flag) {
					if ((context.runningTimers & 1 << flag) > 0) {
						context.timers[flag] += 50;
						if (context.timers[flag] / 1000 != (context.timers[flag] - 50) / 1000) {
							EventBus.post(15, null, flag, context.timers[flag], 0, 0, false);
						}
					}
				}

				context.tick += 50;
				// Speed moves 5% of the gap each frame, and at least 1. For example, with target
				// 100 and speed 20, the step is 4; with a gap of 10, 5% truncates to 0 and the
				// step becomes 1.
				if (context.targetSpeed != context.speed) {
					int diff = Math.max(1, Math.abs(context.targetSpeed - context.speed) * 5 / 100);
					if (context.targetSpeed < context.speed) {
						context.speed -= diff;
					} else {
						context.speed += diff;
					}
				}

				context.updateGroups();
				entities.size();
				flushPendingEntities();
				int idx = entities.size();

				// Invisible sprites are removed from every list; the index steps back so the
				// element that slides into this slot is still checked. Active survivors get
				// onStart.
				for (int entering = 0; entering < idx; ++entering) {
					Sprite worldChild;
					if (!(worldChild = (Sprite) entities.elementAt(entering)).visible) {
						entities.removeElement(worldChild);
						healthEntities.removeElement(worldChild);
						enemyEntities.removeElement(worldChild);
						itemEntities.removeElement(worldChild);
						npcEntities.removeElement(worldChild);
						idx = entities.size();
						--entering;
					} else if (worldChild.active) {
						worldChild.onStart();
					}
				}

				int healthCount = healthEntities.size();
				int enemyCount = enemyEntities.size();
				int entityCount = itemEntities.size();

				// The counts were read before the loop, so it walks each list as it stood after
				// pruning.
				for (int unitIndex = 0; unitIndex < enemyCount; ++unitIndex) {
					Unit unit;
					if ((unit = (Unit) enemyEntities.elementAt(unitIndex)).active) {
						if (unit != player) {
							MathUtil.interact(unit, player, true);
						}

						// A unit whose dock type is not -1 is also tested against every active
						// unit of that type.
						if (unit.getDef().dockType != -1) {
							short kind = unit.getDef().dockType;

							for (int other = 0; other < enemyCount; ++other) {
								Unit otherUnit;
								if ((otherUnit = (Unit) enemyEntities.elementAt(other)).active && otherUnit.getType() == kind) {
									MathUtil.interact(unit, otherUnit, true);
								}
							}
						}

						for (int item = 0; item < entityCount; ++item) {
							Effect effect;
							if ((effect = (Effect) itemEntities.elementAt(item)).getOwner() != unit) {
								MathUtil.interact(unit, effect, true);
							}
						}
					}
				}

				for (int healthIndex = 0; healthIndex < healthCount; ++healthIndex) {
					Sprite mapSprite = (Sprite) healthEntities.elementAt(healthIndex);
					byte slot = ((MapUnit) mapSprite).template.kind;
					// Only active MapUnits whose template kind is 0 or 5 are tested against the
					// player.
					if (mapSprite.active && (slot == 5 || slot == 0)) {
						MathUtil.interact(mapSprite, player, true);
					}
				}

				context = world;
				// The next stage begins only when no events are pending, the script player is idle
				// and stageDelay has counted below zero; passing the last stage ends the level.
				if (context.pendingEvents.isEmpty() && !context.scriptPlayer.isBusy() && (context.stageDelay -= 60) < 0) {
					if (context.stageIndex + 1 >= context.scriptData.length) {
						context.endLevel(true);
					} else {
						context.nextStage();
					}
				}

				ScoreHud.update();
				updateCamera();
			}
			return;
		}
		default:
			return;
		}
	}

	// Moves queued sprites into the world lists, keeping entities sorted by their sort key
	private static void flushPendingEntities() {
		int pendingCount = pendingEntities.size();
		for (int pending = 0; pending < pendingCount; pending++) {
			int lastEntity = entities.size() - 1;
			Sprite pendingEntity = (Sprite)pendingEntities.elementAt(pending);
			pendingEntity.updateScreenOffset();
			Sprite sprite;
			// Only solid sprites join the per-type lists, so non-solid ones are drawn but never
			// tested for collisions.
			if ((sprite = pendingEntity).isSolid()) {
				if (sprite instanceof Unit) {
					enemyEntities.addElement(sprite);
				} else if (sprite instanceof Effect) {
					itemEntities.addElement(sprite);
				} else if (sprite instanceof MapUnit) {
					healthEntities.addElement(sprite);
				}
			}

			if (entities.size() == 0) {
				entities.addElement(sprite);
			} else {
				int pY = sprite.getHeight();

				for (int index = lastEntity; index >= 0; --index) {
					Sprite currSprite;
					int currHeight;
					if ((currHeight = (currSprite = (Sprite) entities.elementAt(index)).getHeight()) <= pY) {
						if (index < lastEntity) {
							entities.insertElementAt(sprite, index + 1);
						} else {
							entities.addElement(sprite);
						}
						break;
					}

					if (index == 0) {
						entities.insertElementAt(sprite, 0);
					}
				}
			}
		}
		// Cleared only after every queued sprite has been placed.
		pendingEntities.removeAllElements();
	}

	public static void queueEntity(Sprite sprite) {
		pendingEntities.addElement(sprite);
	}

	/**
	 * Also removes the sprite from the pending queue, so a sprite queued and removed in the same
	 * frame never appears.
	 */
	public static void removeEntity(Sprite sprite) {
		entities.removeElement(sprite);
		healthEntities.removeElement(sprite);
		enemyEntities.removeElement(sprite);
		itemEntities.removeElement(sprite);
		npcEntities.removeElement(sprite);
		pendingEntities.removeElement(sprite);
	}

	/**
	 * Places the queued sprites, then removes invisible ones and ticks the active ones. After a
	 * removal the index steps back so no element is skipped.
	 */
	private static void syncEntities() {
		flushPendingEntities();
		int index = 0;
		while (index < entities.size()) {
			Sprite worldSprite;
			if (!(worldSprite = (Sprite)entities.elementAt(index)).visible) {
				entities.removeElement(worldSprite);
				healthEntities.removeElement(worldSprite);
				enemyEntities.removeElement(worldSprite);
				itemEntities.removeElement(worldSprite);
				npcEntities.removeElement(worldSprite);
				index--;
			}
			else if (worldSprite.active) {
				worldSprite.onTick();
			}
			index++;
		}
	}
	public static void paintEntities(Graphics g) {
		int count = entities.size();
		for (int i = 0; i < count; i++) {
			Sprite e;
			if ((e = (Sprite)entities.elementAt(i)).active) {
				e.render(g);
			}
		}
	}

	private static void drawCursor(Graphics g) {
		g.setColor(SpriteStore.getIndexValue(32));
		g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		// The 500 ms phase toggles the two-pixel bar on and off.
		long time = System.currentTimeMillis() / 500;
		if ((time & 1) != 0L) {
			g.drawLine(29, 57, 36, 57);
			g.drawLine(29, 58, 36, 58);
		}
	}

	/**
	 * A nine-slice panel inset from every screen edge by the size of frame 103.
	 */
	private static void drawBackground(Graphics g) {
		int padding = SpriteStore.getWidth(103);
		SpriteStore.drawNineSlice(g, padding, SpriteStore.getHeight(103), SpriteStore.screenWidth - (padding << 1), SpriteStore.screenHeight - (padding << 1), 103);
	}

	/**
	 * Starts a 500 shake with offsets of up to ±3 units; updateCamera applies it and counts it
	 * down by 60 per frame.
	 */
	public static void shake(int duration, int amount) {
		shakeTimer = 500;
		shakeRange = 3;
	}

	/**
	 * Called once per frame. It undoes last frame's shake, eases toward the target, clamps, then
	 * applies a new shake offset.
	 */
	private static void updateCamera() {
		cameraX -= cameraVelX;
		cameraY -= cameraVelY;

		if (cameraTarget != null) {
			updateCameraTarget();
			if (cameraSnapped) {
				cameraX = targetX;
				cameraY = targetY;
			} else {
				int dx = targetX - cameraX;
				int dy = targetY - cameraY;
				// Each frame closes 5% of the remaining gap. For example, a gap of 400 gives a
				// step of 20. Once a step would be one fixed unit or less, the camera snaps to the
				// target, which stops the easing from stalling on tiny steps.
				int stepX = dx * 5 / 100;
				int stepY = dy * 5 / 100;

				if (Math.abs(stepX) <= MathUtil.toFixed(1)) {
					cameraX = targetX;
				} else {
					cameraX += stepX;
				}

				if (Math.abs(stepY) <= MathUtil.toFixed(1)) {
					cameraY = targetY;
				} else {
					cameraY += stepY;
				}

				// Event 5 is posted only once, when the camera first reaches the target, because
				// afterwards the snapped branch is taken.
				if (cameraX == targetX && cameraY == targetY) {
					cameraSnapped = true;
					EventBus.post(5, null);
				}
			}
		}

		cameraX = MathUtil.clamp(cameraX, cameraMinX, cameraMaxX);
		cameraY = MathUtil.clamp(cameraY, cameraMinY, cameraMaxY);
		cameraY = MathUtil.toFixed((world.mapHeight * 24) - (SpriteStore.screenHeight / 2));
		cameraVelX = 0;
		cameraVelY = 0;
		if (shakeTimer != 0) {
			if ((shakeTimer -= 60) < 0) {
				shakeTimer = 0;
			}
			// The offset is also kept in the velocity fields, so the next updateCamera subtracts
			// it before easing.
			cameraVelX = MathUtil.toFixed(MathUtil.random(-shakeRange, shakeRange));
			cameraVelY = MathUtil.toFixed(MathUtil.random(-shakeRange, shakeRange));
			cameraX += cameraVelX;
			cameraY += cameraVelY;
		}

	}

	/**
	 * Switching target restarts the easing; forceSnap jumps to the new target at once, and no
	 * arrival event is posted.
	 */
	public static void setCameraTarget(Sprite target, boolean forceSnap) {
		cameraTarget = target;
		cameraSnapped = false;
		if (forceSnap) {
			updateCameraTarget();
			cameraX = targetX;
			cameraY = targetY;
			cameraSnapped = true;
		}
	}

	public static int getCameraX() {
		return cameraX - MathUtil.toFixed(SpriteStore.screenWidth >> 1);
	}

	public static int getCameraY() {
		return cameraY - MathUtil.toFixed(SpriteStore.screenHeight >> 1);
	}

	private static void updateCameraTarget() {
		if (cameraTarget != null) {
			targetX = MathUtil.clamp(cameraTarget.getPosX(), cameraMinX, cameraMaxX);
			targetY = MathUtil.clamp(cameraTarget.getPosY(), cameraMinY, cameraMaxY);
		} else {
			targetX = cameraX;
			targetY = cameraY;
		}
	}

	/**
	 * Layout: a short that is skipped, an entry count, then entries each preceded by a short
	 * length. Only the entry at index is parsed and the others are skipped. The MapLevel
	 * constructor must consume exactly its entry's bytes, or the next length would be read from
	 * the wrong place. If index is out of range, world is left unchanged.
	 */
	private static void readWorld(DataInputStream dis, int index) throws IOException {
		dis.readShort();
		short entryCount = dis.readShort();
		for (int i = 0; i < entryCount; i++) {
			short entryLen = dis.readShort();
			if (i == index) {
				world = new MapLevel(dis, index);
			} else {
				dis.skipBytes(entryLen);
			}
		}
	}

	/**
	 * Per-frame input handling. Scenes 18, 19, 21 and 22 jump to AudioControl state 4 when check
	 * 16 passes, and otherwise drive the open menu.
	 */
	public static void handleKeys() {
		switch (GameMidlet.scene) {
		case 17:
			if ((countdownTicks -= 60) > 0) {
				return;
			}
			MathUtil.onTimeout();
			// Once the lockout ends, AudioControl state 9 is pushed if the player has credits
			// left, and state 10 otherwise.
			if (player.credits > 0) {
				AudioControl.clearScreens();
				AudioControl.pushState(9);
				AudioControl.setPending();
			} else {
				AudioControl.clearScreens();
				AudioControl.pushState(10);
				AudioControl.setPending();
			}
			break;
		case 18:
		case 19:
			if (Achievements.isUnlocked(16)) {
				AudioControl.clearScreens();
				AudioControl.pushState(4);
				AudioControl.setPending();
				return;
			}
			if ((countdownTicks -= 60) <= 0) {
				// Check 17 or 15 cuts short a flashing fade that is still running.
				if (world != null && world.flashing && (Achievements.isUnlocked(17) || Achievements.isUnlocked(15)) && world.fadeTimer > 0) {
					world.fadeTimer = 0;
				}

				if (menuOpen) {
					if (Achievements.isUnlocked(17)) {
						closeMenu();
						return;
					}
					navigateMenu();
					return;
				}
			}
			break;
		case 20:
		default:
			return;
		case 21:
			if (Achievements.isUnlocked(16)) {
				AudioControl.clearScreens();
				AudioControl.pushState(4);
				AudioControl.setPending();
				return;
			} else {
				if (menuOpen) {
					navigateMenu();
					return;
				}

				if (player.handleInput()) {
					return;
				}
			}
			break;
		case 22:
			if (Achievements.isUnlocked(16)) {
				AudioControl.clearScreens();
				AudioControl.pushState(4);
				AudioControl.setPending();
				return;
			} else {
				if ((countdownTicks -= 60) > 0) {
					return;
				}

				if (menuOpen) {
					if (Achievements.isUnlocked(17)) {
						closeMenu();
					} else {
						navigateMenu();
					}
				}
			}
			return;
		}
	}

	/**
	 * Places the menu box 15 px in from each side and below the top border, leaving room at the
	 * bottom for one line of text. The list and its scroll state are reset.
	 */
	public static void openMenu() {
		int borderH = SpriteStore.getHeight(103);
		menuOpen = true;
		menuBox = new Rect(15, borderH / 2 + 12, SpriteStore.screenWidth - 30, SpriteStore.screenHeight - borderH - 24 - LocalizedText.getLineHeight(1));
		menuList = new Layout(menuBox.width, menuBox.height, 0, 90);
		menuScrollSpeed = 0;
		menuScroll = 0;
	}

	/**
	 * Caps field 3 of the first row at field 9, then shrinks the box to its content and centres
	 * it. For example, a list of 120 in a box of 200 gives height 120 and y += 40.
	 */
	public static void updateMenu() {
		int[] firstRow = (int[]) menuList.rows[0];
		if (firstRow[3] > firstRow[9]) {
			firstRow[3] = firstRow[9];
		}

		int listHeight = menuList.getHeight();
		int boxHeight;
		if (listHeight < (boxHeight = menuBox.height)) {
			menuBox.height = listHeight;
			menuBox.y += boxHeight - listHeight >> 1;
		}
	}

	public static void showMessage(int messageId) {
		openMenu();
		menuList.add(LocalizedText.getString(messageId), Layout.style(0));
	}

	/**
	 * Does nothing if no menu has been opened yet.
	 */
	public static void pushMenuItem(Object text, int style) {
		if (menuList != null) {
			menuList.add(text, Layout.style(style));
		}
	}

	/**
	 * Closing clears the results flag on the world, so world must not be null here.
	 */
	private static void closeMenu() {
		menuOpen = false;
		world.showingResults = false;
		EventBus.post(7, null);
		Achievements.resetSlots();
		Achievements.clearStates();
	}

	private static void drawMenuBox(Graphics g, int centerX, int centerY) {
		g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		menuList.paint(g, centerX, centerY, 17);
		if (!GameMidlet.paused) {
			SpriteStore.drawFrameMasked(g, SpriteStore.getWidth(90) >> 1, SpriteStore.screenHeight, 90, 2);
		}
	}

	/**
	 * The panel grows with the list but is capped so it stays inside the screen's borders.
	 */
	private static void drawHud(Graphics g) {
		int pad = SpriteStore.getWidth(103) << 1;
		int borderH = SpriteStore.getHeight(103) << 1;
		int h;
		if ((h = menuList.getHeight() - SpriteStore.getHeight(103) + 12) > SpriteStore.screenHeight - (borderH * 3 / 2) - SpriteStore.getHeight(103)) {
			h = SpriteStore.screenHeight - (borderH * 3 / 2);
		}

		SpriteStore.drawNineSlice(g, pad / 2, borderH * 3 / 4, SpriteStore.screenWidth - pad, h, 103);
		drawMenuBox(g, SpriteStore.screenWidth >> 1, (borderH / 4) + 24);
	}

	/**
	 * Scroll accelerates while held. For example, holding check 12 for three frames gives speeds
	 * 1, 2 and 3 and moves the list down by 6, within 0..getMaxScroll.
	 */
	public static void navigateMenu() {
		if (Achievements.isUnlocked(22) || Achievements.isUnlocked(17)) {
			closeMenu();
		}

		boolean anyDirPressed = false;
		if (Achievements.isUnlocked(12)) {
			menuScrollSpeed++;
			anyDirPressed = true;
		}

		if (Achievements.isUnlocked(11)) {
			menuScrollSpeed--;
			anyDirPressed = true;
		}

		if (anyDirPressed == false) {
			if (menuScrollSpeed > 0) {
				menuScrollSpeed--;
			} else if (menuScrollSpeed < 0) {
				menuScrollSpeed++;
			}
		} else {
			menuScrollSpeed = MathUtil.clamp(menuScrollSpeed, -10, 10);
		}

		if (menuScrollSpeed != 0) {
			menuScroll = MathUtil.clamp(menuScroll + menuScrollSpeed, 0, menuList.getMaxScroll());
			menuList.scrollTo(0, menuScroll);
		}
	}

	/**
	 * Id -1 means no message and leaves any current dialog in place.
	 */
	static void showDialogById(int messageId, int mode, int durationTicks) {
		if (messageId != -1) {
			String text = LocalizedText.getString(messageId);
			showDialog(text, mode, durationTicks);
		}
	}

	/**
	 * Replaces any current dialog. The duration loses 60 per paint; 0 or a negative value keeps
	 * the dialog until hideDialog is called.
	 */
	static void showDialog(String text, int mode, int durationTicks) {
		dialogMode = mode;
		dialogTimer = durationTicks;
		dialogColor = SpriteStore.getIndexValue(dialogMode == 0 ? 16 : 17);
		dialogAnim = 0;
		dialogBox = new TextLabel(text, SpriteStore.screenWidth - 22, -1, 3, 164, 164);
	}

	static void hideDialog() {
		dialogBox = null;
	}

	static void setDialogColor(int color, int color2) {
		dialogColor = color;
	}

	static void setDialogAnim(byte anim) {
		dialogAnim = anim;
	}

	/**
	 * Mode 0 centres the box on the screen's upper quarter; other modes centre it. For example,
	 * with a 320-high screen and a 40-high box: 80 - 20 = 60, or (320 - 40)/2 = 140. The top never
	 * goes above 11.
	 */
	private static void drawDialog(Graphics g) {
		if (dialogBox != null) {
			int boxH = dialogBox.height;
			int ctrY;
			if (dialogMode != 0) {
				ctrY = SpriteStore.screenHeight - boxH >> 1;
			} else {
				ctrY = (SpriteStore.screenHeight >> 2) - (boxH >> 1);
			}

			if (ctrY < 11) {
				ctrY = 11;
			}

			switch (dialogAnim) {
			case 1:
				if ((System.currentTimeMillis() / 100L & 1L) == 0L) {
					return;
				}
				break;
			default:
				break;
			}

			dialogBox.paint(g, 11, ctrY, dialogColor, dialogColor,false);
			// The timer runs only while the dialog is actually drawn; flash frames that skip
			// drawing do not count.
			if (dialogTimer > 0) {
				dialogTimer -= 60;
				if (dialogTimer > 0) {
					return;
				}
				dialogBox = null;
			}
		}
	}

	/**
	 * Blocking loader that reports progress through Throttle.setProgress. State 0 loads boot
	 * assets; state 1 loads a level. Any exception is printed and stops the load.
	 */
	public static void startState(int state) {
		try {
			GameMidlet.pauseRequested = false;
			menuCursorX = 0;
			switch (state) {
				case 0: {
					GameMidlet.startTime = System.currentTimeMillis();
					LocalizedText.markLoaded(0, true);
					LocalizedText.init();
					Throttle.setProgress(5);
					Throttle.setProgress(10);
					GameMidlet.initSounds();
					SpriteStore.loadFrameData();
					SpriteStore.clearAllStates();
					SpriteStore.setStateForGroup(7, 1);
					SpriteStore.setStateForGroup(9, 1);
					SpriteStore.setStateForGroup(10, 1);
					SpriteStore.setStateForGroup(6, 1);
					Throttle.setProgress(45);
					SpriteStore.loadImages(75);
					Throttle.setProgress(100);

					try {
						Thread.sleep(500L);
					} catch (Exception ignored) {
					}

					// keep the splash visible for at least three seconds
					long timeLeft;
					// Sleeps for whatever remains of three seconds since startTime; if that time
					// has already passed, the splash timer is zeroed.
					if ((timeLeft = GameMidlet.startTime + 3000L - System.currentTimeMillis()) > 0L) {
						try {
							Thread.sleep(timeLeft);
						} catch (Exception ignored) {
						}
					} else {
						GameMidlet.splashTimer = 0;
					}
					break;
				}
				case 1: {
					SpriteStore.setStateForGroup(5, 1);
					SpriteStore.setStateForGroup(1, 0);
					SpriteStore.setStateForGroup(2, 0);
					SpriteStore.setStateForGroup(6, 0);
					SpriteStore.setStateForGroup(8, 0);
					SpriteStore.setStateForGroup(2, 0);
					SpriteStore.setStateForGroup(4, 0);
					// Fresh lists for the new level; replacing pendingEntities drops anything
					// queued before loading.
					entities = new Vector(100, 20);
					pendingEntities = new Vector(50, 5);
					healthEntities = new Vector(20, 20);
					enemyEntities = new Vector(20, 20);
					itemEntities = new Vector(60, 20);
					npcEntities = new Vector(2, 1);
					dialogBox = null;
					menuOpen = false;
					int worldId = GameMidlet.level;
					if (player != null && mode != 2) {
						worldId = player.level;
					}
					DataInputStream templateStream = null;

					try {
						// Unit, MapUnit and Effect templates are read in that order from one
						// stream, so this order must match the file.
						templateStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("do"));
						Unit.loadTemplates(templateStream);
						MapUnit.loadTemplates(templateStream);
						Effect.loadTemplates(templateStream);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							templateStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					DataInputStream dataStream = null;

					try {
						dataStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("dd"));
						Anim.loadAnimations(dataStream);
						dataStream.close();
						dataStream = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("dm"));
						readWorld(dataStream, worldId);
						Throttle.setProgress(20);
						Throttle.setProgress(25);
						Throttle.setProgress(35);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try {
							dataStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					Throttle.setProgress(35);
					player = LevelScreen.prepare(player);
					SpriteStore.setStateForGroup(6, 1);
					SpriteStore.releaseUnusedFrames();
					SpriteStore.loadImages(70);
					// The camera starts at the map centre. Its Y range keeps half a screen of map
					// above and below the centre.
					cameraX = MathUtil.tileToFixed(world.mapWidth) >> 1;
					cameraY = MathUtil.tileToFixed(world.mapHeight) >> 1;
					cameraTarget = null;
					shakeTimer = 0;
					shakeRange = 0;
					cameraVelX = 0;
					cameraVelY = 0;
					int mapWidth = MathUtil.tileToFixed(world.mapWidth);
					int mapHeight = MathUtil.tileToFixed(world.mapHeight);
					cameraMinX = mapWidth >> 1;
					cameraMaxX = mapWidth >> 1;
					cameraMinY = MathUtil.toFixed( SpriteStore.screenHeight >> 1);
					cameraMaxY = mapHeight - MathUtil.toFixed(SpriteStore.screenHeight >> 1);
					world.renderMap();
					player.onCreated();
					MathUtil.setPhase(2);
					Throttle.setProgress(85);
					ScoreHud.reset();
					Achievements.resetSlots();
					Achievements.clearStates();
					Throttle.setProgress(100);

					try {
						Thread.sleep(500L);
					} catch (Exception ignored) {
					}

					GameMidlet.releaseAllSounds();
					return;
				}
				default:
					return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns true when this class handles the finished sound; the end of sound 8 starts the
	 * level's music.
	 */
	public static boolean onSoundEnd(int soundId) {
		switch (soundId) {
		case 8:
			GameMidlet.playSound(world.musicId);
			return true;
		case 9:
		case 10:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Draws text 88 centred horizontally, 9 px below baseline, sharing menuCursorX's scroll offset
	 * with the pause title.
	 */
	private static void drawTitle(Graphics g, int font, int baseline) {
		g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		g.setFont(LocalizedText.fonts[font]);
		int color = SpriteStore.getIndexValue(20);
		int width = SpriteStore.screenWidth - 30;
		int h = LocalizedText.getLineHeight(1);
		int cx = SpriteStore.screenWidth - width >> 1;
		int cy = baseline + 9;
		TextLabel label = new TextLabel(LocalizedText.getString(88), width, h, 1, 28, 28);
		label.scrollOffset = menuCursorX;
		label.paint(g, cx, cy, color, color, false);
		menuCursorX = label.scrollOffset;
	}
}
