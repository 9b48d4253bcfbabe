/**
 * The player's actor, always in slot 0. States: 1 stands, 2 walks, 4 strikes, 121 runs.
 * Actions: 0 stand, 1 walk, 2 strike, 36 run.
 */
public final class Hero extends Actor {
    static int coins;
    /** 60 health fills the HUD bar. */
    static int maxHealth = 60;
    /** 1 while a power-up waits to be used with a double tap of fire. */
    static int powerUp;
    static Hero player;
    /** The enemy chasing the hero. */
    static Actor target;
    int health;
    /** Ticks the hero cannot be hurt after a hit. */
    int restartCounter;
    /** Runner jump height in pixels, and its speed; a fall into a gap makes it negative. */
    int z;
    int vz;
    /** Ticks since the hero reached the exit; the results follow after 30. */
    int exitTicks;

    Hero() {
        player = this;
    }

    boolean init(int slot, int object, boolean persistent) {
        super.init(slot, object, persistent);
        vx = 0;
        health = maxHealth;
        z = 0;
        vz = 0;
        exitTicks = 0;
        // The runner hero starts 24 pixels left of the screen.
        attrs[23] = 24;
        begin();
        return true;
    }

    /** Back to plain control: standing, or running in runner levels. */
    void begin() {
        clearFlags(0x40000100);
        timer = 0;
        if (GameCanvas.runnerLevel) {
            state = 121;
            setAction(36);
        } else {
            state = 1;
            setAction(0);
        }
    }

    void act() {
        sharedCounter++;
        if (restartCounter > 0) {
            restartCounter--;
        }
        // Screen 15 ran to its end: the power-up turns into power mode.
        if (hasFlags(0x40000100)) {
            clearFlags(0x40000100);
            GameCanvas.setPowerMode(true);
            powerUp = 0;
            GameCanvas.flashTimer = 0;
            GameCanvas.redrawNeeded = true;
        }
        if (hasFlags(0x42000000)) {
            clearFlags(0x42000000);
        }
        if (exitTicks > 0) {
            if (++exitTicks > 30) {
                GameCanvas.setScreen(19);
            }
            return;
        }
        if (GameCanvas.runnerLevel) {
            run();
            return;
        }
        GameCanvas.setCameraTarget(x >> 8, (y >> 8) - 7);
        if (GameCanvas.cutsceneIndex >= 0) {
            return;
        }
        if (powerUp > 0 && GameCanvas.keyDoubleTapped(16384)) {
            GameCanvas.setScreen(15);
            return;
        }
        int speed = GameCanvas.powerMode ? 3 : 2;
        int dx = (GameCanvas.keyDown(8) ? speed : 0) - (GameCanvas.keyDown(4) ? speed : 0);
        int dy = (GameCanvas.keyDown(2) ? speed : 0) - (GameCanvas.keyDown(1) ? speed : 0);
        if (dx != 0) {
            setFacing(dx < 0 ? 1 : 0);
        }
        // Fire strikes for 6 ticks.
        if (state == 4 && ++timer < 6) {
            return;
        }
        if (GameCanvas.keyDown(16384) && state != 4) {
            state = 4;
            timer = 0;
            setAction(2);
            return;
        }
        state = dx != 0 || dy != 0 ? 2 : 1;
        setAction(state == 2 ? 1 : 0);
        x += dx << 8;
        GameCanvas.resolveCollision(0);
        y += dy << 8;
        GameCanvas.resolveCollision(0);
    }

    // Up and down change lane, fire jumps; a gap ahead (attribute 2 at -1) makes the jump hold
    // until the gap has passed.
    private void run() {
        if (x < 64 << 8) {
            x += 512;
        }
        int lane = ((y >> 8) - 114) / 17;
        if (GameCanvas.keyHit(1) && lane > 0) {
            y -= 17 << 8;
        }
        if (GameCanvas.keyHit(2) && lane < 2) {
            y += 17 << 8;
        }
        boolean gapAhead = attrs[2] == -1 && GameCanvas.gapEnd > (x >> 8) - 5;
        if (attrs[2] == -1 && !gapAhead) {
            attrs[2] = 0;
        }
        if (z == 0 && vz == 0) {
            if (GameCanvas.keyDown(16384)) {
                vz = 3;
            } else if (GameCanvas.checkRunnerCollision(this) == 3) {
                vz = -3;
            }
        }
        z += vz;
        if (z >= 24) {
            z = 24;
            vz = gapAhead ? 0 : -3;
        }
        if (vz < 0 && z <= 0) {
            // Over a gap the hero falls on; once its feet reach the bottom a life is lost.
            int ground = GameCanvas.checkRunnerCollision(this);
            if (ground == 2) {
                GameCanvas.fallCount++;
                GameCanvas.setScreen(24);
                return;
            }
            if (z == 0 && ground != 3) {
                vz = 0;
            }
        }
        if (z == 0 && vz == 0) {
            setAction(36);
        }
        // The story runner ends once its last segment is the leftmost one.
        if (!GameCanvas.endlessMode && GameCanvas.leftSegment >= GameCanvas.segmentCount - 1) {
            GameCanvas.scrollSpeed = 0;
            leave();
            return;
        }
        if (GameCanvas.endlessMode) {
            // Extra enemies come faster as the run goes on: every 60 ticks at first, every 20 at
            // the end.
            spawnLevel = GameCanvas.endlessTicks / 200;
            if (++spawnTimer >= Math.max(60 - spawnLevel * 8, 20)) {
                spawnTimer = 0;
                Actor enemy = spawn(14, 31, 0, 114 + GameCanvas.randomRange(0, 2) * 17 << 8, false);
                if (enemy != null) {
                    enemy.travelTicks = 33;
                    enemy.x = 16384 - enemy.vx * 33;
                }
            }
        }
    }

    /** Runner levels test the hero's feet: rows 118..135 standing, higher while it jumps. */
    void getBounds(int kind, short[] rect) {
        super.getBounds(kind, rect);
        if (GameCanvas.runnerLevel) {
            rect[1] = (short) (118 - z);
            rect[3] = (short) (135 - z);
        }
    }

    /** Closes the bars; the results follow. */
    void leave() {
        exitTicks = 1;
        GameCanvas.letterbox = true;
        GameCanvas.panelDir = -1;
        GameCanvas.panelFlag = true;
    }

    /** True while the hero's strike, its body stretched 10 pixels ahead, reaches the actor. */
    boolean strikes(Actor other) {
        if (state != 4) {
            return false;
        }
        getBounds(1, tmpRect);
        getBounds(1, boundsRect);
        GameCanvas.moveRect(boundsRect, facing == 1 ? -10 : 10, 0);
        GameCanvas.unionRect(tmpRect, boundsRect);
        return collide(other, tmpRect, false);
    }

    void hurt(int amount) {
        if (restartCounter > 0 || GameCanvas.powerMode) {
            return;
        }
        health -= amount;
        restartCounter = 20;
        GameCanvas.hitCount++;
        GameCanvas.hudActor.setFlags(0x40004000);
        GameCanvas.redrawNeeded = true;
        GameCanvas.shaking = true;
        GameCanvas.shakeTicks = 4;
        if (health <= 0) {
            GameCanvas.setScreen(24);
        }
    }

    /** Endless: every 5 coins or enemies beaten add 25 ticks, up to the full 300. */
    void bonus() {
        if (GameCanvas.endlessMode && ++GameCanvas.bonusCounter >= 5) {
            GameCanvas.bonusCounter = 0;
            GameCanvas.timeLeft = Math.min(GameCanvas.timeLeft + 25, 300);
        }
    }
}
