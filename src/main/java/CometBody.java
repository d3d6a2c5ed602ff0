import javafx.scene.paint.Color;

/**
 * A comet: an elliptical body drawn in its colour, with no texture.
 */
public class CometBody extends EllipticalBody {

    public CometBody(String name, String englishName, double a, double b, double speed, double offset,
                     double angle, double inclination, double radius, Color color) {
        super(name, englishName, a, b, speed, offset, angle, inclination, radius, null, color);
        category = CelestialBody.Category.COMET;
    }
}
