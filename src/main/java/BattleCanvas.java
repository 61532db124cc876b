/*
 * A side-scrolling sword-fighting game for a MIDP device, run entirely from one Canvas. A
 * background thread requests a repaint about every 40 ms. Each paint call advances the game by one
 * frame, draws it into an off-screen image and copies that image to the screen. paint picks one
 * screen per frame in a fixed priority: loading, settings, about, help, main menu, pause, title
 * sequence, then gameplay. It then draws the shared overlays for fades, stage clear, ending, area
 * intro, game over and player death. Key events only set boolean flags that paint polls; start2
 * builds each level through fg, cvc and spawn, and actors then run a byte-coded state machine that
 * resolves attacks through hit and level completion through checkgoal.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in fields of this one object. Positions are world pixels, and the camera
 * offset cx/cy is subtracted only when drawing. Most timers are byte or short counters that paint
 * advances once per frame, so their thresholds are counts of frames.
 */
public class BattleCanvas extends Canvas implements Runnable, CommandListener {
    protected boolean paused = false;
    boolean running = true;
    /**
     * run() reads this on the game thread while startGameThread() and onIdle() write it from other
     * threads, hence volatile. run() keeps looping only while this still refers to its own thread.
     */
    volatile Thread gameThread = null;
    private Form form = null;
    private gameMidlet midlet;
    /**
     * Off-screen frame of vieww by viewh pixels, created on the first loading frame; g draws into
     * it and paint copies it to the real screen as its last step.
     */
    Image buff;
    Graphics g;
    Font font = null;
    int fontHeight;
    boolean initialized = false;
    Random rndGen = null;
    /**
     * Toggled on the settings screen; every sound or vibration call also checks that
     * midlet.effects is not null.
     */
    boolean soundOn;
    boolean vibrationOn;
    /**
     * Held-key flags: keyPressed sets each one and keyReleased clears it, and paint polls them
     * once per frame. A key pressed and released between two paints is therefore never seen.
     */
    boolean leftKey;
    boolean rightKey;
    boolean upKey;
    boolean downKey;
    boolean key1;
    boolean key2;
    boolean key3;
    boolean key4;
    boolean keyFire;
    boolean key6;
    boolean key7;
    boolean key8;
    boolean key9;
    boolean key0;
    boolean keySelect;
    boolean keyHash;
    boolean keyStar;
    boolean keyLSoft;
    boolean keyRSoft;
    boolean pushedKey;
    /**
     * Frames the matching keys have been held, reset to 0 on release. Menus act only when a count
     * equals 1, so one press triggers one action however long the key is held.
     */
    int fireCount;
    int rsoftCount;
    int key9Count;
    int key1Count;
    int key3Count;
    int key7Count;
    int upCount;
    int downCount;
    /**
     * Frame counter behind the blinking start prompts on the story and title screens.
     */
    int blinkcount = 0;
    /**
     * Scratch values for the jump shadow: the ground height under the jumping player and the
     * shadow's vertical offset.
     */
    int playery = 0;
    int playerz = 0;
    /**
     * Logical screen size. The off-screen image, the clip rectangles, the HUD and the camera
     * clamps are all sized from these values.
     */
    short vieww = 176;
    short viewh = 204;
    /**
     * 0 while a level is being played; set to 1 when it is won, then counted up by paint to 100,
     * which fades out at 80 and loads the next level at 100.
     */
    byte goal = 0;
    /**
     * Area-intro counter: 1 starts it, the title text shows from 6, the screen is held covered
     * while it is below 30, and it drops back to 0 after 35.
     */
    byte stage = 0;
    /**
     * Player-death counter: the knockdown and splash states set it to 1, paint takes a life on 1
     * and rebuilds the level on 20.
     */
    byte pdead = 0;
    /**
     * fadeOut counts up from 1 and grows colour bars over the screen; fadeIn counts down to 0 and
     * shrinks them away.
     */
    byte fadeOut = 0;
    byte fadeIn = 0;
    byte gameover = 0;
    /**
     * Menu screens: nonzero means the screen is open, and menuscr, ps and submenu hold the
     * highlighted row from 1. paint tests submenu, aboutcut, help, menuscr and ps in that order.
     * So a screen opened from a menu covers it, and the menu shows again once the opened one
     * returns to 0.
     */
    byte menuscr = 0;
    byte ps = 0;
    byte submenu = 0;
    byte aboutcut = 0;
    /**
     * Scroll offset in pixels of the instructions text; 0 closes that screen.
     */
    short help = 0;
    short ending = 0;
    /**
     * Title sequence counter: 1 starts it, 80/81 holds the story picture, 99/100 holds the
     * animated title, and values above 100 run a fade and a level start. At 0 gameplay is drawn
     * instead.
     */
    byte cin = 0;
    byte flag = 0;
    /**
     * Loading step, advanced once per paint up to 99. Steps 1 to 10 load one resource each, and
     * step 10 calls restart.
     */
    byte loadm;
    /**
     * Cyclic frame counters: anim runs 1..2, anim4 1..4, anim5 1..5 and so on up to anim100, each
     * wrapping back to 1. Code tests for one value to do something every N frames.
     */
    byte anim;
    byte anim4;
    byte anim5;
    byte anim10;
    byte anim20;
    byte anim50;
    byte anim100;
    /**
     * Current level 1..5; 0 is the empty map kept behind the title sequence.
     */
    byte mapno;
    byte maxlevel = 5;
    byte lives;
    /**
     * Camera top-left in world pixels.
     */
    short cx;
    short cy;
    /**
     * Scroll positions of repeating background strips. Each is kept within one strip period so the
     * tiling loops that start from it cover the left edge.
     */
    short forx;
    short groundx;
    short floorx;
    short treex;
    short hilx;
    /**
     * Last touch position and whether the pointer is down, as recorded by the pointer callbacks.
     */
    int pointerX;
    int pointerY;
    int pointerDown;
    /**
     * Level-building origin: start2 copies bsx into offx, so every coordinate given to spawn and
     * cvc while a level is built is shifted right by 100 pixels.
     */
    short bsx = 100;
    short bsy = 100;
    short ex = (short) (bsy + 270);
    short tx = (short) (bsx + 330);
    /**
     * Per-level camera limits set by start2: cx is kept between minscrx and maxcx - vieww, and cy
     * between minscry and mapmaxy - viewh.
     */
    short maxcx;
    short minscrx;
    short minscry;
    short mapmaxy;
    int score;
    /**
     * Set to 1 once the camera comes within 50 pixels of maxcx; checkgoal can only finish the
     * level after that.
     */
    byte castle;
    /**
     * 1 on level 1, 2 on levels 2 and 3, 3 on levels 4 and 5. It raises enemy speed and how often
     * enemies try to attack.
     */
    byte difficulty;
    /**
     * Pixels added to cx each gameplay frame. On level 3 it is 1 on every fifth frame, so the
     * camera and the player it pushes creep forward.
     */
    byte autoscroll;
    /**
     * Actor slot of the player as returned by spawn. Enemies, pickups and the camera all use it as
     * their target.
     */
    byte plrno;
    /**
     * 0 or 1, flipping every two frames; added to an actor's base frame to alternate between two
     * walking frames.
     */
    byte aniphase;
    byte maxhp = 120;
    /**
     * Offset added to positions by spawn and cvc. It is nonzero only during start2, which sets it
     * to bsx and resets it to 0 at the end.
     */
    byte offx;
    byte offy;
    /**
     * Size in pixels of one ground grid cell: world x maps to column x / tilew and y to row y /
     * tileh. A ground value times tileh gives a height in pixels.
     */
    byte tilew = 10;
    byte tileh = 10;
    /**
     * Capacity of the actor table; plrc is the highest slot filled since the last start2, and
     * loops over 1..plrc cover every actor created.
     */
    byte plrmax = 20;
    byte plrc;
    /**
     * How far cx moved between the last two gameplay frames; the parallax layers scroll by it.
     */
    byte rcam;
    /**
     * When 1, this frame skips drawing and the final copy to the screen while the logic still
     * runs. paint sets it only when viewh is 128 and anim is 1.
     */
    byte nbv;
    short lastcx;
    /**
     * Slots 1..plrmax hold actors; slot 0 is allocated at load time but spawn never fills it.
     */
    Actor[] plr = new Actor[plrmax + 1];
    // ground height of every map tile, in tiles
    byte[][] ground = new byte[110][40];
    /**
     * Image slots: 0, 1 and 5 hold sprite sheets, 4 the font strip, 3 the logo, 6 the story
     * picture, 10 the title and 7 to 9 the ending pictures. Several are set back to null once
     * their screen is over.
     */
    Image[] spr = new Image[11];
    /**
     * Decor table, 1-based: fxx/fxy give a world position and fxt the frame to draw, with 0
     * marking a free slot. mfx is the highest slot in use; cvc fills the table and start2 clears
     * it.
     */
    byte maxfx = 75;
    byte mfx = 0;
    short[] fxx = new short[maxfx + 1];
    short[] fxy = new short[maxfx + 1];
    byte[] fxt = new byte[maxfx + 1];
    /**
     * Sprite frame table indexed by frame number: sx2/sy2 give the frame's top-left in its sheet
     * and asiz/wsiz its width and height. cgraphic fills it during loading.
     */
    byte maxspr = 60;
    short[] sx2 = new short[maxspr + 1];
    short[] sy2 = new short[maxspr + 1];
    byte[] asiz = new byte[maxspr + 1];
    byte[] wsiz = new byte[maxspr + 1];
    /**
     * Depth order built by sortactors: sortorder[1..sortcount] lists actor slots from far to near,
     * with at most gridmax entries.
     */
    byte gridmax = plrmax;
    byte sortcount;
    byte[] sortorder = new byte[gridmax + 1];

    /**
     * One game object: player, enemy, pickup or prop. x and y give its ground position, and z is
     * its height, negative above the floor. dx/dy/dz are per-frame velocities, kind is the state
     * it returns to when idle, and base is the first frame of its animation set. state, timer and
     * sub drive its current action.
     */
    class Actor {
        short x;
        short y;
        short z;
        short targetx;
        short targety;
        byte dx;
        byte dy;
        byte dz;
        byte hp;
        byte guard;
        byte side;
        byte dir;
        byte flank;
        byte fi;
        byte immune;
        byte state;
        byte tag;
        byte sub;
        short timer;
        byte drawx;
        byte drawy;
        byte base;
        byte kind;
    }

    /**
     * Returns a value in 0..ceil-1: the remainder of a signed random int with its sign dropped.
     * For example, nextInt() giving -7 with ceil 4 leaves -3, returned as 3.
     */
    public int ran(int ceil) {
        int test = this.rndGen.nextInt() % ceil;
        if (test < 0) {
            test *= -1;
        }
        return test;
    }

    /**
     * Loads an image from the root of the application's resources and returns null on any failure
     * instead of throwing. Callers that need the image try again on a later frame.
     */
    public Image safeimg(String n) {

        Image m = null;
        try {
            m = Image.createImage("/" + n);
        } catch (Exception e) {

            return null;
        }
        out(n + " loaded");
        return m;
    }

    void out(String txt) {
        System.out.println(txt);
    }

    /**
     * Knocks out every active side-2 actor, including ones still waiting off screen. hp 0 and
     * state 11 start the fall-and-vanish sequence, and side 0 keeps them out of hit() and the
     * aerial auto-attack. It then asks checkgoal to finish the level if that has not happened yet.
     */
    void check() {
        for (int a = 1; a <= this.plrc; a++) {
            if (this.plr[a].side == 2 &&
                this.plr[a].state > 0) {
                this.plr[a].hp = 0;
                playb(this.plr[a], (byte) 11);
                this.plr[a].side = 0;
            }
        }

        if (this.goal < 1) {
            checkgoal();
        }
    }

    /**
     * Finishes the level once no actor of kind 23 to 26 has hp left and castle is set. goal
     * becomes 1 before check() is called, so check's own test sees goal at 1 and the two methods
     * do not call each other again.
     */
    void checkgoal() {
        if (this.goal < 1) {
            // Only the stronger kinds 23 to 26 are counted; living kind 21 and 22 enemies do not
            // block the level's end.
            int tot = 0;
            for (int a = 1; a <= this.plrc; a++) {
                if (this.plr[a].kind == 23 &&
                        this.plr[a].hp > 0) {
                    tot++;
                }
                if (this.plr[a].kind == 24 &&
                        this.plr[a].hp > 0) {
                    tot++;
                }
                if (this.plr[a].kind == 25 &&
                        this.plr[a].hp > 0) {
                    tot++;
                }
                if (this.plr[a].kind == 26 &&
                        this.plr[a].hp > 0) {
                    tot++;
                }
            }
            if (tot < 1 &&
                this.castle > 0) {
                this.goal = 1;
                check();
            }
        }
    }

    /**
     * Shorthand for a decor piece at height 0.
     */
    int wall(int sx, int sy, int type) {
        return cvc(sx, sy, 0, type);
    }

    /**
     * Stores a decor graphic in the first free fx slot and, for some types, also rewrites the
     * ground grid under it. It returns the slot, or 0 when all maxfx slots are taken. The type is
     * both the frame draw2 uses and the selector for the ground shape.
     */
    int cvc(int sx, int sy, int sz, int type) {
        // Ground cells come from the position lifted by sz, but the graphic is stored at the
        // unlifted y. Example during start2 with offx 100: cvc(167,155,-10,14) gives wx0 267, wy0
        // 165, cell (26,16) and wz -1. fg then writes height -1 to columns 26..33 of row 16 and
        // 27..32 of row 17, and the graphic is stored at (267,155).
        int wx0 = sx + this.offx;
        int wy0 = sy + (this.offy - sz);
        int wx = wx0 / this.tilew;
        int wy = wy0 / this.tileh;
        // Heights are stored in tiles: sz -10 becomes -1, which reads back as a floor 10 pixels
        // above level ground.
        int wz = sz / this.tileh;
        for (int a = 1; a <= this.maxfx; a++) {
            if (this.fxt[a] < 1) {
                this.fxx[a] = (short) wx0;
                this.fxy[a] = (short) (wy0 + sz);
                this.fxt[a] = (byte) type;

                // Only types 7, 3, 14 and 11 change the ground; every other type is drawn and
                // nothing else.
                if (type == 7) {
                    fg(wx, wy, 1, 2, wz);
                }
                if (type == 3) {
                    fg(wx, wy, 2, 1, wz);
                }
                if (type == 14) {
                    fg(wx, wy, 8, 1, wz);
                    fg(wx + 1, wy + 1, 6, 1, wz);
                }
                // Height -100 reads back as -1000 pixels, so these 6x3 cells starting two rows
                // below the anchor block movement like a wall.
                if (type == 11) {
                    fg(wx, wy + 2, 6, 3, -100);
                }
                // mfx only grows between level builds, so the decor draw loop reaches every slot
                // used.
                if (a > this.mfx) {
                    this.mfx = (byte) a;
                }
                return a;
            }
        }
        return 0;
    }

