/*
 * Starts the JavaFX platform once, builds the app on a new stage, then pulls its 3D subscene, 2D
 * overlay, HUD, world group and body list out of the scene graph and, where private, by
 * reflection. Each test fires key presses on the FX thread, waits for frames to pass, and checks
 * bodies, labels, orbit groups, camera and HUD text. Every read of live scene state goes through
 * fx() so it runs on the FX thread. Unannotated tests get JUnit's default order, which sorts
 * before Integer.MAX_VALUE, so the limits test that leaves zoom and time scale at their extremes
 * runs last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.PerspectiveCamera;
import javafx.scene.SubScene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape3D;
import javafx.scene.shape.Sphere;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Starts the real InfinitySpace3D once on a stage and drives it through its keys. Each test
 * leaves the keys' state as it found it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InfinitySpace3DTest {

    /**
     * Shared by every test, since the app is started only once per run.
     */
    static InfinitySpace3D app;
    static Stage stage;
    static SubScene scene3D, scene2D;
    static Group world;
    static VBox hud;
    static List<CelestialBody> bodies;
    /**
     * Incremented on the FX thread and read from the test thread, hence atomic.
     */
    static final AtomicLong frames = new AtomicLong();

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void startApp() throws Exception {
        CompletableFuture<Void> started = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM; the callback completes the future once
        // the toolkit is up, and the test thread waits up to 30 seconds for it.
        Platform.startup(() -> started.complete(null));
        started.get(30, TimeUnit.SECONDS);
        fx(() -> {
            app = new InfinitySpace3D();
            stage = new Stage();
            app.start(stage);
            // Registered after the app's own timer, so a counted frame has moved the bodies.
            new AnimationTimer() { @Override public void handle(long now) { frames.incrementAndGet(); } }.start();
            return null;
        });
        // The root's children are expected in this order: 3D subscene, 2D label overlay, HUD; a
        // different order makes these casts throw.
        StackPane main = (StackPane) stage.getScene().getRoot();
        scene3D = (SubScene) main.getChildren().get(0);
        scene2D = (SubScene) main.getChildren().get(1);
        hud = (VBox) main.getChildren().get(2);
        world = (Group) scene3D.getRoot();
        // The private list is read by reflection; this unchecked cast is why the method suppresses
        // warnings.
        bodies = (List<CelestialBody>) field("bodies").get(app);
        // Two frames, so every body has a position and a scale before any test reads them.
        waitFrames(2);
    }

    static Field field(String name) throws Exception {
        // getDeclaredField sees only fields declared on InfinitySpace3D itself, and setAccessible
        // lets the tests read private ones.
        Field f = InfinitySpace3D.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Runs the callable on the FX thread and blocks for its result; an exception thrown there
     * comes back from get wrapped in an ExecutionException, and a callable that takes over 60
     * seconds ends in a TimeoutException.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try { f.complete(c.call()); } catch (Throwable t) { f.completeExceptionally(t); }
        });
        return f.get(60, TimeUnit.SECONDS);
    }

    static void waitFrames(int n) throws Exception {
        // The target counts from now, so this waits for n further frames, polling every 10 ms, and
        // returns only when the counter reaches it.
        long target = frames.get() + n;
        while (frames.get() < target) Thread.sleep(10);
    }

    static void press(KeyCode code, int times) throws Exception {
        fx(() -> {
            for (int i = 0; i < times; i++) {
                // All presses of one call go out in a single FX task, so they land together
                // between frames; firing at the scene reaches its key handlers without needing
                // focus.
                Event.fireEvent(stage.getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
            }
            return null;
        });
        // One frame, so the next update has applied the new state before the caller reads it.
        waitFrames(1);
    }

    static CelestialBody body(String name) {
        // Matches the Japanese name field; no match throws NoSuchElementException.
        return bodies.stream().filter(b -> name.equals(b.name)).findFirst().orElseThrow();
    }

    static String hudLine(int i) { return ((Text) hud.getChildren().get(i)).getText(); }

    static Point3D at(Node n) { return new Point3D(n.getTranslateX(), n.getTranslateY(), n.getTranslateZ()); }

    /**
     * The camera sits at z = -camDist, so the distance is its negated Z.
     */
    static double camDist() { return -scene3D.getCamera().getTranslateZ(); }

    /** Where the body's centre appears in the 3D subscene: the camera's own perspective, done by hand. */
    static double[] projected(CelestialBody b) {
        // localToScene already holds the world group's rotations, so only the camera's distance is
        // left to apply.
        Point3D p = b.getNode().localToScene(0, 0, 0);
        double fov = ((PerspectiveCamera) scene3D.getCamera()).getFieldOfView();
        // Screen scale at this depth, taking the field of view as vertical; with fov 30, height
        // 768 and depth 2000, 384 / tan 15° ≈ 1433 and f ≈ 0.717, so x = 100 lands about 72 px
        // right of centre.
        double f = scene3D.getHeight() / 2 / Math.tan(Math.toRadians(fov / 2)) / (p.getZ() + camDist());
        return new double[] { scene3D.getWidth() / 2 + p.getX() * f, scene3D.getHeight() / 2 + p.getY() * f };
    }

    @Test
    void j1_windowShowsTheMovingSolarSystem() throws Exception {
        assertEquals("Infinity Space 3D", stage.getTitle());
        assertEquals(1024, stage.getScene().getWidth());
        assertEquals(768, stage.getScene().getHeight());
        assertEquals("L：English／Japanese", hudLine(1));

        Node earth = body("地球").getNode(), pluto = body("冥王星").getNode();
        Point3D e0 = fx(() -> at(earth)), p0 = fx(() -> at(pluto));
        waitFrames(3);
        assertNotEquals(e0, fx(() -> at(earth)));
        assertNotEquals(p0, fx(() -> at(pluto)));
        assertEquals(Point3D.ZERO, fx(() -> at(body("太陽").getNode())));
    }

    @Test
    void j2_labelsFollowTheirBodies() throws Exception {
        CelestialBody earth = body("地球");
        Text label = earth.getTextLabel();
        // The label lives in the 2D overlay and stays hidden until SPACE turns labels on.
        assertTrue(scene2D.getRoot().getChildrenUnmodifiable().contains(label));
        assertFalse(label.isVisible());

        press(KeyCode.SPACE, 1);
        assertLabelBesideBody(earth);
        // Turn and zoom, check again, then undo both so later tests start from the same camera.
        press(KeyCode.LEFT, 20);
        press(KeyCode.PAGE_UP, 5);
        assertLabelBesideBody(earth);
        press(KeyCode.RIGHT, 20);
        press(KeyCode.PAGE_DOWN, 5);

        press(KeyCode.SPACE, 1);
        assertFalse(label.isVisible());
    }

    static void assertLabelBesideBody(CelestialBody b) throws Exception {
        // Projection and label position are read in one FX task, so both come from the same frame.
        double[] at = fx(() -> {
            double[] p = projected(b);
            return new double[] { p[0], p[1], b.getTextLabel().getLayoutX(), b.getTextLabel().getLayoutY() };
        });
        assertTrue(b.getTextLabel().isVisible());
        // 20 px covers the +8 and -4 offset that update() adds to the label.
        assertEquals(at[0], at[2], 20);
        assertEquals(at[1], at[3], 20);
    }

    @Test
    void j3_orbitLinesByCategory() throws Exception {
        Group earth = body("地球").getOrbitGroup(), pluto = body("冥王星").getOrbitGroup(), halley = body("ハレー彗星").getOrbitGroup();
        // Halley's line count is not checked here, only its visibility.
        assertFalse(earth.getChildren().isEmpty() || pluto.getChildren().isEmpty());
        assertFalse(earth.isVisible() || pluto.isVisible() || halley.isVisible());

        // Each digit key is expected to toggle one category's orbits: 1 planets, 2 elliptical, 3
        // comets.
        press(KeyCode.DIGIT1, 1);
        assertTrue(earth.isVisible());
        assertFalse(pluto.isVisible() || halley.isVisible());
        press(KeyCode.DIGIT2, 1);
        assertTrue(pluto.isVisible());
        assertFalse(halley.isVisible());
        press(KeyCode.DIGIT3, 1);
        assertTrue(halley.isVisible());

        press(KeyCode.DIGIT1, 1);
        assertFalse(earth.isVisible());
        // With only planets hidden, 0 is expected to show every orbit, and a second 0 to hide them
        // all.
        press(KeyCode.DIGIT0, 1);
        assertTrue(earth.isVisible() && pluto.isVisible() && halley.isVisible());
        press(KeyCode.DIGIT0, 1);
        assertFalse(earth.isVisible() || pluto.isVisible() || halley.isVisible());
    }

    @Test
    void j4_cameraTurnsAndZooms() throws Exception {
        // The world's first transform spins about Y, the second tilts about X.
        Rotate spinY = (Rotate) world.getTransforms().get(0), tiltX = (Rotate) world.getTransforms().get(1);
        double x = tiltX.getAngle(), y = spinY.getAngle();

        press(KeyCode.UP, 1);
        press(KeyCode.RIGHT, 1);
        // Each arrow press moves 2 degrees; UP lowers the tilt.
        assertEquals(x - 2, tiltX.getAngle());
        assertEquals(y + 2, spinY.getAngle());
        press(KeyCode.PAGE_UP, 1);
        // One PAGE_UP is expected to take the camera from 2000 to 1900, and bodies scale by
        // distance / 1500, about 1.267 here.
        assertEquals(1900, camDist());
        assertEquals(1900 / 1500.0, body("地球").getNode().getScaleX(), 1e-9);

        // Undo the turns and zoom for later tests.
        press(KeyCode.DOWN, 1);
        press(KeyCode.LEFT, 1);
        press(KeyCode.PAGE_DOWN, 1);
    }

    @Test
    void j5_languageSwitchesHudAndLabels() throws Exception {
        Text label = body("地球").getTextLabel();
        press(KeyCode.L, 1);
        // Language starts Japanese, so the first L switches to English and the second back.
        assertEquals("Arrow Keys: Rotate Camera (X/Y)", hudLine(2));
        assertEquals("Earth", label.getText());
        press(KeyCode.L, 1);
        assertEquals("カーソルキー：カメラ回転操作 （Ｘ／Ｙ）", hudLine(2));
        assertEquals("地球", label.getText());
    }

    @Test
    void j6_hudHidesAndShows() throws Exception {
        assertTrue(hud.isVisible());
        press(KeyCode.H, 1);
        assertFalse(hud.isVisible());
        press(KeyCode.H, 1);
        assertTrue(hud.isVisible());
    }

    @Test
    void j7_timeScaleChangesThePace() throws Exception {
        CelestialBody earth = body("地球");
        press(KeyCode.A, 1);
        assertEquals("Time Scale A-UP/Z-DOWN: 1.20 x", hudLine(10));

        // Angle and frame count are read together so they belong to the same frame.
        double[] before = fx(() -> new double[] { earth.currentAngle, frames.get() });
        waitFrames(5);
        double[] after = fx(() -> new double[] { earth.currentAngle, frames.get() });
        // Each frame should add speed × scale: Earth's 0.20 × 1.2 = 0.24 degrees.
        assertEquals(0.20 * 1.2, (after[0] - before[0]) / (after[1] - before[1]), 1e-9);

        press(KeyCode.Z, 1);
        assertEquals("Time Scale A-UP/Z-DOWN: 1.00 x", hudLine(10));
    }

    @Test
    void j8_musicLoopsFromTheResource() throws Exception {
        MediaPlayer player = (MediaPlayer) field("backgroundMusic").get(app);
        assertNotNull(player);
        assertTrue(player.getMedia().getSource().endsWith("Music_fx_deep_space_ambient_delicate_myste.wav"));
        assertEquals(MediaPlayer.INDEFINITE, player.getCycleCount());
        assertEquals(0.2, player.getVolume(), 1e-9);
        // Allows up to 100 × 100 ms for playback to start.
        for (int i = 0; i < 100 && player.getStatus() != MediaPlayer.Status.PLAYING; i++) Thread.sleep(100);
        assertEquals(MediaPlayer.Status.PLAYING, player.getStatus());
    }

    @Test
    void j9_backdropSurroundsTheSceneAndTheWindBlows() throws Exception {
        // Spheres in the world that are not body nodes: the backdrop, the Oort cloud and the wind
        // particles.
        List<Node> others = fx(() -> world.getChildren().stream().filter(n -> n instanceof Sphere
                && bodies.stream().noneMatch(b -> b.getNode() == n)).toList());
        // Only the backdrop's radius of 2,500,000 is above 2,000,000.
        Sphere sky = (Sphere) others.stream().filter(n -> ((Sphere) n).getRadius() > 2000000).findFirst().orElseThrow();
        assertNotNull(((PhongMaterial) sky.getMaterial()).getSelfIlluminationMap());

        List<Point3D> before = fx(() -> others.stream().map(InfinitySpace3DTest::at).toList());
        waitFrames(2);
        List<Point3D> after = fx(() -> others.stream().map(InfinitySpace3DTest::at).toList());
        long moved = 0;
        for (int i = 0; i < before.size(); i++) if (!before.get(i).equals(after.get(i))) moved++;
        // Every wind particle steps outward each frame, so all 100 have moved after two frames.
        assertEquals(100, moved);
        // The backdrop and the 500 Oort cloud bodies stand still.
        assertEquals(1 + 500, before.size() - moved);
    }

    @Test
    void j10_missingTextureFallsBackToColour() throws Exception {
        PhongMaterial earth = (PhongMaterial) ((Shape3D) body("地球").getNode()).getMaterial();
        // Earth is expected to fall back to a plain sky-blue colour with no diffuse map.
        assertNull(earth.getDiffuseMap());
        assertEquals(Color.SKYBLUE, earth.getDiffuseColor());

        // The backdrop image is a resource that exists, so a body given it should get a diffuse
        // map.
        PlanetBody textured = fx(() -> new PlanetBody("", "", 100, 0.1, 1, "image/2k_stars_milky_way.jpg", Color.RED));
        assertNotNull(((PhongMaterial) ((Shape3D) textured.getNode()).getMaterial()).getDiffuseMap());
    }

    @Test
    void labelsHideBehindTheCamera() throws Exception {
        press(KeyCode.SPACE, 1);
        // Zooming this close leaves some bodies behind the camera and some in front.
        press(KeyCode.PAGE_UP, 19);
        List<CelestialBody> named = bodies.stream().filter(b -> b.getTextLabel() != null).toList();
        // Same test as update(): a body at or behind the camera's plane counts as behind.
        List<Boolean> behind = fx(() -> named.stream().map(b -> b.getNode().localToScene(0, 0, 0).getZ() <= -camDist()).toList());
        assertTrue(behind.contains(true) && behind.contains(false));
        for (int i = 0; i < named.size(); i++) {
            // The body's name becomes the failure message, showing which label is wrong.
            assertEquals(!behind.get(i), named.get(i).getTextLabel().isVisible(), named.get(i).name);
        }
        press(KeyCode.PAGE_DOWN, 19);
        press(KeyCode.SPACE, 1);
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void zoomAndTimeScaleStayWithinTheirLimits() throws Exception {
        // Zoom is held between 50 and 2,000,000; at 50 the body scale stops at 0.5 instead of 50 /
        // 1500.
        press(KeyCode.PAGE_UP, 100);
        assertEquals(50, camDist());
        assertEquals(0.5, body("地球").getNode().getScaleX());
        press(KeyCode.PAGE_DOWN, 30000);
        assertEquals(2000000, camDist());

        // Time scale stops at 50 going up and at 0.01 going down, shown with two decimals.
        press(KeyCode.A, 30);
        assertEquals("Time Scale A-UP/Z-DOWN: 50.00 x", hudLine(10));
        assertEquals(50, body("地球").timeScale);
        press(KeyCode.Z, 100);
        assertEquals("Time Scale A-UP/Z-DOWN: 0.01 x", hudLine(10));
        assertEquals(0.01, body("地球").timeScale);
    }

    @Test
    void startAngleIsKeptOrRandom() throws Exception {
        // The eight-argument form keeps its start angle; the seven-argument form gives none, so
        // five bodies should not all share one random angle.
        PlanetBody placed = fx(() -> new PlanetBody("", "", 300, 0.1, 1, null, Color.GRAY, 12));
        assertEquals(12, placed.currentAngle);
        List<Double> unplaced = fx(() -> java.util.stream.IntStream.range(0, 5)
                .mapToObj(i -> new PlanetBody("", "", 225, 0.1, 1, null, Color.GRAY).currentAngle).toList());
        assertTrue(unplaced.stream().distinct().count() > 1);
    }

    @Test
    void ellipticalBodyRidesOnItsOrbitLine() throws Exception {
        // a = 300, b = 200, speed 1, offset 50, turned 30 degrees and tilted 20.
        EllipticalBody b = fx(() -> new EllipticalBody("テスト", "Test", 300, 200, 1.0, 50, 30, 20, 1, null, Color.WHITE));
        Group orbit = b.getOrbitGroup();
        // Line i starts at i * 360/64 degrees; the body is put at 0 and at 90 degrees.
        for (int i : new int[] { 0, 16 }) {
            Line line = (Line) orbit.getChildren().get(i);
            // computePosition() adds speed × 1 first, so the angle lands exactly on the line's
            // start: 0 and 90 degrees.
            b.currentAngle = i * 360.0 / 64 - b.speed;
            b.computePosition();
            // The line start goes through the line's and the orbit group's transforms into the
            // space holding the body's x, y, z.
            Point3D onLine = orbit.localToParent(line.localToParent(line.getStartX(), line.getStartY(), 0));
            assertEquals(0, onLine.distance(b.x, b.y, b.z), 1e-6);
        }
        // At 90 degrees the 20-degree tilt lifts the point about 200 × sin 20° ≈ 68 off the flat
        // plane.
        assertNotEquals(0, b.y, 1e-6);
    }

    @Test
    void unnamedBodyHasNoLabelNorOrbitLine() throws Exception {
        for (CelestialBody b : fx(() -> List.of(new PlanetBody("", "", 225, 0.1, 0.8, null, Color.GRAY),
                new EllipticalBody("", "", 700, 686, 0.01, 14, 45, 5, 0.8, null, Color.WHITESMOKE)))) {
            assertNull(b.getTextLabel());
            assertTrue(b.getOrbitGroup().getChildren().isEmpty());
            fx(() -> {
                b.setLabelVisible(true);
                b.updateLabelLanguage("en");
                // With no label and no subscene set, update() should return after moving the node;
                // fx() would rethrow any exception.
                b.update(0, 0, 2000, 1);
                return null;
            });
        }
    }
}
