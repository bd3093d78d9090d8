/*
 * Builds levels from the test resource files and checks how each map layer sets an entity's emit
 * value, triggers and revealers. The first test builds a Level on the shared sketch and reads its
 * entity map straight away. The second test starts a separate sketch whose exit() only counts its
 * calls, so a level with two players or none can be loaded twice without ending the JVM. The codes
 * helper turns a flag array into a list of set indices, so the assertions compare plain lists.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LevelTest {

    private final gameJamWavesOfDarkness sketch = SketchDriver.game().sketch;

    /**
     * For example, {false, true, false, true} gives [1, 3].
     */
    private static List<Integer> codes(boolean[] set) {
        List<Integer> codes = new ArrayList<>();
        for (int i = 0; i < set.length; i++) {
            if (set[i]) {
                codes.add(i);
            }
        }
        return codes;
    }

    @Test
    void layersSetEmitIdsTriggersAndRevealers() {
        // This Level is built directly on the test thread, not through the driver, and is never
        // made the sketch's current level.
        gameJamWavesOfDarkness.Level level = this.sketch.new Level(SketchDriver.testLevel("rules.tmx"));
        gameJamWavesOfDarkness.Entity[][] map = level.getEntityMap();
        assertEquals(0, level.getPlayer().getX());
        // The player is read as being at x 0, and cell 0,0 of the map is empty.
        assertNull(map[0][0]);
        assertEquals(3, map[0][1].getEmit());
        // lightType before soundType before playerTrigger, and anything else LIGHT_NONE
        assertEquals(List.of(this.sketch.LIGHT_RED), codes(map[0][1].getTriggers()));
        assertEquals(List.of(this.sketch.SOUND_GREEN), codes(map[0][2].getTriggers()));
        assertEquals(List.of(this.sketch.PLAYER_INTERACT), codes(map[0][3].getTriggers()));
        assertEquals(List.of(this.sketch.LIGHT_NONE), codes(map[1][1].getTriggers()));
        assertEquals(List.of(), codes(map[0][1].getRevealers()));
        // layer 5 is the last of the triggers, layer 6 the first of the revealers
        assertEquals(List.of(this.sketch.LIGHT_BLUE), codes(map[1][2].getTriggers()));
        assertEquals(List.of(this.sketch.LIGHT_RED), codes(map[1][2].getRevealers()));
    }

    @Test
    void aLevelWithTwoPlayersOrNoneReportsItAndExits() {
        // A one-element array lets the anonymous subclass count exit() calls from inside its
        // method.
        int[] exits = { 0 };
        // The new driver starts this second sketch in its own window and waits for its first
        // frame.
        SketchDriver own = new SketchDriver(new gameJamWavesOfDarkness() {
            @Override
            public void exit() {
                exits[0]++;
            }
        });
        // Each bad level must print one error line and call exit() exactly once, which takes the
        // count from 0 to 1 and then to 2.
        String printed = own.printed(() -> own.sketch.new Level(SketchDriver.testLevel("twoPlayers.tmx")));
        assertEquals("Error! More than one player loaded from the level!", printed.trim());
        assertEquals(1, exits[0]);
        printed = own.printed(() -> own.sketch.new Level(SketchDriver.testLevel("noPlayer.tmx")));
        assertEquals("Error! More no player loaded from the level!", printed.trim());
        assertEquals(2, exits[0]);
        // noLoop stops the second sketch's drawing once the checks are done.
        own.run(() -> own.sketch.noLoop());
    }
}