    /**
     * Fills the first free actor slot (state 0 or less) and returns its index, or 0 when all
     * plrmax slots are busy. The state argument becomes the actor's kind, side defaults to 2, and
     * hp and draw offset are then set per kind.
     */
    public int spawn(int startx, int starty, int startz, byte state, int frame) {
        int wx = startx + this.offx;
        int wy = starty + this.offy;
        for (int a = 1; a <= this.plrmax; a++) {
            if (this.plr[a].state <= 0) {
                this.plr[a].x = (short) wx;
                // Same lift rule as cvc: y is raised by -startz and z holds it back, so y + z, the
                // drawn position, equals wy. Example in map 1: spawn(185,161,-20,...) gives x 285,
                // y 181, z -20.
                this.plr[a].y = (short) (wy - startz);
                this.plr[a].z = (short) startz;
                this.plr[a].hp = 0;
                // guard is worn down by each hit's al value; a hit that leaves it at 0 or less
                // turns into a knockdown.
                this.plr[a].guard = 100;
                this.plr[a].fi = (byte) frame;
                this.plr[a].drawx = 0;
                this.plr[a].drawy = 0;
                this.plr[a].dir = 1;
                this.plr[a].kind = this.plr[a].state = state;
                this.plr[a].side = 2;
                this.plr[a].timer = 0;
                // Short invulnerability: hit() skips actors whose immune is above 0, and the move
                // loop counts it down once per frame.
                this.plr[a].immune = 2;
                this.plr[a].base = (byte) frame;
                this.plr[a].tag = 0;
                playb(this.plr[a], state);
                halt(this.plr[a]);
                // Kinds 2 and 13 get side 0, which no attacker's side matches in hit(), so they
                // cannot be damaged.
                if (state == 2 || state == 13) {
                    this.plr[a].side = 0;
                }
                // Kind 1 is the player: side 1 opposes the enemies' side 2, and it starts with
                // full maxhp.
                if (state == 1) {
                    this.plr[a].drawx = -11;
                    this.plr[a].side = 1;
                    this.plr[a].hp = this.maxhp;
                }
                // Enemy kinds 21 to 26 get hp 20, 20, 40, 40, 60 and 100. drawx shifts the sprite
                // left of x, further for the wider kinds.
                if (state == 21) {
                    this.plr[a].drawx = -11;
                    this.plr[a].hp = 20;
                }
                if (state == 22) {
                    this.plr[a].drawx = -11;
                    this.plr[a].hp = 20;
                }
                if (state == 23) {
                    this.plr[a].drawx = -15;
                    this.plr[a].hp = 40;
                }
                if (state == 24) {
                    this.plr[a].drawx = -11;
                    this.plr[a].hp = 40;
                }
                if (state == 25) {
                    this.plr[a].drawx = -15;
                    this.plr[a].hp = 60;
                }
                if (state == 26) {
                    this.plr[a].drawx = -15;
                    this.plr[a].hp = 100;
                }
                // waits off screen until the player comes near
                playb(this.plr[a], (byte) 51);
                if (a > this.plrc) {
                    this.plrc = (byte) a;
                }
                return a;
            }
        }
        return 0;
    }

    /**
     * Switches an actor to a new state, restarting its timer and sub counters and zeroing its
     * velocity. State 0 also clears side and hp, which frees the slot for spawn.
     */
    void playb(Actor b, byte state) {
        halt(b);
        b.state = state;
        b.timer = 0;
        b.sub = 0;

        if (state == 0) {
            b.side = 0;
            b.hp = 0;
        }
    }

    void halt(Actor b) {
        b.dx = 0;
        b.dy = 0;
        b.dz = 0;
    }

    /**
     * Frees a slot: state 0 lets spawn reuse it, and kind 0 keeps checkgoal from counting it. Its
     * position is reset to ground cell (1,1).
     */
    void clearactor(Actor b) {
        b.x = 10;
        b.y = 10;
        b.hp = 0;
        b.kind = 0;
        b.state = 0;
        b.side = 0;
        b.fi = 0;
    }

    /**
     * Fills a w by h block of the ground grid, from column x and row y, with one height in tiles.
     * 0 is floor level and negative values are raised (-100 acts as a wall). Positive values lie
     * below the floor, and actors over them fall. y below 0 is clamped to 0 but x is not, so
     * callers keep columns within 0..109 and rows below 40.
     */
    void fg(int x, int y, int w, int h, int height) {
        if (y < 0) {
            y = 0;
        }
        for (int a = x; a <= x - 1 + w; a++) {
            for (int b = y; b <= y - 1 + h; b++) {
                this.ground[a][b] = (byte) height;
            }
        }
    }

    /**
     * Menu version of the press counters: up and down also count keys 2 and 8, and fire counts the
     * left soft key, select or fire.
     */
    void countkeys() {
        if (!this.upKey && !this.key2) {
            this.upCount = 0;
        } else {
            this.upCount++;
        }
        if (!this.downKey && !this.key8) {
            this.downCount = 0;
        } else {
            this.downCount++;
        }
        if (!this.keyLSoft && !this.keySelect && !this.keyFire) {
            this.fireCount = 0;
        } else {
            this.fireCount++;
        }
        if (this.keyRSoft) {
            this.rsoftCount++;
        } else {
            this.rsoftCount = 0;
        }
    }

    /**
     * In-game version: only the left soft key feeds fireCount, which opens the pause menu, so key
     * 5 stays a plain attack flag.
     */
    void countgamekeys() {
        if (!this.upKey && !this.key2) {
            this.upCount = 0;
        } else {
            this.upCount++;
        }
        if (!this.downKey && !this.key8) {
            this.downCount = 0;
        } else {
            this.downCount++;
        }
        if (this.keyLSoft) {
            this.fireCount++;
        } else {
            this.fireCount = 0;
        }
        if (this.keyRSoft) {
            this.rsoftCount++;
        } else {
            this.rsoftCount = 0;
        }
    }

    /**
     * Drops every held-key flag, so a key still held when a screen changes does nothing on the new
     * screen until it is pressed again.
     */
    void clearinput() {
        this.pushedKey = false;
        this.upKey = false;
        this.downKey = false;
        this.leftKey = false;
        this.rightKey = false;
        this.keySelect = false;
        this.keyFire = false;
        this.key1 = false;
        this.key2 = false;
        this.key3 = false;
        this.key4 = false;
        this.keyFire = false;
        this.key6 = false;
        this.key7 = false;
        this.key8 = false;
        this.key9 = false;
        this.key0 = false;
        this.keyLSoft = false;
        this.keyRSoft = false;
        this.keyHash = false;
        this.keyStar = false;
    }

    /**
     * Returns to the title. It frees the ending images, rebuilds the empty map 0 and resets lives
     * and score. cin is set to 1 after start2 has zeroed it, so the next paint starts the title
     * sequence.
     */
    void restart() {
        this.spr[7] = null;
        this.spr[8] = null;
        this.spr[9] = null;
        Runtime.getRuntime().gc();
        start2((byte) 0);
        this.lives = 3;
        this.score = 0;
        this.cin = 1;
    }


