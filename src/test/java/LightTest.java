/*
 * Traces light beams across the rules.tmx level, using a LightManager created just for that level
 * instead of the sketch's own. The test first hides two entities behind revealers and adds
 * triggers. It then adds beams one at a time and reads each tile's mixed colour, each entity's
 * visibility and the trigger message. Removing a beam by its id shows that the colours are worked
 * out again from the beams that remain.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LightTest {

    @Test
    void beamsRunToTheEdgeMixRevealAndTrigger() {
        // The shared sketch is used only to build the inner Level and LightManager, and the
        // sketch's current level is left as it is.
        SketchDriver game = SketchDriver.game();
        gameJamWavesOfDarkness sketch = game.sketch;
        gameJamWavesOfDarkness.Level level = sketch.new Level(SketchDriver.testLevel("rules.tmx"));
        gameJamWavesOfDarkness.LightManager lights = sketch.new LightManager();
        lights.setup(level);
        gameJamWavesOfDarkness.Entity[][] map = level.getEntityMap();
        // map is [y][x], so the hidden entity at 1,1 is revealed only by yellow, and the one at
        // 1,2 only by red.
        map[1][1].makeVisible(false);
        map[1][1].addRevealer(sketch.LIGHT_YELLOW);
        map[2][1].makeVisible(false);
        map[2][1].addRevealer(sketch.LIGHT_RED);
        map[1][2].addTrigger(sketch.LIGHT_RED);
        map[1][3].addTrigger(sketch.LIGHT_RED);
        map[1][3].addTrigger(sketch.SOUND_GREEN);

        // only the entity at 2,1 is triggered: the one at 3,1 has a sound trigger too
        assertEquals("Triggered entity at: 2 , 1", game.printed(() -> lights.createLight(0, 1, sketch.RIGHT_DIRECTION, sketch.LIGHT_RED)).trim());
        // The red beam starts at 0,1 and runs right through 3,1. Rows 0 and 2 stay unlit.
        assertEquals(sketch.LIGHT_RED, lights.colorAtTile(3, 1));
        assertEquals(sketch.LIGHT_NONE, lights.colorAtTile(0, 0));
        assertEquals(sketch.LIGHT_NONE, lights.colorAtTile(1, 2));

        // A green beam runs down column 1 from 1,0. At 1,1 it crosses red, which makes yellow and
        // reveals that entity. At 1,2 only green arrives, so the entity there stays hidden.
        int green = lights.createLight(1, 0, sketch.DOWN_DIRECTION, sketch.LIGHT_GREEN);
        assertEquals(sketch.LIGHT_YELLOW, lights.colorAtTile(1, 1));
        assertEquals(sketch.LIGHT_GREEN, lights.colorAtTile(1, 2));
        assertTrue(map[1][1].getVisible());
        assertFalse(map[2][1].getVisible());

        // Cyan pointing up from 3,2 crosses the red beam at 3,1, and the tile turns white.
        lights.createLight(3, 2, sketch.UP_DIRECTION, sketch.LIGHT_CYAN);
        assertEquals(sketch.LIGHT_WHITE, lights.colorAtTile(3, 1));
        lights.removeLight(green);
        assertEquals(sketch.LIGHT_RED, lights.colorAtTile(1, 1));
        assertEquals(sketch.LIGHT_NONE, lights.colorAtTile(1, 2));
    }
}
