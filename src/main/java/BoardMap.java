import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * A grid of tiles: the map, its overlays, the minimap and the message box border.
 */
public class BoardMap extends TiledLayer {

    public BoardMap(int cols, int rows, Image image, int tileWidth, int tileHeight) {
        super(cols, rows, image, tileWidth, tileHeight);
    }

    // Cells are given row by row, one tile index each.
    public BoardMap(int cols, int rows, Image image, int tileWidth, int tileHeight, byte[] cells) {
        this(cols, rows, image, tileWidth, tileHeight);
        // Cell i is column i % cols, row i / cols; for example, with 10 columns, i = 23 is column
        // 3, row 2. The mask reads each byte as 0..255, so tile indices above 127 are not
        // negative.
        for (int i = cols * rows - 1; i >= 0; i--) {
            setCell(i % cols, i / cols, cells[i] & 0xFF);
        }
    }

    public void draw(Graphics g, int x, int y) {
        // The layer keeps this position after drawing.
        setPosition(x, y);
        paint(g);
    }
}