    /**
     * Builds level m. offx is set to bsx (100) first, so every spawn and cvc call below is shifted
     * right by 100, and it is reset to 0 at the end. The actor and decor tables are wiped, the top
     * 16 ground rows become walls, and a block per map lays the ground, camera limits, decor,
     * props, enemies and player.
     */
    void start2(byte m) {
        this.cx = (short) (this.offx = (byte) this.bsx);
        this.offy = 0;
        this.cy = 0;
        this.mapno = m;

        // Slots are cleared before anything is spawned, so spawn finds them free again from slot
        // 1.
        for (int a = 1; a <= this.plrmax; a++) {
            clearactor(this.plr[a]);
        }
        for (int a = 1; a <= this.maxfx; a++) {
            this.fxt[a] = 0;
        }
        this.plrc = 0;
        this.mfx = 0;

        // Rows 0..15 of columns 0..79 get wall height; each map then opens its own walkable band
        // below them.
        fg(0, 0, 80, 16, -100);

        this.autoscroll = 0;
        this.castle = 0;
        this.difficulty = 1;
        // Map 0 and map 1 use difficulty 1, maps 2 and 3 use 2, and maps 4 and 5 use 3.
        if (this.mapno > 1) {
            this.difficulty = 2;
        }
        if (this.mapno > 3) {
            this.difficulty = 3;
        }

        // Every sequence counter is reset. fadeIn 20 and stage 1 start the area intro on the next
        // frame.
        this.cin = 0;
        this.ending = 0;
        this.gameover = 0;
        this.goal = 0;
        this.fadeOut = 0;
        this.fadeIn = 20;
        this.stage = 1;
        this.plrno = 0;

        // Map 1: rows 16..20 become floor and rows 21..24 walls (the second fill overwrites row
        // 21), leaving a walkable band from y 160 to 209.
        if (this.mapno == 1) {
            fg(0, 16, 80, 6, 0);
            fg(0, 21, 80, 4, -100);
        }
        // Maps 2 and 3 put height 1, below the floor, across a band of rows; actors that walk onto
        // it fall. Decor pieces placed below lay floor or platforms over parts of it.
        if (this.mapno == 2) {
            fg(0, 15, 80, 4, 1);
        }
        if (this.mapno == 3) {
            fg(0, 13, 80, 4, 1);
        }
        // Map 4 walls off rows 0..17 and puts its below-floor band in rows 18..24.
        if (this.mapno == 4) {
            fg(0, 0, 80, 18, -100);

            fg(0, 18, 80, 7, 1);
        }

        if (this.mapno == 5) {
            fg(0, 15, 80, 7, 0);
            fg(0, 21, 80, 4, -100);
        }

        // Camera limits include offx/offy so they match the shifted coordinates. For map 1 maxcx
        // is 503, so cx stops at 503 - 176 = 327 and castle is set once cx reaches 277.
        if (this.mapno == 1) {
            this.mapmaxy = (short) (this.offy + 131);
            this.minscry = (short) (this.offy + 15);
            this.minscrx = (short) (this.offx + 6);
            this.maxcx = (short) (this.offx + 403);

            cvc(167, 155, -10, 14);
            cvc(257, 152, -10, 14);
            spawn(296, 222, 0, (byte) 2, 10);
            cvc(213, 140, -20, 14);
            spawn(185, 161, -20, (byte) 2, 10);
            spawn(285, 154, -20, (byte) 2, 10);
            spawn(215, 222, 0, (byte) 2, 10);
            spawn(268, 153, -20, (byte) 2, 10);
            spawn(320, 223, 0, (byte) 2, 10);
            spawn(345, 224, 0, (byte) 2, 10);
            spawn(372, 218, 0, (byte) 2, 10);
            spawn(47, 174, 0, (byte) 2, 10);
            cvc(6, 120, 0, 11);
            spawn(134, 171, 0, (byte) 2, 10);
            spawn(42, 232, 0, (byte) 2, 10);

            spawn(347, 177, 0, (byte) 22, 31);
            spawn(391, 177, 0, (byte) 22, 31);

            spawn(370, 190, 0, (byte) 23, 31);

            spawn(188, 163, -10, (byte) 21, 31);
            spawn(250, 177, 0, (byte) 21, 31);
            spawn(258, 152, -20, (byte) 22, 31);


            // plrno keeps the player's slot; if every slot is already taken it stays 0.
            int aa = spawn(26, 194, 0, (byte) 1, 41);

            if (aa > 0) {
                this.plrno = (byte) aa;
            }

            cvc(75, 154, -10, 14);
        }

        if (this.mapno == 2) {
            this.mapmaxy = (short) (this.offy + 127);
            this.minscry = (short) (this.offy + 4);

            cvc(92, 146, -10, 14);
            cvc(156, 149, -10, 14);
            cvc(162, 100, -10, 11);
            cvc(118, 100, -10, 11);
            spawn(216, 145, -20, (byte) 2, 10);
            cvc(217, 135, -20, 3);
            cvc(14, 131, -20, 14);
            spawn(19, 136, -20, (byte) 2, 10);
            this.minscrx = (short) (this.offx + 30);
            cvc(216, 159, -10, 3);
            spawn(125, 158, -10, (byte) 2, 10);
            spawn(308, 140, -20, (byte) 2, 10);
            spawn(333, 128, -20, (byte) 2, 10);
            int a2 = spawn(56, 143, -20, (byte) 1, 41);
            if (a2 > 0) {
                this.plrno = (byte) a2;
            }
            spawn(312, 140, -20, (byte) 21, 31);

            spawn(187, 159, -10, (byte) 22, 31);
            spawn(207, 159, -10, (byte) 22, 31);

            spawn(112, 159, -10, (byte) 21, 31);

            cvc(286, 154, 0, 3);
            cvc(302, 152, 0, 3);
            cvc(268, 134, -20, 14);
            cvc(252, 133, -20, 3);
            cvc(234, 133, -20, 3);
            cvc(217, 145, -20, 3);
            cvc(234, 145, -20, 3);
            cvc(334, 127, -20, 14);

            cvc(348, 81, -20, 11);

            spawn(383, 139, -20, (byte) 24, 31);

            this.maxcx = (short) (this.offx + 396);

            spawn(313, 140, -20, (byte) 21, 31);
        }

        if (this.mapno == 3) {
            // On map 3 the camera is driven by autoscroll rather than by the player, so these
            // limits bound a forced scroll.
            this.maxcx = (short) (this.offx + 400);
            this.minscry = (short) (this.offy + 10);
            this.mapmaxy = (short) (this.offy + 140);
            this.minscrx = (short) (this.offx + 10);

            // Each type 7 piece sets a 1-column, 2-row patch of the below-floor rows 13..14 to
            // floor height 0. For example, wall(10,130,7) makes column 11 walkable in both rows.
            wall(10, 130, 7);

            wall(20, 132, 7);

            wall(30, 130, 7);

            wall(40, 132, 7);

            wall(130, 132, 7);

            wall(60, 130, 7);
            wall(70, 130, 7);
            wall(100, 130, 7);
            wall(110, 132, 7);
            wall(120, 130, 7);
            spawn(123, 142, 0, (byte) 22, 31);

            wall(230, 130, 7);
            wall(240, 132, 7);
            wall(250, 130, 7);
            wall(260, 132, 7);
            wall(270, 130, 7);
            wall(320, 130, 7);
            wall(330, 132, 7);
            wall(340, 130, 7);
            wall(350, 132, 7);
            wall(360, 130, 7);
            wall(370, 130, 7);
            wall(380, 132, 7);
            wall(390, 130, 7);

            wall(280, 132, 7);
            wall(310, 132, 7);
            wall(160, 130, 7);
            wall(170, 132, 7);
            wall(180, 130, 7);
            wall(190, 132, 7);
            wall(200, 130, 7);

            wall(50, 130, 7);
            // Type 8 pieces have no ground effect and are only drawn.
            wall(257, 110, 8);
            wall(177, 112, 8);

            int a2 = spawn(25, 141, 0, (byte) 1, 41);
            if (a2 > 0) {
                this.plrno = (byte) a2;
            }
            spawn(190, 143, 0, (byte) 22, 31);
            spawn(248, 144, 0, (byte) 22, 31);
            spawn(271, 144, 0, (byte) 22, 31);

            spawn(342, 144, 0, (byte) 23, 31);

            spawn(392, 144, 0, (byte) 25, 31);

            spawn(371, 144, 0, (byte) 21, 31);

            // These two pieces land at columns 50 and 54, past the right camera limit of this map.
            cvc(400, 130, 0, 7);
            cvc(440, 130, 0, 7);

            spawn(20, 215, 0, (byte) 2, 10);
            spawn(30, 205, 0, (byte) 2, 10);
            spawn(60, 215, 0, (byte) 2, 10);
            spawn(80, 235, 0, (byte) 2, 10);
            spawn(100, 235, 0, (byte) 2, 10);
            spawn(100, 215, 0, (byte) 2, 10);
            spawn(130, 215, 0, (byte) 2, 10);
            spawn(150, 235, 0, (byte) 2, 10);
            spawn(200, 225, 0, (byte) 2, 10);
            spawn(220, 215, 0, (byte) 2, 10);
            spawn(300, 225, 0, (byte) 2, 10);
            spawn(335, 215, 0, (byte) 2, 10);
            spawn(335, 235, 0, (byte) 2, 10);
        }

        if (this.mapno == 4) {
            cvc(2, 172, 0, 14);
            this.mapmaxy = (short) (this.offy + 155);
            this.minscry = (short) (this.offy + 10);
            this.minscrx = (short) (this.offx + 5);

            spawn(14, 170, 0, (byte) 2, 10);

            cvc(120, 165, -10, 3);
            cvc(53, 165, -10, 3);
            cvc(69, 165, -10, 3);
            cvc(86, 165, -10, 3);
            cvc(103, 165, -10, 3);
            cvc(173, 165, -10, 3);
            cvc(138, 165, -10, 3);

            cvc(156, 165, -10, 3);
            cvc(187, 161, -10, 14);
            cvc(247, 150, -20, 3);
            cvc(265, 150, -20, 3);
            cvc(283, 150, -20, 3);
            spawn(261, 152, 0, (byte) 2, 10);
            cvc(300, 150, -20, 3);
            cvc(317, 150, -20, 3);
            cvc(344, 161, -10, 3);
            cvc(335, 150, -20, 3);

            spawn(63, 227, 0, (byte) 2, 10);

            spawn(124, 226, 0, (byte) 2, 10);

            spawn(158, 227, 0, (byte) 2, 10);
            cvc(360, 161, -10, 3);
            cvc(377, 161, -10, 3);
            cvc(392, 161, -10, 3);
            spawn(372, 220, 0, (byte) 2, 10);
            spawn(335, 222, 0, (byte) 2, 10);
            spawn(94, 235, 0, (byte) 2, 10);

            cvc(408, 161, -10, 3);

            this.maxcx = (short) (this.offx + 419);

            int a2 = spawn(34, 189, 0, (byte) 1, 41);

            if (a2 > 0) {
                this.plrno = (byte) a2;
            }
            cvc(247, 157, -20, 3);

            spawn(93, 171, 0, (byte) 21, 31);

            spawn(146, 171, 0, (byte) 24, 31);

            spawn(216, 177, 0, (byte) 24, 31);

            spawn(371, 163, -10, (byte) 24, 31);

            spawn(237, 180, 0, (byte) 25, 31);

            spawn(396, 163, -10, (byte) 25, 31);
        }

        if (this.mapno == 5) {
            this.mapmaxy = (short) (this.offy + 131);
            this.minscry = (short) (this.offy + 15);
            this.minscrx = (short) (this.offx + 5);
            this.maxcx = (short) (this.offx + 404);

            // Type 9 has no ground effect, so these four columns of eight pieces each are drawn
            // only.
            cvc(102, -10, 0, 9);

            cvc(102, 10, 0, 9);

            cvc(102, 30, 0, 9);

            cvc(102, 50, 0, 9);

            cvc(102, 70, 0, 9);

            cvc(102, 90, 0, 9);

            cvc(102, 110, 0, 9);

            cvc(102, 130, 0, 9);

            cvc(192, -10, 0, 9);

            cvc(192, 10, 0, 9);

            cvc(192, 30, 0, 9);

            cvc(192, 50, 0, 9);

            cvc(192, 70, 0, 9);

            cvc(192, 90, 0, 9);

            cvc(192, 110, 0, 9);

            cvc(192, 130, 0, 9);

            cvc(350, -10, 0, 9);

            cvc(350, 10, 0, 9);

            cvc(350, 30, 0, 9);

            cvc(350, 50, 0, 9);

            cvc(350, 70, 0, 9);

            cvc(350, 90, 0, 9);

            cvc(350, 110, 0, 9);

            cvc(350, 130, 0, 9);


            cvc(0, -10, 0, 9);

            cvc(0, 10, 0, 9);

            cvc(0, 30, 0, 9);

            cvc(0, 50, 0, 9);

            cvc(0, 70, 0, 9);

            cvc(0, 90, 0, 9);

            cvc(0, 110, 0, 9);

            cvc(0, 130, 0, 9);


            cvc(52, 151, -10, 14);
            cvc(118, 151, -10, 14);
            cvc(122, 142, -20, 3);
            cvc(92, 142, -20, 3);
            cvc(109, 133, -30, 3);

            cvc(256, 148, -10, 14);

            cvc(306, 140, -20, 3);
            cvc(325, 150, -10, 3);
            cvc(342, 150, -10, 3);

            spawn(8, 155, 0, (byte) 2, 10);
            spawn(28, 153, 0, (byte) 2, 10);
            spawn(277, 218, 0, (byte) 2, 10);
            spawn(357, 160, 0, (byte) 2, 10);
            spawn(218, 163, 0, (byte) 2, 10);


            cvc(290, 140, -10, 3);

            int a2 = spawn(29, 185, 0, (byte) 1, 41);

            if (a2 > 0) {
                this.plrno = (byte) a2;
            }
            spawn(153, 195, 0, (byte) 21, 31);
            spawn(95, 160, -10, (byte) 21, 31);

            spawn(150, 165, -10, (byte) 21, 31);

            spawn(258, 183, 0, (byte) 23, 31);

            spawn(288, 165, -10, (byte) 24, 31);

            // The last kind 26 actor uses base frame 51, its own animation set; with hp 100 it has
            // to fall before checkgoal can finish the final level.
            spawn(375, 178, 0, (byte) 26, 51);
        }

        // From here on positions are plain world coordinates.
        this.offy = 0;
        this.offx = 0;
    }


    /**
     * Records where frame a sits in its sheet and how big it is; draw2 and draw3 read these
     * entries.
     */
    void cgraphic(int a, int sx, int sy, int w, int h) {
        this.sx2[a] = (short) sx;
        this.sy2[a] = (short) sy;
        this.asiz[a] = (byte) w;
        this.wsiz[a] = (byte) h;
    }


    /**
     * Draws frame idx with its top-left at (x,y). The clip is set to the frame's size and the
     * whole sheet is drawn shifted by the frame's sheet position, so only that frame shows. Frames
     * up to 20 come from spr[1], higher ones from spr[0], and anchor 20 is TOP|LEFT. The clip
     * stays set afterwards, so later full-screen drawing resets it first.
     */
    void draw2(int idx, int x, int y) {
        this.g.setClip(x, y, this.asiz[idx], this.wsiz[idx]);
        if (idx <= 20) {
            this.g.drawImage(this.spr[1], x - this.sx2[idx], y - this.sy2[idx], 20);
        } else {
            this.g.drawImage(this.spr[0], x - this.sx2[idx], y - this.sy2[idx], 20);
        }
    }

    /**
     * Mirrored draw from the flipped sheet in spr[5]. For frame 21 (sx 0, width 30) the sheet is
     * placed at x - 200, so the 30-pixel clip shows sheet columns 200..229. Those mirror columns
     * 0..29 in a 230-wide image.
     */
    void draw3(int idx, int x, int y) {
        this.g.setClip(x, y, this.asiz[idx], this.wsiz[idx]);
        this.g.drawImage(this.spr[5], x + this.asiz[idx] - (230 - this.sx2[idx]), y - this.sy2[idx], 20);
    }


    /**
     * Draws background layer a. On frames where nbv is set it returns at once, before any drawing
     * or scroll update.
     */
    void drawfx(int a, int x, int y) {
        if (this.nbv > 0) {
            return;
        }
        this.g.setClip(0, 0, this.vieww, this.viewh);
        // Layer 1: a flat fill, a row of frame 12 every 44 pixels, and a row of frame 1 scrolling
        // at half the camera speed. Example: forx 0 and rcam 4 give forx -2, so copies are drawn
        // at -2, 41, 84 and so on. The wrap checks keep forx within -43..0, so the row always
        // covers the left edge.
        if (a == 1) {
            this.g.setColor(12645373);
            this.g.fillRect(0, -1, this.vieww, this.viewh);

            for (int i = 0; i <= this.vieww; i += 44) {
                draw2(12, i, 59);
            }

            this.forx -= this.rcam / 2;
            if (this.forx < -43) {
                this.forx += 43;
            }
            if (this.forx > 0) {
                this.forx -= 43;
            }
            for (int i = this.forx; i <= this.vieww; i += 43) {
                draw2(1, i, 107);
            }
        }

        // Layer 2: a repeating band of filled rectangles topped by half arcs every 65 pixels,
        // moving at full camera speed, over a second fill lower down.
        if (a == 2) {
            this.hilx -= this.rcam;
            if (this.hilx < -this.vieww) {
                this.hilx += 65;
            }
            if (this.hilx > 0) {
                this.hilx -= 65;
            }
            for (int i = this.hilx; i <= this.vieww; i += 65) {
                this.g.setColor(8173337);

                this.g.fillRect(i, 130, this.vieww, 30);
                this.g.fillArc(i, 125, 60, 10, 0, 180);

                this.g.setColor(7054602);

                this.g.fillRect(0, 148, vieww, 60);
            }
        }

        // Layers 3 and 4 are horizontal colour bands drawn from (x,y) across the full view width,
        // used below the play area on maps 2 to 4.
        if (a == 3) {
            this.g.setColor(64, 159, 255);
            this.g.fillRect(x, y, this.vieww, 80);

            this.g.fillRect(x, y + 35, this.vieww, 1);
            this.g.setColor(7131630);

            this.g.fillRect(x, y + 42, this.vieww, 1);
            this.g.fillRect(x, (y + 45), this.vieww, 80);

            this.g.fillRect(x, (y + 39), this.vieww, 1);

            this.g.setColor(255, 255, 253);

            this.g.fillRect(x, (y + 60), this.vieww, 1);
            this.g.fillRect(x, (y + 65), this.vieww, 2);
            this.g.fillRect(x, (y + 71), this.vieww, 4);
        }

        if (a == 4) {
            this.g.setColor(64, 159, 255);
            this.g.fillRect(x, y, this.vieww, 40);

            this.g.setColor(7131630);

            this.g.fillRect(x, (y + 10), this.vieww, 1);
            this.g.fillRect(x, (y + 20), this.vieww, 30);

            this.g.setColor(255, 255, 254);
            this.g.fillRect(x, (y + 20), this.vieww, 2);
            this.g.fillRect(x, (y + 45), this.vieww, 2);
        }

        // Layers 5 and 6 repeat layers 1 and 2 exactly 60 pixels higher for the title scene; like
        // layers 1 and 2 they ignore x and y.
        if (a == 5) {
            for (int i = 0; i <= this.vieww; i += 44) {
                draw2(12, i, -1);
            }

            this.forx -= this.rcam / 2;
            if (this.forx < -43) {
                this.forx += 43;
            }
            if (this.forx > 0) {
                this.forx -= 43;
            }
            for (int i = this.forx; i <= this.vieww; i += 43) {
                draw2(1, i, 47);
            }
        }

        if (a == 6) {
            this.hilx -= this.rcam;
            if (this.hilx < -this.vieww) {
                this.hilx += 65;
            }
            if (this.hilx > 0) {
                this.hilx -= 65;
            }
            for (int i = this.hilx; i <= this.vieww; i += 65) {

                this.g.setColor(8173337);

                this.g.fillRect(i, 70, this.vieww, 30);
                this.g.fillArc(i, 65, 60, 10, 0, 180);

                this.g.setColor(7054602);

                this.g.fillRect(0, 88, vieww, 120);
            }
        }
    }

    // draws text with the bitmap font in num.png, 7 pixels per character
    void font(String txt, int x, int y0, Graphics g) {
        String upper = txt.toUpperCase();
        for (int i = 0; i < upper.length(); i++) {
            char ch = upper.charAt(i);
            // Glyph index in the font strip: A..Z are 0..25, digits 26..35 and the punctuation ',
            // . : ( )' 36..40. A space leaves a gap, and any character whose index comes out
            // negative is skipped.
            int idx;
            if (ch == '.') {
                idx = 37;
            } else if (ch == ':') {
                idx = 38;
            } else if (ch == '(') {
                idx = 39;
            } else if (ch == ')') {
                idx = 40;
            } else if (ch == ',') {
                idx = 36;
            } else if (ch == ' ') {
                idx = -1;
            } else if (Character.isDigit(ch)) {
                idx = Integer.parseInt(String.valueOf(ch)) + 26;
            } else {
                idx = ch - 65;
            }
            if (idx >= 0) {
                g.setClip(x + i * 7, y0, 7, 7);
                // The strip is shifted left by idx*7 so the 7x7 clip shows one glyph. Example: 'C'
                // (idx 2) as the second character at x 10 is clipped to 17..23, with the strip
                // drawn from 17 - 14 = 3.
                g.drawImage(this.spr[4], x + 7 * i - idx * 7, y0, 20);
            }
        }
        // draw2 and this method leave narrow clips behind, so the full view is restored for
        // whatever is drawn next.
        g.setClip(0, 0, this.vieww, this.viewh);
    }

