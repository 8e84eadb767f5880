/*
 * Draws a ScrollList as a game menu in several modes. setMode is routed through applyState, which
 * stores the mode in the superclass and, for modes 2 to 4, binds a viewport sprite and rebuilds
 * the list. Painting branches on getMode. Mode 1 draws rows with a pointer arrow, an optional
 * frame sprite per row and an animated cursor on the highlighted row. Other modes draw wrapped
 * text rows, and in mode 4 they also draw a striped area. measureHeight and drawItem branch the
 * same way, so measured row heights match what is drawn.
 */
package unnamed;

import cs.game.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class ListMenu extends ScrollList {

    public static final short[] itemIds = {(short) 1, (short) 13, (short) 16, (short) 1000, (short) 1100, (short) 1500, (short) 1514, (short) 1526, (short) 2000, (short) 2027, (short) 2500, (short) 3000, (short) 3014, (short) 10000, (short) 10002, (short) 10003, (short) 10004, (short) 10005, (short) 10006, (short) 10007, (short) 10008, (short) 10010, (short) 10011, (short) 10012, (short) 10014, (short) 10015, (short) 10017, (short) 11000, (short) 11001, (short) 11002, (short) 11003, (short) 11004, (short) 11005, (short) 11006, (short) 11007};

    public BitmapFont font;
    public boolean focused;
    public boolean expanded;

    /**
     * The row position is mapped through indexOfValue before the text is fetched, so the height is
     * measured on the same entry that drawTextItem draws.
     */
    public int getTextHeight(int index, int width) {
        return this.font.getWrappedHeight(this.getText(this.indexOfValue(index)), width);
    }

    /**
     * With a null Graphics only the wrapped height is computed, which lets layout measure rows
     * without drawing them.
     */
    public int drawTextItem(Graphics g, int index, int anchor, int y, int width, boolean highlight) {
        String label = this.getText(this.indexOfValue(index));
        int height = this.font.getWrappedHeight(label, width);
        if (g != null) {
            // Rounds the clip height to whole line steps so a partly visible last line is not
            // drawn; with clip height 27, spacing 2 and step 10, (27 + 2) / 10 = 2 lines give a
            // 20-pixel clip.
            g.setClip(g.getClipX(), g.getClipY(), g.getClipWidth(), ((g.getClipHeight() + this.font.getSpacing()) / this.font.getLineStep()) * this.font.getLineStep());

            int alignmentFlags = 1;
            if (this.getMode() == 4) {
                alignmentFlags = 3;
            }
            this.font.draw(g, label, anchor, y, width, (short) alignmentFlags, height);
            // Widens the clip horizontally from x 0 so the arrow, which sits left of the anchor,
            // is not cut off.
            g.setClip(0, g.getClipY(), 1000, g.getClipHeight());

            if (this.inset > 0) {
                ImageFrame arrowFrame = GameMidlet.instance.atlasSpriteData.getCell((short) 76);
                arrowFrame.draw(g, anchor - 2 - arrowFrame.getWidth(), y + 0 + (this.font.getLineHeight() - arrowFrame.getHeight()) / 2);
            }
        }
        return height;
    }

    /**
     * Paints the list first, then in mode 4 fills the bounds of viewport part 40 with black and
     * lays vertical bands across it. Each band is as wide as the area is tall and is followed by a
     * black gap of one tenth of the height, at least 2; a height of 40 gives 40-wide bands with
     * 4-pixel gaps. Band colors alternate, and the starting color flips every 200 units of
     * totalTime.
     */
    public void paintStripes(Graphics g) {
        super.paint(g);
        if (this.getMode() == 4) {
            Sprite viewport = this.getViewport();
            short[] bounds = new short[4];
            viewport.computeBounds(40, bounds);
            GameMidlet midlet = GameMidlet.instance;
            g.setColor(0);
            g.fillRect(bounds[0], bounds[1], bounds[2], bounds[3]);
            int stripeHeight = 2;
            int bandHeight = bounds[3] / 10;
            if (stripeHeight > bandHeight) {
                bandHeight = stripeHeight;
            }
            int stripeStep = bounds[3] + bandHeight;
            int rightEdge = bounds[0] + bounds[2];
            int bandIndex = midlet.totalTime / 200;
            for (int x = bounds[0]; x < bounds[0] + bounds[2]; x += stripeStep) {
                int color;
                if (bandIndex % 2 == 0) {
                    color = 10132122;
                } else {
                    color = 16777215;
                }
                // The last band is clamped to the right edge of the area.
                int right = x + stripeStep - bandHeight < rightEdge ? x + stripeStep - bandHeight : rightEdge;
                int width = right - x;
                g.setColor(color);
                g.fillRect(x, bounds[1], width, bounds[3]);
                bandIndex++;
            }
        }
    }

    /**
     * super.setMode runs first, so getMode already reports the new mode while the viewport is
     * bound; modes 2 and 3 share one sprite and part set.
     */
    public void applyState(byte mode) {
        super.setMode(mode);
        GameMidlet midlet = GameMidlet.instance;
        switch (mode) {
            case 2:
            case 3:
                Sprite listSprite = midlet.getObject(10);
                this.bindViewport(listSprite, (short) 31, (short) 33, (short) 33, (short) 34, (short) 35);
                this.rebuild();
                return;
            case 4:
                Sprite contextSprite = midlet.getObject(12);
                this.bindViewport(contextSprite, (short) -1, (short) 39, (short) 39, (short) -1, (short) -1);
                this.rebuild();
                return;
            default:
                return;
        }
    }

    /**
     * Returns a row height. Expanded mode-1 rows use the frame sprite's base
     * height.
     */
    public int measureHeight(int index, int width) {
        if (this.getMode() != 1) {
            return this.getTextHeight(index, width);
        }
        if (this.expanded) {
            return GameMidlet.instance.getObject(3).baseHeight;
        }
        return this.font.getWrappedHeight(this.getText(this.indexOfValue(index)), width);
    }

    /**
     * focused decides whether drawItem adds the animated cursor to the highlighted row.
     */
    public void paintFocused(Graphics g, boolean focused) {
        this.focused = focused;
        super.paint(g);
    }

    @Override
    public void paint(Graphics g) {
        if (this.getMode() != 1) {
            this.paintStripes(g);
            return;
        }
        // Mode 1 always paints with focus on.
        this.paintFocused(g, true);
    }

    @Override
    public int drawItem(Graphics g, int index, int anchor, int y, int width, boolean highlight) {
        if (this.getMode() != 1) {
            return this.drawTextItem(g, index, anchor, y, width, highlight);
        }
        short[] bounds = new short[4];
        GameMidlet midlet = GameMidlet.instance;
        ImageFrame arrowFrame = midlet.atlasSpriteData.getCell((short) 76);
        Sprite frameSprite = midlet.getObject(3);
        int height = this.measureHeight(index, width);
        if (this.expanded) {
            // An expanded row that would reach past the clip bottom is not drawn, but its height
            // is still returned so the rows after it keep their positions.
            int clipBottom = g.getClipY() + g.getClipHeight();
            if (y + height > clipBottom) {
                return height;
            }
        }
        String label = this.getText(this.indexOfValue(index));
        int labelX = anchor;
        int labelY = y;
        if (this.expanded) {
            // The frame sprite is stretched to the label width, reset to its base height and
            // painted; the bounds of part 8 give the label's offset inside the frame.
            frameSprite.fitSize(8, this.font.getTextWidth(label), -1);
            frameSprite.height = frameSprite.baseHeight;
            frameSprite.paintAt(g, anchor, y);
            frameSprite.computeBounds(8, bounds);
            labelX = anchor + bounds[0];
            labelY = y + bounds[1];
        }
        int fontYOffset = 0;
        // Text in my_menu_font is drawn one pixel higher.
        if (this.font == midlet.my_menu_font) {
            fontYOffset = -1;
        }
        this.font.draw(g, label, labelX, labelY + fontYOffset, width, (short) 1);
        if (highlight && this.focused) {
            int horizontalOffset = midlet.atlasSpriteData.getWidth((short) 59);
            int verticalOffset = -2;
            if (this.expanded) {
                verticalOffset = 0;
            }
            // The clip is opened wide so the cursor, drawn left of the anchor, stays visible; the
            // cursor frame cycles through atlas part 2 every 200 units of totalTime.
            g.setClip(0, 0, 1000, 1000);
            int arrowX = -horizontalOffset;
            if (!this.expanded) {
                arrowX -= 4 + arrowFrame.getWidth();
            }
            int animationIndex = midlet.totalTime / 200 % midlet.atlasSpriteData.getPartCount((short) 2);
            midlet.atlasSpriteData.paint(g, (short) 2, animationIndex, anchor + arrowX, y + verticalOffset);
        }
        g.setClip(0, g.getClipY(), 1000, g.getClipHeight());
        // Expanded rows show the arrow only when not highlighted, placed at part 7 of the frame;
        // collapsed rows always get the arrow left of the label, centered on its first line.
        if (this.expanded) {
            if (!highlight) {
                frameSprite.computeBounds(7, bounds);
                arrowFrame.draw(g, anchor + bounds[0], y + bounds[1]);
            }
        } else {
            arrowFrame.draw(g, anchor - 2 - arrowFrame.getWidth(), y + (this.font.getLineHeight() - arrowFrame.getHeight()) / 2);
        }
        return height;
    }

    @Override
    public void setMode(byte mode) {
        this.applyState(mode);
    }
}
