import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One actor of the world: GameCanvas keeps 50 in a pool, spawns one for each level object that
 * enters the view, and calls tick() then act() every frame.
 */
public class Actor {
    /** Body boxes and other rectangles as (left, top, right, bottom). */
    static short[] tmpRect = new short[4];
    static short[] boundsRect = new short[4];
    /** Push, in 8.8 fixed point, that moves the box given to collide out of what it hit. */
    static int pushX;
    static int pushY;
    /** Ticks since the level started, shared by all actors for their timing. */
    static int sharedCounter;
    /** Endless mode: ticks since the last extra enemy, and how fast they come. */
    static int spawnTimer;
    static int spawnLevel;
    /** HUD frames of the loading spinner. */
    static final int[] spinnerFrames = {22, 23, 24, 25};
    /** One byte per tile of collision layer 2; solid actors set their tileFlags there. */
    static byte[] marks;
    static int spawnType;

    int slot;
    int objectIndex;
    int type;
    /** Position and speed in 8.8 fixed point; the position is the actor's feet. */
    int x;
    int y;
    int vx;
    int vy;
    /** Drawing order, larger on top; below 0 the actor is not drawn. */
    int depth;
    /**
     * Bits 0..7 are the object's own (word 1): 1 gone, 2 alerted, 4 kept active out of view,
     * 8 visible, 0x10 forgets the alert out of view, 0x20 used. 0x80000000 is set while active,
     * 0x40004000 blinks the HUD, 0x40000100 asks for power mode, 0x42000000 ends a cutscene.
     */
    int flags;
    int state;
    /** 0 right, 1 left (mirrored). */
    int facing;
    /** 28..31 the body box relative to the feet, 23 the runner start offset, 2 the gap flag. */
    short[] attrs = new short[32];
    int scriptIndex = -1;
    int scriptStep;
    int travelTicks;
    boolean persistent;
    int action;
    int animFrame;
    int timer;
    int startedStep;

    /** Takes the object's record, or the spawn type when object is -1; refuses a gone object. */
    boolean init(int slot, int object, boolean persistent) {
        short[] data = GameCanvas.objectData;
        if (object >= 0) {
            int at = GameCanvas.objectOffset[object];
            if ((data[at + 1] & 1) != 0) {
                return false;
            }
            type = data[at];
            flags = data[at + 1] & 0xff;
            action = data[at + 2];
            facing = data[at + 3];
            x = data[at + 4] << 8;
            y = data[at + 5] << 8;
        } else {
            type = spawnType;
            flags = GameCanvas.spriteFlagsA[type] & 0xff;
            action = 0;
            facing = 0;
            x = 0;
            y = 0;
        }
        this.slot = slot;
        this.objectIndex = object;
        this.persistent = persistent;
        // Runner coins ride the ground; runner enemies run at the hero 1 pixel a tick faster.
        vx = type == 7 ? GameCanvas.scrollSpeed : type == 14 ? GameCanvas.scrollSpeed - 256 : 0;
        vy = 0;
        depth = type == 10 ? -1 : y;
        state = 1;
        scriptIndex = -1;
        scriptStep = 0;
        startedStep = -1;
        travelTicks = 0;
        timer = 0;
        animFrame = 0;
        for (int i = 0; i < 32; i++) {
            attrs[i] = 0;
        }
        Sprite sprite = GameCanvas.sprites[GameCanvas.spriteIdx[type]];
        if (sprite != null && sprite.extraValues.length >= 4) {
            for (int i = 0; i < 4; i++) {
                attrs[28 + i] = sprite.extraValues[i];
            }
        }
        return true;
    }

    /** Persistent actors (the hero, cutscene actors) stay when their object leaves the view. */
    boolean release() {
        if (persistent) {
            return false;
        }
        markBody(false);
        slot = -1;
        return true;
    }

    void activate() {
        setFlags(0x80000000);
        refreshAnimation();
        markBody(true);
    }

    /** A solid actor marks the tiles under its body while it is active. */
    private void markBody(boolean on) {
        int solid = tileFlags();
        if (solid != 0) {
            getBounds(1, tmpRect);
            markTiles(tmpRect, on ? solid : 0, on ? 0 : solid);
        }
    }

    void deactivate() {
        flags = 0;
    }

    /** An inactive actor is gone for good and no longer kept in view. */
    void setActive(boolean active) {
        persistent = active;
        if (!active) {
            flags = flags & ~8 | 1;
            setAttr((short) 16385, flags & 0x300000ff);
        }
    }

