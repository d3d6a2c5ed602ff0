import javafx.scene.AmbientLight;
import javafx.scene.Group;
import javafx.scene.paint.Color;

/**
 * The Sun: a still sphere at the origin. An orbit distance of 0 gives PlanetBody's sphere with
 * no orbit line.
 */
public class SunBody extends PlanetBody {

    public SunBody(String name, String englishName, double radius, String texturePath, Color color) {
        super(name, englishName, 0, 0, radius, texturePath, color);

        // The scene's PointLight sits inside the Sun and lights only its back faces, so a full
        // white light scoped to the sphere makes it glow.
        AmbientLight glow = new AmbientLight(Color.WHITE);
        glow.getScope().add(node);
        node = new Group(node, glow);
    }
}
