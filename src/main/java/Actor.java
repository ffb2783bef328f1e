/*
 * Holds one pooled game object whose type number selects its behaviour: init fills the fields that
 * type uses, tick advances its movement and game rules, and draw renders it and advances its
 * sprite animation through drawFrame. The same int fields mean different things per type, so a
 * field must only be read by the type that set it. Several types affect each other through shared
 * state: the GameCanvas lists, slotTaken and collected arrays, and the static moversHeading
 * counts. Movement uses either timed linear interpolation (moveTowards) or fixed-speed stepping
 * (reachedTarget).
 */
import javax.microedition.lcdui.Graphics;

/**
 * A single pooled game object whose meaning depends on type: init sets up each kind, tick advances
 * its logic and draw draws it, with the same int fields reused per type.
 */
public final class Actor {
    /**
     * Pixel coordinates for some types and fixed-point for others: draw passes them through
     * ceilPixels for types 4, 5, 7, 8, 9, 11 and 13 and uses them unchanged for the rest.
     */
    public int posX, posY;
    /**
     * Origin of the current timed move; moveTowards interpolates from it, so it must be set to the
     * current position whenever a new move starts, as tick does for type 4.
     */
    public int startX;
    private int startY;
    public int targetX, targetY;
    /**
     * Milliseconds accumulated by moveTowards; it must be zeroed when a new move starts, or the
     * move resumes partway along.
     */
    private long elapsed;
    /**
     * Time of the last arrival for type 4, in currentTimeMillis units, compared against nextTime
     * to decide when to leave the spot.
     */
    private long lastTime;
    /**
     * Per-tick step used by reachedTarget, chosen once at init.
     */
    private int speed;
    /**
     * Type 6 vertical speed in units per second, eased toward number by tick.
     */
    public int velocity;
    /**
     * Per-type slots: for type 4, value is the spot it stands on and subState its destination; for
     * type 12, number and param are the x and y directions.
     */
    public int index, number, param, subState, count, value;
    /**
     * feint is 1 while a type 4 move heads halfway and then turns back; nextTime is the wait in
     * milliseconds before leaving a spot.
     */
    private int feint, nextTime;
    /**
     * Length in milliseconds of the current type 4 move, passed to moveTowards.
     */
    private int moveDuration;
    public int type;
    public boolean active = true;
    public int poolMode;
    /**
     * Cleared when a type 7 crossing ends or when a type 8 collector takes a mover.
     */
    public boolean alive;
    /**
     * Index into GameCanvas.sprites; reset sets it to -1 until an animation is chosen.
     */
    private int spriteIndex;
    public int animId;
    /**
     * frame, animDone and frameTimer are advanced only by drawFrame.
     */
    private int frame;
    private boolean animDone, loop;
    private int frameTimer;
    /**
     * Trail geometry: width is the spread of the points, pointCount is how many points each step
     * has, and length is the number of steps.
     */
    private int width, pointCount, length;
    private boolean trailDone;
    private int centerX, centerY;
    private int[] offsetsX, offsetsY;
    /**
     * Current drifting trail colour; pointIndex is how far the trail has grown.
     */
    private int colorR, colorG, colorB, pointIndex;
    /**
     * One RGB entry per trail step, filled in by updateTrail.
     */
    private byte[][] colors;
    private int dotSize;
    /**
     * How many steps are drawn behind the trail head, and how many extra steps run after length
     * before the trail ends.
     */
    private int stepSize = 6;
    // how many movers are currently heading to each spot
    public static int[] moversHeading;

    {
        // loop makes every animation wrap, and nothing in this class sets it false; trailDone
        // starts true, so the trail methods do nothing until a type 15 init.
        loop = true;
        trailDone = true;
    }

    /**
     * Returns the object to a default centred position with no type, sprite or animation; the
     * other fields keep their old values until init clears them.
     */
    public final void reset() {
        posX = 120;
        posY = 200;
        velocity = 0;
        type = 0;
        spriteIndex = -1;
        animId = -1;
        active = true;
    }

