/**
 * Keeps every game object (hero, partner, boxes, guards, triggers, save points, effects) in five
 * doubly-linked layer lists sorted by computeSortKey, and runs both their per-update behaviour and
 * their drawing. updateAll dispatches on type: the hero walks a 12-pixel tile grid read from
 * collision layer 3, the partner replays the hero's recent positions, boxes mark their tiles, and
 * triggers open Overlay dialogs, start StageScreen levels or start paths with the pathfinder.
 * updateLayers then draws layers 0 to 2 in list order. Positions are 8.8 fixed-point world
 * coordinates, and screen coordinates are relative to Game.cameraOriginX/Y. initPathing must run
 * before the hero's first update, because the hero reads pathfinder on every update in modes 0 to
 * 2.
 */
final class Actor {
	/**
	 * -1 while the actor is in no layer list; unlink relies on it to find the list head when prev
	 * is null.
	 */
	int layerIndex = -1;
	int type;
	int instanceId;
	/**
	 * Next actor in the same layer list; the list runs in ascending sort key order.
	 */
	Actor next;
	private Actor prev;
	/**
	 * Highest part of the sort key: 0 for most scenery and triggers, 100 for a type 53 whose
	 * params[5] is 6, and 50 otherwise.
	 */
	private int priority;
	/**
	 * Position before the last move, in fixed point; boxes use it to find the tile they left.
	 */
	int lastX;
	int lastY;
	/**
	 * Movement per update in 8.8 fixed point, so 1536 is 6 pixels.
	 */
	int velocityX;
	int velocityY;
	/**
	 * Counts updates for the type 53 animation-36 pause cycles in updateAi.
	 */
	int stepTimer;
	/**
	 * World position in 8.8 fixed point; worldX >> 8 gives pixels and dividing that by 12 gives
	 * the tile column.
	 */
	int worldX;
	int worldY;
	/**
	 * Pixel position relative to the camera origin, refreshed by updateScreenPosition when the
	 * actor is drawn.
	 */
	private int screenX;
	int screenY;
	/**
	 * Sort key cached at insert time; resortLayer compares it with a fresh key to find actors that
	 * moved.
	 */
	private int sortKey;
	/**0x01==hidden
	 * 0x02==waiting
	 * 0x04==done/countdown
	 * 0x400==remove_after_anim
	 * 0x2000==path_active
	 */
	int flags;
	/**
	 * Per-actor data: [1] instance id, [2]/[3] start position in pixels, [4] initial flags, [5]
	 * animation; the meaning of the higher slots depends on type.
	 */
	int[] params;
	Sprite sprite;
	/**
	 * Two-way link between an actor and a helper: a guard's type 301 border marker, a trigger's
	 * type 300 effect, or an effect's owner.
	 */
	private Actor linkedEntity;
	/**
	 * For triggers, the actor whose animation gates the dialog; for a linked type 53, the trigger
	 * that drives it.
	 */
	private Actor target;
	int boundMin;
	private int boundMax;
	private static int idleCounter = 0;

	/**
	 * Compared with a type 106 trigger's mode to pick its third text and to decide whether
	 * Overlay.source is set.
	 */
	public static int selectedIndex = -1;
	static int markerIndex;

	/**
	 * The type 53 actor the camera pans to when it is woken off screen.
	 */
	static Actor focusEntity;

	/**
	 * Counts updates since a save; the saved label is drawn while it is above zero, and the save
	 * point is removed when it reaches 10.
	 */
	private static int saveLabelTicks = 0;
	/**
	 * Set once a save is written; a save point that shows animation 38 without it is removed at
	 * once.
	 */
	static boolean savedThisSession = false;

	/**
	 * Last five hero positions and directions, newest at index 0; the partner takes index 2, so it
	 * trails two steps behind.
	 */
	static int[] historyX = new int[5];
	static int[] historyY = new int[5];
	static int[] historyDirection = new int[5];
	/**
	 * Hero direction code as used by setVelocity: 64 down, 128 right, 192 up, 256 left.
	 */
	static int direction;
	/**
	 * Direction the hero resumes after a mode 2 alignment slide ends.
	 */
	private static int pendingDirection;
	/**
	 * Fixed-point goal on one axis for the hero's mode 2 alignment slide and mode 3 forced walk.
	 */
	static int targetX;
	static int targetY;
	/**
	 * Hero screen position saved during the hero's update; isNear and type 105 measure distances
	 * from it.
	 */
	private static int heroScreenY = 0;
	private static int heroScreenX = 0;

	/**
	 * The partner's direction while following, taken from the history trail.
	 */
	static int partnerDirection;
	/**
	 * 1 on updates where the partner should step along the trail, otherwise 0.
	 */
	static int partnerFollows;
	static Actor partner;

	/**
	 * Copy of collision layer 3 taken by initPathing, one byte per tile in row-major order, handed
	 * to pathfinder.init.
	 */
	private static byte[] walkMap;

	/**
	 * Tile column and row, as [x, y], of the hero when a path is requested.
	 */
	private static int[] playerTile;
	/**
	 * Tile, as [x, y], where the hero should stand to use a trigger; findFreeTile sets it and
	 * findNextStep may move it.
	 */
	private static int[] freeTile;

	/**
	 * Pathfinder cost settings, filled by initPathing.
	 */
	private static int pathStartCost;
	private static int pathStraightCost;
	private static int pathDiagonalCost;
	private static int pathTurnCost;
	private static int pathDirections;
	
	/**
	 * Head of each of the five layer lists, or null when a layer is empty.
	 */
	static Actor[] layerHeads = new Actor[5];
	private static PathFinder pathfinder;
	// The step of the pathfinder's path the hero walks to next (-1: none).
	private static int pathIndex;
	/**
	 * Hero: 0 standing, 1 walking, 2 sliding to a tile centre before a turn, 3 forced walk. Type
	 * 105: 1 while its effect runs. Type 106: picks the dialog text.
	 */
	int mode;
	// Puzzle piece index (StageScreen), dialog portrait fade (Overlay; negative when no fade runs),
	// walk-home point of a type 91, and the chapter whose title the pause panel shows.
	int slot;
	/**
	 * Dialog portrait fade length; -1 when no fade-in runs.
	 */
	int fadeTime = -1;
	int homeX;
	int homeY;
	static int chapter;

