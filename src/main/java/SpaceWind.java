import java.util.Random;

import javafx.geometry.Point3D;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;

/**
 * The space wind: particles streaming out from the Sun. One that passes MAX_DISTANCE starts
 * again near the Sun in a new direction.
 */
public class SpaceWind {

    // Just outside the Sun's radius of 15
    private static final double START_DISTANCE = 20;
    private static final double MAX_DISTANCE = 900;
    private static final double STEP = 3;

    private Random rnd = new Random();
    private Sphere[] particles;
    private Point3D[] directions;
    private double[] distances;

    public SpaceWind(Group root, int count) {
        particles = new Sphere[count];
        directions = new Point3D[count];
        distances = new double[count];
        PhongMaterial mat = new PhongMaterial(Color.rgb(255, 230, 160, 0.6));

        for (int i = 0; i < count; i++) {
            particles[i] = new Sphere(1, 8);
            particles[i].setMaterial(mat);
            root.getChildren().add(particles[i]);
            restart(i);
            // Spread the first particles along the way out, so the wind does not start as one shell.
            distances[i] = START_DISTANCE + rnd.nextDouble() * (MAX_DISTANCE - START_DISTANCE);
        }
    }

    public void updateSpaceWind() {
        for (int i = 0; i < particles.length; i++) {
            distances[i] += STEP;
            if (distances[i] > MAX_DISTANCE) {
                restart(i);
            }
            Point3D p = directions[i].multiply(distances[i]);
            particles[i].setTranslateX(p.getX());
            particles[i].setTranslateY(p.getY());
            particles[i].setTranslateZ(p.getZ());
        }
    }

    private void restart(int i) {
        // Three Gaussians give a direction spread evenly over the sphere.
        directions[i] = new Point3D(rnd.nextGaussian(), rnd.nextGaussian(), rnd.nextGaussian()).normalize();
        distances[i] = START_DISTANCE;
    }
}
