// MakePack: writes the placeholder resource pack src/main/resources/res0..resN. Run from repo root: java tools/MakePack.java
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Each generator stores named byte arrays in E, whose insertion order becomes the index order in
 * pack. TRACKS carries each level's outer edge, inner edge and start line from levels to the
 * thumbnails in images. G is the graphics of the image im made last, and every drawing helper
 * draws through it.
 */
public class MakePack {
  static final Map<String, byte[]> E = new LinkedHashMap<>();
  static final List<Shape[]> TRACKS = new ArrayList<>();
  static Graphics2D G;

  public static void main(String[] a) throws Exception {
    System.setProperty("java.awt.headless", "true");
    // levels must run before images, which reads TRACKS; this order also fixes the order of the
    // index entries.
    sprites(); fonts(); levels(); images(); sounds(); pack();
  }

  // ---- drawing helpers (colours are 0xRRGGBB opaque or 0xAARRGGBB)
  static BufferedImage im(int w, int h) {
    // A new G also means a fresh transform, so a rotation from the previous image does not carry
    // over. With text antialiasing off, text pixels take exactly the drawn colour.
    BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); G = b.createGraphics();
    G.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    return b;
  }
  /**
   * A zero top byte means opaque, so 0x202020 becomes 0xFF202020 while 0xE6FF6060 keeps alpha
   * 0xE6. Opaque black must be written 0xFF000000, as the text outlines do, since an outline of 0
   * means none.
   */
  static void col(int c) { G.setColor(new Color(c >>> 24 == 0 ? c | 0xFF000000 : c, true)); }
  static void R(int c, int x, int y, int w, int h) { col(c); G.fillRect(x, y, w, h); }
  static void O(int c, int x, int y, int w, int h) { col(c); G.fillOval(x, y, w, h); }
  static void P(int c, int... p) { col(c); Polygon q = new Polygon(); for (int i = 0; i < p.length; i += 2) q.addPoint(p[i], p[i + 1]); G.fillPolygon(q); }
  /**
   * Scales red, green and blue by f, clamps each at 255 and drops alpha: 0x808080 at 0.5 gives
   * 0x404040, and 0xC0C0C0 at 1.5 gives 0xFFFFFF.
   */
  static int sh(int c, double f) { int r = 0; for (int s = 0; s < 24; s += 8) r |= Math.min(255, (int) ((c >> s & 255) * f)) << s; return r; }
  static void text(String s, int size, int cx, int cy, int fill, int line) {
    G.setFont(new Font("DejaVu Sans", Font.BOLD, size)); FontMetrics m = G.getFontMetrics();
    int x = cx - m.stringWidth(s) / 2, y = cy + (m.getAscent() - m.getDescent()) / 2;
    // The outline is the string drawn at all nine offsets from -1 to 1 in x and y, with the fill
    // drawn on top.
    if (line != 0) { col(line); for (int i = 0; i < 9; i++) G.drawString(s, x + i % 3 - 1, y + i / 3 - 1); }
    col(fill); G.drawString(s, x, y);
  }
  static byte[] png(BufferedImage b) throws IOException { var o = new ByteArrayOutputStream(); ImageIO.write(b, "png", o); return o.toByteArray(); }
  static void put(String n, BufferedImage b) throws IOException { E.put(n, png(b)); }
  static int[][] each(int n) { int[][] s = new int[n][]; for (int i = 0; i < n; i++) s[i] = new int[]{i, 1000}; return s; }

  // ---- .lqa: frame i = cell i at (tx,ty); seqs rows are {frame,ms,frame,ms,...}
  static void lqa(String n, BufferedImage[] cs, int tx, int ty, int[][] seqs) throws IOException {
    // Cells take the first cell's size and fill rows at most 256 px wide, so a cell's x fits its
    // byte. 16 cells of 12 px make one 192-px row, and 27 cells of 16 px make a 256 x 32 sheet.
    int w = cs[0].getWidth(), h = cs[0].getHeight(), cols = Math.min(cs.length, 256 / w), k = cs.length;
    BufferedImage s = im(cols * w, (k + cols - 1) / cols * h);
    var o = new ByteArrayOutputStream(); var d = new DataOutputStream(o);
    // Layout: the cell count and x, y, w, h bytes per cell; the frame count and, per frame, a byte
    // 1, the cell index and two offset shorts; the sequence count and, per sequence, its pair
    // count and frame-byte/duration-short pairs; then the PNG.
    d.writeByte(k);
    for (int i = 0; i < k; i++) { G.drawImage(cs[i], i % cols * w, i / cols * h, null); d.write(new byte[]{(byte) (i % cols * w), (byte) (i / cols * h), (byte) w, (byte) h}); }
    d.writeByte(k);
    for (int i = 0; i < k; i++) { d.writeByte(1); d.writeByte(i); d.writeShort(tx); d.writeShort(ty); }
    d.writeByte(seqs.length);
    for (int[] q : seqs) { d.writeByte(q.length / 2); for (int i = 0; i < q.length; i += 2) { d.writeByte(q[i]); d.writeShort(q[i + 1]); } }
    d.write(png(s)); E.put(n, o.toByteArray());
  }

  // ---- 16x16 object shapes: 0 tree 1 pine 2 rock 3 snowman 4 cactus 5 bush 6 tyres 7 cone 8 barrel 9 sign
  static void shape(int k, int c) {
    int dk = sh(c, 0.6);
    switch (k) {
      case 0 -> { R(0x6B4423, 7, 10, 2, 6); O(dk, 2, 1, 12, 11); O(c, 3, 1, 10, 10); }
      case 1 -> { R(0x6B4423, 7, 12, 2, 4); P(c, 8, 0, 2, 13, 14, 13); R(dk, 8, 3, 1, 9); }
      case 2 -> { P(dk, 2, 14, 4, 6, 9, 3, 14, 8, 13, 14); P(c, 3, 13, 5, 7, 9, 4, 13, 8, 12, 13); }
      case 3 -> { O(0x8090A0, 3, 7, 10, 9); O(0x8090A0, 5, 1, 7, 7); O(c, 4, 8, 8, 7); O(c, 6, 2, 5, 5); R(0xE06010, 8, 4, 2, 1); }
      case 4 -> { R(c, 6, 2, 4, 14); R(c, 2, 5, 2, 6); R(c, 2, 9, 5, 2); R(c, 12, 3, 2, 6); R(c, 9, 7, 5, 2); R(dk, 7, 3, 1, 12); }
      case 5 -> { O(dk, 1, 6, 14, 10); O(c, 2, 6, 12, 8); O(c, 4, 3, 8, 8); }
      case 6 -> { for (int i = 0; i < 3; i++) { O(0x181818, 2, 11 - i * 4, 12, 5); R(c, 4, 13 - i * 4, 8, 1); } }
      case 7 -> { P(c, 8, 1, 3, 14, 13, 14); R(c, 2, 14, 12, 2); R(0xFFFFFF, 6, 7, 4, 2); }
      case 8 -> { R(c, 3, 2, 10, 14); for (int y = 2; y < 16; y += 4) R(dk, 3, y, 10, 1); }
      default -> { R(0x707070, 7, 8, 2, 8); R(0xFFFFFF, 1, 1, 14, 8); R(c, 2, 2, 12, 6); R(0xFFFFFF, 4, 4, 8, 2); }
    }
  }
  static BufferedImage[] shapes(int n, int[] kinds, int[] cols, boolean vary) {
    BufferedImage[] cs = new BufferedImage[n];
    // With vary, colours cycle through the first three of cols and brighten 5 % every three cells,
    // from 0.8 for cells 0-2 to 1.2 for cells 24-26. Otherwise kinds and colours cycle on their
    // own, so 4 kinds and 7 colours give 25 distinct pairings.
    for (int i = 0; i < n; i++) { cs[i] = im(16, 16); shape(kinds[i % kinds.length], vary ? sh(cols[i % 3], 0.8 + i / 3 * 0.05) : cols[i % cols.length]); }
    return cs;
  }

  // ---- sprites
  static void sprites() throws IOException {
    BufferedImage[] cs = new BufferedImage[16];
    for (int s = 0; s < 16; s++) {
      // Sixteen headings 22.5 degrees apart make the full turn, and the negative angle turns each
      // later frame counter-clockwise on screen. The -6,-6 frame offset puts the 12 x 12 car's
      // centre on the sprite position.
      cs[s] = im(12, 12); G.translate(6, 6); G.rotate(-Math.toRadians(s * 22.5));
      R(0x202020, -4, -4, 3, 8); R(0x202020, 2, -4, 3, 8); R(0xD01818, -5, -3, 10, 6); R(0x7090C0, 0, -2, 2, 4); R(0xFFFFFF, 4, -2, 1, 4);
    }
    lqa("coche.lqa", cs, -6, -6, each(16));
    lqa("obj_nieve.lqa", shapes(27, new int[]{3, 2, 1}, new int[]{0xF8F8FF, 0xA8D0F0, 0x2F6040}, true), 0, 0, each(27));
    lqa("obj_desierto.lqa", shapes(27, new int[]{4, 2, 5}, new int[]{0x3C8A3C, 0xB08050, 0x9A9A40}, true), 0, 0, each(27));
    lqa("obj_bosque.lqa", shapes(27, new int[]{0, 5, 1}, new int[]{0x2E8B2E, 0x4CA040, 0x1E5A30}, true), 0, 0, each(27));
    int[] pal = {0xE02020, 0x2060E0, 0xF0D020, 0x20A040, 0xF08020, 0xFFFFFF, 0xA040C0};
    lqa("obj_comunes.lqa", shapes(25, new int[]{6, 7, 8, 9}, pal, false), 0, 0, each(25));
    cs = new BufferedImage[5];
    for (int f = 0; f < 5; f++) {
      cs[f] = im(16, 40);
      for (int i = 0; i < 18; i++) {
        // 18 figures in 3 columns of 6 rows. Frames 1 and 2 raise arms and lift alternate figures
        // 1 px, in opposite sets because (i + f) flips parity. Frames 3 and 4 drop every figure 1
        // px at half brightness.
        int x = 1 + i % 3 * 5, y = 2 + i / 3 * 6 + (f > 2 ? 1 : f > 0 && (i + f) % 2 == 1 ? -1 : 0), c = pal[i * 5 % 7];
        R(f > 2 ? sh(c, 0.5) : c, x, y + 2, 3, 3); R(0xF0C090, x + 1, y, 2, 2);
        if (f == 1 || f == 2) { R(0xF0C090, x, y - 1, 1, 2); R(0xF0C090, x + 3, y - 1, 1, 2); }
      }
    }
    lqa("publico.lqa", cs, 0, -20, new int[][]{{0, 300, 1, 300, 0, 300, 2, 300}, {1, 200, 2, 200}, {3, 300, 4, 300}});
    cs = new BufferedImage[2];
    // Shift binds looser than subtraction and tighter than OR, so the alpha is 210 for the 4 x 4
    // disc and 110 for the 8 x 8 one.
    for (int f = 0; f < 2; f++) { cs[f] = im(8, 8); O(0xC8B898 | 210 - f * 100 << 24, 2 - f * 2, 2 - f * 2, 4 + f * 4, 4 + f * 4); }
    lqa("efectos.lqa", cs, -4, -4, new int[][]{{0, 100, 1, 100}});
    cs = new BufferedImage[4];
    for (int f = 0; f < 2; f++) {
      cs[f] = im(16, 16); R(0x808080, 2, 1, 2, 15); P(0xE02020, 4, 1, 14, 2 + f * 2, 14, 8 + f * 2, 4, 8);
      cs[2 + f] = im(16, 16); R(0x404040, 7, 8, 2, 8); O(f == 0 ? 0xFFE040 : 0x705010, 4, 2, 8, 8);
    }
    lqa("efectos2.lqa", cs, 0, 0, new int[][]{{0, 300, 1, 300}, {2, 300, 3, 300}});
    cs = new BufferedImage[12];
    int[] coin = {0xF0D020, 0xF0A020, 0x40D0F0, 0x60E060, 0xF060C0};
    // Cells come in pairs: i / 2 picks the colour, and odd cells are drawn at 70 % brightness.
    for (int i = 0; i < 10; i++) { cs[i] = im(16, 16); O(0x604000, 1, 1, 14, 14); O(sh(coin[i / 2], i % 2 == 0 ? 1 : 0.7), 2, 2, 12, 12); text("+5", 8, 8, 8, 0xFFFFFF, 0); }
    for (int f = 0; f < 2; f++) { cs[10 + f] = im(16, 16); P(f == 0 ? 0x30E0FF : 0x2080F0, 8, 0, 2, 7, 14, 7); R(f == 0 ? 0x30E0FF : 0x2080F0, 5, 7, 6, 9); }
    int[][] seq = new int[76][];
    // Sequences 0-74 alternate the coin pair chosen by i % 5, so sequence 7 uses cells 4 and 5.
    // Sequence 75 alternates cells 10 and 11. levels picks (L * 5 + coin number) % 75.
    for (int i = 0; i < 76; i++) seq[i] = i < 75 ? new int[]{i % 5 * 2, 150, i % 5 * 2 + 1, 150} : new int[]{10, 150, 11, 150};
    lqa("arrows.lqa", cs, -8, -8, seq);
    cs = new BufferedImage[12];
    for (int i = 0; i < 12; i++) {
      cs[i] = im(8, 8); int c = i < 6 ? 0xB0B0C0 : 0xFFE000;
      switch (i % 6) {
        case 0 -> O(c, 2, 2, 4, 4);
        case 1 -> { R(c, 4, 0, 1, 6); R(c, 4, 0, 3, 1); O(c, 1, 4, 4, 4); }
        case 2 -> { O(c, 0, 0, 8, 8); R(sh(c, 0.6), 4, 2, 1, 4); }
        case 3 -> { O(c, 1, 1, 6, 6); R(c, 3, 0, 2, 8); R(c, 0, 3, 8, 2); R(0x202020, 3, 3, 2, 2); }
        case 4 -> { R(c, 1, 0, 1, 8); R(c, 2, 0, 5, 4); }
        default -> { R(c, 1, 0, 6, 3); R(c, 2, 3, 4, 1); R(c, 3, 4, 2, 2); R(c, 2, 6, 4, 2); }
      }
    }
    lqa("iconos_menu.lqa", cs, -4, -4, each(12));
    cs = new BufferedImage[4];
    int[] sel = {0xE6FF6060, 0xC8C03030, 0xAF902020, 0xA0801818};
    // sel[i] & 0xFF000000 gives the 1-px top line the bar's own alpha, which falls from 0xE6 to
    // 0xA0.
    for (int i = 0; i < 4; i++) { cs[i] = im(128, 13); R(sel[i], 0, 0, 128, 13); R(sel[i] & 0xFF000000 | 0xFF8080, 0, 0, 128, 1); }
    lqa("selector_animado.lqa", cs, 0, -7, new int[][]{{0, 80, 1, 80, 2, 80}, {3, 1000}});
    cs = new BufferedImage[6];
    for (int i = 0; i < 6; i++) {
      cs[i] = im(40, 30); O(0x181818, 5, 0, 30, 30); O(new int[]{0xE02020, 0xF0D020, 0xF0F0F0}[i / 2], 11, 6, 18, 18); O(0x181818, 12, 7, 16, 16); O(0x909090, 14, 9, 12, 12);
      // Four dots sit 12 px from the centre and turn 45 degrees on odd cells, so each two-cell
      // sequence turns one rim colour.
      for (int k = 0; k < 4; k++) { double t = Math.toRadians(k * 90 + i % 2 * 45); R(0x606060, 19 + (int) (Math.cos(t) * 12), 14 + (int) (Math.sin(t) * 12), 2, 2); }
    }
    lqa("tires.lqa", cs, -20, 0, new int[][]{{0, 150, 1, 150}, {2, 150, 3, 150}, {4, 150, 5, 150}});
    cs = new BufferedImage[3];
    for (int i = 0; i < 3; i++) { cs[i] = im(10, 10); col(new int[]{0x909090, 0x30D030, 0xFFD700}[i]); G.setStroke(new BasicStroke(2)); G.drawPolyline(new int[]{1, 4, 9}, new int[]{5, 8, 1}, 3); }
    lqa("money.lqa", cs, -5, -5, new int[][]{{0, 200}, {1, 200, 2, 200}});
    cs = new BufferedImage[4];
    for (int i = 0; i < 4; i++) { cs[i] = im(40, 28); text(new String[]{"3", "2", "1", "GO"}[i], 24, 20, 14, 0xFFE000, 0xFF000000); }
    lqa("321go.lqa", cs, -20, -14, new int[][]{{0, 1000, 1, 1000, 2, 1000, 3, 1000}});
    cs = new BufferedImage[]{im(60, 20)}; col(0xC01818); G.fillRoundRect(0, 0, 60, 20, 8, 8); text("RACE", 14, 30, 10, 0xFFFFFF, 0);
    lqa("logo.lqa", cs, 0, 0, each(1));
  }

  // ---- .ssf fonts: each glyph cropped to its ink, advance = ink width + 1
  static void font(String n, int style, int size, int c, int lead) throws IOException {
    // Draws characters 32 to 126 into 40 x 40 images at (10, 20). For each glyph it finds the
    // leftmost and rightmost inked columns, and it keeps one top-to-bottom ink range shared by all
    // glyphs, which becomes the font height.
    BufferedImage[] gl = new BufferedImage[95]; int[] x0 = new int[95], w = new int[95]; int sum = 0, top = 40, bot = 0;
    for (int i = 0; i < 95; i++) {
      gl[i] = im(40, 40); G.setFont(new Font("DejaVu Sans", style, size)); col(c); G.drawString("" + (char) (32 + i), 10, 20);
      int a = 99, b = -1;
      for (int y = 0; y < 40; y++) for (int x = 0; x < 40; x++) if (gl[i].getRGB(x, y) != 0) { a = Math.min(a, x); b = Math.max(b, x); top = Math.min(top, y); bot = Math.max(bot, y); }
      // The advance is the ink width plus one, so ink in columns 11-15 gives 6. Space has no ink
      // and gets size / 3 + 1, which is 4 at size 10.
      x0[i] = a; w[i] = i == 0 ? size / 3 + 1 : b - a + 2; sum += w[i];
    }
    BufferedImage s = im(sum, bot - top + 1);
    var o = new ByteArrayOutputStream(); var d = new DataOutputStream(o);
    d.write(new byte[]{(byte) (bot - top + 1), (byte) lead, 32, 95});
    // Glyphs go at the running sum of advances, the same offsets BitmapFont computes. Only the ink
    // width is copied, leaving a blank column after each glyph; space stays empty.
    for (int i = 0, x = 0; i < 95; x += w[i++]) { d.writeByte(w[i]); if (i > 0) G.drawImage(gl[i].getSubimage(x0[i], top, w[i] - 1, bot - top + 1), x, 0, null); }
    d.write(png(s)); E.put(n, o.toByteArray());
  }
  static void fonts() throws IOException {
    font("fontMenu.ssf", Font.BOLD, 10, 0xFFFFFF, 2);
    font("fontSmall.ssf", Font.PLAIN, 8, 0xF0F0F0, 1);
    font("fontGame.ssf", Font.PLAIN, 8, 0xFFE000, 1);
  }

  // ---- levels: road centre line as alternating dx,dy moves (16 px units), clockwise on screen; road = centre +-32 px
  static final int[][] SH = {{30, 20, -30, -20}, {30, 12, -12, 12, -18, -24}, {12, 12, 12, -12, 12, 26, -36, -26},
    {36, 16, -8, 12, -20, -12, -8, -16}, {40, 18, -40, -18}, {20, 26, -32, -14, 12, -12}, {16, 8, 16, 20, -32, -28},
    {36, 26, -12, -12, -12, 12, -12, -26}, {30, 10, -12, 12, 12, 10, -30, -32}, {14, -8, 20, 20, -10, 10, -24, -22},
    {22, 12, 14, 24, -36, -36}, {38, 14, -11, 16, -16, -16, -11, -14}, {32, 34, -32, -12, 12, -12, -12, -10},
    {30, 30, -16, -14, -14, -16}, {20, 10, 16, 26, -20, -10, -16, -26}};
  /**
   * From the start line code: 0 means moving right, 90 up the screen and 270 down.
   */
  static final int[] ANG = {90, 90, 90, 90, 0, 0, 90, 0, 90, 90, 90, 0, 270, 270, 90};

  /**
   * Moves each corner d px outward, with the direction taken from the signs of the step from the
   * previous to the next corner. On a clockwise path, 32 gives the outer edge and -32 the inner.
   * Corner (0,0) with neighbours (0,320) and (480,0) moves to (-32,-32).
   */
  static int[][] off(int[][] p, int d) {
    int n = p.length; int[][] q = new int[n][];
    for (int i = 0; i < n; i++) {
      int[] a = p[(i + n - 1) % n], b = p[i], e = p[(i + 1) % n];
      q[i] = new int[]{b[0] + d * Integer.signum(e[1] - a[1]), b[1] - d * Integer.signum(e[0] - a[0])};
    }
    return q;
  }
  static Path2D path(int[][] p) { Path2D r = new Path2D.Double(); r.moveTo(p[0][0], p[0][1]); for (int[] q : p) r.lineTo(q[0], q[1]); r.closePath(); return r; }
  static void arr(DataOutputStream d, List<Integer> v) throws IOException { d.writeShort(v.size()); for (int x : v) d.writeShort(x); }

  static void levels() throws IOException {
    for (int L = 0; L < 15; L++) {
      int[] m = SH[L]; int n = m.length, x = 0, y = 0, mx = 0, my = 0, Mx = 0, My = 0, len = 0;
      int[][] p = new int[n][];
      // p[i] is the corner before move i. Even moves change x and odd moves change y, so segments
      // alternate horizontal and vertical. Row 0 gives corners (0,0), (480,0), (480,320), (0,320)
      // and a centre line of 1600 px.
      for (int i = 0; i < n; i++) {
        p[i] = new int[]{x, y}; mx = Math.min(mx, x); my = Math.min(my, y); Mx = Math.max(Mx, x); My = Math.max(My, y);
        if (i % 2 == 0) x += m[i] * 16; else y += m[i] * 16;
        len += Math.abs(m[i]) * 16;
      }
      // Row 0's 480 x 320 span gives 9 x 8 blocks, 1008 x 896 px. The next line shifts x by 256
      // and y by 288, which keeps the corners on the 16-px grid.
      int W = (Mx - mx + 623) / 112, H = (My - my + 623) / 112; // >= 224 px ground each side
      for (int[] q : p) { q[0] += (W * 112 - Mx + mx - 64) / 32 * 16 + 32 - mx; q[1] += (H * 112 - My + my - 64) / 32 * 16 + 32 - my; }
      int[][] out = off(p, 32), in = off(p, -32); Path2D po = path(out), pi = path(in);
      int tw = W * 7, th = H * 7; int[][] T = new int[th][tw];
      for (int r = 0; r < th; r++) for (int k = 0; k < tw; k++) T[r][k] = po.contains(k * 16 + 8, r * 16 + 8) && !pi.contains(k * 16 + 8, r * 16 + 8) ? 0 : 39;
      // Near each corner, a 4 x 4 tile area turns any road tile that touches ground into id 2. The
      // mockup sheets draw 0 as grey, 1 as a checker, 2 as red and white stripes and 39 as plain
      // ground.
      for (int[] v : p) for (int r = v[1] / 16 - 2; r < v[1] / 16 + 2; r++) for (int k = v[0] / 16 - 2; k < v[0] / 16 + 2; k++)
        for (int j = 0; j < 9; j++) if (T[r][k] != 39 && T[r + j / 3 - 1][k + j % 3 - 1] == 39) T[r][k] = 2;
      // start line across the middle of the longest straight in the start direction
      int dx = ANG[L] == 0 ? 1 : 0, dy = ANG[L] == 90 ? -1 : ANG[L] / 270, se = 0, best = 0;
      // dx, dy is the start heading's step: (1,0) for 0, (0,-1) for 90 and (0,1) for 270. Segments
      // are axis-parallel, so |Δx + Δy| is a segment's length, and se ends up on the longest
      // segment going that way.
      for (int i = 0; i < n; i++) {
        int[] a = p[i], b = p[(i + 1) % n]; int l = Math.abs(b[0] - a[0] + b[1] - a[1]);
        if (Integer.signum(b[0] - a[0]) == dx && Integer.signum(b[1] - a[1]) == dy && l > best) { best = l; se = i; }
      }
      int[] a = p[se], b = p[(se + 1) % n], sl;
      int cx = (a[0] + b[0]) / 32 * 16 + 8, cy = (a[1] + b[1]) / 32 * 16 + 8;
      // Row 0 shifted has corners (256,288), (736,288), (736,608), (256,608). Heading 90 picks the
      // upward segment from (256,608). The midpoint snaps to y 456, the line runs from x 224 to
      // 288, and tiles 14-17 of row 28 become 1.
      if (dx == 0) { sl = new int[]{a[0] + 32 * dy, cy, a[0] - 32 * dy, cy}; for (int k = -2; k < 2; k++) T[cy / 16][a[0] / 16 + k] = 1; }
      else { sl = new int[]{cx, a[1] - 32, cx, a[1] + 32}; for (int k = -2; k < 2; k++) T[a[1] / 16 + k][cx / 16] = 1; }
      TRACKS.add(new Shape[]{po, pi, new Line2D.Double(sl[0], sl[1], sl[2], sl[3])});
      // shared 7x7 blocks, one segment record per grid cell, y descending
      Map<String, Integer> bid = new HashMap<>(); List<int[]> blocks = new ArrayList<>(); List<Integer> segs = new ArrayList<>();
      // Identical blocks are stored once. putIfAbsent returns the earlier id, or null after
      // storing blocks.size(), which is then the new block's id. Records list block id, x and y,
      // bottom row first.
      for (int sy = H - 1; sy >= 0; sy--) for (int sx = 0; sx < W; sx++) {
        int[] bl = new int[50]; bl[0] = 7;
        for (int i = 0; i < 49; i++) bl[i + 1] = T[sy * 7 + i / 7][sx * 7 + i % 7];
        Integer id = bid.putIfAbsent(Arrays.toString(bl), blocks.size());
        if (id == null) { id = blocks.size(); blocks.add(bl); }
        segs.addAll(List.of(id, sx * 112, sy * 112));
      }
      // objects: ground tiles 16 px clear of the road but within 64 px of it, 16 px apart
      Random rn = new Random(1000 + L); List<int[]> objs = new ArrayList<>(), cand = new ArrayList<>();
      // A candidate tile has a non-ground tile in its 10 x 10 window (4 tiles before to 5 after)
      // and none in its 3 x 3 neighbourhood. The seed 1000 + L gives the same objects on every
      // run.
      for (int r = 1; r < th - 2; r++) for (int k = 1; k < tw - 2; k++) {
        boolean clear = true, near = false;
        for (int i = r - 4; i < r + 6; i++) for (int j = k - 4; j < k + 6; j++)
          if (i >= 0 && j >= 0 && i < th && j < tw && T[i][j] != 39) { near = true; clear &= Math.abs(i - r) > 1 || Math.abs(j - k) > 1; }
        if (clear && near) cand.add(new int[]{k * 16, r * 16});
      }
      Collections.shuffle(cand, rn);
      for (int[] q : cand) {
        // At most 24 objects for level 0, 33 for level 9 and 24 again for level 10. Candidates
        // within 32 px of a placed object in both x and y are skipped.
        if (objs.size() == 24 + L % 10) break;
        if (objs.stream().anyMatch(o -> Math.abs(o[1] - q[0]) < 32 && Math.abs(o[2] - q[1]) < 32)) continue;
        // The first two objects get ids 52 and 53. After that, 6 draws in 20 pick 27-51 and the
        // rest pick 0-26, ranges as large as the 25-cell common sheet and a 27-cell themed sheet.
        int z = rn.nextInt(20), id = objs.size() < 2 ? 52 + objs.size() : z < 6 ? 27 + rn.nextInt(25) : rn.nextInt(27);
        objs.add(new int[]{id, q[0], q[1]});
      }
      objs.sort((u, v) -> u[2] != v[2] ? v[2] - u[2] : u[1] - v[1]);
      List<Integer> ol = new ArrayList<>(), wl = new ArrayList<>(), cl = new ArrayList<>(), rl = new ArrayList<>(), lt = new ArrayList<>();
      for (int[] o : objs) ol.addAll(List.of(o[0], o[1], o[2]));
      for (int v : sl) wl.add(v);
      // wl holds the start line's four values, then every outer and inner edge as x1, y1, x2, y2,
      // wrapping to the first corner: 4 + 8n values.
      for (int[][] q : new int[][][]{out, in}) for (int i = 0; i < n; i++) wl.addAll(List.of(q[i][0], q[i][1], q[(i + 1) % n][0], q[(i + 1) % n][1]));
      // coins across the middle of the next straights (>= 128 px), rival corners from the one after the start
      for (int j = 1; j < n && cl.size() < 20; j++) {
        int[] u = p[(se + j) % n], v = p[(se + j + 1) % n];
        if (Math.abs(v[0] - u[0] + v[1] - u[1]) < 128) continue;
        // (ux, uy) is the segment's normal scaled to 32 px, so the two points sit on the road
        // edges beside the midpoint. The start segment is never visited, and the 20-value cap
        // allows four records. Level 3's second coin uses sequence 16.
        int ux = Integer.signum(v[1] - u[1]) * 32, uy = -Integer.signum(v[0] - u[0]) * 32, mx2 = (u[0] + v[0]) / 2, my2 = (u[1] + v[1]) / 2;
        cl.addAll(List.of((L * 5 + cl.size() / 5) % 75, mx2 + ux, my2 + uy, mx2 - ux, my2 - uy));
      }
      // All n corners, from the end of the start segment round to its beginning.
      for (int j = 1; j <= n; j++) rl.addAll(List.of(p[(se + j) % n][0], p[(se + j) % n][1]));
      // Fourteen values rising 3 % at a time from 103 % of len / 3.2: a 1600-px centre line gives
      // 515 up to 710.
      for (int k = 1; k <= 14; k++) lt.add((int) Math.round(len / 3.2 * (100 + 3 * k) / 100));
      var o = new ByteArrayOutputStream(); var d = new DataOutputStream(o);
      d.writeShort(blocks.size());
      for (int[] bl : blocks) { d.writeShort(50); for (int t : bl) d.writeShort(t); }
      arr(d, segs); arr(d, ol); arr(d, wl); arr(d, cl); arr(d, rl); arr(d, lt);
      E.put("mapa" + L + ".lev", o.toByteArray());
      System.out.printf("mapa%d: %dx%d px, %d blocks, centre %d px, heading %d, start %s, %d objects, %d coins%n", L, W * 112, H * 112, blocks.size(), len, ANG[L], Arrays.toString(sl), objs.size(), cl.size() / 5);
    }
  }

  // ---- PNG images
  static void bands(int w, int y0, int y1, int c0, int c1, int step) {
    // Blends each channel from c0 to c1, with t reaching 1 at the start of the last band:
    // bands(128, 0, 60, …, 6) ends with t = 54 / 54. The last band is cut at y1.
    for (int y = y0; y < y1; y += step) {
      double t = (y - y0) / (double) Math.max(1, y1 - y0 - step); int c = 0;
      for (int s = 0; s < 24; s += 8) c |= (int) ((c0 >> s & 255) + ((c1 >> s & 255) - (c0 >> s & 255)) * t) << s;
      R(c, 0, y, w, Math.min(step, y1 - y));
    }
  }
  static void images() throws IOException {
    BufferedImage b = im(100, 60); R(0x6080A0, 0, 0, 100, 60); R(0x202830, 2, 2, 96, 56); text("STUDIO", 14, 50, 30, 0xFFFFFF, 0); put("splash.png", b);
    b = im(128, 160); bands(128, 0, 60, 0x2050A0, 0x80B0E0, 6); P(0x406040, 0, 85, 0, 62, 30, 48, 55, 66, 80, 50, 105, 64, 128, 52, 128, 85);
    R(0x305030, 0, 85, 128, 41); bands(128, 126, 160, 0x505058, 0x303038, 4);
    for (int x = 4; x < 128; x += 24) R(0xFFFFFF, x, 141, 12, 2);
    text("RACER", 26, 64, 36, 0xFFE000, 0xFF000000); put("cover.png", b);
    int[] ground = {0xEEF2FA, 0xDCC08A, 0x2E5A2A, 0x4C9A3C};
    String[] tn = {"mockup.png", "mockup3.png", "mockup4.png", "mockup5.png"};
    for (int r = 0; r < 4; r++) {
      b = im(128, 80); Random rn = new Random(r);
      // Forty 16-px tiles, 8 per row, placed by id. The seed r fixes the noise, drawn once per
      // pixel. Ids 3-38 form three groups of 12 that brighten from 0.75 in 0.04 steps. The second
      // group darkens random pixels where v is 0, the third every fourth pixel on a 4-px grid.
      for (int id = 0; id < 40; id++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
        int v = rn.nextInt(8), k, q = (id - 3) / 12;
        if (id == 0) k = sh(0x707074, v == 0 ? 1.15 : v == 1 ? 0.88 : 1);
        else if (id == 1) k = (x / 4 + y / 4) % 2 == 0 ? 0xFFFFFF : 0;
        else if (id == 2) k = (x + y) / 4 % 2 == 0 ? 0xD02020 : 0xFFFFFF;
        else if (id == 39) k = sh(ground[r], v == 0 ? 0.94 : 1);
        else k = sh(ground[r], (0.75 + 0.04 * ((id - 3) % 12)) * (q == 1 && v == 0 || q == 2 && x % 4 == 0 && y % 4 == 0 ? 0.8 : 1));
        b.setRGB(id % 8 * 16 + x, id / 8 * 16 + y, k | 0xFF000000);
      }
      put(tn[r], b);
    }
    b = im(128, 160); bands(128, 0, 160, 0x141040, 0x402060, 8); put("menu_bg.png", b);
    b = im(128, 36); bands(128, 0, 32, 0x801020, 0x400818, 4);
    for (int x = 0; x < 128; x += 4) { R(x % 8 == 0 ? 0xFFFFFF : 0xFF000000, x, 32, 4, 2); R(x % 8 != 0 ? 0xFFFFFF : 0xFF000000, x, 34, 4, 2); }
    put("ranking_header.png", b);
    for (int i = 0; i < 2; i++) {
      b = im(40, 20); col(0xA0A8B8); G.fillRoundRect(0, 0, 40, 20, 6, 6); col(0x303848); G.fillRoundRect(1, 1, 38, 18, 6, 6);
      R(0xC0C0C0, 29, 6, 2, 10); O(0xE02020, 27, 3, 6, 6); text(i == 0 ? "A" : "M", 14, 14, 10, 0xFFE000, 0);
      put(i == 0 ? "trans_auto.png" : "trans_manual.png", b);
    }
    b = im(128, 160); R(0x101830, 0, 0, 128, 160);
    for (int y = 0; y < 160; y += 4) for (int x = y % 8 / 2; x < 128; x += 4) R(0x18223E, x, y, 1, 1);
    put("night.png", b);
    // Src makes the translucent inner fill replace the yellow instead of blending over it, so the
    // inside keeps alpha 0xDC.
    b = im(100, 30); col(0xFFE000); G.fillRoundRect(0, 0, 100, 30, 10, 10); col(0xDC601020); G.setComposite(AlphaComposite.Src); G.fillRoundRect(2, 2, 96, 26, 8, 8); put("popup.png", b);
    for (int L = 0; L < 15; L++) {
      b = im(64, 40); R(0x1E4A20, 0, 0, 64, 40);
      // The outer outline's bounds are scaled to fit 60 x 36, keeping the aspect and centred on
      // (32, 20). Filling the inner outline in the background colour leaves the road ring.
      Shape[] t = TRACKS.get(L); Rectangle2D r = t[0].getBounds2D(); double s = Math.min(60 / r.getWidth(), 36 / r.getHeight());
      AffineTransform at = new AffineTransform(); at.translate(32, 20); at.scale(s, s); at.translate(-r.getCenterX(), -r.getCenterY());
      col(0x9A9A9A); G.fill(at.createTransformedShape(t[0])); col(0x1E4A20); G.fill(at.createTransformedShape(t[1]));
      col(0xFFFFFF); G.setStroke(new BasicStroke(2)); G.draw(at.createTransformedShape(t[2]));
      put("circuito" + L + ".png", b);
    }
    b = im(14, 10); R(0xFFFFFF, 0, 0, 14, 10); R(0x202040, 1, 1, 12, 8); put("niveles.png", b);
    for (int i = 0; i < 2; i++) { b = im(8, 8); O(i == 0 ? 0xE02020 : 0x2060F0, 0, 0, 8, 8); R(0xFFFFFF, 2, 2, 2, 2); put("icono_ranking" + (i + 1) + ".png", b); }
    b = im(100, 44); P(0xC01818, 8, 12, 100, 12, 92, 36, 0, 36); text("RACER", 26, 50, 22, 0xFFE000, 0xFF000000); put("logo.png", b);
    b = im(7, 10);
    for (int r = 0; r < 4; r++) { R(0xFFFFFF, 3 - r, r, 2 * r + 1, 1); R(0xFFFFFF, 3 - r, 9 - r, 2 * r + 1, 1); }
    put("flechas.png", b);
  }

  // ---- sounds: format-0 MIDI tunes (eighth notes at 120 bpm) and silent AMR-NB
  static void sounds() throws IOException {
    int[][] tunes = {{60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 72, 69, 65, 62, 60}, {60, 64, 67, 72, 76, 79, 84, 84},
      {67, 66, 65, 64, 63, 62, 61, 60}, {72, 71, 69, 67, 65, 64, 62, 60, 62, 64, 65, 67}};
    String[] mn = {"main.mid", "win.mid", "lose.mid", "options.mid"};
    for (int t = 0; t < 4; t++) {
      var tr = new ByteArrayOutputStream();
      tr.writeBytes(new byte[]{0, -1, 0x51, 3, 0x07, -95, 0x20, 0, -64, (byte) (t * 8)});
      // Each note is eight bytes around key k. With the header's 96 ticks per quarter note, its
      // 48-tick delta lasts an eighth note.
      for (int k : tunes[t]) tr.writeBytes(new byte[]{0, -112, (byte) k, 100, 48, -128, (byte) k, 0});
      tr.writeBytes(new byte[]{0, -1, 0x2F, 0});
      var o = new ByteArrayOutputStream(); var d = new DataOutputStream(o);
      d.writeBytes("MThd"); d.writeInt(6); d.writeShort(0); d.writeShort(1); d.writeShort(96);
      d.writeBytes("MTrk"); d.writeInt(tr.size()); tr.writeTo(d); E.put(mn[t], o.toByteArray());
    }
    // All six sound entries share this one array, the six-byte header text plus 25 filler bytes;
    // pack writes a copy of it for each entry.
    byte[] amr = new byte[31]; Arrays.fill(amr, (byte) 0x7C); System.arraycopy("#!AMR\n".getBytes(), 0, amr, 0, 6);
    for (String s : new String[]{"start", "end", "crash1", "crash2", "slide_grave", "check"}) E.put(s + ".amr", amr);
  }

  // ---- pack: res0 index; every .lqa/.ssf alone in its own file, the rest packed into shared files < 32767 bytes
  static void pack() throws IOException {
    List<ByteArrayOutputStream> files = new ArrayList<>(); ByteArrayOutputStream cur = null;
    var idx = new ByteArrayOutputStream(); var d = new DataOutputStream(idx);
    // Per entry the index holds the name length and name, the file number, the length as a short
    // and the offset within that file as an int.
    d.writeShort(1); d.writeByte(E.size());
    for (var en : E.entrySet()) {
      String n = en.getKey(); byte[] v = en.getValue(); ByteArrayOutputStream f;
      if (v.length >= 32767) throw new IllegalStateException(n);
      // Each sheet and font starts its own file at offset 0. Other entries append to the shared
      // file until the next would reach 32767 bytes; a sheet's file added in between does not
      // close it.
      if (n.endsWith(".lqa") || n.endsWith(".ssf")) files.add(f = new ByteArrayOutputStream());
      else { if (cur == null || cur.size() + v.length >= 32767) files.add(cur = new ByteArrayOutputStream()); f = cur; }
      // The +1 makes room for the index, which becomes file 0 only when inserted below.
      d.writeByte(n.length()); d.writeBytes(n); d.writeByte(files.indexOf(f) + 1); d.writeShort(v.length); d.writeInt(f.size()); f.write(v);
    }
    String dir = "src/main/resources/";
    // Old res files are deleted so a run that makes fewer files leaves no extra ones behind.
    for (File f : new File(dir).listFiles()) if (f.getName().matches("res\\d+")) f.delete();
    files.add(0, idx);
    for (int i = 0; i < files.size(); i++) try (var o = new FileOutputStream(dir + "res" + i)) { files.get(i).writeTo(o); }
    System.out.println(E.size() + " entries in " + files.size() + " files");
  }
}