	/**
	 * Runs the behaviour of every actor in layers 0 to 4 once. Actors that are unlinked or removed
	 * during their own turn do not break the walk, because the next actor is fetched first.
	 */
	static void updateAll() {
		for (int layer = 0; layer < 5; layer++) {
			Actor currentActor = layerHeads[layer];
			while (currentActor != null) {
				// Taken before the switch, since unlink clears next.
				Actor nextActor = currentActor.next;
				Actor actor = currentActor;
				switch (currentActor.type) {
					// Actors that create could not map to a type are dropped from their layer
					// here.
					case -1 :
						actor.unlink();
						break;
					case 53 : {
						Actor guard = currentActor;
						// Guard position in pixels, used for its hero-trigger rectangle.
						int baseX = guard.worldX >> 8;
						int baseY = guard.worldY >> 8;
						// Animations 9 and 11 get a border marker while off screen and can pull
						// the hero in while on screen.
						if (guard.sprite.getAnimation() == 9 || guard.sprite.getAnimation() == 11) {
							if (!guard.isOnScreen()) {
								// off screen: keep the linked marker on the screen border, pointing towards the actor
								if (guard.linkedEntity == null) {
									// The marker is created once and kept until the guard comes
									// back on screen or leaves animations 9 and 11.
									guard.linkedEntity = Game.createActor(301, 0, 0, 0);
								}
								// Flag 256 tells updateAi that this guard owns a marker it may
								// need to remove.
								guard.setFlag(256);
								int posX = guard.worldX >> 8;
								int posY = guard.worldY >> 8;
								// The view is 128 x 146 pixels with its origin at
								// cameraOriginX/cameraOriginY, so this is its centre.
								int centerX = Game.cameraOriginX + 64;
								int centerY = Game.cameraOriginY + 73;
								int heroX = Game.playerActor.worldX >> 8;
								int heroY = Game.playerActor.worldY >> 8;
								int distX = Game.absValue(posX - centerX);
								int distY = Game.absValue(posY - centerY);
								// Near-vertical or near-horizontal cases pin the marker to an edge
								// midpoint. Example: with the camera at (0, 0) and the guard at
								// (70, -30), distX is 6 and the guard is above, so the marker goes
								// to (64, 0) with animation 17.
								if (distX < 24 && posY < centerY) {
									Game.intersectX = centerX;
									Game.intersectY = Game.cameraOriginY;
									guard.linkedEntity.sprite.setAnimation(17, -1);
								} else if (distX < 12 && posY > centerY) {
									Game.intersectX = centerX;
									Game.intersectY = Game.cameraOriginY + 146;
									guard.linkedEntity.sprite.setAnimation(16, -1);
								} else if (posX < centerX && distY < 24) {
									Game.intersectX = Game.cameraOriginX;
									Game.intersectY = centerY;
									guard.linkedEntity.sprite.setAnimation(33, -1);
								} else if (posX > centerX && distY < 24) {
									Game.intersectX = Game.cameraOriginX + 128;
									Game.intersectY = centerY;
									guard.linkedEntity.sprite.setAnimation(34, -1);
								} else if (posX < centerX && posY < centerY) {
									// Diagonal case: the line from the guard to the hero is tried
									// against the top half-edge and, when that call does not
									// return 1, against the left half-edge; the marker then sits
									// at Game.intersectX/Y.
									if (Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX, Game.cameraOriginY, centerX, Game.cameraOriginY) != 1) {
										Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX, Game.cameraOriginY, Game.cameraOriginX, centerY);
									}
									guard.linkedEntity.sprite.setAnimation(35, -1);
								} else if (posX > centerX && posY < centerY) {
									if (Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX + 128, Game.cameraOriginY, centerX, Game.cameraOriginY) != 1) {
										Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX + 128, Game.cameraOriginY, Game.cameraOriginX + 128, centerY);
									}
									guard.linkedEntity.sprite.setAnimation(36, -1);
								} else if (posX < centerX && posY > centerY) {
									if (Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX, Game.cameraOriginY + 146, centerX, Game.cameraOriginY + 146) != 1) {
										Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX, Game.cameraOriginY + 146, Game.cameraOriginX, centerY);
									}
									guard.linkedEntity.sprite.setAnimation(37, -1);
								} else if (posX > centerX && posY > centerY) {
									if (Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX + 128, Game.cameraOriginY + 146, centerX, Game.cameraOriginY + 146) != 1) {
										Game.intersectSegments(posX, posY, heroX, heroY, Game.cameraOriginX + 128, Game.cameraOriginY + 146, Game.cameraOriginX + 128, centerY);
									}
									guard.linkedEntity.sprite.setAnimation(38, -1);
								}
								// Keeps the marker at least 33 pixels below the top edge when it
								// lies within 52 pixels of the left side or more than 144 pixels
								// right of the origin.
								if (Game.intersectX - Game.cameraOriginX < 52) {
									if (Game.intersectY < Game.cameraOriginY + 33) {
										Game.intersectY = Game.cameraOriginY + 33;
									}
								} else if (Game.intersectX - Game.cameraOriginX > 144 && Game.intersectY < Game.cameraOriginY + 33) {
									Game.intersectY = Game.cameraOriginY + 33;
								}
								// Converts the pixel result back to fixed point for the marker.
								guard.linkedEntity.worldX = Game.intersectX << 8;
								guard.linkedEntity.worldY = Game.intersectY << 8;
							} else {
								// Back on screen: the marker is removed and the link cleared, so
								// the next off-screen pass creates a fresh one.
								if (guard.linkedEntity != null) {
									Game.removeActor(guard.linkedEntity);
									guard.linkedEntity = null;
								}
								// Runs once per guard, since flag 4096 is set below;
								// params[13]/[14] offset the rectangle from the guard and
								// params[15]/[16] give its size.
								if (!guard.hasFlag(4096)
										&& isInsideRect(baseX + guard.params[13], baseY + guard.params[14], guard.params[15], guard.params[16])) {
									// walk the hero onto this actor's tile
									Actor hero = Game.playerActor;
									int guardX = guard.worldX;
									int guardY = guard.worldY;
									// Shift binds after the subtraction, so this is (guardX -
									// heroX) >> 8 in pixels.
									int offsetX = guardX - hero.worldX >> 8;
									int offsetY = guardY - hero.worldY >> 8;
									int pushDirection = 0;
									// The hero is pulled only when lined up within 12 pixels on
									// one axis. Example: offsetX 4 and offsetY -30 give 192, a
									// walk upward; when both offsets are under 12, or both are 12
									// or more, nothing happens.
									if (Game.absValue(offsetX) < 12) {
										if (Game.absValue(offsetY) < 12) {
											pushDirection = 0;
										} else if (offsetY < 0) {
											pushDirection = 192;
										} else {
											pushDirection = 64;
										}
									} else if (Game.absValue(offsetY) < 12) {
										if (offsetX < 0) {
											pushDirection = 256;
										} else {
											pushDirection = 128;
										}
									}
									if (pushDirection != 0) {
										hero.mode = 3;
										direction = pushDirection;
										targetX = guardX;
										targetY = guardY;
										// 1536 is 6 pixels per update; mode 3 walks until the
										// guard position is reached.
										hero.setVelocity(direction, 1536);
										// The cross axis is snapped to the centre of the guard's
										// tile row or column, so the walk stays on one line.
										if (hero.velocityX != 0) {
											hero.worldY = alignToTile(targetY, false);
										} else {
											hero.worldX = alignToTile(targetX, true);
										}
									}
									// Set even when no pull was chosen, so the rectangle is
									// checked only once.
									guard.setFlag(4096);
								}
							}
						}
						// updateAi runs only in view, except for an animation-34 guard with flag
						// 8192, which must run off screen to pull the camera.
						if (!isInView(guard.screenX, guard.screenY) && (guard.sprite.getAnimation() != 34 || !guard.hasFlag(8192))) {
							break;
						}
						guard.updateAi();
						break;
					}
					case 55 : {
						Actor hero = actor;
						// wantedDirection is the requested direction; moveUpOrDown is true
						// whenever any movement is requested, on either axis.
						int wantedDirection = 0;
						boolean moveUpOrDown = false;
						switch (hero.mode) {
							case 0 :
							case 1 :
							case 2 :
								// Current tile of the hero, from its pixel position divided by 12.
								int tileX = (hero.worldX >> 8) / 12;
								int tileY = (hero.worldY >> 8) / 12;
								// Each direction accepts one of two key codes, checked up, down,
								// left, right; the first held pair wins.
								if (Game.isKeyDown(8) || Game.isKeyDown(1)) {
									wantedDirection = 192;
									moveUpOrDown = true;
								} else if (Game.isKeyDown(14) || Game.isKeyDown(2)) {
									wantedDirection = 64;
									moveUpOrDown = true;
								} else if (Game.isKeyDown(10) || Game.isKeyDown(3)) {
									wantedDirection = 256;
									moveUpOrDown = true;
								} else if (Game.isKeyDown(12) || Game.isKeyDown(4)) {
									wantedDirection = 128;
									moveUpOrDown = true;
								}
								// Without a key the hero walks the path a type 105 or 106 trigger
								// started, as if the direction of its next step were held.
								if (moveUpOrDown)
									pathIndex = -1;
								else if (pathfinder.getStep(pathIndex) == tileY * Sprite.layerWidth(3) + tileX)
									pathIndex++;
								// A step is a tile index, row * layer width + column. Example:
								// with width 20, step 47 is column 7, row 2.
								int step = pathfinder.getStep(pathIndex);
								if (step >= 0) {
									int stepX = step % Sprite.layerWidth(3);
									int stepY = step / Sprite.layerWidth(3);
									// The vertical offset is chosen first; a horizontal direction
									// is used only when the step is on the same row.
									wantedDirection = stepY < tileY ? 192 : stepY > tileY ? 64 : stepX < tileX ? 256 : 128;
									moveUpOrDown = true;
								}
								if (moveUpOrDown) {
									// While a mode 2 slide runs, no new plan is made; the slide
									// finishes first.
									if (hero.mode != 2) {
										if (wantedDirection != 128) {
											if (wantedDirection != 256) {
												if (wantedDirection != 192) {
													// Wanted direction down, with the tile below free.
													if (isTileFree(tileX, tileY + 1)) {
														// isTurnAllowed is true only for a right-angle turn.
														// Walking on the same axis goes straight into mode
														// 1; a right-angle turn first slides to the tile's
														// column centre.
														if (!isTurnAllowed(direction, 64)) {
															hero.mode = 1;
															direction = 64;
														} else {
															// After the slide ends, pendingDirection (down)
															// becomes the direction again.
															hero.mode = 2;
															targetX = tileX * 12 + 6 << 8;
															if (hero.worldX < targetX)
																direction = 128;
															else
																direction = 256;
														}
													} else {
														// Tile below is blocked.
														int nextValue = Sprite.tileAt(3, tileX, tileY + 1);
														// The hero stops at the tile centre instead of
														// sliding around when it already moves vertically or
														// the blocker is a box tile, value 100.
														if (!isTurnAllowed(direction, 64) || nextValue == 100) {
															if (hero.worldY >> 8 >= tileY * 12 + 6) {
																hero.worldY = tileY * 12 + 6 << 8;
																hero.mode = 0;
																direction = 64;
															}
														} else {
															// On a right-angle turn the hero looks for a free
															// tile in the row below at column offsets -1, -2,
															// +1, +2, in that order, and slides sideways to the
															// first one found.
															if (isTileFree(tileX - 1, tileY + 1)) {
																hero.mode = 2;
																targetX = (tileX - 1) * 12 + 6 << 8;
																if (hero.worldX < targetX)
																	direction = 128;
																else
																	direction = 256;
															} else if (isTileFree(tileX - 2, tileY + 1)) {
																hero.mode = 2;
																targetX = (tileX - 2) * 12 + 6 << 8;
																if (hero.worldX < targetX)
																	direction = 128;
																else
																	direction = 256;
															} else if (isTileFree(tileX + 1, tileY + 1)) {
																hero.mode = 2;
																targetX = (tileX + 1) * 12 + 6 << 8;
																if (hero.worldX < targetX)
																	direction = 128;
																else
																	direction = 256;
															} else if (isTileFree(tileX + 2, tileY + 1)) {
																hero.mode = 2;
																targetX = (tileX + 2) * 12 + 6 << 8;
																if (hero.worldX < targetX)
																	direction = 128;
																else
																	direction = 256;
															} else {
																// No opening found: stand and face down.
																hero.mode = 0;
																direction = 64;
															}
														}
													}
												} else if (isTileFree(tileX, tileY - 1)) {
													// Up mirrors the down case, with row tileY - 1.
													if (!isTurnAllowed(direction, 192)) {
														hero.mode = 1;
														direction = 192;
													} else {
														hero.mode = 2;
														targetX = tileX * 12 + 6 << 8;
														if (hero.worldX < targetX)
															direction = 128;
														else
															direction = 256;
													}
												} else {
													// Up is blocked; same stop-or-slide rules as for
													// down.
													int nextValueX = Sprite.tileAt(3, tileX, tileY - 1);
													if (!isTurnAllowed(direction, 192) || nextValueX == 100) {
														if (hero.worldY >> 8 <= tileY * 12 + 6) {
															hero.worldY = tileY * 12 + 6 << 8;
															hero.mode = 0;
															direction = 192;
														}
													} else {
														if (isTileFree(tileX - 1, tileY - 1)) {
															hero.mode = 2;
															targetX = (tileX - 1) * 12 + 6 << 8;
															if (hero.worldX < targetX)
																direction = 128;
															else
																direction = 256;
														} else if (isTileFree(tileX - 2, tileY - 1))  {
															hero.mode = 2;
															targetX = (tileX - 2) * 12 + 6 << 8;
															if (hero.worldX < targetX)
																direction = 128;
															else
																direction = 256;
														} else if (isTileFree(tileX + 1, tileY - 1)) {
															hero.mode = 2;
															targetX = (tileX + 1) * 12 + 6 << 8;
															if (hero.worldX < targetX)
																direction = 128;
															else
																direction = 256;
														} else if (isTileFree(tileX + 2, tileY - 1)) {
															hero.mode = 2;
															targetX = (tileX + 2) * 12 + 6 << 8;
															if (hero.worldX < targetX)
																direction = 128;
															else
																direction = 256;
														} else {
															hero.mode = 0;
															direction = 192;
														}
													}
												}
											} else if (isTileFree(tileX - 1, tileY)) {
												// Left, with the tile to the left free.
												if (!isTurnAllowed(direction, 256)) {
													hero.mode = 1;
													direction = 256;
												} else {
													hero.mode = 2;
													targetY = tileY * 12 + 6 << 8;
													if (hero.worldY < targetY)
														direction = 64;
													else
														direction = 192;
												}
											} else {
												// Left is blocked. Unless the blocker is a box, the
												// hero tries rows 1 and 2 above and below, each
												// above before below, for one whose left tile is
												// free and whose own tile is not a box; it then
												// snaps to its column centre and slides there.
												boolean stepDone = false;
												int nextValueX = Sprite.tileAt(3, tileX - 1, tileY);
												if (nextValueX != 100) {
													for (int i = 1; i < 3; i++) {
														if (isTileFree(tileX - 1, tileY - i)
																&& Sprite.tileAt(3, tileX, tileY - i) != 100) {
															stepDone = true;
															hero.mode = 2;
															hero.worldX = tileX * 12 + 6 << 8;
															targetY = (tileY - i) * 12 + 6 << 8;
															if (hero.worldY < targetY)
																direction = 64;
															else
																direction = 192;
															break;
														}
														if (isTileFree(tileX - 1, tileY + i)
																&& Sprite.tileAt(3, tileX, tileY + i) != 100) {
															stepDone = true;
															hero.mode = 2;
															hero.worldX = tileX * 12 + 6 << 8;
															targetY = (tileY + i) * 12 + 6 << 8;
															if (hero.worldY < targetY)
																direction = 64;
															else
																direction = 192;
															break;
														}
													}
												}
												// No opening: a right-angle turn only changes
												// facing, and a hero already walking stops once it
												// reaches the tile centre.
												if (!stepDone) {
													if (isTurnAllowed(direction, 256)) {
														hero.mode = 0;
														direction = 256;
													}
													if (hero.worldX >> 8 <= tileX * 12 + 6) {
														hero.worldX = tileX * 12 + 6 << 8;
														hero.mode = 0;
														direction = 256;
													}
												}
											}
										} else if (isTileFree(tileX + 1, tileY)) {
											// Right mirrors left, with column tileX + 1.
											if (!isTurnAllowed(direction, 128)) {
												hero.mode = 1;
												direction = 128;
											} else {
												hero.mode = 2;
												targetY = tileY * 12 + 6 << 8;
												if (hero.worldY < targetY)
													direction = 64;
												else
													direction = 192;
											}
										} else {
											boolean stepDone = false;
											int nextValueX = Sprite.tileAt(3, tileX + 1, tileY);
											if (nextValueX != 100) {
												for (int i = 1; i < 3; i++) {
													if (isTileFree(tileX + 1, tileY - i)
															&& Sprite.tileAt(3, tileX, tileY - i) != 100) {
														stepDone = true;
														hero.mode = 2;
														hero.worldX = tileX * 12 + 6 << 8;
														targetY = (tileY - i) * 12 + 6 << 8;
														if (hero.worldY < targetY)
															direction = 64;
														else
															direction = 192;
														break;
													}
													if (isTileFree(tileX + 1, tileY + i)
															&& Sprite.tileAt(3, tileX, tileY + i) != 100) {
														stepDone = true;
														hero.mode = 2;
														hero.worldX = tileX * 12 + 6 << 8;
														targetY = (tileY + i) * 12 + 6 << 8;
														if (hero.worldY < targetY)
															direction = 64;
														else
															direction = 192;
														break;
													}
												}
											}
											if (!stepDone) {
												if (isTurnAllowed(direction, 128)) {
													hero.mode = 0;
													direction = 128;
												}
												if (hero.worldX >> 8 >= tileX * 12 + 6) {
													hero.worldX = tileX * 12 + 6 << 8;
													hero.mode = 0;
													direction = 128;
												}
											}
										}
									}
								} else
									hero.mode = 0;
								// Mode 2 slide: the hero moves on the slide axis until targetX or
								// targetY is reached or passed, then turns into pendingDirection
								// in mode 1.
								if (hero.mode == 2) {
									pendingDirection = wantedDirection;
									hero.setVelocity(direction, 1536);
									boolean movementComplete = false;
									// The check uses the position before this update's move; the
									// move itself happens after the switch.
									if (hero.velocityX < 0 && hero.worldX <= targetX) {
										hero.worldX = targetX;
										movementComplete = true;
									} else if (hero.velocityX > 0 && hero.worldX >= targetX) {
										hero.worldX = targetX;
										movementComplete = true;
									} else if (hero.velocityY < 0 && hero.worldY <= targetY) {
										hero.worldY = targetY;
										movementComplete = true;
									} else if (hero.velocityY > 0 && hero.worldY >= targetY) {
										hero.worldY = targetY;
										movementComplete = true;
									}
									if (movementComplete) {
										direction = pendingDirection;
										hero.mode = 1;
										hero.setVelocity(direction, 1536);
									}
								}
								else if (hero.mode == 1)
									hero.setVelocity(direction, 1536);
								else
									hero.setVelocity(direction, 0);
								break;
							// Mode 3 is the forced walk started by a guard; it ends standing once
							// the target is reached.
							case 3 :
								moveUpOrDown = false;
								if (hero.velocityX < 0 && hero.worldX <= targetX) {
									hero.worldX = targetX;
									moveUpOrDown = true;
								} else if (hero.velocityX > 0 && hero.worldX >= targetX) {
									hero.worldX = targetX;
									moveUpOrDown = true;
								} else if (hero.velocityY < 0 && hero.worldY <= targetY) {
									hero.worldY = targetY;
									moveUpOrDown = true;
								} else if (hero.velocityY > 0 && hero.worldY >= targetY) {
									hero.worldY = targetY;
									moveUpOrDown = true;
								}
								if (moveUpOrDown) {
									hero.mode = 0;
									hero.setVelocity(direction, 0);
								}
						}
						// heroScreenX/Y are read by triggers; those later in the layer lists see
						// this update's value, those earlier see the previous one.
						heroScreenX = hero.screenX;
						heroScreenY = hero.screenY;
						// Zero velocity always leaves the hero standing, whatever the mode.
						if (hero.velocityX == 0 && hero.velocityY == 0) {
							hero.mode = 0;
						}
						// The next position is tested before moving; out-of-map tiles count as
						// blocked.
						if (hero.mode != 0) {
							int nextWorldX = hero.worldX + hero.velocityX;
							int nextWorldY = hero.worldY + hero.velocityY;
							int nextTileX = (nextWorldX >> 8) / 12;
							int nextTileY = (nextWorldY >> 8) / 12;
							if (!isTileFree(nextTileX, nextTileY)) {
								hero.velocityX = 0;
								hero.velocityY = 0;
								hero.mode = 0;
								hero.setVelocity(direction, 0);
								pendingDirection = 0;
								// Effect 4 plays each time the hero walks into a blocked tile.
								Game.playEffect(4);
							} else {
								// The move is applied, and the cross axis is re-snapped to the
								// tile centre so the hero keeps to a line.
								hero.lastX = hero.worldX;
								hero.lastY = hero.worldY;
								hero.worldX += hero.velocityX;
								hero.worldY += hero.velocityY;
								if (hero.velocityX != 0)
									hero.worldY = alignToTile(hero.worldY, false);
								else
									hero.worldX = alignToTile(hero.worldX, false);
								// Shifts the trail by one; the oldest entry, index 4, drops off.
								for (int i = 4; i > 0; i--) {
									historyX[i] = historyX[i - 1];
									historyY[i] = historyY[i - 1];
									historyDirection[i] = historyDirection[i - 1];
								}
								historyX[0] = hero.worldX;
								historyY[0] = hero.worldY;
								historyDirection[0] = direction;
								// The partner follows only when the hero moved away and is over
								// one tile away (12 squared is 144). Example: hero from (100,50)
								// to (106,50) with the partner at (90,50): 100 rises to 256, which
								// is over 144, so it follows.
								if (distanceSquared(hero.lastX, hero.lastY, partner.worldX, partner.worldY) < distanceSquared(hero.worldX, hero.worldY, partner.worldX, partner.worldY) && distanceSquared(hero.worldX, hero.worldY, partner.worldX, partner.worldY) > 144)
									partnerFollows = 1;
								else
									partnerFollows = 0;
							}
						} else
							partnerFollows = 0;
						Actor linkedActor = partner;
						// A partner with flag 4096 neither follows nor turns.
						if (!linkedActor.hasFlag(4096)) {
							if (partnerFollows == 1) {
								// The partner jumps to the trail entry two moves old and walks in
								// that step's direction.
								linkedActor.worldX = historyX[2];
								linkedActor.worldY = historyY[2];
								partnerDirection = historyDirection[2];
								linkedActor.setVelocity(partnerDirection, 1536);
							} else
								linkedActor.setVelocity(partnerDirection, 0);
						}
						break;
					}
					case 57 :
					case 58 :
					case 59 :
					case 60 :
					case 61 :
					case 62 :
					case 63 :
					case 64 :
					case 81 :
						// Boxes write their occupancy into collision layer 3 so the hero treats
						// them as box tiles, value 100.
						if (isInView(currentActor.screenX, currentActor.screenY)) {
							Actor box = currentActor;
							int boxTileX = (box.worldX >> 8) / 12;
							int boxTileY = (box.worldY >> 8) / 12;
							int lastBoxTileX = (box.lastX >> 8) / 12;
							int lastBoxTileY = (box.lastY >> 8) / 12;
							// Only boxes inside the layer's tile bounds touch the map.
							if (boxTileY >= 0 && boxTileY < Sprite.layerHeight(3) && boxTileX >= 0 && boxTileX < Sprite.layerWidth(3)) {
								int nextValueX = Sprite.tileAt(3, boxTileX, boxTileY);
								// Only tiles of value 0 or 1 are overwritten, so other map values
								// stay.
								if (nextValueX == 0 || nextValueX == 1) {
									Sprite.setTile(3, box.worldX >> 8, box.worldY >> 8, 100, -1);
								}
								// After a tile change the old tile is cleared, but only if it
								// still holds 100.
								if (boxTileX != lastBoxTileX || boxTileY != lastBoxTileY) {
									nextValueX = Sprite.tileAt(3, lastBoxTileX, lastBoxTileY);
									if (nextValueX == 100)
										Sprite.setTile(3, box.lastX >> 8, box.lastY >> 8, 0, -1);
								}
								// A box with flag 2 releases its tile and keeps its old
								// lastX/lastY.
								if (box.hasFlag(2)) {
									nextValueX = Sprite.tileAt(3, boxTileX, boxTileY);
									if (nextValueX == 100) {
										Sprite.setTile(3, box.worldX >> 8, box.worldY >> 8, 0, -1);
									}
								} else {
									box.lastX = box.worldX;
									box.lastY = box.worldY;
								}
							}
						}
						break;
					case 102 : {
						// When the hero steps inside the rectangle (size params[5] x params[6]) of
						// an active, visible entry, the level params[7] starts with the actors
						// params[8] and params[9].
						if (isInView(currentActor.screenX, currentActor.screenY) && !currentActor.hasFlag(2) && isInsideRect(currentActor.worldX >> 8, currentActor.worldY >> 8, currentActor.params[5], currentActor.params[6])) {
							Actor first = Game.findActorById(currentActor.params[8]);
							Actor second = Game.findActorById(currentActor.params[9]);
							StageScreen.startLevel(currentActor.params[7], first, second);
							Game.setPlayState(102);
						}
						break;
					}
					case 103 : {
						Actor trigger = currentActor;
						if (!currentActor.hasFlag(2)) {
							// params[5] selects the condition: 0 none, 3 hero inside the rectangle
							// (params[13] x params[14]), 1 none of the ids in params[6..8] exist,
							// 2 every listed actor's level has level flag 4, 4 every listed
							// actor's level has level flag 8. Any other value counts as met.
							int conditionMet = 1;
							Actor linked;
							if (trigger.params[5] == 0)
								conditionMet = 1;
							else if (trigger.params[5] == 3) {
								if (isInsideRect(trigger.worldX >> 8, trigger.worldY >> 8, trigger.params[13], trigger.params[14]))
									conditionMet = 1;
								else
									conditionMet = 0;
							} else if (trigger.params[5] == 1) {
								// Ids of 0 or less are skipped; any id still found fails the
								// condition.
								for (int i = 0; i < 3; i++) {
									if (trigger.params[i + 6] > 0) {
										int id = trigger.params[i + 6];
										Actor found = Game.findActorById(id);
										if (found != null) {
											conditionMet = 0;
											break;
										}
									}
								}
							} else if (trigger.params[5] == 2) {
								// Negative ids are skipped; each found actor's params[7] names the
								// level whose flags are read.
								for (int i = 0; i < 3; i++) {
									if (trigger.params[i + 6] >= 0) {
										int id = trigger.params[i + 6];
										linked = Game.findActorById(id);
										int levelFlags = StageScreen.getLevelFlags(linked.params[7]);
										if ((levelFlags & 4) == 0) {
											conditionMet = 0;
											break;
										}
									}
								}
							} else if (trigger.params[5] == 4) {
								for (int i = 0; i < 3; i++) {
									if (trigger.params[i + 6] >= 0) {
										int id = trigger.params[i + 6];
										linked = Game.findActorById(id);
										int levelFlags = StageScreen.getLevelFlags(linked.params[7]);
										if ((levelFlags & 8) == 0) {
											conditionMet = 0;
											break;
										}
									}
								}
							}
							if (conditionMet != 0) {
								// params[12] picks the action on ids params[9..11]: 0 wakes each
								// found actor or runs a script for an id not found, 2 opens the
								// dialog of the actor params[9] and removes it, and other values
								// put the found actors to sleep.
								if (trigger.params[12] == 0) {
									for (int i = 0; i < 3; i++) {
										int id = trigger.params[i + 9];
										Actor found = Game.findActorById(id);
										if (found == null)
											Game.triggerScript(id);
										else
											found.setWaiting(true);
									}
								} else if (trigger.params[12] == 2) {
									int id = trigger.params[9];
									linked = Game.findActorById(id);
									if (linked != null) {
										Game.setPlayState(103);
										Overlay.open(linked.params[7], linked.params[8], linked.params[16]);
										Overlay.source = linked;
										linked.setWaiting(false);
										Game.removeActor(linked);
									}
								} else {
									for (int i = 0; i < 3; i++) {
										int id = trigger.params[i + 9];
										Actor found = Game.findActorById(id);
										if (found != null)
											found.setWaiting(false);
									}
								}
								// The trigger fires once: it gets flag 2 and is removed.
								trigger.setWaiting(false);
								Game.removeActor(trigger);
							}
						}
						break;
					}
					case 105 : {
						Actor trigger = currentActor;
						// Centre of the trigger rectangle in screen pixels.
						int centerX = trigger.screenX + trigger.params[5] / 2;
						int centerY = trigger.screenY + trigger.params[6] / 2;
						// Activation and deactivation by level flags are checked only while the
						// hero's screen position is within 24 pixels of that centre.
						if (Game.squareRoot((heroScreenX - centerX) * (heroScreenX - centerX) + (heroScreenY - centerY) * (heroScreenY - centerY)) < 24) {
							int levelFlags;
							Actor levelActor;
							// When the level of actor params[9] has level flag 4 the trigger
							// wakes; when the level of params[10] has it, the trigger sleeps. The
							// second check runs last, so it wins.
							if (trigger.params[9] >= 0) {
								levelActor = Game.findActorById(trigger.params[9]);
								if (levelActor != null) {
									levelFlags = StageScreen.getLevelFlags(levelActor.params[7]);
									if ((levelFlags & 4) != 0)
										trigger.setWaiting(true);
								}
							}
							if (trigger.params[10] >= 0) {
								levelActor = Game.findActorById(trigger.params[10]);
								if (levelActor != null) {
									levelFlags = StageScreen.getLevelFlags(levelActor.params[7]);
									if ((levelFlags & 4) != 0)
										trigger.setWaiting(false);
								}
							}
							if (!trigger.hasFlag(2)) {
								// Target, params[16], is looked up again each update; types 98 and
								// 53 are never animated here.
								trigger.target = Game.findActorById(trigger.params[16]);
								// The target loops through params[5], then +1 while idle, +2 once
								// on activation, and back to params[5] when that ends.
								if (trigger.target != null && trigger.target.type != 98 && trigger.target.type != 53) {
									if (trigger.target.sprite.getAnimation() == trigger.target.params[5] && !trigger.hasFlag(16384))
										trigger.target.sprite.setAnimation(trigger.target.params[5] + 1, -1);
									else if (trigger.target.sprite.getAnimation() == trigger.target.params[5] + 2 && trigger.target.sprite.isFinished())
										trigger.target.sprite.setAnimation(trigger.target.params[5], -1);
								}
								// Mode 1 means an effect from this trigger is still playing; flag
								// 4096 marks a trigger that has finished.
								if (trigger.mode != 1 && !trigger.hasFlag(4096)) {
									boolean nearby = isNear(trigger.screenX, trigger.screenY, trigger.params[5], trigger.params[6]);
									// nearby is also cleared when the hero is within 50 pixels of
									// the point (375, 22).
									if (isNear(350, 0, 50, 45))
										nearby = false;
									boolean insideRect = isInsideRect(trigger.worldX >> 8, trigger.worldY >> 8, trigger.params[5], trigger.params[6]);
									boolean aligned = trigger.isHeroInLine();
									int activate = 0;
									// Pressing action near the trigger either fires it at once
									// (hero inside, params[12] 0) or sends the hero along a path
									// to a standing tile.
									if (nearby && (Game.findJustReleasedKey() == 11 || Game.findJustReleasedKey() == 5)) {
										if (insideRect && trigger.params[12] == 0) {
											activate = 1;
										} else if (trigger.findFreeTile()) {
											// Hero tile taken before findNextStep, which returns
											// false when the hero already stands on the goal tile.
											playerTile[0] = (Game.playerActor.worldX >> 8) / 12;
											playerTile[1] = (Game.playerActor.worldY >> 8) / 12;
											if (findNextStep()) {
												// The path is searched in walkMap, the copy taken at
												// initPathing, with the camera origin converted to
												// tiles.
												pathfinder.init(Sprite.layerWidth(3), Sprite.layerHeight(3), walkMap, pathStraightCost, pathDiagonalCost, pathTurnCost, pathDirections);
												pathfinder.findPath(playerTile[0], playerTile[1], 0, freeTile[0], freeTile[1], Game.cameraOriginX / 12, Game.cameraOriginY / 12, 11, 13);
												pathIndex = 0;
												// Flag 8192 makes the trigger fire when the hero
												// arrives; the break ends this trigger's update.
												trigger.setFlag(8192);
												break;
											}
										}
									}
									// A linked type 53 plays animation 31 while the hero is lined
									// up and 32 when not; updateAnimation hides it with flag 4
									// when 32 ends.
									if (trigger.params[14] > 0) {
										Actor linkedActor = Game.findActorById(trigger.params[14]);
										if (linkedActor != null) {
											linkedActor.target = trigger;
											if (linkedActor.hasFlag(4) && aligned) {
												linkedActor.sprite.setAnimation(31, 1);
												linkedActor.clearFlag(4);
											} else if (!aligned && linkedActor.sprite.getAnimation() != 32) {
												linkedActor.sprite.setAnimation(32, 1);
											}
										}
									}
									// Along a path the trigger fires on first entry into its
									// rectangle, or when the hero stands lined up.
									if (trigger.hasFlag(8192)) {
										if (!trigger.hasFlag(2048) && insideRect || aligned && Game.playerActor.mode == 0) {
											activate = 1;
											stopPlayer();
										}
										// Flag 2048 records that the hero was inside last update,
										// so entry is detected only once.
										if (insideRect)
											trigger.setFlag(2048);
										else
											trigger.clearFlag(2048);
									} else if (insideRect) {
										// Without a path, entry fires only when params[12] is 0 or
										// 2.
										if (!trigger.hasFlag(2048) && (trigger.params[12] == 0 || trigger.params[12] == 2)) {
											activate = 1;
											stopPlayer();
											trigger.setFlag(2048);
										}
									} else
										trigger.clearFlag(2048);
									// Flag 0x100 opens the dialog at once and is cleared, so it
									// shows a single time.
									if ((trigger.flags & 0x100) != 0) {
										Game.setPlayState(103);
										Overlay.open(trigger.params[7], trigger.params[8], trigger.params[16]);
										Overlay.source = trigger;
										trigger.flags &= ~0x100;
										break;
									}
									if (nearby && aligned)
										activate = 1;
									// First activation: the hero and partner turn to the side
									// named in params[15], and flag 16384 holds until the dialog
									// opens.
									if (activate != 0 && !trigger.hasFlag(16384)) {
										// Bit 1 faces up, bit 2 down, bit 4 right, bit 8 left; the
										// lowest set bit wins.
										if ((trigger.params[15] & 0x1) != 0) {
											Game.playerActor.sprite.setAnimation(0, -1);
											direction = 192;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(0, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x2) != 0) {
											Game.playerActor.sprite.setAnimation(2, -1);
											direction = 64;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(2, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x4) != 0) {
											Game.playerActor.sprite.setAnimation(3, -1);
											direction = 128;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(3, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x8) != 0) {
											Game.playerActor.sprite.setAnimation(1, -1);
											direction = 256;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(1, -1);
												partnerDirection = direction;
											}
										}
										trigger.setFlag(16384);
										// params[13] 1 or 2 spawns an effect from frame set 0 or
										// 31 at the top centre of the rectangle; mode 1 blocks
										// this trigger until case 300 clears it.
										if (trigger.params[13] > 0) {
											// The whole sum is shifted, giving a fixed-point world
											// position.
											int effectX = trigger.screenX + trigger.params[5] / 2 + Game.cameraOriginX << 8;
											int effectY = trigger.screenY + Game.cameraOriginY << 8;
											if (trigger.params[13] == 1) {
												trigger.linkedEntity = Game.createActor(300, 0, effectX, effectY);
												trigger.linkedEntity.sprite.setAnimation(2, 1);
												trigger.linkedEntity.linkedEntity = trigger;
												trigger.mode = 1;
											} else if (trigger.params[13] == 2) {
												trigger.linkedEntity = Game.createActor(300, 31, effectX, effectY);
												trigger.linkedEntity.sprite.setAnimation(2, 1);
												trigger.linkedEntity.linkedEntity = trigger;
												trigger.mode = 1;
											}
										}
										if (trigger.target != null && trigger.target.type != 98 && trigger.target.sprite.getAnimation() == trigger.target.params[5] + 1)
											trigger.target.sprite.setAnimation(trigger.target.params[5] + 2, 1);
									}
									// With a target, the dialog waits until its params[5] + 2
									// animation has ended and it is back at params[5].
									if (trigger.target != null && trigger.target.type != 98 && trigger.target.type != 53) {
										if (trigger.target.sprite.getAnimation() != trigger.target.params[5])
											break;
										activate = 1;
									}
									// Opening the dialog clears the path and activation flags and
									// turns the hero again.
									if (activate != 0) {
										trigger.clearFlag(8192);
										trigger.clearFlag(16384);
										if ((trigger.params[15] & 0x1) != 0) {
											Game.playerActor.sprite.setAnimation(0, -1);
											direction = 192;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(0, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x2) != 0) {
											Game.playerActor.sprite.setAnimation(2, -1);
											direction = 64;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(2, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x4) != 0) {
											Game.playerActor.sprite.setAnimation(3, -1);
											direction = 128;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(3, -1);
												partnerDirection = direction;
											}
										} else if ((trigger.params[15] & 0x8) != 0) {
											Game.playerActor.sprite.setAnimation(1, -1);
											direction = 256;
											if (!partner.hasFlag(4096)) {
												partner.sprite.setAnimation(1, -1);
												partnerDirection = direction;
											}
										}
										Game.setPlayState(103);
										Overlay.open(trigger.params[7], trigger.params[8], trigger.params[16]);
										Overlay.source = trigger;
										// params[11] of 0 makes the trigger one-shot: it is put to
										// sleep, removed and marked 4096.
										if (trigger.params[11] == 0) {
											trigger.setWaiting(false);
											Game.removeActor(trigger);
											trigger.setFlag(4096);
										}
									}
								}
							}
						}
						break;
					}
					case 106 : {
						Actor trigger = currentActor;
						if (!currentActor.hasFlag(2)) {
							// Like type 105 without rectangle entry: a path is started when action
							// is pressed near but not lined up.
							boolean nearby = isNear(trigger.screenX, trigger.screenY, trigger.params[5], trigger.params[6]);
							boolean aligned = trigger.isHeroInLine();
							if (nearby && !aligned && trigger.findFreeTile()) {
								playerTile[0] = (Game.playerActor.worldX >> 8) / 12;
								playerTile[1] = (Game.playerActor.worldY >> 8) / 12;
								if (findNextStep()) {
									pathfinder.init(Sprite.layerWidth(3), Sprite.layerHeight(3), walkMap, pathStraightCost, pathDiagonalCost, pathTurnCost, pathDirections);
									pathfinder.findPath(playerTile[0], playerTile[1], 0, freeTile[0], freeTile[1], Game.cameraOriginX / 12, Game.cameraOriginY / 12, 11, 13);
									pathIndex = 0;
									trigger.setFlag(8192);
									break;
								}
							}
							boolean activate = false;
							// params[16] is the linked type 53 here, animated as in type 105.
							if (trigger.params[16] > 0) {
								Actor linkedActor = Game.findActorById(trigger.params[16]);
								if (linkedActor != null) {
									linkedActor.target = trigger;
									if (linkedActor.hasFlag(4) && aligned) {
										linkedActor.sprite.setAnimation(31, 1);
										linkedActor.clearFlag(4);
									} else if (!aligned && linkedActor.sprite.getAnimation() != 32)
										linkedActor.sprite.setAnimation(32, 1);
								}
							}
							// Along a path it fires once the hero stands lined up.
							if (trigger.hasFlag(8192)){
								if (aligned && Game.playerActor.mode == 0)
									activate = true;
							}
							else
								trigger.clearFlag(2048);
							if (nearby && aligned)
								activate = true;
							if (activate) {
								trigger.clearFlag(8192);
								if ((trigger.params[15] & 0x1) != 0) {
									Game.playerActor.sprite.setAnimation(0, -1);
									direction = 192;
									if (!partner.hasFlag(4096)) {
										partner.sprite.setAnimation(0, -1);
										partnerDirection = direction;
									}
								} else if ((trigger.params[15] & 0x2) != 0) {
									Game.playerActor.sprite.setAnimation(2, -1);
									direction = 64;
									if (!partner.hasFlag(4096)) {
										partner.sprite.setAnimation(2, -1);
										partnerDirection = direction;
									}
								} else if ((trigger.params[15] & 0x4) != 0) {
									Game.playerActor.sprite.setAnimation(3, -1);
									direction = 128;
									if (!partner.hasFlag(4096)) {
										partner.sprite.setAnimation(3, -1);
										partnerDirection = direction;
									}
								} else if ((trigger.params[15] & 0x8) != 0) {
									Game.playerActor.sprite.setAnimation(1, -1);
									direction = 256;
									if (!partner.hasFlag(4096)) {
										partner.sprite.setAnimation(1, -1);
										partnerDirection = direction;
									}
								}
								// The text comes from params[7] in mode 0, params[9] when mode
								// equals selectedIndex, else params[8].
								Game.setPlayState(103);
								if (trigger.mode == 0)
									Overlay.open(trigger.params[7], -1, -1);
								else if (trigger.mode == selectedIndex)
									Overlay.open(trigger.params[9], -1, -1);
								else
									Overlay.open(trigger.params[8], -1, -1);
								// When mode equals selectedIndex, Overlay.source is left as it
								// was.
								if (trigger.mode != selectedIndex)
									Overlay.source = trigger;
								if (trigger.params[11] == 0) {
									trigger.setWaiting(false);
									Game.removeActor(trigger);
									trigger.setFlag(4096);
								}
							}
						}
						break;
					}
					case 110 : {
						if (!currentActor.hasFlag(2)) {
							Actor savePoint = currentActor;
							// Save rectangle: offset params[6]/params[7] from the save point, size
							// params[8] x params[9].
							boolean insideRect = isInsideRect((savePoint.worldX >> 8) + savePoint.params[6], (savePoint.worldY >> 8) + savePoint.params[7], savePoint.params[8], savePoint.params[9]);
							// Animation 37 is the unused save point; stepping in saves once and
							// switches to 38.
							if (savePoint.sprite.getAnimation() == 37 && insideRect) {
								saveLabelTicks++;
								Game.savedGameExists = true;
								savePoint.sprite.setAnimation(38, 1);
								// Every actor in Game.actors is added to the save, newest index
								// first, with only this save point marked true.
								int index = Game.actorCount;
								while (--index >= 0) {
									if (Game.actors[index].instanceId == savePoint.instanceId)
										Game.addSaveEntry(Game.actors[index], true);
									else
										Game.addSaveEntry(Game.actors[index], false);
								}
								Game.writeSaveData(false);
								savedThisSession = true;
							}
							else if (savePoint.sprite.getAnimation() == 38) {
								// A save point already at 38 without a save this session is
								// removed at once and the stage counters are copied.
								if(!savedThisSession){
									saveLabelTicks=0;
									Game.removeActor(savePoint);
									Game.currentWorld=StageScreen.levelsCleared;
									Game.currentStage=StageScreen.levelsVisited;
									break;
								}
								// When animation 38 ends the point hides itself with flag 4.
								if(savePoint.sprite.isFinished())
									savePoint.setFlag(4);
								saveLabelTicks++;
								// The first save sets ticks to 1 and each later update adds one,
								// so the point is removed on the ninth update after the save, at
								// 10.
								if(saveLabelTicks>=10)
								{
									saveLabelTicks=0;
									Game.removeActor(savePoint);
									Game.currentWorld=StageScreen.levelsCleared;
									Game.currentStage=StageScreen.levelsVisited;
								}
							}
						}
						break;
					}
					case 300 : {
						Actor effect = currentActor;
						// An effect acts only while linked to its owner; a 91-owned effect is
						// unlinked after opening its dialog.
						if (currentActor.linkedEntity != null) {
							if (effect.linkedEntity.type == 105) {
								// Effects using frame set 31 or 0 end with their animation. Others
								// fly by velocity and end after passing the right screen edge,
								// (128 + cameraOriginX) << 8 in fixed point.
								if (effect.sprite.frames == Game.frames[31] || effect.sprite.frames == Game.frames[0]) {
									if (effect.sprite.isFinished()) {
										effect.linkedEntity.mode = 0;
										effect.linkedEntity.linkedEntity = null;
										Game.removeActor(effect);
									}
								} else {
									effect.worldX += effect.velocityX;
									effect.worldY += effect.velocityY;
									if (effect.worldX > 128 + Game.cameraOriginX << 8) {
										effect.linkedEntity.mode = 0;
										effect.linkedEntity.linkedEntity = null;
										Game.removeActor(effect);
									}
								}
							} else if (effect.linkedEntity.type == 91) {
								// Effects of a type 91 stop the hero and open dialog 34 when their
								// animation ends, then hide with flag 4.
								if (effect.sprite.isFinished()) {
									stopPlayer();
									Game.setPlayState(103);
									Overlay.open(34, -1, -1);
									effect.linkedEntity = null;
									effect.setFlag(4);
								}
							}
						}
						break;
					}
					default :
						break;
				}
				currentActor = nextActor;
			}
		}
	}

	/**
	 * Draws layers 0 to 2 in list order; actors with flag 16 are drawn only when flag is true, the
	 * rest only when it is false.
	 */
	static void updateLayers(boolean flag) {
		for(int layer=0;layer<3;layer++){
			updateLayer(layer, flag);
		}
	}
	static void updateLayer(int layer, boolean flag){
		Actor actor = layerHeads[layer];
		while (actor != null) {
			actor.updateAnimation(flag);
			actor = actor.next;
		}
	}
	/**
	 * Empties all five layers by unlinking each head until none remains.
	 */
	static void clearAll() {
		for (int layer = 0; layer < 5; layer++) {
			while (layerHeads[layer] != null) {
				layerHeads[layer].unlink();
			}
		}
	}
	
	/**
	 * Inserts before the first actor whose current key is greater or equal, so an equal key goes
	 * ahead of existing ones; lower keys are drawn first.
	 */
	static void insert(Actor actor, int layer) {
		actor.layerIndex = layer;
		actor.sortKey = actor.computeSortKey();
		Actor before = null;
		Actor after = layerHeads[layer];
		while (after != null) {
			if (actor.sortKey <= after.computeSortKey()) {
				break;
			}
			before = after;
			after = after.next;
		}
		actor.prev = before;
		actor.next = after;
		if (before == null) {
			layerHeads[layer] = actor;
		} else {
			before.next = actor;
		}
		if (after != null) {
			after.prev = actor;
		}
	}
	final boolean hasFlag(int flag) {
		if((flags&flag)!=0)return true;
		return false;
	}
	final void setFlag(int flag) {
		flags |= flag;
	}
	final void clearFlag(int flag) {
		flags &= ~flag;
	}
	/**
	 * Sets or clears bit 1 of the sprite's own flags; the actor's flags are unchanged.
	 */
	public final void setHidden(boolean hidden) {
		if (hidden)
			sprite.spriteFlags |= 1;
		else
			sprite.spriteFlags &= ~0x1;
	}
	/**
	 * true wakes the actor by clearing flag 2, and a type 53 at animation 34 also gets 8192 to
	 * pull the camera. false sets flag 2, except a type 53 at animation 9 or 2 instead switches to
	 * animation 8.
	 */
	public final void setWaiting(boolean active) {
		if (active) {
			flags &= ~0x2;
			if(type==53 && sprite.getAnimation()==34)setFlag(8192);
		} else {
			if (type == 53 && (sprite.getAnimation() == 9 || sprite.getAnimation() == 2))
				sprite.setAnimation(8, -1);
			else
				flags |= 0x2;
		}
	}
	/**
	 * Bits 1 and 2 of params[15]: the hero's x must lie within the trigger's width and its y
	 * within 60 pixels, and with bit 1 the hero may not be above the top. Bits 4 and 8 test y
	 * within the height and x within 60. Example: self (100,50), width 24, bit 2, hero (110,100)
	 * passes.
	 */
	private boolean isHeroInLine() {
		int heroX = Game.playerActor.worldX >> 8;
		int heroY = Game.playerActor.worldY >> 8;
		int selfX = worldX >> 8;
		int selfY = worldY >> 8;
		if (type == 106) {
			if ((params[15] & 0x1) == 0 && (params[15] & 0x2) == 0) {
				if ((params[15] & 0x4) != 0 || (params[15] & 0x8) != 0) {
					if (heroY >= selfY && heroY <= selfY + params[6] && Game.absValue(selfX - heroX) < 60)
						return true;
					return false;
				}
			} else {
				if (heroX >= selfX && heroX <= selfX + params[5] && Game.absValue(selfY - heroY) < 60) {
					if ((params[15] & 0x1) != 0 && heroY < selfY)
						return false;
					return true;
				} else {
					return false;
				}
			}
		} else {
			if ((params[15] & 0x1) == 0 && (params[15] & 0x2) == 0) {
				if ((params[15] & 0x4) != 0 || (params[15] & 0x8) != 0) {
					if (heroY >= selfY && heroY <= selfY + params[6] && Game.absValue(selfX - heroX) < 60)
						return true;
					return false;
				}
			} else {
				if (heroX >= selfX && heroX <= selfX + params[5] && Game.absValue(selfY - heroY) < 60) {
					if ((params[15] & 0x1) != 0 && heroY < selfY)
						return false;
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}
	/**
	 * Finds the tile where the hero should stand: the tile under the trigger centre if free,
	 * otherwise up to two tiles on the side opposite the facing in params[15], since bit 1 faces
	 * up and searches downward. Only the lowest set bit is searched.
	 */
	private boolean findFreeTile() {
		int startX = ((worldX >> 8) + params[5] / 2) / 12;
		int startY = ((worldY >> 8) + params[6] / 2) / 12;
		int sh = 0;
		int dirFlags = params[15];
		sh = Sprite.tileAt(3, startX, startY);
		if (sh == 0) {
			freeTile[0] = startX;
			freeTile[1] = startY;
			return true;
		}
		if ((dirFlags & 0x1) != 0) {
			for (int i = 0; i < 3; i++) {
				sh = Sprite.tileAt(3, startX, startY + i);
				if (sh == 0) {
					freeTile[0] = startX;
					freeTile[1] = startY + i;
					return true;
				}
			}
			return false;
		}
		if ((dirFlags & 0x2) != 0) {
			for (int i = 0; i < 3; i++) {
				sh = Sprite.tileAt(3, startX, startY - i);
				if (sh == 0) {
					freeTile[0] = startX;
					freeTile[1] = startY - i;
					return true;
				}
			}
			return false;
		}
		if ((dirFlags & 0x4) != 0) {
			for (int i = 0; i < 3; i++) {
				sh = Sprite.tileAt(3, startX - i, startY);
				if (sh == 0) {
					freeTile[0] = startX - i;
					freeTile[1] = startY;
					return true;
				}
			}
			return false;
		}
		if ((dirFlags & 0x8) != 0) {
			for (int i = 0; i < 3; i++) {
				sh = Sprite.tileAt(3, startX + i, startY);
				if (sh == 0) {
					freeTile[0] = startX + i;
					freeTile[1] = startY;
					return true;
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Strictly inside the 128 x 146 view; isInView adds a margin.
	 */
	private boolean isOnScreen() {
		if (screenX > 0 && screenX < 128 && screenY > 0 && screenY < 146) {
			return true;
		}
		return false;
	}
	/**
	 * Re-sorts layer 1 only: actors whose key changed are taken out and reinserted by insert. The
	 * parameter is not read.
	 */
	static void resortLayer(int ignored) {
		Actor actor = layerHeads[1];
		Actor moved = null;
		while (actor != null) {
			Actor nextActor = actor.next;
			int key;
			// The key is recomputed from the current position; an unchanged actor keeps its place.
			if (((key = actor.computeSortKey()) != actor.sortKey)) {
				actor.sortKey = key;
				actor.unlink();
				// next is reused as the link of a temporary stack, which unlink has just cleared,
				// so the moved actors are reinserted in reverse order.
				actor.next = moved;
				moved = actor;
			}
			actor = nextActor;
		}
		while (moved != null) {
			Actor nextMoved = moved.next;
			insert(moved, 1);
			moved = nextMoved;
		}
	}
	/**
	 * The actor must be in a layer: with no prev it writes layerHeads[layerIndex], which fails
	 * when layerIndex is -1.
	 */
	final void unlink() {
		if (prev != null) {
			prev.next = next;
		} else {
			layerHeads[layerIndex] = next;
		}
		if (next != null) {
			next.prev = prev;
		}
		layerIndex = -1;
		next = null;
		prev = null;
	}
	/**
	 * Must run after the layer 3 map is loaded and before the hero's first update.
	 */
	static void initPathing() {
		int width = Sprite.layerWidth(3);
		int height = Sprite.layerHeight(3);
		int index = 0;
		// Row-major copy: the tile at (x, y) lands at y * width + x, matching the step index the
		// hero decodes.
		walkMap = new byte[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				walkMap[index++] = (byte) Sprite.tileAt(3, x, y);
		playerTile = new int[2];
		freeTile = new int[2];
		playerTile[0] = -1;
		playerTile[1] = -1;
		freeTile[0] = -1;
		freeTile[1] = -1;
		pathStartCost = 0;
		// Straight and diagonal steps both cost 10 and a turn 5, with 4 directions.
		pathStraightCost = 10;
		pathDiagonalCost = 10;
		pathTurnCost = 5;
		pathDirections = 4;
		pathfinder = new PathFinder();
	}

	/**
	 * Type 53 behaviour. Flag 1024 waits for the animation to end and then removes the actor;
	 * nothing else runs.
	 */
	private void updateAi() {
		if (hasFlag(1024)) {
			if (sprite.isFinished()){
				Game.removeActor(this);
			}
			return;
		}
		// A type 53 with flag 4096 at animation 36 waits params[17] updates, then clears its flags
		// and restarts 36.
		if (hasFlag(4096) && type == 53 && sprite.getAnimation() == 36) {
			stepTimer++;
			if (stepTimer >= params[17]) {
				clearFlag(4096);
				clearFlag(4);
				sprite.setAnimation(36, 1, true);
			}
			return;
		}
		Actor activator;
		int activatorFlags;
		// params[10] wakes the actor and params[11] sends it back to animation 8 or to sleep, each
		// when its actor's level has level flag 4.
		if (params[10] >= 0) {
			activator = Game.findActorById(params[10]);
			if (activator != null) {
				activatorFlags = StageScreen.getLevelFlags(activator.params[7]);
				if ((activatorFlags & 4) != 0)
					setWaiting(true);
			}
		}
		Actor deactivator;
		int deactivatorFlags;
		if (params[11] >= 0) {
			deactivator = Game.findActorById(params[11]);
			if (deactivator != null) {
				deactivatorFlags = StageScreen.getLevelFlags(deactivator.params[7]);
				if ((deactivatorFlags & 4) != 0) {
					if (sprite.getAnimation() < 11) {
						setWaiting(false);
					} else if (sprite.getAnimation() == 9 || sprite.getAnimation() == 11)
						sprite.setAnimation(8, -1);
				}
			}
		}
		int selfX = worldX >> 8;
		int selfY = worldY >> 8;
		// A non-negative params[12] shows caption text 248 + params[12] while the hero is inside
		// the offset rectangle.
		if (params[12] >= 0) {
			if (isInsideRect(selfX + params[6], selfY + params[7], params[8], params[9])) {
				Game.dialogActive = true;
				// params[12] picks the caption text id: 3 gives 248 + 3 = 251.
				Game.captionTextId = 248 + params[12];
			}
		}
		// The rest runs only for awake actors while play state is 101; otherwise any marker is
		// dropped.
		if (!hasFlag(2) && Game.playState == 101) {
			// Animation 36 plays, hides for params[18] updates via flag 4, and replays.
			if (type == 53 && sprite.getAnimation() == 36) {
				if (hasFlag(4)) {
					stepTimer++;
					if (stepTimer > params[18]) {
						clearFlag(4);
						sprite.setAnimation(36, 1, true);
					}
				} else if (sprite.isFinished()) {
					setFlag(4);
					stepTimer = 0;
				}
				// Pressing action near it spawns a type 300 effect at its position, adds a coin up
				// to 999, and once the effect ends removes both and opens dialog params[16].
				if (linkedEntity == null) {
					if (isNear(screenX + params[6], screenY + params[7], params[8], params[9])) {
						Game.playSound(15, false);
						linkedEntity = Game.createActor(300, 0, screenX + Game.cameraOriginX << 8, screenY + Game.cameraOriginY << 8);
						linkedEntity.sprite.setAnimation(1, 1);
						setFlag(4);
						if (StageScreen.coins < 999)
							StageScreen.coins++;
					}
				} else if (linkedEntity.sprite != null) {
					if (linkedEntity.sprite.isFinished()) {
						Game.removeActor(this);
						Game.removeActor(linkedEntity);
						stopPlayer();
						Game.setPlayState(103);
						Overlay.open(params[16], -1, -1);
					}
				}
				return;
			}
			// When the target sleeps or has finished, the actor hides with flag 4.
			if (target != null && (target.hasFlag(2) || target.hasFlag(4096)))
				setFlag(4);
			// Animation 11 plays once, then loops as 9.
			if (sprite.getAnimation() == 11 && sprite.isFinished())
				sprite.setAnimation(9, -1);
			// Off screen with flag 8192, the camera pans from its position to this actor (state
			// 3), and the return point is saved.
			if (sprite.getAnimation() == 34) {
				if (!isOnScreen()) {
					if (hasFlag(8192)) {
						focusEntity = this;
						Game.cameraState = 3;
						Game.setCameraFocus(worldX, worldY);
						Game.cameraReturnX = Game.cameraOriginX;
						Game.cameraReturnY = Game.cameraOriginY;
						// The camera pans by a tenth of the remaining distance each update. When
						// both steps are under 6, the larger axis is raised to 6 and the other is
						// scaled to match. Example: distX -3, distY 1 gives steps -6 and 2.
						int distX = (Game.focusX - Game.cameraReturnX) / 10;
						int distY = (Game.focusY - Game.cameraReturnY) / 10;
						int absDistX = Game.absValue(distX);
						int absDistY = Game.absValue(distY);
						if (absDistX < 6 && absDistY < 6) {
							if (absDistX > absDistY) {
								Game.cameraStepX = distX < 0 ? -6 : 6;
								Game.cameraStepY = distY < 0 ? -(absDistY * 6 / absDistX) : absDistY * 6 / absDistX;
							} else {
								Game.cameraStepY = distY < 0 ? -6 : 6;
								Game.cameraStepX = distX < 0 ? -(absDistX * 6 / absDistY) : absDistX * 6 / absDistY;
							}
						} else {
							Game.cameraStepY = distY;
							Game.cameraStepX = distX;
						}
						Game.playEffect(-1);
						clearFlag(8192);
						return;
					}
				} else if (hasFlag(8192)) {
					// On screen, the wake-up shows as animation 11 instead of a camera pan.
					sprite.setAnimation(11, 1);
					clearFlag(8192);
				}
			}
			// Outside animations 9 and 11 the border marker is removed.
			if (sprite.getAnimation() != 9 && sprite.getAnimation() != 11) {
				if (((flags & 256) != 0) && linkedEntity != null) {
					Game.removeActor(linkedEntity);
					linkedEntity = null;
				}
			}
		} else {
			if (linkedEntity != null) {
				Game.removeActor(linkedEntity);
				linkedEntity = null;
			}
		}
	}

	/**
	 * True when the hero's pixel position lies in the rectangle, edges included; false when no
	 * hero exists.
	 */
	private static boolean isInsideRect(int x1, int y1, int x2, int y2) {
		int px;
		int py;
		if (Game.playerActor == null)
			return false;
		px = Game.playerActor.worldX >> 8;
		py = Game.playerActor.worldY >> 8;
		if (px >= x1 && px <= x1 + x2 && py >= y1 && py <= y1 + y2)
			return true;
		return false;
	}
	/**
	 * Draws this actor once in the non-flag-16 pass.
	 */
	public final void update() {
		updateAnimation(false);
	}
	/**
	 * Dialog portraits only. A fade-in keeps fadeTime at steps; a fade-out ends at once, so
	 * Overlay moves to the next entry on its next update.
	 */
	final void fade(int steps, boolean out) {
		fadeTime = out ? -1 : steps;
	}
	/**
	 * Ends any fade; out is not read.
	 */
	final void reset(boolean out) {
		fadeTime = -1;
	}
	/**
	 * Advances the sprite and draws the actor for one pass; flagged picks the pass, as in
	 * updateLayers.
	 */
	private void updateAnimation(boolean flagged) {
		int drawY;
		if (flagged && !hasFlag(16)) {
			return;
		}
		if (!flagged && hasFlag(16)) {
			return;
		}
		// Types 53 and 54 animate only in view; other sprites always advance.
		if (sprite != null && (type != 53 && type != 54 || isInView(screenX, screenY))) {
			sprite.update(Game.frameDelta);
		}
		switch (type) {
			case 55 :
			case 56 :
			case 57 :
			case 58 :
			case 59 :
			case 60 :
			case 61 :
			case 62 :
			case 63 :
			case 64 :
			case 65 :
			case 66 :
			case 67 :
			case 68 :
			case 69 :
			case 70 :
			case 71 :
			case 72 :
			case 73 :
			case 74 :
			case 75 :
			case 76 :
			case 77 :
			case 78 :
			case 79 :
			case 80 :
			case 81 :
			case 91:{
				updateScreenPosition();
				// Hero and partner draw even outside the view margin; others only inside it. Flags
				// 2 and 4 hide them.
				if((type == 55 || type == 56) || isInView(screenX, screenY)){
				if (!hasFlag(2) && !hasFlag(4 )) {
					if (sprite == null)
						return;
					sprite.setPosition(screenX, screenY+12);
					// Frame 0 of frame set 69 is drawn first, at the same spot, under the sprite.
					Game.frames[69].drawFrame(Game.graphics, 0, screenX, screenY+12, 0);
					try {
						sprite.draw();
					} catch (Exception e) {
					}
				}
				}
				return;
			}
			// Trigger types only keep their screen position current; they have no picture.
			case 101 :
			case 102 :
			case 103 :
			case 104 :
			case 105 :
			case 106 :
			case 108 :
				updateScreenPosition();
				return;
			default :
				// Type 92 neither moves its screen position nor draws.
				if (type == 92) {
					return;
				}
				updateScreenPosition();
				if (!isInView(screenX, screenY))
					return;
				if (hasFlag(2) || hasFlag(4))
					return;
				if (sprite == null)
					return;
				// Type 300 effects stay hidden while a script runs.
				if (type == 300 && (Game.scriptRunning))
					return;
				if (type != 301) {
					sprite.setPosition(screenX, screenY+12);
				} else {
					// Type 301 falls back to the raw screen y when y + 12 reaches the 146-pixel
					// bottom edge, then shifts 8 pixels up or down depending on chapterIndex.
					drawY = screenY + 12 < 146 ? screenY + 12 : screenY;
					if (Game.chapterIndex == 2)
						sprite.setPosition(screenX, drawY - 8);
					else
						sprite.setPosition(screenX, drawY + 8);
				}
				try {
					// Flag 16 actors draw at their world pixel position, not the camera-relative
					// one.
					if (hasFlag(16)) {
						Sprite.drawFrame(0, sprite.frames, sprite.getFrameIndex(), worldX >> 8, worldY >> 8, sprite.spriteFlags);
					} else {
						sprite.draw();
					}
				} catch (Exception e) {
				}
				break;
		}
		// Reached only by types from the default branch, since the cases above return.
		if (type == 53) {
			// Animation 31 ends into the base animation params[5]; animation 32 ends by hiding the
			// actor.
			if (sprite.getAnimation() == 31 && sprite.isFinished()) {
				sprite.setAnimation(params[5], -1);
			}
			if (sprite.getAnimation() == 32 && sprite.isFinished()) {
				setFlag(4);
				return;
			}
		}
		else if(type==110){
			
			// The save label shows for the ticks counted in updateAll while the point is at
			// animation 37 or 38.
			if(savedThisSession&&saveLabelTicks>0){
				if(sprite.getAnimation()==37||sprite.getAnimation()==38)
					Game.drawString(118, 0, Game.getText(3118), 64, 131, 0x21);
			}
		}
		}
	private void updateScreenPosition() {
				screenX = Game.fromFixed(worldX) - Game.cameraOriginX;
				screenY = Game.fromFixed(worldY) - Game.cameraOriginY;
	}
		/**
		 * Priority, pixel y and pixel x packed so that sorting by key orders by priority, then y,
		 * then x; x and y below 1024 keep the fields apart. Example: priority 50, y 100, x 30
		 * gives 52428800 + 102400 + 30.
		 */
		private int computeSortKey() {
			return (priority << 20) + (Game.fromFixed(worldY) << 10) + Game.fromFixed(worldX);
		}
	/**
	 * Maps an animation index to a direction code by its remainder mod 4: 0 up (192), 1 left
	 * (256), 2 down (64), 3 right (128), matching the idle animations setVelocity uses.
	 */
	static int directionFromIndex(int index) {
		if (index % 4 == 3)
			return 128;
		else if (index % 4 == 1)
			return 256;
		else if (index % 4 == 0)
			return 192;
		else
			return 64;
	}

	/**
	 * Builds an actor from its params, picks its frame set and start animation by type, and
	 * inserts it into the layer.
	 */
	public static Actor create(int actorType, int layer, int[] params) {
		Actor actor = new Actor();
		actor.type = actorType;
		actor.params = params;
		if (params != null) {
			actor.instanceId = actor.params[1];
			actor.flags = actor.params[4];
		}
		actor.priority = 50;
		// params[2] and params[3] are read even when params is null.
		actor.worldX = Game.toFixed(params[2]);
		actor.worldY = Game.toFixed(params[3]);
		FrameImage frames;
		switch (actor.type) {
			case 52 :
			case 53 :
			case 54 :
				if (actor.type == 53 && params[5] == 6)
					actor.priority = 100;
				else
					actor.priority = 0;
				// Types 52..54 use Game.frames[30..32]; type 53 runs updateAi once right away.
				frames = Game.frames[30 + actor.type - 52];
				actor.sprite = new Sprite(frames, actor.screenX, actor.screenY);
				try {
					actor.sprite.setAnimation(params[5], -1);
				} catch (Exception e) {
				}
				if (actor.type != 53)
					break;
				actor.updateAi();
				break;
			case 55 :
			case 56 :
			case 57 :
			case 58 :
			case 59 :
			case 60 :
			case 61 :
			case 62 :
			case 63 :
			case 64 :
			case 65 :
			case 66 :
			case 67 :
			case 68 :
			case 69 :
			case 70 :
			case 71 :
			case 72 :
			case 73 :
			case 74 :
			case 75 :
			case 76 :
			case 77 :
			case 78 :
			case 79 :
			case 80 :
			case 81 :
				// Type 62 becomes 60 before frames are chosen. Frame sets map 52..54 to
				// Game.frames[30..32], 55..81 to [41..67] and 91..98 to [33..40].
				if (actor.type == 62)
					actor.type = 60;
				actor.updateScreenPosition();
				frames = Game.frames[41 + actor.type - 55];
				if (actor.type == 61) {
					// Type 61 uses frame set 41 and starts hidden with flag 4.
					actor.sprite = new Sprite(Game.frames[41], actor.screenX, actor.screenY);
					actor.sprite.setAnimation(0, -1);
					actor.setFlag(4);
					break;
				}
				actor.sprite = new Sprite(frames, actor.screenX, actor.screenY);
				actor.sprite.setAnimation(params[5], -1);
				// The hero becomes Game.playerActor, and the whole trail starts at its position so
				// the partner cannot jump to stale positions.
				if (actor.type == 55) {
					Game.playerActor = actor;
					direction = directionFromIndex(actor.sprite.getAnimation());
					for (int i = 0; i < 5; i++) {
						historyX[i] = actor.worldX;
						historyY[i] = actor.worldY;
						historyDirection[i] = direction;
					}
					break;
				}
				// With chapterIndex 0 the partner gets flag 4096, which excludes it from following
				// and turning.
				if (actor.type == 56) {
					partner = actor;
					if (Game.chapterIndex == 0)
						actor.setFlag(4096);
				}
				break;
			case 91 :
			case 92 :
			case 93 :
			case 94 :
			case 95 :
			case 96 :
			case 97 :
			case 98 :
				actor.priority = 0;
				// setPalette changes the shared frame set, so it affects every actor using it.
				frames = Game.frames[33 + actor.type - 91];
				if ((Game.chapterIndex == 2)) {
					if(actor.type == 93)frames.setPalette(1);
				}
				if ((Game.chapterIndex == 4)) {
					if(actor.type == 95)frames.setPalette(1);
				}
				actor.sprite = new Sprite(frames, actor.screenX, actor.screenY);
				try {
					actor.sprite.setAnimation(params[5], -1);
				} catch (Exception e) {
					System.out.println(actor.instanceId);
				}
				break;
			case 101 :
			case 102 :
			case 103 :
			case 104 :
			case 105 :
			case 106 :
			case 107 :
			case 108 :
				// Triggers keep their raw params position until their first draw pass updates the
				// screen position.
				actor.screenX = params[2];
				actor.screenY = params[3];
				actor.mode = 0;
				break;
			case 110 :
				actor.updateScreenPosition();
				frames = Game.frames[31];
				actor.sprite = new Sprite(frames, actor.screenX, actor.screenY);
				actor.sprite.setAnimation(params[5], -1);
				// A new save point resets the save label counter.
				saveLabelTicks=0;
				actor.priority=0;
				break;
			default :
				// Unknown types become -1 and are unlinked by the next updateAll.
				actor.type = -1;
				break;
		}
		// Initial flag 1 hides the sprite as well.
		if (actor.sprite != null && actor.hasFlag(1)) {
			actor.setHidden(true);
		}
		insert(actor, layer);
		return actor;
	}
	/**
	 * enabled gives the range -127..255, otherwise 127..0; value is not read.
	 */
	public final void setBounds(int value, boolean enabled) {
		if (enabled){
			boundMin = -127;
			boundMax = 255;
		}
		else{
			boundMin = 127;
			boundMax = 0;
		}
	}
	/**
	 * The 128 x 146 view widened by 24 pixels left and right and by 48 top and bottom.
	 */
	private static boolean isInView(int x, int y) {
		return (x > -24 && x < 152 && y > -48 && y < 194);
	}
	/**
	 * True only on the update where key 11 or 5 was just released and the hero's saved screen
	 * position is within 50 pixels of the rectangle centre. Example: centre (52,72), hero
	 * (52,110), distance about 38.
	 */
	static boolean isNear(int x, int y, int width, int height) {
		int distance;
		int centerX;
		int centerY;
		int key;
		if ((key = Game.findJustReleasedKey()) == 11 || key == 5) {
			centerX = x + width/2;
			centerY = y + height/2;
			distance = Game.squareRoot((heroScreenX-centerX)*(heroScreenX-centerX) + (heroScreenY-centerY)*(heroScreenY-centerY));
			if (distance < 50) {
				return true;
			}
			return false;
		}
		return false;
	}
	static boolean isPointerInRect(int x, int y, int width, int height) {
		return false;
	}
	/**
	 * True only for a right-angle turn between the horizontal codes 128/256 and the vertical codes
	 * 64/192; a direction of 0 gives false.
	 */
	private static boolean isTurnAllowed(int current, int next) {
		if (current == 128 || current == 256) {
			if (next == 192 || next == 64)
				return true;
		} else if ((current == 64 || current == 192)) {
			if (next == 256 || next == 128)
				return true;
		}
		return false;
	}
	/**
	 * Free means inside the layer 3 bounds with tile value 0; box tiles (100) and all other values
	 * block.
	 */
	private static boolean isTileFree(int tileX, int tileY) {
		int nextValue;
		if (tileY < 0 || tileY >= Sprite.layerHeight(3)) {
			return false;
		}
		if (tileX < 0 || tileX >= Sprite.layerWidth(3)) {
			return false;
		}
		if ((nextValue = Sprite.tileAt(3, tileX, tileY)) == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Starts the level of the given actor, as type 102 does when stepped on.
	 */
	static void enterLevel(int actorId) {
		Actor second;
		Actor order = Game.findActorById(actorId);
		Actor first = Game.findActorById(order.params[8]);
		second = Game.findActorById(order.params[9]);
		StageScreen.startLevel(order.params[7], first, second);
		Game.setPlayState(102);
	}
	/**
	 * Keeps freeTile if it is walkable, otherwise moves it to a walkable neighbour, trying right,
	 * left, below, above. Returns false when none is found or the goal is the hero's own tile.
	 */
	private static boolean findNextStep() {
		if (Sprite.tileAt(3, freeTile[0], freeTile[1]) == 0) {
			if (playerTile[0] == freeTile[0] && playerTile[1] == freeTile[1])
				return false;
			else
				return true;
		}
		if (Sprite.tileAt(3, freeTile[0] + 1, freeTile[1]) == 0) {
			freeTile[0]++;
			if (playerTile[0] == freeTile[0] && playerTile[1] == freeTile[1])
				return false;
			else
				return true;
		}
		if (Sprite.tileAt(3, freeTile[0] - 1, freeTile[1]) == 0) {
			freeTile[0]--;
			if (playerTile[0] == freeTile[0] && playerTile[1] == freeTile[1])
				return false;
			else
				return true;
		}
		if (Sprite.tileAt(3, freeTile[0], freeTile[1] + 1) == 0) {
			freeTile[1]++;
			if (playerTile[0] == freeTile[0] && playerTile[1] == freeTile[1])
				return false;
			else
				return true;
		}
		if (Sprite.tileAt(3, freeTile[0], freeTile[1] - 1) == 0) {
			freeTile[1]--;
			if (playerTile[0] == freeTile[0] && playerTile[1] == freeTile[1])
				return false;
			else
				return true;
		}
		return false;
	}
	/**
	 * Stops the hero, cancels path walking, and sets both hero and partner to the hero's idle
	 * animation.
	 */
	private static void stopPlayer() {
		pathIndex = -1;
		Game.playerActor.velocityX = 0;
		Game.playerActor.velocityY = 0;
		Game.playerActor.mode = 0;
		Game.playerActor.sprite.setAnimation(Game.playerActor.sprite.getAnimation() % 4, -1);
		partner.sprite.setAnimation(Game.playerActor.sprite.getAnimation() % 4, -1);
	}
	/**
	 * Returns the centre of the 12-pixel tile holding position, in fixed point. Example: pixel 40
	 * is in tile 3, so 42 << 8, which is 10752.
	 */
	private static int alignToTile(int position, boolean alignX) {
		if (alignX)
			return (position>>8) / 12 * 12 + 6<<8;
		else
			return (position>>8) / 12 * 12 + 6<<8;
	}
	/**
	 * Sets velocity on one axis and the walking animation: 128 right (7), 256 left (5), 192 up
	 * (4), 64 down (6). Other codes leave velocity zero and the animation unchanged.
	 */
	final void setVelocity(int dir, int speed) {
		velocityX = 0;
		velocityY = 0;
		if (dir == 128) {
			sprite.setAnimation(7, -1);
			velocityX = speed;
		} else if (dir == 256) {
			sprite.setAnimation(5, -1);
			velocityX = -speed;
		} else if (dir == 192) {
			sprite.setAnimation(4, -1);
			velocityY = -speed;
		} else if (dir == 64) {
			sprite.setAnimation(6, -1);
			velocityY = speed;
		}
			// With speed 0 the walking animation becomes its idle counterpart, animation mod 4.
			if (speed == 0)
				sprite.setAnimation(sprite.getAnimation() % 4, -1);
	}
	/**
	 * Squared pixel distance; the shift binds after the subtraction, so each axis is (a - b) >> 8.
	 */
	private static int distanceSquared(int x1, int y1, int x2, int y2) {
		int dx = x1 - x2>>8;
		int dy = y1 - y2>>8;
		return dx * dx + dy * dy;
	}
}