    void tick() {
        flags |= 0x80000000;
        if (GameCanvas.runnerLevel) {
            x += vx;
            y += vy;
            if (travelTicks > 0) {
                travelTicks--;
            }
        }
        if (depth >= 0) {
            depth = y;
        }
        Sprite sprite = GameCanvas.sprites[GameCanvas.spriteIdx[type]];
        // Frames change every other tick; an animation without its loop bit holds its last frame.
        if (sprite != null && action >= 0 && (++timer & 1) == 0 && ++animFrame >= sprite.groupSizes[action]) {
            animFrame = (sprite.groupFlags[action] & 1) != 0 ? 0 : sprite.groupSizes[action] - 1;
        }
    }

    void act() {
        Hero hero = GameCanvas.hero;
        if (GameCanvas.runnerLevel) {
            actRunner(hero);
            return;
        }
        // Outside its script the world holds still during a cutscene.
        if (GameCanvas.cutsceneIndex >= 0) {
            return;
        }
        getBounds(1, tmpRect);
        boolean touching = collide(hero, tmpRect, false);
        switch (type) {
            case 1:
                actEnemy(hero, touching);
                break;
            case 2:
                if (touching) {
                    Hero.coins++;
                    GameCanvas.redrawNeeded = true;
                    remove();
                }
                break;
            case 3:
                if (touching) {
                    // The power-up waits on the HUD until flashTimer runs out.
                    Hero.powerUp = 1;
                    GameCanvas.flashTimer = 200;
                    GameCanvas.redrawNeeded = true;
                    GameCanvas.showMessage(77);
                    remove();
                }
                break;
            case 4:
                // The pit takes the hero once its feet are inside.
                if (GameCanvas.rectContains(tmpRect, hero.x >> 8, hero.y >> 8)) {
                    GameCanvas.fallCount++;
                    GameCanvas.setScreen(24);
                }
                break;
            case 5:
                if (touching && !hasFlags(0x20)) {
                    // The hero comes back here when a life is lost.
                    setFlags(0x20);
                    hero.setAttr((short) 0x4004, x >> 8);
                    hero.setAttr((short) 0x4005, y >> 8);
                    GameCanvas.saveCheckpoint();
                    GameCanvas.showMessage(76);
                }
                break;
            case 6:
                if (touching) {
                    GameCanvas.resultStats[3]++;
                    GameCanvas.showMessage(78);
                    remove();
                }
                break;
            case 8:
                // The guide starts its cutscene when the hero comes near, once.
                if (!hasFlags(1) && GameCanvas.manhattanApprox((hero.x - x) >> 8, (hero.y - y) >> 8) < 24) {
                    GameCanvas.cutsceneIndex = GameCanvas.findCutscene(objectIndex);
                    GameCanvas.cutsceneObject = objectIndex;
                    GameCanvas.cutsceneActor = this;
                }
                break;
            case 9:
                if (touching && hero.exitTicks == 0) {
                    hero.leave();
                }
                break;
            case 11:
                x += vx;
                y += vy;
                if (++state > 12) {
                    remove();
                }
                break;
            default:
                break;
        }
    }

    // Enemies wander until they see the hero, then chase it; a strike or power mode beats them.
    private void actEnemy(Hero hero, boolean touching) {
        int dx = (hero.x - x) >> 8;
        int dy = (hero.y - y) >> 8;
        int distance = GameCanvas.manhattanApprox(dx, dy);
        if (!hasFlags(2) && distance < 64 && GameCanvas.lineClear(x >> 8, (y >> 8) - 6, hero.x >> 8, (hero.y >> 8) - 6)) {
            setFlags(2);
            setAttr((short) 16385, flags & 0x300000ff);
        }
        if (hasFlags(2) && distance < 120) {
            int angle = GameCanvas.atan2(dx, dy);
            vx = GameCanvas.cosScaled(256, angle);
            vy = GameCanvas.sinScaled(256, angle);
            Hero.target = this;
        } else if (((sharedCounter + slot * 8) & 31) == 0) {
            // Every 32 ticks a wandering enemy stops or walks one of four ways.
            int way = GameCanvas.randomRange(0, 4);
            vx = way == 1 ? 128 : way == 2 ? -128 : 0;
            vy = way == 3 ? 128 : way == 4 ? -128 : 0;
        }
        if (vx != 0) {
            setFacing(vx < 0 ? 1 : 0);
        }
        setAction(vx != 0 || vy != 0 ? 1 : 0);
        x += vx;
        GameCanvas.resolveCollision(0);
        y += vy;
        GameCanvas.resolveCollision(0);
        if (GameCanvas.powerMode && touching || hero.strikes(this)) {
            GameCanvas.resultStats[2]++;
            GameCanvas.killCount++;
            remove();
        } else if (touching) {
            hero.hurt(10);
        }
    }

