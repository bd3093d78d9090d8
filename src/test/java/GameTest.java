/*
 * Drives the one shared sketch through SketchDriver and checks the game as a player meets it. It
 * checks the start level, how a level is drawn, arrow-key movement and pushing, and the space key.
 * Sketch state is read and changed only inside call or run, so it happens on the animation thread
 * between frames. The sketch lives on from test to test, so each test after the first reloads
 * example.tmx with load. Key presses go through the same keyPressed handler that Processing calls.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import processing.core.PConstants;
import processing.core.PImage;

// The start test reads what setup() left, so it runs before the others load levels of their own.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {

    /**
     * SketchDriver.game() hands every test instance the same driver and sketch, so moves and
     * lights made by one test stay for the next unless it reloads or removes them.
     */
    private final SketchDriver game = SketchDriver.game();
    private final gameJamWavesOfDarkness sketch = this.game.sketch;

    /**
     * The entity map is indexed row first, [y][x], and holds null where a cell is empty.
     */
    private gameJamWavesOfDarkness.Entity at(int x, int y) {
        return this.sketch.curLevel.getEntityMap()[y][x];
    }

    /**
     * Sets keyCode and then calls keyPressed on the animation thread, as a real key event would,
     * so the move lands between two frames.
     */
    private void press(int code) {
        this.game.run(() -> {
            this.sketch.keyCode = code;
            this.sketch.keyPressed();
        });
    }

    /**
     * Both coordinates are read in one call and compared as "x,y", so a failure shows the whole
     * position.
     */
    private void assertPlayerAt(int x, int y) {
        assertEquals(x + "," + y, this.game.call(() -> this.sketch.curPlayer.getX() + "," + this.sketch.curPlayer.getY()));
    }

    /** Where the renderer draws the sparkles or ripples that the key names. */
    private static String placeOf(Object renderer, String sets, int key) throws ReflectiveOperationException {
        // Reads the renderer's private map by reflection, looks up the entry for this id and reads
        // that entry's own x and y fields; renaming any of these fields makes this throw.
        Field map = renderer.getClass().getDeclaredField(sets);
        map.setAccessible(true);
        Object set = ((Map<?, ?>) map.get(renderer)).get(key);
        Field x = set.getClass().getDeclaredField("x");
        Field y = set.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        return x.get(set) + "," + y.get(set);
    }

    @Test
    @Order(1)
    void startLoadsTheExampleLevel() {
        // An assertion that fails inside call reaches the test as an AssertionError that wraps the
        // cause.
        int frame = this.game.call(() -> {
            assertEquals(this.sketch.fullFilepath(this.sketch.dataPath(""), "example.tmx"), this.sketch.curLevel.getFilepath());
            assertEquals(16, this.sketch.curLevel.getLevelWidth());
            assertEquals(12, this.sketch.curLevel.getLevelHeight());
            // The player's cell 2,5 is empty in the entity map, because the player is held as
            // curPlayer and not as a map entity.
            assertNull(at(2, 5));
            assertSame(this.sketch.itemset.get(1), at(4, 5).getBlueprint());
            assertSame(this.sketch.itemset.get(2), at(2, 3).getBlueprint());
            assertSame(this.sketch.itemset.get(0), at(14, 10).getBlueprint());
            assertEquals(4, at(4, 5).getX());
            assertEquals(5, at(4, 5).getY());
            return this.sketch.frameCount;
        });
        assertPlayerAt(2, 5);
        // A frameCount read in a later call that is higher shows the sketch kept drawing frames
        // after setup().
        assertTrue(this.game.call(() -> this.sketch.frameCount) > frame);
    }

    @Test
    void eachFrameMakesSparklesAndRipplesOnceAndDrawsThePlayerFramesInTurn() {
        this.game.load(this.sketch.dataPath("example.tmx"));
        int[] ids = this.game.call(() -> {
            PImage[][] layout = this.sketch.getSpriteLayout(this.sketch.curLevel.getEntityMap());
            assertSame(at(4, 5).getSprite(), layout[5][4]);
            assertNull(layout[5][2]);
            // Once an entity is hidden, getSpriteLayout leaves its cell null.
            at(13, 1).makeVisible(false);
            assertNull(this.sketch.getSpriteLayout(this.sketch.curLevel.getEntityMap())[1][13]);
            // An id of 0 means the entity has no sparkles or ripples. The entities at 12,8 and 2,3
            // must get nonzero ids.
            assertEquals(0, at(4, 5).getSparkleId() + at(4, 5).getRippleId());
            assertEquals(0, at(12, 8).getRippleId() + at(2, 3).getSparkleId());
            return new int[] { at(12, 8).getSparkleId(), at(2, 3).getRippleId() };
        });
        assertNotEquals(0, ids[0]);
        assertNotEquals(0, ids[1]);
        Set<Integer> playerFrames = new HashSet<>();
        // Each call runs after a new frame. Over these 13 frames the ids must not change, which
        // shows they are made once and not every frame. The player frame must also take all four
        // values.
        for (int i = 0; i < 13; i++) {
            playerFrames.add(this.game.call(() -> {
                assertArrayEquals(ids, new int[] { at(12, 8).getSparkleId(), at(2, 3).getRippleId() });
                int frame = this.sketch.playerFrame % 4;
                // The sprite for player frame f is itemset entry 11 + f. Its centre pixel (32,32)
                // is compared with the screen pixel at the centre of cell 2,5, taking cells as 64
                // pixels: 2*64+32 = 160 and 5*64+32 = 352. Masking with 0xFFFFFF ignores alpha.
                int sprite = this.sketch.itemset.get(11 + frame).getSprite().get(32, 32);
                assertEquals(sprite & 0xFFFFFF, this.sketch.get(2 * 64 + 32, 5 * 64 + 32) & 0xFFFFFF);
                return frame;
            }));
        }
        assertEquals(Set.of(0, 1, 2, 3), playerFrames);

        // A red beam starts at 0,0 and points right. The pixel at the centre of cell 5,0 is then
        // read, and the light is removed before the assertion so later tests draw without it.
        int light = this.game.call(() -> this.sketch.getLightManager().createLight(0, 0, this.sketch.RIGHT_DIRECTION, this.sketch.LIGHT_RED));
        int lit = this.game.call(() -> this.sketch.get(5 * 64 + 32, 32));
        this.game.run(() -> this.sketch.getLightManager().removeLight(light));
        assertTrue(this.sketch.red(lit) > this.sketch.green(lit) + 60, Integer.toHexString(lit));
    }

    @Test
    void arrowKeysWalkAndPushIntoAFreeCell() {
        this.game.load(this.sketch.dataPath("example.tmx"));
        // The entity is read before the push so the test can check afterwards that the same object
        // moved.
        gameJamWavesOfDarkness.Entity cube = this.game.call(() -> at(4, 5));
        this.game.run(() -> {
            // The cube is given a light trigger and a sound trigger first. The push below must
            // still move it.
            cube.addTrigger(this.sketch.LIGHT_RED);
            cube.addTrigger(this.sketch.SOUND_ORANGE);
        });
        // The first RIGHT takes the player from 2,5 to 3,5. The second walks into the cube's cell
        // and pushes the cube into the free cell 5,5.
        press(PConstants.RIGHT);
        assertPlayerAt(3, 5);
        press(PConstants.RIGHT);
        assertPlayerAt(4, 5);
        this.game.run(() -> {
            assertNull(at(4, 5));
            assertSame(cube, at(5, 5));
            assertEquals(5, cube.getX());
        });
        // the cube's sparkles and ripples follow it to its new cell
        assertEquals("320,320 352,352", this.game.call(() ->
                placeOf(this.sketch.getSparkleRenderer(), "sparkleRegions", cube.getSparkleId()) + " "
                + placeOf(this.sketch.getRippleRenderer(), "rippleSets", cube.getRippleId())));
    }

    @Test
    void fixedItemsRowsOfItemsAndTheEdgeStopThePlayer() {
        this.game.load(this.sketch.dataPath("example.tmx"));
        // The player starts at 2,5. Going up stops at 2,4 and going down stops at 2,6, and the
        // items at 2,3 and 2,7 stay where they are.
        press(PConstants.UP);
        press(PConstants.UP);
        assertPlayerAt(2, 4);
        press(PConstants.DOWN);
        press(PConstants.DOWN);
        press(PConstants.DOWN);
        assertPlayerAt(2, 6);
        // Back at 2,5 the player steps left to 1,5. The item at 0,5 sits on the map edge and
        // cannot be pushed, so the second LEFT changes nothing.
        press(PConstants.UP);
        press(PConstants.LEFT);
        press(PConstants.LEFT);
        assertPlayerAt(1, 5);
        this.game.run(() -> {
            assertEquals(3, at(2, 3).getY());
            assertEquals(7, at(2, 7).getY());
            assertEquals(0, at(0, 5).getX());
        });
    }

    @Test
    void thePlayerWalksOntoAHiddenEntity() {
        this.game.load(this.sketch.dataPath("example.tmx"));
        // Once it is hidden, the item at 0,5 no longer blocks the player. The player steps onto
        // its cell and the item stays in the map, because the player is not a map entity.
        gameJamWavesOfDarkness.Entity cube = this.game.call(() -> at(0, 5));
        this.game.run(() -> cube.makeVisible(false));
        press(PConstants.LEFT);
        press(PConstants.LEFT);
        assertPlayerAt(0, 5);
        this.game.run(() -> assertSame(cube, at(0, 5)));
    }

    @Test
    void spacePrintsAndLeavesThePlayer() {
        this.game.load(this.sketch.dataPath("example.tmx"));
        // Key code 32 is space. printed captures System.out while the handler runs, and trim drops
        // the line break.
        assertEquals("Space!", this.game.printed(() -> {
            this.sketch.keyCode = 32;
            this.sketch.keyPressed();
        }).trim());
        assertPlayerAt(2, 5);
    }
}
