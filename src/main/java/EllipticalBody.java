import javafx.geometry.Point3D;
import javafx.scene.paint.Color;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * A body on an elliptical, inclined orbit:
 * - a and b are the semi-axes along the orbit's X and Z
 * - offset moves the ellipse's centre along its long axis, so the Sun sits near a focus
 * - angle turns the orbit about the vertical axis, inclination tilts its plane (degrees)
 */
public class EllipticalBody extends PlanetBody {

    private double a;
    private double b;

    public EllipticalBody(String name, String englishName, double a, double b, double speed, double offset,
                          double angle, double inclination, double radius, String texturePath, Color color) {
        // An orbit distance of 0 gives PlanetBody's sphere without its circular orbit line.
        super(name, englishName, 0, speed, radius, texturePath, color);
        this.a = a;
        this.b = b;

        category = CelestialBody.Category.ELLIPTICAL;

        // The orbit line is drawn flat in the group; these move, turn and tilt it, and
        // computePosition() moves the body through the same transforms, so it rides on the line.
        orbitGroup.getTransforms().addAll(
                new Rotate(angle, Rotate.Y_AXIS),
                new Rotate(inclination, Rotate.X_AXIS),
                new Translate(-offset, 0, 0));
        buildOrbitLine(a, b);
    }

    @Override
    protected void computePosition() {
        currentAngle += speed * timeScale;
        double rad = Math.toRadians(currentAngle);

        Point3D p = orbitGroup.localToParent(Math.cos(rad) * a, 0, Math.sin(rad) * b);
        x = p.getX();
        y = p.getY();
        z = p.getZ();
    }
}
