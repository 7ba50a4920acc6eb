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
// Formats: /work/shared/analysis/resources-and-jobs.md part 1.
public class ResourceGen {

	static File dir;

	// ---- c: colour table; slots not listed stay 0xFFFFFF
	static final int COLOUR_COUNT = 38;
	static final int[][] COLOURS = {
		{1, 0x1C2C5C}, {2, 0xFFFFFF}, {3, 0xB0B0B0}, {4, 0xFFE000}, {9, 0xFFFFFF}, {13, 0x00FF00},
		{16, 0xFFFFFF}, {17, 0xFF3030}, {20, 0x40C040}, {21, 0x303030}, {25, 0x000000}, {32, 0xFFFFFF},
		{33, 0}, {34, 0}, {35, 0}, {36, 0}, {37, 0} };

	// ---- /gt and /i: frame table; ids not listed are empty (-1) slots.
	// Free for unit, effect, tile and animation frames: 0-59, 104-122, 124-199.
	static final int FRAME_COUNT = 200;
	static final int FLAT = 0, CELLS = 1, FRAMED = 2;
	// id, source id, columns, rows, anchor, x offset, y offset, group, family count, cell w, cell h, colour,
	// look (FLAT, CELLS: each cell a shade of its own with a 1-px border, FRAMED: 2-px border round the image)
	static final int[][] FRAMES = {
		{60, 60, 1, 1, 3, 0, 0, 5, 1, 16, 16, 0x808080, FLAT},	// debris reference size
		{71, 71, 4, 1, 3, 0, 0, 5, 1, 16, 16, 0x60A0FF, CELLS},	// beam charge glow
		{82, 82, 1, 1, 32, 0, 0, 5, 1, 16, 24, 0x203048, FLAT},	// HUD bar tile
		{83, 83, 11, 1, 40, 0, 0, 5, 1, 8, 12, 0xE0E0E0, CELLS},	// HUD digits 0-9, x
		{84, 84, 1, 1, 40, -8, 0, 5, 1, 12, 12, 0x40C0FF, FLAT},	// HUD life icon
		{88, 88, 1, 1, 33, 0, 0, 7, 1, 120, 12, 0x303030, FLAT},	// level-loading bar, empty
		{89, 89, 1, 1, 33, 0, 0, 7, 1, 120, 12, 0x40C040, FLAT},	// level-loading bar, full
		{90, 90, 9, 1, 33, 0, 0, 7, 1, 24, 24, 0x4060A0, CELLS},	// soft-key icons and arrows
		{91, 91, 2, 1, 2, 0, 0, 7, 1, 16, 16, 0x40C040, CELLS},	// checkbox on/off
		{92, 92, 1, 1, 1, 0, 0, 7, 1, 16, 16, 0xFFE000, FLAT},	// continue icon
		{96, 96, 1, 1, 0, 0, 0, 7, 1, 320, 60, 0x101830, FLAT},	// menu header
		{98, 98, 1, 1, 0, 0, 0, 7, 1, 8, 8, 0x101830, FLAT},		// menu side border
		{101, 101, 1, 1, 0, 0, 0, 7, 1, 320, 28, 0x101830, FLAT},	// menu bottom bar
		{103, 103, 3, 3, 0, 0, 0, 7, 1, 8, 8, 0x2848A0, FRAMED},	// nine-slice border
		{123, 123, 1, 1, 0, 0, 0, 7, 1, 32, 32, 0x0C1424, FRAMED},	// menu and splash backdrop tile
	};

