import java.net.URL;

import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.CullFace;
import javafx.scene.shape.Sphere;

/**
 * The Milky Way backdrop: a sphere round the whole scene with the image on its inside.
 */
public class MilkyWayImage {

    private static final String TEXTURE = "image/2k_stars_milky_way.jpg";

    // Larger than the farthest zoom (2,000,000), so the camera stays inside, and small enough
    // that its far side stays within the far clip of 5,000,000.
    private static final double RADIUS = 2500000;

    public MilkyWayImage(Group root) {
        // The image goes in as self-illumination on a black surface, so the lights neither dim
        // nor brighten it.
        PhongMaterial mat = new PhongMaterial(Color.BLACK);
        // Loaded from its URL, so the image opens and closes its own stream.
        URL url = getClass().getResource(TEXTURE);
        if (url != null) {
            mat.setSelfIlluminationMap(new Image(url.toExternalForm()));
        }

        Sphere sky = new Sphere(RADIUS, 64);
        sky.setMaterial(mat);
        // Seen from inside, so the front faces are the ones to drop.
        sky.setCullFace(CullFace.FRONT);
        // Drawn first, so the faint see-through bodies blend over it.
        root.getChildren().add(0, sky);
    }
}
