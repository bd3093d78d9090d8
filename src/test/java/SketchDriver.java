import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import processing.core.PApplet;

/**
 * Starts a sketch as main() does, in its P2D window, and runs test code on the sketch's own
 * animation thread, right after it has drawn a frame.
 */
public class SketchDriver {

    /**
     * One game for all tests, made lazily, under the class lock.
     */
    private static SketchDriver game;

    final gameJamWavesOfDarkness sketch;
    private final ConcurrentLinkedQueue<FutureTask<?>> tasks = new ConcurrentLinkedQueue<>();

    /** The game that the tests share. */
    static synchronized SketchDriver game() {
        if (game == null) {
            game = new SketchDriver(new gameJamWavesOfDarkness());
        }
        return game;
    }

    static String testLevel(String name) {
        // Relative to the working directory, which must be the project root.
        return new File("src/test/resources", name).getPath();
    }

    SketchDriver(gameJamWavesOfDarkness sketch) {
        this.sketch = sketch;
        // Processing calls this object's public draw() after each sketch draw(), so tasks see a
        // finished frame.
        sketch.registerMethod("draw", this);
        // runSketch starts the animation thread and returns without waiting.
        PApplet.runSketch(new String[] { "gameJamWavesOfDarkness" }, sketch);
        // returns once setup() has run and a frame is drawn
        this.call(() -> null);
    }

    public void draw() {
        // One task runs per frame, so queued tasks each wait for their own frame.
        FutureTask<?> task = this.tasks.poll();
        if (task != null) {
            task.run();
        }
    }

    /** Runs code after the next frame, on the animation thread, and waits for it. */
    <T> T call(Callable<T> code) {
        FutureTask<T> task = new FutureTask<>(code);
        this.tasks.add(task);
        try {
            // If the sketch stops drawing, for example after noLoop(), this times out after 30
            // seconds.
            return task.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // The cause is unwrapped, so an assertion failing inside the task reports as itself.
            throw new AssertionError(e.getCause());
        } catch (InterruptedException | TimeoutException e) {
            throw new AssertionError("no frame was drawn", e);
        }
    }

    void run(Runnable code) {
        this.call(() -> {
            code.run();
            return null;
        });
    }

    /** What code prints on the console. */
    String printed(Runnable code) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // System.out is swapped for the whole process, so prints from the animation thread are
        // caught; autoflush makes them reach the buffer at once.
        System.setOut(new PrintStream(out, true));
        try {
            this.run(code);
        } finally {
            System.setOut(console);
        }
        return out.toString();
    }

    /** Puts the player in a level as setup() does. */
    void load(String path) {
        this.run(() -> {
            // The fields change on the animation thread, so no frame sees a level without its
            // player.
            this.sketch.curLevel = this.sketch.new Level(path);
            this.sketch.curPlayer = this.sketch.curLevel.getPlayer();
            this.sketch.getLightManager().setup(this.sketch.curLevel);
        });
    }
}
