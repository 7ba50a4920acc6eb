import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes the game resources: java tools/ResourceGen.java src/main/resources
public class ResourceGen {

	/**
	 * Output folder, set from the first argument in main.
	 */
	static File dir;

	// ---- c: colour table; slots not listed stay 0xFFFFFF
	static final int COLOUR_COUNT = 38;
	/**
	 * Pairs of {slot, RGB}; a slot of COLOUR_COUNT or more makes main throw.
	 */
	static final int[][] COLOURS = {
		{1, 0x1C2C5C}, {2, 0xFFFFFF}, {3, 0xB0B0B0}, {4, 0xFFE000}, {9, 0xFFFFFF}, {13, 0x00FF00},
		{16, 0xFFFFFF}, {17, 0xFF3030}, {20, 0x40C040}, {21, 0x303030}, {25, 0x000000}, {32, 0xFFFFFF},
		{33, 0}, {34, 0}, {35, 0}, {36, 0}, {37, 0} };

	// ---- /gt and /i: frame table; ids not listed are empty (-1) slots.
	// Free: 4-9, 36-39, 49, 55-59, 106-122, 124-199 (104/105 are map-unit frames of levels 3 and 4).
	static final int FRAME_COUNT = 200;
	/**
	 * The looks used in the last FRAMES column and by png.
	 */
	static final int FLAT = 0, CELLS = 1, FRAMED = 2, CHECK = 3;
	// id, source id, columns, rows, anchor, x offset, y offset, group, family count, cell w, cell h, colour,
	// look (FLAT, CELLS: each cell a shade of its own with a 1-px border, FRAMED: 2-px border round the image,
	// CHECK: two cells, a filled box and an empty one)
	static final int[][] FRAMES = {
		{60, 60, 1, 1, 3, 0, 0, 5, 1, 16, 16, 0x808080, FLAT},	// debris reference size
		{71, 71, 4, 1, 3, 0, 0, 5, 1, 16, 16, 0x60A0FF, CELLS},	// beam charge glow
		{82, 82, 1, 1, 32, 0, 0, 5, 1, 16, 24, 0x203048, FLAT},	// HUD bar tile
		{83, 83, 11, 1, 40, 0, 0, 5, 1, 8, 12, 0xE0E0E0, CELLS},	// HUD digits 0-9, x
		{84, 84, 1, 1, 40, -8, 0, 5, 1, 12, 12, 0x40C0FF, FLAT},	// HUD life icon
		{88, 88, 1, 1, 33, 0, 0, 7, 1, 120, 12, 0x303030, FLAT},	// level-loading bar, empty
		{89, 89, 1, 1, 33, 0, 0, 7, 1, 120, 12, 0x40C040, FLAT},	// level-loading bar, full
		{90, 90, 9, 1, 33, 0, 0, 7, 1, 24, 24, 0x4060A0, CELLS},	// soft-key icons and arrows
		{91, 91, 2, 1, 2, 0, 0, 7, 1, 16, 16, 0x40C040, CHECK},	// checkbox on/off
		{92, 92, 1, 1, 1, 0, 0, 7, 1, 16, 16, 0x805000, FLAT},	// continue icon, darker than the yellow count drawn over it
		{96, 96, 1, 1, 0, 0, 0, 7, 1, 320, 60, 0x101830, FLAT},	// menu header
		{98, 98, 1, 1, 0, 0, 0, 7, 1, 8, 8, 0x101830, FLAT},		// menu side border
		{101, 101, 1, 1, 0, 0, 0, 7, 1, 320, 28, 0x101830, FLAT},	// menu bottom bar
		{103, 103, 3, 3, 0, 0, 0, 7, 1, 8, 8, 0x2848A0, FRAMED},	// nine-slice border
		{123, 123, 1, 1, 0, 0, 0, 7, 1, 32, 32, 0x0C1424, FRAMED},	// menu and splash backdrop tile
		// level content (groups 1 units, 2 effects, 4 tiles)
		{0, 0, 1, 3, 3, 0, 0, 1, 1, 24, 24, 0x3080FF, CELLS},	// player ship; rows: bank left, level, bank right
		{1, 1, 2, 3, 3, 0, 0, 1, 1, 8, 8, 0xFF8020, CELLS},	// its thrust: column 0, column 1 while Up is held
		{2, 2, 1, 3, 3, 0, 0, 1, 1, 10, 10, 0x60E0E0, CELLS},	// its side pod
		{3, 3, 1, 1, 3, 0, 0, 1, 1, 16, 16, 0xFFFFFF, FLAT},	// hit flash
		{10, 10, 1, 1, 3, 0, 0, 1, 1, 24, 20, 0xE04040, FRAMED},	// scout
		{11, 11, 1, 1, 3, 0, 0, 1, 1, 24, 20, 0xE09020, FRAMED},	// fighter
		{12, 12, 1, 1, 3, 0, 0, 1, 1, 24, 24, 0xA040E0, FRAMED},	// gunship
		{13, 13, 1, 1, 3, 0, 0, 1, 1, 12, 16, 0xD090F0, FRAMED},	// gunship wing
		{14, 14, 1, 1, 3, 0, 0, 1, 1, 28, 28, 0x40B060, FRAMED},	// heavy
		{15, 15, 1, 1, 3, 0, 0, 1, 1, 12, 12, 0xA0A0A0, FRAMED},	// drone
		{16, 16, 1, 1, 3, 0, 0, 1, 1, 20, 20, 0xC0A040, FRAMED},	// turret ship
		{17, 17, 1, 1, 3, 0, 0, 1, 1, 32, 28, 0xC02060, FRAMED},	// boss
		{18, 18, 1, 1, 3, 0, 0, 1, 1, 12, 20, 0xF070A0, FRAMED},	// boss wing
		{19, 19, 1, 1, 3, 0, 0, 1, 1, 24, 24, 0x606060, FRAMED},	// ground object (map unit)
		{20, 20, 1, 1, 3, 0, 0, 1, 1, 40, 32, 0xD04030, FRAMED},	// boss 19 (level 2) and its arm
		{21, 21, 1, 1, 3, 0, 0, 1, 1, 14, 14, 0xF08060, FRAMED},
		{22, 22, 1, 1, 3, 0, 0, 1, 1, 40, 32, 0x3060D0, FRAMED},	// boss 20 (level 5) and its beam arm
		{23, 23, 1, 1, 3, 0, 0, 1, 1, 12, 16, 0x80B0FF, FRAMED},
		{24, 24, 1, 1, 3, 0, 0, 1, 1, 36, 36, 0x30A050, FRAMED},	// boss 21 (level 8) and its shield
		{25, 25, 1, 1, 3, 0, 0, 1, 1, 12, 12, 0x80FFA0, FRAMED},
		{26, 26, 1, 1, 3, 0, 0, 1, 1, 20, 20, 0xB0B040, FRAMED},	// pod 25 (level 14)
		{27, 27, 1, 1, 3, 0, 0, 1, 1, 40, 36, 0x9040C0, FRAMED},	// boss 22 (level 11) and its segment 23
		{28, 28, 1, 1, 3, 0, 0, 1, 1, 16, 16, 0xC080F0, FRAMED},
		{29, 29, 1, 1, 3, 0, 0, 1, 1, 64, 40, 0x806040, FRAMED},	// boss 24 (level 14)
		{35, 35, 1, 1, 3, 0, 0, 1, 1, 20, 10, 0xE0E080, FRAMED},	// pod armour
		{30, 30, 1, 1, 3, 0, 0, 2, 1, 4, 10, 0xFFFF80, FLAT},	// player shot
		{31, 31, 1, 1, 3, 0, 0, 2, 1, 6, 6, 0xFF6060, FLAT},	// enemy shot
		{32, 32, 1, 1, 3, 0, 0, 2, 1, 6, 12, 0x80FF80, FLAT},	// power shot
		{33, 33, 1, 1, 3, 0, 0, 2, 1, 4, 4, 0xC0FFC0, FLAT},	// burst fragment
		{34, 34, 1, 1, 3, 0, 0, 2, 1, 10, 10, 0xFF40FF, FRAMED},	// mine (bursts into drones)
		{40, 40, 4, 1, 3, 0, 0, 2, 1, 24, 24, 0xFF9020, CELLS},	// explosion
		{41, 41, 4, 1, 3, 0, 0, 2, 1, 12, 12, 0xFFD040, CELLS},	// small explosion
		{42, 42, 4, 1, 3, 0, 0, 2, 1, 40, 40, 0xFFFFA0, CELLS},	// blast
		{43, 43, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0x60E0E0, FRAMED},	// pick-ups 9-14: side pod, side pod,
		{44, 44, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0x60E0E0, FRAMED},	// more guns, power B, C, A
		{45, 45, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0xFFFFFF, FRAMED},
		{46, 46, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0x40FF40, FRAMED},
		{47, 47, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0x4080FF, FRAMED},
		{48, 48, 1, 1, 3, 0, 0, 2, 1, 16, 16, 0xFF4040, FRAMED},
		{50, 50, 4, 1, 0, 0, 0, 4, 1, 24, 24, 0x284870, CELLS},	// tile sheets of worlds 1-5
		{51, 51, 4, 1, 0, 0, 0, 4, 1, 24, 24, 0x285038, CELLS},
		{52, 52, 4, 1, 0, 0, 0, 4, 1, 24, 24, 0x584828, CELLS},
		{53, 53, 4, 1, 0, 0, 0, 4, 1, 24, 24, 0x482850, CELLS},
		{54, 54, 4, 1, 0, 0, 0, 4, 1, 24, 24, 0x503030, CELLS},
	};

