import java.util.Random;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

/**
 * The Oort cloud: small faint bodies, still, in a spherical shell round the Sun far beyond the
 * Kuiper belt (600 to 800), seen when zoomed out.
 */
public class OortCloud {

    private static final double INNER_RADIUS = 3000;
    private static final double OUTER_RADIUS = 5000;

    public OortCloud(Group root, int count) {
        Random rnd = new Random();
        PhongMaterial mat = new PhongMaterial(Color.rgb(170, 180, 200, 0.5));

        for (int i = 0; i < count; i++) {
            // Three Gaussians give a direction spread evenly over the sphere.
            Point3D p = new Point3D(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian())
                    .normalize()
                    .multiply(INNER_RADIUS + rnd.nextDouble() * (OUTER_RADIUS - INNER_RADIUS));

            Sphere s = new Sphere(4, 8);
            s.setMaterial(mat);
            s.setTranslateX(p.getX());
            s.setTranslateY(p.getY());
            s.setTranslateZ(p.getZ());
            root.getChildren().add(s);
        }
    }
}
