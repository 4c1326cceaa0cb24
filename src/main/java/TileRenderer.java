/*
 * Redraws the game's cached background tiles on its own thread, about every 70 ms. Each pass first
 * recomputes every tile's world rectangle from canvas.tileOrigin under canvas.tileLock. If a
 * redraw is pending, it then draws the first dirty tile into a spare off-screen image and swaps
 * that image into the canvas's tile arrays, so a tile is replaced whole rather than drawn in
 * place. The old tile image becomes the next spare, and redrawPending is cleared only once a pass
 * finds no dirty tile.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer implements Runnable {

    Game canvas;
    boolean stopped = false;

    private Image bufferImage;
    private Image tempImage;

    private Graphics bufferGraphics;
    private Graphics tempGraphics;
    int offsetX = 0;
    int offsetY = 0;
    long lastTime;

    long startTime = 0;
    long elapsed = 0;

    int[][][] tileBounds;

    public TileRenderer(Game c) {
        canvas = c;
        // Rows come from tileGrid[1] and columns from tileGrid[0]; each entry holds left, top,
        // right, bottom.
        tileBounds = new int[canvas.tileGrid[1]][canvas.tileGrid[0]][4];
        bufferImage = Image.createImage(Game.tileWidth, Game.tileHeight);
        bufferGraphics = bufferImage.getGraphics();
    }

    public void run() {
        while (!stopped) {
            try {
                updateTiles();
                Thread.sleep(70);
            } catch (Exception e) {
            }
        }
    }

    // renders at most one dirty tile into the spare buffer and swaps it in
    public void updateTiles() {
        if (canvas.tileGraphics == null) {
            return;
        }
        synchronized (canvas.tileLock) {
            for (int y = 0; y < canvas.tileGraphics.length; y++) {
                for (int x = 0; x < canvas.tileGraphics[0].length; x++) {
                    // The grid starts one tile before the origin: with tileWidth 32 and
                    // tileOrigin[0] 3, offsetX is 64, and column 1 spans 96 to 128.
                    offsetX = ((canvas.tileOrigin[0]) - 1) * Game.tileWidth;
                    offsetY = ((canvas.tileOrigin[1]) - 1) * Game.tileHeight;

                    tileBounds[y][x][0] = offsetX + (x * Game.tileWidth);
                    tileBounds[y][x][1] = offsetY + (y * Game.tileHeight);
                    tileBounds[y][x][2] = offsetX + ((x + 1) * Game.tileWidth);
                    tileBounds[y][x][3] = offsetY + ((y + 1) * Game.tileHeight);
                }
            }
        }

        if (canvas.redrawPending) {
            lastTime = System.currentTimeMillis();
            for (int y = 0; y < canvas.tileGraphics.length; y++) {
                for (int x = 0; x < canvas.tileGraphics[0].length; x++) {
                    if (canvas.tileDirty[y][x]) {
                        try {
                            canvas.drawTileRegion(bufferGraphics, tileBounds[y][x]);
                        } catch (Exception e) {
                            // A tile that failed to draw is not swapped in and stays dirty.
                            continue;
                        }

                        tempGraphics = canvas.tileGraphics[y][x];
                        tempImage = canvas.tileImages[y][x];
                        canvas.tileGraphics[y][x] = bufferGraphics;
                        canvas.tileImages[y][x] = bufferImage;

                        bufferImage = tempImage;
                        bufferGraphics = tempGraphics;

                        canvas.tileDirty[y][x] = false;
                        canvas.tileReady[y][x] = true;
                        // Only one tile is swapped per call, so n dirty tiles take at least n
                        // passes, about 70 ms apart.
                        return;
                    }
                }
            }
            canvas.redrawPending = false;
        }
    }


}
