/*
 * Drives the whole game through the harness, which takes over painting via toIntro, toMenu or
 * toArea. Each test sends key presses, paints frames, then checks canvas fields, sampled pixels of
 * the off-screen image, the vibration count and the sound players. The helpers above the tests
 * stage situations that the keys reach only slowly: a soldier in reach, an area end with every
 * boss down, and an enemy blow on the hero. Waits such as 20 or 55 frames let fades and banners
 * finish before a pixel is sampled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** One test for each job of the game, played through the keys the way a player plays it. */
public class GameTest extends GameHarness {
    /**
     * RGB values, masked to 24 bits by pixel, expected at sampled points of the story screen, the
     * title, the ending transition and the white lettering of banners and messages.
     */
    static final int STORY = 0x604020, TITLE = 0xc8a028, TRANS = 0x14143c, GLYPH = 0xffffff;

    /** Puts the area's first soldier one step in front of the hero, then holds 5. */
    BattleCanvas.Actor attackSoldier(int frames) {
        BattleCanvas.Actor hero = hero();
        BattleCanvas.Actor soldier = firstOfKind(21);
        // The soldier goes 15 pixels ahead in the hero's facing direction, so after the hero turns
        // left (dir -1) it lands 15 to his left.
        soldier.x = (short) (hero.x + hero.dir * 15);
        soldier.y = (short) (hero.y + 7);
        soldier.z = hero.z;
        // As near in RulesTest does, playb is called with the actor's own kind after it has been
        // moved.
        canvas.playb(soldier, soldier.kind);
        // An immune actor ignores blows, as RulesTest checks, so this clear lets the first blow
        // land.
        soldier.immune = 0;
        hold('5', frames);
        return soldier;
    }

    /** Stands the hero at the area's end with every boss down. */
    void reachTheEndWithNoBossStanding() {
        for (int a = 1; a <= canvas.plrc; a++) {
            // Kinds 23 and up are the bosses here; zeroing their hp counts them as down for the
            // goal check, while other kinds stay standing.
            if (canvas.plr[a].kind >= 23) {
                canvas.plr[a].hp = 0;
            }
        }
        // Twenty pixels short of maxcx is near enough to the end for the goal to be set on the
        // next frame.
        hero().x = (short) (canvas.maxcx - 20);
    }

    /** The blow of an enemy's combo strikes the hero, once the hero is no longer immune. */
    void enemyStrikesHero() {
        BattleCanvas.Actor hero = hero();
        // Waits up to 20 frames for immunity left over from the area start to run out, since an
        // immune hero ignores blows.
        for (int i = 0; i < 20 && hero.immune > 0; i++) {
            frames(1);
        }
        // A charge centred on the hero for side 2, the enemy side used by RulesTest's blows;
        // callers first drop hp to 10 so that this single strike empties it.
        canvas.charge(hero.x, hero.y, hero.z, 2, 15, 100);
    }

    @Test
    public void startShowsTheCanvasAndItsThreadLoadsEveryImageAndEndsAtTheIntro() throws Exception {
        assertTrue(canvas.isShown());
        assertTrue(canvas.gameThread.isAlive());
        // Real-time wait of up to 5 seconds for the game thread's loading to reach scene 81, the
        // intro story.
        for (int i = 0; i < 500 && canvas.cin != 81; i++) {
            Thread.sleep(10);
        }
        takeOver();
        for (int i : new int[] {0, 1, 3, 4, 5, 6}) {
            assertNotNull("spr[" + i + "]", canvas.spr[i]);
        }
        // Twenty frames finish the fade-in before the story colour is sampled.
        frames(20);
        assertEquals(81, canvas.cin);
        assertEquals(STORY, pixel(60, 60));
    }

    @Test
    public void fiveOnTheStoryShowsTheTitleAndFiveOnTheTitleOpensTheMenu() throws Exception {
        toIntro();
        // A first 5 leaves the story for the title, with menuscr still 0; a second 5 opens the
        // menu on item 1.
        tap('5');
        frames(20);
        assertEquals(TITLE, pixel(88, 102));
        assertEquals(0, canvas.menuscr);
        tap('5');
        assertEquals(1, canvas.menuscr);
    }

