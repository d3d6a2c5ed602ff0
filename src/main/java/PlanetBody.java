import java.io.InputStream;

import javafx.scene.Group;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Cylinder;
import javafx.scene.shape.Line;
import javafx.scene.shape.Sphere;
import javafx.scene.transform.Rotate;

/**
 * Represents a planet:
 * - Loads textures
 * - Creates a Sphere with texture or fallback color
 * - Generates orbit ring lines if it has a name and orbitDistance > 0
 * - Can add optional ring systems (e.g., Saturn's rings)
 */
public class PlanetBody extends CelestialBody {

    private double orbitDistance;
    private double radius;
    private String texturePath;
    private Color diffuseColor;

    /**
     * Creates a planet without a start angle.
     */
    public PlanetBody(String name, String englishName, double orbitDistance, double speed, 
                      double radius, String texturePath, Color diffuseColor) {
        this(name, englishName, orbitDistance, speed, radius, texturePath, diffuseColor, -1.0);
    }

    /**
     * Creates a planet with specified start angle.
     */
    public PlanetBody(String name, String englishName, double orbitDistance, double speed,
                      double radius, String texturePath, Color diffuseColor, double startAngle) {
        super(name, englishName, speed, startAngle);  // Pass start angle to parent

        this.orbitDistance = orbitDistance;
        this.radius = radius;
        this.texturePath = texturePath;
        this.diffuseColor = diffuseColor;

        category = CelestialBody.Category.PLANET;

        // These run last because they read radius, texturePath, orbitDistance and diffuseColor,
        // and the name set by super, so all of those must be assigned first.
        setupAppearance();
        buildOrbitLine(orbitDistance, orbitDistance);
    }

    // -----------------------------------------------------------
    //  Appearance
    // -----------------------------------------------------------

    private void setupAppearance() {
        PhongMaterial mat = new PhongMaterial();

        boolean loaded = false;

        if (texturePath != null && !texturePath.isEmpty()) {
            // Try to load texture resource
            try (InputStream is = getClass().getResourceAsStream(texturePath)) {
                if (is != null) {
                    Image diffuse = new Image(is);
                    // An image that fails to decode leaves loaded false, so the planet falls back
                    // to a color instead of getting a broken map.
                    if (!diffuse.isError()) {
                        mat.setDiffuseMap(diffuse);
                        loaded = true;
                    }
                }
            } catch (Exception ex) {
                System.err.println("Texture load failed for " + name + ": " + texturePath);
            }
        }

        // The color fallback applies when the path is null or empty, the resource is missing, or
        // loading failed.
        if (!loaded) {
            if (diffuseColor != null) {
                mat.setDiffuseColor(diffuseColor);
            } else {
                mat.setDiffuseColor(Color.WHITE);
            }
        }

        Sphere sphere = new Sphere(radius);
        sphere.setMaterial(mat);
        node = sphere;
    }

    // -----------------------------------------------------------
    //  Orbit Ring
    // -----------------------------------------------------------

    // radiusX and radiusZ are the semi-axes along X and Z: equal for a circle, EllipticalBody's
    // a and b for an ellipse.
    protected void buildOrbitLine(double radiusX, double radiusZ) {
        // When it returns here, orbitGroup gets no lines at all.
        if (name == null || name.isEmpty() || radiusX <= 0) {
            return;  // No orbit path without a name or a positive distance
        }

        int segments = 64;
        // 64 segments of 5.625 degrees each; the last one ends at 360 degrees, which closes the
        // ring.
        double step = 360.0 / segments;

        Color base = (diffuseColor != null) ? diffuseColor : Color.WHITE;

        // This keeps the planet's RGB and sets alpha to 0.25, so the ring stays faint.
        Color lineColor = Color.color(
                base.getRed(),
                base.getGreen(),
                base.getBlue(),
                0.25
        );

        for (int i = 0; i < segments; i++) {

            double a1 = Math.toRadians(i * step);
            double a2 = Math.toRadians((i + 1) * step);

            // For example, with orbitDistance 100 and i = 16 the angle is 90 degrees, giving a
            // point at about (0, 100).
            double x1 = Math.cos(a1) * radiusX;
            double z1 = Math.sin(a1) * radiusZ;

            double x2 = Math.cos(a2) * radiusX;
            double z2 = Math.sin(a2) * radiusZ;

            // Line is 2D, so the orbit's z value goes in as y until the rotation below maps it
            // onto z.
            Line line = new Line(x1, z1, x2, z2);
            line.setStroke(lineColor);

            // Rotate lines from the XY plane into the XZ orbit plane
            line.getTransforms().add(new Rotate(90, Rotate.X_AXIS));

            orbitGroup.getChildren().add(line);
        }
    }

    // -----------------------------------------------------------
    //  Position Update
    // -----------------------------------------------------------

    @Override
    protected void computePosition() {

        // Move around orbit
        currentAngle += speed * timeScale;

        // cos and sin accept any angle, so currentAngle needs no wrapping here.
        double rad = Math.toRadians(currentAngle);

        // Orbit in the XZ plane (y always 0 for flat orbits)
        x = Math.cos(rad) * orbitDistance;
        y = 0;
        z = Math.sin(rad) * orbitDistance;
    }

    /**
     * Adds an optional ring such as Saturn's rings.
     */
    public void addPlanetRing(
            double innerMultiplier,
            double outerMultiplier,
            double tilt,
            String texture,
            double opacity
    ) {
        double outerRadius = radius * outerMultiplier;

        // A Cylinder stands along the Y axis, so a height of 0.1 makes a flat disc in the XZ orbit
        // plane. For example, a radius of 10 with outerMultiplier 2.2 gives 22.
        Cylinder ringMesh = new Cylinder(outerRadius, 0.1);

        PhongMaterial ringMat = new PhongMaterial();
        boolean texLoaded = false;

        if (texture != null && !texture.isEmpty()) {
            try (InputStream is = getClass().getResourceAsStream(texture)) {
                if (is != null) {
                    Image tx = new Image(is);
                    // As for the planet, an image that fails to decode falls back to the color.
                    if (!tx.isError()) {
                        ringMat.setDiffuseMap(tx);
                        texLoaded = true;
                    }
                }
            } catch (Exception ex) {
                System.err.println("Ring texture load failed: " + texture);
            }
        }

        if (!texLoaded) {
            Color base = (diffuseColor != null) ? diffuseColor : Color.LIGHTGRAY;

            // opacity becomes the alpha, and Color throws IllegalArgumentException outside 0
            // to 1. A loaded texture skips this, so opacity is not applied then.
            ringMat.setDiffuseColor(new Color(
                    base.getRed(),
                    base.getGreen(),
                    base.getBlue(),
                    opacity
            ));
        }

        ringMesh.setMaterial(ringMat);

        // Group the ring together with the planet sphere
        if (node instanceof Sphere) {
            node = new Group(node, ringMesh);
        } else if (node instanceof Group) {
            ((Group) node).getChildren().add(ringMesh);
        }

        // Apply tilt around the Z axis
        ringMesh.getTransforms().clear();
        ringMesh.getTransforms().add(new Rotate(tilt, Rotate.Z_AXIS));
    }
}
