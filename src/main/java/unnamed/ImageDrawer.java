/*
 * Draws images and image regions onto a Graphics through a Camera viewport, converting world
 * coordinates with the viewport's toScreenX and toScreenY and skipping images whose box misses the
 * view. Both public fields must be set before any draw call. drawIfVisible and drawMapped do the
 * mapping, then hand off to drawImage and drawTransformed, which use only graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//============================================================================
// 图像绘制器：基于视口进行坐标换算、可见性检查和带变换的区域绘制
//============================================================================
public final class ImageDrawer {
    public Camera viewport;
    public Graphics graphics;

    /**
     * Always anchors at LEFT|TOP, but for most transforms it first shifts the target so that
     * (screenX, screenY) becomes a corner other than the top-left. For example, TRANS_ROT180 of a
     * 16x8 region at (100, 50) is drawn with its top-left at (84, 42). The 90- and 270-degree
     * cases shift across by height and down by width, because those transforms swap the drawn
     * size. A transform value not listed draws nothing.
     */
    public final void drawTransformed(Image img, int x, int y, int width, int height, int transform, int screenX, int screenY) {
        switch (transform) {
            case Sprite.TRANS_NONE:
                graphics.drawRegion(img, x, y, width, height, transform, screenX, screenY, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_MIRROR_ROT180:
                graphics.drawRegion(img, x, y, width, height, transform, screenX, screenY - height, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_MIRROR:
                graphics.drawRegion(img, x, y, width, height, transform, screenX - width, screenY, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_ROT180:
                graphics.drawRegion(img, x, y, width, height, transform, screenX - width, screenY - height, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_MIRROR_ROT270:
                graphics.drawRegion(img, x, y, width, height, transform, screenX, screenY, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_ROT90:
                graphics.drawRegion(img, x, y, width, height, transform, screenX - height, screenY, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_ROT270:
                graphics.drawRegion(img, x, y, width, height, transform, screenX, screenY - width, Graphics.LEFT | Graphics.TOP);
                break;

            case Sprite.TRANS_MIRROR_ROT90:
                graphics.drawRegion(img, x, y, width, height, transform, screenX - height, screenY - width, Graphics.LEFT | Graphics.TOP);
                break;

        }
    }

    /**
     * Transforms 0 to 3 (none, the mirrors and the 180-degree turn) keep the image's width and
     * height for the visibility box, and other transforms swap them. The exception is TRANS_ROT90
     * with a RIGHT|VCENTER anchor: for a 20x10 image at (100, 50) its box runs x 80 to 100 and y
     * 45 to 55. In every other case the box starts at (worldX, worldY) whatever the anchor, and
     * only touching the view edge counts as not visible.
     */
    public final void drawIfVisible(Image image, int worldX, int worldY, int transform, int anchor) {
        boolean isVisible = false;

        // 按变换方式检查图像是否与视口相交（变换 0~3 不交换宽高）
        if (transform < 4) {
            if (GameUtils.rectsIntersect(worldX, worldY, worldX + image.getWidth(), worldY + image.getHeight(), viewport.cameraX, viewport.cameraY, viewport.cameraX + viewport.viewWidth, viewport.cameraY + viewport.viewHeight)) {
                isVisible = true;
            }
        } else if (transform == Sprite.TRANS_ROT90 && anchor == (Graphics.RIGHT | Graphics.VCENTER)) {
            // 右侧垂直居中锚点
            if (GameUtils.rectsIntersect(worldX - image.getWidth(), worldY - (image.getHeight() >> 1), worldX, worldY + (image.getHeight() >> 1), viewport.cameraX, viewport.cameraY, viewport.cameraX + viewport.viewWidth, viewport.cameraY + viewport.viewHeight)) {
                isVisible = true;
            }
        } else {
            // 其他情况：宽高互换
            if (GameUtils.rectsIntersect(worldX, worldY, worldX + image.getHeight(), worldY + image.getWidth(), viewport.cameraX, viewport.cameraY, viewport.cameraX + viewport.viewWidth, viewport.cameraY + viewport.viewHeight)) {
                isVisible = true;
            }
        }

        if (isVisible) {
            drawImage(image,
                    viewport.toScreenX(worldX),
                    viewport.toScreenY(worldY),
                    transform,
                    anchor);
        }
    }

    /**
     * The last two arguments are world positions, mapped through the viewport before
     * drawTransformed places the region.
     */
    public final void drawMapped(Image img, int x, int y, int width, int height, int transform, int screenX, int screenY) {
        drawTransformed(img, x, y, width, height, transform, viewport.toScreenX(screenX), viewport.toScreenY(screenY));
    }

    public final void drawImage(Image img, int x, int y, int transform, int anchor) {
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
