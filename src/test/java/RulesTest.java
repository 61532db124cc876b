/*
 * Calls the canvas's rule methods directly rather than through keys. toIntro and start2 load an
 * area, spawn places actors and fg writes tile values. Each test then checks the fields a rule
 * changes: hit's reach, side and immunity; enemyai's choice of state; the ground raised by cvc;
 * checkgoal; and sortactors. near and blowAtHero place an actor or a blow at an offset from the
 * hero, so the cases differ in one coordinate at a time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the fights rest on: blows, the soldiers' reach, the terrain, the goal and the drawing order. */
public class RulesTest extends GameHarness {

    /** An awake actor of the given kind, placed at the given distance from the hero. */
    BattleCanvas.Actor near(int kind, int dx, int dy) {
        // spawn returns the new actor's index into plr; the actor is created at the origin and
        // moved next to the hero afterwards.
        BattleCanvas.Actor actor = canvas.plr[canvas.spawn(0, 0, 0, (byte) kind, 31)];
        actor.x = (short) (hero().x + dx);
        actor.y = (short) (hero().y + dy);
        canvas.playb(actor, (byte) kind);
        return actor;
    }

    void blowAtHero(int dx, int dy, int dz, int side) {
        BattleCanvas.Actor hero = hero();
        // A 10-by-10-by-10 box at the offset for the given side, dealing 5 damage; guard falling
        // from 100 to 60 matches the 40 passed last.
        canvas.hit(hero.x + dx, hero.y + dy, hero.z + dz, 10, 10, 10, side, 5, 40);
    }

    @Test
    public void aBlowHitsOnlyTheOtherSideWithinReachAndNeverTheImmune() throws Exception {
        toIntro();
        canvas.start2((byte) 1);
        BattleCanvas.Actor hero = hero();
        hero.immune = 0;
        // Each of these misses changes one thing: the hero's own side 1, 20 off in x, 10 off in y,
        // 10 off in z, or 40 apart in z with the hero raised; none changes hp or guard.
        blowAtHero(0, 0, 0, 1);
        blowAtHero(20, 0, 0, 2);
        blowAtHero(0, 10, 0, 2);
        blowAtHero(0, 0, 10, 2);
        hero.z = -40;
        blowAtHero(0, 0, 40, 2);
        hero.z = 0;
        assertEquals(canvas.maxhp, hero.hp);
        assertEquals(100, hero.guard);

        // Nineteen across and nine up is still within reach; the blow from the right costs 5 hp
        // and 40 guard, sets state 10 and turns the hero to face it, dir 1.
        blowAtHero(19, -9, 0, 2);
        assertEquals(canvas.maxhp - 5, hero.hp);
        assertEquals(60, hero.guard);
        assertEquals(10, hero.state);
        assertEquals(1, hero.dir);

        hero.immune = 1;
        blowAtHero(0, 0, 0, 2);
        assertEquals(60, hero.guard);

        hero.immune = 0;
        hero.hp = 3;
        // After tile value 2 is written under the hero, a blow from the left with only 3 hp left
        // takes both hp and guard to 0 and turns him to dir -1.
        canvas.fg(hero.x / canvas.tilew, hero.y / canvas.tileh, 1, 1, 2);
        blowAtHero(-5, 0, 0, 2);
        assertEquals(0, hero.hp);
        assertEquals(0, hero.guard);
        assertEquals(-1, hero.dir);
    }