    void addscore(int points) {
        this.score += points;
    }

    // orders the actors by depth so nearer ones are drawn last
    void sortactors() {
        // Bucket sort by depth: each actor's y relative to cy + 20 is halved and clamped to 0..60,
        // and a taken bucket pushes the actor to the next free one. The array has 60 + plrc + 1
        // entries to leave room for those pushes. Example with cy 0: y 100 goes to bucket 40, and
        // a second actor at y 101 also maps to 40 and moves to 41.
        byte[] sort = new byte[60 + this.plrc + 1];
        int ym = this.cy + 20;
        int accuracy = 2;
        for (int a = 1; a <= this.gridmax; a++) {
            this.sortorder[a] = 0;
        }

        for (int a = 1; a <= this.plrc; a++) {
            int hh = (this.plr[a].y - ym) / accuracy;
            if (hh < 0) {
                hh = 0;
            }
            if (hh > 60) {
                hh = 60;
            }
            for (; sort[hh] > 0; hh++) {
            }
            sort[hh] = (byte) a;
        }

        // Buckets are read from low to high, giving sortorder from far to near. This list also
        // decides which actors the gameplay loop moves.
        this.sortcount = 0;
        for (int a = 1; a < 60 + this.plrc; a++) {
            if (sort[a] > 0) {
                this.sortcount++;
                if (this.sortcount > this.gridmax) {
                    this.sortcount = this.gridmax;
                }
                this.sortorder[this.sortcount] = sort[a];
            }
        }
    }

    /**
     * Melee hit with a fixed 10-pixel box; attack is the hp damage and al the guard damage, and al
     * 100 empties a full guard at once.
     */
    void charge(int sx, int sy, int sz, int side2, int attack, int al) {
        hit(sx, sy, sz, 10, 10, 10, side2, attack, al);
    }

    /**
     * Light hit: 5 hp and 40 guard. A fresh guard of 100 goes 60, 20, -20, so the third blast in a
     * row knocks the target down.
     */
    void blast(int sx, int sy, int sz, int side2) {
        hit(sx, sy, sz, 10, 10, 10, side2, 5, 40);
    }

    /**
     * Applies one attack from side side2 at (sx,sy,sz) to every opposing actor in the box: x
     * within rad + 10, y within height, and z strictly between sz - v and sz + v + 30. Opponents
     * are matched by side2 == 3 - side, so side 1 hits side 2 and the reverse, and side 0 never
     * matches. Each victim enters state 10 facing the attacker.
     */
    void hit(int sx, int sy, int sz, int rad, int height, int v, int side2, int attack, int al) {
        int rad2 = 10;
        int height2 = 30;

        for (int a = 1; a <= this.plrc; a++) {
            if (side2 == 3 - this.plr[a].side &&
                sx + rad > this.plr[a].x - rad2 && sx - rad < this.plr[a].x + rad2 && sy + height > this.plr[a].y && sy - height < this.plr[a].y && sz + v > this.plr[a].z - height2 && sz - v < this.plr[a].z && this.plr[a].immune < 1) {

                if (this.soundOn && this.midlet.effects != null) {
                    this.midlet.effects.playKillMusic();
                }
                if (this.vibrationOn && this.midlet.effects != null) {
                    this.midlet.effects.vibrate();
                }


                this.plr[a].guard -= al;
                // A victim whose z is above the ground under it, so airborne, loses all its guard;
                // any hit in the air becomes a knockdown.
                if (this.plr[a].z < this.ground[this.plr[a].x / this.tilew][this.plr[a].y / this.tileh] * this.tileh) {
                    this.plr[a].guard = 0;
                }
                this.plr[a].hp -= attack;

                // hp is a byte, so it is floored at 0 here; a hit with hp already at 0 still stays
                // at 0.
                if (this.plr[a].hp < 0) {
                    this.plr[a].hp = 0;
                }

                playb(this.plr[a], (byte) 10);
                // dir is set to face the attacker, so state 10's push of -dir*3 moves the victim
                // away from it.
                if (this.plr[a].x < sx) {
                    this.plr[a].dir = 1;
                }
                if (this.plr[a].x > sx) {
                    this.plr[a].dir = -1;
                }
            }
        }
    }

    // enemy AI: walks towards the player and attacks when in reach
    void enemyai(Actor dm, int speedx, int speedy) {
        // searchacc gates attack attempts this frame, and searchw is the y tolerance for being
        // level with the player.
        int searchacc = 0;
        int searchw = 5;

        // Example: a kind 24 enemy called with speeds 3,2 moves at 4,3 on difficulty 2 and 4,4 on
        // difficulty 3.
        if (this.difficulty > 1) {
            speedx++;
            speedy++;
        }

        if (this.difficulty > 2) {
            speedy++;
        }

        byte target = this.plrno;

        dm.timer++;
        // On the enemy's first AI frame a flank side is chosen. It counts active actors already
        // flanking each way, biased by ran(4) against the enemy's current side of the player.
        // flank ends as 1 only when the left count is larger.
        if (dm.timer == 1) {
            int l = 0;
            int r = 0;
            if (dm.x < this.plr[target].x) {
                l -= ran(4);
            } else {
                r -= ran(4);
            }
            for (int a = 1; a <= this.plrc; a++) {
                if (this.plr[a].state > 0) {
                    if (this.plr[a].flank < 0) {
                        l++;
                    }
                    if (this.plr[a].flank > 0) {
                        r++;
                    }
                }
            }
            dm.flank = -1;
            if (l > r) {
                dm.flank = 1;
            }
        }
        // Every 20 frames the enemy retargets around the player. With dir 1 and the player at x
        // 200, targetx lands between 240 and 259, and targety within -10..+9 of the player's y.
        if (this.anim20 == 1) {
            dm.targetx = (short) (this.plr[target].x + dm.dir * 40 + ran(20));

            dm.targety = (short) (this.plr[target].y - 10 + ran(20));
        }

        // If the cell under the enemy is lower than its feet, the last x or y step is undone and
        // reversed wherever the next cell is also below the floor.
        if (this.ground[dm.x / this.tilew][dm.y / this.tileh] *
                this.tileh > dm.z) {
            if (this.ground[(dm.x + dm.dx) / this.tilew][dm.y / this.tileh] *
                this.tileh > 0) {
                out("hole x");
                dm.x -= dm.dx;
                dm.dx = (byte) -dm.dx;

            }
            if (this.ground[dm.x / this.tilew][(dm.y + dm.dy) / this.tileh] *
                this.tileh > 0) {
                out("hole y");
                dm.y -= dm.dy;
                dm.dy = (byte) -dm.dy;

            }
        }

        // Still over a lower cell after that, the enemy drops into the falling state and skips the
        // rest of its AI this frame.
        if (this.ground[dm.x / this.tilew][dm.y / this.tileh] *
            this.tileh > dm.z) {
            playb(dm, (byte) 4);
            return;
        }

        // A next cell higher than the feet by less than 50 pixels starts a jump. Walkers cannot
        // step up at all, since the move loop blocks any cell above z; at z 0 a height -1 platform
        // (terrain -10) is in range.
        int nextground = this.ground[(dm.x + dm.dx) / this.tilew][(dm.y + dm.dy) / this.tileh] * this.tileh;
        if (nextground < dm.z &&
            nextground > dm.z - 50) {
            playb(dm, (byte) 7);
            dm.dy /= 2;

        }

        // Velocity is rebuilt from scratch each frame, and dir always faces the player.
        dm.dx = 0;
        dm.dy = 0;

        dm.dir = 1;

        if (dm.x > this.plr[target].x) {
            dm.dir = -1;
        }

        // An axis only moves while the target is more than one step away, so an enemy within one
        // step stops on that axis instead of overshooting back and forth.
        if (dm.x + speedx < dm.targetx) {
            dm.dx = (byte) speedx;
        }
        if (dm.x - speedx > dm.targetx) {
            dm.dx = (byte) -speedx;
        }
        if (dm.y + speedy < dm.targety) {
            dm.dy = (byte) speedy;
        }
        if (dm.y - speedy > dm.targety) {
            dm.dy = (byte) -speedy;
        }

        if (dm.dx != 0 || dm.dy != 0) {
            dm.fi = (byte) (dm.base + aniphase);
        }

        // Attack checks run on 1 frame in 5 on difficulty 1, 2 in 5 on difficulty 2 and every
        // frame on difficulty 3. They are skipped while the player is knocked down.
        if (this.difficulty == 1 &&
            this.anim5 == 1) {
            searchacc = 1;

        }
        if (this.difficulty == 2 && (this.anim5 == 1 || this.anim5 == 3)) {
            searchacc = 1;

        }
        if (this.difficulty == 3) {
            searchacc = 1;
        }

        if (searchacc > 0 &&
            this.plr[this.plrno].state != 11) {

            // A 15% chance per check of a leap when the player is within leapreach in x and
            // searchw in y. For kind 25 leapreach is 0 and the strict test cannot pass, so kind 25
            // never leaps.
            if (ran(100) < 15) {
                int leapreach = 80;
                if (dm.kind >= 23) {
                    leapreach = 50;
                }
                if (dm.kind == 25) {
                    leapreach = 0;
                }

                if (dm.x + leapreach > this.plr[target].x &&
                    dm.x - leapreach < this.plr[target].x && dm.y + searchw > this.plr[target].y && dm.y - searchw < this.plr[target].y) {
                    playb(dm, (byte) 12);

                    // A negative timer delays the leap's run-up, since state 12 only starts moving
                    // from timer 1. On difficulty 1 this gives a pause of 6 to 8 frames in 70% of
                    // leaps by weaker kinds.
                    if (this.difficulty == 1 &&
                        dm.kind < 23 && ran(10) < 7) {
                        dm.timer -= 6 + ran(3);
                    }

                    if (this.difficulty == 2 &&
                        dm.kind < 23 && ran(10) < 5) {
                        dm.timer -= 3 + ran(3);
                    }
                }
            }

            // The close attack is tested after the leap, so when both apply, playb(5) replaces the
            // leap. The negative timers below add a wind-up before state 5's first blast at timer
            // 3.
            int reach = 25;

            if (dm.kind >= 23) {
                reach = 35;
            }
            if (dm.kind == 25) {
                reach = 45;
            }

            if (dm.x + reach > this.plr[target].x &&
                dm.x - reach < this.plr[target].x && dm.y + searchw > this.plr[target].y && dm.y - searchw < this.plr[target].y) {
                playb(dm, (byte) 5);

                if (this.difficulty == 1 &&
                    dm.kind < 23 && ran(10) < 8) {
                    dm.timer -= 7 + ran(3);
                }

                if (this.difficulty == 2 &&
                    dm.kind < 23 && ran(10) < 7) {
                    dm.timer -= 4 + ran(3);
                }

                if (dm.kind == 23) {
                    dm.timer -= 2;
                }
            }
        }
    }

    /**
     * Fills the screen and draws the panel for whichever menu screen is open, checking them in the
     * same order as paint.
     */
    void menubg() {
        this.g.setColor(156298);
        this.g.fillRect(0, 0, this.vieww, this.viewh);
        if (this.help > 0) {
            this.g.setColor(2528958);
            this.g.fillRoundRect(17, 10, 140, 170, 8, 8);
        } else if (this.aboutcut > 0) {
            this.g.setColor(2528958);
            this.g.fillRoundRect(35, 50, 113, 117, 8, 8);

        } else if (this.submenu > 0) {
            this.g.setColor(2528958);
            this.g.fillRoundRect(38, 60, 100, 90, 8, 8);

        } else if (this.ps > 0) {
            this.g.setColor(2528958);
            this.g.fillRoundRect(38, 60, 107, 90, 8, 8);

        } else {
            this.g.setColor(2528958);
            this.g.fillRoundRect(38, 60, 100, 90, 8, 8);
        }
    }