	// ---- /EN.MAIN.lng; ids not listed are "#<id>".
	// Objective texts for the level data: 134-140 = objective types 0-6, 141-147 = the same with a
	// lives reward, 157-163 = the same with a continues reward. Free: 148, 149, 164-169.
	static final int STRING_COUNT = 171;
	/**
	 * Indexed by objective type; main also writes a lives variant at 141 and a continues variant
	 * at 157.
	 */
	static final String[] OBJECTIVES = {
		"Destroy {count}/{of} enemies", "Destroy {count}/{of} {color} ships",
		"Destroy {of} enemies in {time}s ({remaining}s left)", "Do not lose a life",
		"Destroy {count}/{of} ships with shots of their colour", "Finish without power-ups",
		"Destroy {count}/{of} turrets" };
	/**
	 * Flat pairs of id and text; an id outside 0-170 makes main throw.
	 */
	static final Object[] STRINGS = {
		0, "Star Shooter", 1, "C3PO", 2, "DEATHSTAR", 3, "HANSOLO", 4, "OBIWAN", 5, "R2D2", 6, "SKYWALKER",
		7, "VADER", 8, "YODA", 10, "Campaign", 11, "Bonus mission", 12, "Continue?",
		13, "Use a continue and replay\nthis level?", 16, "GAME OVER", 17, "Congratulations!",
		19, "Best score", 21, "Play the tutorial first?", 22, "Trackball", 23, "Trackball click", 28, "0",
		30, "E", 32, "S", 33, "D", 34, "F", 36, "X", 40, "Menu key", 41, "Escape", 42, "GAME OVER",
		45, "Enable sound?", 46, "Game menu", 47, "Quit to the main menu?\nThe game in progress will be lost.",
		48, "Back", 49, "Select / switch weapon", 50, "Continue", 51, "Start a new game?\nAll progress will be lost.",
		52, "Reset the best score?", 53, "This overwrites your saved game. Continue?", 54, "Main menu",
		55, "Do you really want to exit?", 56, "Help", 58, "Cancel", 59, "Pause / resume", 60, "Move",
		62, "Controls", 63, "Game modes", 64, "How to play", 65, "Power-ups", 66, "Objectives", 68, "Enemies",
		69, "Play the campaign world by world, or try the bonus mission.",
		70, "Fly with the trackball or E/S/F/X. Your guns fire by themselves.",
		71, "Power-ups give more guns, stronger shots or repair your ship.",
		72, "Each level has objectives. Complete them to earn extra lives and continues.",
		73, "Some enemies take many hits. Shoot off their parts first.",
		74, "High score", 75, "About", 79, "Destroyed enemies may leave power-ups.", 80, "New game",
		81, "No", 85, "Options", 87, "Sound", 88, "Loading...", 89, "Exit", 90, "Resume", 91, "Restart level",
		92, "Restart this level?\nYour score will be reset.", 95, "Play", 96, "Vibration", 97, "Yes",
		108, "Objectives", 125, "Objective failed!", 126, "Objective complete!",
		130, "blue", 131, "green", 132, "red", 133, "yellow", 150, "Paused", 151, "Press",
		152, "World 1", 153, "World 2", 154, "World 3", 155, "World 4", 156, "World 5",
		170, "Example Games Ltd." };

