/*
 * Loads one level from a record stream into per-cell arrays and then draws it as an isometric
 * view. load reads records that build rooms, doors, floor patterns and units, keeps some records
 * until every room exists, then merges region nodes and runs the kept steps in a fixed order.
 * Three int arrays indexed by row * mapCols + col hold tile and wall bits, occupancy and region
 * bits, and timed-effect or kind bits, while units live in the shared entities table and chain per
 * cell through link bits. paint needs load and allocBuffer first: it scrolls a wrapping back
 * buffer of floor tiles, then draws walls and unit chains in row order, roofs, weather and
 * overlays. The class also assembles PNG byte arrays and palette chunks from packed resources and
 * mirrors indexed images in place.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {
	/**
	 * Cell indices of chain heads in drawing order, filled by drawSprites each frame and ended by
	 * -1; load sizes it like entities.
	 */
	private short[] visibleTiles;
	/**
	 * Two bytes per edge style nibble: the decor tile for outer wall runs and an alternate that
	 * decorBits can select, where -1 means there is no alternate.
	 */
	private static final byte[] edgeTilePairs;
	/**
	 * Outer wall tile for each edge style nibble 0-12, read through pickTile.
	 */
	private static final byte[] edgeBaseTiles;
	/**
	 * Floor type chosen by the low nibble of a room style.
	 */
	private static final byte[] floorTiles;
	/**
	 * Inner wall tile chosen by bits 16-19 of a room style; opcode 45 also compares against its
	 * length to split its style value.
	 */
	private static final byte[] wallTiles;
	/**
	 * Five ints per entry (x, y, width, height, levels), pushed by buildRoom and consumed by
	 * flushDraws.
	 */
	private int[] pendingDraws;
	private int pendingCount;
	/**
	 * {from, to} floor-type rules that flushDraws applies in this order below each pushed room:
	 * type 1 becomes 2, then type 3 becomes 2.
	 */
	private static byte[][] floorReplacements = new byte[][]{{1, 2}, {3, 2}};
	/**
	 * Replacement floor type for each level-0 type 0-25, filled from rubbleTable; damageArea uses
	 * it, and a type missing from the table maps to 0.
	 */
	private byte[] tileIndexByType;

	/**
	 * Pairs {type, replacement}; loadTileTables queues each replacement's floor frame and copies
	 * the pair into tileIndexByType.
	 */
	private static byte[][] rubbleTable = {{1, 24}, {6, 13}, {3, 24}, {23, 25},
	                              {4, 18}, {5, 18}, {19, 18},
	                              {8, 14}, {21, 22},
	                              {9, 11}, {12, 11}, {10, 11},
	                              {2, 25}, {15, 18}, {16, 18}, {17, 18},
	                              {7, 20}, {13, 13}, {14, 14}, {18, 18}, {20, 20}, {22, 22}, {24, 24}, {25, 25}, {11, 11}};

	/**
	 * Entity the camera centres on; load sets it to 1, the player.
	 */
	public int focusUnit;
	/**
	 * Entity that gets the pointer arrow and the minimap arrow; 0 means none.
	 */
	public int objectiveUnit;
	/**
	 * image | unit << 16 of the objective unit as drawn this frame, or -1 when it was not drawn or
	 * got a marker instead.
	 */
	private int objectiveImage;
	private int markerCount;
	/**
	 * Entries image | unit << 16 for drawHighlights; markerCount of them are valid each frame.
	 */
	private int[] markers;
	/**
	 * frameTime up to which paint jitters the camera.
	 */
	private int shakeUntil;
	/**
	 * When set, the next paint fills the view instead of drawing the scene, then clears it.
	 */
	private boolean dimScreen;
	public Random random;
	/**
	 * Screen corners of the roof being drawn, written by drawRoofs and read by fillRoof.
	 */
	private static int[] outlineCornersX;
	private static int[] outlineCornersY;
	/**
	 * Raw records kept by deferRecord until runDeferredRecords, released afterwards.
	 */
	private byte[][] deferredRecords;
	private int deferredRecordCount;
	private int deferredCount;
	/**
	 * Entries (cells to shift) << 16 | unit from setFootprint, applied by applyDeferred.
	 */
	private int[] deferredMoves;
	private boolean weatherEnabled;
	/**
	 * Kept between 0 and 400 by advanceTime; paint draws particles while it is above 0.
	 */
	public int weatherLevel;
	/**
	 * Size of the back buffer in 10-px strips, columns and rows.
	 */
	private int bufferCols;
	private int bufferRows;
	private Image backBuffer;
	private Graphics bufferGraphics;
	/**
	 * Map pixel shown at the buffer's logical top-left, a multiple of 10 after centerView.
	 */
	private int bufferOriginX;
	private int bufferOriginY;
	/**
	 * Number of 10-px columns (rows for the Y field) the ring buffer has wrapped: positive after
	 * scrolling right or down, negative after scrolling left or up.
	 */
	private int bufferShiftX;
	private int bufferShiftY;
	/**
	 * Buffer x (y for splitHeight) where the wrapped part ends and the unwrapped part begins;
	 * equal to the buffer size when nothing is wrapped.
	 */
	private int splitWidth;
	private int splitHeight;
	/**
	 * Map x shown at buffer x 0; rightPartX is the map x shown at buffer x splitWidth, and
	 * topPartY and bottomPartY do the same for rows. Strips drawn along the other axis use them to
	 * fetch both parts.
	 */
	private int leftPartX;
	private int rightPartX;
	private int topPartY;
	private int bottomPartY;
	/**
	 * Makes drawScene rebuild the whole buffer on the next paint instead of scrolling it.
	 */
	public boolean needsRedraw;
	/**
	 * Time counter advanced by advanceTime; timed cell effects store their expiry against it.
	 */
	private int frameTime;
	private int[] crcTable;
	/**
	 * Closed doors as floor << 16 | cell, added by cutDoor and trimmed to pendingHitCount at the
	 * end of load.
	 */
	private int[] pendingHits;
	private int pendingHitCount;
	public int viewWidth;
	public int viewHeight;
	private int viewX;
	private int viewTop;
	/**
	 * Sixteen ints per node, node 0 unused: [0] group id, [1]-[8] corner x and y pairs with screen
	 * coordinates in the high 16 bits, x, y, width and height in the low 16 bits of [1]-[4], and
	 * [9] the roof colour.
	 */
	private int[] regionNodes;
	/**
	 * Per group id, nonzero when that group's roof is drawn; advanceTime rewrites it.
	 */
	private int[] regionActive;
	private int regionCount;
	private int nodeCount;
	/**
	 * Roof colours indexed by a room's wall level count minus one, set in load.
	 */
	private int[] palette;
	/**
	 * x << 16 | y cells just outside one-cell doors, consumed by flushFlood.
	 */
	private int[] floodQueue;
	private int floodCount;
	private Image[] images;
	/**
	 * Per image: load state in bits 0-3 and drawing offsets plus 127 in bits 4-11 (x) and 12-19
	 * (y).
	 */
	private int[] imageFlags;
	/**
	 * First image index of each sprite; imageCount holds how many images follow.
	 */
	private short[] imageStart;
	private short[] imageCount;
	/**
	 * Shared with family. [0] kind in bits 0-7, state in 16-23, footprint width-1 in 24-27 and
	 * height-1 in 28-31; [1] and [2] positions with 13 fraction bits; [3] facing in 0-3, next unit
	 * on the same cell in 4-15, frame 16-22, sprite 23-29, mirror bit 30, queued bit 31.
	 */
	private int[][] entities;
	/**
	 * Per cell: wall bits for levels 0-2 in groups of three (1 the y+1 face, 2 the x+1 face, 4
	 * wall present), level types in bits 9-15, 16-22 and 23-29, and blocking bit 30.
	 */
	private int[] tiles;
	/**
	 * Per cell: two region bytes, bits 0-7 for the triangle where subX > subY and bits 8-15 for
	 * the other, each a node id in bits 0-5 with 64 for interior and 128 for edge; wall level
	 * count in bits 16-17; closed door bit 18; targetable bit 19; chain head in bits 20-31.
	 */
	public int[] cellOccupancy;
	/**
	 * Per cell: a kind in bits 0-6 (from fillRegion) and dot counts for two wall faces in bits 7-9
	 * and 10-12 (from fireShot). Timed effects store an expiry time in bits 0-27 and their kind
	 * in bits 28-31. shadeCircle overwrites the whole value but puts the low 7 bits back.
	 */
	private int[] cellShade;
	/**
	 * (mapRows + mapCols) * 10, the width of the projected map.
	 */
	private int mapWidthPx;
	/**
	 * Screen x of cell (0, 0)'s bounding box; load's formula reduces to 10 * (mapRows - 1), which
	 * puts cell (0, mapRows - 1) at x 0.
	 */
	private int originOffset;
	/**
	 * Last pixel row of the projected map, the bottom of cell (mapCols - 1, mapRows - 1).
	 */
	private int maxScreenY;
	/**
	 * Top limit for the camera: 0, lowered by layWallRun for walls that rise above the first
	 * cells.
	 */
	private int minScreenY;
	/**
	 * Map pixel at the view's top-left. paint subtracts viewTop from cameraY once the buffer and
	 * spans are done, so later drawing lands below the top band.
	 */
	private int cameraX;
	private int cameraY;
	public int mapCols;
	public int mapRows;
	/**
	 * Per map row, the first and last visible column at 2 * row and 2 * row + 1, valid between
	 * spanFirst and spanLast after computeSpans.
	 */
	private int[] rowSpans;
	private int spanFirst;
	private int spanLast;
	private Family family;
	private int hiddenCount;
	/**
	 * image | unit << 16 entries for drawHiddenMarkers; hiddenCount of them each frame.
	 */
	private int[] hiddenQueue;
	/**
	 * Screen position and image of the family's target entity, kept for drawReticle.
	 */
	private int selX;
	private int selY;
	private int selSprite;
	private boolean selectionPending;
	/**
	 * Filled in the constructor; readers mask the index to 0-255.
	 */
	private short[] sineTable;
	/**
	 * Weather particles, three ints each: x, y and an image offset 1-3; 45 particles in all.
	 */
	private int[] particles;

	/**
	 * Copies image tables and view size from family, builds the CRC and sine tables, and places
	 * particles from a Random with a fixed seed, so the particle layout is the same in every run.
	 */
	public TileMapView(Family family) {
		this.family = family;
		this.imageFlags = family.imageFlags;
		this.imageStart = family.imageStart;
		this.imageCount = family.imageCount;
		this.viewWidth = Family.viewWidth;
		this.viewHeight = Family.viewHeight;
		this.crcTable = buildCrcTable();
		// sine table with 256 steps per turn, scaled by 16384
		int sin = 0;
		int cos = 16384;
		this.sineTable = new short[256];

		for (int i = 0; i < 256; ++i) {
			this.sineTable[i] = (short) sin;
			// Each step rotates the (cos, sin) pair by 402 / 16384 radians, which is close to 2π /
			// 256, so 256 steps make one turn.
			cos -= sin * 402 >> 14;
			sin += cos * 402 >> 14;
		}

		this.random = new Random(0x1234567L);
		this.particles = new int[135];
		int pos = 0;

		for (int i = 0; i < 45; ++i) {
			// Bits 0-7 scale to an x across the view and bits 16-23 to a y: a byte of 128 with
			// viewWidth 176 gives x 88. Images alternate between offsets 1 and 2, and every sixth
			// particle uses 3.
			int value = this.nextRandom();
			this.particles[pos++] = (value & 255) * this.viewWidth >> 8;
			this.particles[pos++] = (value >> 16 & 255) * this.viewHeight >> 8;
			this.particles[pos] = (i & 1) + 1;
			if (i % 6 == 0) {
				this.particles[pos] = 3;
			}

			++pos;
		}

		this.palette = new int[3];
		// These arrays are static but each new instance allocates them again.
		outlineCornersX = new int[4];
		outlineCornersY = new int[4];
	}

	/**
	 * Inserts unit into the chain of the cell under its position and returns that cell; its link
	 * bits must be clear, as detachUnit leaves them. Kinds 41 and above go to the tail. For the
	 * rest, kinds 38 and up count as state 0x10000. A unit with state 0, or whose sub-x is below
	 * the head's sub-y while the head has a nonzero state, becomes the head; otherwise it goes
	 * before the first later unit with a nonzero state whose sub-y exceeds its sub-x, or at the
	 * tail.
	 */
	public final int reserveCell(int unit) {
		int col = this.entities[unit][1] >> 13;
		int row = this.entities[unit][2] >> 13;
		int cell = row * this.mapCols + col;
		int occupant;
		// An empty cell takes the unit as head directly. Chain order is drawing order, since
		// drawUnit starts at the head.
		if ((occupant = this.cellOccupancy[cell] >> 20) != 0) {
			if ((this.entities[unit][0] & 0xff) >= 41) {
				int tail = this.findChainTail(occupant, 0);
				this.entities[tail][3] |= unit << 4;
			} else {
				int unitSubX = this.entities[unit][1] & 0x1fff;
				int occupantSubY = this.entities[occupant][2] & 0x1fff;
				int unitState = 0x10000;
				if ((this.entities[unit][0] & 0xff) < 38) {
					unitState = this.entities[unit][0] & 0xff0000;
				}

				int occupantState = 0x10000;
				if ((this.entities[occupant][0] & 0xff) < 38) {
					occupantState = this.entities[occupant][0] & 0xff0000;
				}

				if (unitState != 0 && (unitSubX >= occupantSubY || occupantState == 0)) {
					int prev = occupant;

					for (int next = this.nextUnitAt(prev); next != 0; next = this.nextUnitAt(prev)) {
						int nextSubY = this.entities[next][2] & 0x1fff;
						int nextState = 0x10000;
						if ((this.entities[next][0] & 0xff) < 38) {
							nextState = this.entities[next][0] & 0xff0000;
						}

						if (unitState == 0 || unitSubX < nextSubY && nextState != 0) {
							this.entities[prev][3] &= ~0xfff0;
							this.entities[prev][3] |= unit << 4;
							this.entities[unit][3] |= next << 4;
							return cell;
						}

						prev = next;
					}

					this.entities[prev][3] |= unit << 4;
					return cell;
				}

				this.cellOccupancy[cell] &= 0xfffff;
				this.cellOccupancy[cell] |= unit << 20;
				this.entities[unit][3] |= occupant << 4;
			}
		} else {
			this.cellOccupancy[cell] |= unit << 20;
		}

		return cell;
	}

	/**
	 * Removes the unit from its cell's chain and clears its link. Kinds with unitStats[kind][1] ==
	 * 0 also clear blocking bits over their footprint, which reaches width cells left and height
	 * cells up from the anchor cell. Mode 10 clears rather than sets, and skips cells where
	 * hasWallAt(cell, 0) is true.
	 */
	public final void detachUnit(int unit) {
		int[] entity = this.entities[unit];
		int col = entity[1] >> 13;
		int row = entity[2] >> 13;
		int cell = row * this.mapCols + col;
		int head = this.cellOccupancy[cell] >> 20;
		int next = this.nextUnitAt(unit);
		if (unit == head) {
			this.cellOccupancy[cell] &= 0xfffff;
			this.cellOccupancy[cell] |= next << 20;
		} else {
			// With a target, findChainTail returns the unit whose link points at it, the
			// predecessor, so unit has to be in this chain.
			int prev = this.findChainTail(head, unit);
			this.entities[prev][3] &= ~0xfff0;
			this.entities[prev][3] |= next << 4;
		}

		entity[3] &= ~0xfff0;
		int kind = this.entities[unit][0] & 0xff;
		if (this.family.unitStats[kind][1] == 0) {
			int width = (this.entities[unit][0] & 0xf000000) >> 24;
			int height = (this.entities[unit][0] & 0xf0000000) >> 28;
			this.setFlagRect(col - width, row - height, width + 1, height + 1, 10);
		}

	}

	/**
	 * Follows links from unit until the next one equals target and returns the one before it; a
	 * target of 0 gives the chain's tail.
	 */
	private int findChainTail(int unit, int target) {
		int next;
		if ((next = this.nextUnitAt(unit)) == target) {
			return unit;
		} else {
			return this.findChainTail(next, target);
		}
	}

	/**
	 * Makes the buffer at least one 10-px strip larger than the view area, so an offset of up to
	 * 10 px inside it still covers the view: width 176 gives 176 / 10 + 1 + 1 = 19 strips, 190 px.
	 * It reads viewTop, which load sets to 30.
	 */
	public final void allocBuffer() {
		int height = this.viewHeight;
		int width = this.viewWidth;
		int areaHeight = height - this.viewTop;
		this.bufferCols = width / 10 + 1;
		this.bufferRows = areaHeight / 10 + 1;
		if (width % 10 != 0) {
			++this.bufferCols;
		}

		if (areaHeight % 10 != 0) {
			++this.bufferRows;
		}

		this.backBuffer = Image.createImage(this.bufferCols * 10, this.bufferRows * 10);
		this.bufferGraphics = this.backBuffer.getGraphics();
		this.needsRedraw = true;
	}

	/**
	 * paint needs allocBuffer again after this.
	 */
	public final void freeBuffer() {
		this.backBuffer = null;
		this.bufferGraphics = null;
	}

	/**
	 * Redraws the whole buffer unwrapped at the origin centerView picks and resets every split
	 * field to the unwrapped layout, so the scrolling path in drawScene starts from a known state.
	 */
	private void resetBuffer() {
		this.centerView();
		this.drawTileRegion(this.bufferOriginX, this.bufferOriginY, this.backBuffer.getWidth(),
		                    this.backBuffer.getHeight(), this.bufferGraphics, 0, 0);
		this.bufferShiftX = 0;
		this.bufferShiftY = 0;
		this.splitWidth = this.backBuffer.getWidth();
		this.splitHeight = this.backBuffer.getHeight();
		this.leftPartX = this.bufferOriginX;
		this.topPartY = this.bufferOriginY;
		this.rightPartX = this.bufferOriginX + this.backBuffer.getWidth();
		this.bottomPartY = this.bufferOriginY + this.backBuffer.getHeight();
		this.needsRedraw = false;
	}

	/**
	 * Snaps the camera position to a multiple of 10; Java division rounds toward zero, so a
	 * cameraY of -13 gives -10.
	 */
	private void centerView() {
		this.clampCamera(false);
		this.bufferOriginX = this.cameraX / 10 * 10;
		this.bufferOriginY = this.cameraY / 10 * 10;
	}

	// scrolls the wrapping back buffer by 10 pixel strips and blits it to the screen
	private void drawScene(Graphics g) {
		int width = this.backBuffer.getWidth();
		int height = this.backBuffer.getHeight();
		int offsetX;
		int offsetY;
		if (!this.needsRedraw) {
			// dx and dy are how far the camera has moved from the buffer origin; the loops below
			// scroll the buffer in 10-px steps until that offset is back in range.
			int dx = this.cameraX - this.bufferOriginX;
			int dy = this.cameraY - this.bufferOriginY;
			// A negative offset takes one extra step so the origin ends at or before the camera:
			// dx -3 gives 1 step and offset 7, dx -13 gives 2 steps and offset 7, dx 13 gives 1
			// step and offset 3.
			int stepsX = Math.abs(dx) / 10;
			int stepsY = Math.abs(dy) / 10;
			if (dx < 0) {
				++stepsX;
			}

			if (dy < 0) {
				++stepsY;
			}

			for (; stepsX > 0; --stepsX) {
				int srcX;
				int destX;
				// Scrolling right: the column just past the buffer's right edge, map x
				// bufferOriginX + width, goes into the slot at bufferShiftX * 10, which holds the
				// oldest column. From shift 0 this starts a split where buffer x 0 shows srcX and
				// buffer x 10 onward the old origin + 10.
				if (dx >= 10) {
					srcX = this.bufferOriginX + width;
					destX = this.bufferShiftX * 10;
					this.rightPartX += 10;
					this.splitWidth = destX + 10;
					this.bufferOriginX += 10;
					if (this.bufferShiftX == 0) {
						this.leftPartX = srcX;
						this.rightPartX = this.bufferOriginX;
					} else if (this.bufferShiftX < 0) {
						destX += width;
						this.splitWidth += width;
					}

					++this.bufferShiftX;
				} else {
					// Scrolling left: the new leftmost column, the new bufferOriginX, goes into
					// the slot just below the current split; at shift 0 or less that slot wraps to
					// the end of the buffer.
					destX = this.bufferShiftX * 10 - 10;
					this.rightPartX -= 10;
					this.bufferOriginX -= 10;
					if (this.bufferShiftX <= 0) {
						destX += width;
						if (this.bufferShiftX == 0) {
							this.rightPartX = this.bufferOriginX;
						}
					}

					this.splitWidth = destX;
					--this.bufferShiftX;
					srcX = this.bufferOriginX;
				}

				// After the ring has wrapped a full buffer width, or has scrolled back to an
				// aligned layout, the slots are back in map order, so the fields return to the
				// unwrapped state.
				if (this.bufferShiftX <= -this.bufferCols
				    || this.bufferShiftX >= this.bufferCols || this.splitWidth == 0) {
					this.bufferShiftX = 0;
					this.splitWidth = width;
					this.leftPartX = this.bufferOriginX;
					this.rightPartX = this.bufferOriginX + width;
				}

				// The new column is drawn in up to two parts because rows may be wrapped too:
				// buffer y 0 to splitHeight shows map y topPartY onward, the rest bottomPartY
				// onward.
				this.drawTileRegion(srcX, this.topPartY, 10, this.splitHeight,
				                    this.bufferGraphics, destX, 0);
				if (this.splitHeight < height) {
					this.drawTileRegion(srcX, this.bottomPartY, 10, height - this.splitHeight,
					                    this.bufferGraphics, destX, this.splitHeight);
				}
			}

			// The same steps for rows, with each horizontal strip fetched from leftPartX and
			// rightPartX to follow the column split.
			for (; stepsY > 0; --stepsY) {
				int srcY;
				int destY;
				if (dy >= 10) {
					srcY = this.bufferOriginY + height;
					this.bottomPartY += 10;
					destY = this.bufferShiftY * 10;
					this.splitHeight = destY + 10;
					this.bufferOriginY += 10;
					if (this.bufferShiftY == 0) {
						this.topPartY = srcY;
						this.bottomPartY = this.bufferOriginY;
					} else if (this.bufferShiftY < 0) {
						destY += height;
						this.splitHeight += height;
					}

					++this.bufferShiftY;
				} else {
					this.bottomPartY -= 10;
					destY = this.bufferShiftY * 10 - 10;
					this.bufferOriginY -= 10;
					if (this.bufferShiftY <= 0) {
						destY += height;
						if (this.bufferShiftY == 0) {
							this.bottomPartY = this.bufferOriginY;
						}
					}

					this.splitHeight = destY;
					--this.bufferShiftY;
					srcY = this.bufferOriginY;
				}

				if (this.bufferShiftY <= -this.bufferRows
				    || this.bufferShiftY >= this.bufferRows || this.splitHeight == 0) {
					this.bufferShiftY = 0;
					this.splitHeight = height;
					this.topPartY = this.bufferOriginY;
					this.bottomPartY = this.bufferOriginY + height;
				}

				this.drawTileRegion(this.leftPartX, srcY, this.splitWidth, 10,
				                    this.bufferGraphics, 0, destY);
				if (this.splitWidth < width) {
					this.drawTileRegion(this.rightPartX, srcY, width - this.splitWidth, 10,
					                    this.bufferGraphics, this.splitWidth, destY);
				}
			}

			offsetY = this.cameraY - this.bufferOriginY;
			offsetX = this.cameraX - this.bufferOriginX;
		} else {
			this.resetBuffer();
			offsetX = this.cameraX - this.bufferOriginX;
			offsetY = this.cameraY - this.bufferOriginY;
		}

		// The buffer is drawn shifted back by the wrapped strips. The extra copies beside and
		// below it cover the wrapped parts, so there are up to four draws.
		int drawX = -this.bufferShiftX * 10 - offsetX;
		int drawY = -this.bufferShiftY * 10 - offsetY + this.viewTop;
		int wrapY;
		if (this.bufferShiftY >= 0) {
			wrapY = drawY + height;
		} else {
			wrapY = drawY - height;
		}

		g.drawImage(this.backBuffer, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		if (wrapY < this.viewHeight) {
			g.drawImage(this.backBuffer, drawX, wrapY, Graphics.TOP | Graphics.LEFT);
		}

		int wrapX;
		// Example: bufferShiftX 2 and offsetX 4 give drawX -24, so buffer x 20, which holds map
		// bufferOriginX, lands at screen x -4; the copy at drawX + width shows slots 0-19, the
		// wrapped columns, to its right.
		if (this.bufferShiftX >= 0) {
			wrapX = drawX + width;
		} else {
			wrapX = drawX - width;
		}

		if (wrapX < this.viewWidth) {
			g.drawImage(this.backBuffer, wrapX, drawY, Graphics.TOP | Graphics.LEFT);
			if (wrapY < this.viewHeight) {
				g.drawImage(this.backBuffer, wrapX, wrapY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Renders the floor of the map pixel rectangle (x, y, width, height) into g at (destX, destY):
	 * clears it to the background colour, then draws each cell's level-0 floor image where the
	 * cell has no level-0 wall bits. It walks the spans from computeSpans and advances spanFirst
	 * itself, so the spans are used up afterwards and paint computes them again.
	 */
	private void drawTileRegion(int x, int y, int width, int height,
	                            Graphics g, int destX, int destY) {
		this.computeSpans(x, y, width, height);
		g.setClip(destX, destY, width, height);
		g.setColor(-15198444);
		g.fillRect(destX, destY, width, height);
		int shiftX = x - destX;
		int shiftY = y - destY;
		int rowStart = this.spanFirst * this.mapCols;
		int spanIndex = this.spanFirst << 1;

		while (this.spanFirst <= this.spanLast) {
			int first = this.rowSpans[spanIndex++];
			// Along a map row each column steps 10 px right and 5 px down.
			int px = this.screenXSpan(first, this.spanFirst) - shiftX;
			int py = this.screenYSpan(first, this.spanFirst) - shiftY;
			int cell = rowStart + first;
			int last = this.rowSpans[spanIndex++] - first + cell;

			for (; cell <= last; ++cell) {
				int tile;
				if (((tile = this.tiles[cell]) & 7) == 0) {
					// Floor images start at index 13, offset by the tile type in bits 9-15.
					g.drawImage(this.images[(tile >> 9 & 0x7f) + 13], px, py, Graphics.TOP | Graphics.LEFT);
				}

				px += 10;
				py += 5;
			}

			rowStart += this.mapCols;
			++this.spanFirst;
		}

	}

	/**
	 * Drops the per-level arrays and the buffer; load and allocBuffer create them again.
	 */
	public final void releaseData() {
		this.tiles = null;
		this.cellOccupancy = null;
		this.cellShade = null;
		this.pendingHits = null;
		this.regionNodes = null;
		this.regionActive = null;
		this.rowSpans = null;
		this.hiddenQueue = null;
		this.entities = null;
		this.visibleTiles = null;
		this.tileIndexByType = null;
		this.markers = null;
		this.freeBuffer();
	}

	/**
	 * Sets the level-0 tile type over the rectangle except on cells where hasWallAt(cell, 0) is
	 * true. Clearing bits 0-15 drops the face bits of all three levels as well. There is no
	 * clipping, so the rectangle must lie inside the map.
	 */
	private void paintFloor(int x, int y, int width, int height, int tile) {
		int endY = height + y;
		// Queues the floor frame once, since every cell gets the same type.
		this.queueFrame(0, tile);
		int bits = tile << 9;

		for (; y < endY; ++y) {
			int cell = y * this.mapCols + x;

			for (int i = width; i > 0; --i) {
				if (!this.hasWallAt(cell, 0)) {
					this.tiles[cell] &= ~0xffff;
					this.tiles[cell] |= bits;
				}

				++cell;
			}
		}

	}

	/**
	 * Sets load state 3 only when the image's low four flag bits are 0, so an image already in
	 * another state keeps it.
	 */
	private void markNeeded(int image) {
		if ((this.imageFlags[image] & 0xf) == 0) {
			this.imageFlags[image] &= ~0xf;
			this.imageFlags[image] |= 3;
		}

	}

	/**
	 * Writes region | flags into cells' region bytes. Lines one cell high or wide are clipped to
	 * the map; larger rectangles are not. Mode 1 writes both bytes. Mode 2 writes only bytes still
	 * 0: both when both are free, otherwise the free one. Adding 4 limits mode 2 to bits 8-15 and
	 * adding 8 to bits 0-7, so mode 6 on a cell whose high byte is taken writes nothing.
	 */
	private void paintEdge(int x, int y, int width, int height,
	                       int region, int flags, int mode) {
		int value = region | flags;
		if (height == 1) {
			if (y < 0) {
				return;
			}

			if (x < 0) {
				width += x;
				x = 0;
			}

			if (x + width > this.mapCols) {
				width = this.mapCols - x;
			}
		} else if (width == 1) {
			if (x < 0) {
				return;
			}

			if (y < 0) {
				height += y;
				y = 0;
			}

			if (y + height > this.mapRows) {
				height = this.mapRows - y;
			}
		}

		int rowCell = y * this.mapCols + x;
		int endCell = rowCell + height * this.mapCols;

		for (; rowCell < endCell; rowCell += this.mapCols) {
			int cell = rowCell;

			for (int i = width; i > 0; --i) {
				boolean write = false;
				boolean highFree = false;
				boolean lowFree = false;
				int cellMode = mode;
				if ((mode & 1) == 1) {
					write = true;
				} else if ((cellMode & 2) == 2) {
					if ((this.cellOccupancy[cell] & 0xff00) == 0) {
						highFree = true;
					}

					if ((this.cellOccupancy[cell] & 0xff) == 0) {
						lowFree = true;
					}

					if ((cellMode & 4) == 4) {
						if (highFree) {
							write = true;
						}
					} else if ((cellMode & 8) == 8) {
						if (lowFree) {
							write = true;
						}
					} else if (highFree) {
						write = true;
						if (!lowFree) {
							cellMode = 4;
						}
					} else if (lowFree) {
						write = true;
						cellMode = 8;
					}
				}

				if (write) {
					if ((cellMode & 4) == 4 || (cellMode & 8) == 0) {
						this.cellOccupancy[cell] &= ~0xff00;
						this.cellOccupancy[cell] |= value << 8;
					}

					if ((cellMode & 4) == 0) {
						this.cellOccupancy[cell] &= ~0xff;
						this.cellOccupancy[cell] |= value;
					}
				}

				++cell;
			}
		}

	}

	// merges overlapping region nodes until every node carries the lowest id of its group
	private void buildRegions() {
		int end = this.nodeCount << 4;

		boolean stable;
		do {
			stable = true;
			this.regionCount = 0;

			for (int first = 16; first < end; first += 16) {
				int firstId = this.regionNodes[first + 0];
				int firstX = this.regionNodes[first + 1] & 0xffff;
				int firstY = this.regionNodes[first + 2] & 0xffff;
				int firstW = this.regionNodes[first + 3] & 0xffff;
				int firstH = this.regionNodes[first + 4] & 0xffff;

				for (int second = 16; second < end; second += 16) {
					int secondId = this.regionNodes[second + 0];
					if (firstId != secondId) {
						int secondX = this.regionNodes[second + 1] & 0xffff;
						int secondW = this.regionNodes[second + 3] & 0xffff;
						// Boxes that merely touch count as overlapping, since both tests use >=
						// and <=: a node ending at column 10 joins one starting at column 10. The
						// lower id is copied onto the other node, and the outer loop repeats until
						// a full pass changes nothing.
						if (firstX + firstW >= secondX && firstX <= secondX + secondW) {
							int secondY = this.regionNodes[second + 2] & 0xffff;
							int secondH = this.regionNodes[second + 4] & 0xffff;
							if (firstY + firstH >= secondY && firstY <= secondY + secondH) {
								if (firstId < secondId) {
									this.regionNodes[second + 0] = firstId;
								} else {
									this.regionNodes[first + 0] = secondId;
									firstId = secondId;
								}

								stable = false;
							}
						}
					}
				}

				// regionCount ends as the largest id seen in the last pass, and one is added below
				// so that id is a valid index into regionActive.
				if (firstId > this.regionCount) {
					this.regionCount = firstId;
				}
			}
		} while (!stable);

		++this.regionCount;
		this.regionActive = new int[this.regionCount];
	}

	/**
	 * Returns the offset (node * 16) of the first node whose cell box strictly contains the
	 * rectangle, or 0 when none does. A zero-size query is a point test: (5, 5) lies inside a node
	 * at (3, 3) sized 4 x 4 because 5 < 3 + 4.
	 */
	private int findRegionAt(int x, int y, int width, int height) {
		int end = this.nodeCount << 4;
		int right = width + x;
		int bottom = height + y;

		for (int node = 16; node < end; node += 16) {
			int nodeX = this.regionNodes[node | 1] & 0xffff;
			if (x >= nodeX) {
				int nodeY = this.regionNodes[node | 2] & 0xffff;
				if (y >= nodeY
				    && right < nodeX + (this.regionNodes[node | 3] & 0xffff)
				    && bottom < nodeY + (this.regionNodes[node | 4] & 0xffff)) {
					return node;
				}
			}
		}

		return 0;
	}

	/**
	 * Marks edge cells above and left of the room, repeating 19 * levels / 10 times (1, 3 or 5
	 * passes for 1-3 levels) and moving one cell up and left per pass. The modes only fill region
	 * bytes that are still free, and the two end cells of each pass get just one byte; a last
	 * corner cell closes the outline.
	 */
	private void drawFrame(int x, int y, int width, int height,
	                       int levels, int region) {
		for (int i = 19 * levels / 10; i > 0; --i) {
			this.paintEdge(x, y - 1, width - 1, 1, region, 128, 2);
			this.paintEdge(x + width - 1, y - 1, 1, 1, region, 128, 6);
			this.paintEdge(x - 1, y, 1, height - 1, region, 128, 2);
			this.paintEdge(x - 1, y + height - 1, 1, 1, region, 128, 10);
			this.paintEdge(x, y, 1, 1, region, 128, 2);
			--x;
			--y;
		}

		this.paintEdge(x, y, 1, 1, region, 128, 2);
	}

	/**
	 * Turns interior flags (bit 6 of each region byte) into edge flags (bit 7) over the rectangle
	 * and over a copy shifted one cell up and left, keeping the node ids; cells outside the map
	 * are skipped.
	 */
	private void clearFlags(int x, int y, int width, int height) {
		for (int pass = 2; pass > 0; --pass) {
			int rowCell = y * this.mapCols + x;
			int endX = x + width;

			for (int row = y; row < y + height; ++row) {
				int cell = rowCell;

				for (int col = x; col < endX; ++col) {
					if (this.inBounds(col, row)) {
						this.cellOccupancy[cell] &= ~0xc0c0;
						this.cellOccupancy[cell] |= 0x8080;
					}

					++cell;
				}

				rowCell += this.mapCols;
			}

			--y;
			--x;
		}

	}

	/**
	 * Builds a room or a single wall line and cuts its doors, each door given as length << 8 |
	 * offset along its side. A full room pushes a draw for flushDraws, paints the floor inside its
	 * border, adds a region node, tags the inside as interior and the bottom row and right column
	 * as edge, adds the frame, and lays four wall runs: top and left inner, bottom and right
	 * outer. A one-cell line inside an existing node joins it as interior, or else becomes an
	 * outer wall with no region.
	 */
	private void buildRoom(int x, int y, int width, int height,
	                             int levels, int style, int doorTop, int doorRight, int doorBottom,
	                             int doorLeft, int decorBits) {
		byte floor = floorTiles[style & 0xf];
		if (width != 1 && height != 1) {
			this.pushDraw(x, y, width, height, levels);
			this.paintFloor(x + 1, y + 1, width - 2, height - 2, floor);
			int region = this.addRegion(x, y, width, height, levels);
			// Mode 1 on a block larger than one cell is not clipped, so the room has to lie inside
			// the map.
			this.paintEdge(x, y, width - 1, height - 1, region, 64, 1);
			this.paintEdge(x, y + height - 1, width, 1, region, 128, 1);
			this.paintEdge(x + width - 1, y, 1, height - 1, region, 128, 1);
			this.drawFrame(x, y, width, height, levels, region);
			this.layWallRun(x, y, width - 1, 1, levels, style, false, decorBits);
			this.layWallRun(x, y + 1, 1, height - 2, levels, style, false, decorBits);
			this.layWallRun(x, y + height - 1, width, 1, levels, style, true, decorBits);
			this.layWallRun(x + width - 1, y, 1, height, levels, style, true, decorBits);
		} else {
			boolean outer = true;
			int region;
			if ((region = this.findRegionAt(x, y, width, height)) != 0) {
				outer = false;
				this.paintEdge(x, y, width, height, region, 64, 2);
			} else {
				this.paintEdge(x, y, width, height, 0, 128, 1);
				this.pushDraw(x, y, width, height, levels);
			}

			this.layWallRun(x, y, width, height, levels, style, outer, decorBits);
		}

		this.cutDoor(doorTop, decorBits, 1, floor, 1, style, x, y);
		this.cutDoor(doorRight, decorBits, 2, floor, 1, style, x + width - 1, y);
		this.cutDoor(doorBottom, decorBits, 4, floor, 1, style, x, y + height - 1);
		this.cutDoor(doorLeft, decorBits, 8, floor, 1, style, x, y);
	}

	/**
	 * Retypes an existing level-0 wall line along its longer axis: cells from x to x + length get
	 * 41 between end cells of 4, then the cell markAt steps from the start gets 14. Width 3 with
	 * markAt 2 gives 4, 41, 14, 4. Cells without a wall stay unchanged.
	 */
	private void placeMarkedRun(int x, int y, int width, int height, int markAt) {
		int startX = x;
		int startY = y;
		int stepX = 1;
		int stepY = 0;
		int length = width;
		if (height > width) {
			stepY = 1;
			stepX = 0;
			length = height;
		}

		this.retypeWall(x, y, 0, 4);

		for (; length > 1; --length) {
			x += stepX;
			y += stepY;
			this.retypeWall(x, y, 0, 41);
		}

		this.retypeWall(x + stepX, y + stepY, 0, 4);
		this.retypeWall(startX + markAt * stepX, startY + markAt * stepY, 0, 14);
	}

	/**
	 * Retypes length wall cells from x onward to 38 and the cell at x + length to 13, then places
	 * a new type-37 wall on the cell before x even if none was there. x 5 and width 3 give 37 at
	 * 4, 38 at 5-7 and 13 at 8.
	 */
	private void placeCappedRun(int x, int y, int width, int height) {
		int stepX = 1;
		int stepY = 0;
		int length = width;
		if (height > width) {
			stepY = 1;
			stepX = 0;
			length = height;
		}

		int endX = x + stepX * length;
		int endY = y + stepY * length;
		this.retypeWall(endX, endY, 0, 13);
		int cx = endX - stepX;
		int cy = endY - stepY;

		for (; length > 0; --length) {
			this.retypeWall(cx, cy, 0, 38);
			cx -= stepX;
			cy -= stepY;
		}

		this.placeWall(cx, cy, 0, 37);
	}

	/**
	 * Opens a door on one side of the room, with (x, y) the corner where that side starts: side 1
	 * is top, 2 right, 4 bottom, 8 left. Top and bottom doors run along x, left and right along y,
	 * starting offset cells in. A length of 0 does nothing, and one-cell doors also queue the cell
	 * just outside for flushFlood.
	 */
	private void cutDoor(int door, int decorBits, int side, int floor,
	                       int levels, int style, int x, int y) {
		int length;
		if ((length = door >> 8) <= 0) {
			return;
		}

		int offset = door & 0xff;
		boolean vertical = side == 2 || side == 4;
		int stepX = 0;
		int stepY = 0;
		if (side != 1 && side != 4) {
			if (side == 2 || side == 8) {
				stepY = 1;
				y += offset;
			}
		} else {
			stepX = 1;
			x += offset;
		}

		int tile = this.pickTile(style, vertical, 0);
		// On the right and bottom sides, the cell just before the door gets the wall tile again
		// when the door does not start the side, and the span is repaved by paveLine. On the top
		// and left sides, the cell diagonally up-left of the door gets it instead.
		if (vertical) {
			int clearWidth = 1;
			int clearHeight = 1;
			if (side == 2) {
				if (offset > 0) {
					this.retypeWall(x, y - 1, 0, tile);
				}

				// A right-side door paves a column length cells down; a bottom door paves a row
				// length cells across.
				clearHeight = 1 * length;
			} else {
				if (offset > 0) {
					this.retypeWall(x - 1, y, 0, tile);
				}

				clearWidth = 1 * length;
			}

			this.paveLine(x, y, clearWidth, clearHeight);
		} else if (x > 0 && y > 0) {
			this.retypeWall(x - 1, y - 1, 0, tile);
		}

		if (length == 1) {
			if (side == 1) {
				if (y > 0) {
					this.floodQueue[this.floodCount++] = x << 16 | y - 1;
				}
			} else if (side == 2) {
				if (x < this.mapCols - 1) {
					this.floodQueue[this.floodCount++] = x + 1 << 16 | y;
				}
			} else if (side == 4) {
				if (y < this.mapRows - 1) {
					this.floodQueue[this.floodCount++] = x << 16 | y + 1;
				}
			} else if (x > 0) {
				this.floodQueue[this.floodCount++] = x - 1 << 16 | y;
			}
		}

		// A one-cell door whose side bit is set in decorBits stays closed. It keeps a wall and
		// gets bit 18, plus a pending hit holding floor << 16 | cell that openDoor opens
		// later.
		if (length == 1 && (decorBits & side) == side) {
			this.placeWall(x, y, 0, this.closedDoorTile(tile));
			int cell = y * this.mapCols + x;
			this.cellOccupancy[cell] |= 0x40000;
			this.pendingHits[this.pendingHitCount++] = floor << 16 | cell;
			return;
		}

		// An open door removes walls on `levels` levels (1 from buildRoom) and sets the room's
		// floor type on each of its cells.
		for (; length > 0; --length) {
			this.removeWalls(x, y, levels);
			this.markCell(y * this.mapCols + x, floor);
			x += stepX;
			y += stepY;
		}
	}

	/**
	 * Draws a triangle from its tip at (x, y), widening 2 px per step: direction 0 grows downward
	 * and points up, 1 grows upward and points down, 2 grows rightward and points left, 3 grows
	 * leftward and points right. The fill switches between two colours every 1024 time units, each
	 * row's end pixels are dark, and the final rectangle draws the base in the dark colour.
	 */
	private void drawArrow(int x, int y, int steps, int direction, Graphics g) {
		int dx = -1;
		int dy = -1;
		int width = 1;
		int height = 1;
		int growWidth = 2;
		int growHeight = 0;
		int color;
		if ((this.frameTime >> 10 & 1) == 0) {
			color = -5632;
		} else {
			color = -258035;
		}

		if (direction == 0) {
			dy = 1;
		} else if (direction != 1) {
			growHeight = 2;
			growWidth = 0;
			if (direction == 2) {
				dx = 1;
			}
		}

		for (; steps > 0; --steps) {
			g.setColor(color);
			g.fillRect(x, y, width, height);
			g.setColor(-8847360);
			g.fillRect(x, y, 1, 1);
			g.fillRect(x + (width - 1), y + (height - 1), 1, 1);
			x += dx;
			y += dy;
			width += growWidth;
			height += growHeight;
		}

		g.fillRect(x, y, width, height);
	}

	/**
	 * Handles queued cells last to first: a cell that is not an open cell gets type-1 floor
	 * retyped to 3. The queue is released afterwards.
	 */
	private void flushFlood() {
		--this.floodCount;

		while (this.floodCount >= 0) {
			int x = this.floodQueue[this.floodCount] >> 16;
			int y = this.floodQueue[this.floodCount] & 0xffff;
			if (!this.isOpenCell(x, y)) {
				this.fillArea(x, y, 1, 1, 1, 3);
			}

			--this.floodCount;
		}

		this.floodQueue = null;
	}

	/**
	 * Maps wall tiles 5, 30 and 25 to the closed-door tile 12; any other tile gives 0.
	 */
	private int closedDoorTile(int tile) {
		int result = 0;
		int[][] pairs = new int[][]{{5, 12}, {30, 12}, {25, 12}};

		for (int i = 0; i < pairs.length; ++i) {
			if (tile == pairs[i][0]) {
				result = pairs[i][1];
			}
		}

		return result;
	}

	/**
	 * Opens a closed door queued by cutDoor. It removes the wall, resets region flags, restores
	 * the stored floor type and forces a full redraw. Matching uses the low 16 bits of each entry.
	 */
	public final void openDoor(int x, int y) {
		int cell = y * this.mapCols + x;

		// Only the first entry for the cell is used, and it stays in the list.
		for (int i = 0; i < this.pendingHitCount; ++i) {
			if (cell == (this.pendingHits[i] & 0xffff)) {
				this.removeWalls(x, y, 1);
				this.clearFlags(x, y, 1, 1);
				this.needsRedraw = true;
				this.setCellType(this.pendingHits[i] >> 16, cell, 9);
				return;
			}
		}

	}

	/**
	 * Adds node nodeCount with a screen outline and returns its id. Corner 0 sits near the top of
	 * cell (x, y), 1 at (x, bottom), 2 to the right of (right, y), 3 below (right, bottom), all
	 * lifted to the top wall level. The node starts as its own group, with roof colour
	 * palette[levels - 1].
	 */
	private int addRegion(int x, int y, int width, int height, int levels) {
		int[] cornerX = new int[4];
		int[] cornerY = new int[4];
		int id = this.nodeCount;
		int originalWidth = width;
		int originalHeight = height;
		--width;
		--height;
		int right = x + width;
		int bottom = y + height;
		--levels;
		cornerX[0] = this.gridXAt(x, y, 0);
		cornerY[0] = gridYAt(x, y, levels) - 5;
		cornerX[0] += 8;
		cornerX[1] = this.gridXAt(x, bottom, 0);
		cornerY[1] = gridYAt(x, bottom, levels) - 1;
		cornerX[3] = this.gridXAt(right, bottom, 10);
		cornerY[3] = gridYAt(right, bottom, levels) + 5;
		cornerX[2] = this.gridXAt(right, y, 10) + 10;
		cornerY[2] = gridYAt(right, y, levels) - 1;
		// Keeps corner 1 above corner 2, so fillRoof can walk the outline from top to bottom.
		if (cornerY[1] > cornerY[2]) {
			cornerY[1] ^= cornerY[2];
			cornerY[2] ^= cornerY[1];
			cornerY[1] ^= cornerY[2];
			cornerX[1] ^= cornerX[2];
			cornerX[2] ^= cornerX[1];
			cornerX[1] ^= cornerX[2];
		}

		for (int i = 0; i < 4; ++i) {
			cornerX[i] <<= 16;
			cornerY[i] <<= 16;
		}

		// The low halves carry the cell box that findRegionAt and buildRegions read with & 0xffff.
		cornerX[0] |= x;
		cornerY[0] |= y;
		cornerX[1] |= originalWidth;
		cornerY[1] |= originalHeight;
		int pos = id << 4;
		this.regionNodes[pos++] = this.nodeCount;

		for (int i = 0; i < 4; ++i) {
			this.regionNodes[pos++] = cornerX[i];
			this.regionNodes[pos++] = cornerY[i];
		}

		this.regionNodes[pos] = this.palette[levels];
		++this.nodeCount;
		return id;
	}

	/**
	 * Fills the outline of each node whose group is active; the player's group has regionActive 0,
	 * so its roofs stay off.
	 */
	private void drawRoofs(Graphics g) {
		int end = this.nodeCount << 4;

		for (int node = 16; node < end; node += 16) {
			if (this.regionActive[this.regionNodes[node]] != 0) {
				int color = this.regionNodes[node | 9];
				int pos = node | 1;

				for (int i = 0; i < 4; ++i) {
					outlineCornersX[i] = (this.regionNodes[pos++] >> 16) - this.cameraX;
					outlineCornersY[i] = (this.regionNodes[pos++] >> 16) - this.cameraY;
				}

				this.fillRoof(color, g);
			}
		}

	}

	/**
	 * Paints type 21 with flag 0x20, otherwise type 4 with an optional dotted centre line for
	 * 0x10. Flags 1, 2, 4 and 8 then repaint the top row, right column, bottom row and left column
	 * with type 7; they come after the fill, so the borders win.
	 */
	private void paintFloorPattern(int x, int y, int width, int height, int flags) {
		if ((flags & 0x20) == 0x20) {
			this.paintFloor(x, y, width, height, 21);
		} else {
			this.paintFloor(x, y, width, height, 4);
			if ((flags & 0x10) == 0x10) {
				this.markCentreLine(x, y, width, height);
			}
		}

		if ((flags & 1) == 1) {
			this.paintFloor(x, y, width, 1, 7);
		}

		if ((flags & 2) == 2) {
			this.paintFloor(x + width - 1, y, 1, height, 7);
		}

		if ((flags & 4) == 4) {
			this.paintFloor(x, y + height - 1, width, 1, 7);
		}

		if ((flags & 8) == 8) {
			this.paintFloor(x, y, 1, height, 7);
		}

	}

	/**
	 * Marks every second cell from the start along the middle column (type 15) when the area is
	 * taller than wide, otherwise along the middle row (type 16). Width 5 puts the column at x +
	 * 2.
	 */
	private void markCentreLine(int x, int y, int width, int height) {
		if (height > width) {
			int col = x + (width >> 1);
			int endY = height + y;

			for (; y < endY; y += 2) {
				this.markCell(y * this.mapCols + col, 15);
			}

			return;
		}

		int row = y + (height >> 1);
		int rowCell = row * this.mapCols;
		int endX = width + x;

		for (; x < endX; x += 2) {
			this.markCell(rowCell + x, 16);
		}

	}

	/**
	 * True only inside the map, on a cell without a level-0 wall whose level-0 type is one of those
	 * listed.
	 */
	private boolean isOpenCell(int x, int y) {
		if (this.inBounds(x, y)) {
			int cell = y * this.mapCols + x;
			if (!this.hasWallAt(cell, 0)) {
				int type;
				if ((type = this.tileTypeOf(this.tiles[cell], 9)) != 4
				    && type != 7 && type != 5 && type != 21
				    && type != 17 && type != 19 && type != 15
				    && type != 16 && type != 46
				    && type != 48 && type != 47) {
					return false;
				}

				return true;
			}
		}

		return false;
	}

	public final boolean inBounds(int x, int y) {
		if (x >= 0 && y >= 0
		    && x < this.mapCols && y < this.mapRows) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Capacity comes from load: rooms plus two header counts, five ints each.
	 */
	private void pushDraw(int x, int y, int width, int height,
	                      int levels) {
		int pos = this.pendingCount * 5;
		this.pendingDraws[pos++] = x;
		this.pendingDraws[pos++] = y;
		this.pendingDraws[pos++] = width;
		this.pendingDraws[pos++] = height;
		this.pendingDraws[pos] = levels;
		++this.pendingCount;
	}

	/**
	 * For each pushed room, runs floorReplacements over the strip right below it, 2 * levels rows
	 * deep and as wide as the room: a room at y 4 with height 6 and 3 levels affects rows 10-15.
	 * Entries are read from the start while pendingCount counts down.
	 */
	private void flushDraws() {
		int pos = 0;

		while (this.pendingCount > 0) {
			int x = this.pendingDraws[pos++];
			int y = this.pendingDraws[pos++];
			int width = this.pendingDraws[pos++];
			int height = this.pendingDraws[pos++];
			int depth = this.pendingDraws[pos++] << 1;
			int below = y + height;
			int ruleCount = floorReplacements.length;

			for (int i = 0; i < ruleCount; ++i) {
				byte[] rule = floorReplacements[i];
				this.fillArea(x, below, width, depth, rule[0], rule[1]);
			}

			--this.pendingCount;
		}

		this.pendingDraws = null;
	}

	/**
	 * Walks the cells from (fromX, fromY) toward (toX, toY) and stops at the first cell where
	 * hasWallAt is true. The minor axis uses 16.16 fixed point: dx 4, dy 1 gives a slope of
	 * 65536 / 4 = 16384, a quarter row per column. On a hit, the x+1 face counts only when the
	 * start is not left of the hit, and the y+1 face only when the start is not above it. A face's
	 * count grows up to 5. A path ending on a cell without walls spawns kind 41 there.
	 */
	public final void fireShot(int toX, int toY, int fromX, int fromY) {
		int x = fromX;
		int y = fromY;
		int dx = toX - x;
		int dy = toY - y;
		if (dx != 0 || dy != 0) {
			if (Math.abs(dx) > Math.abs(dy)) {
				int slope = (dy << 16) / Math.abs(dx);
				int step = 1;
				if (toX < x) {
					step = -1;
				}

				int fixedY = y << 16;

				// Walks the major axis one cell at a time and stops before toX; the end cell
				// itself is tested after the loop. Cells outside the map are passed over.
				for (; x != toX; x += step) {
					if (this.inBounds(x, fixedY >> 16)
					    && this.hasWallAt((fixedY >> 16) * this.mapCols + x, 0)) {
						toX = x;
						toY = fixedY >> 16;
						break;
					}

					fixedY += slope;
				}
			} else {
				int slope = (dx << 16) / Math.abs(dy);
				int step = 1;
				if (toY < y) {
					step = -1;
				}

				int fixedX = x << 16;

				for (; y != toY; y += step) {
					if (this.inBounds(fixedX >> 16, y)
					    && this.hasWallAt(y * this.mapCols + (fixedX >> 16), 0)) {
						toX = fixedX >> 16;
						toY = y;
						break;
					}

					fixedX += slope;
				}
			}
		}

		if (this.inBounds(toX, toY)) {
			int cell = toY * this.mapCols + toX;
			if (this.hasWallAt(cell, 0)) {
				int side = -1;
				int walls;
				if (((walls = this.tiles[cell] & 7) & 2) == 2) {
					if (toX > fromX) {
						return;
					}

					side = 0;
					// When both faces show and the start lies below the hit, the y+1 face takes
					// the mark.
					if ((walls & 1) == 1 && toY < fromY) {
						side = 1;
					}
				} else if ((walls & 1) == 1) {
					if (toY > fromY) {
						return;
					}

					side = 1;
				}

				if (side != -1) {
					int shift = 7 + 3 * side;
					int mask = 7 << shift;
					int count;
					// Once a face holds 5 dots the hit is dropped and nothing else happens.
					if ((count = this.cellShade[cell] >> shift & 7) < 5) {
						++count;
						this.cellShade[cell] &= ~mask;
						this.cellShade[cell] |= count << shift;
						return;
					}
				}
			} else {
				this.family.spawnEntity(41, 0, toX, toY);
			}
		}

	}

	/**
	 * Changes the type only on cells with no level-0 wall bits whose level-0 type equals fromTile;
	 * the result is true when it did.
	 */
	private boolean retypeFloor(int cell, int fromTile, int toTile) {
		int tile;
		if (((tile = this.tiles[cell]) & 7) == 0
		    && (tile >> 9 & 0x7f) == fromTile) {
			this.markCell(cell, toTile);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rows are clipped before the loop, columns cell by cell inside it.
	 */
	private void fillArea(int x, int y, int width, int height,
	                      int fromTile, int toTile) {
		int endY = height + y;
		int endX = width + x;
		if (y < 0) {
			y = 0;
		}

		if (endY > this.mapRows) {
			endY = this.mapRows;
		}

		for (; y < endY; ++y) {
			int cell = y * this.mapCols + x;

			for (int col = x; col < endX; ++col) {
				if (col >= 0 && col < this.mapCols) {
					this.retypeFloor(cell, fromTile, toTile);
				}

				++cell;
			}
		}

	}

	/**
	 * Keeps the record for runDeferredRecords: byte 0 is the opcode and the next length - 1 bytes
	 * come from the stream. Arguments are signed bytes, so coordinates are masked with 255 when
	 * used.
	 */
	private void deferRecord(int type, int length, DataInputStream in)
			throws IOException {
		this.deferredRecords[this.deferredRecordCount] = new byte[length];
		this.deferredRecords[this.deferredRecordCount][0] = (byte) type;
		in.read(this.deferredRecords[this.deferredRecordCount], 1, length - 1);
		++this.deferredRecordCount;
	}

	/**
	 * Runs the kept records last to first, after every room exists, so they can retype walls the
	 * rooms placed. The array is released afterwards.
	 */
	private void runDeferredRecords() {
		--this.deferredRecordCount;

		while (this.deferredRecordCount >= 0) {
			byte[] script = this.deferredRecords[this.deferredRecordCount];
			switch (script[0]) {
				case 14:
					this.placeCappedRun(script[1] & 255, script[2] & 255,
					                    script[3] & 255, script[4] & 255);
					break;
				case 15:
					this.swapWallTypes(script[1] & 255, script[2] & 255, script[3]);
					break;
				case 16:
					this.placeLineTiles(script[1] & 255, script[2] & 255, script[3], script[4]);
					break;
				case 17: {
					int x = script[1] & 255;
					int y = script[2] & 255;
					byte variant = script[3];
					int cell = y * this.mapCols + x;
					// Variants: 0 retypes a wall to 47, 1 sets floor 17, 2 retypes to 22, 3 to 24
					// where the level-0 type is 23 and 28 otherwise, 4 retypes every used level to
					// 27. Other variants change nothing.
					if (variant == 0) {
						this.retypeWall(x, y, 0, 47);
						break;
					}

					if (variant == 1) {
						this.markCell(cell, 17);
						break;
					}

					if (variant == 2) {
						this.retypeWall(x, y, 0, 22);
						break;
					}

					if (variant == 3) {
						int tile = 28;
						if (this.tileTypeOf(this.tiles[cell], 9) == 23) {
							tile = 24;
						}

						this.retypeWall(x, y, 0, tile);
						break;
					}

					if (variant == 4) {
						this.retypeWall(x, y, 0, 27);
						int levels = (this.cellOccupancy[cell] & 0x30000) >> 16;

						for (int level = 1; level < levels; ++level) {
							this.retypeWall(x, y, level, 27);
						}
					}
					break;
				}
				case 18:
					this.placeEdgeTiles(script[1] & 255, script[2] & 255, script[3], script[4]);
					break;
				case 33:
					this.placeMarkedRun(script[1] & 255, script[2] & 255,
					                 script[3] & 255, script[4] & 255, script[5] & 255);
					break;
				case 35:
					this.paintFloorByKind(script[1] & 255, script[2] & 255,
					                     script[3] & 255, script[4] & 255, script[5]);
					break;
				// Opcodes 9 and 26 arrive here. They store the first unit on the given cell in
				// family.objectiveUnits[slot].
				default: {
					int x = script[1] & 255;
					int y = script[2] & 255;
					int slot = script[3] & 255;
					int occupant = this.occupantAt(y * this.mapCols + x);
					this.family.objectiveUnits[slot] = occupant;
					break;
				}
			}

			--this.deferredRecordCount;
		}

		this.deferredRecords = null;
	}

	/**
	 * ORs value into cellShade over the rectangle without clipping, so kinds that overlap combine
	 * bitwise.
	 */
	private void fillRegion(int x, int y, int width, int height, int value) {
		int endY = height + y;

		for (; y < endY; ++y) {
			int cell = y * this.mapCols + x;

			for (int i = 0; i < width; ++i) {
				this.cellShade[cell++] |= value;
			}
		}

	}

	/**
	 * Clears kind bits over the rectangle found by scanning only the cell's row and column while
	 * the kind matches. A kind filled over columns 2-5 and rows 1-2, cleared from (4, 2), gives
	 * left 2 and right 6, top 1 and bottom 3, with right and bottom exclusive.
	 */
	public final void clearRegion(int cell) {
		int kind = this.cellKind(cell);
		int row = cell / this.mapCols;
		int col = cell % this.mapCols;
		int right = col;
		int left = col;
		int bottom = row;
		int top = row;

		for (int scan = cell; left >= 0 && this.cellKind(scan) == kind; --scan, --left) {
		}

		++left;

		for (int scan = cell; right < this.mapCols && this.cellKind(scan) == kind; ++scan, ++right) {
		}

		for (int scan = cell; top >= 0 && this.cellKind(scan) == kind; scan -= this.mapCols, --top) {
		}

		++top;

		for (int scan = cell; bottom < this.mapRows && this.cellKind(scan) == kind; scan += this.mapCols, ++bottom) {
		}

		int rowCell = top * this.mapCols + left;

		for (int y = top; y < bottom; ++y) {
			int pos = rowCell;

			for (int x = left; x < right; ++x) {
				this.cellShade[pos++] &= ~0x7f;
			}

			rowCell += this.mapCols;
		}

	}

	public final int cellKind(int cell) {
		return this.cellShade[cell] & 0x7f;
	}

	/**
	 * Queues the tile and sprite images every level needs, queues floor 18, which damageArea puts
	 * on destroyed walls, then fills tileIndexByType from rubbleTable and queues each
	 * replacement's floor frame.
	 */
	private void loadTileTables() {
		this.queueFrame(0, 1);
		this.queueFrame(0, 0);
		this.queueSprites(52);
		this.queueSprites(17);
		this.queueSprites(24);
		this.queueSprites(3);
		this.queueSprites(5);
		this.queueSprites(7);
		this.queueSprites(12);
		this.queueSprites(42);
		this.queueSprites(22);
		this.queueSprites(23);
		this.queueSprites(9);
		this.queueSprites(13);
		this.tileIndexByType = new byte[26];
		this.queueFrame(0, 18);

		for (int i = 0; i < rubbleTable.length; ++i) {
			byte type = rubbleTable[i][0];
			this.queueFrame(0, rubbleTable[i][1]);
			this.tileIndexByType[type] = rubbleTable[i][1];
		}
	}

	/**
	 * ORs sprite into bits 23-29 and frame into 16-22 of entities[unit][3], so those bits must be
	 * clear first. Bit 30 of frame is moved into the entity as the mirror flag before the shift,
	 * and with load set the frame's image is queued.
	 */
	public final void setSprite(int unit, int sprite, int frame, boolean load) {
		if (load) {
			this.queueFrame(sprite, frame);
		}

		if ((frame & 0x40000000) != 0) {
			this.entities[unit][3] |= 0x40000000;
			frame &= 0xbfffffff;
		}

		this.entities[unit][3] |= sprite << 23 | frame << 16;
	}

	/**
	 * Stores width-1 and height-1 in bits 24-27 and 28-31 (ORed, so they must be clear) and blocks
	 * the area. A rotated footprint swaps the sizes; when its original height exceeds its width
	 * the blocking waits for applyDeferred, which moves the unit right by the difference. Width 2,
	 * height 3 rotated stores 3 x 2 and moves it 1 cell.
	 */
	private void setFootprint(int unit, int width, int height, boolean rotated) {
		boolean place = true;
		if (rotated) {
			if (height > width) {
				this.deferredMoves[this.deferredCount] = height - width << 16 | unit;
				place = false;
				++this.deferredCount;
			}

			int swap = width ^ height;
			height ^= swap;
			width = swap ^ height;
		}

		--width;
		--height;
		this.entities[unit][0] |= width << 24 | height << 28;
		if (place) {
			this.blockFootprint(unit);
		}

	}

	/**
	 * Sets blocking bits over the footprint, which reaches width cells left and height cells up
	 * from the position's cell. setFlagRect reads only bits 2 and 8 of the mode, so a
	 * unitStats[kind][4] of 2 makes it skip cells where hasWallAt(cell, 0) is true.
	 */
	private void blockFootprint(int unit) {
		int[] entity = this.entities[unit];
		int col = entity[1] >> 13;
		int row = entity[2] >> 13;
		int width = (entity[0] & 0xf000000) >> 24;
		int height = (entity[0] & 0xf0000000) >> 28;
		int kind = entity[0] & 0xff;
		this.setFlagRect(col - width, row - height, width + 1,
		                 height + 1, 1 | 4 * this.family.unitStats[kind][4]);
	}

	/**
	 * Detaches before moving because detachUnit finds the chain from the old position; the unit is
	 * then chained at its new cell and blocked there.
	 */
	private void applyDeferred() {
		for (int i = 0; i < this.deferredCount; ++i) {
			int unit = this.deferredMoves[i] & 0xffff;
			this.detachUnit(unit);
			this.entities[unit][1] += this.deferredMoves[i] >> 16 << 13;
			this.reserveCell(unit);
			this.blockFootprint(unit);
		}

		this.deferredMoves = null;
	}

	/**
	 * Reads level number level. The stream starts with one byte and a four-byte entry per level;
	 * the chosen entry is the number of bytes to skip to that level's data. Then come the map
	 * size, counts that size the work arrays, and a record count, with each record starting with
	 * an opcode byte. Every per-level array is replaced, and units come from family.initEntities.
	 */
	public final void load(DataInputStream in, int level) throws IOException {
		in.skip((level << 2) + 1);
		in.skip(in.readInt());
		this.mapCols = in.readShort();
		this.mapRows = in.readShort();
		this.maxScreenY = -1 + (this.mapRows + this.mapCols) * 5;
		this.mapWidthPx = (this.mapRows + this.mapCols) * 10;
		this.originOffset = (this.mapWidthPx >> 1) - 10;
		// With 30 rows and 20 columns: mapWidthPx 500, 250 - 10 = 240, plus 10 * 20 / 4 = 50,
		// giving 290 = 10 * 29.
		this.originOffset += (this.mapRows - this.mapCols) * 20 >> 2;
		this.minScreenY = 0;
		this.viewTop = 30;
		this.viewX = 0;
		this.family.initEntities();
		this.entities = this.family.entities;
		int[][] spawnTable = this.family.spawnTable;
		int[][] scriptTable = this.family.scripts;
		this.images = this.family.images;
		int cellCount = this.mapCols * this.mapRows;
		this.tiles = new int[cellCount];
		this.cellOccupancy = new int[cellCount];
		this.cellShade = new int[cellCount];
		// Every cell starts as floor type 1 with no walls.
		this.paintFloor(0, 0, this.mapCols, this.mapRows, 1);
		in.read();
		int markerMax = in.read();
		this.markers = new int[markerMax];
		this.hiddenQueue = new int[markerMax + 1];
		int extraDraws = in.read();
		int roomCount = in.read();
		// Four slots per room: a room cuts up to four doors, and each door adds at most one entry
		// to each of these arrays.
		this.pendingHits = new int[roomCount << 2];
		this.pendingHitCount = 0;
		this.floodQueue = new int[roomCount << 2];
		this.floodCount = 0;
		this.palette[0] = -13613218;
		this.palette[1] = -12496803;
		this.palette[2] = -11378067;
		// Node 0 is unused, so roomCount rooms take roomCount + 1 nodes of 16 ints.
		this.regionNodes = new int[roomCount + 1 << 4];
		this.nodeCount = 1;
		this.pendingDraws = new int[(roomCount + in.read() + extraDraws) * 5];
		this.pendingCount = 0;
		int remaining = in.readShort();
		this.deferredRecordCount = 0;
		this.deferredRecords = new byte[remaining][];
		this.deferredCount = 0;
		// Room for one deferred move per entity.
		this.deferredMoves = new int[this.entities.length];

		while (true) {
			if (remaining <= 0) {
				// Each step uses what the earlier ones produced: groups are merged before anything
				// reads them, kept records retype the walls rooms placed, deferred units are moved
				// and blocked, flood cells are tested against the final floors, and the strips
				// below rooms are retyped last.
				this.buildRegions();
				this.runDeferredRecords();
				this.applyDeferred();
				this.flushFlood();
				this.flushDraws();
				this.rowSpans = new int[this.mapRows << 1];
				// frameTime starts at 128, above the largest value kind bits alone (0-127) can
				// hold, so such a cell does not read as an unexpired effect.
				this.frameTime = 128;
				this.dimScreen = false;
				this.shakeUntil = this.frameTime;
				this.objectiveUnit = 0;
				this.focusUnit = 1;
				this.visibleTiles = new short[this.entities.length];
				int[] hits = new int[this.pendingHitCount];
				// Keeps only the used entries, so openDoor scans a short array.
				System.arraycopy(this.pendingHits, 0, hits, 0, this.pendingHitCount);
				this.pendingHits = hits;
				this.weatherLevel = 0;
				// Sets region state and weatherLevel for the start position; the decrement undoes
				// the tick advanceTime adds. Starting outside every region with the weather enabled
				// puts weatherLevel at its 400 maximum at once.
				this.advanceTime(1);
				--this.frameTime;
				if (this.weatherLevel != 0) {
					this.weatherLevel = 400;
				}

				this.needsRedraw = true;
				return;
			}

			--remaining;
			int opcode;
			switch (opcode = in.read()) {
				// Player setup: counters, entity 1 at the given cell with its facing, a value in
				// bits 16 and up of entities[1][4], the weather switch, more counters, and the
				// shared tile tables.
				case 0: {
					in.read();
					this.family.counters[0] = in.read();
					this.family.counters[1] = in.read();
					this.family.counters[2] = in.read();
					this.family.counters[3] = in.read();
					this.family.counters[4] = in.read();
					this.family.spawnEntity(0, 1, in.read(), in.read());
					this.setSprite(1, 3, 0, true);
					int facing = in.read();
					this.entities[1][3] |= facing;
					int weapon = in.read() << 16;
					this.entities[1][4] |= weapon;
					this.weatherEnabled = in.readBoolean();
					this.family.counters[8] = in.read();
					this.family.counters[9] = in.read();
					this.loadTileTables();
					break;
				}
				// Opcodes 1-8 store script entries whose slot 0 is a type code that differs from
				// the opcode: 1 stores 6, 2 stores 2, 3 stores 3, 4 stores 4, 5 stores 1, 6 stores
				// 5, 7 stores 0, 8 stores 7. Opcode 6 reads its two values before the id.
				case 1: {
					int id = in.read();
					int value = in.read();
					scriptTable[id] = new int[2];
					scriptTable[id][0] = 6;
					scriptTable[id][1] = value;
					break;
				}
				case 2: {
					int id = in.read();
					int count = in.read();
					scriptTable[id] = new int[1 + count];
					scriptTable[id][0] = 2;

					for (int pos = 1; count > 0; --count) {
						scriptTable[id][pos++] = in.read();
					}
					break;
				}
				case 3: {
					int id = in.read();
					int value = in.read();
					scriptTable[id] = new int[2];
					scriptTable[id][0] = 3;
					scriptTable[id][1] = value;
					break;
				}
				case 4: {
					int id = in.read();
					scriptTable[id] = new int[3];
					scriptTable[id][0] = 4;
					scriptTable[id][1] = in.read();
					scriptTable[id][2] = in.read();
					break;
				}
				case 5: {
					int id = in.read();
					int value = in.read();
					int count = in.read();
					scriptTable[id] = new int[2 + count];
					scriptTable[id][0] = 1;
					scriptTable[id][1] = value;

					for (int pos = 2; count > 0; --count) {
						scriptTable[id][pos++] = in.read();
					}
					break;
				}
				case 6: {
					int first = in.read();
					int second = in.read();
					int id = in.read();
					scriptTable[id] = new int[3];
					scriptTable[id][0] = 5;
					scriptTable[id][1] = first;
					scriptTable[id][2] = second;
					break;
				}
				// count pairs, so 2 * count values follow.
				case 7: {
					int id = in.read();
					int count = in.read();
					int length = count << 1;
					scriptTable[id] = new int[1 + length];
					scriptTable[id][0] = 0;
					int pos = 1;

					for (int i = 0; i < length; ++i) {
						scriptTable[id][pos++] = in.read();
					}
					break;
				}
				case 8: {
					int id = in.read();
					int value = in.read();
					scriptTable[id] = new int[2];
					scriptTable[id][0] = 7;
					scriptTable[id][1] = value;
					break;
				}
				case 21:
					this.setSprite(this.family.spawnEntity(21, 0, in.read(), in.read()), 38,
					             in.read(), true);
					break;
				// Units of the read type + 1. The type picks the body sprite and queues the extra
				// sprites its states use; three more bytes go into the high half of entities[5]
				// and both halves of entities[4], and a facing into entities[3].
				case 23: {
					int x = in.read();
					int y = in.read();
					int type = in.read();
					int variant = in.read();
					++type;
					int sprite = 3;
					if (type == 1) {
						sprite = 4;
					} else if (type == 2) {
						sprite = 8;
						this.queueSprites(15);
						this.queueSprites(50);
					} else if (type == 3) {
						sprite = 16;
						this.queueSprites(26);
						this.queueSprites(48);
					} else if (type == 4) {
						sprite = 6;
						this.queueSprites(28);
						this.queueSprites(49);
					} else if (type == 6) {
						sprite = 4;
					} else if (type == 7 || type == 8) {
						sprite = 55;
						this.queueSprites(54);
					} else if (type == 5) {
						sprite = 53;
						this.queueSprites(45);
						this.queueSprites(46);
						this.queueSprites(57);
						this.queueSprites(56);
					}

					int unit = this.family.spawnEntity(type, variant, x, y);
					this.queueSprites(sprite);
					this.setSprite(unit, sprite, 0, true);
					this.entities[unit][5] |= in.read() << 16;
					this.entities[unit][4] |= in.read() << 0;
					this.entities[unit][4] |= in.read() << 16;
					int facing = in.read();
					this.entities[unit][3] |= facing;
					break;
				}
				// Types are read + 13; type 18 gets a fixed 2 x 2 footprint and frame 1 of sprite
				// 36 when facing is 4 or more.
				case 24: {
					int x = in.read();
					int y = in.read();
					int type = in.read();
					int variant = in.read();
					type += 13;
					int unit = this.family.spawnEntity(type, variant, x, y);
					int facing = in.read();
					if (type == 14) {
						this.queueSprites(18);
						this.setSprite(unit, 18, 0, true);
					} else if (type == 13) {
						this.queueSprites(40);
					} else if (type == 15) {
						this.queueSprites(33);
					} else if (type == 16) {
						this.queueSprites(34);
					} else if (type == 18) {
						this.setFootprint(unit, 2, 2, false);
						if (facing < 4) {
							this.setSprite(unit, 36, 0, true);
						} else {
							this.setSprite(unit, 36, 1, true);
						}
					}

					this.entities[unit][3] |= facing;
					break;
				}
				// Kind 5 is stored as kind 0 and takes one from family.slotCount. Kinds 0, 3 and 4
				// are two cells tall, the rest three, all two wide; a rotated one also mirrors its
				// frame.
				case 25:
				case 37: {
					int x = in.read();
					int y = in.read();
					int kind = in.read();
					int value = in.read();
					int rotated = in.read();
					int unit = this.family.spawnEntity(12, 0, x, y);
					if (kind == 5) {
						kind = 0;
						--this.family.slotCount;
					}

					int height = 2;
					if (kind != 0 && kind != 3 && kind != 4) {
						height = 3;
					}

					this.setFootprint(unit, 2, height, rotated == 1);
					if (rotated == 1) {
						kind |= 0x40000000;
					}

					this.setSprite(unit, 14, kind, true);
					this.entities[unit][4] |= value;
					break;
				}
				// Spawn table boxes in the 13-bit fixed point of entity positions, plus one raw
				// value.
				case 27: {
					int id = in.read();
					spawnTable[id] = new int[5];
					spawnTable[id][0] = in.read() << 13;
					spawnTable[id][1] = in.read() << 13;
					spawnTable[id][2] = in.read() << 13;
					spawnTable[id][3] = in.read() << 13;
					spawnTable[id][4] = in.read();
					break;
				}
				case 30:
					this.setSprite(this.family.spawnEntity(28, 0, in.read(), in.read()), 51, 0, true);
					break;
				case 31:
					this.family.spawnEntity(37, 0, in.read(), in.read());
					break;
				case 34:
					this.paintFloor(in.read(), in.read(), in.read(), in.read(), 3);
					break;
				case 36:
					this.paintFloorPattern(in.read(), in.read(), in.read(), in.read(), in.read());
					break;
				case 38:
					this.setSprite(this.family.spawnEntity(9, 0, in.read(), in.read()), 19,
					             in.read(), true);
					break;
				case 39:
					this.setSprite(this.family.spawnEntity(10, 0, in.read(), in.read()), 11,
					             in.read(), true);
					break;
				case 40:
					this.setSprite(this.family.spawnEntity(23, 0, in.read(), in.read()), 10, 2, true);
					break;
				// Room record, 24 bytes after the opcode. The style packs the inner wall index in
				// bits 16 and up, edge styles for levels 0, 1 and 2 in bits 12-15, 8-11 and 4-7,
				// and the floor index in bits 0-3. An edge style of 13 at level 1 or 2 ends the
				// wall below that level, so that nibble is never used as a tile index.
				case 44: {
					int levels = 3;
					int x = in.read();
					int y = in.read();
					int width = in.read();
					int height = in.read();
					int style = in.read() << 16 | in.read() << 12;
					int edge = in.read();
					style |= edge << 8;
					if (edge == 13) {
						levels = 1;
					}

					edge = in.read();
					style |= edge << 4;
					if (levels == 3 && edge == 13) {
						levels = 2;
					}

					style |= in.read();
					int doorTop = in.read() << 8 | in.read();
					int doorRight = in.read() << 8 | in.read();
					int doorBottom = in.read() << 8 | in.read();
					int doorLeft = in.read() << 8 | in.read();
					// decorBits: bits 0-3 closed-door sides, 4-6 alternate tiles per level, then
					// for levels 0-2 a three-bit run length at 7 + 6 * level and a three-bit gap
					// at 10 + 6 * level.
					int decorBits = in.read() | in.read() << 7 | in.read() << 10
					                | in.read() << 13 | in.read() << 16 | in.read() << 19
					                | in.read() << 22;
					this.buildRoom(x, y, width, height, levels, style,
					                     doorTop, doorRight, doorBottom, doorLeft, decorBits);
					break;
				}
				// Variant 1 switches type and sprite; a state of 2 or more mirrors the frame.
				case 48: {
					int x = in.read();
					int y = in.read();
					int state = in.read();
					int variant = in.read();
					int type = 25;
					int sprite = 21;
					if (variant == 1) {
						type = 30;
						sprite = 25;
					}

					int unit = this.family.spawnEntity(type, 0, x, y);
					int frame = 0;
					if (state >= 2) {
						frame = 0x40000000;
					}

					this.setSprite(unit, sprite, frame, true);
					break;
				}
				default:
					this.loadOpcode(opcode, in);
			}
		}
	}

	/**
	 * Handles the other opcodes. Records for 9, 15, 17 and 26 keep 3 argument bytes, 14, 16 and 18
	 * keep 4, and 33 and 35 keep 5, to run once every room exists.
	 */
	private void loadOpcode(int opcode, DataInputStream in) throws IOException {
		switch (opcode) {
			case 9:
			case 15:
			case 17:
			case 26:
				this.deferRecord(opcode, 4, in);
				return;
			case 10:
				this.setSprite(this.family.spawnEntity(29, 0, in.read(), in.read()), 32,
				             in.read(), true);
				return;
			case 11: {
				int unit = this.family.spawnEntity(33, 0, in.read(), in.read());
				int frame = in.read();
				if (in.read() == 1) {
					frame |= 0x40000000;
				}

				this.setSprite(unit, 31, frame, true);
				return;
			}
			case 12: {
				int unit = this.family.spawnEntity(31, 0, in.read(), in.read());
				int frame = in.read();
				if (in.read() == 1) {
					frame |= 0x40000000;
				}

				this.setSprite(unit, 29, frame, true);
				return;
			}
			// Frame 1 is two cells wide, frames 3-5 two cells tall, the rest one cell.
			case 13: {
				int unit = this.family.spawnEntity(34, 0, in.read(), in.read());
				int frame = in.read();
				int rotated = in.read();
				int width = 1;
				int height = 1;
				if (frame == 1) {
					width = 2;
				} else if (frame == 3 || frame == 4 || frame == 5) {
					height = 2;
				}

				if (rotated == 1) {
					frame |= 0x40000000;
				}

				this.setFootprint(unit, width, height, rotated == 1);
				this.setSprite(unit, 37, frame, true);
				return;
			}
			case 14:
			case 16:
			case 18:
				this.deferRecord(opcode, 5, in);
				return;
			case 19: {
				int unit = this.family.spawnEntity(32, 0, in.read(), in.read());
				int value = in.read();
				this.setSprite(unit, 30, 0, true);
				this.entities[unit][4] |= value;
				return;
			}
			case 20: {
				int unit = this.family.spawnEntity(24, 0, in.read(), in.read());
				int rotated = in.read();
				int frame = 0;
				this.setFootprint(unit, 1, 2, rotated == 1);
				if (rotated == 1) {
					frame = 0x40000000;
				}

				this.setSprite(unit, 39, frame, true);
				return;
			}
			// Reads and drops two bytes.
			case 22:
				in.read();
				in.read();
				break;
			case 28:
				this.fillRegion(in.read(), in.read(), in.read(), in.read(), in.read());
				return;
			case 29: {
				int unit = this.family.spawnEntity(11, 0, in.read(), in.read());
				this.entities[unit][4] |= in.read();
				this.setSprite(unit, 10, 1, true);
				return;
			}
			case 32:
				this.setSprite(this.family.spawnEntity(26, 0, in.read(), in.read()), 10, 3, true);
				return;
			case 33:
			case 35:
				this.deferRecord(opcode, 6, in);
				return;
			// The record is read in full before the arcadeMode test, so the stream stays aligned
			// when nothing is spawned.
			case 41: {
				int x = in.read();
				int y = in.read();
				int kind = in.read();
				int extra = in.read();
				int team = in.read();
				int time = in.read() * 1000;
				kind += 3;
				if (this.family.arcadeMode) {
					int unit = this.family.spawnEntity(38, team, x, y);
					this.entities[unit][0] |= kind << 8;
					this.entities[unit][0] |= extra << 24;
					this.entities[unit][4] |= time << 0;
					this.entities[unit][4] |= time << 16;
					return;
				}
				break;
			}
			case 42: {
				int x = in.read();
				int y = in.read();
				int team = in.read();
				int time = in.read() * 1000;
				if (this.family.arcadeMode) {
					int unit = this.family.spawnEntity(39, team, x, y);
					this.entities[unit][4] |= time << 0;
					this.entities[unit][4] |= time << 16;
					return;
				}
				break;
			}
			case 43: {
				int x = in.read();
				int y = in.read();
				if (this.family.arcadeMode) {
					this.family.spawnEntity(40, 0, x, y);
					return;
				}
				break;
			}
			// A value below wallTiles.length picks an inner wall style, a larger one edge style
			// value - 3 for level 0: value 1 gives style 0x10000, value 5 gives 2 << 12. The room
			// has one level and no doors.
			case 45: {
				int x = in.read();
				int y = in.read();
				int width = in.read();
				int height = in.read();
				int value = in.read();
				int style;
				if (value < wallTiles.length) {
					style = value << 16;
				} else {
					style = value - wallTiles.length << 12;
				}

				this.buildRoom(x, y, width, height, 1, style, 0, 0, 0, 0, 0);
				return;
			}
			case 46:
				this.setSprite(this.family.spawnEntity(20, 0, in.read(), in.read()), 10, 0, true);
				return;
			case 47:
				this.setSprite(this.family.spawnEntity(22, 0, in.read(), in.read()), 20,
				             in.read(), true);
				return;
			default:
				break;
		}

	}

	/**
	 * Retypes a 2 x 2 block of existing walls: tiles 11 and 10 on level, then 46 and 45 on the
	 * level below, skipping a negative level. vertical 0 runs along x, otherwise along y.
	 */
	private void placeEdgeTiles(int x, int y, int level, int vertical) {
		int[] tileIds = new int[]{11, 10, 46, 45};
		int next = 0;
		if (vertical == 0) {
			for (int i = 0; i < 2; ++i) {
				if (level >= 0) {
					for (int j = 0; j < 2; ++j) {
						this.retypeWall(x + j, y, level, tileIds[next++]);
					}
				}

				--level;
			}
		} else {
			for (int i = 0; i < 2; ++i) {
				if (level >= 0) {
					for (int j = 0; j < 2; ++j) {
						this.retypeWall(x, y + j, level, tileIds[next++]);
					}
				}

				--level;
			}
		}
	}

	/**
	 * Retypes four existing walls in a row, along x or y, to 49-52 in order.
	 */
	private void placeLineTiles(int x, int y, int level, int vertical) {
		int[] tileIds;
		int count = (tileIds = new int[]{49, 50, 51, 52}).length;
		if (vertical == 0) {
			for (int i = 0; i < count; ++i) {
				this.retypeWall(x + i, y, level, tileIds[i]);
			}
		} else {
			for (int i = 0; i < count; ++i) {
				this.retypeWall(x, y + i, level, tileIds[i]);
			}
		}
	}

	/**
	 * For levels 0 to levels-1 that hold a wall, replaces type 17 with 18 and type 1 with 19
	 * through placeWall, which also refreshes the faces.
	 */
	private void swapWallTypes(int x, int y, int levels) {
		int[][] swaps = new int[][]{{17, 18}, {1, 19}};
		int cell = y * this.mapCols + x;
		int shift = 9;

		for (int level = 0; level < levels; ++level) {
			if (this.hasWallAt(cell, level)) {
				int type = this.tileTypeOf(this.tiles[cell], shift);

				for (int i = 0; i < swaps.length; ++i) {
					if (swaps[i][0] == type) {
						this.placeWall(x, y, level, swaps[i][1]);
					}
				}
			}

			shift += 7;
		}

	}

	/**
	 * Kind 1 is type 5 (19 when taller than wide), 2 the third floor tile, 3 type 9 (12 when wider
	 * than tall), 4 a paved line, 5 type 7; other kinds change nothing.
	 */
	private void paintFloorByKind(int x, int y, int width, int height, int kind) {
		byte tile = -1;
		switch (kind) {
			case 1:
				tile = 5;
				if (height > width) {
					tile = 19;
				}
				break;
			case 2:
				tile = floorTiles[2];
				break;
			case 3:
				tile = 9;
				if (width > height) {
					tile = 12;
				}
				break;
			case 4:
				this.paveLine(x, y, width, height);
				break;
			case 5:
				tile = 7;
				break;
			default:
				break;
		}

		if (tile != -1) {
			this.paintFloor(x, y, width, height, tile);
		}

	}

	/**
	 * Lines taller than wide use type 46, wider ones 48; a cell already holding the other line
	 * type becomes 47, so paving a row across a paved column turns the shared cell into 47.
	 */
	private void paveLine(int x, int y, int width, int height) {
		int tile = 46;
		int crossing = 48;
		if (width > height) {
			tile = 48;
			crossing = 46;
		}

		int endY = height + y;
		int endX = width + x;

		for (; y < endY; ++y) {
			int cell = y * this.mapCols + x;

			for (int col = x; col < endX; ++col) {
				if (this.tileTypeOf(this.tiles[cell], 9) == crossing) {
					this.markCell(cell, 47);
				} else {
					this.markCell(cell, tile);
				}

				++cell;
			}
		}

	}

	/**
	 * Masked to 28 bits, so the result is never negative and % gives a plain remainder.
	 */
	public final int nextRandom() {
		return this.random.nextInt() & 0xfffffff;
	}

	// fills the roof polygon described by outlineCornersX/Y
	private void fillRoof(int color, Graphics g) {
		// Skips roofs wholly above or below the view, and, using the corner order, those wholly to
		// either side.
		if (outlineCornersY[3] > this.viewTop && outlineCornersY[0] < this.viewHeight) {
			boolean leftFirst;
			if (outlineCornersX[1] > outlineCornersX[0]) {
				if (outlineCornersX[2] >= this.viewWidth || outlineCornersX[1] <= this.viewX) {
					return;
				}

				leftFirst = true;
			} else {
				if (outlineCornersX[1] >= this.viewWidth || outlineCornersX[2] <= this.viewX) {
					return;
				}

				leftFirst = false;
			}

			int x = outlineCornersX[0];
			int y = outlineCornersY[0];
			g.setColor(color);
			// Rows start 4 px wide at corner 0 and widen 4 px per row while moving 2 px left;
			// between corners 1 and 2 the width holds and the row slides; from corner 2 to 3 it
			// narrows. Two px per row matches the 20 x 10 px cell diamond.
			int stepX = -2;
			int width = 4;
			int growth = 4;
			int edge = 0;

			while (edge < 3) {
				if (edge == 1) {
					if (!leftFirst) {
						stepX = 2;
					}

					growth = 0;
				} else if (edge == 2) {
					if (leftFirst) {
						stepX = 2;
					}

					growth = -4;
				}

				++edge;
				int endY;
				// A segment ending above viewTop is skipped arithmetically: y, x and width jump as
				// if its rows had been drawn.
				if ((endY = outlineCornersY[edge]) < this.viewTop) {
					int skip = endY - y;
					y += skip;
					x += stepX * skip;
					width += growth * skip;
					continue;
				}

				if (endY > this.viewHeight) {
					endY = this.viewHeight;
				}

				for (; y < endY; ++y) {
					g.fillRect(x, y, width, 1);
					width += growth;
					x += stepX;
				}

				// Rows below the view are never reached, so drawing stops here.
				if (endY == this.viewHeight) {
					return;
				}
			}
		}
	}

	/**
	 * Places a wall line on each level from 0 to levels-1, along x or y by the longer side. Outer
	 * runs use the edge base tile and can alternate decor runs with gaps from decorBits, keeping
	 * both end cells plain; inner runs use the plain wall tile throughout. Run 2, gap 1, length 6
	 * gives base, decor, decor, base, decor, base. Outer runs with base 30 or 25 get caps 29 or 26
	 * at both ends.
	 */
	private void layWallRun(int x, int y, int width, int height,
	                       int levels, int style, boolean outer, int decorBits) {
		int top;
		// Walls whose top rises above minScreenY lower it, so the camera can reach them.
		if ((top = gridYAt(x, y, 0) - 5) < this.minScreenY) {
			this.minScreenY = top;
		}

		int length = width;
		int stepX = 1;
		int stepY = 0;
		if (height > width) {
			length = height;
			stepX = 0;
			stepY = 1;
		}

		int level = 0;

		while (level < levels) {
			int cx = x;
			int cy = y;
			int decor = style >> 12 - level * 4 & 0xf;
			int runBits = decorBits >> 7 + level * 6;
			int spaceBits = decorBits >> 10 + level * 6;
			int run = runBits & 7;
			int space = spaceBits & 7;
			if (!outer) {
				run = 0;
			}

			int period = space + run;
			int baseTile = this.pickTile(style, outer, level);
			byte decorTile = edgeTilePairs[decor << 1];
			byte altTile = edgeTilePairs[decor << 1 | 1];
			int phase = 0;
			int altMask = 1 << 4 + level;
			if (altTile != -1 && (decorBits & altMask) == altMask) {
				decorTile = altTile;
			}

			// Edge style 12 uses tile 36 above level 0.
			if (decor == 12 && level > 0) {
				decorTile = 36;
			}

			for (int remaining = length; remaining > 0; --remaining) {
				int tile = baseTile;
				if (run != 0 && remaining != length && remaining != 1) {
					if (phase < run) {
						tile = decorTile;
					}

					if (++phase == period) {
						phase = 0;
					}
				}

				this.placeWall(cx, cy, level, tile);
				cx += stepX;
				cy += stepY;
			}

			if (outer) {
				int capTile = -1;
				int last = length - 1;
				if (baseTile == 30) {
					capTile = 29;
				} else if (baseTile == 25) {
					capTile = 26;
				}

				if (capTile != -1) {
					this.placeWall(x, y, level, capTile);
					this.placeWall(x + stepX * last, y + stepY * last, level, capTile);
				}
			}

			++level;
		}

	}

	private int wallTileFor(int style) {
		return wallTiles[style >> 16 & 0xf];
	}

	/**
	 * Outer walls take the edge base tile of the level's style nibble; inner walls take the
	 * style's wall tile on every level.
	 */
	private int pickTile(int style, boolean outer, int level) {
		if (outer) {
			return edgeBaseTiles[style >> 12 - level * 4 & 0xf];
		}

		return this.wallTileFor(style);
	}

	/**
	 * Advances time, then marks every region group active except the one under the player.
	 * drawWalls shows that group with only its lowest level, and drawRoofs leaves it without a
	 * roof. With the weather enabled, weatherLevel falls while the player is inside a node's box
	 * and rises otherwise, capped at 400.
	 */
	public final void advanceTime(int elapsed) {
		int[] player = this.entities[1];
		this.frameTime += elapsed;
		int col = player[1] >> 13;
		int row = player[2] >> 13;
		int cell = player[5] & 0xffff;
		int flags = this.cellOccupancy[cell];
		// The player's triangle of the cell picks the region byte, as in queueHidden.
		if ((player[1] & 0x1fff) <= (player[2] & 0x1fff)) {
			flags >>= 8;
		}

		int region = this.regionNodes[(flags & 0x3f) << 4];

		// Index 0 is not set here, so cells with no region count as inactive.
		for (int i = 1; i < this.regionCount; ++i) {
			this.regionActive[i] = 1;
		}

		this.regionActive[region] = 0;
		if (this.weatherEnabled) {
			boolean inside = false;
			if (region != 0 && this.findRegionAt(col, row, 0, 0) != 0) {
				inside = true;
				if (this.weatherLevel > 0) {
					this.weatherLevel -= elapsed;
				}
			}

			if (!inside) {
				this.weatherLevel += elapsed;
				if (this.weatherLevel > 400) {
					this.weatherLevel = 400;
				}
			}
		}

	}

	private int tileTypeOf(int value, int shift) {
		return value >> shift & 0x7f;
	}

	/**
	 * Centres the camera on focusUnit, jittered by -4..4 px when shaking, then clamps it to the
	 * map's pixel extent. The top limit is minScreenY, which layWallRun lowers for walls above row
	 * 0.
	 */
	private void clampCamera(boolean shake) {
		int height = this.viewHeight;
		int width = this.viewWidth;
		int areaHeight = height - this.viewTop;
		int posX = this.entities[this.focusUnit][1];
		int posY = this.entities[this.focusUnit][2];
		this.cameraX = this.screenX(posX, posY) - (width >> 1);
		this.cameraY = screenY(posX, posY) - (areaHeight >> 1);
		if (shake) {
			this.cameraX += this.nextRandom() % 9 - 4;
			this.cameraY += this.nextRandom() % 9 - 4;
		}

		if (this.cameraY < this.minScreenY) {
			this.cameraY = this.minScreenY;
		} else if (this.cameraY + areaHeight > this.maxScreenY) {
			this.cameraY = this.maxScreenY - areaHeight;
		}

		// Clamping at the left returns early, so a map narrower than the view stays at x 0.
		if (this.cameraX < 0) {
			this.cameraX = 0;
			return;
		}

		if (this.cameraX + width > this.mapWidthPx) {
			this.cameraX = this.mapWidthPx - width;
		}

	}

	/**
	 * Draws one frame below viewTop: buffer, walls and unit chains in row order, roofs, weather
	 * and overlays, or a plain fill when dimScreen is set. The overlay queues are reset before
	 * drawSprites fills them.
	 */
	public final void paint(Graphics g) {
		int height = this.viewHeight;
		int width = this.viewWidth;
		int areaHeight = height - this.viewTop;
		g.setClip(this.viewX, this.viewTop, width, areaHeight);
		if (!this.dimScreen) {
			this.selectionPending = false;
			this.clampCamera(this.shakeUntil > this.frameTime);
			this.drawScene(g);
			// The span rectangle reaches 20 px past each side and 57 px below the view, so cells
			// just outside it are visited too.
			this.computeSpans(this.cameraX - 20, this.cameraY, width + 40, areaHeight + 57);
			// From here on cameraY includes viewTop, so map position minus camera lands below the
			// top band; drawScene and computeSpans above needed the plain value.
			this.cameraY -= this.viewTop;
			this.hiddenCount = 0;
			this.objectiveImage = -1;
			this.markerCount = 0;
			this.drawSprites(g);
			this.drawRoofs(g);
			if (this.weatherLevel > 0) {
				this.drawParticles(g, 15, this.frameTime, this.cameraX, this.cameraY, true, this.images);
			}

			if (this.markerCount > 0) {
				this.drawHighlights(g);
			}

			if (this.hiddenCount > 0) {
				this.drawHiddenMarkers(g);
			}

			if (this.objectiveUnit != 0) {
				this.drawObjectivePointer(g);
			}

			if (this.selectionPending) {
				this.drawReticle(this.selX, this.selY, this.selSprite, g);
			}
		} else {
			g.setColor(-1);
			g.fillRect(this.viewX, this.viewTop, width, areaHeight);
			this.dimScreen = false;
		}

	}

	private void drawSprites(Graphics g) {
		// first pass: collect the cells whose units have to be drawn, in drawing order
		int count = 0;
		int rowCell = this.spanFirst * this.mapCols;
		int spanIndex = this.spanFirst << 1;

		for (int row = this.spanFirst; row <= this.spanLast; ++row) {
			int col = this.rowSpans[spanIndex++];
			int last = this.rowSpans[spanIndex++];
			int cell = rowCell + col;

			for (; col <= last; ++col) {
				int unit;
				if ((unit = this.cellOccupancy[cell] >> 20) != 0) {
					int width = (this.entities[unit][0] & 0xf000000) >> 24;
					// A unit whose footprint reaches left (col > width) also checks the cell one
					// column further left in the next one or two rows. A unit there at least that
					// many rows tall is queued now with bit 31 set, so its own cell does not add
					// it a second time.
					if (col > width) {
						++width;
						int below = cell - width + this.mapCols;
						int belowCol = col - width;
						int nextRow = row + 1;
						int nextSpan = spanIndex;

						for (int depth = 1; depth <= 2; ++depth) {
							if (nextRow <= this.spanLast) {
								int first = this.rowSpans[nextSpan++];
								int end = this.rowSpans[nextSpan++];
								int other;
								if (belowCol >= first && belowCol <= end
								    && (other = this.cellOccupancy[below] >> 20) != 0
								    && (this.entities[other][0] & 0xf0000000) >> 28 >= depth) {
									this.entities[other][3] |= 0x80000000;
									this.visibleTiles[count++] = (short) below;
								}

								++nextRow;
								below += this.mapCols;
							}
						}
					}

					if ((this.entities[unit][3] & 0x80000000) == 0) {
						this.visibleTiles[count++] = (short) cell;
					}
				}

				++cell;
			}

			rowCell += this.mapCols;
		}

		// The -1 end marker reads 65535 after masking, so it ends the matching below as long as
		// cell indices stay under 65535.
		this.visibleTiles[count] = -1;
		int next = 0;
		rowCell = this.spanFirst * this.mapCols;
		spanIndex = this.spanFirst << 1;

		for (int row = this.spanFirst; row <= this.spanLast; ++row) {
			int col = this.rowSpans[spanIndex++];
			int last = this.rowSpans[spanIndex++];
			int cell = rowCell + col;

			for (; col <= last; ++col) {
				// drawWalls draws the cell's walls. Units and timed effects are drawn only on
				// cells without a level-0 wall.
				if (!this.drawWalls(col, row, cell, g)) {
					// An entry queued ahead with a larger cell index holds back the later entries
					// until the walk reaches that cell; the do-while then draws it and every
					// held-back entry with a smaller index, so a wide unit is drawn right after
					// the tall unit found below it.
					if (cell == (this.visibleTiles[next] & 0xffff)) {
						do {
							int entry = this.visibleTiles[next] & 0xffff;
							int unit = this.cellOccupancy[entry] >> 20;
							// A unit is skipped when every footprint cell is an interior cell of
							// an active group. The objective unit of kind 9 or above is always
							// drawn.
							int visible = 1;
							if (this.objectiveUnit != unit || (this.entities[unit][0] & 0xff) < 9) {
								int height = (this.entities[unit][0] & 0xf0000000) >> 28;
								int width = (this.entities[unit][0] & 0xf000000) >> 24;
								visible = (height + 1) * (width + 1);
								int left = (this.entities[unit][1] >> 13) - width;
								int top = (this.entities[unit][2] >> 13) - height;
								int footRow = top * this.mapCols + left;

								for (; height >= 0; --height) {
									int footCell = footRow;

									for (int i = width; i >= 0; --i) {
										int flags;
										if (((flags = this.cellOccupancy[footCell]) & 0x40) != 0) {
											if (this.isRegionActive(this.regionNodes[(flags & 0x3f) << 4])) {
												--visible;
											} else if (this.isRegionActive(this.regionNodes[(flags >> 8 & 0x3f) << 4])) {
												--visible;
											}
										}

										++footCell;
									}

									footRow += this.mapCols;
								}
							}

							// Skipped units get bit 31 cleared here, as drawUnit clears it for
							// drawn ones.
							if (visible != 0) {
								this.drawUnit(this.cellOccupancy[entry] >> 20, g);
							} else {
								this.entities[this.cellOccupancy[entry] >> 20][3] &= 0x7fffffff;
							}

							++next;
						} while ((this.visibleTiles[next] & 0xffff) < cell);
					}

					int shade;
					// Low 28 bits above frameTime mark a timed effect, and age is the time left
					// until it expires.
					if ((shade = this.cellShade[cell] & 0xfffffff) > this.frameTime) {
						int fixedX = col << 13 | 0x1000;
						int fixedY = row << 13 | 0x1000;
						int px = this.screenX(fixedX, fixedY) - this.cameraX;
						int py = screenY(fixedX, fixedY) - this.cameraY;
						int age = shade - this.frameTime;
						if ((this.cellShade[cell] & 0xf0000000) == 0x20000000) {
							this.drawExplosion(age, px, py, g);
						}

						// With under 6000 units left the effect shows sprite 9, switching frames
						// every 256 units.
						if (age < 6000) {
							this.drawSprite(age >> 8 & 1, px, py, 9, g);
						}
					}
				} else {
					this.drawShotMarks(cell, col, row, g);
				}

				++cell;
			}

			rowCell += this.mapCols;
		}

	}

	/**
	 * Draws only during the first 900 units of a 6000-unit effect, with frames counting up: age
	 * 6000 gives frame 0 and age 5100 gives 900 * 6 / 901 = 5.
	 */
	private void drawExplosion(int age, int x, int y, Graphics g) {
		if (age >= 5100) {
			int left = 900 - (age - 5100);
			this.drawSprite(left * 6 / 901, x, y, 42, g);
		}

	}

	/**
	 * Draws the dots counted by fireShot, up to 5 per face. Positions are hashed from the cell
	 * and face, so the dots stay put between frames.
	 */
	private void drawShotMarks(int cell, int col, int row, Graphics g) {
		if ((this.cellShade[cell] & 0x1f80) != 0) {
			int px = this.gridXAt(col, row, 10) - this.cameraX;
			int py = gridYAt(col, row, 0) - this.cameraY;
			int shift = 7;
			g.setColor(-14079454);

			for (int side = 0; side < 2; ++side) {
				int count = this.cellShade[cell] >> shift & 7;
				int seed = (cell << 16) + (side << 8) + 0x1234567;
				if (side == 0) {
					for (; count > 0; --count) {
						// Shifting count by cell gives each dot its own hash; dx picks a column of
						// the 10-px face and the y follows its slope, rising for side 0 and
						// falling for side 1.
						int hash = (seed ^ count << cell) & 0xfffffff;
						int dx = hash % 10;
						g.fillRect(dx + px, (hash >> 8) % 19 + py + 4 - (dx >> 1), 1, 1);
					}
				} else {
					for (; count > 0; --count) {
						int hash = (seed ^ count << cell) & 0xfffffff;
						int dx = hash % 10;
						g.fillRect(dx + px, (hash >> 8) % 19 + py + (dx >> 1), 1, 1);
					}
				}

				// The y+1 face lies 10 px left of the x+1 face.
				px -= 10;
				shift += 3;
			}
		}
	}

	/**
	 * Side 0 writes the row's first column and also sets its last to the same value; side 1
	 * overwrites the last. Columns are clamped to the map, and rows outside it are ignored.
	 */
	private void setSpanEnd(int col, int row, int side) {
		if (row >= 0 && row < this.mapRows) {
			if (side == 0) {
				if (col < 0) {
					col = 0;
				}
			} else if (col >= this.mapCols) {
				col = this.mapCols - 1;
			}

			int index = row << 1;
			this.rowSpans[index | side] = col;
			if (side == 0) {
				this.rowSpans[index | 1] = col;
			}

		}
	}

	// computes for each map row the first and last column inside the given screen rectangle
	private void computeSpans(int x, int y, int width, int height) {
		int right = x + width - 1;
		int bottom = y + height - 1;
		// Top edge, right to left: 20 px left is one column less and one row more, and those rows
		// get their first column.
		int cell = this.mapToCell(right, y);
		int col = (cell >> 16) - 16384;
		this.spanFirst = (cell & 0xffff) - 16384;
		int sx = this.screenXSpan(col, this.spanFirst);
		if (y - this.screenYSpan(col, this.spanFirst) < 4) {
			this.setSpanEnd(col, this.spanFirst, 0);
			--col;
			sx -= 10;
		}

		int row = this.spanFirst;
		int limit = x - 20;

		while (sx > limit) {
			this.setSpanEnd(col, row, 0);
			sx -= 20;
			--col;
			++row;
		}

		// Left edge, downward: 10 px down is one column and one row more.
		cell = this.mapToCell(x, y);
		col = (cell >> 16) - 16384;
		row = (cell & 0xffff) - 16384;
		int sy = this.screenYSpan(col, row);
		if (x - this.screenXSpan(col, row) < 10) {
			this.setSpanEnd(col, row, 0);
			sy += 5;
			++row;
		}

		while (sy <= bottom) {
			this.setSpanEnd(col, row, 0);
			sy += 10;
			++col;
			++row;
		}

		// Bottom edge, left to right, sets last columns; a row these later loops miss keeps last
		// equal to first.
		cell = this.mapToCell(x, bottom);
		col = (cell >> 16) - 16384;
		this.spanLast = (cell & 0xffff) - 16384;
		sx = this.screenXSpan(col, this.spanLast);
		this.setSpanEnd(col, this.spanLast, 0);
		if (x - sx < 10) {
			this.setSpanEnd(col - 1, this.spanLast, 0);
		}

		if (bottom - this.screenYSpan(col, this.spanLast) > 4) {
			this.setSpanEnd(col, this.spanLast, 1);
			sx += 10;
			++col;
		}

		row = this.spanLast;

		while (sx <= right) {
			this.setSpanEnd(col, row, 1);
			sx += 20;
			++col;
			--row;
		}

		// Right edge, upward, setting last columns.
		cell = this.mapToCell(right, bottom);
		col = (cell >> 16) - 16384;
		row = (cell & 0xffff) - 16384;
		sy = this.screenYSpan(col, row);
		if (right - this.screenXSpan(col, row) >= 10) {
			this.setSpanEnd(col, row, 1);
			--row;
			sy -= 5;
		}

		int top = y - 9;

		while (sy > top) {
			this.setSpanEnd(col, row, 1);
			sy -= 10;
			--col;
			--row;
		}

		if (this.spanFirst < 0) {
			this.spanFirst = 0;
		}

		if (this.spanLast >= this.mapRows) {
			this.spanLast = this.mapRows - 1;
		}

	}

	/**
	 * Draws the whole chain that starts at unit and clears the head's queued bit. Objective, target
	 * and marker entries are recorded as image | unit << 16 for overlays drawn after all sprites.
	 */
	public final void drawUnit(int unit, Graphics g) {
		this.entities[unit][3] &= 0x7fffffff;
		int[] entity;

		do {
			entity = this.entities[unit];
			int posX = entity[1];
			int posY = entity[2];
			int px = this.screenX(posX, posY) - this.cameraX;
			int py = screenY(posX, posY) - this.cameraY;
			int frame = -1;
			int sprite = -1;
			int drawn = -1;
			int facing = entity[3] & 0xf;
			int kind;
			switch (kind = entity[0] & 0xff) {
				case 0:
				case 2:
				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
					// Kinds 0, 2-5, 7 and 8 go through drawUnitSprite with the sprite stored in
					// entities[3].
					drawn = this.drawUnitSprite(entity, px, py, (entity[3] & 0x3f800000) >> 23, g);
					break;
				case 1:
					// Kind 1 draws only while bits 28-31 of entities[5] are nonzero: a shadow from
					// sprite 22, then sprite 4, mirrored when facing is 4 or less.
					if ((entity[5] & 0xf0000000) != 0) {
						this.drawSprite(0, px, py, 22, g);
						int flags = 0;
						sprite = 4;
						if (facing <= 4) {
							flags = 0x40000000;
						}

						drawn = this.drawSprite(flags, px, py, 4, g);
					}
					break;
				case 6: {
					int state;
					// Kind 6 uses that same look in states other than 0 and 0x110000, otherwise
					// drawUnitSprite with sprite 59.
					if ((state = this.entities[unit][0] & 0xff0000) != 0 && state != 0x110000) {
						this.drawSprite(0, px, py, 22, g);
						int flags = 0;
						sprite = 4;
						if (facing <= 4) {
							flags = 0x40000000;
						}

						drawn = this.drawSprite(flags, px, py, 4, g);
						break;
					}

					drawn = this.drawUnitSprite(entity, px, py, 59, g);
					break;
				}
				case 13:
					this.drawSprite(0, px, py, 22, g);
					sprite = 40;
					frame = Math.abs(this.frameTime >> 10) % 2;
					if (facing <= 4) {
						frame |= 0x40000000;
					}
					break;
				case 14:
					this.drawSprite(0, px, py, 22, g);
					frame = 0;
					sprite = 18;
					if (facing <= 4) {
						frame = 0x40000000;
					}
					break;
				case 15:
					this.drawSprite(0, px, py, 22, g);
					sprite = 33;
					frame = Math.abs(this.frameTime >> 10) % 1;
					if (facing <= 4) {
						frame |= 0x40000000;
					}
					break;
				case 16:
					this.drawSprite(0, px, py, 22, g);
					sprite = 34;
					frame = Math.abs(this.frameTime >> 10) % 2;
					if (facing <= 4) {
						frame |= 0x40000000;
					}
					break;
				case 17:
				case 28: {
					// Kinds 17 and 28 show sprite 51 while family.meterValue is positive,
					// otherwise a diamond outline on their cell whose colour switches every 128
					// time units.
					if (this.family.meterValue > 0) {
						sprite = 51;
						frame = 0;
						break;
					}

					int color = -65536;
					if ((this.frameTime >> 7 & 1) == 0) {
						color = -256;
					}

					g.setColor(color);
					this.drawDiamond(posX >> 13, posY >> 13, g);
					break;
				}
				case 36:
				case 41:
					sprite = 23;
					// The value in bits 8 and up gives frame 0 up to 110 and frame 1 from 111 to
					// 220.
					frame = ((entity[0] & ~0xff) >> 8) * 2 / 221;
					break;
				case 37:
				case 38:
				case 39:
				// Kinds 37-40 draw nothing.
				case 40:
					break;
				case 42:
					this.drawSprite(0, px, py, 22, g);
					sprite = 46;
					frame = 0;
					if (facing >= 4) {
						frame = 0x40000000;
					}

					py -= this.arcOffset(entity);
					break;
				default:
					sprite = (entity[3] & 0x3f800000) >> 23;
					frame = (entity[3] & 0x7f0000) >> 16;
					if ((entity[3] & 0x40000000) != 0) {
						frame |= 0x40000000;
					}
					break;
			}

			// frame becomes the image index, or -1 when off-screen. Units drawn through
			// drawUnitSprite go to queueHidden instead, and those below kind 9 draw a gauge from
			// entities[9].
			if (frame != -1) {
				frame = this.drawSprite(frame, px, py, sprite, g);
			} else if (drawn != -1) {
				frame = drawn;
				this.queueHidden(unit, frame);
				int gauge;
				if (kind < 9 && (gauge = entity[9] & 0xffff) > 0) {
					this.drawGauge(px, py, gauge, g);
				}
			}

			if (frame != -1) {
				if (this.family.targetEntity == unit) {
					this.selX = px;
					this.selY = py;
					this.selSprite = frame;
					this.selectionPending = true;
				}

				if (this.objectiveUnit == unit) {
					this.objectiveImage = frame | unit << 16;
				}

				if ((kind == 1 || kind == 18 || kind == 14 || kind == 13)
				    && (this.entities[unit][4] & ~0xffff) >> 16 != 0) {
					if (this.objectiveUnit == unit) {
						this.objectiveImage = -1;
					}

					this.markers[this.markerCount] = frame | unit << 16;
					++this.markerCount;
				}
			}

		} while ((unit = (entity[3] & 0xfff0) >> 4) != 0);

	}

	/**
	 * The offset grows with the remaining fraction, plus an arc. phase runs from 0 to 128 as
	 * remaining falls from total to 0, which is half a sineTable period, so the extra rises and
	 * returns to about zero. entity[4] must be nonzero.
	 */
	private int arcOffset(int[] entity) {
		int image = this.imageStart[45] + 1;
		int half = this.images[image].getHeight() >> 1;
		int remaining = (entity[0] & ~0xff) >> 8;
		int total = entity[4];
		int base = half * remaining / entity[4];
		int phase = (total - remaining) * 128 / entity[4];
		int amplitude = total * 23 >> 13;
		// Example: total 1000 and remaining 500 give base half of the half-height, phase 64 where
		// sineTable is about 16384, amplitude 2, and an extra of about 16384 * 25 >> 15 = 12.
		return base + (this.sineTable[phase] * (23 + amplitude) >> 15);
	}

	public final int occupantAt(int cell) {
		return this.cellOccupancy[cell] >> 20;
	}

	/**
	 * A result of 0 ends the chain.
	 */
	public final int nextUnitAt(int unit) {
		return (this.entities[unit][3] & 0xfff0) >> 4;
	}

	/**
	 * Stamps a timed effect on each map cell whose squared distance from the centre is at most
	 * radius squared: expiry frameTime + duration in the low bits, kind in bits 28-31. jitter
	 * spreads expiries toward the rim: spread = distSq * jitter / radiusSq, and the offset lies in
	 * [-spread / 4, spread / 4). With jitter 4000 a rim cell moves by up to 1000 either way.
	 */
	private void shadeCircle(int centerX, int centerY, int radius, int kind,
	                         int duration, int jitter) {
		int bottom = centerY + radius;
		int right = centerX + radius;
		int top = centerY - radius;
		int left = centerX - radius;
		if (top < 0) {
			top = 0;
		}

		if (left < 0) {
			left = 0;
		}

		if (bottom >= this.mapRows) {
			bottom = this.mapRows - 1;
		}

		if (right >= this.mapCols) {
			right = this.mapCols - 1;
		}

		int radiusSq = radius * radius;
		int value = (duration | kind) + this.frameTime;

		for (; top <= bottom; ++top) {
			int cell = top * this.mapCols + left;
			int dy = top - centerY;
			int dySq = dy * dy;

			for (int x = left; x <= right; ++x) {
				int dx = x - centerX;
				int distSq = dx * dx + dySq;
				if (distSq <= radiusSq) {
					int kindBits = this.cellShade[cell] & 0x7f;
					this.cellShade[cell] = value;
					int spread;
					if (radiusSq != 0 && (spread = distSq * jitter / radiusSq) != 0) {
						this.cellShade[cell] += (this.nextRandom() % spread >> 1) - (spread >> 2);
					}

					this.cellShade[cell] &= ~0x7f;
					this.cellShade[cell] |= kindBits;
				}

				++cell;
			}
		}

	}

	/**
	 * Damages the area, then stamps a kind-1 effect over it, jittered when radius is 1 or more.
	 * Radius 1 and up also shakes for 1000 units and vibrates, 2 and up adds an explosion effect
	 * on the centre cell, and 3 and up dims one frame and shakes 1000 units longer.
	 */
	public final void alertArea(int x, int y, int radius) {
		this.damageArea(x, y, radius);
		if (radius < 1) {
			this.shadeCircle(x, y, radius, 0x10000000, 6000, 0);
		} else {
			this.shadeCircle(x, y, radius, 0x10000000, 6000, 4000);
		}

		if (radius >= 1) {
			this.shakeUntil = this.frameTime + 1000;
			if (radius >= 2) {
				this.shadeCircle(x, y, 0, 0x20000000, 6000, 0);
			}

			if (radius >= 3) {
				this.dimScreen = true;
				this.shakeUntil += 1000;
			}

			this.family.vibrate(200);
		}

	}

	/**
	 * Outlines a diamond with 2-px strokes over 9 rows, starting 8 px into the cell's box; both
	 * halves spread 2 px per row for 4 rows, then close again.
	 */
	public final void drawDiamond(int col, int row, Graphics g) {
		int px = this.screenXSpan(col, row) - this.cameraX;
		int py = this.screenYSpan(col, row) - this.cameraY;
		int center = px + 8;
		int left = center;
		int right = center + 2;

		for (int i = 0; i < 4; ++i) {
			g.fillRect(left, py, 2, 1);
			g.fillRect(right, py, 2, 1);
			++py;
			left -= 2;
			right += 2;
		}

		g.fillRect(left, py, 2, 1);
		g.fillRect(right, py, 2, 1);

		for (int i = 0; i < 4; ++i) {
			++py;
			left += 2;
			right -= 2;
			g.fillRect(left, py, 2, 1);
			g.fillRect(right, py, 2, 1);
		}

	}

	/**
	 * Queues image | unit << 16 for units that something may hide from view. That covers units in
	 * an active region half, units with a wall at x+1, y+1, and units with a wall at x+1 or y+1 on
	 * the side of the cell they stand in. drawHiddenMarkers later paints a marker over them.
	 */
	private void queueHidden(int unit, int frame) {
		int[] entity = this.entities[unit];
		int posX = entity[1];
		int posY = entity[2];
		boolean hidden = false;
		int cell = entity[5] & 0xffff;
		int subX = posX & 0x1fff;
		int subY = posY & 0x1fff;
		int flags = this.cellOccupancy[cell];
		if (subX <= subY) {
			flags >>= 8;
		}

		int region;
		if ((region = flags & 0x3f) != 0 && this.isRegionActive(region)) {
			hidden = true;
		} else {
			int col = posX >> 13;
			int row = posY >> 13;
			int maxCol = this.mapCols - 1;
			int maxRow = this.mapRows - 1;
			if (col < maxCol && row < maxRow && this.hasWallAt(cell + this.mapCols + 1, 0)) {
				hidden = true;
			} else if (col < maxCol && subX > subY && this.hasWallAt(cell + 1, 0)) {
				hidden = true;
			} else if (row < maxRow && subX <= subY && this.hasWallAt(cell + this.mapCols, 0)) {
				hidden = true;
			}
		}

		if (hidden) {
			this.hiddenQueue[this.hiddenCount++] = frame | unit << 16;
		}

	}

	/**
	 * Paints a small square centred on each queued unit's image in its kind colour.
	 */
	private void drawHiddenMarkers(Graphics g) {
		for (int i = 0; i < this.hiddenCount; ++i) {
			int entry = this.hiddenQueue[i];
			int unit = (entry & 0xfff0000) >> 16;
			int image = entry & 0xf000ffff;
			int[] entity = this.entities[unit];
			int posX = entity[1];
			int posY = entity[2];
			int px = this.screenX(posX, posY) - this.cameraX;
			int py = screenY(posX, posY) - this.cameraY;
			int flags = this.imageFlags[image];
			Image img = this.images[image];
			int top = py + (((flags & 0xff000) >> 12) - 127);
			int left = px + (((flags & 0xff0) >> 4) - 127);
			int kind = entity[0] & 0xff;
			int color = this.colorOfKind(kind);
			int size = 4;
			int heat;
			if (kind < 9 && (heat = entity[9] & 0xffff) > 0) {
				// Units below kind 9 with heat in entities[9] blend toward full channels and grow:
				// heat 250 gives mix 127 and size 4 + 508 / 256 = 5, heat 500 gives mix 255.
				int mix = heat * 33554 >> 16;
				int keep = 256 - mix;
				color = 0xff000000 | (0xff0000 * mix >> 8) + ((color & 0xff0000) * keep >> 8) & 0xff0000
				        | (0xff00 * mix >> 8) + ((color & 0xff00) * keep >> 8) & 0xff00
				        | (255 * mix >> 8) + ((color & 0xff) * keep >> 8);
				size = 4 + (4 * mix >> 8);
			}

			g.setColor(color);
			g.fillRect(left + (img.getWidth() - size >> 1),
			           top + (img.getHeight() - size >> 1), size, size);
		}

	}

	/**
	 * Draws one image of sprite at its stored offset and returns the image index, or -1 when the
	 * image lies fully outside the view. With bit 30 set the image is counted from the end of the
	 * sprite's range: with 8 images, mirrored frame 2 gives index 5.
	 */
	public final int drawSprite(int frame, int x, int y, int sprite, Graphics g) {
		int index = frame & 0xbfffffff;
		if ((frame & 0x40000000) != 0) {
			index = this.imageCount[sprite] - index - 1;
		}

		int image = index + this.imageStart[sprite];
		int flags = this.imageFlags[image];
		Image img = this.images[image];
		int top;
		int left;
		// Offsets from loadPngImage carry +127, so a stored 127 means no shift.
		if ((top = y + (((flags & 0xff000) >> 12) - 127)) < this.viewHeight
		    && top + img.getHeight() > this.viewTop
		    && (left = x + (((flags & 0xff0) >> 4) - 127)) < this.viewWidth
		    && left + img.getWidth() > this.viewX) {
			g.drawImage(img, left, top, Graphics.TOP | Graphics.LEFT);
			return image;
		} else {
			return -1;
		}
	}

	/**
	 * Frame 1 while bits 16 and up of entities[8] stay at or below about half the kind-5 maximum,
	 * then frame 0; facing below 4 mirrors it.
	 */
	private int throwFrame(int[] entity) {
		int value = entity[8];
		int facing = entity[3] & 0xf;
		int level = value >> 16;
		int max = this.family.unitStats[5][4];
		int frame = 1 - level * 2 / (max + 1);
		if (facing < 4) {
			frame |= 0x40000000;
		}

		return frame;
	}

	/**
	 * Nothing is drawn while bits 28-31 of entity[5] are zero. Other states go through
	 * drawUnitBody with a sprite chosen from kind, state and the player's weapon. States 0 and
	 * 0x110000 draw the fallback sprite: 7, or 49, 50, 48 or 56 for sprites 6, 8, 16 and 53.
	 */
	private int drawUnitSprite(int[] entity, int x, int y, int sprite, Graphics g) {
		if ((entity[5] & 0xf0000000) != 0) {
			int state = entity[0] & 0xff0000;
			int facing = entity[3] & 0xf;
			if (state != 0 && state != 0x110000) {
				this.drawSprite(0, x, y, 22, g);
				if (sprite == 53 && state == 0xc0000) {
					return this.drawSprite(this.throwFrame(entity), x, y, 45, g);
				}

				if (sprite == 3) {
					if ((entity[4] & 0xffff) != 10) {
						sprite = 5;
					}
				} else if ((entity[0] & 0xff) == 7 && (this.entities[1][4] & 0xffff) == 10) {
					sprite = 54;
				} else if (state == 0x50000 && sprite == 8) {
					sprite = 15;
				}

				if ((sprite == 55 || sprite == 54)
				    && (state == 0x50000 || (entity[0] & 0xff) == 7 && state == 0x80000)) {
					sprite = 55;
				}

				return this.drawUnitBody(entity, x, y, sprite, g);
			}

			int frame = 0;
			int deadSprite = 7;
			if (sprite == 6) {
				deadSprite = 49;
			} else if (sprite == 8) {
				deadSprite = 50;
			} else if (sprite == 16) {
				deadSprite = 48;
			} else if (sprite == 53) {
				deadSprite = 56;
			}

			if (deadSprite != 7) {
				// These fallback sprites have one frame per facing pair: (facing + 4 & 7) >> 1
				// turns facing 0 into frame 2 and facing 5 into 0.
				facing = (facing + 4 & 7) >> 1;
				frame = facing;
			}

			if (deadSprite == 7 && facing >= 4) {
				frame |= 0x40000000;
			}

			this.drawSprite(frame, x, y, deadSprite, g);
		}

		return -1;
	}

	/**
	 * Draws the target's crosshair twice, first in a dark colour one pixel low, then one pixel
	 * higher in -65536 when threat is 2 or -1 otherwise. spread grows with charge in state 0x50000
	 * and with cooldown once combo passes the weapon's threshold. Weapon 0 uses four ticks, weapon
	 * 1 rounded corners, others chevrons; threat 0 or weapon 10 draws nothing.
	 */
	private void drawReticle(int x, int y, int image, Graphics g) {
		int mode;
		if ((mode = this.family.threatLevel) == 0) {
			return;
		}

		int flags = this.imageFlags[image];
		Image img = this.images[image];
		int top = y + (((flags & 0xff000) >> 12) - 127);
		int left = x + (((flags & 0xff0) >> 4) - 127);
		int centerX = left + (img.getWidth() >> 1);
		int weapon;
		if ((weapon = this.entities[1][4] & 0xffff) == 10) {
			return;
		}

		int centerY = top + (img.getHeight() >> 1);
		int range = this.family.tierStats[weapon][1];
		int charge = 0;
		if ((this.entities[1][0] & 0xff0000) == 0x50000) {
			charge = this.entities[1][8] >> 16;
		}

		boolean alert = false;
		int spread = 2 * charge / range;
		++centerY;
		g.setColor(-12429213);
		if (mode == 2) {
			alert = true;
			centerY -= img.getHeight() >> 2;
			spread += 6;
		} else {
			spread += 8;
			if (this.family.combo > this.family.tierStats[weapon][3]) {
				spread += this.family.cooldown * 8 / (this.family.tierStats[weapon][1] + 500);
			}
		}

		for (int pass = 0; pass < 2; ++pass) {
			if (weapon == 0) {
				g.fillRect(centerX - spread, centerY, 3, 1);
				g.fillRect(centerX + (spread - 3), centerY, 3, 1);
				g.fillRect(centerX, centerY - spread, 1, 3);
				g.fillRect(centerX, centerY + (spread - 3), 1, 3);
			} else if (weapon != 1) {
				for (int i = 0; i < 3; ++i) {
					int rightX = centerX + i;
					int leftX = centerX - i;
					int upperY = centerY - i;
					int lowerY = centerY + i;
					g.fillRect(leftX, lowerY - spread, 1, 1);
					g.fillRect(rightX, lowerY - spread, 1, 1);
					g.fillRect(leftX, upperY + spread, 1, 1);
					g.fillRect(rightX, upperY + spread, 1, 1);
					int outerLeft = rightX - spread;
					g.fillRect(outerLeft, upperY, 1, 1);
					g.fillRect(outerLeft, lowerY, 1, 1);
					int outerRight = leftX + spread;
					g.fillRect(outerRight, upperY, 1, 1);
					g.fillRect(outerRight, lowerY, 1, 1);
				}
			} else {
				int boxLeft = centerX - spread;
				int boxRight = centerX + spread;
				int boxTop = centerY - spread;
				int boxBottom = centerY + spread;
				g.fillRect(boxLeft, boxTop + 2, 1, 2);
				g.fillRect(boxLeft + 1, boxTop + 1, 1, 1);
				g.fillRect(boxLeft + 2, boxTop, 2, 1);
				g.fillRect(boxRight, boxTop + 2, 1, 2);
				g.fillRect(boxRight - 1, boxTop + 1, 1, 1);
				g.fillRect(boxRight - 3, boxTop, 2, 1);
				g.fillRect(boxLeft, boxBottom - 3, 1, 2);
				g.fillRect(boxLeft + 1, boxBottom - 1, 1, 1);
				g.fillRect(boxLeft + 2, boxBottom, 2, 1);
				g.fillRect(boxRight, boxBottom - 3, 1, 2);
				g.fillRect(boxRight - 1, boxBottom - 1, 1, 1);
				g.fillRect(boxRight - 3, boxBottom, 2, 1);
			}

			if (alert) {
				g.setColor(-65536);
			} else {
				g.setColor(-1);
			}

			--centerY;
		}

	}

	/**
	 * A -2..2 px bob; sineTable completes a full turn every 256 * 12 = 3072 time units.
	 */
	private int bobOffset() {
		return this.sineTable[this.frameTime / 12 & 255] * 2 >> 14;
	}

	/**
	 * Draws the body frame for facing and animation, with a reload overlay from sprite 13 near the
	 * end of a charge. reload = progress - (max - window) is positive only in the last window
	 * units, and the overlay frame counts down as it grows: window 250, 4 frames per facing and
	 * reload 150 give facing * 4 + (3 - 600 / 251) = facing * 4 + 1. Facings 3-5 draw the overlay
	 * before the body, the others after it.
	 */
	private int drawUnitBody(int[] entity, int x, int y, int sprite, Graphics g) {
		int facing = entity[3] & 0xf;
		int state = entity[0] & 0xff0000;
		int kind = entity[0] & 0xff;
		short count = this.imageCount[sprite];
		int framesPerFacing = count >> 3;
		int reload = -1;
		int reloadFrame = -1;
		if ((state == 0x50000 || kind == 7 && state == 0x80000) && kind != 5) {
			int window = 250;
			int progress = entity[8] >> 16;
			boolean pulse = false;
			int max;
			if (kind == 0) {
				int weapon = (this.entities[1][4] & ~0xffff) >> 16;
				max = this.family.tierStats[weapon][1];
				if (weapon == 1) {
					window = 225;
				} else if (weapon == 2) {
					pulse = true;
					window = 119;
				}

				if (max < window) {
					max = window;
				}
			} else {
				max = this.family.unitStats[kind][4];
			}

			reload = progress - (max - window);
			// Weapon 2 pulses: reload modulo 120 below 40 hides the overlay.
			if (pulse && (reload = Math.abs(reload) % 120) < 40) {
				reload = 0;
			}

			if (reload > 0) {
				int frames = this.imageCount[13] >> 3;
				reloadFrame = facing * frames + (frames - 1 - reload * frames / (window + 1));
				if (facing >= 3 && facing <= 5) {
					this.drawSprite(reloadFrame, x, y, 13, g);
					reload = -1;
				}
			} else {
				reload = -1;
			}
		}

		int frame = facing;
		int glyph = -1;
		// Knocked-back kinds 3-5 switch to their own sprite and face the opposite way.
		if (state == 0x60000) {
			glyph = this.knockbackSprite(kind);
		}

		if (glyph == -1) {
			if (framesPerFacing > 1) {
				// The animation frame comes from bits 8-15 of entities[8].
				frame = frame * framesPerFacing + ((entity[8] & 0xffff) >> 8) % framesPerFacing;
			}
		} else {
			sprite = glyph;
			frame = facing + 4 & 7;
		}

		int drawn = this.drawSprite(frame, x, y, sprite, g);
		// State 0xb0000 adds sprite 9 over the body, alternating its two frames.
		if (state == 0xb0000) {
			this.drawSprite((entity[8] & 0xffff) >> 8 & 1, x, y, 9, g);
		}

		if (reload != -1) {
			this.drawSprite(reloadFrame, x, y, 13, g);
		}

		return drawn;
	}

	private int knockbackSprite(int kind) {
		if (kind == 3) {
			return 26;
		} else if (kind == 4) {
			return 28;
		} else if (kind == 5) {
			return 57;
		} else {
			return -1;
		}
	}

	/**
	 * Frame 1 for values up to 250, frame 0 for 251-500.
	 */
	public final void drawGauge(int x, int y, int value, Graphics g) {
		this.drawSprite(1 - 2 * value / 501, x, y, 12, g);
	}

	/**
	 * A position at a cell's centre, such as col << 13 | 0x1000, maps to the centre of its
	 * diamond.
	 */
	private int screenX(int posX, int posY) {
		return this.originOffset + 10 - ((posY - posX) * 10 >> 13);
	}

	private static final int screenY(int posX, int posY) {
		return (posY + posX) * 5 >> 13;
	}

	/**
	 * True when the cell has any wall level and the given level's three wall bits are not all
	 * clear.
	 */
	public final boolean hasWallAt(int cell, int level) {
		if ((this.cellOccupancy[cell] & 0x30000) == 0) {
			return false;
		}

		if ((this.tiles[cell] & 7 << level * 3) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Mode bit 2 clears blocking bit 30 and targetable bit 19 instead of setting bit 30. Bit 8
	 * leaves cells where hasWallAt(cell, 0) is true as they are. Other bits are ignored, and cells
	 * outside the map are skipped.
	 */
	private void setFlagRect(int x, int y, int width, int height, int mode) {
		int tileMask = -1;
		int tileBits = 0x40000000;
		int occupancyMask = -1;
		if ((mode & 2) == 2) {
			tileMask = 0xbfffffff;
			occupancyMask = 0xfff7ffff;
			tileBits = 0;
		}

		int endY = height + y;
		int endX = width + x;
		int keepWalls = mode & 8;

		for (; y < endY; ++y) {
			for (int col = x; col < endX; ++col) {
				if (this.inBounds(col, y)) {
					int cell = y * this.mapCols + col;
					if (keepWalls == 0 || !this.hasWallAt(cell, 0)) {
						this.tiles[cell] = this.tiles[cell] & tileMask | tileBits;
						this.cellOccupancy[cell] &= occupancyMask;
					}
				}
			}
		}

	}

	/**
	 * 5 while a timed effect on the cell has under 6000 units left, else 0.
	 */
	public final int threatLevel(int cell) {
		int until;
		if ((until = this.cellShade[cell] & 0xfffffff) > this.frameTime
		    && until - this.frameTime < 6000) {
			return 5;
		}

		return 0;
	}

	/**
	 * Blocked by bit 30 of the tile or by any unit in the chain whose unitStats[kind][1] is 0.
	 */
	public final boolean isBlocked(int cell) {
		if ((this.tiles[cell] & 0x40000000) != 0) {
			return true;
		} else {
			int unit = this.cellOccupancy[cell] >> 20;

			while (unit != 0) {
				int kind = this.entities[unit][0] & 0xff;
				if (this.family.unitStats[kind][1] == 0) {
					return true;
				}

				unit = this.nextUnitAt(unit);
			}

			return false;
		}
	}

	/**
	 * Targetable through bit 19 or any unit in the chain whose unitStats[kind][4] is 1.
	 */
	public final boolean isTargetable(int cell) {
		if ((this.cellOccupancy[cell] & 0x80000) != 0) {
			return true;
		} else {
			int unit = this.cellOccupancy[cell] >> 20;

			while (unit != 0) {
				int kind = this.entities[unit][0] & 0xff;
				if (this.family.unitStats[kind][4] == 1) {
					return true;
				}

				unit = this.nextUnitAt(unit);
			}

			return false;
		}
	}

	/**
	 * Takes a node id and reads the state of that node's group.
	 */
	private boolean isRegionActive(int node) {
		if (this.regionActive[this.regionNodes[node << 4]] != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Draws the cell's walls and returns whether level 0 has wall bits. Outside active groups only
	 * level 0 is drawn; inside one, interior cells draw nothing and the others draw every level.
	 * Each level sits 19 px above the one below; x+1 faces use image type + 39 at px + 10 and y+1
	 * faces image type + 84 at px, their bottoms at py + 23.
	 */
	private boolean drawWalls(int col, int row, int cell, Graphics g) {
		int flags;
		int levels = (flags = this.cellOccupancy[cell]) & 0x30000;
		boolean hasWall = false;
		if (levels != 0) {
			int tile = this.tiles[cell];
			hasWall = (tile & 7) != 0;
			int count;
			if (!this.isRegionActive(flags & 0x3f)) {
				count = 1;
			} else {
				if ((flags & 0x40) != 0) {
					return hasWall;
				}

				count = levels >> 16;
			}

			int py;
			int px;
			if ((py = 5 * (row + col) - 14 - this.cameraY) + 23 > this.viewTop
			    && (px = this.originOffset - 10 * (row - col) - this.cameraX) < this.viewWidth
			    && px + 20 > this.viewX) {
				int type = -1;
				int walls = 0;
				int wallShift = 0;
				int typeShift = 9;

				for (; count > 0; --count) {
					walls = tile >> wallShift & 7;
					type = tile >> typeShift & 0x7f;
					if (py < this.viewHeight) {
						if ((walls & 2) != 0) {
							Image img = this.images[type + 39];
							g.drawImage(img, px + 10, py + (23 - img.getHeight()), Graphics.TOP | Graphics.LEFT);
						}

						if ((walls & 1) != 0) {
							Image img = this.images[type + 84];
							g.drawImage(img, px, py + (23 - img.getHeight()), Graphics.TOP | Graphics.LEFT);
						}
					}

					py -= 19;
					// Stops once the next level would lie wholly above the view.
					if (count != 1 && py <= this.viewTop - 23) {
						return hasWall;
					}

					wallShift += 3;
					typeShift += 7;
				}

				// Outside active groups, a top level with faces and a type other than 15 gets
				// image 13 laid on top.
				if (walls != 0 && !this.isRegionActive(flags & 0x3f) && type != 15) {
					py += 14;
					g.drawImage(this.images[13], px, py, Graphics.TOP | Graphics.LEFT);
				}

				return hasWall;
			}
		}

		return hasWall;
	}

	/**
	 * Places or retypes a wall and recomputes faces. The x+1 face shows at the map edge or when
	 * the right neighbour has no wall on that level or is type 15, and the y+1 face likewise for
	 * the cell below. The left and upper neighbours then lose the face that touches this wall,
	 * except when this wall is type 15 and that neighbour is not. Level-0 walls also block and are
	 * targetable.
	 */
	private void placeWall(int x, int y, int level, int tile) {
		int maxCol = this.mapCols - 1;
		int maxRow = this.mapRows - 1;
		int shift = level * 3;
		int cell = y * this.mapCols + x;
		int levels = (this.cellOccupancy[cell] & 0x30000) >> 16;
		// Queues the tile's frame in sprites 1 and 2.
		this.queueFrame(1, tile);
		this.queueFrame(2, tile);
		this.setCellType(tile, cell, 9 + 7 * level);
		if (level >= levels) {
			this.cellOccupancy[cell] &= ~0x30000;
			this.cellOccupancy[cell] |= level + 1 << 16;
		}

		this.tiles[cell] |= 4 << shift;
		if (level == 0) {
			this.tiles[cell] |= 0x40000000;
			this.cellOccupancy[cell] |= 0x80000;
		}

		int typeShift = 9 + 7 * level;
		int belowType = -1;
		int aboveType = -1;
		int leftType = -1;
		int rightType = -1;
		if (y < maxRow) {
			belowType = this.tileTypeOf(this.tiles[cell + this.mapCols], typeShift);
		}

		if (y > 0) {
			aboveType = this.tileTypeOf(this.tiles[cell - this.mapCols], typeShift);
		}

		if (x > 0) {
			leftType = this.tileTypeOf(this.tiles[cell - 1], typeShift);
		}

		if (x < maxCol) {
			rightType = this.tileTypeOf(this.tiles[cell + 1], typeShift);
		}

		if (x == maxCol
		    || x < maxCol && (!this.hasWallAt(cell + 1, level) || rightType == 15)) {
			this.tiles[cell] |= 2 << shift;
		}

		if (y == maxRow
		    || y < maxRow && (!this.hasWallAt(cell + this.mapCols, level) || belowType == 15)) {
			this.tiles[cell] |= 1 << shift;
		}

		if (x > 0 && this.hasWallAt(cell - 1, level) && (tile != 15 || leftType == 15)) {
			this.tiles[cell - 1] &= ~(2 << shift);
		}

		int aboveCell = cell - this.mapCols;
		if (y > 0 && this.hasWallAt(aboveCell, level)) {
			if (tile == 15 && aboveType != 15) {
				return;
			}

			this.tiles[aboveCell] &= ~(1 << shift);
		}

	}

	/**
	 * Clears interior flags over the bounding square, then for cells within radius removes the
	 * level-0 wall, leaving floor 18, or swaps the floor through tileIndexByType. Radius 1 at (5,
	 * 5) touches (5, 5) and its four neighbours. resetBuffer redraws the buffer at once.
	 */
	private void damageArea(int centerX, int centerY, int radius) {
		int right = centerX + radius;
		int bottom = centerY + radius;
		int left = centerX - radius;
		int top;
		if ((top = centerY - radius) < 0) {
			top = 0;
		}

		if (left < 0) {
			left = 0;
		}

		if (bottom >= this.mapRows) {
			bottom = this.mapRows - 1;
		}

		if (right >= this.mapCols) {
			right = this.mapCols - 1;
		}

		this.clearFlags(left, top, right - left + 1, bottom - top + 1);
		int rowCell = top * this.mapCols + left;
		int radiusSq = radius * radius;

		for (; top <= bottom; ++top) {
			int cell = rowCell;
			int dy = top - centerY;
			int dySq = dy * dy;

			for (int x = left; x <= right; ++x) {
				int dx = x - centerX;
				if (dx * dx + dySq <= radiusSq) {
					boolean wall = this.hasWallAt(cell, 0);
					if (wall) {
						this.removeWalls(x, top, 1);
					}

					if (wall) {
						this.setCellType(18, cell, 9);
					} else {
						int type = this.tileTypeOf(this.tiles[cell], 9);
						this.setCellType(this.tileIndexByType[type] & 0xff, cell, 9);
					}
				}

				++cell;
			}

			rowCell += this.mapCols;
		}

		this.resetBuffer();
	}

	/**
	 * Removes walls from levels 0 to levels-1 and clears the blocking and targetable bits. The
	 * neighbours at y-1 and x-1 are reapplied through retypeWall so they regain the face now
	 * looking into the gap. The level count resets only when every used level was removed.
	 * cellShade keeps just its kind bits.
	 */
	private void removeWalls(int x, int y, int levels) {
		int cell = y * this.mapCols + x;
		int used = (this.cellOccupancy[cell] & 0x30000) >> 16;
		int typeShift = 9;
		this.tiles[cell] &= 0xbfffffff;
		this.cellOccupancy[cell] &= ~0x80000;
		int wallShift = 0;

		for (int level = 0; level < levels; ++level) {
			this.tiles[cell] &= ~(7 << wallShift);
			if (y > 0) {
				this.retypeWall(x, y - 1, level, this.tileTypeOf(this.tiles[cell - this.mapCols], typeShift));
			}

			if (x > 0) {
				this.retypeWall(x - 1, y, level, this.tileTypeOf(this.tiles[cell - 1], typeShift));
			}

			wallShift += 3;
			typeShift += 7;
		}

		if (used == levels) {
			this.cellOccupancy[cell] &= ~0x30000;
		}

		this.cellShade[cell] &= 0x7f;
	}

	/**
	 * Changes only a level that already holds a wall.
	 */
	private void retypeWall(int x, int y, int level, int tile) {
		if (this.hasWallAt(y * this.mapCols + x, level)) {
			this.placeWall(x, y, level, tile);
		}

	}

	/**
	 * Left edge of the cell's 20 x 10 px box; with 30 rows, cell (0, 0) starts at x 290.
	 */
	private int screenXSpan(int col, int row) {
		return this.originOffset - 10 * (row - col);
	}

	/**
	 * Top of the cell's box.
	 */
	private static final int screenYSpan(int col, int row) {
		return 5 * (row + col);
	}

	/**
	 * Top of the wall image on level: 14 px above the box top and 19 px more per level.
	 */
	private static final int gridYAt(int col, int row, int level) {
		return 5 * (row + col) - 14 - 19 * level;
	}

	/**
	 * Box left edge plus offset.
	 */
	private int gridXAt(int col, int row, int offset) {
		return this.originOffset - 10 * (row - col) + offset;
	}

	/**
	 * Replaces the 7-bit type at shift.
	 */
	private void setCellType(int type, int cell, int shift) {
		this.tiles[cell] &= ~(127 << shift);
		this.tiles[cell] |= type << shift;
	}

	/**
	 * Also queues the floor frame for the type.
	 */
	private void markCell(int cell, int type) {
		this.queueFrame(0, type);
		this.setCellType(type, cell, 9);
	}

	// builds PLTE (and optional tRNS) chunks from an RGB565 palette entry of the resource
	public final byte[] loadPalette(int resource, int index) {
		try {
			byte[] alpha = null;
			DataInputStream in = Resources.openStream(resource);
			int alphaLength = 0;

			// Each skipped entry has an alpha flag, a colour count, two bytes per colour, a
			// four-byte checksum, and with the flag set a length byte, that many bytes and four
			// more.
			for (int i = 0; i < index; ++i) {
				byte skippedAlpha = in.readByte();
				int skippedLength;
				// A count of 0 stands for 256 colours, 512 bytes.
				if ((skippedLength = in.read() << 1) == 0) {
					skippedLength = 512;
				}

				in.skip(skippedLength + 4);
				if (skippedAlpha == 1) {
					in.skip(in.read() + 4);
				}
			}

			byte hasAlpha = in.readByte();
			int paletteLength;
			// Three output bytes per colour; a count of 0 means 256 colours, 768 bytes.
			if ((paletteLength = in.read() * 3) == 0) {
				paletteLength = 768;
			}

			byte[] plte = new byte[paletteLength + 12];
			plte[2] = (byte) (paletteLength >> 8 & 255);
			plte[3] = (byte) (paletteLength & 255);
			plte[4] = 80;
			plte[5] = 76;
			plte[6] = 84;
			plte[7] = 69;
			int pos = 8;

			for (int i = 0; i < paletteLength; i += 3) {
				short rgb = in.readShort();
				// RGB565 channels widen by shifting, so 0xffff becomes 248, 252, 248.
				plte[pos++] = (byte) ((rgb >> 11 & 31) << 3);
				plte[pos++] = (byte) ((rgb >> 5 & 63) << 2);
				plte[pos++] = (byte) ((rgb & 31) << 3);
			}

			// The checksum is copied from the resource, not computed here.
			int crc = in.readInt();
			plte[pos++] = (byte) (crc >> 24 & 255);
			plte[pos++] = (byte) (crc >> 16 & 255);
			plte[pos++] = (byte) (crc >> 8 & 255);
			plte[pos] = (byte) (crc & 255);
			if (hasAlpha == 1) {
				alpha = new byte[(alphaLength = in.read()) + 12];
				alpha[3] = (byte) alphaLength;
				alpha[4] = 116;
				alpha[5] = 82;
				alpha[6] = 78;
				alpha[7] = 83;
				in.read(alpha, 8, alphaLength + 4);
			}

			in.close();
			paletteLength += 12;
			byte[] result;
			if (hasAlpha == 1) {
				alphaLength += 12;
				result = new byte[paletteLength + alphaLength];
				System.arraycopy(alpha, 0, result, paletteLength, alphaLength);
			} else {
				result = new byte[paletteLength];
			}

			System.arraycopy(plte, 0, result, 0, paletteLength);
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	// converts a screen position to map cell coordinates, each offset by 16384
	private int mapToCell(int x, int y) {
		int col = x / 10;
		int row = y / 5;
		if (y < 0 && y - row * 5 != 0) {
			--row;
		}

		if (x < 0 && x - col * 10 != 0) {
			--col;
		}

		int cellX;
		int cellY;
		// Within the map's rows, with originOffset 10 * (R - 1), cell (c, r) has box column (R -
		// 1) - r + c and band row r + c, so sum works out to 2c.
		if (row < this.mapRows) {
			int sum;
			if ((sum = col - this.originOffset / 10 + row) < 0) {
				sum &= ~1;
			}

			cellX = sum >> 1;
			cellY = row - cellX;
		} else {
			int over = row - this.mapRows;
			++over;
			int diff;
			if ((diff = col - over) < 0) {
				diff &= ~1;
			}

			int half = diff >> 1;
			cellX = over + half;
			cellY = this.mapRows - 1 - half;
		}

		// subX and subY place the point inside the 20 x 5 px band; corner triangles belong to the
		// next diamond, so the column or row moves by one.
		int subY = y - row * 5;
		int subX;
		if ((subX = x - this.screenXSpan(cellX, cellY)) < 10) {
			if (subY <= 4) {
				if (subX < 10 - (subY + 1 << 1)) {
					--cellX;
				}
			} else if (subX < subY - 4 << 1) {
				++cellY;
			}
		} else if (subY <= 4) {
			if (subX >= 10 + (subY + 1 << 1)) {
				--cellY;
			}
		} else if (subX >= 20 - (subY - 4 << 1)) {
			++cellX;
		}

		// Adding 16384 keeps negative cells positive for packing; callers subtract it again.
		return cellX + 16384 << 16 | cellY + 16384;
	}

	/**
	 * Builds a full PNG byte array from a packed image record. With skip set it moves the stream
	 * past the record and returns null. Otherwise it stores the draw offset in imageFlags, writes
	 * the 8-byte signature, a header chunk with width, height, bit depth 8 and colour type 3
	 * (followed by paletteChunk) or 6, the data chunk, and a fixed end chunk. Checksums come from
	 * the record, and errors give null.
	 */
	public final byte[] loadPngImage(DataInputStream in, byte[] paletteChunk, int image, boolean skip, boolean trueColor) {
		try {
			if (skip) {
				in.skip(13L);
				in.skip(in.readShort() + 4);
				return null;
			}

			int offsetX = in.readShort();
			int offsetY = in.readShort();
			offsetX += 127;
			offsetY += 127;
			// Offsets are stored +127, so -127 to 128 fit in 8 bits.
			this.imageFlags[image] |= offsetX << 4 | offsetY << 12;
			int headerLength = in.read();
			short width = in.readShort();
			short height = in.readShort();
			int headerCrc = in.readInt();
			byte[] header = new byte[headerLength + 8];
			header[0] = 73;
			header[1] = 72;
			header[2] = 68;
			header[3] = 82;
			header[6] = (byte) (width >> 8 & 255);
			header[7] = (byte) (width & 255);
			header[10] = (byte) (height >> 8 & 255);
			header[11] = (byte) (height & 255);
			header[12] = 8;
			if (!trueColor) {
				header[13] = 3;
			} else {
				header[13] = 6;
			}

			header[headerLength + 4] = (byte) (headerCrc >> 24 & 255);
			header[headerLength + 5] = (byte) (headerCrc >> 16 & 255);
			header[headerLength + 6] = (byte) (headerCrc >> 8 & 255);
			header[headerLength + 7] = (byte) (headerCrc & 255);
			int dataLength = in.readShort() & 0xffff;
			int paletteLength = 0;
			if (!trueColor) {
				paletteLength = paletteChunk.length;
			}

			// 44 bytes of framing: signature 8, header length, tag and checksum 12, data length,
			// tag and checksum 12, end chunk 12. headerLength 13, a 60-byte palette and 200 data
			// bytes give 317.
			byte[] png = new byte[headerLength + paletteLength + dataLength + 44];
			png[0] = -119;
			png[1] = 80;
			png[2] = 78;
			png[3] = 71;
			png[4] = 13;
			png[5] = 10;
			png[6] = 26;
			png[7] = 10;
			png[8] = (byte) (headerLength >> 24 & 255);
			png[9] = (byte) (headerLength >> 16 & 255);
			png[10] = (byte) (headerLength >> 8 & 255);
			png[11] = (byte) (headerLength & 255);
			headerLength += 8;
			System.arraycopy(header, 0, png, 12, headerLength);
			int pos = 12 + headerLength;
			if (!trueColor) {
				System.arraycopy(paletteChunk, 0, png, pos, paletteChunk.length);
				pos += paletteChunk.length;
			}

			png[pos++] = (byte) (dataLength >> 24 & 255);
			png[pos++] = (byte) (dataLength >> 16 & 255);
			png[pos++] = (byte) (dataLength >> 8 & 255);
			png[pos++] = (byte) (dataLength & 255);
			dataLength += 4;
			png[pos++] = 73;
			png[pos++] = 68;
			png[pos++] = 65;
			png[pos++] = 84;
			// dataLength now includes the 4 checksum bytes, read together with the data.
			in.read(png, pos, dataLength);
			int end = pos + dataLength;
			// Skips the end chunk's zero length field.
			end += 4;
			png[end++] = 73;
			png[end++] = 69;
			png[end++] = 78;
			png[end++] = 68;
			png[end++] = -82;
			png[end++] = 66;
			png[end++] = 96;
			png[end] = -126;
			return png;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Bobbing downward arrow above the objective unit's image.
	 */
	private void drawObjectiveArrow(Graphics g) {
		int unit = (this.objectiveImage & 0xfff0000) >> 16;
		int image = this.objectiveImage & 0xf000ffff;
		int[] entity = this.entities[unit];
		int px = this.screenX(entity[1], entity[2]) - this.cameraX;
		int py = screenY(entity[1], entity[2]) - this.cameraY;
		int flags = this.imageFlags[image];
		Image img = this.images[image];
		int top = py + (((flags & 0xff000) >> 12) - 127);
		int left = px + (((flags & 0xff0) >> 4) - 127);
		int centerX = left + (img.getWidth() >> 1);
		int arrowY = top + this.bobOffset();
		arrowY -= 3;
		this.drawArrow(centerX, arrowY, 4, 1, g);
	}

	/**
	 * When the objective unit is off screen, draws an arrow at the nearest edge pointing at it. The
	 * vertical case wins when the unit is off both ways and further off vertically. Otherwise it
	 * shows the bobbing arrow over the unit.
	 */
	private void drawObjectivePointer(Graphics g) {
		boolean offX = false;
		boolean offY = false;
		int left = this.viewX;
		int right = this.viewWidth;
		int top = this.viewTop;
		int bottom = this.viewHeight;
		bottom -= 10;
		int posX = this.entities[this.objectiveUnit][1];
		int posY = this.entities[this.objectiveUnit][2];
		int unitX = this.screenX(posX, posY) - this.cameraX;
		int unitY = screenY(posX, posY) - this.cameraY;
		int areaHeight = this.viewHeight - this.viewTop;
		int halfWidth = this.viewWidth >> 1;
		int centerY = (areaHeight >> 1) + this.viewTop;
		int dx = unitX - halfWidth;
		int dy = unitY - centerY;
		// The centre offsets cancel, so arrowX and arrowY start at the unit's screen position
		// before clamping.
		int arrowX = halfWidth + dx;
		int arrowY = centerY + dy;
		if (unitX < left || unitX > right) {
			offX = true;
		}

		if (unitY < top || unitY > bottom) {
			offY = true;
		}

		if (offY && Math.abs(dy) > Math.abs(dx)) {
			offX = false;
		}

		if (offX) {
			if (arrowX < left) {
				arrowX = left;
			} else if (arrowX >= right) {
				arrowX = right - 1;
			}

			if (arrowY < top + 3) {
				arrowY = top + 3;
			} else if (arrowY >= bottom - 3) {
				arrowY = bottom - 4;
			}

			if (unitX > right) {
				this.drawArrow(arrowX, arrowY, 4, 3, g);
				return;
			}

			this.drawArrow(arrowX, arrowY, 4, 2, g);
			return;
		}

		if (offY) {
			if (arrowY < top) {
				arrowY = top;
			} else if (arrowY >= bottom - 1) {
				arrowY = bottom - 1;
			}

			if (arrowX < left + 3) {
				arrowX = left + 3;
			} else if (arrowX >= right - 3) {
				arrowX = right - 4;
			}

			if (unitY > bottom) {
				this.drawArrow(arrowX, arrowY, 4, 1, g);
				return;
			}

			this.drawArrow(arrowX, arrowY, 4, 0, g);
			return;
		}

		if (this.objectiveImage != -1) {
			this.drawObjectiveArrow(g);
		}

	}

	/**
	 * Draws a square window of cells around the player as an isometric mini map. Columns step 2 px
	 * right and 1 px down; rows step 2 px left and 1 px down. The window may start one cell
	 * outside the map so the border shows in wall colour. Runs of equal colour are drawn at once.
	 * Units appear as dots on cells where hasWallAt is false, one per chain: the objective unit or
	 * the chain's tail, and only with a nonzero state.
	 */
	public final void drawMinimap(Graphics g) {
		int width = this.viewWidth;
		int height = this.viewHeight - this.viewTop;
		g.setClip(this.viewX, this.viewTop, width, height);
		int playerCol = this.entities[1][1] >> 13;
		int playerRow = this.entities[1][2] >> 13;
		g.setColor(-988206);
		g.fillRect(this.viewX, this.viewTop, width, height);
		width -= 8;
		height -= 4;
		g.setClip(this.viewX + 2, this.viewTop + 4, width, height);
		int size;
		if ((size = width / 4) > this.mapCols) {
			size = this.mapCols;
		}

		int rowsFit;
		if ((rowsFit = height / 4) > this.mapRows) {
			rowsFit = this.mapRows;
		}

		if (rowsFit < size) {
			size = rowsFit;
		}

		int rows = size;
		int cols = size;
		int startCol = playerCol - (cols >> 1);
		int startRow = playerRow - (rows >> 1);
		int total = rows + cols;
		int drawX = width >> 1;
		int drawY = (height - total >> 1) + this.viewTop;
		drawX += 2;
		drawY += 4;
		if (startRow < -1) {
			startRow = -1;
		}

		if (startCol < -1) {
			startCol = -1;
		}

		if (startCol + cols > this.mapCols + 1) {
			startCol = this.mapCols + 1 - cols;
		}

		if (startRow + rows > this.mapRows + 1) {
			startRow = this.mapRows + 1 - rows;
		}

		// Border cells take the wall colour without reading the arrays, so cell may point outside
		// the map there.
		int cell = startRow * this.mapCols + startCol;
		int shadeColor = 0;

		for (int row = 0; row < rows; ++row) {
			int runColor = -1;
			int col = 0;

			while (col < cols) {
				int run = 0;
				int scan = cell;

				for (int c = col; c < cols; ++c) {
					int color = -1;
					if (startCol + c != -1 && startRow + row != -1
					    && startCol + c != this.mapCols && startRow + row != this.mapRows) {
						if (!this.hasWallAt(scan, 0)) {
							int next;
							for (int unit = this.cellOccupancy[scan] >> 20; unit != 0; unit = next) {
								next = this.nextUnitAt(unit);
								if ((unit == this.objectiveUnit || next == 0)
								    && (this.entities[unit][0] & 0xff0000) != 0) {
									int kind = this.entities[unit][0] & 0xff;
									int unitColor;
									if (this.objectiveUnit == unit) {
										unitColor = 1;
									} else {
										unitColor = this.colorOfKind(kind);
									}

									if (unitColor != -1) {
										g.setColor(unitColor);
										int dotX = drawX + 2 * c;
										int dotY = drawY + c;
										if (this.objectiveUnit != unit) {
											if (kind != 26) {
												g.fillRect(dotX - 1, dotY - 1, 3, 3);
											} else {
												g.fillRect(dotX - 1, dotY, 3, 1);
												g.fillRect(dotX, dotY - 1, 1, 3);
											}
										} else {
											this.drawArrow(dotX, dotY, 3, 1, g);
										}
									}
								}
							}
						} else {
							color = -5068413;
							if ((this.cellOccupancy[scan] & 0x40000) == 0x40000) {
								color = -11389146;
							}
						}
					} else {
						color = -5068413;
					}

					// A colour change ends the run; the step back lets the differing cell start
					// the next run.
					if (c == col) {
						runColor = color;
					} else if (color != runColor) {
						c = cols;
						--run;
						--scan;
					}

					++run;
					++scan;
				}

				// Free cells (colour -1) are not filled and show the background.
				if (runColor != -1) {
					int runX = drawX + 2 * col;
					int runY = drawY + col;
					if (runColor == -5068413) {
						shadeColor = -8948634;
					} else if (runColor == -11389146) {
						shadeColor = -13821168;
					}

					this.drawMinimapRun(runX, runY, run, runColor, shadeColor, g);
				}

				col += run;
				cell += run;
			}

			// Each map row starts 2 px further left and 1 px lower.
			cell += this.mapCols - cols;
			drawX -= 2;
			++drawY;
		}

		g.setClip(0, 0, this.viewWidth, this.viewHeight);
		this.family.drawText(g, this.viewTop + 1, false, 0);
	}

	/**
	 * Dot colour by kind; -1 means no dot.
	 */
	private int colorOfKind(int kind) {
		switch (kind) {
			case 0:
				return -2093575;
			case 1:
				return -16074108;
			case 2:
				return -16083750;
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
				return -2408938;
			case 7:
				return -16074108;
			case 12:
				return -3291999;
			case 13:
				return -16074108;
			case 14:
				return -16074108;
			case 15:
				return -16074108;
			case 16:
				return -16074108;
			case 17:
				return -16074108;
			case 18:
				return -16074108;
			case 19:
				return -16074108;
			case 26:
				return -65536;
			default:
				return -1;
		}
	}

	/**
	 * Each cell is a 2 x 1 step in colour with a 2 x 1 shade under it, moving 2 px right and 1 px
	 * down.
	 */
	private void drawMinimapRun(int x, int y, int length, int color,
	                            int shadeColor, Graphics g) {
		int endY = y + length;

		while (y < endY) {
			g.setColor(color);
			g.fillRect(x, y, 2, 1);
			g.setColor(shadeColor);
			g.fillRect(x, y + 1, 2, 1);
			x += 2;
			++y;
		}

	}

	/**
	 * Draws three layers of perLayer particles; each farther layer sways and falls at half the
	 * speed of the one before. Positions wrap through the 28-bit mask and % view size. With clip
	 * set, particles over points beyond the map's last column or row are skipped.
	 */
	public final void drawParticles(Graphics g, int perLayer, int time, int scrollX, int scrollY, boolean clip, Image[] sprites) {
		int col = 0;
		int row = 0;
		int step = time >> 5;
		int pos = 0;

		for (int layer = 0; layer < 3; ++layer) {
			// The sine term doubles per layer and >> layer brings it back to about ±20 px of swing
			// in every layer, while the step part halves per layer.
			int sway = (step >> 1) + (this.sineTable[layer * 382 + (step >> 1) & 0xff] * 20 >> 14 - layer);
			int fall = step;
			int offsetX = (sway >> layer) - scrollX;
			int offsetY = (fall >> layer) - scrollY;
			int end = pos + perLayer * 3;

			while (pos < end) {
				int px = offsetX + this.particles[pos++] & 0xfffffff;
				int py = offsetY + this.particles[pos++] & 0xfffffff;
				int sprite = this.particles[pos++];
				int screenPx = px % this.viewWidth;
				int screenPy = py % this.viewHeight;
				if (clip) {
					// Particles whose screen point maps beyond the last column or row are skipped.
					int cell = this.mapToCell(screenPx + this.cameraX, screenPy + this.cameraY);
					col = (cell >> 16) - 16384;
					row = (cell & 0xffff) - 16384;
				}

				if (clip && (col >= this.mapCols || row >= this.mapRows)) {
					continue;
				}

				g.drawImage(sprites[5 + sprite], screenPx, screenPy, Graphics.HCENTER | Graphics.VCENTER);
			}
		}

	}

	/**
	 * Queues every frame of the sprite.
	 */
	private void queueSprites(int sprite) {
		for (int frame = 0; frame < this.imageCount[sprite]; ++frame) {
			this.queueFrame(sprite, frame);
		}

	}

	/**
	 * Uses the mirrored-index rule of drawSprite, so a mirrored frame queues the image drawSprite
	 * will draw.
	 */
	private void queueFrame(int sprite, int frame) {
		if ((frame & 0x40000000) == 0) {
			this.markNeeded(this.imageStart[sprite] + (frame & 0xbfffffff));
			return;
		}

		this.markNeeded(this.imageStart[sprite] + this.imageCount[sprite] - 1 - (frame & 0xbfffffff));
	}

	/**
	 * Table for the reflected CRC-32 polynomial 0xedb88320, eight shifts per byte value.
	 */
	private static int[] buildCrcTable() {
		int[] table = new int[256];

		for (int i = 0; i < 256; ++i) {
			int value = i;

			for (int bit = 0; bit < 8; ++bit) {
				if ((value & 1) == 0) {
					value >>>= 1;
				} else {
					value = 0xedb88320 ^ value >>> 1;
				}
			}

			table[i] = value;
		}

		return table;
	}

	/**
	 * Starts from all ones and inverts the result, the usual CRC-32 form.
	 */
	private int crc32(byte[] data, int offset, int length) {
		int crc = -1;

		while (length-- > 0) {
			int value = data[offset++] & 255;
			crc = this.crcTable[(crc ^ value) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	// mirrors the pixel rows of an indexed PNG in place and rewrites the IDAT checksums
	public final void mirrorPng(byte[] png, int index) {
		// Width and height come from the low two bytes of the header fields at offsets 16 and 20;
		// depth and colour type follow them.
		int width = (png[18] & 255) << 8 | png[19] & 255;
		int height = (png[22] & 255) << 8 | png[23] & 255;
		byte depth = png[24];
		byte colorType = png[25];
		int channels = 1;
		if (colorType == 6) {
			channels = 4;
		}

		// Row length: pixel bytes plus one leading byte per row; a 4-bit image with odd width
		// needs one more byte for the half-used last one, so width 5 at depth 4 gives 2 + 1 + 1 =
		// 4.
		int stride = (width * depth * channels >> 3) + 1;
		if (depth == 4 && (width & 1) == 1) {
			++stride;
		}

		int dataLength = stride * height;
		int pos;
		// Scans for the data chunk tag from offset 33.
		for (pos = 33; png[pos] != 73 || png[pos + 1] != 68
		               || png[pos + 2] != 65 || png[pos + 3] != 84; ++pos) {
		}

		// Rows start 11 bytes after the tag's first byte; the checksum below covers those 11
		// bytes, the rows and the 4-byte sum, dataLength + 15 bytes.
		pos += 11;
		int dataStart = pos;
		switch (colorType) {
			case 3:
				switch (depth) {
					case 4: {
						int last = stride;
						if ((width & 1) == 1) {
							--last;
						}

						// Bytes i and last - i swap up to the middle of the full bytes; a middle
						// byte pairs with itself and only swaps its nibbles.
						int half = last >> 1;

						for (int row = 0; row < height; ++row) {
							for (int i = 1; i <= half; ++i) {
								// pair << 4 | pair >> 4 swaps the nibbles of both bytes at once:
								// the low byte gets the right byte with its nibbles reversed, bits
								// 16-23 the left one.
								int pair = (png[pos + i] & 255) << 16 | png[pos + last - i] & 255;
								int swapped = pair << 4 | pair >> 4;
								png[pos + i] = (byte) swapped;
								png[pos + last - i] = (byte) (swapped >> 16);
							}

							pos += stride;
						}
						break;
					}
					// Width 4 has stride 5 and swaps bytes 1-4 and 2-3; byte 0 of each row stays
					// as it is.
					case 8: {
						int half = stride >> 1;

						for (int row = 0; row < height; ++row) {
							for (int i = 1; i <= half; ++i) {
								byte swap = png[pos + i];
								png[pos + i] = png[pos + stride - i];
								png[pos + stride - i] = swap;
							}

							pos += stride;
						}
						break;
					}
					default:
						break;
				}
				break;
			default:
				break;
		}

		int out = dataStart + dataLength;
		// After the rows come the Adler-32 sum and then the chunk CRC.
		int adler = adler32(png, dataStart, dataLength);
		png[out++] = (byte) (adler >> 24);
		png[out++] = (byte) (adler >> 16);
		png[out++] = (byte) (adler >> 8);
		png[out++] = (byte) adler;
		int crc = this.crc32(png, dataStart - 11, dataLength + 15);
		png[out++] = (byte) (crc >> 24);
		png[out++] = (byte) (crc >> 16);
		png[out++] = (byte) (crc >> 8);
		png[out] = (byte) crc;
	}

	/**
	 * Adler-32: both sums modulo 65521, returned as high << 16 + low.
	 */
	private static int adler32(byte[] data, int offset, int length) {
		int low = 1;
		int high = 0;
		int end = length + offset;

		for (int i = offset; i < end; ++i) {
			low = (low + (data[i] & 255)) % 65521;
			high = (high + low) % 65521;
		}

		return (high << 16) + low;
	}

	/**
	 * Draws icon 5 of sprite 17 centred above each marked unit, bobbing with bobOffset.
	 */
	private void drawHighlights(Graphics g) {
		for (int i = 0; i < this.markerCount; ++i) {
			int entry = this.markers[i];
			int unit = (entry & 0xfff0000) >> 16;
			int image = entry & 0xf000ffff;
			int[] entity = this.entities[unit];
			int posX = entity[1];
			int posY = entity[2];
			int px = this.screenX(posX, posY) - this.cameraX;
			int py = screenY(posX, posY) - this.cameraY;
			int flags = this.imageFlags[image];
			Image img = this.images[image];
			int top = py + (((flags & 0xff000) >> 12) - 127);
			int left = px + (((flags & 0xff0) >> 4) - 127);
			int centerX = left + (img.getWidth() >> 1);
			Image icon = this.images[this.imageStart[17] + 5];
			g.drawImage(icon, centerX, top - icon.getHeight() + this.bobOffset(), Graphics.TOP | Graphics.HCENTER);
		}

	}

	static {
		// edgeTilePairs holds 13 pairs, one per edge style, matching the 13 entries of
		// edgeBaseTiles.
		edgeTilePairs = new byte[]{33, -1, 2, 34, 32, -1, 3, -1, 9, 44, 40, 39, 7, 42, 43, -1, 9, 44, 9, 44, 9, 44, -1, -1, 35, -1};
		edgeBaseTiles = new byte[]{17, 1, 20, 16, 8, 6, 5, 30, 31, 31, 31, 15, 25};
		floorTiles = new byte[]{6, 8, 10};
		wallTiles = new byte[]{8, 21, 23};
	}
}