    // Runner actors scroll with the ground and meet the hero on its lane.
    private void actRunner(Hero hero) {
        int dx = (x - hero.x) >> 8;
        if (type == 7 && dx < 8 && dx > -8 && Math.abs((y - hero.y >> 8) - 6) < 9) {
            Hero.coins++;
            hero.bonus();
            remove();
            return;
        }
        if (type == 14 && travelTicks == 0 && state == 1 && Math.abs(y - hero.y) < 2048) {
            // A jumping hero beats the enemy it lands on; on the ground it is hit.
            state = 2;
            if (hero.z > 6) {
                GameCanvas.resultStats[2]++;
                GameCanvas.killCount++;
                hero.bonus();
                remove();
                return;
            }
            hero.hurt(10);
        }
        if (x < -64 << 8) {
            remove();
        }
    }

    /** Marks the object gone for good and frees the slot. */
    final void remove() {
        setActive(false);
        if (GameCanvas.releaseActor(slot) != null) {
            deactivate();
        }
    }

    void draw(Graphics g) {
        Sprite sprite = GameCanvas.sprites[GameCanvas.spriteIdx[type]];
        if (sprite == null || action < 0 || sprite.groupSizes[action] == 0) {
            return;
        }
        Image normal = sprite.image;
        int lift = 0;
        if (this == GameCanvas.hero) {
            lift = GameCanvas.hero.z;
            // In power mode the hero is drawn with its second palette.
            if (GameCanvas.powerMode) {
                sprite.image = GameCanvas.frameImages[sprite.imageId][1];
            }
        }
        sprite.drawFrame(sprite.groupEntries[action][animFrame], (x >> 8) - GameCanvas.camX,
                (y >> 8) - GameCanvas.camY - lift, facing == 1);
        sprite.image = normal;
    }

    /** Kind 1 is the body box in world pixels. */
    void getBounds(int kind, short[] rect) {
        rect[0] = (short) ((x >> 8) + attrs[28]);
        rect[1] = (short) ((y >> 8) + attrs[29]);
        rect[2] = (short) ((x >> 8) + attrs[30]);
        rect[3] = (short) ((y >> 8) + attrs[31]);
    }

    /** Ids with bit 0x4000 are words of the object record, others attrs[id & 0xff]. */
    final int getAttr(short id) {
        if ((id & 0x4000) != 0) {
            return objectIndex < 0 ? 0 : GameCanvas.objectData[GameCanvas.objectOffset[objectIndex] + (id & 0xff)];
        }
        return attrs[id & 0xff];
    }

    final void setAttr(short id, int value) {
        if ((id & 0x4000) == 0) {
            attrs[id & 0xff] = (short) value;
        } else if (objectIndex >= 0) {
            GameCanvas.setObjectAttr(objectIndex, id, value);
        }
    }

    /** True when every bit of mask is set. */
    final boolean hasFlags(int mask) {
        return (flags & mask) == mask;
    }

    final void setFlags(int mask) {
        flags |= mask;
    }

    final void clearFlags(int mask) {
        flags &= ~mask;
    }

    /** -1 turns the actor towards the hero. */
    final void setFacing(int way) {
        facing = way >= 0 ? way : GameCanvas.hero.x < x ? 1 : 0;
    }

    /** -1 keeps the current action; a new action starts from its first frame. */
    final void setAction(int next) {
        if (next >= 0 && next != action) {
            action = next;
            animFrame = 0;
        }
    }

    final void refreshAnimation() {
        animFrame = 0;
        timer = 0;
    }

    /** What a solid actor writes into the tiles it covers; 0 for actors that others pass. */
    final int tileFlags() {
        return GameCanvas.spriteFlagsB[type] & 0x0f;
    }