    /*
     * draws the screen
     */
    protected void paint(Graphics gf) {
        // Each call is one game frame: counters advance, one branch of the chain below runs a
        // screen, the overlays are drawn, and the buffer is copied to gf. The backlight is flashed
        // on every frame while effects exists.
        if (this.midlet.effects != null) {

            this.midlet.effects.flashBacklight();
        }

        // nbv is decided before the counters advance, so it uses last frame's anim.
        this.nbv = 0;
        if (this.viewh == 128 && this.anim == 1) {
            this.nbv = 1;
        }

        if (this.loadm < 99) {
            this.loadm++;
        }

        this.anim++;
        if (this.anim > 2) {
            this.anim = 1;
        }
        this.anim4++;
        if (this.anim4 > 4) {
            this.anim4 = 1;
        }

        this.anim5++;
        if (this.anim5 > 5) {
            this.anim5 = 1;
        }

        this.anim10++;
        if (this.anim10 > 10) {
            this.anim10 = 1;
        }

        this.anim20++;
        if (this.anim20 > 20) {
            this.anim20 = 1;
        }

        this.anim50++;
        if (this.anim50 > 50) {
            this.anim50 = 1;
        }

        this.anim100++;
        if (this.anim100 > 100) {
            this.anim100 = 1;
        }

        // aniphase is 0 while anim4 is 1 or 2 and 1 while it is 3 or 4.
        this.aniphase = 0;
        if (this.anim4 > 2) {
            this.aniphase = 1;
        }

        // Loading is spread over paints 1 to 10. Paint 1 creates the buffer, frame table, actors
        // and small images; paints 2 to 4 load one sprite sheet each; paint 10 calls restart. The
        // logo is drawn every loading frame with anchor 17, TOP|HCENTER.
        if (this.loadm <= 10) {
            if (this.loadm == 1) {
                this.buff = Image.createImage(this.vieww, this.viewh);
                this.g = this.buff.getGraphics();


                // Frames 1 to 15 index spr[1] and frames 21 and up index spr[0], matching the
                // split in draw2.
                cgraphic(1, 0, 0, 44, 23);
                cgraphic(2, 44, 0, 40, 20);

                cgraphic(3, 84, 0, 20, 20);
                cgraphic(4, 104, 0, 24, 17);
                cgraphic(5, 128, 0, 15, 17);
                cgraphic(6, 48, 21, 28, 6);

                cgraphic(7, 93, 20, 13, 23);
                cgraphic(8, 113, 21, 11, 30);
                cgraphic(9, 124, 21, 19, 30);
                cgraphic(10, 144, 0, 44, 51);
                cgraphic(11, 0, 23, 49, 59);
                cgraphic(12, 49, 27, 44, 54);
                cgraphic(13, 93, 43, 20, 40);

                cgraphic(14, 113, 51, 72, 35);
                cgraphic(15, 186, 0, 95, 84);


                // Actors draw base plus an offset, so consecutive frame numbers form one animation
                // set: 31 and up for enemies spawned with base 31, 41 and up for the player, 51
                // and up for kind 26.
                for (int a = 0; a <= 3; a++) {
                    cgraphic(21 + a, a * 30, 30, 30, 30);

                }
                for (int a = 0; a <= 2; a++) {
                    cgraphic(31 + a, a * 30, 0, 30, 30);

                }
                for (int a = 0; a <= 3; a++) {
                    cgraphic(41 + a, a * 30, 30, 30, 30);

                }
                for (int a = 0; a <= 2; a++) {
                    cgraphic(51 + a, a * 30, 60, 30, 30);
                }


                cgraphic(25, 120, 30, 23, 27);
                cgraphic(26, 142, 30, 38, 30);
                cgraphic(27, 180, 30, 21, 30);
                cgraphic(34, 90, 0, 28, 30);
                cgraphic(35, 118, 0, 21, 30);
                cgraphic(36, 139, 0, 37, 30);
                cgraphic(37, 176, 0, 22, 30);

                cgraphic(45, 120, 30, 23, 27);
                cgraphic(46, 142, 30, 38, 30);
                cgraphic(47, 180, 30, 21, 30);
                cgraphic(48, 200, 30, 26, 30);

                cgraphic(49, 198, 0, 33, 29);


                cgraphic(54, 90, 60, 32, 30);
                cgraphic(55, 122, 57, 30, 33);
                cgraphic(56, 152, 60, 53, 30);
                cgraphic(57, 204, 60, 30, 30);

                // Actors exist only from this frame on; nothing that touches plr may run before
                // the first loading paint.
                for (int a = 0; a <= this.plrmax; a++) {
                    this.plr[a] = new Actor();
                }


                this.rndGen = new Random();

                out("vieww=" + this.vieww + " viewh=" + this.viewh);

                this.spr[3] = safeimg("logo.png");
                this.spr[4] = safeimg("num.png");
                this.spr[6] = safeimg("story.png");
            }
            this.g.drawImage(this.spr[3], this.vieww / 2, this.viewh / 2 - 20, 17);

            Runtime.getRuntime().gc();

            if (this.loadm == 3) {
                this.spr[0] = safeimg("sprites1.png");
            }
            if (this.loadm == 2) {
                this.spr[1] = safeimg("sprites2.png");
            }
            if (this.loadm == 4) {
                this.spr[5] = safeimg("sprites1flipped.png");
            }
            // restart on the last loading step sets cin to 1, so from the next paint the title
            // sequence runs.
            if (this.loadm == 10) {
                restart();
            }
        } else if (this.submenu > 0) {
            int spc = 9;
            menubg();
            // The highlight sits one pixel above its row. Rows start at texty 82 + 18 = 100, so
            // item 1 gets 99 and item 2 gets 108.
            int sel = 99 + (this.submenu - 1) * spc;
            this.g.setColor(3582674);
            this.g.fillRect(38, sel, 100, 9);

            int texty = 82;
            int lineh = 9;
            int textx = 46;

            font("SETTINGS", textx, texty, this.g);

            texty += lineh * 2;

            if (this.soundOn) {
                font("Sound on", textx, texty, this.g);

            } else {
                font("Sound off", textx, texty, this.g);

            }

            texty += lineh;
            if (this.vibrationOn) {
                font("Vibration on", textx, texty, this.g);

            } else {
                font("Vibration off", textx, texty, this.g);

            }

            texty += lineh;

            font("Back", textx, texty, this.g);

            // Up and down wrap between items 1 and 3; stepping up from 1 gives 0, which the check
            // turns into 3.
            if (this.upCount == 1) {
                this.submenu--;
            }
            if (this.submenu < 1) {
                this.submenu = 3;
            }

            if (this.downCount == 1) {
                this.submenu++;
            }
            if (this.submenu > 3) {
                this.submenu = 1;
            }

            // The right soft key clears submenu, returning to whichever screen comes next in
            // paint's order, except when cin is 120, where it sets ps instead.
            if (this.rsoftCount == 1) {
                if (this.cin == 120) {
                    this.ps = 1;
                } else {
                    this.submenu = 0;
                }
            }

            // Fire toggles the highlighted setting and redraws its new label at that row in the
            // same frame; item 3 acts like the back key.
            if (this.fireCount == 1) {
                texty = 82;
                lineh = 9;
                textx = 46;

                texty += lineh * 2;

                if (this.submenu == 1) {
                    if (this.soundOn) {
                        this.soundOn = false;
                        font("Sound off", textx, texty, this.g);

                    } else {
                        this.soundOn = true;
                        font("Sound on", textx, texty, this.g);

                    }
                }
                texty += lineh;
                if (this.submenu == 2) {
                    if (this.vibrationOn) {
                        this.vibrationOn = false;
                        font("Vibration off", textx, texty, this.g);

                    } else {
                        this.vibrationOn = true;
                        font("Vibration on", textx, texty, this.g);

                    }
                }
                texty += lineh;

                if (this.submenu == 3) {
                    if (this.cin == 120) {
                        this.ps = 1;
                    } else {
                        this.submenu = 0;
                    }
                }
            }
            // Counters update after the checks, so a press is acted on in the frame after it is
            // first counted, once, when its count is 1.
            countkeys();
        } else if (this.aboutcut > 0) {
            menubg();

            // The about text is drawn from texty = 65 - aboutcut. Up scrolls it by 3 only while
            // aboutcut is above 1, and fire closes the screen.
            int texty = 65 - this.aboutcut;

            int lineh = 9;

            int textx = 39;
            font("ABOUT", textx, texty, this.g);

            texty += lineh * 2;
            font("examplesoft", textx, texty, this.g);

            texty += lineh;
            font("Battle of", textx, texty, this.g);

            texty += lineh;
            font("empires", textx, texty, this.g);
            texty += lineh;
            font("v. 2.00", textx, texty, this.g);

            texty += lineh;
            font("Program by", textx, texty, this.g);

            texty += lineh;

            font("(c)examplesoft", textx, texty, this.g);

            texty += lineh;
            font("2003.All rights", textx, texty, this.g);

            texty += lineh;
            font("reserved.", textx, texty, this.g);

            if (this.upKey && this.aboutcut > 1) {
                this.aboutcut -= 3;
            }

            if (this.fireCount == 1) {
                this.aboutcut = 0;
            }

            countkeys();
        } else if (this.help > 0) {
            menubg();

            // The text moves up as help grows. help moves by 3 on every frame up or down is held,
            // between 1 and lineh*10 = 100.
            int texty = 17 - this.help;

            int lineh = 10;

            int textx = 20;
            font("INSTRUCTIONS", textx, texty, this.g);

            texty += lineh * 2;
            font("There are 5 levels", textx, texty, this.g);

            texty += lineh;
            font("in the game.You ", textx, texty, this.g);

            texty += lineh;
            font("need to fight your", textx, texty, this.g);

            texty += lineh;

            font("way with your sword", textx, texty, this.g);

            texty += lineh;

            font("through the forest,", textx, texty, this.g);

            texty += lineh;
            font("the village,the", textx, texty, this.g);

            texty += lineh;
            font("river,the enemy ", textx, texty, this.g);

            texty += lineh;
            font("base and lastly the", textx, texty, this.g);

            texty += lineh;
            font("castle.The evil", textx, texty, this.g);

            texty += lineh;
            font("general will send ", textx, texty, this.g);

            texty += lineh;
            font("out many soldiers", textx, texty, this.g);

            texty += lineh;
            font("and warriors to", textx, texty, this.g);

            texty += lineh;
            font("defeat you.", textx, texty, this.g);

            texty += lineh * 2;

            font("2,up:move up", textx, texty, this.g);

            texty += lineh;
            font("8,down:move down", textx, texty, this.g);

            texty += lineh;
            font("4,left:move left", textx, texty, this.g);

            texty += lineh;
            font("6,right:move right", textx, texty, this.g);

            texty += lineh;
            font("5:attack", textx, texty, this.g);

            texty += lineh;
            font("0:jump up", textx, texty, this.g);

            texty += lineh;
            font("1:jump left", textx, texty, this.g);

            texty += lineh;
            font("3:jump right", textx, texty, this.g);

            texty += lineh;

            // Bands are repainted over the top 10 pixels and the bottom 24 so scrolled lines
            // vanish at those edges; the arrows are drawn on top afterwards.
            this.g.setColor(156298);
            this.g.fillRect(0, 0, this.vieww, 10);

            this.g.fillRect(0, (this.viewh - 24), this.vieww - 10,
                            24 + 6);

            this.g.setColor(255, 255, 255);
            // Arrows show only when there is more text to scroll to in that direction.
            if (this.help > 1) {
                this.g.drawLine(143, 167, 147, 163);

                this.g.drawLine(147, 163, 151, 167);

            }

            if (this.help < lineh * 10) {
                this.g.drawLine(143, 171, 147, 175);

                this.g.drawLine(147, 175, 151, 171);

            }

            if (this.upKey && this.help > 1) {
                this.help -= 3;

            }
            if (this.downKey && this.help < lineh * 10) {
                this.help += 3;

            }

            if (this.fireCount == 1) {
                this.help = 0;
            }

            countkeys();
        } else if (this.menuscr > 0) {
            int spc = 9;
            menubg();
            // The highlight starts at 81, one pixel above the first row at 82, and moves 9 pixels
            // per item.
            int sel = 81 + (this.menuscr - 1) * spc;
            this.g.setColor(3582674);
            this.g.fillRect(38, sel, 100, 9);

            int texty = 82;
            int lineh = 9;
            int textx = 46;

            font("New Game", textx + 13, texty, this.g);
            texty += lineh;
            font("Settings", textx + 13, texty, this.g);

            texty += lineh;
            font("Instructions", textx, texty, this.g);
            texty += lineh;
            font("About", textx + 25, texty, this.g);
            font("Exit", textx + 27, texty + lineh, this.g);

            if (this.upCount == 1) {
                this.menuscr--;
            }
            if (this.menuscr < 1) {
                this.menuscr = 5;
            }

            if (this.downCount == 1) {
                this.menuscr++;
            }
            if (this.menuscr > 5) {
                this.menuscr = 1;
            }

            // New Game builds level 1 directly. It relies on restart having already reset lives
            // and score. Settings, Instructions and About open screens that paint checks before
            // menuscr, so the main menu returns when they close. Exit returns at once after quit,
            // so nothing more is drawn or copied.
            if (this.fireCount == 1) {

                if (this.menuscr == 1) {
                    start2((byte) 1);
                    this.menuscr = 0;
                }
                if (this.menuscr == 2) {
                    this.submenu = 1;
                }
                if (this.menuscr == 3) {
                    this.help = 1;
                }
                if (this.menuscr == 4) {
                    this.aboutcut = 1;
                }
                if (this.menuscr == 5) {
                    this.midlet.quit();
                    return;
                }

            }

            countkeys();
        } else if (this.ps > 0) {
            int spc = 9;
            menubg();
            // Pause rows start at 100, so the highlight runs 99, 108, 117 for Resume, Settings and
            // Back to title.
            int sel = 99 + (this.ps - 1) * spc;
            this.g.setColor(3582674);
            this.g.fillRect(38, sel, 107, 9);

            int texty = 82;
            int lineh = 9;
            int textx = 46;

            font("PAUSED", textx, texty, this.g);

            texty += lineh * 2;
            font("Resume game", textx, texty, this.g);

            texty += lineh;

            font("Settings", textx, texty, this.g);

            texty += lineh;
            font("Back to title", textx, texty, this.g);

            if (this.upCount == 1) {
                this.ps--;
            }
            if (this.ps < 1) {
                this.ps = 3;
            }
            if (this.downCount == 1) {
                this.ps++;
            }
            if (this.ps > 3) {
                this.ps = 1;
            }
            // Resume clears the key flags so keys held when the menu opened are not read as moves.
            // Settings leaves ps at 2, so closing settings returns here. Back to title goes
            // through restart.
            if (this.fireCount == 1) {
                if (this.ps == 1) {
                    clearinput();
                    this.ps = 0;
                }
                if (this.ps == 2) {
                    this.submenu = 1;
                }
                if (this.ps == 3) {
                    clearinput();

                    restart();
                    this.ps = 0;
                    this.pushedKey = false;
                }
            }

            countkeys();
        } else if (this.cin > 0) {
            // First title frame: sound is reset and the title music started. The area intro that
            // start2 queued is cancelled, and cy is set to 65 - viewh/2 (-37 for 204), which the
            // title scene uses as a vertical offset.
            if (this.cin == 1) {
                if (this.midlet.effects != null) {
                    this.midlet.effects.reset();
                }
                if (this.soundOn && this.midlet.effects != null) {
                    this.midlet.effects.playCoverMusic();
                }
                if (this.soundOn && this.midlet.effects != null) {
                    this.midlet.effects.playCoverMusic();
                }
                this.fadeIn = 20;
                this.stage = 0;
                this.cy = (short) (65 - this.viewh / 2);
                out("scry=" + this.cy);
            }
            // The story screen pins cin at 80; the increment at the end makes it 81 and the next
            // frame resets it. So the screen holds until fire jumps cin to 91. A missing story
            // image is reloaded each frame instead of drawn.
            if (this.cin > 0 && this.cin <= 90) {
                this.cin = 80;
                if (this.spr[6] == null) {
                    this.spr[6] = safeimg("story.png");
                    out("null");
                } else {
                    this.g.setColor(7343618);
                    this.g.fillRect(0, 0, this.vieww, this.viewh);
                    this.g.drawImage(this.spr[6], 1, 10, 20);

                    this.blinkcount++;
                    // The prompt shows while blinkcount is 6 to 12 and resets at 12, so it is
                    // hidden 5 frames and shown 7.
                    if (this.blinkcount > 5 && this.blinkcount < 13) {
                        font("Press 5 to start", 32, this.viewh - 14, this.g);
                        if (this.blinkcount > 11) {
                            this.blinkcount = 0;
                        }
                    }

                    if (this.keyFire) {
                        this.keyFire = false;
                        this.cin = 91;
                        this.fadeIn = 20;
                    }
                }
            }
            // The animated title pins cin at 99, so it holds at 99/100. The story image is
            // released once, and the scene scrolls its ground by 1 pixel and its trees by 3 pixels
            // per frame.
            if (this.cin > 90 && this.cin <= 100) {
                if (this.spr[6] != null) {
                    this.spr[6] = null;
                    Runtime.getRuntime().gc();
                }

                drawfx(5, 0, 0 - cy);
                drawfx(6, 0, 90 - cy);
                this.cin = 99;
                this.floorx -= 2;
                if (this.floorx < -200) {
                    this.floorx += 200;
                }
                // One ground pattern is 140 pixels wide; groundx loops from 0 to -140, and copies
                // are laid from it to the right edge.
                int tot = 140;

                this.groundx--;
                if (this.groundx < -tot) {
                    this.groundx += tot;
                }
                for (int a = this.groundx; a <= this.vieww; a += tot) {
                    draw2(13, a, 150 + cy);

                    draw2(13, a + 20, 150 + cy);

                    draw2(13, a + 40, 150 + cy);

                    draw2(13, a + 60, 150 + cy);

                    draw2(13, a + 80, 150 + cy);

                    draw2(13, a + 100, 150 + cy);

                    draw2(13, a + 120, 150 + cy);

                    draw2(13, a, 165 + cy);

                    draw2(13, a + 20, 165 + cy);

                    draw2(13, a + 40, 165 + cy);

                    draw2(13, a + 60, 165 + cy);

                    draw2(13, a + 80, 165 + cy);

                    draw2(13, a + 100, 165 + cy);

                    draw2(13, a + 120, 165 + cy);

                    draw2(13, a, 208 + cy);

                    draw2(13, a + 20, 208 + cy);

                    draw2(13, a + 40, 208 + cy);

                    draw2(13, a + 60, 208 + cy);

                    draw2(13, a + 80, 208 + cy);

                    draw2(13, a + 100, 208 + cy);

                    draw2(13, a + 120, 208 + cy);

                    draw2(11, a,
                          40 - cy);

                    draw2(11, a + 60,
                          45 - cy);

                    draw2(10, a + 52,
                          40 - cy);

                    draw2(3, a + 30, 100 - cy);

                    draw2(3, a + 48, 100 - cy);

                    draw2(3, a, 90 - cy);
                    draw2(3, a + 18, 90 - cy);
                    draw2(3, a + 60, 90 - cy);
                    draw2(3, a + 60 + 18, 90 - cy);
                    draw2(3, a + 90, 80 - cy);
                    draw2(3, a + 90 + 18, 80 - cy);

                    draw2(47, a + 0, 65 - cy);
                    draw2(35, a + 60, 65 - cy);
                    draw2(57, a + 100, 55 - cy);
                }

                int h7 = 160;
                this.treex -= 3;
                if (this.treex < -h7) {
                    this.treex += h7;
                }
                for (int a = this.treex; a <= this.vieww; a += h7) {
                    draw2(10, a, 105 - cy);

                    draw2(10, a + 40, 100 - cy);

                    draw2(10, a + 50, 100 - cy);

                    draw2(10, a + 60, 90 - cy);

                    draw2(10, a + 60 + 5, 110 - cy);

                    draw2(10, a + 80, 115 - cy);

                    draw2(10, a + 110, 100 - cy);

                    draw2(10, a + 120, 100 - cy);
                }

                this.g.setClip(0, 0, this.vieww, this.viewh);

                // The title image is drawn centred with anchor 3, HCENTER|VCENTER, and reloaded on
                // a later frame if missing.
                if (this.spr[10] == null) {
                    this.spr[10] = safeimg("title.png");
                    out("cover null");
                } else {
                    this.g.drawImage(this.spr[10], this.vieww / 2, this.viewh / 2, 3);
                }

                this.blinkcount++;
                if (this.blinkcount > 5 && this.blinkcount < 15) {
                    font("press 5 to start", this.vieww / 2 - 55, this.viewh - 16, this.g);
                    if (this.blinkcount > 13) {
                        this.blinkcount = 0;
                    }
                }

                // Fire opens the main menu. fireCount is set to 2 because the menu acts only on a
                // count of 1, so the same held press does not also pick New Game.
                if (this.keyFire) {
                    clearinput();
                    this.menuscr = 1;
                    fireCount = 2;
                }
            }

            // Above 100, cin fades out on 101 and builds level 1 on 120.
            if (this.cin > 100) {
                if (this.cin == 101) {
                    this.fadeOut = 1;
                }

                if (this.cin == 120) {
                    start2((byte) 1);
                }
            }

            if (this.cin > 0) {
                this.cin++;
            }
        } else {
            // fireCount here was last updated by countgamekeys, so only the left soft key opens
            // the pause menu.
            if (this.fireCount == 1) {
                this.ps = 1;
            }

            countgamekeys();

            // Logo and title images are released once gameplay starts; restart's title sequence
            // reloads the title when needed.
            if (this.spr[3] != null) {
                this.spr[3] = null;
            }
            if (this.spr[10] != null) {
                this.spr[10] = null;
            }
            Runtime.getRuntime().gc();

            // rcam is the camera move made at the end of the previous frame, measured before this
            // frame moves the camera again.
            this.rcam = (byte) (this.cx - this.lastcx);
            this.lastcx = this.cx;

            if (this.nbv <= 0) {
                if (this.mapno == 1) {
                    drawfx(1, 0, this.viewh / 2 - 65);
                    drawfx(2, 0, 110 - cy);

                    // Map 1 draws two rows of frame 13 scrolling with the camera and wrapping
                    // every 20 pixels.
                    int h6 = 20;
                    this.groundx -= this.rcam;
                    if (this.groundx < -h6) {
                        this.groundx += h6;
                    } else if (this.groundx > 0) {
                        this.groundx -= h6;
                    }
                    int z4 = 105 - cy;
                    for (int a = this.groundx; a <= this.vieww; a += h6) {
                        draw2(13, a, z4 + 60 + 20);

                        draw2(13, a, z4 + 60);
                    }
                }

                if (this.mapno == 2) {
                    int top = this.viewh / 2 - 65;
                    drawfx(1, 0, top);
                    drawfx(2, 55, top);
                    drawfx(3, 0, this.viewh - 80);
                }

                if (this.mapno == 3) {
                    // Map 3 sets autoscroll to 1 on one frame in five; the camera update below
                    // adds it to cx.
                    this.autoscroll = 0;
                    if (this.anim5 == 1) {
                        this.autoscroll = 1;
                    }
                    int top = this.viewh / 2 - 65;
                    drawfx(1, 0, top);
                    drawfx(2, 55, top);
                    drawfx(3, 0, 115);
                }

                if (this.mapno == 4) {
                    int top = this.viewh / 2 - 65;
                    drawfx(1, 0, top);
                    drawfx(2, 55, top);
                    drawfx(4, 0, this.viewh - 50);
                }

                if (this.mapno == 5) {
                    drawfx(2, 0, 110 - cy);

                    int tot = 70;
                    this.groundx -= this.rcam;

                    if (this.groundx < -tot) {
                        this.groundx += tot;
                    } else if (this.groundx > 0) {
                        this.groundx -= tot;
                    }

                    // Map 5 tiles frame 2 in pairs over the upper screen every 20 pixels down,
                    // then two rows of frame 13 as its floor.
                    for (int yw = 0; yw <= 153 - cy; yw += 20) {
                        for (int b = this.groundx; b <= this.vieww; b += tot) {
                            draw2(2, b, yw);

                            draw2(2, b + 40, yw);
                        }
                    }

                    int h6 = 20;
                    this.floorx -= this.rcam;

                    if (this.floorx < -h6) {
                        this.floorx += h6;
                    } else if (this.floorx > 0) {
                        this.floorx -= h6;
                    }

                    int z = 155 - cy;

                    for (int b = this.floorx; b <= this.vieww; b += h6) {
                        draw2(13, b, z + 25);

                        draw2(13, b, z);
                    }
                }
            }

            // Depth order is rebuilt every 10 frames, so in between actors are moved and drawn in
            // an order up to ten frames old.
            if (this.anim10 == 1) {
                sortactors();
            }

            // Each decor slot's type doubles as its frame number for draw2.
            if (this.nbv <= 0) {
                for (int a = 1; a <= this.mfx; a++) {
                    draw2(this.fxt[a], this.fxx[a] - this.cx,
                          this.fxy[a] - this.cy);
                }
            }

            byte target = this.plrno;
            // Only actors in sortorder are updated, in far-to-near order, once per frame.
            for (int a = 1; a <= this.sortcount; a++) {
                byte c = this.sortorder[a];

                if (this.plr[c].state > 0) {
                    if (this.plr[c].immune > 0) {
                        this.plr[c].immune--;
                    }
                    // x and y steps are tried separately and each is undone if the new cell's
                    // ground is above z. An actor blocked on one axis can still slide along the
                    // other, and a walker at z 0 cannot step onto a height -1 platform (terrain
                    // -10).
                    this.plr[c].x += this.plr[c].dx;
                    if (this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                        this.tileh < this.plr[c].z) {
                        this.plr[c].x -= this.plr[c].dx;

                    }

                    this.plr[c].y += this.plr[c].dy;
                    if (this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                        this.tileh < this.plr[c].z) {
                        this.plr[c].y -= this.plr[c].dy;

                    }

                    // Enemies run their AI only in their idle kind state (21 to 26); action states
                    // below 20 are handled next.
                    if (this.plr[c].state > 20) {
                        if (this.plr[c].state == 21) {
                            enemyai(this.plr[c], 2, 1);
                        }
                        if (this.plr[c].state == 22) {
                            enemyai(this.plr[c], 1, 1);
                        }
                        if (this.plr[c].state == 23) {
                            enemyai(this.plr[c], 2, 1);
                        }
                        if (this.plr[c].state == 24) {
                            enemyai(this.plr[c], 3, 2);
                        }
                        if (this.plr[c].state == 25) {
                            enemyai(this.plr[c], 2, 1);
                        }
                        if (this.plr[c].state == 26) {
                            enemyai(this.plr[c], 4, 3);
                        }
                    }

                    if (this.plr[c].state < 20) {
                        // bonus item picked up by the player
                        if (this.plr[c].state == 13 &&
                            this.plr[target].x + 10 > this.plr[c].x && this.plr[target].x - 10 < this.plr[c].x && this.plr[target].y + 10 > this.plr[c].y && this.plr[target].y - 10 < this.plr[c].y) {
                            // Only pickups with frame 5 heal, by 40 capped at maxhp before the
                            // byte cast, so hp 100 becomes 120; every pickup touched is removed.
                            if (this.plr[c].fi == 5) {
                                int heal = this.plr[target].hp + 40;
                                if (heal > maxhp) {
                                    heal = maxhp;
                                }
                                this.plr[target].hp = (byte) heal;

                            }
                            clearactor(this.plr[c]);
                        }

                        // Leap: during timer 1 to 4 the actor runs at dir*4; at 5 it jumps with dz
                        // -5 and dx dir*3. Gravity adds 1 on alternate frames, plus 1 every frame
                        // after timer 10. On landing it returns to its kind, or splashes if the
                        // ground there is below the floor.
                        if (this.plr[c].state == 12) {
                            this.plr[c].timer++;

                            this.plr[c].fi = (byte) (this.plr[c].base + 6);
                            if (this.plr[c].timer > 0 &&
                                this.plr[c].timer < 5) {
                                this.plr[c].dx = (byte) (this.plr[c].dir * 4);
                                this.plr[c].fi = (byte) (this.plr[c].base +
                                                         aniphase);
                            }
                            if (this.plr[c].timer == 5) {
                                this.plr[c].dz = -5;

                                this.plr[c].dx = (byte) (this.plr[c].dir * 3);
                            }
                            if (this.plr[c].timer > 5) {
                                if (this.anim == 1) {
                                    this.plr[c].dz++;
                                }
                                if (this.plr[c].timer > 10) {
                                    this.plr[c].dz++;
                                }
                                this.plr[c].z += this.plr[c].dz;
                                this.plr[c].fi = (byte) (this.plr[c].base + 6);
                                if (this.plr[c].timer > 8) {
                                    this.plr[c].fi = (byte) (this.plr[c].base + 5);

                                }
                                if (this.plr[c].timer > 11) {
                                    this.plr[c].fi = (byte) (this.plr[c].base + 4);

                                }
                                int terrain = this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                                              this.tileh;
                                if (this.plr[c].z > terrain) {
                                    this.plr[c].z = (short) (byte) terrain;

                                    playb(this.plr[c], this.plr[c].kind);
                                    if (terrain > 0) {
                                        playb(this.plr[c], (byte) 6);
                                    }
                                }
                            }
                        }

                        // Hurt: for 3 frames the actor is pushed back 3 pixels per frame and bobs
                        // in z, and after 7 frames it returns to its kind. A guard at 0 or below
                        // turns this into a knockdown on the same frame.
                        if (this.plr[c].state == 10) {
                            this.plr[c].timer++;
                            this.plr[c].dx = 0;

                            if (this.plr[c].timer < 4) {
                                this.plr[c].dx = (byte) (-this.plr[c].dir * 3);

                            }
                            this.plr[c].fi = (byte) (this.plr[c].base + 2);

                            if (this.plr[c].timer < 4) {
                                if (this.anim == 1) {
                                    this.plr[c].z--;
                                } else {
                                    this.plr[c].z++;
                                }
                            }
                            if (this.plr[c].timer > 5) {
                                this.plr[c].fi = this.plr[c].base;

                            }
                            if (this.plr[c].timer > 7) {
                                playb(this.plr[c], this.plr[c].kind);
                            }
                            if (this.plr[c].guard <= 0) {
                                playb(this.plr[c], (byte) 11);
                                checkgoal();
                            }
                        }


                        // Knockdown: immune is refreshed every frame, so a downed actor cannot be
                        // hit. On the first frame it gets a full guard, a backward push of 2 and
                        // an upward dz of -6.
                        if (this.plr[c].state == 11) {
                            this.plr[c].immune = 2;
                            this.plr[c].timer++;
                            if (this.plr[c].timer == 1) {
                                this.plr[c].guard = 100;

                                this.plr[c].dx = (byte) (-this.plr[c].dir * 2);

                                this.plr[c].dz = -6;
                            }
                            this.plr[c].z += this.plr[c].dz;
                            this.plr[c].dz++;
                            int terrain = this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                                          this.tileh;
                            this.plr[c].fi = (byte) (this.plr[c].base + 2);
                            if (this.plr[c].timer > 2) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 3);

                            }
                            // sub counts frames spent touching the ground. On level ground the
                            // first contact comes with dz 8, and the bounce below turns it into
                            // -8/3 = -2.
                            if (this.plr[c].z > terrain) {
                                this.plr[c].z = (short) (byte) terrain;

                                this.plr[c].sub++;
                                if (this.plr[c].sub <= 2) {
                                    this.plr[c].dz = (byte) (-this.plr[c].dz / 3);
                                }
                                if (this.plr[c].sub == 2 || this.plr[c].sub == 8 ||
                                    this.plr[c].sub > 12) {
                                    this.plr[c].dx /= 2;

                                }
                                // The player's death sequence starts on the first ground contact
                                // with no hp left.
                                if (this.plr[c].hp < 1 && this.plr[c].sub == 1 && c == this.plrno) {
                                    this.pdead = 1;
                                }
                                // Actors with hp left get up after 10 ground frames. Those without
                                // blink, score once on frame 11 (300 for kinds 23 and up, 50
                                // otherwise) and are removed after 20.
                                if (this.plr[c].sub > 10 && this.plr[c].hp > 0) {
                                    this.plr[c].fi = this.plr[c].base;

                                    playb(this.plr[c], this.plr[c].kind);
                                }
                                if (this.plr[c].sub > 10 && this.plr[c].hp < 1) {
                                    if (this.anim == 1) {
                                        this.plr[c].fi = 0;
                                    }
                                    if (this.plr[c].sub > 20) {
                                        playb(this.plr[c], (byte) 0);
                                    }
                                    if (this.plr[c].sub == 11 && c != this.plrno) {
                                        if (this.plr[c].kind >= 23) {
                                            addscore(300);
                                        } else {
                                            addscore(50);
                                        }
                                    }
                                }
                                // Landing on a below-floor cell (z above 0) turns the knockdown
                                // into a splash.
                                if (this.plr[c].z > 0) {
                                    playb(this.plr[c], (byte) 6);
                                }
                            }
                        }
                        // Falling: gravity adds 1 to dz each frame until the actor reaches the
                        // ground; below-floor ground leads to a splash.
                        if (this.plr[c].state == 4) {
                            this.plr[c].timer++;
                            this.plr[c].fi = (byte) (this.plr[c].base + 4);

                            this.plr[c].dz++;
                            this.plr[c].z += this.plr[c].dz;
                            int terrain = this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                                          this.tileh;
                            if (this.plr[c].z > terrain) {
                                this.plr[c].z = (short) terrain;
                                playb(this.plr[c], this.plr[c].kind);
                                if (this.plr[c].z > 0) {
                                    playb(this.plr[c], (byte) 6);
                                }
                            }
                        }

                        // Splash: frame 4 is drawn unmirrored. On frame 7 the player's death
                        // starts, or an enemy scores as in a knockdown. On frame 9 the slot is
                        // freed and the level goal rechecked.
                        if (this.plr[c].state == 6) {
                            this.plr[c].timer++;

                            if (this.plr[c].timer == 1) {
                                this.plr[c].fi = 4;

                                out("splash x=" + this.plr[c].x + " y=" + this.plr[c].y + " z=" + this.plr[c].z);
                            }

                            if (this.plr[c].timer == 7 &&
                                c == this.plrno) {
                                this.pdead = 1;
                            } else if (this.plr[c].timer == 7 && c != this.plrno) {
                                if (this.plr[c].kind >= 23) {
                                    addscore(300);

                                } else {
                                    addscore(50);
                                }
                            }
                            if (this.plr[c].timer == 9) {
                                playb(this.plr[c], (byte) 0);

                                checkgoal();
                            }
                        }
                        // Jump: dz starts at -9 and gains 1 each frame before moving. On flat
                        // ground the actor rises 36 pixels (8+7+...+1) and lands about 18 frames
                        // later. Keys 1 or 3 held at take-off give a forward push of 2, and the
                        // player can steer left or right in the air.
                        if (this.plr[c].state == 7) {
                            this.plr[c].timer++;
                            if (this.plr[c].timer == 1) {
                                this.plr[c].dz = -9;

                                if (c == this.plrno && (this.key1 || this.key3)) {
                                    this.plr[c].dx = (byte) (this.plr[c].dir * 2);
                                }
                            }
                            if (c == this.plrno) {
                                if (this.leftKey) {
                                    this.plr[c].dx = -2;
                                    this.plr[c].dir = -1;

                                }
                                if (this.rightKey) {
                                    this.plr[c].dx = 2;
                                    this.plr[c].dir = 1;

                                }
                                if (this.keyFire && this.plr[c].sub < 1) {
                                    this.plr[c].sub = 1;
                                }

                            }
                            // After the first two frames, any jumping actor with an opponent
                            // within 40 pixels in x and 12 in y starts an air swing, the player
                            // included.
                            if (this.plr[c].timer > 2 &&
                                this.plr[c].sub < 1) {
                                for (int b = 1; b <= this.plrc; b++) {
                                    if (this.plr[b].x + 40 > this.plr[c].x &&
                                        this.plr[b].x - 40 < this.plr[c].x && this.plr[b].y + 12 > this.plr[c].y && this.plr[b].y - 12 < this.plr[c].y &&
                                        this.plr[c].side ==
                                        3 - this.plr[b].side) {
                                        this.plr[c].sub = 1;
                                    }
                                }
                            }
                            this.plr[c].fi = (byte) (this.plr[c].base + 4);

                            // The air swing runs sub 1 to 9 and swaps frames +5, +6, +5. It hits
                            // at sub 2 and 8 for 10 damage and a full guard break, then resets, so
                            // another swing can start within the same jump.
                            if (this.plr[c].sub > 0) {
                                this.plr[c].sub++;
                                this.plr[c].fi = (byte) (this.plr[c].base + 5);

                                if (this.plr[c].sub > 3) {
                                    this.plr[c].fi = (byte) (this.plr[c].base + 6);

                                }
                                if (this.plr[c].sub > 7) {
                                    this.plr[c].fi = (byte) (this.plr[c].base + 5);

                                }
                                if (this.plr[c].sub > 9) {
                                    this.plr[c].sub = 0;

                                }

                                if (this.plr[c].sub == 2 || this.plr[c].sub == 8) {
                                    charge(this.plr[c].x + (this.plr[c].dir * 12),
                                           this.plr[c].y,
                                           this.plr[c].z - 5, this.plr[c].side, 10, 100);
                                }
                            }
                            this.plr[c].dz++;
                            this.plr[c].z += this.plr[c].dz;

                            int terrain = this.ground[this.plr[c].x / this.tilew][this.plr[c].y / this.tileh] *
                                          this.tileh;
                            playery = terrain;

                            this.g.setColor(35, 31, 32);

                            // shadow under the jumping player
                            if (c == this.plrno) {
                                // The shadow is placed from y and the ground height, ignoring z,
                                // so it stays on the floor while the sprite rises. Either branch
                                // gives 10 + ground - |dz|.
                                if (this.plr[c].dz > 0) {
                                    playerz = -this.plr[c].dz + 10 + playery;
                                } else {
                                    playerz = this.plr[c].dz + 10 + playery;
                                }

                                // The shadow is only drawn while the player is above the ground
                                // under it, and it uses the dark colour set just above.
                                if (this.plr[c].z < playery) {
                                    this.g.setClip(this.plr[c].x + this.plr[c].drawx - this.cx + 5,
                                                   this.plr[c].y + this.plr[c].drawy - this.cy + 3 + playerz, 40, 40);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 7,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 3 + playerz, 8, 1);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 6,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 4 + playerz, 10, 1);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 7,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 3 + playerz, 8, 1);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 6,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 4 + playerz, 10, 1);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 5,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 5 + playerz, 12, 3);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 6,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 8 + playerz, 10, 1);