    /**
     * Clears the shared per-type fields first, so values from the object's previous use cannot
     * leak into the new one. Then it fills only what the given type needs; p1 to p4 mean different
     * things per type, and types without a branch keep just the cleared fields.
     */
    public final void init(int type, int p1, int p2, int p3, int p4) {
        this.type = type;
        value = 0;
        count = 0;
        subState = 0;
        param = 0;
        number = 0;
        index = 0;
        // Type 2 keeps its current position and animation and only has its fields cleared.
        if(this.type == 2) {
            return;
        }
        if(this.type == 3) {
            // Centres a row of choices 31 wide with gaps of 9, which is a pitch of 40, around x
            // 120. Example: choiceCount 3 gives (93 + 18 - 31) / 2 = 40, so the choices sit at 80,
            // 120 and 160 for p4 = 0, 1 and 2.
            this.startX = this.posX = 120 - (GameCanvas.choiceCount * 31 + (GameCanvas.choiceCount - 1) * 9 - 31) / 2 + p4 * 40;
            this.posY = 280;
            this.index = p2;
            this.number = p3;
            this.param = p1;
            this.setAnimation(12, 0);
            return;
        }
        if(this.type == 4) {
            this.index = p1;
            this.number = p3;
            this.count = p4;
            // param counts the moves this mover still has; tick decrements it and stops leaving
            // spots once it reaches zero.
            this.param = GameCanvas.moveCount;
            Actor spot = (Actor)GameCanvas.spots.activeList.elementAt(p2);
            // Start, target and position all sit on spot p2, so tick treats the mover as already
            // arrived and begins its wait.
            this.targetX = this.startX = this.posX = spot.posX;
            this.targetY = this.startY = this.posY = spot.posY;
            // Each mover index gets a block of eight animations starting at 6 + 8 * p1; draw adds
            // a direction from 0 to 7.
            this.setAnimation(52, 6 + (p1 << 3));
            this.value = p2;
            this.feint = 0;
            // The first departure waits 200 to 1000 ms, measured from now.
            this.nextTime = FixedPointUtil.randomInRange(200, 1000);
            this.lastTime = System.currentTimeMillis();
            return;
        }
        if(this.type == 5) {
            this.index = p1;
            this.number = p4;
            this.posX = p2;
            this.posY = p3;
            // Animation 2 * index is the idle spot; 1 + 2 * index plays when a mover arrives, and
            // draw switches back once it finishes.
            this.setAnimation(51, this.index << 1);
            return;
        }
        switch(this.type) {
            case 6: {
                this.posY = 33570816;
                // Starts centred with zero velocity. number, the velocity it eases toward, was
                // cleared above, so the object stays still until number is given a nonzero value.
                this.posX = 120;
                this.velocity = 0;
                return;
            }
            case 7: {
                this.index = p1;
                this.targetY = this.startY = (this.posY = p2);
                // p3 == 0 starts off screen at -30 and crosses to 270; p3 == 1 goes the other way.
                // y never changes because startY equals targetY.
                this.posX = (this.startX = p3 == 0 ? FixedPointUtil.toFixed(-30) : FixedPointUtil.toFixed(270));
                this.targetX = (p3 == 1 ? FixedPointUtil.toFixed(-30) : FixedPointUtil.toFixed(270));
                this.alive = true;
                this.elapsed = 0;
                // The crossing time in milliseconds is a random value between columns 2 and 1 of
                // crossTimes for this level; tick passes it to moveTowards.
                this.param = FixedPointUtil.randomInRange(GameCanvas.crossTimes[GameCanvas.level][2], GameCanvas.crossTimes[GameCanvas.level][1]);
                // A start at zero or beyond means the object enters from the right, so it takes
                // the odd FACING_ANIMS entry; a start at -30 takes the even one.
                if(this.posX >= 0) {
                    this.setAnimation(52, LayoutConfig.FACING_ANIMS[(this.index << 1) + 1]);
                } else {
                    this.setAnimation(52, LayoutConfig.FACING_ANIMS[(this.index << 1)]);
                }
                return;
            }
            case 8: {
                this.index = p1;
                this.number = p4;
                this.posX = p2;
                this.posY = p3;
                this.param = 0;
                this.subState = 0;
                // param selects the palette in draw and is later replaced by the index of the
                // collected mover; subState is a pending flag that tick reads.
                this.setAnimation(54, p1);
                return;
            }
            case 9: {
                this.index = p1;
                this.number = p2;
                this.param = p3;
                this.subState = 0;
                // resetTarget marks no slot as held, and placing the position on the target makes
                // the first tick count as an arrival.
                this.resetTarget();
                this.posX = this.targetX;
                this.posY = this.targetY;
                // The speed is between 2 and 4 in fixed-point units per tick.
                this.speed = FixedPointUtil.randomInRange(FixedPointUtil.toFixed(2), FixedPointUtil.toFixed(4));
                this.setAnimation(54, 12 + (this.index << 1));
                return;
            }
            case 10: {
                // The first rowSize cards go on the row at y 165. The rest go on the row at 220,
                // re-indexed from column 0. With a single row, every card stays on the top row.
                if(GameCanvas.rowCount == 1 || p1 < GameCanvas.rowSize) {
                    // Pitch of 50 for cards 41 wide with gaps of 9. Example: rowSize 4 gives (164
                    // + 27 - 41) / 2 = 75, so x is 45, 95, 145 or 195.
                    this.posX = 120 - (GameCanvas.rowSize * 41 + (GameCanvas.rowSize - 1) * 9 - 41) / 2 + p1 * 50;
                    this.posY = 165;
                } else {
                    this.posX = 120 - (GameCanvas.rowSize * 41 + (GameCanvas.rowSize - 1) * 9 - 41) / 2 + (p1 - GameCanvas.rowSize) * 50;
                    this.posY = 220;
                }
                this.index = p2;
                this.number = p3;
                this.param = p1;
                // From level 10 on, a card from 2 to 18 has about a 30% chance to show as two
                // single digits, count and value, that sum to number.
                if(this.number <= 18 && this.number > 1 && FixedPointUtil.randomInRange(0, 100) < 30 && GameCanvas.level >= 10) {
                    this.subState = 1;
                    do {
                        this.count = FixedPointUtil.randomInRange(1, this.number - 1);
                    } while(this.number - this.count > 9 || this.count > 9);
                    this.value = this.number - this.count;
                } else {
                    this.subState = 0;
                }
                this.setAnimation(12, 0);
                return;
            }
            case 11: {
                this.index = p1;
                // Example: p2 3 gives 12288 and minSpeed 4096. number then has a magnitude between
                // 4096 and 12288 and a random sign, and tick uses it as the angle change per
                // second.
                int minSpeed = (p2 << 12) / 3;
                this.number = (FixedPointUtil.nextSeeded(0, 100) < 50 ? 1 : -1) * FixedPointUtil.randomInRange(minSpeed, p2 << 12);
                // A random starting angle; tick later wraps the angle at 2097152.
                this.param = FixedPointUtil.randomInRange(0, (9 << 8) * 640);
                // The radius is RING_RADIUS in fixed point divided into p4 rings, with p3 picking
                // the ring; p4 must not be zero.
                this.subState = FixedPointUtil.toFixed(LayoutConfig.RING_RADIUS) / p4 * (p3 + 1);
                this.moveOnCircle(this.param);
                return;
            }
            case 13: {
                // count keeps the region (p2 - 3) so that later chooseTarget calls in tick stay in
                // the same area; the mover starts standing on its first target.
                this.chooseTarget(this.count = p2 - 3);
                this.posX = this.targetX;
                this.posY = this.targetY;
                // The speed is between 1.5 and 3 in fixed-point units per tick.
                this.speed = FixedPointUtil.randomInRange(FixedPointUtil.toFixed(3) / 2, FixedPointUtil.toFixed(3));
                this.setAnimation(36, p1);
                return;
            }
            case 15: {
                this.width = p1;
                this.length = p2;
                this.dotSize = p3;
                this.pointCount = 15;
                this.offsetsX = new int[this.pointCount];
                this.offsetsY = new int[this.pointCount];
                // One colour entry per step, so updateTrail must stop writing before index length.
                this.colors = new byte[this.length][3];
                // Each channel starts at 128 plus a random 0 to 128, keeping the colour bright.
                this.colorR = FixedPointUtil.randomInRange(0, 128) + 128;
                this.colorG = FixedPointUtil.randomInRange(0, 128) + 128;
                this.colorB = FixedPointUtil.randomInRange(0, 128) + 128;
                // The burst centre is 43 plus a random 0 to 154 across, and 58 plus 0 to 96 down.
                this.centerX = 43 + FixedPointUtil.randomInRange(0, 154);
                this.centerY = 58 + FixedPointUtil.randomInRange(0, 96);
                for(int i = 0; i < this.pointCount; ++i) {
                    // x offsets spread evenly around zero. y offsets lean one way. Example: width
                    // 64 gives x from -32 to 32 and y from (0..448 >> 3) - 8, which is -8 to 48.
                    this.offsetsX[i] = FixedPointUtil.randomInRange(0, this.width) - (this.width >> 1);
                    this.offsetsY[i] = (FixedPointUtil.randomInRange(0, this.width * 7) >> 3) - (this.width >> 3);
                }
                this.pointIndex = 0;
                // Arms the trail; from now on updateTrail grows it until it is done.
                this.trailDone = false;
                break;
            }
        }
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Plays animId from sprite 26; the first argument is ignored.
     */
    public final void setAction(int unused, int animId) {
        this.setAnimation(26, animId);
    }

    /**
     * Grows the trail over time, faster as it gets longer (pointIndex/16 + 1 points per call),
     * with each color channel drifting by up to 32 inside 120 to 255; trailDone ends it six points
     * past its length.
     */
    private void updateTrail() {
        if(this.trailDone) {
            return;
        }
        // Example: while pointIndex is 0 to 15, one step is added per call; from 16 to 31, two
        // steps.
        for(int i = 0; i <= this.pointIndex >> 4; ++i) {
            ++this.pointIndex;
            // pointIndex still increments before this break. That is why it keeps rising by one
            // per call after length, until the end test below.
            if(this.pointIndex >= this.length) {
                break;
            }
            // A drifted value outside 120 to 255 is dropped, and the channel keeps its previous
            // value.
            int r = FixedPointUtil.randomInRange(0, 64) - 32 + this.colorR;
            if(r >= 120 && r < 256) {
                this.colorR = r;
            }
            int g = FixedPointUtil.randomInRange(0, 64) - 32 + this.colorG;
            if(g >= 120 && g < 256) {
                this.colorG = g;
            }
            int b = FixedPointUtil.randomInRange(0, 64) - 32 + this.colorB;
            if(b >= 120 && b < 256) {
                this.colorB = b;
            }
            // Values of 128 and above become negative bytes; drawTrail masks them with 0xff to
            // recover them.
            this.colors[this.pointIndex][0] = (byte)this.colorR;
            this.colors[this.pointIndex][1] = (byte)this.colorG;
            this.colors[this.pointIndex][2] = (byte)this.colorB;
        }
        // Example: length 40 ends once pointIndex reaches 46.
        if(this.pointIndex >= this.length + this.stepSize) {
            this.trailDone = true;
        }
    }

    private void drawTrail() {
        // An empty trail has nothing to draw; this also stops to from becoming -1 below.
        if(this.length == 0) {
            return;
        }
        // The drawn window is the last stepSize + 1 steps, clamped to the filled range 0 to length
        // - 1.
        int from = this.pointIndex - this.stepSize;
        int to = this.pointIndex;
        if(from < 0) {
            from = 0;
        }
        if(to >= this.length) {
            to = this.length - 1;
        }
        // Drawing also advances the trail, so a frame in which both tick and draw run grows it by
        // two calls.
        this.updateTrail();
        if(this.trailDone) {
            return;
        }
        // The bounds were fixed before updateTrail ran, so this frame draws the window as it stood
        // before the advance.
        for(int i = from; i <= to; ++i) {
            // A drop that grows with the square of the step. Example: i 10 gives 60000 >> 12 = 14.
            int vy = i * 600 * i >> 12;
            for(int j = 0; j < this.pointCount; ++j) {
                int x = this.centerX + (this.offsetsX[j] * i >> 6);
                // Each point moves out along its offset in proportion to i, then sinks by vy.
                int y = this.centerY - ((this.offsetsY[j] * i >> 6) - vy);
                // Ordinary steps draw coloured dots; the head step, i == to, draws the sprite
                // frame at every point instead.
                if(i != to) {
                    int color = ((this.colors[i][0] & 0xff) << 16) + ((this.colors[i][1] & 0xff) << 8) + (this.colors[i][2] & 0xff);
                    if(i > this.length >> 1) {
                        // fade the older half of the trail toward white
                        int step = i;
                        if(step < 0) {
                            step = 0;
                        }
                        if(step > this.length) {
                            step = this.length;
                        }
                        int red = color >> 16 & 0xff;
                        int green = color >> 8 & 0xff;
                        int blue = color & 0xff;
                        // Each channel blends toward 255 by step / length. Example: length 40, i
                        // 30 and red 160 give 160 + 95 * 30 / 40 = 231.
                        GameCanvas.graphics.setColor(-16777216 + (red + (255 - red) * step / this.length << 16) + (green + (255 - green) * step / this.length << 8) + (blue + (255 - blue) * step / this.length));
                    } else {
                        GameCanvas.graphics.setColor(color);
                    }
                    // Dots past step 10, or all dots when dotSize is 1, are 2x2 pixels; the rest
                    // are single pixels.
                    if(i > 10 || this.dotSize == 1) {
                        GameCanvas.graphics.fillRect(x, y, 2, 2);
                    } else {
                        GameCanvas.graphics.fillRect(x, y, 1, 1);
                    }
                } else {
                    this.drawFrame(x, y, 0);
                }
            }
        }
    }

    /**
     * subState is the radius. Multiplying by the sine and cosine values and dividing by 4096
     * places the point around the ring centre.
     */
    private void moveOnCircle(int theta) {
        this.posX = LayoutConfig.RING_CENTER_X + this.subState * FixedPointUtil.sinFixed(theta) / 4096;
        this.posY = LayoutConfig.RING_CENTER_Y + this.subState * FixedPointUtil.cosFixed(theta) / 4096;
    }

    private void chooseTarget(int regionId) {
        // x is symmetric about 120. Example: a region whose first entry is 20 gives x from 20 to
        // 220. y ranges between the region's second and third entries.
        this.targetX = FixedPointUtil.toFixed(FixedPointUtil.randomInRange(LayoutConfig.WANDER_AREAS[regionId][0], 240 - LayoutConfig.WANDER_AREAS[regionId][0]));
        this.targetY = FixedPointUtil.toFixed(FixedPointUtil.randomInRange(LayoutConfig.WANDER_AREAS[regionId][1], LayoutConfig.WANDER_AREAS[regionId][2]));
        // subState 0 tells tick to start walking toward the new target.
        this.subState = 0;
        // index records the facing, 1 when heading right; type 13 draw passes it to drawFrame as
        // the flip.
        if(this.targetX > this.posX) {
            this.index = 1;
        } else {
            this.index = 0;
        }
    }

    private void resetTarget() {
        this.targetX = FixedPointUtil.toFixed(FixedPointUtil.randomInRange(LayoutConfig.WANDER_RANGE[0][0], LayoutConfig.WANDER_RANGE[0][1]));
        this.targetY = FixedPointUtil.toFixed(FixedPointUtil.randomInRange(LayoutConfig.WANDER_RANGE[1][0], LayoutConfig.WANDER_RANGE[1][1]));
        // count -1 means no slot is held; pickNextTarget and the type 9 tick test for it.
        this.count = -1;
    }

    /**
     * Frees this mover's slot if it holds one, then claims a random free slot among the first
     * slots, which grow from 2 to 4 with level; if all are taken it falls back to a random target.
     */
    private void pickNextTarget() {
        // Frees the slot first, so this mover can pick the same slot again.
        if(this.count >= 0) {
            GameCanvas.slotTaken[this.count] = 0;
            this.count = -1;
        }
        // The number of slots grows with level: 2 below 33, 3 from 33, 4 from 66.
        int slots = 2;
        if(GameCanvas.level >= 33) {
            slots = 3;
        }
        if(GameCanvas.level >= 66) {
            slots = 4;
        }
        int total = 0;
        for(int j = 0; j < slots; ++j) {
            total += GameCanvas.slotTaken[j];
        }
        if(total == slots) {
            this.resetTarget();
            return;
        }
        int random;
        // This only ends because the total check above proves at least one of the slots is free.
        do {
            random = FixedPointUtil.randomInRange(0, slots - 1);
        } while(GameCanvas.slotTaken[random] == 1);
        // SLOT_POINTS holds x,y pairs, with slot k at entries 2k and 2k + 1.
        this.targetX = LayoutConfig.SLOT_POINTS[random << 1];
        this.targetY = LayoutConfig.SLOT_POINTS[(random << 1) + 1];
        GameCanvas.slotTaken[random] = 1;
        // count remembers the held slot, so type 8 collectors can find the mover and free the slot
        // later.
        this.count = random;
    }

    /**
     * Steps each axis by speed and clamps so it never overshoots. Example: x 10, target 12 and
     * speed 4 give 14, clamped to 12. After a clamp, the opposite-direction test for that axis no
     * longer fires. Returns true only when both axes match the target.
     */
    private boolean reachedTarget() {
        if(this.posX < this.targetX) {
            this.posX += this.speed;
            if(this.posX > this.targetX) {
                this.posX = this.targetX;
            }
        }
        if(this.posX > this.targetX) {
            this.posX -= this.speed;
            if(this.posX < this.targetX) {
                this.posX = this.targetX;
            }
        }
        if(this.posY < this.targetY) {
            this.posY += this.speed;
            if(this.posY > this.targetY) {
                this.posY = this.targetY;
            }
        }
        if(this.posY > this.targetY) {
            this.posY -= this.speed;
            if(this.posY < this.targetY) {
                this.posY = this.targetY;
            }
        }
        if(this.posX == this.targetX && this.posY == this.targetY) {
            return true;
        }
        return false;
    }

    /**
     * Tints sprite 47 with the palette given by index. On screen 19 the card background depends on
     * the number: frame 46 up to 18, frame 45 up to 40, otherwise frame 0.
     */
    public final void drawCard() {
        GameCanvas.sprites[47].selectPalette(this.index);
        if(GameCanvas.currentScreen == 19) {
            if(this.number <= 18) {
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 46, this.posX, this.posY, 0);
            } else if(this.number <= 40) {
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 45, this.posX, this.posY, 0);
            } else {
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 0, this.posX, this.posY, 0);
            }
        } else {
            GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 0, this.posX, this.posY, 0);
        }
        if(this.subState == 0) {
            // Numbers below 10 use the single frame 1 + number. Larger numbers draw a tens frame
            // and a units frame. Example: 27 draws frames 13 and 28.
            if(this.number < 10) {
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 1 + this.number, this.posX, this.posY, 0);
            } else {
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 11 + this.number / 10, this.posX, this.posY, 0);
                GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 21 + this.number % 10, this.posX, this.posY, 0);
            }
        } else {
            // A split card draws count 6 px left and value 6 px right, then overlays frame 47.
            GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 11 + this.count, this.posX - 6, this.posY, 0);
            GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 21 + this.value, this.posX + 6, this.posY, 0);
            GameCanvas.sprites[47].drawFrame(GameCanvas.graphics, 47, this.posX, this.posY, 0);
        }
    }

    /**
     * Linear move from the start point to the target point over duration milliseconds; elapsed
     * builds up the elapsed time and is clamped so the last step lands exactly on the target and
     * returns true.
     */
    private boolean moveTowards(long duration, int targetX, int targetY) {
        // Time advances by the frame delta, so the move takes the same time at any frame rate.
        this.elapsed += GameCanvas.frameDelta;
        if(this.elapsed > duration) {
            this.elapsed = duration;
        }
        // The multiply comes before the divide so fixed-point distances keep their precision; the
        // long elapsed keeps the product from overflowing int.
        this.posX = this.startX + (int)((targetX - this.startX) * this.elapsed / duration);
        this.posY = this.startY + (int)((targetY - this.startY) * this.elapsed / duration);
        // Once elapsed is clamped to duration, the formula gives exactly the target, so this
        // becomes true at the end of the move.
        if(this.posX == targetX && this.posY == targetY) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches on type. Some branches also change the animation, and types 1 and 15 move the
     * object, so draw changes state as well as drawing.
     */
    public final void draw() {
        int i;
        if(!this.active) {
            return;
        }
        if((this.type == 0) || (1 == this.type)) {
            // Type 1 with a nonzero speed in index moves its fixed-point position (number, param)
            // toward its target (subState, count) through moveTowardVector. It then writes the
            // result back and rounds it to pixels.
            if(1 == this.type && this.index != 0) {
                int[] p = {this.number, this.param};
                int[] v = {this.subState, this.count};
                FixedPointUtil.moveTowardVector(p, this.index, v);
                this.number = p[0];
                this.param = p[1];
                this.posX = FixedPointUtil.ceilPixels(p[0]);
                this.posY = FixedPointUtil.ceilPixels(p[1]);
            }
            // A negative value leaves the sprite's current palette.
            if(this.value >= 0) {
                GameCanvas.sprites[this.spriteIndex].selectPalette(this.value);
            }
            this.drawFrame(this.posX, this.posY, 0);
        }
        if(2 == this.type) {
            // Sprite 18 is tagged with animationTime and drawn directly, so this type's frame
            // counter never advances.
            GameCanvas.sprites[18].userTag = GameCanvas.animationTime;
            GameCanvas.sprites[18].drawFrame(GameCanvas.graphics, this.animId, this.posX, this.posY, 0);
            return;
        }
        if((3 == this.type) || (10 == this.type)) {
            if(GameCanvas.fading[this.param] != 0) {
                // shrink the card while it fades out
                int scale = 4096 * (5 - GameCanvas.fadeLevels[this.param]) / 5;
                GameCanvas.sprites[47].setScale(scale, scale);
                this.drawCard();
                // Restores full size so that other users of sprite 47 draw normally.
                GameCanvas.sprites[47].setScale(4096, 4096);
                this.drawFrame(this.posX, this.posY, 0);
                return;
            }
            this.drawCard();
            return;
        }
        if(4 == this.type) {
            // A mover is drawn only while in transit; while it rests at its start or its target it
            // is hidden.
            if((this.posX != this.targetX || this.posY != this.targetY) && (this.posX != this.startX || this.posY != this.startY)) {
                i = 0;
                // Direction from start to target, with y growing downward: 0 up, 2 right, 4 down,
                // 6 left, and the diagonals 1 up-right, 3 down-right, 5 down-left, 7 up-left.
                if(this.startX == this.targetX) {
                    if(this.startY > this.targetY) {
                        i = 0;
                    } else {
                        i = 4;
                    }
                } else if(this.startY == this.targetY) {
                    if(this.startX < this.targetX) {
                        i = 2;
                    } else {
                        i = 6;
                    }
                } else if(this.startX < this.targetX && this.startY < this.targetY) {
                    i = 3;
                } else if(this.startX < this.targetX && this.startY > this.targetY) {
                    i = 1;
                } else if(this.startX > this.targetX && this.startY < this.targetY) {
                    i = 5;
                } else if(this.startX > this.targetX && this.startY > this.targetY) {
                    i = 7;
                }
                // Adds the mover's block base; setAnimation restarts only when the direction
                // actually changes.
                i = i + (6 + (this.index << 3));
                if(this.animId != i) {
                    this.setAnimation(i);
                }
                this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 0);
            }
            return;
        }
        if(5 == this.type) {
            // Returns to idle after the arrival animation; animDone here reflects the previous
            // drawFrame call.
            if(1 + (this.index << 1) == this.animId && this.animDone) {
                this.setAnimation(this.index << 1);
            }
            this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 0);
            // During phase 4 the player's spot gets a marker: frame 15 when result is 1, 16 when
            // it is -1, otherwise 14.
            if(this.index == GameCanvas.playerIndex && GameCanvas.phase == 4) {
                if(GameCanvas.result == 1) {
                    GameCanvas.drawSprite(53, 15, 0, FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY) - 15);
                } else if(GameCanvas.result == -1) {
                    GameCanvas.drawSprite(53, 16, 0, FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY) - 15);
                } else {
                    GameCanvas.drawSprite(53, 14, 0, FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY) - 15);
                }
            }
            // On a loss, the spot named by the selected actor's value is marked with frame 15.
            if(GameCanvas.result == -1 && GameCanvas.phase == 4 && GameCanvas.actors.getActive(GameCanvas.selectedIndex).value == this.index) {
                GameCanvas.drawSprite(53, 15, 0, FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY) - 15);
            }
            return;
        }
        if(6 == this.type) {
            // Converts to screen space and skips drawing outside -40 to 400.
            if((i = GameCanvas.toScreenY(this.posY)) > 400 || i < -40) {
                return;
            }
            // Frame 0 when centred at x 120, frame 3 at any other x.
            if(this.posX == 120) {
                GameCanvas.drawSprite(27, 0, GameCanvas.currentTime(), this.posX, i);
            } else {
                GameCanvas.drawSprite(27, 3, GameCanvas.currentTime(), this.posX, i);
            }
            return;
        }
        if(7 == this.type) {
            this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 0);
            return;
        }
        if(8 == this.type) {
            // Animation 22 + index uses the holdVariant palette; any other animation uses the
            // collected mover's palette stored in param.
            if(this.animId != 22 + this.index) {
                // The take (4 + index) and alert (8 + index) animations fall back to idle (index)
                // once they finish.
                if((4 + this.index == this.animId) || (8 + this.index == this.animId)) {
                    if(this.animDone) {
                        this.setAnimation(this.index);
                    }
                }
                GameCanvas.sprites[this.spriteIndex].selectPalette(this.param);
            } else {
                GameCanvas.sprites[this.spriteIndex].selectPalette(GameCanvas.holdVariant);
            }
            this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 0);
            if(GameCanvas.resultTimer > 0) {
                i = 0;
                int j = 20;
                // Marker offset: index 0 moves it 10 left, index 1 moves it 10 right, and index 3
                // raises it to 15 below the position.
                if(this.index == 0) {
                    i = -10;
                    j = 20;
                } else if(this.index == 1) {
                    i = 10;
                    j = 20;
                } else if(this.index == 3) {
                    j = 15;
                }
                // For the player, frame 14 shows while resultTimer is under 15; after that the
                // marker shows the result.
                if(this.index == GameCanvas.playerIndex) {
                    if(GameCanvas.resultTimer < 15) {
                        GameCanvas.drawSprite(53, 14, 0, FixedPointUtil.ceilPixels(this.posX) + i, FixedPointUtil.ceilPixels(this.posY) + j);
                    } else if(GameCanvas.result == 1) {
                        GameCanvas.drawSprite(53, 15, 0, FixedPointUtil.ceilPixels(this.posX) + i, FixedPointUtil.ceilPixels(this.posY) + j);
                    } else if(GameCanvas.result == -1) {
                        GameCanvas.drawSprite(53, 16, 0, FixedPointUtil.ceilPixels(this.posX) + i, FixedPointUtil.ceilPixels(this.posY) + j);
                    }
                } else if(GameCanvas.result == -1 && GameCanvas.resultTimer >= 15) {
                    // On a loss, any other collector that holds targetItem is marked. A collector
                    // holding it more than once is drawn once per match.
                    for(int k = 0; k < GameCanvas.collected[this.index].length; ++k) {
                        if(GameCanvas.collected[this.index][k] == GameCanvas.targetItem) {
                            GameCanvas.drawSprite(53, 15, 0, FixedPointUtil.ceilPixels(this.posX) + i, FixedPointUtil.ceilPixels(this.posY) + j);
                        }
                    }
                }
            }
            return;
        }
        if(9 == this.type) {
            // Switches between the two facing animations, 12 + 2 * index and 13 + 2 * index,
            // whenever the horizontal direction of travel changes.
            if(this.targetX > this.posX && this.animId == 13 + (this.index << 1)) {
                this.setAnimation(12 + (this.index << 1));
            }
            if(this.targetX < this.posX && this.animId == 12 + (this.index << 1)) {
                this.setAnimation(13 + (this.index << 1));
            }
            this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 0);
            return;
        }
        if(11 == this.type) {
            // Draws the character whose code is index at the current point on the ring.
            GameCanvas.drawString(String.valueOf((char)this.index), FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), 8192 | Graphics.TOP, 0);
            return;
        }
        if(12 == this.type) {
            this.drawFrame(this.posX, this.posY, 0);
            return;
        }
        if(13 == this.type) {
            this.drawFrame(FixedPointUtil.ceilPixels(this.posX), FixedPointUtil.ceilPixels(this.posY), this.index);
            return;
        }
        if(14 == this.type) {
            return;
        }
        if(15 == this.type) {
            this.drawTrail();
        }
    }

    /**
     * Stores the pixel position, then converts the position into number and param and the target
     * into subState and count for type 1's move in draw. index 0 keeps the object still until a
     * speed is set.
     */
    public final void setup(int posX, int posY, int number, int param, int subState) {
        this.setPosition(posX, posY);
        this.number = FixedPointUtil.toFixed(posX);
        this.param = FixedPointUtil.toFixed(posY);
        this.subState = FixedPointUtil.toFixed(number);
        this.count = FixedPointUtil.toFixed(param);
        this.index = 0;
    }

    /**
     * Advances one logic step per type. Timed types use GameCanvas.frameDelta in milliseconds;
     * types 9, 12, 13 and 14 step by a fixed amount each call.
     */
    public final void tick() {
        if(2 == this.type || 3 == this.type) {
            return;
        }
        if(4 == this.type) {
            if(this.posX == this.targetX && this.posY == this.targetY) {
                // Stays put until the random wait has passed since arrival, and for good once no
                // moves are left.
                if(System.currentTimeMillis() - this.lastTime <= this.nextTime || this.param <= 0) {
                    return;
                }
                this.nextTime = FixedPointUtil.randomInRange(200, 1000);
                --this.param;
                // Picks a different spot with fewer than two movers heading to it. At least one
                // such spot must exist, or this loop never ends.
                do {
                    this.subState = FixedPointUtil.randomInRange(0, GameCanvas.spots.activeList.size() - 1);
                } while(this.subState == this.value || Actor.moversHeading[this.subState] >= 2);
                // Leaves the current spot's count. A real move adds to the destination; a feint
                // adds back to the current spot, since it will return there.
                --Actor.moversHeading[this.value];
                // The feint chance is fakeChance divided by the number of active actors. Example:
                // 60 with 3 actors gives 20%.
                if(FixedPointUtil.randomInRange(0, 100) < GameCanvas.fakeChance / GameCanvas.actors.activeList.size()) {
                    this.feint = 1;
                }
                if(this.feint == 0) {
                    ++Actor.moversHeading[this.subState];
                } else {
                    ++Actor.moversHeading[this.value];
                }
                this.startX = this.posX;
                this.startY = this.posY;
                if(this.feint == 0) {
                    this.targetX = ((Actor)GameCanvas.spots.activeList.elementAt(this.subState)).posX;
                    this.targetY = ((Actor)GameCanvas.spots.activeList.elementAt(this.subState)).posY;
                } else {
                    // feint: stop halfway, then return to the current spot
                    this.targetX = (((Actor)GameCanvas.spots.activeList.elementAt(this.subState)).posX + this.startX) / 2;
                    this.targetY = (((Actor)GameCanvas.spots.activeList.elementAt(this.subState)).posY + this.startY) / 2;
                }
                this.elapsed = 0;
                // Each move lasts between half and all of moveTimes[level][1] milliseconds.
                this.moveDuration = FixedPointUtil.randomInRange(GameCanvas.moveTimes[GameCanvas.level][1] / 2, GameCanvas.moveTimes[GameCanvas.level][1]);
            }
            if(this.moveTowards(this.moveDuration, this.targetX, this.targetY)) {
                // At the halfway point a feint turns back toward its own spot as a fresh move. The
                // count was already restored, so it is left alone here.
                if(this.feint == 1) {
                    this.feint = 0;
                    this.targetX = ((Actor)GameCanvas.spots.activeList.elementAt(this.value)).posX;
                    this.targetY = ((Actor)GameCanvas.spots.activeList.elementAt(this.value)).posY;
                    this.startX = this.posX;
                    this.startY = this.posY;
                    this.subState = this.value;
                    this.elapsed = 0;
                    return;
                }
                this.startX = this.posX;
                this.startY = this.posY;
                Actor spot = (Actor)GameCanvas.spots.activeList.elementAt(this.subState);
                // The real arrival plays the spot's arrival animation and sound, adopts the spot
                // as current, and restarts the wait.
                spot.setAnimation(1 + (spot.index << 1));
                GameCanvas.playSound(27);
                this.value = this.subState;
                this.lastTime = System.currentTimeMillis();
                return;
            }
            return;
        }
        if(6 == this.type) {
            if(this.velocity != this.number) {
                // index is the change in velocity per second. Example: index 2000 and a 50 ms
                // frame give a step of 100.
                int step = (int)(this.index * GameCanvas.frameDelta) / 1000;
                this.velocity = FixedPointUtil.stepToward(this.velocity, step, this.number);
            }
            // Velocity is in units per second, scaled by the frame time.
            this.posY = (int)(this.posY + this.velocity * GameCanvas.frameDelta / 1000L);
            return;
        }
        if(7 == this.type) {
            if(this.moveTowards(this.param, this.targetX, this.targetY)) {
                // The crossing is over once it reaches the far side; alive false signals that to
                // the code managing the object.
                this.alive = false;
            }
            return;
        }
        if(9 == this.type) {
            // States: 0 walks to the target, 1 is the tick of arrival, 2 and 3 pause, and the tick
            // after 3 picks a new target.
            if(this.subState == 0) {
                if(this.reachedTarget()) {
                    this.subState = 1;
                }
            } else if(this.subState == 1) {
                ++this.subState;
                // Only movers that hold no slot may, by chance, set subState to 1 on a random spot
                // among the first slots.
                if(this.count < 0 && FixedPointUtil.randomInRange(0, 100) < GameCanvas.chances[GameCanvas.level][3]) {
                    int slots = 2;
                    if(GameCanvas.level >= 33) {
                        slots = 3;
                    }
                    if(GameCanvas.level >= 66) {
                        slots = 4;
                    }
                    int slot = FixedPointUtil.randomInRange(0, slots - 1);
                    ((Actor)GameCanvas.spots.activeList.elementAt(slot)).subState = 1;
                }
            } else {
                if(this.subState <= 3) {
                    ++this.subState;
                    return;
                }
                this.subState = 0;
                // Heads for a slot with the per-level chance. If that roll fails, a lone active
                // mover still heads for a slot whenever the chance is above 1; otherwise it
                // wanders to a random point.
                if(FixedPointUtil.randomInRange(0, 100) < GameCanvas.chances[GameCanvas.level][2]) {
                    this.pickNextTarget();
                } else {
                    if(GameCanvas.chances[GameCanvas.level][2] > 1 && GameCanvas.actors.activeList.size() == 1) {
                        this.pickNextTarget();
                    } else {
                        this.resetTarget();
                    }
                }
            }
            return;
        }
        if(8 == this.type) {
            // Collecting is checked only while idle; in any other animation the pending flag is
            // cleared below.
            if(this.animId == this.index) {
                if(this.subState == 1) {
                    this.setAnimation(8 + this.index);
                    return;
                }
                for(int k = 0; k < GameCanvas.actors.activeList.size(); ++k) {
                    Actor other = (Actor)GameCanvas.actors.activeList.elementAt(k);
                    // A mover is taken only when it holds this collector's slot and stands exactly
                    // on its slot point.
                    if(other.count == this.index && other.posX == other.targetX && other.posY == other.targetY) {
                        this.setAnimation(4 + this.index);
                        GameCanvas.playSound(26);
                        this.param = other.index;
                        // Frees the slot, so other movers can claim it.
                        GameCanvas.slotTaken[other.count] = 0;
                        // Stores the mover's param in the first empty, negative entry. When every
                        // entry is full, nothing is recorded, but the mover is still taken.
                        for(int i = 0; i < GameCanvas.collected[this.index].length; ++i) {
                            if(GameCanvas.collected[this.index][i] < 0) {
                                GameCanvas.collected[this.index][i] = other.param;
                                break;
                            }
                        }
                        // The collected mover leaves the pool.
                        other.alive = false;
                        // Taking the target item makes this collector the winner.
                        if(other.param == GameCanvas.targetItem) {
                            GameCanvas.winner = this.index;
                        }
                        return;
                    }
                }
                return;
            }
            this.subState = 0;
            return;
        }
        if(11 == this.type) {
            // number is the angle change per second; the angle wraps at 2097152.
            int step = (int)GameCanvas.frameDelta * this.number / 1000;
            this.param += step;
            this.param %= 2097152;
            this.moveOnCircle(this.param);
            return;
        }
        if(this.type == 12) {
            int width = GameCanvas.gridColumns * GameCanvas.cellSize;
            int height = GameCanvas.gridRows * GameCanvas.cellSize;
            // The shift binds after the subtraction, so the grid is centred. Example: 6 columns of
            // 30 give a width of 180 and left 30. The top is centred in 400 and then moved down
            // 12.
            int left = 240 - width >> 1;
            int top = (400 - height >> 1) + 12;
            int goalX = GameCanvas.goalColumn * GameCanvas.cellSize;
            int goalY = GameCanvas.goalRow * GameCanvas.cellSize;
            int lastX = GameCanvas.lastColumn * GameCanvas.cellSize;
            int lastY = GameCanvas.lastRow * GameCanvas.cellSize;
            // The player point is interpolated from the last cell toward the goal cell in quarters
            // by goalStep, measured to cell centres.
            int playerX = left + GameCanvas.cellSize / 2 + lastX + (goalX - lastX) * GameCanvas.goalStep / 4;
            int playerY = top + GameCanvas.cellSize / 2 + lastY + (goalY - lastY) * GameCanvas.goalStep / 4;
            // index 0 means a new run must be chosen: one axis at random, a direction, and a
            // length of 1000 to 2000 ms.
            if(this.index == 0) {
                this.index = 1;
                int r = FixedPointUtil.nextSeeded(0, 100);
                boolean easy = FixedPointUtil.nextSeeded(0, 100) < 30;
                if(r < 50) {
                    // When easy is true, the direction points toward the player on that axis;
                    // otherwise it is a coin flip.
                    this.number = easy ? this.posX < playerX ? 1 : -1 : FixedPointUtil.nextSeeded(0, 100) >= 50 ? 1 : -1;
                    this.param = 0;
                } else {
                    this.param = easy ? this.posY < playerY ? 1 : -1 : FixedPointUtil.nextSeeded(0, 100) >= 50 ? 1 : -1;
                    this.number = 0;
                }
                this.subState = FixedPointUtil.nextSeeded(1000, 2000);
            }
            if(this.index == 1) {
                this.subState = (int)(this.subState - GameCanvas.frameDelta);
                if(this.subState <= 0) {
                    this.index = 0;
                }
                // && binds tighter than ||. A run ends within 16 px of the side it heads toward,
                // or when its time is up.
                if(this.number == -1 && this.posX <= left + 16 || this.number == 1 && this.posX >= left + width - 16) {
                    this.index = 0;
                }
                if(this.param == -1 && this.posY <= top + 16 || this.param == 1 && this.posY >= top + height - 16) {
                    this.index = 0;
                }
                if(this.index == 1) {
                    // Moves 2 px per tick along the chosen direction.
                    this.posX += this.number << 1;
                    this.posY += this.param << 1;
                }
            }
            // Squared-distance test. Example: cellSize 30 gives 300, which catches the player
            // within about 17 px and ends the round as a loss.
            if((playerX - this.posX) * (playerX - this.posX) + (playerY - this.posY) * (playerY - this.posY) < GameCanvas.cellSize * GameCanvas.cellSize / 3) {
                GameCanvas.result = -1;
                GameCanvas.changeState(11);
            }
            return;
        }
        if(13 == this.type) {
            if(this.subState == 0) {
                if(this.reachedTarget()) {
                    this.subState = 1;
                }
            } else {
                if(this.subState <= 3) {
                    ++this.subState;
                    return;
                }
                // After a short pause, picks a new target in the same region; chooseTarget resets
                // subState to 0.
                this.chooseTarget(this.count);
            }
            return;
        }
        if(this.type == 14) {
            // count rises by 10 per tick and stops at 255.
            this.count += 10;
            if(this.count >= 255) {
                this.count = 255;
            }
            // index and number act as a fixed per-tick velocity.
            this.posX += this.index;
            this.posY += this.number;
            return;
        }
        if(this.type == 15) {
            this.updateTrail();
            return;
        }
    }

    /**
     * Setting the animation that is already playing does nothing, so callers may set it every
     * frame without restarting it.
     */
    public final void setAnimation(int animId) {
        if(animId == this.animId) {
            return;
        }
        this.animId = animId;
        this.frame = 0;
        this.frameTimer = 0;
        this.animDone = false;
    }

    public final boolean isAnimDone() {
        return this.animDone;
    }

    /**
     * The same, but also switches the sprite; the restart is skipped only when both match.
     */
    public final void setAnimation(int spriteIndex, int animId) {
        // Also switches sprites; a restart is skipped only when both the sprite and the animation
        // match.
        if(animId == this.animId && this.spriteIndex == spriteIndex) {
            return;
        }
        this.spriteIndex = spriteIndex;
        this.animId = animId;
        this.frame = 0;
        this.frameTimer = 0;
        this.animDone = false;
    }

    /**
     * Always restarts on sprite 38, even when the animation is already playing; the first argument
     * is ignored.
     */
    public final void forceAnimation(int unused, int animId) {
        this.spriteIndex = 38;
        this.animId = animId;
        this.frame = 0;
        this.frameTimer = 0;
        this.animDone = false;
    }

    /**
     * Draws the current cell only while a Graphics is set, but advances the animation either way.
     * getCellWidth is used as the frame's length in draw calls, and a length of 0 holds that frame
     * forever.
     */
    private void drawFrame(int x, int y, int flip) {
        if(GameCanvas.graphics != null) {
            GameCanvas.sprites[this.spriteIndex].drawCell(GameCanvas.graphics, this.animId, this.frame, x, y, flip);
        }
        int duration = GameCanvas.sprites[this.spriteIndex].getCellWidth(this.animId, this.frame);
        // animDone is true only for the call that passes the last frame, so a check must come
        // right after that drawFrame.
        this.animDone = false;
        if(duration != 0) {
            ++this.frameTimer;
            if(duration <= this.frameTimer) {
                this.frameTimer = 0;
                ++this.frame;
                if(this.frame >= GameCanvas.sprites[this.spriteIndex].getCellCount(this.animId)) {
                    // A looping animation wraps to 0; otherwise it stays on the last frame.
                    this.frame = this.loop ? 0 : this.frame - 1;
                    this.animDone = true;
                }
            }
        }
    }

    static {
        int[] sharedTable = new int[5];
        sharedTable[0] = 6031882;
        sharedTable[1] = 11555;
        sharedTable[2] = 6199;
        sharedTable[3] = 986949;
        sharedTable[4] = 4328514;
        int[] array = new int[5];
        array[0] = 130;
        array[1] = 8200;
        array[2] = 516;
        array[3] = 2049;
        array[4] = 1040;
        // One count per spot index, so the type 4 tick supports at most four spots.
        Actor.moversHeading = new int[4];
    }
}