    @Test
    public void mainMenuHighlightMovesWithTwoEightAndTheArrowsWrapsAndFirePicks() throws Exception {
        toMenu();
        // From item 1, key 2 wraps to the last item, 5, and 8 wraps back to 1; UP and DOWN move
        // the same way, so two DOWNs from 5 reach item 2, settings.
        tap('2');
        assertEquals(5, canvas.menuscr);
        tap('8');
        assertEquals(1, canvas.menuscr);
        tap(UP);
        assertEquals(5, canvas.menuscr);
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, canvas.menuscr);
        tap(SELECT);
        assertEquals(1, canvas.submenu);
    }

    @Test
    public void settingsToggleSoundAndVibrationAndBackOrRightSoftLeave() throws Exception {
        toMenu();
        // With item 2 open, each 5 acts on the highlighted row: the first row toggles sound, the
        // second vibration, and the third leaves with the menu still on item 2.
        tap('8');
        tap('5');
        tap('5');
        assertFalse(canvas.soundOn);
        tap('8');
        tap('5');
        assertFalse(canvas.vibrationOn);
        tap('8');
        tap('5');
        assertEquals(0, canvas.submenu);
        assertEquals(2, canvas.menuscr);
        tap('5');
        assertEquals(1, canvas.submenu);
        // After reopening, the right soft key also leaves settings.
        tap(RIGHT_SOFT);
        assertEquals(0, canvas.submenu);

        // Key 2 from item 2 is item 1, New Game; with both options off, the same blow leaves the
        // soldier at hp 15, but no music player exists and no vibration is counted.
        tap('2');
        tap('5');
        frames(55);
        BattleCanvas.Actor soldier = attackSoldier(5);
        assertEquals(15, soldier.hp);
        assertNull(player("stageMusic"));
        assertNull(player("killMusic"));
        assertEquals(0, vibrations());
    }

    @Test
    public void instructionsScrollWithinTheirBoundsAndFiveClosesThem() throws Exception {
        toMenu();
        // Item 3 opens the instructions at scroll 1; holding DOWN for 50 frames stops at 100 and
        // UP stops at 1, so both ends clamp.
        tap('8');
        tap('8');
        tap('5');
        assertEquals(1, canvas.help);
        hold(DOWN, 50);
        assertEquals(100, canvas.help);
        hold(UP, 50);
        assertEquals(1, canvas.help);
        tap('5');
        assertEquals(0, canvas.help);
        assertEquals(3, canvas.menuscr);
    }

    @Test
    public void fiveClosesAbout() throws Exception {
        toMenu();
        // Two presses of 2 wrap from item 1 through 5 to item 4.
        tap('2');
        tap('2');
        tap('5');
        assertEquals(1, canvas.aboutcut);
        tap('5');
        assertEquals(0, canvas.aboutcut);
        assertEquals(4, canvas.menuscr);
    }

    @Test
    public void exitIdlesTheCanvasAndTellsTheHostTheMidletIsDestroyed() throws Exception {
        toMenu();
        // Key 2 wraps to item 5; pressing 5 there, with no release, is enough for two frames to
        // drop the game thread and hand the host back to its launcher.
        tap('2');
        canvas.keyPressed('5');
        frames(2);
        assertNull(canvas.gameThread);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void newGameStartsAreaOneWhereTheHeroMovesAttacksAndJumps() throws Exception {
        toMenu();
        // Key 5 on item 1 starts area 1; six frames later the banner lettering is at the sampled
        // pixel, and 50 more let it and the fade-in pass.
        tap('5');
        frames(6);
        assertEquals(1, canvas.mapno);
        assertEquals(GLYPH, pixel(44, 98));
        frames(50);

        BattleCanvas.Actor hero = hero();
        int x = hero.x;
        hold(RIGHT, 5);
        assertTrue(hero.x > x);
        x = hero.x;
        // Key 4 also turns the hero to dir -1, so the soldier placed next is on his left.
        hold('4', 5);
        assertTrue(hero.x < x);
        assertEquals(-1, hero.dir);

        // Four frames of 5 bring the soldier to hp 15 and guard 60 and count at least one
        // vibration.
        BattleCanvas.Actor soldier = attackSoldier(4);
        assertEquals(15, soldier.hp);
        assertEquals(60, soldier.guard);
        assertTrue(vibrations() > 0);
        boolean knockedDown = false;
        // Keeps 5 held for up to 250 frames until points are scored, recording whether the soldier
        // is ever seen in state 11 on the way.
        canvas.keyPressed('5');
        for (int i = 0; i < 250 && canvas.score == 0; i++) {
            frames(1);
            knockedDown |= soldier.state == 11;
        }
        canvas.keyReleased('5');
        assertTrue(knockedDown);
        assertTrue(canvas.score > 0);

        // Twenty more frames let the score settle at 50.
        frames(20);
        assertEquals(50, canvas.score);
        // Keys 0 and 1 each start a jump in state 7 with z above the ground (negative) and land
        // back in state 1 within 20 frames; key 3 starts nothing.
        for (int key : new int[] {'0', '1'}) {
            tap(key);
            assertEquals(7, hero.state);
            assertTrue(hero.z < 0);
            frames(20);
            assertEquals(1, hero.state);
        }
        tap('3');
        assertEquals(1, hero.state);
    }

    @Test
    public void stageClearLeadsToTheNextAreaAndAfterAreaFiveTheEndingThenTheIntro() throws Exception {
        toArea();
        reachTheEndWithNoBossStanding();
        // One frame after the setup the goal is set and the clear message is drawn; 99 more frames
        // load area 2.
        frames(1);
        assertTrue(canvas.goal > 0);
        assertEquals(GLYPH, pixel(52, 99));
        frames(99);
        assertEquals(2, canvas.mapno);
        assertTrue(canvas.stage > 0);

        // start2 jumps straight to area 5, where clearing starts the ending rather than a sixth
        // area; its colour fills the corner two frames later, and 80 frames after that the intro
        // is back.
        canvas.start2((byte) 5);
        frames(55);
        reachTheEndWithNoBossStanding();
        for (int i = 0; i < 110 && canvas.ending == 0; i++) {
            frames(1);
        }
        assertEquals(5, canvas.mapno);
        frames(2);
        assertEquals(TRANS, pixel(0, 0));
        frames(80);
        assertEquals(81, canvas.cin);
    }

    @Test
    public void losingAllHealthCostsALifeAndWithNoLivesLeftTheGameIsOver() throws Exception {
        toArea();
        // With hp at 10 the strike kills the hero; once pdead reaches 20, lives have dropped from
        // 3 to 2 and hp is back at maxhp in the same area.
        hero().hp = 10;
        enemyStrikesHero();
        for (int i = 0; i < 60 && canvas.pdead < 20; i++) {
            frames(1);
        }
        assertEquals(2, canvas.lives);
        assertEquals(0, canvas.score);
        assertEquals(1, canvas.mapno);
        assertEquals(canvas.maxhp, hero().hp);

        frames(55);
        // With one life left the next death ends the game: gameover is raised, the message shows,
        // and 60 frames later the intro returns with lives reset to 3.
        canvas.lives = 1;
        hero().hp = 10;
        enemyStrikesHero();
        for (int i = 0; i < 60 && canvas.gameover == 0; i++) {
            frames(1);
        }
        frames(1);
        assertEquals(0, canvas.lives);
        assertEquals(GLYPH, pixel(60, 99));
        frames(60);
        assertEquals(81, canvas.cin);
        assertEquals(3, canvas.lives);
    }

    @Test
    public void leftSoftOpensThePauseMenuWhoseItemsResumeOpenSettingsAndGoBackToTheTitle() throws Exception {
        toArea();
        // While paused (ps 1) a held RIGHT leaves the hero in place; SELECT on the first item
        // resumes.
        tap(LEFT_SOFT);
        assertEquals(1, canvas.ps);
        BattleCanvas.Actor hero = hero();
        int x = hero.x;
        canvas.keyPressed(RIGHT);
        frames(5);
        assertEquals(x, hero.x);
        canvas.keyReleased(RIGHT);
        tap(SELECT);
        assertEquals(0, canvas.ps);

        tap(LEFT_SOFT);
        // DOWN then SELECT opens settings from the pause menu, and leaving them returns to the
        // pause menu on item 2.
        tap(DOWN);
        tap(SELECT);
        assertEquals(1, canvas.submenu);
        tap(RIGHT_SOFT);
        assertEquals(0, canvas.submenu);
        assertEquals(2, canvas.ps);

        // The next item down leaves for the title: ps clears, and one frame later scene 81 is
        // showing.
        tap(DOWN);
        tap(SELECT);
        assertEquals(0, canvas.ps);
        frames(1);
        assertEquals(81, canvas.cin);
    }

    @Test
    public void holdingNineForOverFortyFramesKnocksOutEveryEnemy() throws Exception {
        toArea();
        // Starting at 32500, the points for the knocked-out enemies must carry the score past
        // 32767.
        canvas.score = 32500;
        canvas.keyPressed('9');
        // After 40 frames of holding 9, a kind-23 enemy still has hp; the 41st frame knocks out
        // every actor above kind 20, leaving each at hp 0 and side 0.
        frames(40);
        assertTrue(firstOfKind(23).hp > 0);
        frames(1);
        canvas.keyReleased('9');
        for (int a = 1; a <= canvas.plrc; a++) {
            if (canvas.plr[a].kind > 20) {
                assertEquals(0, canvas.plr[a].hp);
                assertEquals(0, canvas.plr[a].side);
            }
        }
        frames(40);
        assertTrue(canvas.score > 32767);
    }

    @Test
    public void hostPauseEndsTheGameThreadAndStartAppRunsOneAgain() throws Exception {
        // Runs without takeOver: the host's pause alone must end the thread, and anim100 must stay
        // frozen while no thread runs.
        Thread first = canvas.gameThread;
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        first.join(2000);
        assertFalse(first.isAlive());
        canvas.serviceRepaints();
        byte anim = canvas.anim100;
        Thread.sleep(300);
        assertEquals(anim, canvas.anim100);

        // startApp makes a new thread, seen when anim100 moves again within about a second, while
        // the old one stays dead.
        MIDletBridge.getMIDletAccess(midlet).startApp();
        Thread second = canvas.gameThread;
        assertTrue(second.isAlive());
        for (int i = 0; i < 100 && canvas.anim100 == anim; i++) {
            Thread.sleep(10);
        }
        assertTrue(canvas.anim100 != anim);
        assertFalse(first.isAlive());
    }

    @Test
    public void introResetsTheMusicAndPlaysTheCoverAreasPlayTheStageMusicAndHitsTheKillSound() throws Exception {
        // The intro plays coverMusic; three presses of 5 reach area 1 and start stageMusic, and
        // the first hit on the soldier starts killMusic.
        toIntro();
        Player cover = player("coverMusic");
        assertEquals(Player.STARTED, cover.getState());
        tap('5');
        tap('5');
        tap('5');
        frames(6);
        Player stage = player("stageMusic");
        assertEquals(Player.STARTED, stage.getState());
        frames(50);
        attackSoldier(4);
        Player kill = player("killMusic");
        assertEquals(Player.STARTED, kill.getState());

        // With sound off, UP wraps from the first pause item to the last, back to the title;
        // leaving the area closes all three players and clears the coverMusic field.
        canvas.soundOn = false;
        tap(LEFT_SOFT);
        tap(UP);
        tap(SELECT);
        frames(1);
        assertEquals(Player.CLOSED, cover.getState());
        assertEquals(Player.CLOSED, stage.getState());
        assertEquals(Player.CLOSED, kill.getState());
        assertNull(player("coverMusic"));
    }
}
