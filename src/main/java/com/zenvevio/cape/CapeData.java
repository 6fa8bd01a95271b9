/*
 * Stores an editable 128×64 ARGB cape image as a column-major pixel array, starting from a
 * generated gradient. Edits arrive either in data coordinates or through a 64×128 portrait view
 * that doubles x and halves y, and flood fill works in both. Out-of-range reads return 0 and
 * out-of-range writes are ignored, so callers need no bounds checks. toVanillaCapeTexture
 * stretches any source image into the front and back faces of a square texture laid out on a
 * 128×64 unit grid. It then fills the strips around those faces by repeating their border pixels.
 */
package com.zenvevio.cape;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

public final class CapeData {
	public static final int WIDTH = 128;
	public static final int HEIGHT = 64;
	public static final int PORTRAIT_WIDTH = 64;
	public static final int PORTRAIT_HEIGHT = 128;
	/**
	 * The preview is twelve times the portrait size: 768×1536.
	 */
	public static final int ART_PREVIEW_WIDTH = PORTRAIT_WIDTH * 12;
	public static final int ART_PREVIEW_HEIGHT = PORTRAIT_HEIGHT * 12;

	public static final int MAX_ART_WIDTH = 2160;
	public static final int MAX_ART_HEIGHT = 4320;

	public static final int VANILLA_BASE_TEXTURE_SIZE = 64;
	public static final int VANILLA_CAPE_TEXTURE_SIZE = 1024;
	public static final int SAFE_LEGACY_CAPE_TEXTURE_SIZE = 512;
	public static final int RENDER_TEXTURE_SIZE = 1024;
	public static final int SYNC_TEXTURE_SIZE = 1024;

	/**
	 * Face layout is in 128×64 grid units. scaleX and scaleY turn these into texture pixels, so at
	 * size 1024 one unit is 8 pixels wide and 16 pixels tall.
	 */
	private static final int VANILLA_FACE_Y = 2;
	private static final int VANILLA_FRONT_FACE_X = 2;
	private static final int VANILLA_BACK_FACE_X = 24;
	private static final int VANILLA_FACE_WIDTH = 20;
	private static final int VANILLA_FACE_HEIGHT = 32;

	/**
	 * Indexed [x][y], so each inner array is one column of HEIGHT entries, which lets clear use
	 * Arrays.fill per column.
	 */
	private final int[][] pixels = new int[WIDTH][HEIGHT];

	public CapeData() {
		clear(0x00000000);
		drawDefaultCape();
	}

	public int getPixel(int x, int y) {
		return !contains(x, y) ? 0 : pixels[x][y];
	}

	public void setPixel(int x, int y, int color) {
		if (contains(x, y)) {
			pixels[x][y] = color;
		}
	}

	/**
	 * Reads the data pixel under a portrait cell. For example, portrait (3,5) maps to data (6,2),
	 * and portrait rows 4 and 5 both read data row 2.
	 */
	public int getPortraitPixel(int x, int y) {
		return !containsPortrait(x, y) ? 0 : getPixel(toDataX(x), toDataY(y));
	}

	public void setPortraitPixel(int x, int y, int color) {
		if (containsPortrait(x, y)) {
			int startX = toDataX(x);
			// startX is always even and at most 126, so endX stays within bounds and the clamp
			// only matters if the sizes change.
			int endX = Math.min(WIDTH - 1, startX + 1);
			int dataY = toDataY(y);
			// A portrait pixel covers its own data row and both data columns it maps to.
			for (int dataX = startX; dataX <= endX; dataX++) {
				setPixel(dataX, dataY, color);
			}
		}
	}

	public void clear(int color) {
		for (int x = 0; x < WIDTH; x++) {
			Arrays.fill(pixels[x], color);
		}
	}