    @Test
    public void soldiersAttackOnlyWithinTheirReachOnSearchingFramesAndFallIntoHoles() throws Exception {
        toIntro();
        canvas.start2((byte) 0);
        // The hero is spawned at 100,100 on a cleared floor, with difficulty and the anim counters
        // fixed so that each enemyai call repeats.
        canvas.plrno = (byte) canvas.spawn(100, 100, 0, (byte) 1, 41);
        canvas.fg(0, 0, 80, 40, 0);
        canvas.difficulty = 1;
        canvas.anim5 = 1;
        canvas.anim20 = 2;

        // A soldier 24 ahead on the hero's row attacks (state 5), but 5 rows off it stays in 21;
        // the kind-25 general reaches 44 behind but not 46 ahead.
        BattleCanvas.Actor soldier = near(21, 24, 0);
        canvas.enemyai(soldier, 2, 1);
        assertEquals(5, soldier.state);
        soldier = near(21, 24, 5);
        canvas.enemyai(soldier, 2, 1);
        assertEquals(21, soldier.state);
        BattleCanvas.Actor general = near(25, -44, 0);
        canvas.enemyai(general, 2, 1);
        assertEquals(5, general.state);
        general = near(25, 46, 0);
        canvas.enemyai(general, 2, 1);
        assertEquals(25, general.state);

        // When anim5 is 2, even a soldier 10 away holds off; with anim5 back at 1 it still holds
        // off while the hero is in state 11.
        canvas.anim5 = 2;
        soldier = near(21, 10, 0);
        canvas.enemyai(soldier, 2, 1);
        assertEquals(21, soldier.state);
        canvas.anim5 = 1;
        canvas.plr[canvas.plrno].state = 11;
        canvas.enemyai(soldier, 2, 1);
        assertEquals(21, soldier.state);

        // Tile value 3 under the soldier sends it into state 4.
        canvas.fg(soldier.x / canvas.tilew, soldier.y / canvas.tileh, 1, 1, 3);
        canvas.enemyai(soldier, 2, 1);
        assertEquals(4, soldier.state);
    }

    @Test
    public void raisedGroundStopsTheHeroAndTheRiverDrownsHim() throws Exception {
        toIntro();
        canvas.start2((byte) 1);
        // cvc raises cells [13][19] and [14][19] to -2 and fills effect slot mfx with type 3, so
        // walking right for 10 frames leaves the hero short of x 130.
        int slot = canvas.cvc(135, 172, -20, 3);
        assertEquals(canvas.mfx, slot);
        assertEquals(3, canvas.fxt[slot]);
        assertEquals(-2, canvas.ground[13][19]);
        assertEquals(-2, canvas.ground[14][19]);
        frames(55);
        BattleCanvas.Actor hero = hero();
        hold(RIGHT, 10);
        assertTrue(hero.x < 130);

        canvas.start2((byte) 3);
        frames(55);
        hero = hero();
        boolean splashed = false;
        // In area 3, holding DOWN leads the hero into state 6 before pdead starts, and one life is
        // lost.
        canvas.keyPressed(DOWN);
        for (int i = 0; i < 30 && canvas.pdead == 0; i++) {
            frames(1);
            splashed |= hero.state == 6;
        }
        canvas.keyReleased(DOWN);
        assertTrue(splashed);
        assertEquals(2, canvas.lives);
    }

    @Test
    public void theAreaIsClearOnlyAtItsEndWithNoBossStandingAndThenTheRestAreKnockedOut() throws Exception {
        toIntro();
        canvas.start2((byte) 0);
        // With castle at 0 a lone soldier does not clear the area; with castle at 1, each standing
        // boss of kinds 23 to 26 blocks it, and once all are down the soldier is knocked out.
        int soldier = canvas.spawn(10, 10, 0, (byte) 21, 31);
        canvas.checkgoal();
        assertEquals(0, canvas.goal);

        canvas.castle = 1;
        for (int kind = 23; kind <= 26; kind++) {
            int boss = canvas.spawn(10, 10, 0, (byte) kind, 31);
            canvas.checkgoal();
            assertEquals(0, canvas.goal);
            canvas.plr[boss].hp = 0;
        }
        canvas.checkgoal();
        assertEquals(1, canvas.goal);
        assertEquals(0, canvas.plr[soldier].hp);
        assertEquals(11, canvas.plr[soldier].state);
    }

    @Test
    public void actorsAreOrderedFromTheFarthestToTheNearest() throws Exception {
        toIntro();
        canvas.start2((byte) 0);
        // The five soldiers take slots 1 to 5 at y 120, 60, 80, 80 and 300; sortorder, read from
        // index 1, lists them by rising y with the tie at 80 kept in spawn order, giving 2, 3, 4,
        // 1, 5.
        for (int y : new int[] {120, 60, 80, 80, 300}) {
            canvas.spawn(10, y, 0, (byte) 21, 31);
        }
        canvas.sortactors();
        assertEquals(5, canvas.sortcount);
        byte[] nearest = {2, 3, 4, 1, 5};
        for (int i = 0; i < nearest.length; i++) {
            assertEquals(nearest[i], canvas.sortorder[i + 1]);
        }
    }
}