	// ---- /EN.MAIN.lng; ids not listed are "#<id>".
	// Objective texts for the level data: 134-140 = objective types 0-6, 141-147 = the same with a
	// lives reward, 157-163 = the same with a continues reward. Free: 148, 149, 164-169.
	static final int STRING_COUNT = 171;
	static final String[] OBJECTIVES = {
		"Destroy {count}/{of} enemies", "Destroy {count}/{of} {color} ships",
		"Destroy {of} enemies in {time}s ({remaining}s left)", "Do not lose a life",
		"Destroy {count}/{of} ships with shots of their colour", "Finish without power-ups",
		"Destroy {count}/{of} turrets" };
	static final Object[] STRINGS = {
		0, "Star Shooter", 1, "C3PO", 2, "DEATHSTAR", 3, "HANSOLO", 4, "OBIWAN", 5, "R2D2", 6, "SKYWALKER",
		7, "VADER", 8, "YODA", 10, "Campaign", 11, "Bonus mission", 12, "Continue?",
		13, "Use a continue and replay\nthis level?", 16, "GAME OVER", 17, "Congratulations!",
		19, "Best score", 21, "Play the tutorial first?", 22, "Trackball", 23, "Trackball click", 28, "0",
		30, "E", 32, "S", 33, "D", 34, "F", 36, "X", 40, "Menu key", 41, "Escape", 42, "GAME OVER",
		45, "Enable sound?", 46, "Game menu", 47, "Quit to the main menu?\nProgress in this level will be lost.",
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

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();

		Out o = out();
		o.writeInt(COLOUR_COUNT);
		int[] colours = new int[COLOUR_COUNT];
		java.util.Arrays.fill(colours, 0xFFFFFF);
		for (int[] c : COLOURS) colours[c[0]] = c[1];
		for (int c : colours) o.writeInt(c);
		save("c", o);

		writeFrames();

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
		for (int i = 0; i < s.length; i++) s[i] = "#" + i;
		for (int i = 0; i < STRINGS.length; i += 2) s[(Integer) STRINGS[i]] = (String) STRINGS[i + 1];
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

		for (int n : SOUNDS) save((n < 10 ? "0" : "") + n + ".snd", midi(48 + n));
	}

	// /gt records in id order, then /i entries for every own frame, ascending.
	static void writeFrames() throws IOException {
		int[][] byId = new int[FRAME_COUNT][];
		for (int[] f : FRAMES) byId[f[0]] = f;
		Out gt = out();
		Out img = out();
		gt.writeShort(FRAME_COUNT);
		for (int id = 0; id < FRAME_COUNT; id++) {
			int[] f = byId[id];
			if (f == null) {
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
			if (f[1] == id) {
				byte[] p = png(f[9] * f[2], f[10] * f[3], f[11], f[2], f[3], f[12]);
				img.writeShort(id);
				img.writeInt(p.length);
				img.write(p);
			}
		}
		save("gt", gt);
		save("i", img);
	}

	// Lng bundle: s16, s8, s16 n, s32, then n UTF strings.
	static void writeStrings(String name, String[] s) throws IOException {
		Out o = out();
		o.writeShort(0);
		o.writeByte(0);
		o.writeShort(s.length);
		o.writeInt(0);
		for (String t : s) o.writeUTF(t);
		save(name, o);
	}

	// PNG of cols x rows cells in the given look.
	static byte[] png(int w, int h, int rgb, int cols, int rows, int look) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		Color base = new Color(rgb);
		g.setColor(look == CELLS ? base.darker().darker() : look == FRAMED ? base.brighter().brighter() : base);
		g.fillRect(0, 0, w, h);
		if (look == FRAMED) {
			g.setColor(base);
			g.fillRect(2, 2, w - 4, h - 4);
		}
		for (int i = 0; look == CELLS && i < cols * rows; i++) {
			Color c = base;
			for (int k = i % 4; k > 0; k--) c = c.brighter();
			g.setColor(c);
			g.fillRect(i % cols * (w / cols) + 1, i / cols * (h / rows) + 1, w / cols - 2, h / rows - 2);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	// Standard MIDI file, format 0, one track: one note on and off, end of track.
	static byte[] midi(int note) {
		return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
			'M', 'T', 'r', 'k', 0, 0, 0, 12,
			0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
	}

	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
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
		FileOutputStream f = new FileOutputStream(new File(dir, name));
		f.write(data);
		f.close();
	}
}