                                    this.g.fillRect(this.plr[c].x + this.plr[c].drawx - this.cx + 7,
                                                    this.plr[c].y + this.plr[c].drawy - this.cy + 9 + playerz, 8, 1);
                                }

                            }

                            // On landing the actor returns to its kind; landing on a below-floor
                            // cell turns into a splash.
                            if (this.plr[c].z > terrain) {
                                this.plr[c].z = (short) terrain;
                                playb(this.plr[c], this.plr[c].kind);
                                if (this.plr[c].z > 0) {
                                    playb(this.plr[c], (byte) 6);
                                }
                            }

                        }
                        // Ground attack of 17 frames. Blasts land at timer 3 and 10, 15 pixels
                        // ahead and 10 up. The player holding fire past frame 13 chains into the
                        // lunge (state 9).
                        if (this.plr[c].state == 5) {
                            this.plr[c].timer++;
                            this.plr[c].fi = (byte) (this.plr[c].base + 6);

                            if (this.plr[c].timer > 2) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 5);

                            }
                            if (this.plr[c].timer > 5) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 4);

                            }
                            if (this.plr[c].timer > 9) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 5);

                            }
                            if (this.plr[c].timer > 12) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 6);

                            }

                            if (c == this.plrno && this.plr[c].timer > 13 && this.keyFire) {
                                playb(this.plr[c], (byte) 9);
                            }

                            if (this.plr[c].timer > 16) {
                                playb(this.plr[c], this.plr[c].kind);
                            }

                            if (this.plr[c].timer == 3 ||
                                this.plr[c].timer == 10) {
                                blast(this.plr[c].x + (this.plr[c].dir * 15),
                                      this.plr[c].y,
                                      this.plr[c].z - 10, this.plr[c].side);
                            }

                        }

                        if (this.plr[c].state == 9 ||
                            this.plr[c].state == 8) {
                            this.plr[c].timer++;
                            this.plr[c].fi = (byte) (this.plr[c].base + 7);

                            // The lunge is pushed at dir*9 on frame 4 and state 8 at dir*12 for
                            // frames up to 3. The halving below then slows it: 9 gives 4, 2, 1, 0
                            // over the following frames.
                            if (this.plr[c].state == 8) {
                                if (this.plr[c].timer <= 3) {
                                    this.plr[c].dx = (byte) (this.plr[c].dir * 12);
                                }
                            } else if (this.plr[c].timer == 4) {
                                this.plr[c].dx = (byte) (this.plr[c].dir * 9);

                            }
                            this.plr[c].dx /= 2;

                            if (this.plr[c].timer > 5) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 8);

                            }
                            if (this.plr[c].timer > 11) {
                                this.plr[c].fi = (byte) (this.plr[c].base + 7);

                                playb(this.plr[c], this.plr[c].kind);
                            }

                            // The lunge hits on frames 6 and 8 for 15 damage with a full guard
                            // break, then ends after frame 11.
                            if (this.plr[c].timer == 6 ||
                                this.plr[c].timer == 8) {
                                charge(this.plr[c].x + (this.plr[c].dir * 12),
                                       this.plr[c].y, this.plr[c].z - 10, this.plr[c].side, 15, 100);
                            }
                        }
                    }
                }
            }

            if (this.nbv <= 0) {
                for (int a = 1; a <= this.sortcount; a++) {
                    byte c = this.sortorder[a];
                    // Facing left uses the flipped sheet, shifted so the sprite mirrors around x.
                    // With x 150, drawx -11 and width 30, right-facing covers 139..168 and
                    // left-facing 131..160. Frame 4, the splash, is never mirrored. The sprite's
                    // bottom sits at y + z + 8.
                    if (this.plr[c].state > 0) {
                        if (this.plr[c].dir < 0 && this.plr[c].fi != 4) {
                            draw3(this.plr[c].fi, this.plr[c].x - this.asiz[this.plr[c].fi] - this.plr[c].drawx - this.cx,
                                  this.plr[c].y + this.plr[c].z - this.wsiz[this.plr[c].fi] + this.plr[c].drawy - this.cy + 8);
                        } else {
                            draw2(this.plr[c].fi, this.plr[c].x + this.plr[c].drawx - this.cx,
                                  this.plr[c].y + this.plr[c].z - this.wsiz[this.plr[c].fi] + this.plr[c].drawy - this.cy + 8);
                        }
                    }
                }
            }

            // wake up waiting enemies
            if (this.anim5 == 1) {
                for (int a = 1; a <= this.plrc; a++) {
                    // Waiting actors use states 51 and 52; any state above 50 is handled here on
                    // every fifth frame.
                    if (this.plr[a].state > 50) {
                        // State 52 stays immune and, after more than 10 checks (about 55 frames),
                        // wakes once its x is inside the right edge of the view.
                        if (this.plr[a].state == 52) {
                            this.plr[a].timer++;
                            this.plr[a].immune = 2;
                            if (this.plr[a].timer > 10 && this.plr[a].x < this.cx + this.vieww) {
                                playb(this.plr[a], this.plr[a].kind);
                            }
                        }
                        // State 51 is refreshed to immune 6, which outlasts the five frames to the
                        // next check. It wakes once the intro fade is done and the actor is less
                        // than 50 pixels ahead of the player, so the player wakes itself at once.
                        // Kinds 23 and up that wake within 100 pixels of the right camera limit go
                        // to state 52 instead.
                        if (this.plr[a].state == 51) {
                            this.plr[a].immune = 6;
                            if (this.fadeIn < 1 && this.plr[a].x < this.plr[target].x + 50) {
                                playb(this.plr[a], this.plr[a].kind);
                                if (this.plr[a].kind >= 23 && this.cx > this.maxcx - this.vieww - 100) {
                                    playb(this.plr[a], (byte) 52);
                                }
                            }
                        }
                    }
                }
            }

            byte me = this.plrno;
            // The camera centres on the player, then is clamped. The upper clamps run first, so
            // when a level is shorter than the view the lower limit wins. For example, map 1 with
            // the player at y 194 gives 67, then -73 from mapmaxy, and finally minscry 15.
            this.cy = (short) (this.plr[me].y + this.plr[me].z - 25 - this.viewh / 2);
            // On map 3 cx is not taken from the player, so only autoscroll and the clamps move it;
            // the screen-edge clamp below then pushes the player along.
            if (this.mapno != 3) {
                this.cx = (short) (this.plr[me].x - this.vieww / 2);
            }
            this.cx += this.autoscroll;
            if (this.cx < this.minscrx) {
                this.cx = this.minscrx;
            }
            if (this.cx + this.vieww > this.maxcx) {
                this.cx = (short) (this.maxcx - this.vieww);
            }
            if (this.cy + this.viewh > this.mapmaxy) {
                this.cy = (short) (this.mapmaxy - this.viewh);
            }
            if (this.cy < this.minscry) {
                this.cy = this.minscry;
            }

            // Direct control applies only in the idle state 1. Velocity is rebuilt from the keys
            // each frame at 3 pixels per axis.
            if (this.plr[me].state == 1) {
                this.plr[me].dx = 0;
                this.plr[me].dy = 0;
                if (this.leftKey || this.key4) {
                    this.plr[me].dir = -1;
                    this.plr[me].dx = -3;
                }
                if (this.rightKey || this.key6) {
                    this.plr[me].dir = 1;
                    this.plr[me].dx = 3;
                }
                if (this.upKey || this.key2) {
                    this.plr[me].dy = -3;
                }
                if (this.downKey || this.key8) {
                    this.plr[me].dy = 3;
                }
                // Key 1 jumps only while facing left and key 3 only while facing right; key 0
                // always jumps. Fire is checked last, so fire pressed with a jump key attacks.
                if (this.key1 && this.plr[me].dir == -1) {
                    playb(this.plr[me], (byte) 7);
                }
                if (this.key3 && this.plr[me].dir == 1) {
                    playb(this.plr[me], (byte) 7);
                }
                if (this.key0) {
                    playb(this.plr[me], (byte) 7);
                }
                if (this.keyFire) {
                    playb(this.plr[me], (byte) 5);
                }
                this.plr[me].fi = this.plr[me].base;
                if (this.plr[me].dx != 0 || this.plr[me].dy != 0) {
                    this.plr[me].fi = (byte) (this.plr[me].base + aniphase);
                }
                // Walking onto a below-floor cell drops the player into the falling state.
                if (this.ground[this.plr[me].x / this.tilew][this.plr[me].y / this.tileh] * this.tileh > this.plr[me].z) {
                    playb(this.plr[me], (byte) 4);
                }
            }
            // The player is kept at least 10 pixels inside both edges of the view.
            if (this.plr[me].x < this.cx + 10) {
                this.plr[me].x = (short) (this.cx + 10);
            }
            if (this.plr[me].x > this.cx + this.vieww - 10) {
                this.plr[me].x = (short) (this.cx + this.vieww - 10);
            }
            if (this.cx + this.vieww + 50 >= this.maxcx && this.castle < 1) {
                this.castle = 1;
                checkgoal();
            }

            // HUD positions: on the 176x204 view both hudx and hudy end at 19.
            int hudx = 1;
            int hudy = 2;
            if (this.vieww > 100) {
                hudx = 3;
            }
            if (this.viewh > 100) {
                hudy = 11;
            }
            this.g.setClip(0, 0, this.vieww, this.viewh);
            if (this.viewh > 100) {
                if (this.mapno == 1) {
                    font("FOREST", 1, this.viewh - 8, this.g);
                }
                if (this.mapno == 2) {
                    font("VILLAGE", 1, this.viewh - 8, this.g);
                }
                if (this.mapno == 3) {
                    font("RIVER", 1, this.viewh - 8, this.g);
                }
                if (this.mapno == 4) {
                    font("BASE", 1, this.viewh - 8, this.g);
                }
                if (this.mapno == 5) {
                    font("CASTLE", 1, this.viewh - 8, this.g);
                }
            }
            hudx += 16;
            hudy += 8;
            int barw = 25;
            int barh = 3;
            // Health bar width in pixels: hp 60 of 120 gives 12, drawn through a clip of 17 pixels
            // on a part of spr[1].
            int fill = this.plr[this.plrno].hp * barw / this.maxhp;
            if (fill > 0) {
                this.g.setClip(hudx - 6, hudy - 7, fill + 5, 6);
                this.g.drawImage(this.spr[1], hudx - 48 - 7, hudy - 21 - 8, 20);
                this.g.setClip(0, 0, this.vieww, this.viewh);
            }
            draw2(5, hudx - 2 - 15, hudy - 8 - 8);
            font("X" + this.lives, 19, 5, this.g);
            // The score is right-aligned at 7 pixels per digit, so a score of 350 starts at 176 -
            // 21 - 1 = 154.
            font(String.valueOf(this.score), this.vieww - String.valueOf(this.score).length() * 7 - 1, this.viewh - 8, this.g);
        }

        this.g.setClip(0, 0, this.vieww, this.viewh);
        // These counters track how long keys 9, 3, 1 and 7 have been held, counted on every
        // screen.
        if (this.key9) {
            this.key9Count++;
        } else {
            this.key9Count = 0;
        }
        if (this.key3) {
            this.key3Count++;
        } else {
            this.key3Count = 0;
        }
        if (this.key1) {
            this.key1Count++;
        } else {
            this.key1Count = 0;
        }
        if (this.key7) {
            this.key7Count++;
        } else {
            this.key7Count = 0;
        }
        // holding 9 knocks out all enemies
        if (this.key9Count > 40) {
            check();
        }

        // Fades are skipped while loading. fadeOut grows bars by 10 pixels from top and bottom and
        // 8.7 from each side per step; at step 11 they cover the 176x204 view.
        if (this.loadm > 10) {
            if (this.fadeOut > 0) {
                if (this.fadeOut < 100) {
                    this.fadeOut++;
                }
                int hh = this.fadeOut * 100;
                int ww = this.fadeOut * 87 / 10;
                int edge = hh / 10;
                this.g.setColor(17527);
                this.g.fillRect(0, 0, this.vieww, edge);
                this.g.fillRect(0, this.viewh - edge, this.vieww, edge);
                this.g.fillRect(0, 0, ww, this.viewh);
                this.g.fillRect(this.vieww - ww, 0, ww, this.viewh);
            }
            // fadeIn counts down from 20; the bars only start to uncover the view once it falls to
            // about 10.
            if (this.fadeIn > 0) {
                this.fadeIn--;
                int hh = this.fadeIn * 100;
                int ww = this.fadeIn * 87 / 10;
                int edge = hh / 10;
                this.g.setColor(17527);
                this.g.fillRect(0, 0, this.vieww, edge);
                this.g.fillRect(0, this.viewh - edge, this.vieww, edge);
                this.g.fillRect(0, 0, ww, this.viewh);
                this.g.fillRect(this.vieww - ww, 0, ww, this.viewh);
            }
        }

        // The stage clear text is drawn over the fades, since those were painted above. On the
        // last map no fade-out starts at 80.
        if (this.goal > 0) {
            font("STAGE CLEAR", this.vieww / 2 - 38, this.viewh / 2 - 6, this.g);
            if (this.goal < 100) {
                this.goal++;
            }
            if (this.goal == 80 && this.mapno < 5) {
                this.fadeOut = 1;
            }
            // At 100 the next map is built, which resets goal to 0. After map 5 the ending starts
            // instead, and mapno stays at 5.
            if (this.goal == 100) {
                this.mapno++;
                if (this.mapno > 5) {
                    this.mapno = 5;
                    this.goal = 0;
                    this.ending = 1;
                } else {
                    start2(this.mapno);
                }
            }
        }

        // The ending waits until all three pictures load. It then counts frames, fades out at 60
        // and goes back to the title through restart at 80.
        if (this.ending > 0) {
            if (this.spr[7] == null) {
                this.spr[7] = safeimg("trans.png");
            }
            if (this.spr[8] == null) {
                this.spr[8] = safeimg("end.png");
            }
            if (this.spr[9] == null) {
                this.spr[9] = safeimg("cong.png");
            }
            if (this.spr[7] != null && this.spr[8] != null && this.spr[9] != null) {
                this.ending++;
                this.g.drawImage(this.spr[7], 0, 0, 20);
                this.g.drawImage(this.spr[8], 29, 64, 20);
                this.g.drawImage(this.spr[9], 64, 39, 20);
                if (this.ending == 60) {
                    this.fadeOut = 1;
                }
                if (this.ending == 80) {
                    restart();
                }
            } else {
                if (this.spr[7] == null) {
                    this.spr[7] = safeimg("trans.png");
                }
                if (this.spr[8] == null) {
                    this.spr[8] = safeimg("end.png");
                }
                if (this.spr[9] == null) {
                    this.spr[9] = safeimg("cong.png");
                }
            }
        }

        // While the intro text shows, key flags are cleared every frame and stage music is
        // requested. Holding fadeIn at 20 until stage 30 keeps the view covered beneath the text.
        // The text is drawn after the fades, so it shows on top.
        if (this.stage > 0) {
            if (this.stage > 5) {
                clearinput();
                if (this.soundOn && this.midlet.effects != null) {
                    this.midlet.effects.playStageMusic();
                }
                font("AREA " + this.mapno + ": ", this.vieww / 2 - 46, this.viewh / 2 - 6, this.g);
                if (this.mapno == 1) {
                    font(" FOREST", this.vieww / 2, this.viewh / 2 - 6, this.g);
                }
                if (this.mapno == 2) {
                    font(" VILLAGE", this.vieww / 2, this.viewh / 2 - 6, this.g);
                }
                if (this.mapno == 3) {
                    font(" RIVER", this.vieww / 2, this.viewh / 2 - 6, this.g);
                }
                if (this.mapno == 4) {
                    font(" BASE", this.vieww / 2, this.viewh / 2 - 6, this.g);
                }
                if (this.mapno == 5) {
                    font(" CASTLE", this.vieww / 2, this.viewh / 2 - 6, this.g);
                }
            }
            if (this.stage < 30) {
                this.fadeIn = 20;
            }
            this.stage++;
            if (this.stage > 35) {
                this.stage = 0;
            }
        }

        // Game over shows its text, fades at 50 and returns to the title at 60.
        if (this.gameover > 0) {
            this.gameover++;
            font("GAME OVER", this.vieww / 2 - 30, this.viewh / 2 - 6, this.g);
            if (this.gameover == 50) {
                this.fadeOut = 1;
            }
            if (this.gameover == 60) {
                restart();
            }
        }

        // On the first death frame a life is taken. With lives left the screen fades and the level
        // is rebuilt from its start on frame 20, keeping the score; otherwise the game over
        // sequence begins.
        if (this.pdead > 0) {
            if (this.pdead == 1) {
                this.lives--;
                if (this.lives > 0) {
                    this.fadeOut = 1;
                } else {
                    this.gameover = 1;
                }
            }
            this.pdead++;
            if (this.pdead == 20 && this.lives > 0) {
                start2(this.mapno);
            }
        }

        // Everything above drew into buff; this copy puts the finished frame on the display.
        if (this.nbv <= 0) {
            gf.drawImage(this.buff, 0, 0, 20);
        }
    }

    // ends the game thread: its run() loop sees it is no longer the game thread
    public void onIdle() {
        Thread current = this.gameThread;
        this.gameThread = null;
        if (current != null) {
            // interrupt wakes the thread from its sleep, and run() swallows the exception before
            // its loop test fails.
            current.interrupt();
        }
    }

    /**
     * Each call creates and starts a new thread and makes it the current game thread.
     */
    public void startGameThread() {
        this.gameThread = new Thread(this);
        if (this.gameThread != null) {
            this.gameThread.start();
        }
    }

    /**
     * The sleep comes before each repaint, so frames are at least 40 ms apart, about 25 per second
     * at most. Any exception in the loop is swallowed, and only the gameThread test ends it.
     */
    public void run() {
        Thread current = Thread.currentThread();
        while (this.gameThread == current) {
            try {
                Thread.sleep(40L);
                repaint();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Every press also sets pushedKey. Codes 1, 2, 5 and 6 set the direction flags and 20 sets
     * both select and fire; 21 sets the left soft key and 22 or 23 the right. Number keys use the
     * Canvas KEY_NUM constants, with 5 as fire.
     */
    public void keyPressed(int keyCode) {
        this.pushedKey = true;
        switch (keyCode) {
            case 1:
                this.upKey = true;
                break;
            case 2:
                this.leftKey = true;
                break;
            case 5:
                this.rightKey = true;
                break;
            case 6:
                this.downKey = true;
                break;
            case 20:
                this.keySelect = true;
                this.keyFire = true;
                break;
            case 21:
                this.keyLSoft = true;
                break;
            case 22:
            case 23:
                this.keyRSoft = true;
                break;
            case KEY_POUND:
                this.keyHash = true;
                break;
            case KEY_STAR:
                this.keyStar = true;
                break;
            case KEY_NUM0:
                this.key0 = true;
                break;
            case KEY_NUM1:
                this.key1 = true;
                break;
            case KEY_NUM2:
                this.key2 = true;
                break;
            case KEY_NUM3:
                this.key3 = true;
                break;
            case KEY_NUM4:
                this.key4 = true;
                break;
            case KEY_NUM5:
                this.keyFire = true;
                break;
            case KEY_NUM6:
                this.key6 = true;
                break;
            case KEY_NUM7:
                this.key7 = true;
                break;
            case KEY_NUM8:
                this.key8 = true;
                break;
            case KEY_NUM9:
                this.key9 = true;
                break;
            default:
                break;
        }
    }

    /**
     * Mirror of keyPressed: each code clears the flags it set, and pushedKey is set on release as
     * well.
     */
    public void keyReleased(int keyCode) {
        this.pushedKey = true;
        switch (keyCode) {
            case 1:
                this.upKey = false;
                break;
            case 2:
                this.leftKey = false;
                break;
            case 5:
                this.rightKey = false;
                break;
            case 6:
                this.downKey = false;
                break;
            case 20:
                this.keySelect = false;
                this.keyFire = false;
                break;
            case 21:
                this.keyLSoft = false;
                break;
            case 22:
            case 23:
                this.keyRSoft = false;
                break;
            case KEY_POUND:
                this.keyHash = false;
                break;
            case KEY_STAR:
                this.keyStar = false;
                break;
            case KEY_NUM0:
                this.key0 = false;
                break;
            case KEY_NUM1:
                this.key1 = false;
                break;
            case KEY_NUM2:
                this.key2 = false;
                break;
            case KEY_NUM3:
                this.key3 = false;
                break;
            case KEY_NUM4:
                this.key4 = false;
                break;
            case KEY_NUM5:
                this.keyFire = false;
                break;
            case KEY_NUM6:
                this.key6 = false;
                break;
            case KEY_NUM7:
                this.key7 = false;
                break;
            case KEY_NUM8:
                this.key8 = false;
                break;
            case KEY_NUM9:
                this.key9 = false;
                break;
            default:
                break;
        }
    }

    /**
     * Sound and vibration start on, and the canvas asks for full-screen mode. The off-screen
     * image, the frame table and the actors are created later, on the first paint.
     */
    public BattleCanvas(gameMidlet midlet) {
        this.midlet = midlet;
        this.rndGen = new Random();
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHeight = this.font.getHeight() - 2;
        this.soundOn = true;
        this.vibrationOn = true;
        setFullScreenMode(true);
    }

    /**
     * Touch events only record position and the down flag.
     */
    protected void pointerPressed(int x, int y) {
        this.pointerY = y;
        this.pointerX = x;
        this.pointerDown = 1;
    }

    protected void pointerReleased(int x, int y) {
        this.pointerY = y;
        this.pointerX = x;
        this.pointerDown = 0;
    }

    protected void pointerDragged(int x, int y) {
        this.pointerY = y;
        this.pointerX = x;
        this.pointerDown = 1;
    }

    /**
     * Commands are ignored.
     */
    public void commandAction(Command command, Displayable displayable) {
    }
}