	// ---- sound files named by GameMidlet.initSounds
	static final int[] SOUNDS = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 12, 20, 21, 22, 23, 24, 25, 26, 29, 30, 31, 32};

	// ---- dd, do, dm: animations, templates, levels. Positions and sizes are in screen px; the writers store
	// them x4/3, as the readers scale every coordinate by 75/100.
	// dd: {frame, cell (column | row << 4)}; each animation loops one frame, one direction, 100 ms.
	static final int[][] ANIMS = {
		{0, 0}, {1, 0}, {1, 1}, {2, 0},	// 0 player body, 1 thrust, 2 thrust with Up held, 3 side pod
		{10, 0}, {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {16, 0}, {17, 0}, {18, 0},	// 4-12 enemy parts
		{20, 0}, {21, 0}, {22, 0}, {23, 0}, {24, 0}, {25, 0}, {26, 0}, {27, 0}, {28, 0}, {29, 0}, {35, 0} };	// 13-23 boss parts
	// Enemy kinds: {body frame, anim, hp, wing anim (-1 none; the wings shield the body), wing hp,
	// contact damage, score, speed, reload ms, width, height}
	static final int[][] KINDS = {
		{10, 4, 20, -1, 0, 10, 100, 20, 1500, 24, 20},	// 0 scout
		{11, 5, 30, -1, 0, 10, 150, 18, 1200, 24, 20},	// 1 fighter
		{12, 6, 30, 7, 20, 15, 300, 14, 1000, 24, 24},	// 2 gunship
		{14, 8, 60, -1, 0, 20, 400, 12, 900, 28, 28},	// 3 heavy
		{15, 9, 10, -1, 0, 10, 50, 24, 2000, 12, 12},	// 4 drone
		{16, 10, 40, -1, 0, 10, 200, 14, 800, 20, 20},	// 5 turret ship
		{17, 11, 60, 12, 30, 20, 1000, 10, 700, 32, 28} };	// 6 boss
	// Unit template -> kind (0 is the player, -1 a boss below). 7-9 explode on their own, 15 is the drone of
	// explosion mode 6, 16 counts for objective type 6. Each kind ends in a light (part type 6) that shows the
	// ship's colour (Unit.variant, GROUP_TINT) for objective type 1.
	static final int[] UNIT_KINDS = {-1, 0, 1, 2, 3, 1, 2, 4, 4, 4, 0, 1, 2, 3, 0, 4, 5, -1, 0, -1, -1, -1, -1, -1, -1, -1};
	// Bosses, in the unit types Unit.markLevelTemplates, Unit.die and FormationGroup give them: {template, frame,
	// dock type, contact damage, score, speed}, parts {0, x, y, hp, parent, type, anim, drawn first, box w, h}
	// (part types: 5 dock, 7 beam arm, 11 shield that regrows) and weapons {1, x, y, reload ms, part, shot
	// effect, beam ms (0 a shot), chained weapon}. A child part shields its parent until it is shot off.
	// y grows down the screen; the writer flips it, as ships fly with heading 180 (rotated half a turn).
	static final int[][][] BOSSES = {
		{{17, 15, 25, 10, 50, 22}, {0, 0, 0, 10, -1, 0, 9, 0, 12, 12}},	// repair drone, docks into a pod 25
		{{19, 20, -1, 20, 3000, 10}, {0, 0, 0, 100, -1, 0, 13, 0, 36, 28},	// level 2: four arms
			{0, -26, -10, 30, 0, 0, 14, 0, 14, 14}, {0, 26, -10, 30, 0, 0, 14, 0, 14, 14},
			{0, -24, 12, 30, 0, 0, 14, 0, 14, 14}, {0, 24, 12, 30, 0, 0, 14, 0, 14, 14},
			{1, -26, -4, 1400, 1, 1, 0, -1}, {1, 26, -4, 1400, 2, 1, 0, -1}, {1, -24, 18, 1400, 3, 1, 0, -1},
			{1, 24, 18, 1400, 4, 1, 0, -1}, {1, 0, 16, 900, 0, 1, 0, -1}},
		{{20, 22, -1, 10, 4000, 10}, {0, 0, 0, 160, -1, 0, 15, 0, 36, 28},	// level 5: beams between arm pairs
			{0, -28, -4, 40, 0, 7, 16, 0, 12, 16}, {0, 28, -4, 40, 0, 7, 16, 0, 12, 16},
			{0, -22, 20, 40, 0, 7, 16, 0, 12, 16}, {0, 22, 20, 40, 0, 7, 16, 0, 12, 16},
			{1, -28, -4, 3000, 1, 0, 2500, 1}, {1, 28, -4, 3000, 2, 0, 2500, 0}, {1, -22, 20, 3000, 3, 0, 2500, 3},
			{1, 22, 20, 3000, 4, 0, 2500, 2}, {1, 0, 16, 800, 0, 1, 0, -1}},
		{{21, 24, -1, 20, 5000, 10}, {0, 0, 0, 200, -1, 0, 17, 0, 32, 32},	// level 8: shields, mines
			{0, -30, 0, 30, 0, 11, 18, 0, 12, 12}, {0, 30, 0, 30, 0, 11, 18, 0, 12, 12},
			{1, 0, 18, 7000, 0, 15, 0, -1}, {1, -10, 16, 900, 0, 1, 0, -1}, {1, 10, 16, 900, 0, 1, 0, -1}},
		{{22, 27, -1, 20, 5000, 10}, {0, 0, 0, 0, 1, 5, -1, 0, 40, 40}, {0, 0, 0, 180, -1, 0, 20, 0, 36, 32},	// level 11
			{0, -26, 0, 40, 1, 0, 12, 0, 12, 20}, {0, 26, 0, 40, 1, 0, 12, 0, 12, 20},
			{1, -26, 10, 1200, 2, 1, 0, -1}, {1, 26, 10, 1200, 3, 1, 0, -1}, {1, 0, 18, 800, 1, 1, 0, -1}},
		{{23, 28, 22, 10, 100, 14}, {0, 0, 0, 20, -1, 0, 21, 0, 16, 16}, {1, 0, 8, 2000, 0, 1, 0, -1}},	// docks into 22
		{{24, 29, -1, 20, 10000, 8}, {0, 0, 0, 120, -1, 0, 22, 1, 60, 30},	// level 14: hangs from the top
			{0, -20, 26, 20, 0, 0, 14, 0, 14, 14}, {0, 20, 26, 20, 0, 0, 14, 0, 14, 14},
			{1, -20, 32, 1000, 1, 1, 0, -1}, {1, 20, 32, 1000, 2, 1, 0, -1}, {1, 0, 20, 700, 0, 1, 0, -1}},
		{{25, 26, -1, 10, 500, 12}, {0, 0, 4, 0, 2, 5, -1, 0, 24, 24}, {0, 0, 0, 20, -1, 0, 19, 0, 16, 16},	// its pod
			{0, 0, 10, 20, 1, 0, 23, 0, 20, 10}, {1, 0, 12, 1000, 1, 1, 0, -1}} };
	// Effects: {frame, damage, lifetime ms (-1 until it leaves the screen), frame ms, speed, explode mode, box w, h}
	static final int[][] EFFECTS = {
		{30, 10, 2000, 0, 50, 0, 6, 10}, {31, 10, 5000, 0, 16, 0, 6, 6},	// 0 player shot, 1 enemy shot
		{31, 10, 5000, 0, 12, 0, 6, 6}, {31, 10, 5000, 0, 12, 0, 6, 6}, {31, 10, 5000, 0, 12, 0, 6, 6},	// 2-4 spare
		{40, 0, 400, 100, 0, 0, 0, 0}, {41, 0, 300, 75, 0, 0, 0, 0}, {41, 0, 300, 75, 0, 0, 0, 0},	// 5, 6 explosions
		{42, 0, 500, 120, 0, 0, 0, 0},	// 8 the player loses a part
		{43, 0, -1, 0, 0, 0, 16, 16}, {44, 0, -1, 0, 0, 0, 16, 16}, {45, 0, -1, 0, 0, 0, 16, 16},	// pick-ups 9-14
		{46, 0, -1, 0, 0, 0, 16, 16}, {47, 0, -1, 0, 0, 0, 16, 16}, {48, 0, -1, 0, 0, 0, 16, 16},
		{34, 10, 1500, 0, 18, 6, 10, 10},	// 15 boss 21's mine, bursts into seven drones
		{32, 15, 2000, 0, 50, 0, 6, 12}, {32, 15, 2000, 0, 50, 0, 6, 12}, {32, 15, 2000, 0, 50, 0, 6, 12},	// 16-18 power B
		{32, 10, 2000, 0, 45, 0, 6, 12}, {33, 5, 400, 0, 40, 0, 4, 4},	// 19 power C, 20 its burst
		{32, 20, 2000, 0, 55, 3, 8, 14},	// 21 power A, ends in the blast 24
		{41, 0, 300, 75, 0, 0, 0, 0}, {41, 0, 300, 75, 0, 0, 0, 0}, {42, 20, 500, 120, 0, 0, 40, 40} };
	// dm: waves {count, column, row, formation (1 file, 2 line, 3 grid, 4 staggered, 5 wedge), state (1 down, 2 weaving)}.
	// Level l plays 2 or 3 stages, one wave each, of its world's types; a boss level ends with its boss slot alone.
	static final int[][] WAVES = {{3, 5, -1, 1, 1}, {3, 5, -1, 2, 1}, {6, 6, -1, 5, 2}, {8, 2, -1, 3, 1}, {7, 2, -1, 4, 2}};
	/**
	 * Per world, the unit type of even stages, then of odd stages.
	 */
	static final int[][] WORLD_TYPES = {{1, 2}, {2, 3}, {3, 4}, {4, 16}, {6, 16}};
	// Boss levels 2, 5, 8, 11, 14: one stage, {spawns: type, count, ...}, {column, row, formation, next state,
	// retreat, state}, then the group's random state switches (GROUP_TABLE) {chance/2000, distance, state, speed,
	// fire mask, hold ms}. Base state 4 descends and patrols; 11 assembles 22 from its segments, then 4;
	// 20 hangs 24 from the top with its pods.
	static final int[][][] BOSS_STAGES = {
		{{19, 1}, {6, -2, 1, -1, 1, 4}, {25, 99, 15, -1, 32767, 5000}, {20, 99, 17, -1, 32767, -1}},
		{{20, 1}, {6, -2, 1, -1, 1, 4}, {30, 99, 16, -1, 32767, -1}, {15, 99, 15, -1, 32767, 5000}, {15, 99, 17, -1, 32767, -1}},
		{{21, 1}, {6, -2, 1, -1, 1, 4}, {20, 99, 18, -1, 32767, -1}, {30, 99, 19, -1, 32767, -1}},
		{{23, 6}, {6, -2, 3, 4, 0, 11}},
		{{24, 1, 25, 4}, {6, -1, 5, -1, 1, 20}, {20, 99, 21, -1, 32767, -1}, {12, 99, 22, -1, 32767, 3000},
			{12, 99, 23, -1, 32767, 3000}, {12, 99, 24, -1, 32767, 3000}, {12, 99, 25, -1, 32767, 3000}} };
	// Objectives: two per level (types: 0 kills, 1 kills of a colour, 2 kills in time, 3 no life lost, 5 no
	// power-up, 6 kills of type 16) and each type's reward {lives, continues}.
	static final int[][] LEVEL_OBJECTIVES = {{0, 5}, {1, 3}, {0, 3}, {2, 5}, {1, 3}, {0, 5}, {0, 2}, {1, 3}, {0, 3},
		{6, 5}, {6, 2}, {0, 3}, {6, 1}, {2, 5}, {0, 3}};
	/**
	 * Reward {lives, continues} per objective type. It also picks the text bank: a lives reward
	 * uses 141+, else a continues reward uses 157+, else 134+.
	 */
	static final int[][] REWARDS = {{1, 0}, {0, 1}, {1, 0}, {1, 0}, {0, 0}, {0, 1}, {0, 1}};
	/**
	 * Seconds for objective type 2, written as that objective's parameter.
	 */
	static final int TIME_LIMIT = 60;
	/**
	 * Map size in tiles; each level's map is 12 * 20 = 240 tile bytes.
	 */
	static final int MAP_W = 12, MAP_H = 20;
	// Handler 0, intro: title card, wait 1, reveal, wait 2, ship to column 5 and in from below, wait 104, play.
	// Handler 1, outro: results, wait 7 (closed), next level.
	static final int[][] HANDLERS = {
		{0x20, 2, 0, 0, 0x02, 1, 0x20, 3, 0, 0, 0x02, 2, 0x40, -1, -2, 0, 0, 5, 0x44, -1, -2, 0x02, 104, 0x21, 0},
		{0x24, 0x02, 7, 0x23, 0} };

	public static void main(String[] args) throws IOException {
		// args[0] is required; with no argument the program throws.
		dir = new File(args[0]);
		dir.mkdirs();

		Out o = out();
		o.writeInt(COLOUR_COUNT);
		int[] colours = new int[COLOUR_COUNT];
		java.util.Arrays.fill(colours, 0xFFFFFF);
		// Listed slots overwrite the white default.
		for (int[] c : COLOURS) colours[c[0]] = c[1];
		for (int c : colours) o.writeInt(c);
		save("c", o);

		writeFrames();
		writeAnims();
		writeTemplates();
		writeLevels();

		o = out();
		o.writeShort(4);
		for (int a : new int[] {0x04, 0x44, 0x14, 0x04}) o.writeShort(a);
		save("f", o);

		o = out();
		o.writeByte(0);
		o.writeByte(1);
		o.writeByte(2);
		o.writeBytes("EN");
		save("ldf", o);

		String[] s = new String[STRING_COUNT];
		// Every id first gets "#" and its number, so the bundle has no gaps.
		for (int i = 0; i < s.length; i++) s[i] = "#" + i;
		// STRINGS overwrites its own ids, and the generated texts below are written after it.
		for (int i = 0; i < STRINGS.length; i += 2) s[(Integer) STRINGS[i]] = (String) STRINGS[i + 1];
		// Ids 110-124 name the levels: level 0 gets "Level 1", the mapName the tests expect.
		for (int i = 0; i < 15; i++) s[110 + i] = "Level " + (i + 1);
		for (int i = 0; i < OBJECTIVES.length; i++) {
			s[134 + i] = OBJECTIVES[i];
			s[141 + i] = OBJECTIVES[i] + " (+{lifes} lives)";
			s[157 + i] = OBJECTIVES[i] + " (+{coins} continues)";
		}
		writeStrings("EN.MAIN.lng", s);

		save("P00.png", png(240, 160, 0x1C2C5C, 1, 1, FRAMED));
		save("L00.png", png(160, 80, 0x203048, 1, 1, FRAMED));
		save("A00.png", png(240, 160, 0x304870, 1, 1, FRAMED));
		save("G00.png", png(240, 160, 0x284028, 1, 1, FRAMED));
		save("E00.png", png(240, 160, 0x482828, 1, 1, FRAMED));

		// File names have two digits, e.g. sound 7 is "07.snd"; each file plays the note 48 plus
		// the sound number.
		for (int n : SOUNDS) save((n < 10 ? "0" : "") + n + ".snd", midi(48 + n));
	}

	// /gt records in id order, then /i entries for every own frame, ascending.
	static void writeFrames() throws IOException {
		// Indexed by id; a FRAMES id of FRAME_COUNT or more throws, and for a repeated id the last
		// row wins.
		int[][] byId = new int[FRAME_COUNT][];
		for (int[] f : FRAMES) byId[f[0]] = f;
		Out gt = out();
		Out img = out();
		gt.writeShort(FRAME_COUNT);
		for (int id = 0; id < FRAME_COUNT; id++) {
			int[] f = byId[id];
			if (f == null) {
				// -1 marks an empty slot, and nothing else is written for it.
				gt.writeShort(-1);
				continue;
			}
			gt.writeShort(f[1]);
			gt.writeByte(f[2]);
			gt.writeByte(f[3]);
			gt.writeByte(f[4]);
			gt.writeShort(f[5]);
			gt.writeShort(f[6]);
			gt.writeByte(f[7]);
			gt.writeShort(0);
			gt.writeByte(0);
			gt.writeByte(0);
			gt.writeByte(f[8]);
			gt.writeShort(0);
			gt.writeByte(0);
			// A frame whose source differs from its id gets no /i entry.
			if (f[1] == id) {
				// Image size is cell size times cells, e.g. frame 83 has 11 cells of 8x12, so
				// 88x12 px.
				byte[] p = png(f[9] * f[2], f[10] * f[3], f[11], f[2], f[3], f[12]);
				img.writeShort(id);
				img.writeInt(p.length);
				img.write(p);
			}
		}
		save("gt", gt);
		save("i", img);
	}

	static void writeAnims() throws IOException {
		Out o = out();
		o.writeShort(ANIMS.length);
		for (int[] a : ANIMS) {
			shorts(o, 1, 1, 100);
			o.writeByte(1);
			shorts(o, a[0]);
			// The cell packs column | row << 4; {1, 1} is frame 1, column 1.
			bytes(o, a[1], 0, 0);
		}
		save("dd", o);
	}

	// do: unit, map-unit and effect templates (Unit/MapUnit/Effect.loadTemplates).
	static void writeTemplates() throws IOException {
		Out o = out();
		// Leading 0, then the template count; template 0 is written by hand, and 1 onwards come
		// from UNIT_KINDS.
		shorts(o, 0, UNIT_KINDS.length);
		// 0, the player: guns open one tier at a time (LevelScreen.setTier), 5 and 6 fire from the pods,
		// which LevelScreen hides (part types 3, 4) until pick-ups 9 and 10 bring them back.
		shorts(o, 0, -1, 10, 0);
		bytes(o, 30, 0, 4);
		part(o, 0, 0, 30, -1, 0, 0, -1, 3);
		part(o, 0, 14, 0, 0, 2, 1, 2, -1);
		part(o, -21, 0, 10, 0, 3, 3, -1, 3);
		part(o, 21, 4, 10, 0, 4, 3, -1, 3);
		// Must equal the number of rows in guns.
		o.writeByte(7);
		// Guns {x, y, angle, reload ms, part}; the last two sit on parts 2 and 3, the pods.
		int[][] guns = {{0, -12, 0, 250, -1}, {-8, -8, 0, 300, -1}, {8, -8, 0, 300, -1}, {-6, -8, -10, 350, -1},
			{6, -8, 10, 350, -1}, {-21, -4, 0, 400, 2}, {21, 0, 0, 400, 3}};
		for (int[] g : guns) gun(o, g[0], g[1], g[2], g[3], g[4], 0);
		// Three hit boxes: the body, then each pod, each tied to its part index.
		o.writeByte(3);
		box(o, 0, 0, 20, 20, 0);
		box(o, -21, 0, 10, 10, 2);
		box(o, 21, 4, 10, 10, 3);
		o.writeByte(0);
		for (int t = 1; t < UNIT_KINDS.length; t++) {
			// t starts at 1 because template 0, the player, is written above; negative kinds here
			// are bosses.
			if (UNIT_KINDS[t] < 0) {
				writeBoss(o, t);
				continue;
			}
			int[] k = KINDS[UNIT_KINDS[t]];
			// Winged kinds have three parts (body and two wings), others only the body. Wings sit
			// half the width plus 6 px out, e.g. 18 px for the 24-px gunship.
			int n = k[3] < 0 ? 1 : 3, wx = k[9] / 2 + 6;
			shorts(o, k[0], -1, k[5], k[6]);
			// n + 1 also counts the light part that follows the body and wings.
			bytes(o, k[7], 0, n + 1);
			part(o, 0, 0, k[2], -1, 0, k[1], -1, 3);
			for (int i = 1; i < n; i++) part(o, i == 1 ? -wx : wx, 0, k[4], 0, 0, k[3], -1, 3);
			// Part type 6, the colour light, with no hit points and the body's anim.
			part(o, 0, 0, 0, -1, 6, k[1], -1, -1);
			o.writeByte(1);
			// One gun at the front edge, half the height up, firing effect 1 at the kind's reload.
			gun(o, 0, -k[10] / 2, 0, k[8], -1, 1);
			o.writeByte(n + 1);
			box(o, 0, 0, k[9], k[10], 0);
			// Wing boxes are a fixed 12x16 whatever the wing frame's size.
			for (int i = 1; i < n; i++) box(o, i == 1 ? -wx : wx, 0, 12, 16, i);
			// The light gets a 6x6 box as part n.
			box(o, 0, 0, 6, 6, n);
			o.writeByte(0);
		}
		// one map-unit template, a destructible ground object (no level places one yet)
		shorts(o, 0, 1, 19);
		bytes(o, 0, -1, -1, 2);
		shorts(o, 10);
		bytes(o, 0, 0, 1);
		part(o, 0, 0, 40, -1, 0, -1, -1, -1);
		o.writeByte(1);
		box(o, 0, 0, 24, 24, 0);
		o.writeByte(0);
		// Effect templates: a leading 0, then the count.
		shorts(o, 0, EFFECTS.length);
		for (int[] e : EFFECTS) {
			shorts(o, e[0]);
			o.writeByte(0);
			shorts(o, e[1], e[2], e[3], e[4]);
			// An effect has a box only when its width is positive; explosions, with width 0, get
			// none.
			bytes(o, e[5], e[6] > 0 ? 1 : 0);
			if (e[6] > 0) box(o, 0, 0, e[6], e[7], -1);
			o.writeByte(0);
		}
		save("do", o);
	}

	static void writeBoss(Out o, int t) throws IOException {
		int[][] b = null;
		// Template t must be listed in BOSSES; otherwise b stays null and the loop below throws.
		for (int[][] x : BOSSES) if (x[0][0] == t) b = x;
		int parts = 0;
		// Rows after the header that start with 0 are parts. They must all come before the weapon
		// rows, since both loops index by position.
		for (int[] r : b) parts += r != b[0] && r[0] == 0 ? 1 : 0;
		shorts(o, b[0][1], b[0][2], b[0][3], b[0][4]);
		bytes(o, b[0][5], 0, parts);
		// y is negated, flipping it for ships that fly with heading 180.
		for (int i = 1; i <= parts; i++) part(o, b[i][1], -b[i][2], b[i][3], b[i][4], b[i][5], b[i][6], -1, 3, b[i][7]);
		// The weapons are the rows left after the parts.
		o.writeByte(b.length - 1 - parts);
		for (int i = parts + 1; i < b.length; i++) weapon(o, b[i][1], -b[i][2], 0, b[i][3], b[i][4], b[i][5], b[i][6], b[i][7]);
		o.writeByte(parts);
		// Each part gets one box, numbered from 0 in part order.
		for (int i = 1; i <= parts; i++) box(o, b[i][1], -b[i][2], b[i][8], b[i][9], i - 1);
		o.writeByte(0);
	}

	// Part (LevelEntry): position; hit points; parent; type (LevelScreen: 2 thrust, 3/4 pods); anim; anim with Up
	// held; hit-flash frame. No pivot, second draw pass, no tint.
	static void part(Out o, int x, int y, int hp, int parent, int type, int anim, int anim2, int flash) throws IOException {
		// first 0 draws the part in the normal pass.
		part(o, x, y, hp, parent, type, anim, anim2, flash, 0);
	}

	static void part(Out o, int x, int y, int hp, int parent, int type, int anim, int anim2, int flash, int first) throws IOException {
		// Positions are single bytes after px, so a screen coordinate must lie in -96..95 (px(95)
		// = 127; px(96) = 128 wraps).
		bytes(o, px(x), px(y));
		shorts(o, hp);
		bytes(o, parent, 0, 0, first, type, 0, anim, anim2);
		shorts(o, flash);
	}

	// Weapon (ItemDef): position, angle, reload ms (enemies up to 1 s more), part it sits on, shot effect.
	// No charge, no spread, fires by itself, no beam, no chained weapon, no sound.
	static void gun(Out o, int x, int y, int angle, int reload, int part, int effect) throws IOException {
		weapon(o, x, y, angle, reload, part, effect, 0, -1);
	}

	// A beam (beam ms > 0) charges 700 ms, then hits along the line to its chained weapon; only boss
	// state 16 fires it.
	static void weapon(Out o, int x, int y, int angle, int reload, int part, int effect, int beam, int chain) throws IOException {
		bytes(o, px(x), px(y));
		// Beams charge for 700 ms. Effect 0 (the player shot) gets 0 extra reload, any other
		// effect 1000, the up to 1 s more given to enemies.
		shorts(o, angle, 0, 0, 0, beam > 0 ? 700 : 0, beam, reload, effect > 0 ? 1000 : 0);
		bytes(o, beam > 0 ? 0 : 1, part, beam > 0 ? 1 : 0, effect);
		// Only beams get a colour.
		o.writeInt(beam > 0 ? 0xFF4040 : 0);
		bytes(o, chain, 0);
	}

	// Hit box centred on x, y; part -1 for an effect's box, which has no part byte.
	static void box(Out o, int x, int y, int w, int h, int part) throws IOException {
		// Stores the top-left corner: x 0, w 24 gives px(-12) = -16.
		bytes(o, px(x - w / 2), px(y - h / 2));
		shorts(o, px(w), px(h));
		if (part >= 0) o.writeByte(part);
	}

	static int px(int v) {
		// Scales screen px by 4/3, rounded, e.g. 24 gives 32 and 10 gives 13 (13.33); the readers'
		// 75/100 turns 32 back into 24.
		return Math.round(v * 4 / 3f);
	}

	static void bytes(Out o, int... v) throws IOException {
		// writeByte keeps the low 8 bits, so a value outside -128..255 wraps.
		for (int b : v) o.writeByte(b);
	}

	static void shorts(Out o, int... v) throws IOException {
		// writeShort keeps the low 16 bits.
		for (int b : v) o.writeShort(b);
	}

	// dm: 15 levels; each: names, map, no placed objects, no triggers, the handlers, stages, header, two objectives,
	// no spawn points.
	static void writeLevels() throws IOException {
		Out o = out();
		// A leading 0, then 15 levels, each written as one length-prefixed block.
		shorts(o, 0, 15);
		for (int l = 0; l < 15; l++) {
			// World is l / 3. Levels 0, 3, 6, ... have 2 stages and the rest 3; colour cycles
			// through 1-4.
			int w = l / 3, stages = l % 3 == 0 ? 2 : 3, kills = 0, turrets = 0, coloured = 0, colour = 1 + l % 4;
			boolean boss = l % 3 == 2, tint = LEVEL_OBJECTIVES[l][0] == 1 || LEVEL_OBJECTIVES[l][1] == 1;
			Out m = out();
			for (int i = 0; i < 2; i++) {	// texts: one looked up and dropped, the title card's
				m.writeByte(0);
				// Both texts point at the level name, 110 + l.
				m.writeShort(110 + l);
			}
			m.writeByte(0);	// tile set
			shorts(m, MAP_W, MAP_H);
			bytes(m, 1, 50 + w, 0);	// one layer of raw tiles
			// Tiles form a 0/1 checkerboard, plus 2 in every other band of 4 rows; row 4, column 1
			// gives 1 + 2 = 3.
			for (int i = 0; i < MAP_W * MAP_H; i++) m.writeByte((i % MAP_W + i / MAP_W) % 2 + i / MAP_W / 4 % 2 * 2);
			bytes(m, 0, 0, 0, 0, HANDLERS.length);	// map units (s16), units, triggers
			for (int[] h : HANDLERS) script(m, h);
			if (boss) {
				bytes(m, 1);
				// BOSS_STAGES is indexed by world, so boss level l uses row l / 3.
				bossScript(m, BOSS_STAGES[w]);
				// A boss level counts one kill for the kill objectives.
				kills = 1;
			} else {
				m.writeByte(stages);
				for (int s = 0; s < stages; s++) {
					// Waves rotate by level plus stage: level 0 gets WAVES[0], a file of three,
					// then WAVES[1], a line.
					int[] v = WAVES[(l + s) % WAVES.length];
					int type = WORLD_TYPES[w][s % 2];
					// Only the first wingless wave of a level with a colour objective is painted;
					// winged kinds never are.
					boolean paint = tint && coloured == 0 && KINDS[UNIT_KINDS[type]][3] < 0;
					kills += v[0];
					turrets += type == 16 ? v[0] : 0;
					coloured += paint ? v[0] : 0;
					// 0x19 and the colour are added before 0x13 only in the painted wave.
					script(m, paint ? new int[] {0x10, 0x11, type, v[0], 0x12, v[1], v[2], v[3], 0x19, colour, 0x13, v[4], 0}
						: new int[] {0x10, 0x11, type, v[0], 0x12, v[1], v[2], v[3], 0x13, v[4], 0});
				}
			}
			// scroll speed, -, drop %, handlers: intro, outro after a win, after a loss, -, intro on a replay
			shorts(m, 10 + 2 * w, 0);
			// World 1 drops a pick-up 30 % of the time, later worlds 15 %.
			m.writeByte(w == 0 ? 30 : 15);
			shorts(m, 0, 1, -1, -1, 0);
			m.writeByte(0);
			shorts(m, 0);
			bytes(m, 2 + w, 2);	// music, objectives {type, text (bank 0), target, parameter, lives, continues}
			for (int t : LEVEL_OBJECTIVES[l]) {
				int[] r = REWARDS[t];
				m.writeByte(t);
				m.writeByte(0);
				// The text id is the reward's base plus the type; type 3 rewards a life, so its id
				// is 141 + 3 = 144.
				shorts(m, (r[0] > 0 ? 141 : r[1] > 0 ? 157 : 134) + t);
				// Target: the coloured kills for type 1; half the turrets, at least 1, for type 6;
				// 1 on a boss level; otherwise half the kills. Level 0's 3 + 3 kills give 3.
				m.writeInt(t == 1 ? coloured : t == 6 ? Math.max(1, turrets / 2) : boss ? 1 : Math.max(1, kills / 2));
				// Parameter: the colour for type 1, the time limit for type 2, otherwise 0.
				m.writeInt(t == 1 ? colour : t == 2 ? TIME_LIMIT : 0);
				bytes(m, r[0], r[1]);
			}
			m.writeByte(0);
			byte[] b = m.bytes();
			// Each level is preceded by its byte length as a short.
			o.writeShort(b.length);
			o.write(b);
		}
		save("dm", o);
	}

	// GROUP_NEW, SPAWN per pair, GROUP_ARRANGE, GROUP_PARAMS (next state, no override, no dives, retreat),
	// GROUP_TABLE if any, GROUP_START.
	static void bossScript(Out m, int[][] b) throws IOException {
		Out c = out();
		c.writeByte(0x10);
		// Spawn pairs {type, count}, so b[0] must have an even length.
		for (int i = 0; i < b[0].length; i += 2) bytes(c, 0x11, b[0][i], b[0][i + 1]);
		bytes(c, 0x12, b[1][0], b[1][1], b[1][2], 0x16, b[1][3]);
		shorts(c, -1, 0);
		c.writeByte(b[1][4]);
		// The state table (0x17) is written only when rows follow the first two; the level 11
		// stage has none.
		if (b.length > 2) {
			bytes(c, 0x17, b.length - 2);
			// Each switch row goes out as six shorts.
			for (int i = 2; i < b.length; i++) shorts(c, b[i]);
		}
		bytes(c, 0x13, b[1][5], 0);
		byte[] code = c.bytes();
		// Length-prefixed, like script().
		m.writeShort(code.length);
		m.write(code);
	}

	static void script(Out o, int[] code) throws IOException {
		o.writeShort(code.length);
		// Opcodes and operands are written as single bytes; only the length is a short.
		bytes(o, code);
	}

	// Lng bundle: s16, s8, s16 n, s32, then n UTF strings.
	static void writeStrings(String name, String[] s) throws IOException {
		Out o = out();
		o.writeShort(0);
		o.writeByte(0);
		o.writeShort(s.length);
		o.writeInt(0);
		// writeUTF writes a 2-byte length, so each string must encode to under 65536 bytes, or it
		// throws.
		for (String t : s) o.writeUTF(t);
		save(name, o);
	}

	// PNG of cols x rows cells in the given look.
	static byte[] png(int w, int h, int rgb, int cols, int rows, int look) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		Color base = new Color(rgb);
		// CELLS starts from a twice-darkened fill, which shows as each cell's 1-px border; FRAMED
		// starts from a twice-brightened one, left as its 2-px rim.
		g.setColor(look == CELLS ? base.darker().darker() : look == FRAMED ? base.brighter().brighter() : base);
		g.fillRect(0, 0, w, h);
		if (look == FRAMED) {
			g.setColor(base);
			g.fillRect(2, 2, w - 4, h - 4);
		}
		for (int i = 0; look == CELLS && i < cols * rows; i++) {
			Color c = base;
			// Shade by cell index mod 4: the base colour, up to three times brighter.
			for (int k = i % 4; k > 0; k--) c = c.brighter();
			g.setColor(c);
			// Cell size is w / cols; writeFrames always passes a width that is cell size times
			// columns, so no remainder is lost there.
			g.fillRect(i % cols * (w / cols) + 1, i / cols * (h / rows) + 1, w / cols - 2, h / rows - 2);
		}
		if (look == CHECK) {
			g.setColor(Color.BLACK);
			// Blacks out the inside of the right half, leaving the left cell filled and the right
			// one an empty box.
			g.fillRect(w / 2 + 3, 3, w / 2 - 6, h - 6);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// Standard MIDI file, format 0, one track: one note on and off, end of track.
	static byte[] midi(int note) {
		// The header chunk is length 6, format 0, one track, 96 ticks per quarter note. Track
		// length 12 counts the bytes after it: note on, a 96-tick delta, note off, end of track.
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
	}

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			// out is the ByteArrayOutputStream given to super, so the cast always holds.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	static Out out() {
		return new Out();
	}

	static void save(String name, Out o) throws IOException {
		save(name, o.bytes());
	}

	static void save(String name, byte[] data) throws IOException {
		// Overwrites any file of that name in dir.
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(data);
		f.close();
	}
}