	/**
	 * Copies only the top-left 128×64 region. Larger images are cropped, and an image smaller than
	 * that may make getRGB throw.
	 */
	public void loadFrom(BufferedImage image) {
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				setPixel(x, y, image.getRGB(x, y));
			}
		}
	}

	/**
	 * Fills the 4-connected region of targetColor using a breadth-first queue. No visited set is
	 * needed: the early return ensures targetColor differs from color, so a filled pixel no longer
	 * matches and is never filled twice.
	 */
	public void floodFill(int startX, int startY, int color) {
		if (!contains(startX, startY)) {
			return;
		}

		int targetColor = getPixel(startX, startY);
		if (targetColor == color) {
			return;
		}

		Queue<Integer> queue = new ArrayDeque<>();
		queue.add(pack(startX, startY));

		while (!queue.isEmpty()) {
			int point = queue.remove();
			int x = point >>> 16;
			int y = point & 0xFFFF;

			// Off-grid neighbours arrive as large unpacked values. For example, an x or y of -1
			// unpacks to 65535, which contains rejects.
			if (!contains(x, y) || getPixel(x, y) != targetColor) {
				continue;
			}

			setPixel(x, y, color);
			queue.add(pack(x + 1, y));
			queue.add(pack(x - 1, y));
			queue.add(pack(x, y + 1));
			queue.add(pack(x, y - 1));
		}
	}

	public void floodFillPortrait(int startX, int startY, int color) {
		if (!containsPortrait(startX, startY)) {
			return;
		}

		int targetColor = getPortraitPixel(startX, startY);
		if (targetColor == color) {
			return;
		}

		// Marks portrait cells once they are handled, in addition to the colour check.
		boolean[][] visited = new boolean[PORTRAIT_WIDTH][PORTRAIT_HEIGHT];
		Queue<Integer> queue = new ArrayDeque<>();
		queue.add(pack(startX, startY));

		while (!queue.isEmpty()) {
			int point = queue.remove();
			int x = point >>> 16;
			int y = point & 0xFFFF;

			if (!containsPortrait(x, y) || visited[x][y] || getPortraitPixel(x, y) != targetColor) {
				continue;
			}

			visited[x][y] = true;
			setPortraitPixel(x, y, color);
			queue.add(pack(x + 1, y));
			queue.add(pack(x - 1, y));
			queue.add(pack(x, y + 1));
			queue.add(pack(x, y - 1));
		}
	}

	/**
	 * Produces a new ARGB image the size of the data grid, filled through getPixel.
	 */
	public BufferedImage toBufferedImage() {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				image.setRGB(x, y, getPixel(x, y));
			}
		}
		return image;
	}

	public BufferedImage toVanillaCapeTexture() {
		return toVanillaCapeTexture(toBufferedImage());
	}

	public static BufferedImage toVanillaCapeTexture(BufferedImage source) {
		return toVanillaCapeTexture(source, VANILLA_CAPE_TEXTURE_SIZE);
	}

	public static BufferedImage toVanillaCapeTexture(BufferedImage source, int textureSize) {
		return toVanillaCapeTexture(source, textureSize, true);
	}

	/**
	 * A textureSize below 64 is raised to 64, so the smallest output is 64×64.
	 */
	public static BufferedImage toVanillaCapeTexture(BufferedImage source, int textureSize, boolean nearestNeighbor) {
		int safeTextureSize = Math.max(VANILLA_BASE_TEXTURE_SIZE, textureSize);
		BufferedImage texture = new BufferedImage(safeTextureSize, safeTextureSize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = texture.createGraphics();
		try {
			// Nearest-neighbour keeps each source pixel a hard-edged block when enlarged.
			// Otherwise bicubic interpolation and the quality hints are used.
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, nearestNeighbor
				? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
				: RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, nearestNeighbor
				? RenderingHints.VALUE_RENDER_SPEED
				: RenderingHints.VALUE_RENDER_QUALITY);
			graphics.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, nearestNeighbor
				? RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED
				: RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			// The whole source image is stretched into each face rectangle. At size 1024, the
			// front face lands at (16,32) with size 160×512, and the back face lands at (192,32).
			drawCapeFace(graphics, source, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, safeTextureSize);
			drawCapeFace(graphics, source, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, safeTextureSize);
		} finally {
			graphics.dispose();
		}

		// Runs after the faces are drawn because it copies their pixels.
		fillSideStrips(texture, safeTextureSize);
		return texture;
	}

	/**
	 * Fills an opaque gradient: red is 28+2x clamped to 255, green is 82+y, and blue is 130+x/2.
	 * At (10,5) that gives 48, 87, 135. Green peaks at 145, so it needs no clamp.
	 */
	private void drawDefaultCape() {
		for (int x = 0; x < WIDTH; x++) {
			for (int y = 0; y < HEIGHT; y++) {
				int alpha = 0xFF000000;
				int red = 28 + x * 2;
				int green = 82 + y;
				int blue = 130 + x / 2;
				setPixel(x, y, alpha | (Math.min(255, red) << 16) | (green << 8) | Math.min(255, blue));
			}
		}
	}

	private static boolean contains(int x, int y) {
		return x >= 0 && x < WIDTH && y >= 0 && y < HEIGHT;
	}

	private static boolean containsPortrait(int x, int y) {
		return x >= 0 && x < PORTRAIT_WIDTH && y >= 0 && y < PORTRAIT_HEIGHT;
	}

	/**
	 * Portrait x scales by 128/64, so x 63 gives 126. Y scales by 64/128 with integer division, so
	 * y 5 gives 2.
	 */
	private static int toDataX(int portraitX) {
		return Math.min(WIDTH - 1, Math.max(0, portraitX) * WIDTH / PORTRAIT_WIDTH);
	}

	private static int toDataY(int portraitY) {
		return Math.min(HEIGHT - 1, Math.max(0, portraitY) * HEIGHT / PORTRAIT_HEIGHT);
	}

	/**
	 * Puts x in the high 16 bits and y in the low 16 bits. The fill loops undo this with >>> 16
	 * and & 0xFFFF, which round-trips coordinates from 0 to 65535.
	 */
	private static int pack(int x, int y) {
		return (x << 16) | (y & 0xFFFF);
	}

	private static void drawCapeFace(Graphics2D graphics, BufferedImage source, int x, int y, int textureSize) {
		graphics.drawImage(source, scaleX(x, textureSize), scaleY(y, textureSize),
			scaleX(VANILLA_FACE_WIDTH, textureSize), scaleY(VANILLA_FACE_HEIGHT, textureSize), null);
	}

	/**
	 * Widens each face by two grid units on every side by repeating its border: the side columns
	 * go into the flanking strips, the top row into the two rows above, and the bottom row into
	 * the two rows below. The strip at units 22–23 is written first from the front face's right
	 * edge and then from the back face's left edge, so the back copy remains.
	 */
	private static void fillSideStrips(BufferedImage texture, int textureSize) {
		copyVerticalEdge(texture, VANILLA_FRONT_FACE_X, 0, 2, textureSize);
		copyVerticalEdge(texture, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH - 1, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH, 2, textureSize);
		copyVerticalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FRONT_FACE_X + VANILLA_FACE_WIDTH, 2, textureSize);
		copyVerticalEdge(texture, VANILLA_BACK_FACE_X + VANILLA_FACE_WIDTH - 1, VANILLA_BACK_FACE_X + VANILLA_FACE_WIDTH, 2, textureSize);

		copyHorizontalEdge(texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y, VANILLA_FACE_Y - 2, 2, textureSize);
		copyHorizontalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y, VANILLA_FACE_Y - 2, 2, textureSize);
		copyHorizontalEdge(texture, VANILLA_FRONT_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT, 2, textureSize);
		copyHorizontalEdge(texture, VANILLA_BACK_FACE_X, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT - 1, VANILLA_FACE_Y + VANILLA_FACE_HEIGHT, 2, textureSize);
	}

	/**
	 * Repeats the first pixel column of grid unit sourceX across width units, starting at targetX,
	 * over the face height only. At size 1024 that is 16 columns by 512 rows. Target columns
	 * outside the texture are skipped.
	 */
	private static void copyVerticalEdge(BufferedImage texture, int sourceX, int targetX, int width, int textureSize) {
		int sourcePixelX = scaleX(sourceX, textureSize);
		int targetPixelX = scaleX(targetX, textureSize);
		int pixelWidth = scaleX(width, textureSize);
		int faceY = scaleY(VANILLA_FACE_Y, textureSize);
		int faceHeight = scaleY(VANILLA_FACE_HEIGHT, textureSize);
		for (int offsetX = 0; offsetX < pixelWidth; offsetX++) {
			int x = targetPixelX + offsetX;
			if (x < 0 || x >= texture.getWidth()) {
				continue;
			}
			for (int y = 0; y < faceHeight; y++) {
				texture.setRGB(x, faceY + y, texture.getRGB(sourcePixelX, faceY + y));
			}
		}
	}

	/**
	 * Repeats the first pixel row of grid unit sourceY across height units, starting at targetY,
	 * over one face width from sourceX. At size 1024 the top strip is rows 0–31, copied from row
	 * 32.
	 */
	private static void copyHorizontalEdge(BufferedImage texture, int sourceX, int sourceY, int targetY, int height, int textureSize) {
		int sourcePixelX = scaleX(sourceX, textureSize);
		int sourcePixelY = scaleY(sourceY, textureSize);
		int targetPixelY = scaleY(targetY, textureSize);
		int pixelHeight = scaleY(height, textureSize);
		int faceWidth = scaleX(VANILLA_FACE_WIDTH, textureSize);
		for (int offsetY = 0; offsetY < pixelHeight; offsetY++) {
			int y = targetPixelY + offsetY;
			if (y < 0 || y >= texture.getHeight()) {
				continue;
			}
			for (int x = 0; x < faceWidth; x++) {
				texture.setRGB(sourcePixelX + x, y, texture.getRGB(sourcePixelX + x, sourcePixelY));
			}
		}
	}

	/**
	 * Converts grid units to pixels with rounding. For example, scaleX(20, 1024) is 160, and at
	 * size 64 it is 10. Widths divide by 128 and heights by 64, even though the texture is square.
	 */
	private static int scaleX(int value, int textureSize) {
		return Math.round(value * (textureSize / (float) WIDTH));
	}

	private static int scaleY(int value, int textureSize) {
		return Math.round(value * (textureSize / (float) HEIGHT));
	}
}