    /**
     * Script steps are 8 bytes: ticks, state, action, facing (-1 keeps), x and y moves per tick,
     * a line of the level's strings (-1 none) and flags (1 shows the banner). A line shows while
     * its step runs.
     */
    void runScript() {
        byte[] script = GameCanvas.cutsceneScripts[GameCanvas.cutsceneIndex][scriptIndex];
        int at = scriptStep * 8;
        if (at >= script.length) {
            return;
        }
        if (startedStep != scriptStep) {
            startedStep = scriptStep;
            timer = 0;
            state = script[at + 1];
            setAction(script[at + 2]);
            if (script[at + 3] >= 0) {
                setFacing(script[at + 3]);
            }
            if (script[at + 6] >= 0) {
                GameCanvas.dialogText = GameCanvas.levelStrings[script[at + 6]];
                GameCanvas.textStart = 0;
                GameCanvas.dialogBanner = (script[at + 7] & 1) != 0;
            }
        }
        x += script[at + 4] << 8;
        y += script[at + 5] << 8;
        if (++timer >= (script[at] & 0xff)) {
            scriptStep++;
            if (script[at + 6] >= 0) {
                GameCanvas.dialogText = null;
            }
        }
    }

    static final Actor spawn(int type, int action, int x, int y, boolean persistent) {
        spawnType = type;
        Actor actor = GameCanvas.spawnObject(-1, persistent);
        if (actor != null) {
            actor.x = x;
            actor.y = y;
            actor.depth = type == 10 ? -1 : y;
            actor.setAction(action);
            actor.activate();
        }
        return actor;
    }

    /** Tile type of collision layer 2; outside the map counts as wall (10). */
    static final int tileAt(int col, int row) {
        if (col < 0 || row < 0 || col >= GameCanvas.layerW[2] || row >= GameCanvas.layerH[2]) {
            return 10;
        }
        return GameCanvas.layerData[2][row * GameCanvas.layerW[2] + col];
    }

    /**
     * With an actor, tells whether rect overlaps its body. Without one, pushes rect out of the
     * walls, and with solid set out of the tiles that solid actors mark, along the axis that moves
     * it least. Example: a box 2 pixels into a wall on its right gets pushX -512.
     */
    static final boolean collide(Actor other, short[] rect, boolean solid) {
        pushX = 0;
        pushY = 0;
        if (other != null) {
            other.getBounds(1, boundsRect);
            return GameCanvas.rectsOverlap(rect, boundsRect);
        }
        for (int row = rect[1] >> 3; row <= rect[3] - 1 >> 3; row++) {
            for (int col = rect[0] >> 3; col <= rect[2] - 1 >> 3; col++) {
                if (tileAt(col, row) == 10 || solid && marks[row * GameCanvas.layerW[2] + col] != 0) {
                    int px = col * 8 + 8 - rect[0] < rect[2] - col * 8 ? col * 8 + 8 - rect[0] : col * 8 - rect[2];
                    int py = row * 8 + 8 - rect[1] < rect[3] - row * 8 ? row * 8 + 8 - rect[1] : row * 8 - rect[3];
                    if (Math.abs(px) < Math.abs(py)) {
                        if (Math.abs(px) > Math.abs(pushX)) {
                            pushX = px;
                        }
                    } else if (Math.abs(py) > Math.abs(pushY)) {
                        pushY = py;
                    }
                }
            }
        }
        pushX <<= 8;
        pushY <<= 8;
        return pushX != 0 || pushY != 0;
    }

    /** Sets the bits of set and clears those of clear in every tile that rect covers. */
    static final void markTiles(short[] rect, int set, int clear) {
        for (int row = Math.max(rect[1] >> 3, 0); row <= rect[3] - 1 >> 3 && row < GameCanvas.layerH[2]; row++) {
            for (int col = Math.max(rect[0] >> 3, 0); col <= rect[2] - 1 >> 3 && col < GameCanvas.layerW[2]; col++) {
                int at = row * GameCanvas.layerW[2] + col;
                marks[at] = (byte) (marks[at] & ~clear | set);
            }
        }
    }

    static final void prepareLevel() {
        marks = new byte[GameCanvas.layerW[2] * GameCanvas.layerH[2]];
    }

    /** A spark flies off the hero for 12 ticks. */
    static final void spawnSpark() {
        Hero hero = GameCanvas.hero;
        Actor spark = spawn(11, 0, hero.x, hero.y - 1792, false);
        if (spark != null) {
            int angle = GameCanvas.randomRange(0, 255);
            spark.vx = GameCanvas.cosScaled(512, angle);
            spark.vy = GameCanvas.sinScaled(512, angle);
            spark.state = 0;
        }
    }

    static final void drawSpinner(Graphics g, int frame, int x, int y) {
        GameCanvas.sprites[GameCanvas.spriteIdx[10]].drawFrame(frame, x, y, false);
    }
}
