import java.util.Random;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

/**
 * Base of every body in the scene:
 * - Holds the orbit state that subclasses advance in computePosition()
 * - Owns the orbit line group and, for a named body, its label in the 2D overlay
 * - Moves, scales and labels the body once per frame in update()
 */
public abstract class CelestialBody {

    public enum Category { PLANET, ELLIPTICAL, COMET }

    private static final Random RANDOM = new Random();

    protected String name;
    protected Node node;
    protected Group orbitGroup = new Group();
    protected Category category;
    protected double currentAngle;
    protected double speed;
    protected double timeScale = 1.0;
    protected double x, y, z;

    private String englishName;
    private Text textLabel;
    private boolean labelVisible = false;
    private SubScene subScene3D;

    /**
     * speed is in degrees per frame at time scale 1. startAngle is in degrees; -1.0 means none
     * was given.
     */
    public CelestialBody(String name, String englishName, double speed, double startAngle) {
        this.name = name;
        this.englishName = englishName;
        this.speed = speed;
        // A fixed angle for every unplaced body would line them all up on one ray.
        this.currentAngle = (startAngle == -1.0) ? RANDOM.nextDouble() * 360.0 : startAngle;

        // Unnamed bodies (belt, Trojans, Kuiper objects) get no label.
        if (name != null && !name.isEmpty()) {
            textLabel = new Text(name);
            textLabel.setFill(Color.WHITE);
            textLabel.setVisible(false);
        }
    }

    protected abstract void computePosition();

    public Node getNode() { return node; }

    public Group getOrbitGroup() { return orbitGroup; }

    public Category getCategory() { return category; }

    public Text getTextLabel() { return textLabel; }

    public void setSubScene3D(SubScene subScene3D) { this.subScene3D = subScene3D; }

    public void setTimeScale(double timeScale) { this.timeScale = timeScale; }

    public void setOrbitVisible(boolean visible) { orbitGroup.setVisible(visible); }

    public void setLabelVisible(boolean visible) {
        labelVisible = visible;
        if (textLabel != null) {
            textLabel.setVisible(visible);
        }
    }

    public void updateLabelLanguage(String lang) {
        if (textLabel != null) {
            textLabel.setText("ja".equals(lang) ? name : englishName);
        }
    }

    public void update(double rotX, double rotY, double camDist, double overviewScale) {
        computePosition();

        node.setTranslateX(x);
        node.setTranslateY(y);
        node.setTranslateZ(z);
        node.setScaleX(overviewScale);
        node.setScaleY(overviewScale);
        node.setScaleZ(overviewScale);

        if (textLabel == null || !labelVisible || subScene3D == null) {
            return;
        }

        // The camera sits at z = -camDist looking along +z, so a body at or behind that plane
        // has no place on screen.
        Point3D world = node.localToScene(0, 0, 0);
        Point2D screen = node.localToScreen(0, 0, 0);
        boolean inFront = world.getZ() > -camDist && screen != null;
        textLabel.setVisible(inFront);
        if (inFront) {
            // The 2D overlay shares the 3D subscene's origin and size, so its local point is
            // the overlay's too.
            Point2D p = subScene3D.screenToLocal(screen);
            textLabel.setLayoutX(p.getX() + 8);
            textLabel.setLayoutY(p.getY() - 4);
        }
    }
}
