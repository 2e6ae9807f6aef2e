/*
 * Maps world coordinates to screen coordinates, keeps a viewWidth by viewHeight view inside a
 * bounded area, and tests whether a drawn image part overlaps that view. focusOn places the
 * camera, clamps it through moveClamped against the bounds stored by setBounds, and resets the
 * screen offset, so setBounds and setViewSize should be called first. isVisible writes the part's
 * rectangle into the shared left, right, top and bottom fields before the overlap test, and
 * renderer is the drawer that callers use for parts that pass.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class Camera {
    public int screenOffsetX;
    public int screenOffsetY;
    public int cameraX;
    public int cameraY;
    public int viewWidth;
    public int viewHeight;
    private int minX;
    private int minY;
    public int boundWidth;
    public int boundHeight;
    public ImageDrawer renderer;
    private int left;
    private int right;
    private int top;
    private int bottom;

    /**
     * The result is measured from the view's left edge plus the screen offset; for example worldX
     * 100 with cameraX 40 and screenOffsetX 8 gives 68.
     */
    public final int toScreenX(int worldX) {
        return worldX - cameraX + screenOffsetX;
    }

    public final int toScreenY(int worldY) {
        return worldY - cameraY + screenOffsetY;
    }

    public final void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public final void focusOn(int x, int y) {
        cameraX = x;
        cameraY = y;
        // Zero deltas make moveClamped only pull the requested position back inside the bounds.
        moveClamped(0, 0, boundWidth, boundHeight);
        screenOffsetX = 0;
        screenOffsetY = 0;
    }

    public final void setScreenOffset(int x, int y) {
        screenOffsetX = x;
        screenOffsetY = y;
    }

    public final void setBounds(int minX, int minY, int width, int height) {
        this.minX = minX;
        this.minY = minY;
        boundWidth = width;
        boundHeight = height;
    }

    /**
     * Edges are kept rather than a size because the intersection test takes left, top, right and
     * bottom.
     */
    private void setRect(int x, int y, int w, int h) {
        left = x;
        right = x + w;
        top = y;
        bottom = y + h;
    }

    /**
     * transform is the image transform. Values 0-3 keep width and height and move the anchor.
     * Values 4-7 are rotated, so w and h swap. Any other value reuses the last rectangle.
     */
    public final boolean isVisible(int x, int y, int w, int h, int transform) {
        switch(transform) {
            case Sprite.TRANS_NONE:
                setRect(x, y, w, h);
                break;
            case Sprite.TRANS_MIRROR_ROT180:
                setRect(x, y - h, w, h);
                break;
            case Sprite.TRANS_MIRROR:
                setRect(x - w, y, w, h);
                break;
            // For example, TRANS_ROT180 at (50, 60) with w 10 and h 20 covers x 40 to 50 and y 40
            // to 60, since the anchor is the opposite corner.
            case Sprite.TRANS_ROT180:
                setRect(x - w, y - h, w, h);
                break;
            case Sprite.TRANS_MIRROR_ROT270:
                setRect(x, y, h, w);
                break;
            case Sprite.TRANS_ROT90:
                setRect(x - h, y, h, w);
                break;
            case Sprite.TRANS_ROT270:
                setRect(x, y - w, h, w);
                break;
            case Sprite.TRANS_MIRROR_ROT90:
                setRect(x - h, y - w, h, w);
                break;
            default:
                break;
        }
        
        return GameUtils.rectsIntersect(left, top, right, bottom, cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight);
    }

    /**
     * Each axis is handled alone: a move that reaches or passes the low edge snaps to minX or
     * minY, one whose far edge reaches the end of the bounds snaps so the view ends there, and
     * anything else moves by the delta. For example, with minX 0, width 320, viewWidth 240 and
     * cameraX 70, dx 20 gives 90 + 240 = 330, which reaches 320, so cameraX becomes 80. The
     * low-edge check runs first and wins when both apply.
     */
    public final void moveClamped(int dx, int dy, int width, int height) {
        if (cameraX + dx <= minX) {
            cameraX = minX;
        } else if (cameraX + dx + viewWidth >= minX + width) {
            cameraX = minX + width - viewWidth;
        } else {
            cameraX += dx;
        }

        if (cameraY + dy <= minY) {
            cameraY = minY;
        } else if (cameraY + dy + viewHeight >= minY + height) {
            cameraY = minY + height - viewHeight;
        } else {
            cameraY += dy;
        }
    }
}
