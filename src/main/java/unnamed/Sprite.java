/*
 * Holds an animated figure whose frames are built from clipped parts of shared images, and draws
 * the current frame through a Camera. load supplies the image, part, frame, hit-box and body-box
 * tables, setPosition places it, and frameIndex picks the row of every table. draw culls each part
 * with the camera's isVisible and draws the rest through its renderer, while updateHitBox and
 * updateBodyBox turn the current frame's box into world coordinates. When mirrored is false,
 * horizontal offsets are negated around posX and transforms get a horizontal flip, so the same
 * data serves both facings.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite {
    public Image[] frames;
    public short[] parts;
    public short[][] frameData;
    public short[] hitBoxes;
    public short[] bodyBoxes;
    public byte spriteId;
    public int posX;
    public int offsetY;
    public int baseY;
    public int frameIndex;
    public int counter = 0;
    public boolean visible;
    public boolean mirrored;
    public boolean hasHitBox;
    public boolean hasHurtBox;
    public boolean hasBodyBox;
    /**
     * World-space edges of the current frame's hit box, valid while hasHitBox is true.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int hitDuration;
    public int bodyLeft;
    public int bodyTop;
    public int bodyRight;
    public int bodyBottom;
    public int bodyDuration;

    public final void load(Image[] frames, short[] parts, short[][] frameData, short[] hitBoxes, short[] bodyBoxes) {
        this.frames = frames;
        this.parts = parts;
        this.hitBoxes = hitBoxes;
        this.bodyBoxes = bodyBoxes;
        this.frameData = frameData;
        GameUtils.collectGarbage();
    }

    public final void setPosition(int x, int offsetY, int baseY) {
        posX = x;
        this.offsetY = offsetY;
        this.baseY = baseY;
    }

    /**
     * frameData[frameIndex] holds groups of four shorts per part: a part index, a transform, an x
     * offset and a y offset. Each part index selects five parts entries: image index, clip x,
     * clip y, width and height. A negative frameIndex draws nothing.
     */
    public final void draw(Camera cam) {
        if (frameIndex >= 0) {
            try {
                // Shifting the length right by 2 counts whole groups of four; extra shorts at the
                // end are skipped.
                for (int i = 0; i < frameData[frameIndex].length >> 2; ++i) {
                    int part = frameData[frameIndex][i << 2];
                    int transform = frameData[frameIndex][(i << 2) + 1];
                    int destOffsetX = frameData[frameIndex][(i << 2) + 2];
                    // Vertical placement is never flipped: baseY plus offsetY plus the part's own
                    // y offset.
                    int destY = baseY + offsetY + frameData[frameIndex][(i << 2) + 3];
                    // Mirrored sprites use the stored offset and transform unchanged.
                    if (mirrored) {
                        if (cam.isVisible(posX + destOffsetX, destY, parts[part * 5 + 3], parts[part * 5 + 4], transform)) {
                            cam.renderer.drawTransformed(frames[parts[part * 5]], parts[part * 5 + 1], parts[part * 5 + 2], parts[part * 5 + 3], parts[part * 5 + 4], transform, cam.toScreenX(posX + destOffsetX), cam.toScreenY(destY));
                        }
                    } else if (transform < 4) {
                        // Otherwise the offset is subtracted and the transform changed by XOR 2
                        // for 0 to 3 and XOR 1 for 4 to 7, so TRANS_NONE (0) becomes TRANS_MIRROR
                        // (2) and TRANS_ROT90 (5) becomes TRANS_MIRROR_ROT270 (4). The same
                        // changed value goes to isVisible, so the culling rectangle moves its
                        // anchor the way the drawing does.
                        if (cam.isVisible(posX - destOffsetX, destY, parts[part * 5 + 3], parts[part * 5 + 4], transform ^ 2)) {
                            cam.renderer.drawTransformed(frames[parts[part * 5]], parts[part * 5 + 1], parts[part * 5 + 2], parts[part * 5 + 3], parts[part * 5 + 4], transform ^ 2, cam.toScreenX(posX - destOffsetX), cam.toScreenY(destY));
                        }
                    } else if (cam.isVisible(posX - destOffsetX, destY, parts[part * 5 + 3], parts[part * 5 + 4], transform ^ 1)) {
                        cam.renderer.drawTransformed(frames[parts[part * 5]], parts[part * 5 + 1], parts[part * 5 + 2], parts[part * 5 + 3], parts[part * 5 + 4], transform ^ 1, cam.toScreenX(posX - destOffsetX), cam.toScreenY(destY));
                    }
                }
            } catch (Exception e) {
                // Any failure, such as an index outside the tables, prints the sprite id, frame
                // count and frame index and skips the rest of this frame; parts already drawn stay
                // drawn.
                System.out.println("id = " + spriteId);
                System.out.println("frames的长度 = " + frameData.length);
                System.out.println("frame = " + frameIndex);
                return;
            }
        }

    }

    /**
     * hitBoxes holds four shorts per frame: left, top, right, bottom. A box of all zeros means
     * the frame has no hit box, and the fields are reset to 0.
     */
    public final void updateHitBox() {
        if (frameIndex >= 0 && (hitBoxes[frameIndex << 2] != 0 || hitBoxes[(frameIndex << 2) + 1] != 0 || hitBoxes[(frameIndex << 2) + 2] != 0 || hitBoxes[(frameIndex << 2) + 3] != 0)) {
            // Mirrored adds the offsets to posX; otherwise they are negated and swapped so left
            // stays at or below right. For example, offsets -5 and 15 at posX 100 give 95 to 115
            // when mirrored and 85 to 105 otherwise.
            if (mirrored) {
                hitLeft = posX + hitBoxes[frameIndex << 2];
                hitRight = posX + hitBoxes[(frameIndex << 2) + 2];
            } else {
                hitLeft = posX - hitBoxes[(frameIndex << 2) + 2];
                hitRight = posX - hitBoxes[frameIndex << 2];
            }

            hitTop = hitBoxes[(frameIndex << 2) + 1] + (baseY + offsetY);
            hitBottom = hitBoxes[(frameIndex << 2) + 3] + (baseY + offsetY);
            // spriteId 0 or below gives 20, 1 gives 50, and 2 or more gives 10.
            if (spriteId <= 0) {
                hitDuration = 20;
            } else if (spriteId < 2) {
                hitDuration = 50;
            } else {
                hitDuration = 10;
            }

            hasHitBox = true;
        } else {
            hasHitBox = false;
        }

        if (!hasHitBox) {
            hitRight = hitLeft = hitBottom = hitTop = 0;
            hitDuration = 0;
        }

    }

    public final void updateBodyBox() {
        if (frameIndex >= 0) {
            // An all-zero box clears both flags but leaves the old body coordinates in place,
            // unlike updateHitBox, which zeroes them.
            if (bodyBoxes[frameIndex << 2] == 0 && bodyBoxes[(frameIndex << 2) + 1] == 0 && bodyBoxes[(frameIndex << 2) + 2] == 0 && bodyBoxes[(frameIndex << 2) + 3] == 0) {
                hasHurtBox = hasBodyBox = false;
            } else {
                hasBodyBox = true;
                if (mirrored) {
                    bodyLeft = posX + bodyBoxes[frameIndex << 2];
                    bodyRight = posX + bodyBoxes[(frameIndex << 2) + 2];
                } else {
                    bodyLeft = posX - bodyBoxes[(frameIndex << 2) + 2];
                    bodyRight = posX - bodyBoxes[frameIndex << 2];
                }

                bodyTop = bodyBoxes[(frameIndex << 2) + 1] + (baseY + offsetY);
                bodyBottom = bodyBoxes[(frameIndex << 2) + 3] + (baseY + offsetY);
                // Always 10, whatever the spriteId.
                bodyDuration = 10;
            }
        } else {
            hasHurtBox = hasBodyBox = false;
        }

    }
}
