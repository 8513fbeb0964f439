/*
 * Loads and releases game resources, builds menu contents and draws every screen of the game, all
 * through static state shared with GameState. loadResource takes an id and a type (sprite sheet,
 * image, font, menu or script) and fills the lqaSprites, pngImages and fonts caches or the menu
 * string arrays; the draw methods then read those caches by fixed slot numbers, so a slot must be
 * loaded before any screen that reads it is drawn. For a race, script 0 calls GameState.loadLevel
 * and script 2 builds a tile cache of the world around the camera from the road segment arrays.
 * The scrollWorld methods then redraw one edge row or column at a time and move the wrap offsets
 * that drawBackgroundWorld uses to reassemble the cache on screen. drawTrack layers map objects,
 * the rival and the player in depth order, using index windows computed by updateTrackBounds and
 * updateRivalBounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreens
{
	/**
	 * Set by the constructor and used here only by script 1, which calls stopAll on it.
	 */
	private static GameState game;

	public static SpriteAnimation[] lqaSprites = new SpriteAnimation[19]; // LQA resources
	public static Image[] pngImages = new Image[43]; // PNG resources
	public static BitmapFont[] fonts = new BitmapFont[4]; // SSF fonts

	/**
	 * Set when font slot 0 is loaded, as that font's height plus its leading; most list layouts
	 * step their rows by this value, so it is 0 until that font is loaded.
	 */
	public static int fontHeight; // Line height of the menu font

	/**
	 * textShade and textSpacing are passed to the font as extra drawing arguments by the panel
	 * screens; textLines above 4 makes drawTwoTextPanel switch to its taller, narrower text box.
	 */
	public static int textShade;
	public static int textSpacing;
	public static int textLines;

	public static String menuTitle;
	public static String statusText;

	/**
	 * Filled by the menu builders in loadResource (type 3); the list drawers show visibleCount
	 * entries from firstVisible on, and the entry at selectedIndex is drawn in the larger font
	 * with the selector animation.
	 */
	public static String[] menuItems; // Menu options
	public static int previousIndex;
	public static int selectedIndex; // Selected menu option
	public static int scrollStart; // First visible row of the lap times list

	/**
	 * Each label array is paired with the index that follows it: drawImageOption and
	 * drawSpriteOption show buttonLabels[labelIndex], drawListOption shows
	 * valueLabels[valueIndex], and drawArrowOption shows rowLabels[rowIndex].
	 */
	public static String[] buttonLabels;
	public static int labelIndex;
	public static String[] valueLabels;
	public static int valueIndex;
	public static String[] rowLabels;
	public static int rowIndex;
	/**
	 * Filled by menu 0x15 from texts 99 to 113, one entry per track, and read by drawTrackPreview
	 * with trackIndex.
	 */
	public static String[] trackNames; // Track name per index

	public static int anchorTopLeft = Graphics.TOP | Graphics.LEFT; // Text anchor
	public static int anchorRight = Graphics.RIGHT | Graphics.TOP; // Text anchor
	public static int anchorCenter = Graphics.HCENTER | Graphics.TOP; // Text anchor
	public static int anchorMiddle = Graphics.HCENTER | Graphics.VCENTER; // Text anchor
	/**
	 * Height of the outline drawn around the loading bar; the bar's clip is one pixel taller so
	 * the bottom edge of the outline stays visible.
	 */
	public static short barHeight = 6; // Loading bar height
	public static ResourceStore loader = null; // Resource loader
	public static Hud overlay;
	public static Graphics backBuffer; // Graphics of the 128x160 level image
	public static Graphics mapGraphics; // Graphics of the world image
	public static String currentLabel;
	public static String mapTitle;
	public static short gridSize = 40;
	public static short tileSize = 16; // Size of a map tile (width and height)
	public static short emptyTile = 39; // Tile used where no map segment covers a position
	/**
	 * 7 tiles, or 112 pixels; getTileAt walks back over road segments that start at most this far
	 * before the searched coordinate, since such a segment can still cover it.
	 */
	public static short viewWidth = (short) (tileSize * 7);
	public static short viewHeight = (short) (tileSize * 7);
	public static short tilesPerRow = 8; // Number of columns on the tile set image
	/**
	 * Compared with the result of GameState.findSegment; a match makes getTileAt return emptyTile.
	 */
	public static short noValue = -1; // Not-found index
	/**
	 * A map record is three shorts (id, x, y), so record k starts at offset 3k and its y is at 3k
	 * + 2; trackPoints and roadSegments share this layout and searchIndex is given these offsets
	 * and the stride.
	 */
	public static short xOffsetIndex = 1; // Offset of the X coordinate within a map record
	public static short yOffsetIndex = 2; // Offset of the Y coordinate within a map record
	public static short idOffsetIndex = 0; // Offset of the id within a map record
	public static short stride = 3; // Length of a map record
	/**
	 * Used both as the clip square for one map object and as the margin around the view when
	 * choosing which objects to draw: objects are taken from cameraY - 60 to cameraY + 280 and
	 * from cameraX - 120 along X.
	 */
	public static short clipSize = 120; // Clip size for drawing a map object
	/**
	 * Pixel distance on each side of the rival used by updateRivalBounds; with 100 the window
	 * spans 200 pixels along the search axis.
	 */
	public static short lookAhead = 100;
	/**
	 * Object ids below 27 index frames of sprite slot 2, ids 27 to 51 index frames of slot 7 after
	 * subtracting 27, and higher ids use slot 8 after subtracting 52; drawMapObject treats 52 and
	 * 53 separately.
	 */
	public static short tileSetBoundary = 27; // First object id taken from the common objects sprite
	public static short minIndex = 0;
	public static int frameCounter = 0;
	public static short verticalMode = 0; // 1: map records are searched along X, otherwise along Y
	/**
	 * Records of (segment, x, y): the first value indexes tileMap and tileStride, and x and y are
	 * the segment's top left corner in world pixels.
	 */
	public static short[] roadSegments = null; // Map segments used for the tiles
	public static short[] trackPoints = null; // Map objects (id, x, y)
	/**
	 * Groups of four shorts per line (x1, y1, x2, y2); the midpoint of the first line is where
	 * both racers are placed when sprite slots 0 and 6 are loaded.
	 */
	public static short[] wallLines = null; // Wall lines in world coordinates
	/**
	 * Groups of five shorts per record; the last four form the line drawn by drawCoinLines, and
	 * the HUD reads the entry at the player's coinIndex as a frame number.
	 */
	public static short[] coinPoints = null; // Coin lines in world coordinates
	/**
	 * Indexes into trackPoints: upperBound and lowerBound delimit the records drawTrack walks
	 * (from upperBound down, excluding lowerBound), and leftBound and rightBound delimit the
	 * records near the rival.
	 */
	public static int lowerBound;
	public static int upperBound;
	public static int rightBound;
	public static int leftBound;
	/**
	 * tileMap[s] lists the tile ids of segment s row by row, tileStride[s] tiles per row, so the
	 * tile at local column c and row r is tileMap[s][c + tileStride[s] * r].
	 */
	public static short[][] tileMap = null; // Tiles of each map segment
	public static short[] tileStride = null; // Width in tiles of each map segment
	public static short[] spawnPoints = null;
	public static short[] checkpointX = null;
	public static short cameraX; // Camera position in world coordinates
	public static short cameraY; // Camera position in world coordinates
	/**
	 * Counted in tiles and changed by one per scroll step; scrollWorldRight and scrollWorldDown
	 * use them, not the camera, to find which world column or row to fetch next.
	 */
	public static short columnShift = 0; // Tile column of the world image
	public static short rowShift = 0; // Tile row of the world image
	public static int stripPhase;
	public static int stripOffset;
	/**
	 * Set by initWorld to 14 and 16: an 8 by 10 tile screen plus 6 extra tiles each way.
	 */
	public static int mapColumns; // Columns of tiles in the world image
	public static int mapRows; // Rows of tiles in the world image

	/**
	 * Used as a ring buffer in both directions: halfWorldWidth and halfWorldHeight mark where the
	 * logical top left tile currently sits inside it.
	 */
	private static Image worldImage; // Tile cache of the visible world
	public static short worldWidth; // Width of the world image
	public static short worldHeight; // Height of the world image
	public static short tileTotal; // Tiles in the world image

	/**
	 * Despite the names these are moving split points: renderWorld sets them to half the image
	 * size, each horizontal or vertical scroll step moves them by one tile, and they wrap at the
	 * image edge.
	 */
	private static int halfWorldWidth; // Horizontal wrap offset in the world image
	private static int halfWorldHeight; // Vertical wrap offset in the world image
	/**
	 * Only allocated by initParticles, which script 0 calls for weather 2 (rain) or 3 (snow);
	 * drawParticles and updateParticles read them without a null check.
	 */
	public static int[] particleX; // Rain and snow particles X
	public static int[] particleY; // Rain and snow particles Y
	public static int[] particleAlpha; // Rain and snow particles brightness
	/**
	 * Angle passed to Trig.sin and Trig.cos to get each frame's particle step; initParticles sets
	 * it to 250.
	 */
	public static int windAngle; // Wind angle for rain and snow

	public static int menuPadding = 15;
	public static int itemPadding = 5;
	/**
	 * Size of one arrow inside the arrow image; the up arrow occupies its first 5 rows and the
	 * down arrow the next 5, which is why drawScrollDown draws the image one arrowHeight higher
	 * than its clip.
	 */
	private static int arrowWidth = 7; // Width of scroll arrow
	private static int arrowHeight = 5; // Height of scroll arrow
	private static int arrowGap = 2;
	/**
	 * Upper limit that drawMenuList and drawPanelList copy into visibleCount before shortening it
	 * to the menu length.
	 */
	private static int visibleItems = 4; // Amount of visible items of list
	public static int visibleCount = 4; // Amount of visible items of list
	public static int firstVisible = 0; // Index of first visible item of list

	public static int rowsShown = 4; // Amount of visible rows in table
	public static int scrollRow = 0; // Index of first visible row in table
	/**
	 * One start heading per trackIndex, written into the racer heading after placement; the array
	 * has 16 entries.
	 */
	public static short[] carAngles = {90, 90, 90, 90, 0, 0, 90, 0, 90, 90, 90, 0, 270, 270, 90, 90}; // Start heading per track
	/**
	 * Subtracted from each red, green and blue channel by tintImage when weather is 1; a channel
	 * of 200 becomes 160 and one below 40 becomes 0.
	 */
	public static short tintAmount = 40; // Darkening applied at detail level 1
	public static String playerName;
	public static String playerScore;

	/**
	 * Although the constructor takes an instance, it writes the static game and loader fields, so
	 * constructing a second GameScreens replaces the loader for all later loads while resources
	 * already cached in the arrays stay in place.
	 */
	public GameScreens(GameState game)
	{
		this.game = game;
		this.loader = new ResourceStore();
	}

	/**
	 * Types 0, 1 and 2 load a sprite sheet, an image or a font into the slot named by id; type 3
	 * rebuilds the menu string arrays; type 4 runs a loading step. For types 0 to 2 a slot that is
	 * already filled is turned into id -1, which matches the empty case, so loading twice is a
	 * no-op. An id with no case does nothing.
	 */
	public static void loadResource(byte id, byte type)	{
		switch (type) // Resource type
		{
//LQA
			case 0: {
				// Sprite ids 0 and 6 are left out of the skip because their cases also place the
				// player and rival; repeating those loads repositions the racers while reusing the
				// loaded sprite.
				if (lqaSprites[id] != null && id != 0 && id != 6)   // already loaded, do not load again
				{
					id = -1;
				}
				switch (id) {
					case -1:
						break;
					case 0x00:
					{
						if (lqaSprites[id] == null) {
							if (GameState.mode == 0) {
								lqaSprites[id] = new SpriteAnimation(loader.openStream("coche.lqa"));
							} else if (GameState.mode == 1) {
								lqaSprites[id] = new SpriteAnimation(loader.openStream("coche.lqa"));
							}
						}

						// The start position is the midpoint of the first wall line; for a first
						// line (100, 200)-(140, 200) the racer starts at (120, 200).
						int centerX = (wallLines[0] + wallLines[2]) / 2;
						int centerY = (wallLines[1] + wallLines[3]) / 2;
						short angle = carAngles[GameState.trackIndex];

						// An existing racer is reset in place rather than replaced, so references
						// to GameState.player held elsewhere stay valid across races.
						if (GameState.player == null)
							GameState.player = new Racer(centerX, centerY, 0, GameState.drivers, false);
						else {
							GameState.player.reset(centerX, centerY, 0, GameState.drivers, false);
						}

						// The heading is written after construction or reset, which pass 0 as
						// their angle, so carAngles decides the start heading.
						GameState.player.heading = angle;

						GameState.player.update(GameState.playerInput);
					}
					break;
					case 0x02:
					{
						// Regions 0 and 2 load the same object sheet; the chosen sheet must exist
						// before drawMapObject draws objects with ids below 27.
						if (GameState.region == 3) {
							lqaSprites[id] = new SpriteAnimation(loader.openStream("obj_nieve.lqa"));
						} else{
							if(GameState.region == 1) {
								lqaSprites[id] = new SpriteAnimation(loader.openStream("obj_desierto.lqa"));
							}else{
								if(GameState.region == 2) {
									lqaSprites[id] = new SpriteAnimation(loader.openStream("obj_bosque.lqa"));
								}else{
									if(GameState.region == 0) {
										lqaSprites[id] = new SpriteAnimation(loader.openStream("obj_bosque.lqa"));
									}
								}
							}
						}
						// Weather 1 darkens the loaded sheet by replacing its image with a tinted
						// copy from tintImage.
						if (GameState.weather == 1)
							lqaSprites[id].image = tintImage(lqaSprites[id].image, tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x06: {
						if (lqaSprites[id] == null) {
							lqaSprites[id] = new SpriteAnimation(loader.openStream("coche.lqa"));
							// The rival sheet is its own copy of the player's car sheet, darkened
							// by 50 on each channel, so the two cars are told apart on screen.
							lqaSprites[id].image = tintImage(lqaSprites[id].image, 50, 50, 50);
						}

						int centerX = (wallLines[0] + wallLines[2]) / 2;
						int centerY = (wallLines[1] + wallLines[3]) / 2;
						short angle = carAngles[GameState.trackIndex];

						if (GameState.rival == null)
							GameState.rival = new Racer(centerX, centerY, 0, GameState.drivers, true);
						else
							GameState.rival.reset(centerX, centerY, 0, GameState.drivers, true);

						GameState.rival.heading = angle;

						// When the rival does not drive itself it receives the same input as the
						// player; otherwise it uses its own input object.
						if (!GameState.rivalDrivesItself)
							GameState.rival.update(GameState.playerInput);
						else
							GameState.rival.update(GameState.rival.ownInput);
					}
					break;
					case 0x07:
					{
						lqaSprites[id] = new SpriteAnimation(loader.openStream("obj_comunes.lqa"));
						if (GameState.weather == 1)
							lqaSprites[id].image = tintImage(lqaSprites[id].image, tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x08:
					{
						lqaSprites[id] = new SpriteAnimation(loader.openStream("publico.lqa"));
						if (GameState.weather == 1)
							lqaSprites[id].image = tintImage(lqaSprites[id].image, tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x09:
					{
						lqaSprites[id] = new SpriteAnimation(loader.openStream("efectos.lqa"));
						if (GameState.weather == 1)
							lqaSprites[id].image = tintImage(lqaSprites[id].image, tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x0a:
					{
						lqaSprites[id] = new SpriteAnimation(loader.openStream("arrows.lqa"));
					}
					break;
					case 0x0c:
					{
						lqaSprites[id] = new SpriteAnimation(loader.openStream("iconos_menu.lqa"));
					}
					break;
					case 0x0d: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("selector_animado.lqa"));
					}
					break;
					case 0x0e: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("tires.lqa"));
					}
					break;
					case 0x0f: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("efectos2.lqa"));
						if (GameState.weather == 1)
							lqaSprites[id].image = tintImage(lqaSprites[id].image, tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x10: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("money.lqa"));
					}
					break;
					case 0x11: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("321go.lqa"));
					}
					break;
					case 0x12: {
						lqaSprites[id] = new SpriteAnimation(loader.openStream("logo.lqa"));
					}
					break;
				}
			}
			break;
//PNG
			case 1:
			{
				// Same skip rule as for sprites: a filled image slot turns the id into -1.
				if (pngImages[id] != null)   // already loaded, do not load again
				{
					id = -1;
				}
				switch (id)
				{
					case -1:
						break;
					case 0x00:
					{
						pngImages[id] = loader.loadImage("splash.png");
					}
					break;
					case 0x01: {
						pngImages[id] = loader.loadImage("cover.png");
					}
					break;
					case 0x02:
					{
						if (GameState.region == 3) {
							// Region picks which tile set image fills slot 2; drawTile cuts every
							// background tile out of this image.
							pngImages[id] = loader.loadImage("mockup.png");
						} else {
							if (GameState.region == 1) {
								pngImages[id] = loader.loadImage("mockup3.png");
							} else {
								if (GameState.region == 2) {
									pngImages[id] = loader.loadImage("mockup4.png");
								}
								else{
									if(GameState.region == 0) {
										pngImages[id] = loader.loadImage("mockup5.png");
									}
								}
							}
						}
						if (GameState.weather == 1)
							pngImages[id] = tintImage(pngImages[id], tintAmount, tintAmount, tintAmount);
					}
					break;
					case 0x03: {
						pngImages[id] = loader.loadImage("menu_bg.png");
					}
					break;
					case 0x05:
					{
						pngImages[id] = loader.loadImage("ranking_header.png");
					}
					break;
					case 0x0e: {
						pngImages[id] = loader.loadImage("trans_auto.png");
					}
					break;
					case 0x0f: {
						pngImages[id] = loader.loadImage("trans_manual.png");
					}
					break;
					case 0x12: {
					}
					break;
					case 0x13: {
						pngImages[id] = loader.loadImage("night.png");
					}
					break;
//20 Level image 128x160
					case 0x14:
					{
						// Created blank rather than loaded; backBuffer keeps its Graphics so other
						// code can draw into the 128x160 image.
						pngImages[id] = Image.createImage(128, 160);
						backBuffer = pngImages[id].getGraphics();
					}
					break;
					case 0x15: {
						pngImages[id] = loader.loadImage("popup.png");
					}
					break;
//22 Track previews
					case 0x16:
					{
						// One load fills 15 consecutive slots, 22 to 36, with the track previews
						// named circuito0 to circuito14; drawTrackPreview reads slot 22 +
						// trackIndex and unloadResource clears the same 15 slots.
						for (int i = 0; i < 15; i++)
							pngImages[id + i] = loader.loadImage("circuito" + i + ".png");
					}
					break;
					case 0x26: {
						pngImages[id] = loader.loadImage("niveles.png");
					}
					break;
					case 0x27: {
						pngImages[id] = loader.loadImage("icono_ranking1.png");
					}
					break;
					case 0x28: {
						pngImages[id] = loader.loadImage("icono_ranking2.png");
					}
					break;
					case 0x29: {
						pngImages[id] = loader.loadImage("logo.png");
					}
					break;
//42 Scroll arrows
					case 0x2a: {
						pngImages[id] = loader.loadImage("flechas.png");
					}
					break;
				}
			}
			break;
//SSF
			case 2:
			{
				if (fonts[id] != null)   // already loaded, do not load again
				{
					id = -1;
				}
				switch (id)
				{
					case -1:
						break;
					case 0x00: {
						fonts[0] = new BitmapFont(loader.openStream("fontMenu.ssf"), null);
						// fontHeight is derived only from the menu font, so every layout that
						// steps by fontHeight depends on this slot being loaded.
						fontHeight = fonts[0].height + fonts[0].leading;
					}
					break;
					case 0x01:
					{
						fonts[1] = new BitmapFont(loader.openStream("fontSmall.ssf"), null);
					}
					break;
					case 0x03:
					{
						fonts[3] = new BitmapFont(loader.openStream("fontGame.ssf"), null);
					}
					break;
				}
			}
			break;
//Dynamic menus
			case 3:
			{
				switch (id) {
					case -1:
						break;
//0 Main menu
					case 0x00:
					{
						// The extended main menu has one more entry, texts[14]; getMenuIconIndex
						// gives it icon 2.
						if (GameState.extended) {

							menuItems = new String[]{
									GameState.texts[5],
									GameState.texts[9],
									GameState.texts[244],
									GameState.texts[11],
									GameState.texts[14],
									GameState.texts[12],
									GameState.texts[13]
							};
						} else {
							menuItems = new String[]{
									GameState.texts[5],
									GameState.texts[9],
									GameState.texts[244],
									GameState.texts[11],
									GameState.texts[12],
									GameState.texts[13]
							};
						}
					}
					break;
					case 0x01: {
						menuItems = new String[]{
								GameState.texts[7],
								GameState.texts[8],
								GameState.texts[52],
						};
					}
					break;
//2 Music on/off
					case 0x02: {
						menuItems = new String[]{
								GameState.texts[10],
						};

						// The label is built by concatenation, so getMenuIconIndex has to match it
						// with equals rather than by reference; the on/off wording comes from
						// texts 249 and 250.
						if (GameState.musicOn)
							menuItems[0] = menuItems[0] + ": " + GameState.texts[249];
						else
							menuItems[0] = menuItems[0] + ": " + GameState.texts[250];
					}
					break;
					case 0x03: {
						// Reset so the options screen opens on its first row with the first choice
						// of each value list.
						selectedIndex = 0;
						labelIndex = 0;
						valueIndex = 0;

						menuItems = new String[]{
								GameState.texts[28],
								GameState.texts[256],
						};

						buttonLabels = new String[]{
								GameState.texts[30],
								GameState.texts[29],
								GameState.texts[31]
						};

						valueLabels = new String[]{
								GameState.texts[38],
								GameState.texts[39]
						};
					}
					break;
					case 0x04: {
						selectedIndex = 0;
						labelIndex = 0;

						menuItems = new String[]{
								GameState.texts[253],
						};

						buttonLabels = new String[]{
								GameState.texts[257],
								GameState.texts[258],
						};
					}
					break;
					case 0x05: {
						selectedIndex = 0;
						labelIndex = 0;
						valueIndex = 0;
						rowIndex = 0;

						menuItems = new String[]{
								GameState.texts[263],
								GameState.texts[23],
								GameState.texts[32],
						};

						// Fifteen labels taken from texts 99 to 113, one per track, paired with
						// labelIndex by the option drawers.
						buttonLabels = new String[15];

						for (int i = 0; i < buttonLabels.length; i++)
							buttonLabels[i] = GameState.texts[99 + i];

						valueLabels = new String[]{
								GameState.texts[24],
								GameState.texts[243],
								GameState.texts[26],
								GameState.texts[27],
						};

						rowLabels = new String[]{
								GameState.texts[260],
								GameState.texts[34],
								GameState.texts[262],
								GameState.texts[261]
						};
					}
					break;
					case 0x06:
					{
						menuItems = new String[]{
								GameState.texts[15],
								GameState.texts[290],
								GameState.texts[291],
								GameState.texts[244],
								GameState.texts[292],
								GameState.texts[13],
						};
					}
					break;
					case 0x07: {
						menuItems = new String[]{
								GameState.texts[316],
								GameState.texts[317],
						};
					}
					break;
					case 0x08: {
						menuItems = new String[]{
								GameState.texts[10],
								GameState.texts[64],
						};

						if (GameState.musicOn)
							menuItems[0] = menuItems[0] + ": " + GameState.texts[249];
						else
							menuItems[0] = menuItems[0] + ": " + GameState.texts[250];
					}
					break;
					case 0x14: {
						// When raceWon is 0 only the first option is offered.
						if (GameState.raceWon == 0) {
							menuItems = new String[]{
									GameState.texts[16],
							};
						} else {
							menuItems = new String[]{
									GameState.texts[16],
									GameState.texts[15]
							};
						}
					}
					break;
					case 0x15:
					{
						selectedIndex = 0;
						// Unlike menu 0x05, the shared option indexes start at 1, 2 and 3 here;
						// each must stay below the length of its label array (15, 4 and 4).
						labelIndex = 1;
						valueIndex = 2;
						rowIndex = 3;

						menuItems = new String[]{
								GameState.texts[263],
								GameState.texts[23],
								GameState.texts[32],
						};

						buttonLabels = new String[15];

						for (int i = 0; i < buttonLabels.length; i++)
							buttonLabels[i] = GameState.texts[99 + i];

						valueLabels = new String[]{
								GameState.texts[24],
								GameState.texts[243],
								GameState.texts[26],
								GameState.texts[27],
						};

						rowLabels = new String[]{
								GameState.texts[260],
								GameState.texts[34],
								GameState.texts[262],
								GameState.texts[261]
						};
						trackNames = new String[15];

						for (int i = 0; i < 15; i++)
							trackNames[i] = GameState.texts[99 + i];
					}
					break;
					case 0x16: {
						selectedIndex = 0;
						menuItems = new String[]{
								GameState.texts[293],
								GameState.texts[294],
								GameState.texts[64],
						};
					}
					break;
				}
			}
			break;
//Scripts
			case 4:
			{
				switch (id) {
					// Load map
					case 0x00: {
						// The level file name follows the track index, so track index 3 loads
						// "mapa3.lev".
						int trackNumber = GameState.trackIndex;

						GameState.loadLevel("mapa" + trackNumber + ".lev");
						// Particles are created only for rain and snow, matching the weather
						// checks in drawGameHud and drawTrack that draw them.
						if (GameState.weather == 2 || GameState.weather == 3)
							initParticles();
					}
					break;
					case 0x01: game.stopAll(); break;
					// Create the world image
					case 0x02: {
						// Must run after the level arrays and the tile set image in slot 2 are in
						// place, since building the world image reads both.
						initWorld();
					}
					break;
				}
			}
			break;
		}
	}

	/**
	 * Creates 20 particles spread over the 128x160 screen by GameState.random. Rain particles get
	 * a gray level of 80 plus a random amount, snow particles full white, and the wind angle
	 * starts at 250.
	 */
	private static void initParticles()
	{
		particleX = new int[20];
		particleY = new int[20];
		particleAlpha = new int[20];
		for (int i = 0; i < 20; i++) {
			particleX[i] = Math.abs(GameState.random(128));
			particleY[i] = Math.abs(GameState.random(160));

			if (GameState.weather == 2)
				particleAlpha[i] = (Math.abs(GameState.random(155)) + 80);
			else if (GameState.weather == 3)
				particleAlpha[i] = 255;
		}
		windAngle = 250;
	}

	/**
	 * The rain streak runs opposite to the motion that updateParticles applies (X negated, Y not),
	 * so each drop trails a short tail behind it. Both offsets are the sine or cosine value times
	 * 10 shifted right by 10 bits, which divides by 1024 and rounds toward negative infinity.
	 */
	private static void drawParticles(Graphics g) 
	{
		int dx = -(Trig.cos(windAngle) * 10) >> 10;
		int dy = (Trig.sin(windAngle) * 10) >> 10;

		g.setClip(0, 0, 128, 160);

		// Gray level of a particle: one value is used for red, green and blue.
		for (int i = 0; i < 20; i++)
		{
			int shade = particleAlpha[i];

			g.setColor(shade, shade, shade);

			if(GameState.weather == 2)
			{
				// Rain
				g.drawLine(particleX[i], particleY[i], particleX[i] + dx, particleY[i] + dy);
			}
			else if(GameState.weather == 3)
			{
				// Snow
				g.fillArc(particleX[i], particleY[i], 4, 4, 0, 360);
			}
		}
	}

	/**
	 * Rain moves 10 times the sine or cosine value per call and snow 5 times, each shifted right
	 * by 10. X grows by dx while Y shrinks by dy, the signs used to turn the angle into screen
	 * motion. Any other weather leaves both steps at 0, but initParticles must have run first.
	 */
	public static void updateParticles()
	{
		int dx = 0;
		int dy = 0;

		if(GameState.weather == 2)
		{
			dx = (Trig.cos(windAngle) * 10) >> 10;
			dy = (Trig.sin(windAngle) * 10) >> 10;
		}
		else if(GameState.weather == 3)
		{
			dx = (Trig.cos(windAngle) * 5) >> 10;
			dy = (Trig.sin(windAngle) * 5) >> 10;
		}

		for (int i = 0; i < 20; i++)
		{
			particleX[i] += dx;
			particleY[i] -= dy;

			// A particle that leaves past the left margin or the bottom edge is recycled at y =
			// -10, just above the screen. Its new x is drawn from a range of 192 rather than 128,
			// so particles can enter from beyond the right edge and drift in with the wind.
			if (particleX[i] <= -10 || particleY[i] >= 160)
			{
				particleX[i] = Math.abs(GameState.random(192));
				particleY[i] = -10;
			}
		}
	}

	/**
	 * Mirrors loadResource: clearing a slot makes the next load of that id read the resource
	 * again. Menus keep their arrays, and script 2 drops the world image; other scripts release
	 * nothing.
	 */
	public static void unloadResource(byte id, byte type)	{
		switch (type) {
//LQA
			case 0:
				lqaSprites[id] = null;
				break;
//PNG
			case 1:
			{
				switch (id) {
					// The preview id releases all 15 preview slots that its load filled.
					case 0x16: {
						for (int i = 0; i < 15; i++)
							pngImages[id + i] = null;
						break;
					}
					default:
						pngImages[id] = null;
				}
			}
			break;
//SSF
			case 2:
				fonts[id] = null;
				break;
//Dynamic menus
			case 3:
				break;
//Scripts
			case 4:
			{
				switch (id) {
					case 0x02: {
						worldImage = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Racer coordinates shifted right by 10 bits give pixels; subtracting the camera and one tile
	 * puts them in the same screen space as drawBackgroundWorld, which draws the world shifted by
	 * up to a tile.
	 */
	public static void drawRaceView(Graphics g)
	{
		drawBackgroundWorld(g);

		int playerX = (GameState.player.x >> 10) - cameraX - tileSize;
		int playerY = (GameState.player.y >> 10) - cameraY - tileSize;
		// For 1200 clock units after introStart, sequence 0 of slot 8 plays from its start; after
		// that, carState picks sequence 1 (with or without its last flag) or sequence 2, timed
		// from lastStart.
		if (GameState.clock < GameState.introStart + 1200) {
			lqaSprites[8].drawAnimated(g, 0, GameState.clock - GameState.introStart, (GameState.player.x >> 10) - cameraX - tileSize - 20, (GameState.player.y >> 10) - cameraY - tileSize, false, 0);
		} else if (GameState.carState == 0)
			lqaSprites[8].drawAnimated(g, 1, GameState.clock - GameState.lastStart, playerX - 20, playerY, true, 0);
		else if (GameState.carState == 1)
			lqaSprites[8].drawAnimated(g, 1, GameState.clock - GameState.lastStart, playerX - 20, playerY, false, 0);
		else if (GameState.carState == 2)
			lqaSprites[8].drawAnimated(g, 2, GameState.clock - GameState.lastStart, playerX - 20, playerY, false, 0);

		drawTrack(g);

		fonts[3].drawText(g, formatTime(GameState.raceTime).toCharArray(), 64, 5, anchorCenter);

		if (GameState.carState == 0) {
			// Nitro bar
			lqaSprites[10].drawAnimated(g, 75, GameState.clock, playerX, playerY - 40, true, 0);

			g.setClip(playerX + 20, playerY - 50, 19, 102);
			g.setColor(0xcccccc);
			g.fillRoundRect(playerX + 20, playerY - 50, 17, 100, 5, 5);

			// Scales nitro so that 200 fills all 92 pixels: nitro 100 gives 46. The red fill
			// starts 92 - barFill pixels down, so the bar grows upward from the bottom of the
			// frame.
			int barFill = ((GameState.nitro * 92) / 200);

			g.setColor(0);
			g.fillRect(playerX + 20 + 2, playerY - 50 + 4, 12, 92);
			g.setColor(0xff0000);
			g.fillRect(playerX + 20 + 4, playerY - 50 + 4 + (92 - barFill), 9, barFill);

			g.setColor(0xffffff);
			g.drawRect(playerX + 20 + 2, playerY - 50 + 4, 12, 92);
		}
	}

	/**
	 * The layer order is world background, objects and cars, optional debug lines, particles, then
	 * text, so text always ends up above the scene.
	 */
	public static void drawGameHud(Graphics g) {
		drawBackgroundWorld(g);

		drawTrack(g);

		if (GameState.showTrackLines) {
			drawWallLines(g);
		}
		if (GameState.showTrackLines) {
			drawCoinLines(g);
		}

		// Rain and snow
		if (GameState.weather == 2 || GameState.weather == 3)
			drawParticles(g);

		// pending counts down once per drawn frame, so the lap message stays on screen for as many
		// frames as pending started with.
		if (GameState.player.pending > 0) {
			fonts[3].drawText(g, (GameState.texts[76] + " " + formatTime(GameState.player.lapTime)).toCharArray(), 0, 53 - fontHeight - 5, 128, 53, anchorCenter, 0, 2);
			// The sign before lapDelta is "-" only when phase is 1 on lap 1, and "+" in every
			// other case.
			if (GameState.phase == 1 && GameState.lap == 1)
				fonts[3].drawText(g, (GameState.texts[284] + " " + GameState.lap + " -" + formatTime(GameState.lapDelta)).toCharArray(), 64, 53 + fontHeight, anchorCenter);
			else
				fonts[3].drawText(g, (GameState.texts[284] + " " + GameState.lap + " +" + formatTime(GameState.lapDelta)).toCharArray(), 64, 53 + fontHeight, anchorCenter);

			GameState.player.pending--;
		}
		// While bonusTimer is positive, the coinPoints entry at the player's coinIndex is used as
		// the frame number of sprite slot 10.
		if(GameState.player.bonusTimer>0) {
			lqaSprites[10].drawAnimated(g, coinPoints[GameState.player.coinIndex], GameState.clock, 64, 41, true, 0);
		}
		fonts[3].drawText(g, (formatTime(GameState.raceTime).toCharArray()), 64, 5, anchorCenter);
		fonts[3].drawText(g, (getSpeedValue() + "").toCharArray(), 5, 146, anchorTopLeft);

		fonts[3].drawText(g, (GameState.player.label + "").toCharArray(), 5, 131, anchorTopLeft);
		// The popup animation from slot 17 plays while the clock is inside the popup window. The
		// right softkey text appears only after the window has ended, so the two never overlap.
		if (GameState.clock < GameState.popupStart + GameState.popupDuration)
			lqaSprites[17].drawAnimated(g, 0, GameState.clock - (GameState.popupStart), 64, 80, false, 0);
		if (GameState.softkeys && GameState.clock > GameState.popupStart + GameState.popupDuration) {
			fonts[1].drawText(g, GameState.texts[0].toCharArray(), 126, 146, anchorRight);
		}
	}

	// Formats a time in ticks (20 per second) as mm:ss:cc
	public static String formatTime(int time) {
		String s;
		String m;
		String c;

		// A tick is 5 hundredths. Example: 1234 ticks gives 1234 % 20 = 14, so 70 hundredths; 1234
		// / 20 = 61 seconds, giving 1 minute and 1 second, so "01:01:70". Minutes are not wrapped,
		// so 100 minutes or more print three digits. A negative time skips the zero padding and
		// prints negative parts, for example -5 becomes "00:00:-25".
		int cent = ((time % 20) * 5);
		int seg = ((time / 20) % 60);
		int min = ((time / 20) / 60);

		if (min < 10 && min >= 0)
			m = "0" + min;
		else
			m = min + "";

		if (seg < 10 && seg >= 0)
			s = "0" + seg;
		else
			s = seg + "";

		if (cent < 10 && cent >= 0)
			c = "0" + cent;
		else
			c = cent + "";

		return m + ":" + s + ":" + c;
	}

	/**
	 * The shown speed is scaled so that a speed equal to the reference value reads 160:
	 * speedTable[5] when gearMode is 1, otherwise gearTable[2]. Half the reference reads 80, and
	 * negative speeds clamp to 0. The speed is not capped, so values past the reference read above
	 * 160.
	 */
	private static int getSpeedValue() {
		int speed = GameState.player.speed;

		if (GameState.player.gearMode == 1)
			return Math.max(160 * speed / Racer.speedTable[5], 0);

		// Scaled to a 0..160 range
		else return Math.max(160 * speed / Racer.gearTable[2], 0);
	}

	public static void drawTrackPreview(Graphics g) {
		drawBackground(g);

		drawTitleText(g, GameState.texts[7]);

		// The preview comes from the block of 15 slots starting at 22 that image id 0x16 loads, so
		// that id must be loaded before this screen.
		int height = pngImages[22 + GameState.trackIndex].getHeight();

		g.setClip(0, 32, 128, height);
		g.drawImage(pngImages[22 + GameState.trackIndex], 64, 32, anchorCenter);
		fonts[1].drawText(g, trackNames[GameState.trackIndex].toCharArray(), 64, 32 + height + 2 - 4, anchorCenter);

		// Region names are texts 24 onward, indexed by the track's region; region 2, for example,
		// shows texts[26].
		fonts[1].drawText(g, (GameState.texts[23] + ": " + GameState.texts[24 + GameState.trackRegion[GameState.trackIndex]]).toCharArray(), 64, 79, anchorCenter);
		
		// Weather 3 takes its name from texts[261]; the other weather values take texts 33 onward,
		// so weather 1 shows texts[34].
		if (GameState.trackWeather[GameState.trackIndex] == 3) 
		{
			fonts[1].drawText(g, (GameState.texts[32] + ": " + GameState.texts[261]).toCharArray(), 64, 115, anchorCenter);
		} 
		else
		{
			fonts[1].drawText(g, (GameState.texts[32] + ": " + GameState.texts[33 + GameState.trackWeather[GameState.trackIndex]]).toCharArray(), 64, 115, anchorCenter);
		}

		drawRightSoftkey(g, GameState.texts[64]);
		drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawSplashScreen(Graphics g) {
		drawBackground(g);
		drawTwoTextPanel(g, GameState.texts[318], GameState.texts[299]);
	}

	public static void drawLoadingScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[89]);
	}

	public static void drawCreditsScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[279]);
	}

	public static void drawInfoScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[17]);
	}

	public static void drawHelpScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[276]);
	}

	public static void drawAboutScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[1]);
	}

	public static void drawExitScreen(Graphics g) {
		drawBackground(g);
		drawInfoPanel(g, GameState.texts[245]);
	}

	/**
	 * 14 by 16 tiles gives a 224 by 256 pixel image holding 224 tiles, wider and taller than the
	 * 128x160 screen so it can scroll a tile before needing a new edge. The image is created once
	 * per call and then filled by renderWorld from the current camera.
	 */
	private static void initWorld() {
		mapColumns = 8 + 6;
		mapRows = 10 + 6;

		worldWidth = (short) (mapColumns * tileSize);
		worldHeight = (short) (mapRows * tileSize);
		tileTotal = (short) (mapColumns * mapRows);

		worldImage = Image.createImage(worldWidth, worldHeight);
		mapGraphics = worldImage.getGraphics();

		renderWorld();
	}

	/**
	 * The tile sheet in slot 2 has 8 tiles per row, so tile id 10 sits at column 2, row 1, which
	 * is source pixel (32, 16). The clip limits drawing to one 16x16 cell at (x, y), and drawing
	 * the whole sheet at (x - 32, y - 16) makes only that tile land inside it.
	 */
	private static void drawTile(Graphics g, short id, int x, int y) {
		int tileX = (id % tilesPerRow) * tileSize;
		int tileY = (id / tilesPerRow) * tileSize;

		g.setClip(x, y, tileSize, tileSize);
		g.drawImage(pngImages[2], x - tileX, y - tileY, anchorTopLeft);
	}

	/**
	 * Draws 29 purchasable options as 20-pixel rows with a selector, a price or owned mark and a
	 * scroll bar, easing the list toward the cursor. Each call moves scrollPos a third of the way
	 * toward targetScroll, never less than 1: a gap of 30 moves 10, a gap of 2 moves 1.
	 */
	private static void drawVerticalList(Graphics g) {
		int delta = 0;
		int increment = 0;

		// Move the scroll towards its target
		if ((delta = GameState.targetScroll - GameState.scrollPos) != 0 ) 
		{
			increment = Math.max(1, Math.abs( delta / 3 ));

			if ( Math.abs(delta) < increment ) 
				GameState.scrollPos = GameState.targetScroll;
			else if ( delta > 0 ) 
				GameState.scrollPos += increment;
			else if ( delta < 0 ) 
				GameState.scrollPos -= increment;
		}

		// Keep the selected option at a fixed position
		if (GameState.targetScroll + 20 * GameState.cursor < 61) {
			GameState.targetScroll += 61 - GameState.scrollPos - 20 * GameState.cursor;
		} else if (GameState.targetScroll + 20 * GameState.cursor > 61) {
			GameState.targetScroll -= GameState.targetScroll + 20 * GameState.cursor - 14 - 47;
		}

		// Keeps scrollPos between -475 and 30, the range for 30 rows of 20 pixels.
		if (GameState.scrollPos > 30)
			GameState.scrollPos = 30;

		if (GameState.scrollPos + 600 < 125)
			GameState.scrollPos = -475;

		GameState.optionX = GameState.scrollX;
		GameState.optionY = GameState.scrollPos;

		// Index 2 is skipped by stepping past it, so 29 of the 30 options are drawn, and the rows
		// below it move up by one.
		for (int i = 0; i < 30; i++) {
			if (i == 2)
				i++;

			g.setClip(GameState.optionX, 30, 104, 97);
			if (i == GameState.cursor) 
			{
				lqaSprites[13].drawAnimated(g, 0, GameState.flashEnd - GameState.clock, 0, GameState.optionY + 10, false, 0);
			}

			// Separator line
			if (30 <= GameState.optionY + 20 && GameState.optionY + 20 <= 125)
			{
				g.setColor(0xffffff);
				g.setStrokeStyle(Graphics.DOTTED);
				g.drawLine(GameState.optionX, GameState.optionY + 22, GameState.optionX + 128 - 25, GameState.optionY + 22);
			}

			if (30 <= GameState.optionY + 5 && GameState.optionY + 5 <= 115) 
			{
				char[] text = GameState.optionNames[i].toCharArray();
				// Names longer than 15 characters become their first 15 characters plus "...": 16
				// characters are copied into an 18-character buffer, and positions 15 to 17 are
				// then overwritten with dots.
				if (text.length > 15) {
					char[] newText = new char[18];
					for (int j = 0; j < 16; j++)
						newText[j] = text[j];

					newText[17] = '.';
					newText[16] = '.';
					newText[15] = '.';
					text = newText;
				}

				if (i == GameState.cursor)
					fonts[3].drawText(g, text, GameState.optionX, GameState.optionY + itemPadding, 128 - (GameState.optionX * 2), 22, Graphics.TOP | Graphics.LEFT);
				else
					fonts[1].drawText(g, text, GameState.optionX, GameState.optionY + itemPadding, 128 - (GameState.optionX * 2), 22, Graphics.TOP | Graphics.LEFT);

				// An owned option shows frame 1 of slot 16 when selected and frame 0 when not; an
				// option not yet owned shows its cost right-aligned at optionX + 104.
				if(GameState.optionPaid[i])
				{
					if (i == GameState.cursor)
						lqaSprites[16].drawSequenceFinished(g, 1, GameState.clock, GameState.optionX + 104 - 6, GameState.optionY + 11, true);
					else
						lqaSprites[16].drawSequenceFinished(g, 0, GameState.clock, GameState.optionX + 104 - 6, GameState.optionY + 11, true);
				}
				else
				{
					fonts[1].drawText(g, Integer.toString(GameState.optionCost[i]).toCharArray(), GameState.optionX + 104, GameState.optionY + itemPadding, anchorRight);
				}
			}
			GameState.optionY = GameState.optionY + 20;
		}
		// Scroll bar
		g.setColor(0xffffff);
		g.setStrokeStyle(Graphics.SOLID);
		g.setClip(114, 20, 5, 97);
		g.drawRect(114, 20, 4, 95);
		// The thumb's offset is the cursor's row position scaled from the 600-pixel list to the
		// 95-pixel track, capped at 86 so the 9-pixel thumb stays inside. Cursor 10 gives 95 * 200
		// / 600 = 31, and cursor 29 gives 91, capped to 86.
		g.fillRect(115, 20 + Math.min(86, 95 * (20 * GameState.cursor) / 600), 3, 9);
	}

	public static void drawProgressScreen(Graphics g)
	{
		drawBackground(g);
		fonts[0].drawText(g, (GameState.texts[266]).toCharArray(), 64, 6, anchorCenter);

		drawVerticalList(g);

		// The two summary rows sit three and four small-font lines above the bottom edge, labels
		// at the left and counts right-aligned.
		fonts[1].drawText(g, ((GameState.texts[269])).toCharArray(), 2, 160 - (fonts[1].height * 4) - 1, Graphics.LEFT | Graphics.TOP);
		fonts[3].drawText(g, (GameState.extrasBought + "/29").toCharArray(), 126, 160 - (fonts[1].height * 4) - 1, Graphics.RIGHT | Graphics.TOP);

		fonts[1].drawText(g, ((GameState.texts[270])).toCharArray(), 2, 160 - (fonts[1].height * 3) + 1, Graphics.LEFT | Graphics.TOP);
		fonts[3].drawText(g, (GameState.totalCoins + "/4750").toCharArray(), 126, 160 - (fonts[1].height * 3) + 1, Graphics.RIGHT | Graphics.TOP);

		drawLeftSoftkey(g, GameState.texts[267]);
		drawRightSoftkey(g, GameState.texts[64]);
	}

	public static void drawPurchaseScreen(Graphics g) {
		drawBackground(g);

		fonts[0].drawText(g, (GameState.texts[272]).toCharArray(), 64, 2, anchorCenter);
		// Every detail on this screen comes from the option at GameState.cursor, the same index
		// drawVerticalList highlights.
		fonts[3].drawText(g, (GameState.optionNames[GameState.cursor]).toCharArray(), 64, 20, anchorCenter);
		fonts[1].drawText(g, (GameState.optionHelp[GameState.cursor]).toCharArray(), 2, 25, 118, 30, anchorCenter, 0, 3);

		//Cost
		String cost = Integer.toString(GameState.optionCost[GameState.cursor]) + " " + "LEMONCOINS";
		fonts[1].drawText(g, cost.toCharArray(), 64, 78, anchorCenter);

		if (GameState.optionPaid[GameState.cursor])
			fonts[1].drawText(g, (GameState.texts[268]).toCharArray(), 64, 92, anchorCenter);
		else
			fonts[1].drawText(g, (GameState.texts[273]).toCharArray(), 64, 92, anchorCenter);

		fonts[1].drawText(g, (GameState.texts[274]).toCharArray(), 64, 106, anchorCenter);

		fonts[1].drawText(g, ((GameState.texts[269])).toCharArray(), 2, 160 - (fonts[1].height * 4) - 1, Graphics.LEFT | Graphics.TOP);
		fonts[3].drawText(g, (GameState.extrasBought + "/29").toCharArray(), 126, 160 - (fonts[1].height * 4) - 1, Graphics.RIGHT | Graphics.TOP);

		fonts[1].drawText(g, ((GameState.texts[270])).toCharArray(), 2, 160 - (fonts[1].height * 3) + 1, Graphics.LEFT | Graphics.TOP);
		fonts[3].drawText(g, (GameState.totalCoins + "/4750").toCharArray(), 126, 160 - (fonts[1].height * 3) + 1, Graphics.RIGHT | Graphics.TOP);

		drawRightSoftkey(g, GameState.texts[64]);
	}

	/**
	 * Chooses the sprite sheet from the object id. Id -1 draws nothing, ids 52 and 53 are frames 0
	 * and 1 of slot 15, ids below 27 index slot 2, ids 27 to 51 index slot 7 minus 27, and higher
	 * ids index slot 8 minus 52, drawn 10 pixels higher. Every object is shifted up and left by
	 * one tile, matching the offset the racers use.
	 */
	private static void drawMapObject(Graphics g, short obj, int x, int y)
	{
		g.setClip(x, y, clipSize, clipSize);

		if (obj == -1) 
		{
		}
		else if (obj == 53) 
		{
			lqaSprites[15].drawAnimated(g, 1, GameState.clock, x - tileSize, y - tileSize, true, 0);
		}
		else if (obj == 52) 
		{
			lqaSprites[15].drawAnimated(g, 0, GameState.clock, x - tileSize, y - tileSize, true, 0);
		} 
		else if (obj < tileSetBoundary) 
		{
			lqaSprites[2].drawAnimated(g, obj, GameState.clock, x - tileSize, y - tileSize, true, 0);
		} 
		else if (obj < 52) 
		{
			lqaSprites[7].drawAnimated(g, obj - tileSetBoundary, GameState.clock, x - tileSize, y - tileSize, true, 0);
		} 
		else
		{
			lqaSprites[8].drawAnimated(g, obj - 52, GameState.clock, x - tileSize, y - tileSize - 10, true, 0);
		}
	}

	/**
	 * Uses the same id split as drawMapObject, except that 52 and 53 are measured on slot 8
	 * instead of slot 15.
	 */
	public static int getTileWidth(short id) 
	{
		if (id < tileSetBoundary) 
		{
			return lqaSprites[2].measureWidth(id, 0);
		} 
		else if (id < 52) 
		{
			return lqaSprites[7].measureWidth(id - tileSetBoundary, 0);
		} 
		else 
		{
			return lqaSprites[8].measureWidth(id - 52, 0);
		}
	}

	/**
	 * Frame height plus the frame's vertical offset gives how far the object extends down from its
	 * anchor.
	 */
	public static int getTileExtent(short id) 
	{
		if (id < tileSetBoundary) 
		{
			return lqaSprites[2].measureHeight(id) + lqaSprites[2].getFrameY(id);
		} 
		else if (id < 52) 
		{
			return lqaSprites[7].measureHeight(id - tileSetBoundary) + lqaSprites[7].getFrameY(id - tileSetBoundary);
		} 
		else 
		{
			return lqaSprites[8].measureHeight(id - 52) + lqaSprites[8].getFrameY(id - 52);
		}
	}

	// Draws the wrapped world image in four parts
	private static void drawBackgroundWorld(Graphics g) {
		// dx and dy are the lengths of the part of the cache that holds the logical first columns
		// and rows. Each of the four draws clips one quadrant and shifts the image so that the
		// logical tile 0 lands at the screen's top left.
		int dx = (worldWidth - halfWorldWidth);
		int dy = (worldHeight - halfWorldHeight);
		// The sub-tile part of the camera plus tileSize - 1 sets the pixel shift; cameraX 37 gives
		// 5 + 15 = 20, so the reassembled image is drawn 20 pixels left of the screen edge.
		int pasoX = (cameraX % tileSize) + tileSize - 1;
		int pasoY = (cameraY % tileSize) + tileSize - 1;

		g.setClip(0 - pasoX, 0 - pasoY, dx, dy);
		g.drawImage(worldImage, -halfWorldWidth - pasoX, -halfWorldHeight - pasoY, anchorTopLeft);

		g.setClip(dx - pasoX, 0 - pasoY, halfWorldWidth, dy);
		g.drawImage(worldImage, dx - pasoX, -halfWorldHeight - pasoY, anchorTopLeft);

		g.setClip(0 - pasoX, dy - pasoY, dx, halfWorldHeight);
		g.drawImage(worldImage, -halfWorldWidth - pasoX, dy - pasoY, anchorTopLeft);

		g.setClip(dx - pasoX, dy - pasoY, halfWorldWidth, halfWorldHeight);
		g.drawImage(worldImage, dx - pasoX, dy - pasoY, anchorTopLeft);
	}

	/**
	 * Refills the whole cache for the current camera and resets the split points to half the
	 * image. Each logical tile is drawn rotated by half the image in both directions, matching
	 * what drawBackgroundWorld undoes. Logical tile (0, 0) goes to pixel (112, 128), and the tile
	 * at cx = 112 goes to x = 0.
	 */
	public static void renderWorld() {
		// The camera is rounded down to a tile edge before sampling, so cameraX 37 samples world x
		// 32 + cx.
		int pasoX = (cameraX % tileSize);
		int pasoY = (cameraY % tileSize);

		int cx = 0;
		int cy = 0;

		halfWorldWidth = worldWidth / 2;
		halfWorldHeight = worldHeight / 2;

		for (short i = 0; i < tileTotal; i++) {
			cx = (i % mapColumns) * tileSize;
			cy = (i / mapColumns) * tileSize;
			if (cx < halfWorldWidth && cy < halfWorldHeight) {
				drawTile(mapGraphics, getTileAt((cameraX - pasoX + cx), cameraY - pasoY + cy), halfWorldWidth + cx, halfWorldHeight + cy);
			} else if (cx >= halfWorldWidth && cy < halfWorldHeight) {
				drawTile(mapGraphics, getTileAt((cameraX - pasoX + cx), cameraY - pasoY + cy), cx - halfWorldWidth, halfWorldHeight + cy);
			} else if (cx < halfWorldWidth && cy >= halfWorldHeight) {
				drawTile(mapGraphics, getTileAt((cameraX - pasoX + cx), cameraY - pasoY + cy), halfWorldWidth + cx, cy - halfWorldHeight);
			} else {
				drawTile(mapGraphics, getTileAt((cameraX - pasoX + cx), cameraY - pasoY + cy), cx - halfWorldWidth, cy - halfWorldHeight);
			}
		}
	}

	/**
	 * The split column holds the logical first column, which has just scrolled off, so it is
	 * overwritten with the new rightmost world column, (columnShift + 13) * 16. The split point
	 * then moves one tile right and wraps to 0 at 224. Each row is placed using the current
	 * vertical split, the same way renderWorld does.
	 */
	public static void scrollWorldRight()
	{
		columnShift++;

		int x = halfWorldWidth;
		int y = 0;

		for (short i = 0; i < mapRows; i++) {
			y = (i * tileSize);
			int cx = ((columnShift + mapColumns) - 1) * tileSize;
			int cy = ((rowShift + i) * tileSize);

			if (y < (worldHeight - halfWorldHeight)) {
				drawTile(mapGraphics, getTileAt(cx, cy), x, y + halfWorldHeight);
			} else {
				drawTile(mapGraphics, getTileAt(cx, cy), x, y - (worldHeight - halfWorldHeight));
			}
		}

		halfWorldWidth += tileSize;
		if (halfWorldWidth == (mapColumns * tileSize)) {
			halfWorldWidth = 0;
		}
	}

	/**
	 * The split point moves back first, and it is the new logical first column that is filled from
	 * world column columnShift. With 16 rows the wrap value is (16 - 3) * 16 = 208, the start of
	 * the last of the 14 columns.
	 */
	public static void scrollWorldLeft() {
		halfWorldWidth -= tileSize;
		if (halfWorldWidth < 0) {
			halfWorldWidth = (mapRows - 3) * tileSize;
		}

		columnShift--;

		int x = halfWorldWidth;
		int y = 0;

		for (short i = 0; i < mapRows; i++) {
			y = (i * tileSize);
			int cx = (columnShift) * tileSize;
			int cy = ((rowShift + i) * tileSize);

			mapGraphics.setColor(0xffff00);

			if (y < (worldHeight - halfWorldHeight)) {
				drawTile(mapGraphics, getTileAt(cx, cy), x, y + halfWorldHeight);
			} else {
				drawTile(mapGraphics, getTileAt(cx, cy), x, y - (worldHeight - halfWorldHeight));
			}
		}
	}

	/**
	 * The split row moves up one tile first, wrapping to 240, the last of the 16 rows, and is
	 * refilled from world row rowShift. Columns are placed using the horizontal split, like the
	 * other scroll methods.
	 */
	public static void scrollWorldUp() {
		halfWorldHeight -= tileSize;
		if (halfWorldHeight < 0) {
			halfWorldHeight = (mapRows - 1) * tileSize;
		}
		rowShift--;

		int x = 0;
		int y = halfWorldHeight;
		for (short i = 0; i < mapColumns; i++) {
			x = (i * tileSize);
			int cx = (columnShift + i) * tileSize;
			int cy = (rowShift) * tileSize;

			if (x < (worldWidth - halfWorldWidth)) {
				drawTile(mapGraphics, getTileAt(cx, cy), x + halfWorldWidth, y);
			} else {
				drawTile(mapGraphics, getTileAt(cx, cy), x - (worldWidth - halfWorldWidth), y);
			}
		}
	}

	/**
	 * Fills the current split row with the world row just below the cache, then advances the split
	 * point, wrapping at 256. rowShift is incremented last, so rowShift + mapRows here names the
	 * same row that scrollWorldRight reaches by incrementing first.
	 */
	public static void scrollWorldDown() {
		int x = 0;
		int y = halfWorldHeight;
		for (short i = 0; i < mapColumns; i++) {
			x = (i * tileSize);
			int cx = (columnShift + i) * tileSize;
			int cy = (rowShift + mapRows) * tileSize;

			if (x < (worldWidth - halfWorldWidth)) {
				drawTile(mapGraphics, getTileAt(cx, cy), x + halfWorldWidth, y);
			} else {
				drawTile(mapGraphics, getTileAt(cx, cy), x - (worldWidth - halfWorldWidth), y);
			}
		}
		halfWorldHeight += tileSize;
		if (halfWorldHeight >= (mapRows * tileSize)) {
			halfWorldHeight = 0;
		}
		rowShift++;
	}

	/**
	 * Finds the trackPoints window along Y, from 60 pixels above the camera to 280 below it, so
	 * objects partly off screen are still drawn. In vertical mode the bounds are left as they are.
	 */
	public static void updateTrackBounds() {
		if (verticalMode == 1) {
		} else {
			upperBound = GameState.searchIndex(trackPoints, yOffsetIndex, stride, cameraY - clipSize / 2);
			lowerBound = GameState.searchIndex(trackPoints, yOffsetIndex, stride, cameraY + 160 + clipSize);
		}
	}

	/**
	 * Finds the trackPoints records within 100 pixels of the rival, along X in vertical mode and
	 * along Y otherwise, matching the axis the records are searched on.
	 */
	public static void updateRivalBounds() {
		if (verticalMode == 1) {
			leftBound = GameState.searchIndex(trackPoints, xOffsetIndex, stride, (GameState.rival.x >> 10) - lookAhead);
			rightBound = GameState.searchIndex(trackPoints, xOffsetIndex, stride, (GameState.rival.x >> 10) + lookAhead);
		} else {
			leftBound = GameState.searchIndex(trackPoints, yOffsetIndex, stride, (GameState.rival.y >> 10) - lookAhead);
			rightBound = GameState.searchIndex(trackPoints, yOffsetIndex, stride, (GameState.rival.y >> 10) + lookAhead);
		}
	}

	/**
	 * Draws the scene in depth order: particles, background objects, the rival, then foreground
	 * objects with the player inserted before the first foreground object lying further down than
	 * the player. If no such object is visible, or in vertical mode where no objects are drawn,
	 * the player is drawn last.
	 */
	private static void drawTrack(Graphics g)
	{
		int ownerDrawn = 0;

		// Rain and snow
		if (GameState.weather == 2 || GameState.weather == 3)
		{
			drawParticles(g);
		}

		if (verticalMode != 1)
		{
			// Background objects
			for (int i = upperBound; i > lowerBound; i -= stride)
			{
				// Objects are kept only when their x lies between cameraX - 120 and cameraX +
				// worldHeight, limiting the draw along X as well as along Y.
				if (!Racer.isForeground(trackPoints[i]))
					if (trackPoints[i + xOffsetIndex] > (cameraX - clipSize) && trackPoints[i + xOffsetIndex] < cameraX + worldHeight) 
					{
						drawMapObject(g, trackPoints[i + idOffsetIndex], trackPoints[i + xOffsetIndex] - cameraX, trackPoints[i + yOffsetIndex] - cameraY);
					}
			}

			// The rival is drawn only on screens 10 and 11, between the two object passes.
			if (GameState.rival != null && (GameState.screen == 11 || GameState.screen == 10))
				GameState.rival.draw(g);

			// Foreground objects; the player is drawn before the first one below it
			for (int i = upperBound; i > lowerBound; i -= stride)
			{
				if (Racer.isForeground(trackPoints[i]))
					if (trackPoints[i + xOffsetIndex] > cameraX - clipSize && trackPoints[i + xOffsetIndex] < cameraX + worldHeight) 
					{
						// ownerDrawn makes the player appear once, in front of every object drawn
						// before it and behind every object drawn after it.
						if ((GameState.player.y >> 10) < trackPoints[i + yOffsetIndex] && ownerDrawn == 0) 
						{
							GameState.player.draw(g);
							ownerDrawn = 1;
						}

						drawMapObject(g, trackPoints[i + idOffsetIndex], trackPoints[i + xOffsetIndex] - cameraX, trackPoints[i + yOffsetIndex] - cameraY);
					}
			}
		}
		if (ownerDrawn == 0) 
		{
			GameState.player.draw(g);
		}
	}

	private static void drawWallLines(Graphics g) {
		clipScreen(g);
		g.setColor(0xffffff);
		// Each wall line is shifted by the camera plus one tile, the same offset used for the
		// racers, so the lines line up with the cars.
		for (int i = 0; i < wallLines.length; i += 4) {
			g.drawLine(wallLines[i] - (cameraX + tileSize), wallLines[i + 1] - (cameraY + tileSize), wallLines[i + 2] - (cameraX + tileSize), wallLines[i + 3] - (cameraY + tileSize));
		}
	}

	private static void drawCoinLines(Graphics g) {
		clipScreen(g);
		g.setColor(0xffff00);
		// Records are five shorts; the first one is not used here and the next four form the line.
		for (int i = 0; i < coinPoints.length; i += 5) {
			g.drawLine(coinPoints[i + 1] - (cameraX + tileSize), coinPoints[i + 2] - (cameraY + tileSize), coinPoints[i + 3] - (cameraX + tileSize), coinPoints[i + 4] - (cameraY + tileSize));
		}
	}

	/**
	 * Returns the tile id at a world pixel, or emptyTile when no road segment covers it.
	 * searchIndex gives a record near the coordinate along the sort axis. The loop then steps back
	 * over earlier records that start at or before the coordinate and within 112 pixels of it,
	 * since those segments may still reach it. findSegment then picks the covering segment
	 * starting from there.
	 */
	private static short getTileAt(int worldX, int worldY) {
		int index;
		int start;
		int end;

		if (verticalMode == 1) {
			index = GameState.searchIndex(roadSegments, xOffsetIndex, stride, worldX);
			start = index;
			end = index;
			for (index -= stride; index > 0 && roadSegments[index + xOffsetIndex] <= worldX && (viewWidth + roadSegments[index + xOffsetIndex] >= worldX); index -= stride);
			index += stride;
		} else {
			index = GameState.searchIndex(roadSegments, yOffsetIndex, stride, worldY);
			start = index;
			end = index;
			for (index -= stride; index > 0 && roadSegments[index + yOffsetIndex] <= worldY && (viewHeight + roadSegments[index + yOffsetIndex] >= worldY); index -= stride);
			index += stride;
		}

		index = GameState.findSegment(roadSegments, index, worldX, worldY);

		if (index == noValue || index >= roadSegments.length)
			return emptyTile;

		// Local column plus row times the segment's width: a segment at (64, 128), 7 tiles wide,
		// and the point (100, 170) give column 36 / 16 = 2 and row 42 / 16 = 2, which is tile
		// index 2 + 7 * 2 = 16.
		return tileMap[roadSegments[index]][((worldX - roadSegments[index + xOffsetIndex]) / tileSize) + tileStride[roadSegments[index]] * ((worldY - roadSegments[index + yOffsetIndex]) / tileSize)];
	}

	/**
	 * All comparisons are strict, so rectangles that only touch edges do not overlap: (0, 0, 10,
	 * 10) and (10, 0, 5, 5) give 10 > 10, which is false.
	 */
	public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return (y1 + h1 > y2) && (y1 < y2 + h2) && (x1 < x2 + w2) && (x1 + w1 > x2);
	}

	/**
	 * Maps a menu entry to a frame of icon sheet 12: 0 to 5 when unselected, plus 6 when selected,
	 * so the selected music entry gives 7. Plain entries are compared by reference, which matches
	 * because loadResource puts the same String objects from texts into menuItems. The music entry
	 * was built by concatenation, so it is compared with equals. Unmatched entries give 0 or 6.
	 */
	private static int getMenuIconIndex(int i, boolean selected) {
		int icon = 0;

		if (menuItems[i] == GameState.texts[5]) {
			icon = 4;
		} else if (menuItems[i] == GameState.texts[11]) {
			icon = 5;
		} else if (menuItems[i].equals(GameState.texts[10] + ": " + GameState.texts[249]) || menuItems[i].equals(GameState.texts[10] + ": " + GameState.texts[250])) {
			icon = 1;
		} else if (menuItems[i] == GameState.texts[14]) {
			icon = 2;
		} else if (menuItems[i] == GameState.texts[9]) {
			icon = 3;
		}

		if (selected) {
			icon += 6;
		}

		return icon;
	}

	public static void drawMenuList(Graphics g) {
		drawBackground(g);

		int y = 53;

		// Resets the window to at most 4 rows, shortened to the menu length, so a two-entry menu
		// draws two rows.
		visibleCount = visibleItems;

		if (menuItems.length < visibleCount)
			visibleCount = menuItems.length;

		//Menu list
		for (int i = firstVisible; i < firstVisible + visibleCount; i++)
		{
			g.setClip(0, 0, 128, 160);
			if (i == selectedIndex)
			{
				// The selector plays sequence 0, timed by the remaining flash time, while flashEnd
				// is less than 250 clock units ahead; after that, sequence 1 loops on the clock.
				if (GameState.flashEnd < GameState.clock + 250)
					lqaSprites[13].drawAnimated(g, 0, GameState.flashEnd - GameState.clock, 0, y + 5, false, 0);
				else
					lqaSprites[13].drawAnimated(g, 1, GameState.clock, 0, y + 5, true, 0);

				lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, true), GameState.clock, 10, y + 5, true, 0);
				fonts[3].drawText(g, menuItems[i].toCharArray(), 20, y, anchorTopLeft);
			}
			else
			{
				if (i == previousIndex)
				{
					lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, false), GameState.clock, 10, y + 5, true, 0);
					fonts[1].drawText(g, menuItems[i].toCharArray(), 20, y, anchorTopLeft);
				}
				else
				{
					lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, false), GameState.clock, 10, y + 5, true, 0);
					fonts[1].drawText(g, menuItems[i].toCharArray(), 20, y, anchorTopLeft);
				}
			}

			y = y + fontHeight;
		}

		//Scroll down
		if ((firstVisible + 4 - 1 < menuItems.length - 1))
			drawScrollDown(g);

		if(firstVisible > 0)
			drawScrollUp(g);

		drawLeftSoftkey(g, GameState.texts[65]);

		// Screen 5 omits the right softkey.
		if(GameState.screen != 5)
			drawRightSoftkey(g, GameState.texts[64]);
	}

	public static void drawMenuListCentered(Graphics g) {
		drawBackground(g);

		int y = 53;

		// visibleCount is only shortened here, never reset to visibleItems, so this screen shows
		// at most the count left by the previous list drawer.
		if (menuItems.length < visibleCount)
			visibleCount = menuItems.length;

		//Menu list
		for (int i = firstVisible; i < firstVisible + visibleCount; i++) 
		{
			g.setClip(0, 0, 128, 160);

			if (i == selectedIndex) 
			{
				if (GameState.flashEnd < GameState.clock + 250)
					lqaSprites[13].drawAnimated(g, 0, GameState.flashEnd - GameState.clock, 0, y + 5, false, 0);
				else
					lqaSprites[13].drawAnimated(g, 1, GameState.clock, 0, y + 5, true, 0);

				lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, true), GameState.clock, 6, y + 5, true, 0);

				fonts[3].drawText(g, menuItems[i].toCharArray(), 64, y, anchorCenter);
			} 
			else 
			{
				if (i == previousIndex) 
				{
					lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, false), GameState.clock, 6, y + 5, true, 0);
					fonts[1].drawText(g, menuItems[i].toCharArray(), 64, y, anchorCenter);
				}
				else 
				{
					lqaSprites[12].drawAnimated(g, getMenuIconIndex(i, false), GameState.clock, 6, y + 5, true, 0);
					fonts[1].drawText(g, menuItems[i].toCharArray(), 64, y, anchorCenter);
				}
			}
			y = y + fontHeight;
		}

		drawRightSoftkey(g, GameState.texts[64]);
		drawLeftSoftkey(g, GameState.texts[65]);
	}

	public static void drawTrackSelect(Graphics g) {
		drawBackground(g);

		drawTitleText(g, GameState.texts[263] + ": " + (GameState.trackIndex + 1));
		fonts[0].drawText(g, (GameState.texts[281]).toCharArray(), 64, 53, anchorCenter);

		g.setClip(0, 31, 128, 20);

		g.setColor(0xffffff);
		// The end stop of the track ruler is drawn at the left for the first three tracks and at
		// the right for the last one.
		g.drawLine(15, 36, 113, 36);
		if(GameState.trackIndex+1 < 4)	g.drawLine(15, 31, 15, 41);
		else if(GameState.trackIndex+1 > 14)	g.drawLine(113, 31, 113, 41);

		g.setClip(0, 24, 128, 40);
		// Four preview thumbnails at x = 128 * i / 5, which is 25, 51, 76 and 102.
		for(int i = 1; i < 5; i++)
			g.drawImage(pngImages[38], ((128 * i) / 5), 31, anchorCenter);

		// The red frame marks the current track's column: the first two tracks use columns 1 and
		// 2, tracks 3 to 14 stay in column 3, and track 15 uses column 4.
		if(GameState.trackIndex==0) {
			g.setColor(0xff0000);
			g.drawRect(17, 29, 16, 12);
			g.drawRect(18, 30, 14, 10);

		}else if(GameState.trackIndex==1) {
			g.setColor(0xff0000);
			g.drawRect(43, 29, 16, 12);
			g.drawRect(44, 30, 14, 10);

		}else if(GameState.trackIndex+1 < 15) {
			g.setColor(0xff0000);
			g.drawRect(68, 29, 16, 12);
			g.drawRect(69, 30, 14, 10);

		}else{
			g.setColor(0xff0000);
			g.drawRect(94, 29, 16, 12);
			g.drawRect(95, 30, 14, 10);
		}
		// The numbers above the thumbnails are chosen so the framed column shows trackIndex + 1.
		// Index 5 shows 4, 5, 6, 7 with 6 framed, index 14 shows 12 to 15 with 15 in column 4, and
		// indexes 0 and 1 show 1 to 4.
		if(GameState.trackIndex+1 >= 3) {
			if(GameState.trackIndex+1 < 15) {
				int column = 1;
				for (int i = (GameState.trackIndex-1); i < GameState.trackIndex + 3; i++) {
					fonts[1].drawText(g, ("" + i).toCharArray(), ((128 * column) / 5), 20, anchorCenter);
					column++;
				}
			}else {
				int column = 1;
				for (int i = (GameState.trackIndex-2); i < GameState.trackIndex + 2; i++) {
					fonts[1].drawText(g, ("" + i).toCharArray(), ((128 * column) / 5), 20, anchorCenter);
					column++;
				}
			}
		} else {
			for (int i = 1; i < 5; i++)
				fonts[1].drawText(g, ("" + i).toCharArray(), ((128 * i) / 5), 20, anchorCenter);
		}
		fonts[3].drawText(g, GameState.texts[282].toCharArray(), 2, 53 + (fonts[0].height * 2), anchorTopLeft);
		fonts[3].drawText(g, GameState.texts[283].toCharArray(), 64, 53 + (fonts[0].height * 2), anchorTopLeft);
		fonts[3].drawText(g, GameState.texts[284].toCharArray(), 126, 53 + (fonts[0].height * 2), anchorRight);

		// Shows six record rows, recordRows[scrollRow] to recordRows[scrollRow + 5]. row - 4 runs
		// 0 to 5 for the y position, and i - 3 is the rank printed at the right.
		for (int i = 4 + scrollRow; i < 10 + scrollRow; i++) 
		{
			int row = i - scrollRow;

			char[] str;

			// Names over 10 characters become their first 10 characters plus "...": 11 characters
			// are copied, and positions 10 to 12 are then overwritten with dots.
			if ((str = GameState.texts[130 + GameState.recordRows[i - 4][0]].toCharArray()).length > 10) {
				char[] newStr = new char[13];

				for (int j = 0; j < 11; j++)
					newStr[j] = str[j];

				newStr[12] = '.';
				newStr[11] = '.';
				newStr[10] = '.';
				str = newStr;
			}

			fonts[1].drawText(g, str, 2, 53 + (fonts[0].height * 3) + (fonts[1].height * (row - 4)), anchorTopLeft);
			fonts[1].drawText(g, (formatTime(GameState.recordRows[i - 4][1])).toCharArray(), 64, 53 + (fonts[0].height * 3) + (fonts[1].height * (row - 4)), anchorTopLeft);
			fonts[1].drawText(g, ("" + (i - 3)).toCharArray(), 126, 53 + (fonts[0].height * 3) + (fonts[1].height * (row - 4)), anchorRight);
		}

		if (scrollRow > 0)
			drawScrollUp(g);
		// The down arrow shows until scrollRow reaches 9, the last start that still fits six rows
		// into 15 records.
		if (scrollRow < 9)
			drawScrollDown(g);

		drawRightSoftkey(g, GameState.texts[13]);
		drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawRankingTable(Graphics g)
	{
		drawBackground(g);

		g.setClip(0, 0, 128, 124 / 2);
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, pngImages[5].getHeight());
		g.drawImage(pngImages[5], 64, 0, anchorCenter);

		// Title
		fonts[3].drawText(g, playerName.toCharArray(), 64, 11, anchorCenter);
		fonts[3].drawText(g, ( GameState.texts[81] + ": "+playerScore ).toCharArray(), 64, 11+fonts[3].height, anchorCenter);

		// Header row
		fonts[3].drawText(g, (GameState.texts[284]).toCharArray(), 10, 40, anchorCenter);
		fonts[3].drawText(g, (GameState.texts[282]).toCharArray(), 21, 40, anchorTopLeft);
		fonts[3].drawText(g, (GameState.texts[283]).toCharArray(), 74, 40, anchorTopLeft);
		fonts[3].drawText(g, (GameState.texts[285]).toCharArray(), 128, 40, anchorRight);

		// Draws rowsShown entries starting at scrollRow; an entry whose third field is 1 or 2 gets
		// the matching medal image from slot 39 or 40.
		for (int i = scrollRow; i < rowsShown + scrollRow; i++)
		{
			int row = i - scrollRow;

			if(GameState.rankingData[i][2]==1) {
				g.drawImage(pngImages[39], 20, (32) + (fontHeight * (2 + row)), anchorTopLeft);
			}
			else if(GameState.rankingData[i][2]==2)
				g.drawImage(pngImages[40], 20, (32) + (fontHeight * (2 + row)), anchorTopLeft);

			fonts[1].drawText(g, ("" + (i + 1)).toCharArray(), 10, (50) + (fontHeight * (row)), anchorCenter);

			char[] str;
			if ((str = GameState.texts[130 + GameState.rankingData[i][0]].toCharArray()).length > 10) {
				char[] newStr = new char[13];

				// Copies the first 10 characters, then adds "..." at positions 10 to 12, giving
				// the same 13-character result as in drawTrackSelect.
				for (int j = 0; j <= 9; j++)
					newStr[j] = str[j];

				newStr[12] = '.';
				newStr[11] = '.';
				newStr[10] = '.';
				str = newStr;
			}

			fonts[1].drawText(g, str, 21, (50) + (fontHeight * (row)), anchorTopLeft);
			fonts[1].drawText(g, (formatTime(GameState.rankingData[i][1])).toCharArray(), 74, (50) + (fontHeight * (row)), anchorTopLeft);
			fonts[1].drawText(g, ("" + GameState.rankingPoints[i]).toCharArray(), 122, (50) + (fontHeight * (row)), anchorCenter);
		}

		if (scrollRow > 0)
			drawScrollUp(g);
		// 15 entries in all, so scrolling stops when the last entry reaches the bottom row.
		if (scrollRow < 15 - rowsShown)
			drawScrollDown(g);
			
		drawRightSoftkey(g, GameState.texts[277]);
		drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawRecordsCompact(Graphics g)
	{
		drawBackground(g);

		g.setClip(0, 0, 128, 124 / 2);
		g.setColor(0x000000);
		g.fillRect(0, 0, 128, pngImages[5].getHeight());
		g.drawImage(pngImages[5], 0, 0, anchorTopLeft);

		fonts[3].drawText(g, (GameState.texts[298] + " "+(GameState.trackIndex+1)+" / "+15).toCharArray(), 64, 16, anchorCenter);

		fonts[3].drawText(g, (GameState.texts[284]).toCharArray(), 10, 40, anchorCenter);
		fonts[3].drawText(g, (GameState.texts[282]).toCharArray(), 21, 40, anchorTopLeft);
		fonts[3].drawText(g, (GameState.texts[285]).toCharArray(), 128, 40, anchorRight);

		// i runs from scrollRow + 1 as a 1-based rank, so the data row is i - 1 and the screen row
		// is i - scrollRow - 1.
		for (int i = 1 + scrollRow; i <= rowsShown + scrollRow; i++)
		{
			int row = i - scrollRow;

			fonts[1].drawText(g, ("" + i).toCharArray(), 10, (50)+(fontHeight*(row-1)), anchorCenter);
			fonts[1].drawText(g, (GameState.texts[130+ (GameState.recordRows[i-1][0]) ] ).toCharArray(), 21, (50)+(fontHeight*(row-1)), anchorTopLeft);
			fonts[1].drawText(g, ("" + GameState.recordRows[i-1][2]).toCharArray(), 117, (50)+(fontHeight*(row-1)), anchorCenter);
		}

		if (scrollRow > 0)
			drawScrollUp(g);

		if (scrollRow < 15 - rowsShown)
			drawScrollDown(g);

		drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawOptionsMenu(Graphics g) {
		drawBackground(g);

		drawTitleText(g, GameState.texts[8]);

		// The first option shows the track preview in slot 22 + labelIndex; the second has no
		// image (-1); the third sits at y = 120 - 15 + 5 + 4 = 114.
		drawImageOption(g, 22, 20 + itemPadding, (selectedIndex == 0));
		drawListOption(g, -1, 90 + itemPadding, (selectedIndex == 1));
		drawArrowOption(g, 120 - menuPadding + itemPadding + 4, (selectedIndex == 2));

		drawRightSoftkey(g, GameState.texts[64]);
		drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawLapTimes(Graphics g) {
		// maxRows is how many font lines fit under the two header lines, capped at 10: with
		// fontHeight 12, (152 - 36) / 12 = 9.
		int lapsY = 158 - fontHeight - 10;
		int listHeight = 152 - fontHeight * 3;

		GameState.maxRows = listHeight / fontHeight;
		if (GameState.maxRows > 10)
			GameState.maxRows = 10;

		drawBackground(g);

		fonts[0].drawText(g, GameState.texts[99 + GameState.trackIndex].toCharArray(), 64, 6, anchorCenter);

		// The arrow on each side points to the other view: "<" appears in the list view and ">" in
		// the detail view.
		if (!GameState.detailView)
			fonts[1].drawText(g, "<".toCharArray(), 5, 6 + fontHeight, anchorTopLeft);
		fonts[1].drawText(g, "/".toCharArray(), 64, 6 + fontHeight, anchorCenter);
		if (GameState.detailView)
			fonts[1].drawText(g, ">".toCharArray(), 123, 6 + fontHeight, anchorRight);

		if (GameState.detailView) {
			fonts[3].drawText(g, GameState.texts[40].toCharArray(), 32, 6 + fontHeight, anchorCenter);
			fonts[1].drawText(g, GameState.texts[41].toCharArray(), 96, 6 + fontHeight, anchorCenter);

			// Best time
			fonts[3].drawText(g, GameState.texts[45].toCharArray(), 64, 53, anchorCenter);
			// A best time of 0 means none is stored, so dashes are shown instead of "00:00:00".
			if (GameState.bestTimes[GameState.trackIndex] == 0)
				fonts[1].drawText(g, "--:--:--".toCharArray(), 64, 53 + fontHeight, anchorCenter);
			else
				fonts[1].drawText(g, formatTime(GameState.bestTimes[GameState.trackIndex]).toCharArray(), 64, 53 + fontHeight, anchorCenter);

			lqaSprites[13].drawAnimated(g, 0, GameState.flashEnd - GameState.clock, 0, 80 + fontHeight, false, 0);

			fonts[3].drawText(g, (GameState.texts[96] + ": ").toCharArray(), 59, 80 + fontHeight, Graphics.RIGHT | Graphics.VCENTER);
			if (GameState.soundEnabled)
				fonts[1].drawText(g, GameState.texts[249].toCharArray(), 69, 80 + fontHeight, Graphics.LEFT | Graphics.VCENTER);
			else
				fonts[1].drawText(g, GameState.texts[250].toCharArray(), 69, 80 + fontHeight, Graphics.LEFT | Graphics.VCENTER);
		} else
		{
			fonts[1].drawText(g, GameState.texts[40].toCharArray(), 32, 6 + fontHeight, anchorCenter);
			fonts[3].drawText(g, GameState.texts[41].toCharArray(), 96, 6 + fontHeight, anchorCenter);

			int row = 0;

			int next;

			// next ends the window at four rows, or at the end of the records when fewer remain.
			// With 10 records, scrollStart 6 gives 10 and rows 6 to 9; scrollStart 5 gives 9 and
			// rows 5 to 8. With no records next is 0 and nothing is drawn.
			if ((next = scrollStart + 4) > GameState.recordCounts[GameState.trackIndex] - 1)
				next = GameState.recordCounts[GameState.trackIndex];

			for (int i = scrollStart; i < next; i++) {
				if (i < GameState.recordCounts[GameState.trackIndex]) {
					if (i == scrollStart) {
						fonts[3].drawText(g, ((i + 1) + ". " + GameState.records[GameState.trackIndex][i][1]).toCharArray(), 10, 6 + fontHeight * (2 + row), anchorTopLeft);

						// Record times are stored as strings of ticks and parsed each frame, so a
						// stored time that is not a number makes parseInt throw.
						String time = formatTime(Integer.parseInt(GameState.records[GameState.trackIndex][i][2]));

						fonts[3].drawText(g, time.toCharArray(), 118, 6 + fontHeight * (2 + row), anchorRight);
					}
					else
					{
						fonts[1].drawText(g, ((i + 1) + ". " + GameState.records[GameState.trackIndex][i][1]).toCharArray(), 10, 6 + fontHeight * (2 + row), anchorTopLeft);

						String time = formatTime(Integer.parseInt(GameState.records[GameState.trackIndex][i][2]));

						fonts[1].drawText(g, time.toCharArray(), 118, 6 + fontHeight * (2 + row), anchorRight);
					}
				} else {
					fonts[1].drawText(g, ((i + 1) + ". --------").toCharArray(), 10, 6 + fontHeight * (2 + row), anchorTopLeft);
					fonts[1].drawText(g, ("--:--:--").toCharArray(), 118, 6 + fontHeight * (2 + row), anchorRight);
				}
				row++;
			}

			String lapsText = "< " + GameState.texts[275] + ": " + GameState.trackLaps[GameState.trackIndex] + " >";
			fonts[3].drawText(g, lapsText.toCharArray(), 64, lapsY, anchorCenter);
		}
		drawRightSoftkey(g, GameState.texts[64]);

		// The left softkey is shown in the detail view, or in the list view only when the track
		// has a lap count above 0.
		if (GameState.detailView || (!GameState.detailView && GameState.trackLaps[GameState.trackIndex] > 0))
			drawLeftSoftkey(g, GameState.texts[62]);
	}

	public static void drawTextMenu(Graphics g, String titleText) {
		drawBackground(g);
		drawTitleText(g, titleText);
		// Uses animated sprite slot 14 for the first row and the image pair 14 and 15 for the
		// second, chosen by valueIndex 0 or 1.
		drawSpriteOption(g, 14, 40 + itemPadding, selectedIndex == 0);
		drawListOption(g, 14, 106 + itemPadding, selectedIndex == 1);

		drawRightSoftkey(g, GameState.texts[64]);
		drawLeftSoftkey(g, GameState.texts[62]);
	}

	private static void drawTitleText(Graphics g, String text) {
		fonts[0].drawText(g, text.toCharArray(), 64, 1, anchorCenter);
	}

	private static void drawImageOption(Graphics g, int pngIndex, int y, boolean highlighted) {
		int imageHeight = 0;

		if (pngIndex != -1) {
			// The image index is offset by the currently shown choice, so with pngIndex 22 the
			// image follows labelIndex through the track previews.
			imageHeight = pngImages[pngIndex + labelIndex].getHeight();
			g.setClip(0, y, 128, imageHeight);
			g.drawImage(pngImages[pngIndex + labelIndex], 64, y, anchorCenter);
		}

		if (highlighted) {
			fonts[3].drawText(g, "<".toCharArray(), 16, y + imageHeight + 8, anchorTopLeft);
			fonts[3].drawText(g, ">".toCharArray(), 112, y + imageHeight + 8, anchorRight);
			fonts[3].drawText(g, buttonLabels[labelIndex].toCharArray(), 64, y + imageHeight + 8, anchorCenter);
		} else {
			fonts[1].drawText(g, "<".toCharArray(), 16, y + imageHeight + 8, anchorTopLeft);
			fonts[1].drawText(g, ">".toCharArray(), 112, y + imageHeight + 8, anchorRight);
			fonts[1].drawText(g, buttonLabels[labelIndex].toCharArray(), 64, y + imageHeight + 8, anchorCenter);
		}
	}

	private static void drawListOption(Graphics g, int pngIndex, int y, boolean highlighted) {
		int imageHeight = 0;

		if (pngIndex != -1) {
			imageHeight = pngImages[pngIndex + valueIndex].getHeight();
			g.setClip(0, y, 128, imageHeight);
			g.drawImage(pngImages[pngIndex + valueIndex], 64, y, anchorCenter);
		}

		if (highlighted) {
			fonts[3].drawText(g, "<".toCharArray(), 21, y + imageHeight + 2, anchorTopLeft);
			fonts[3].drawText(g, ">".toCharArray(), 106, y + imageHeight + 2, anchorRight);
			fonts[3].drawText(g, valueLabels[valueIndex].toCharArray(), 64, y + imageHeight + 2, anchorCenter);
		} else {
			fonts[1].drawText(g, "<".toCharArray(), 21, y + imageHeight + 2, anchorTopLeft);
			fonts[1].drawText(g, ">".toCharArray(), 106, y + imageHeight + 2, anchorRight);
			fonts[1].drawText(g, valueLabels[valueIndex].toCharArray(), 64, y + imageHeight + 2, anchorCenter);
		}
	}

	private static void drawArrowOption(Graphics g, int y, boolean highlighted) {
		if (highlighted) {
			fonts[3].drawText(g, "<".toCharArray(), 21, y + 19 + 2, anchorTopLeft);
			fonts[3].drawText(g, ">".toCharArray(), 106, y + 19 + 2, anchorRight);
			fonts[3].drawText(g, rowLabels[rowIndex].toCharArray(), 64, y + 19 + 2, anchorCenter);
		} else {
			fonts[1].drawText(g, "<".toCharArray(), 21, y + 19 + 2, anchorTopLeft);
			fonts[1].drawText(g, ">".toCharArray(), 106, y + 19 + 2, anchorRight);
			fonts[1].drawText(g, rowLabels[rowIndex].toCharArray(), 64, y + 19 + 2, anchorCenter);
		}
	}

	private static void drawSpriteOption(Graphics g, int sprite, int y, boolean highlighted) {
		int imageHeight = 0;

		if (sprite != -1) {
			int frame;
			// Region 3 shows frame 1, regions 1 and 2 frame 0, and any other region frame 2.
			if(GameState.region==3)
				frame = 1;
			else if(GameState.region!=2 && GameState.region!=1)
				frame = 2;
			else
				frame = 0;

			lqaSprites[sprite].drawAnimated(g, frame, GameState.clock, 64, y, true, 0);
			// The text below is placed under the height of the frame at selectedIndex, not under
			// the frame just drawn.
			imageHeight = lqaSprites[sprite].getHeight(selectedIndex);
		}

		if (highlighted) {
			fonts[3].drawText(g, "<".toCharArray(), 12, y + imageHeight + 2, anchorTopLeft);
			fonts[3].drawText(g, ">".toCharArray(), 115, y + imageHeight + 2, anchorRight);
			fonts[3].drawText(g, buttonLabels[labelIndex].toCharArray(), 64, y + imageHeight + 2, anchorCenter);
		} else {
			fonts[1].drawText(g, "<".toCharArray(), 12, y + imageHeight + 2, anchorTopLeft);
			fonts[1].drawText(g, ">".toCharArray(), 115, y + imageHeight + 2, anchorRight);
			fonts[1].drawText(g, buttonLabels[labelIndex].toCharArray(), 64, y + imageHeight + 2, anchorCenter);
		}
	}

	private static void drawLeftSoftkey(Graphics g, String text) {
		if (GameState.softkeys) {
			fonts[1].drawText(g, text.toCharArray(), 2, 146, anchorTopLeft);
		}
	}

	private static void drawRightSoftkey(Graphics g, String text) {
		if (GameState.softkeys) {
			fonts[1].drawText(g, text.toCharArray(), 126, 146, anchorRight);
		}
	}

	private static void drawPanelFrame(Graphics g) {
		// The clip confines the full-size background in slot 19 to the 96x120 panel, so only the
		// part behind the panel shows, then a white border is drawn just inside the clip.
		g.setClip(16, 20, 96, 120);
		g.drawImage(pngImages[19], 0, 0, anchorTopLeft);

		g.setColor(0xffffff);
		g.drawRect(16, 20, 96 - 1, 120 - 1);
	}

	public static void drawPanelList(Graphics g, String title) {
		drawBackground(g);
		drawPanelFrame(g);

		// The title is centered vertically in the strip above the divider line drawn at 20 +
		// fontHeight.
		fonts[3].drawText(g, title.toCharArray(), 64, 20 + fontHeight - 2 - (fontHeight / 2), anchorCenter);

		g.setClip(16, 20, 96, 120);
		g.setColor(0xffffff);
		g.drawLine(18, 20 + fontHeight, 110, 20 + fontHeight);

		int y = 22 + fontHeight + 2;

		visibleCount = visibleItems;

		if (menuItems.length < visibleCount) {
			visibleCount = menuItems.length;
		}

		//Menu list
		for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
			if (i == selectedIndex) {
				fonts[3].drawText(g, menuItems[i].toCharArray(), 64, y, anchorCenter);
			} else {
				fonts[1].drawText(g, menuItems[i].toCharArray(), 64, y, anchorCenter);
			}

			y += fontHeight;
		}

		//Scroll down
		if ((firstVisible + 4 - 1 < menuItems.length - 1))
			drawScrollDown(g);

		if(firstVisible > 0)
			drawScrollUp(g);

		fonts[1].drawText(g, GameState.texts[65].toCharArray(), 18, 126, anchorTopLeft);
	}

	public static void drawStartScreen(Graphics g) {
		drawBackground(g);

		g.drawImage(pngImages[21], 64, 80, anchorMiddle);

		fonts[3].drawText(g, GameState.texts[318].toCharArray(), 64, 53, anchorCenter);
		fonts[3].drawText(g, GameState.texts[15].toCharArray(), 64, 106, anchorCenter);
	}

	public static void drawTwoTextPanel(Graphics g, String text1, String text2) {
		drawBackground(g);
		drawPanelFrame(g);

		fonts[3].drawText(g, text1.toCharArray(), 64, 22, anchorCenter);

		g.setClip(16, 20, 96, 120);
		g.setColor(0xffffff);
		g.drawLine(18, 20 + fontHeight, 110, 20 + fontHeight);

		// More than 4 lines uses a narrower box with a white extra color argument and a fixed
		// spacing of 6; otherwise the text fits a 4-line box using textSpacing.
		if (textLines > 4)
			fonts[1].drawText(g, text2.toCharArray(), 18, 20 + fontHeight + 4, 81, 120 - (fontHeight * 3) - 8, anchorCenter, textShade, 6, 0xffffff);
		else
			fonts[1].drawText(g, text2.toCharArray(), 18, 20 + fontHeight, 92, fontHeight * 4, anchorCenter, textShade, textSpacing);

		// menuKind 8 in phase 2 gets texts[62] as the bottom label, and every other case gets
		// texts[248].
		if (GameState.menuKind == 8 && GameState.phase == 2)
			fonts[1].drawText(g, GameState.texts[62].toCharArray(), 64, 140 - (fontHeight), anchorCenter);
		else
			fonts[1].drawText(g, GameState.texts[248].toCharArray(), 64, 140 - (fontHeight), anchorCenter);
	}

	public static void drawLoadingDots(Graphics g) {
		drawBackground(g);
		drawPanelFrame(g);

		fonts[1].drawText(g, ("...").toCharArray(), 18, 20 + (fontHeight), 92, fontHeight * 4, anchorCenter, textShade, textSpacing);
	}

	public static void drawMessagePanel(Graphics g, String text) 
	{
		drawPanelFrame(g);

		fonts[1].drawText(g, text.toCharArray(), 18, 22, 92, fontHeight * 4, anchorCenter, 0, 4);
		// The overlay is centered in the 96-pixel panel that starts at x = 16: an overlay 40
		// pixels wide is drawn at 16 + 48 - 20 = 44.
		overlay.drawAt(g, 16 + (48 - overlay.width / 2), 80);

		fonts[1].drawText(g, GameState.texts[62].toCharArray(), 18, 140 - (fontHeight), anchorTopLeft);
		fonts[1].drawText(g, GameState.texts[64].toCharArray(), 96 + 14, 140 - (fontHeight), anchorRight);
	}

	private static void drawInfoPanel(Graphics g, String text) {
		drawPanelFrame(g);

		// The text box starts two lines above the panel's middle (y 80), so four lines of text are
		// centered vertically.
		fonts[1].drawText(g, text.toCharArray(), 18, 80 - (fontHeight * (2)), 92, fontHeight * 4, anchorCenter, 0, 4);
		fonts[1].drawText(g, (GameState.texts[2].toCharArray()), 18, 140 - (fontHeight), anchorTopLeft);
		fonts[1].drawText(g, (GameState.texts[3].toCharArray()), 96 + 14, 140 - (fontHeight), anchorRight);
	}

	private static void drawBackground(Graphics g)
	{
		clipScreen(g);

		// Screens are grouped by background. The image in slot 3, falling back to a flat color
		// when it is missing. A flat color. Slot 3 with the title image in slot 41, with no
		// fallback, so both must be loaded. Or the image in slot 20, falling back to black.
		// Unlisted screens get the flat color.
		switch (GameState.screen)
		{
			case 1:
			case 3:
			case 15:
			case 16:
			case 17:
			case 21:
			case 43:
			case 45:
			case 46:
			case 47:
			case 50:
			case 51:
				if(pngImages[3] == null)
				{
					g.setColor(0xA69390);
					g.fillRect(0, 0, 128, 160);
				}
				else
				{
					g.drawImage(pngImages[3], 0, 0, anchorTopLeft);
				}
				break;

			case 2:
				g.setColor(0x700A31);
				g.fillRect(0, 0, 128, 160);
				break;

			case 5:
			case 13:
			case 14:
			case 26:
			case 40:
			case 42:
				g.drawImage(pngImages[3], 0, 0, anchorTopLeft);
				g.drawImage(pngImages[41], 64, pngImages[41].getHeight() / 2 + arrowGap, anchorMiddle);
				break;

			case 9:
			case 12:
			case 18:
			case 19:
			case 20:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 48:
			case 60:
			case 61:
			case 62:
			case 63:
				if(pngImages[20] == null)
				{
					g.setClip(0, 0, 128, 160);
					g.setColor(0x000000);
					g.fillRect(0, 0, 128, 160);
				}
				else
				{
					g.drawImage(pngImages[20], 0, 0, anchorTopLeft);
				}
				break;

			default:
				g.setColor(0x700A31);
				g.fillRect(0, 0,  128,  160);
				break;
		}
	}

	public static void drawLogo(Graphics g)
	{
		drawBackground(g);
		g.drawImage(pngImages[0], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
	}

	public static void drawLoadBar(Graphics g)
	{
		// screenIndex 4 draws the bar under the cover image with an extra message; other cases
		// draw it lower on the normal background. In both, loadTotal must not be 0.
		if (GameState.screenIndex == 4)
		{
			drawTopLogo(g);
			fonts[1].drawText(g, GameState.texts[319].toCharArray(), 16, 120, 96, 26, anchorMiddle, 0, 2);
			fonts[1].drawText(g, GameState.texts[4].toCharArray(), 64, 89, anchorMiddle);
			g.setClip(25, 101, 77, barHeight + 1);
			g.setColor(0xFEFFFD);
			// The fill is loadDone / loadTotal of 76 pixels minus 2 for the frame: half done gives
			// 5 * 76 / 10 - 2 = 36.
			g.fillRect(27, 103, (GameState.loadDone*76)/GameState.loadTotal-2, 3);
			g.setColor(0xE4BD00);
			g.drawRect(25, 101, 76, barHeight);
		}
		else
		{
			drawBackground(g);
			fonts[1].drawText(g, GameState.texts[4].toCharArray(), 64, 121, anchorMiddle);
			g.setClip(25, 133, 77, barHeight + 1);
			g.setColor(0xFEFFFD);
			g.fillRect(27, 135, (GameState.loadDone*76)/GameState.loadTotal-2, 3);
			g.setColor(0xE4BD00);
			g.drawRect(25, 133, 76, barHeight);
		}
	}

	public static void drawTopLogo(Graphics g) {
		g.drawImage(pngImages[1], 64, 80, Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * Returns a new image; the source is left unchanged, and callers replace their cached
	 * reference with the copy. Each ARGB pixel keeps its alpha while each color channel is reduced
	 * and clamped at 0. With a drop of 40 (0x28), 0xFF8040A0 becomes 0xFF581878. The pixel buffer
	 * holds width * height ints.
	 */
	private static Image tintImage(Image src, int dr, int dg, int db)
	{
		int width  = src.getWidth();
		int height = src.getHeight();

		int[] pixels = new int[width * height];
		src.getRGB(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < width * height; i++) {
			int r = (pixels[i] & 0x00FF0000) >> 16;                         //canal r
			int g = (pixels[i] & 0x0000FF00) >> 8;                          //canal g
			int b = pixels[i] & 0x000000FF;                                 //canal b
			pixels[i] &= 0xFF000000;                                        //dejo alpha
			r = Math.max(r - dr, 0);                                     //resto a rojo
			g = Math.max(g - dg, 0);                                    //resto a verde
			b = Math.max(b - db, 0);                                    //resto a azul
			pixels[i] |= (r << 16) | (g << 8) | b;
		}
		return Image.createRGBImage(pixels, width, height, true);
	}

	public static void clipScreen(Graphics g) {
		g.setClip(0, 0, 128, 160);
	}

	private static void drawScrollUp(Graphics g) {
		int s;

		// Screen 18 raises the up arrow by 6 pixels instead of lowering it.
		if (GameState.screen == 18)
			s = -6;
		else
			s = 6;

		// Screens other than 18, 19 and 45 put the arrow centered above the list; screens 18 and
		// 19 put it near the right side; screen 45 puts it at the left edge.
		if (GameState.screen != 18 && GameState.screen != 19 && GameState.screen != 45) {
			g.setClip(64 - (arrowWidth / 2), 53 - s - arrowHeight + 4, arrowWidth, arrowHeight);
			g.drawImage(pngImages[42], 64 - (arrowWidth / 2), 53 - s - arrowHeight + 4, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (GameState.screen != 45 && GameState.screen != 46 && GameState.screen != 47) {
			g.setClip(64 - (3 * arrowWidth / 2) + 48, 53 - s - arrowHeight, arrowWidth, arrowHeight);
			g.drawImage(pngImages[42], 64 - (3 * arrowWidth / 2) + 48, 53 - s - arrowHeight, Graphics.TOP | Graphics.LEFT);
			return;
		}

		g.setClip(2, 53 + fonts[0].height * 4 + arrowHeight - s - 28, arrowWidth, arrowHeight);
		g.drawImage(pngImages[42], 2, 53 + fonts[0].height * 4 + arrowHeight - s - 28, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawScrollDown(Graphics g) {
		// The arrow image is drawn one arrowHeight (or more) higher than its clip so that the down
		// arrow, stored below the up arrow in the image, is the part that shows; screens are
		// placed by the same grouping as drawScrollUp.
		if (GameState.screen != 18 && GameState.screen != 19 && GameState.screen != 45) {
			g.setClip(64 - (arrowWidth / 2), 132 - arrowHeight + 4 + 6, arrowWidth, arrowHeight);
			g.drawImage(pngImages[42], 64 - (arrowWidth / 2), 132 - (2 * arrowHeight) + 4 + 6, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (GameState.screen == 45) {
			g.setClip(2, 53 + (fonts[0].height * 10) - 6 - 18, arrowWidth, arrowHeight);
			g.drawImage(pngImages[42], 2, 53 + (fonts[0].height * 10) - arrowHeight - 6 - 18, Graphics.TOP | Graphics.LEFT);
			return;
		}

		g.setClip(64 - (3 * arrowWidth / 2) + 48, 132 - (3 * arrowHeight) + 4 + 6, arrowWidth, arrowHeight);
		g.drawImage(pngImages[42], 64 - (3 * arrowWidth / 2) + 48, 132 - (4 * arrowHeight) + 4 + 6, Graphics.TOP | Graphics.LEFT);
	}
}
