/*
 * Builds and runs a JavaFX 3D solar-system view. setupScene stacks a depth-buffered 3D SubScene, a
 * transparent 2D SubScene for labels and a text HUD. createUniverse then fills the scene through
 * addBody, so it must run after setupScene has created pane3D, pane2D and subScene3D. The key
 * handler only changes shared view state (rotation angles, camDist, timeScale and the label and
 * orbit flags), and an AnimationTimer copies that state into transforms and bodies on every frame.
 * Looping background audio starts last; if it fails to load, the error is only logged.
 */
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AmbientLight;
import javafx.scene.CacheHint;
import javafx.scene.Group;
import javafx.scene.PerspectiveCamera;
import javafx.scene.PointLight;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.SubScene;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.transform.Rotate;
import javafx.stage.Stage;

public class InfinitySpace3D extends Application {

	/**
	 * Initial sizes only: both SubScenes are bound to paneMain, so they follow the window when it
	 * is resized.
	 */
	public static int WIDTH = 1024;
	public static int HEIGHT = 768;

	private StackPane paneMain = null;
	private SubScene subScene3D = null;
	private SubScene subScene2D = null;
	private Group pane3D = null;
	private Pane pane2D = null;

	private PerspectiveCamera camera;
	/**
	 * Attached to pane3D and set each frame from currentRotX/currentRotY; the camera itself only
	 * moves along Z.
	 */
	private Rotate worldRotateX = new Rotate(0, Rotate.X_AXIS);
	private Rotate worldRotateY = new Rotate(0, Rotate.Y_AXIS);
	/**
	 * Distance of the camera behind the origin; the PageUp/PageDown keys keep it between 50 and
	 * 2,000,000.
	 */
	private double camDist = 2000;
	/**
	 * Angles in degrees; the view starts tilted 15 degrees about X.
	 */
	private double currentRotX = 15, currentRotY = 0;

	/**
	 * Multiplier passed to every body; the A and Z keys keep it within [0.01, 50].
	 */
	private double timeScale = 1.0;

	private VBox keyGuide = null;
	private Text textTitle = new Text();
	private Text textMove = new Text();
	private Text textZoom = new Text();
	private Text textSpeedInfo = new Text();
	private Text textLabel = new Text();
	private Text textHUDHidden = new Text();
	private Text textOrbitHidden = new Text();
	private Text textOrbitPlanet = new Text();
	private Text textOrbitElliptic = new Text();
	private Text textOrbitComet = new Text();
	private Text textLang = new Text();

	private List<CelestialBody> bodies = new ArrayList<CelestialBody>();

	private boolean showLabels = false;
	private boolean showOrbits = false;

	private String lang = "ja";

	private OortCloud oortCloud = null;
	private SpaceWind spaceWind = null;
	private MilkyWayImage milkyWayImage = null;

	private MediaPlayer backgroundMusic;

	@Override
	public void start(Stage stage) {
		setupScene(stage);
		createUniverse();

		// Nothing moves in this handler; changes appear on the next frame, when updateUniverse
		// reads the fields.
		stage.getScene().addEventHandler(KeyEvent.KEY_PRESSED, (KeyEvent e) -> {
			switch (e.getCode()) {
			// Sets every label to one shared flag, so labels stay in step across bodies.
			case SPACE: showLabels = !showLabels; bodies.forEach(b -> b.setLabelVisible(showLabels)); break;

            // Flips each matching body's own orbit visibility and leaves showOrbits untouched, so
            // the categories can end up in mixed states.
            case DIGIT1: case NUMPAD1: 
				toggleOrbitByCategory(CelestialBody.Category.PLANET); 
				break;

            case DIGIT2: case NUMPAD2: 
				toggleOrbitByCategory(CelestialBody.Category.ELLIPTICAL); 
				break;

            case DIGIT3: case NUMPAD3: 
				toggleOrbitByCategory(CelestialBody.Category.COMET); 
				break;

            case DIGIT0: case NUMPAD0:
			{ 
				// Forces every body to the one global flag, which resynchronises orbits after
				// per-category toggles; the first press turns showOrbits from false to true.
				showOrbits = !showOrbits; 
				bodies.forEach(b -> b.setOrbitVisible(showOrbits)); 
			}
			break;

			// Two degrees per key event, with no wrap-around; Rotate accepts angles of any size.
			case UP:  currentRotX -= 2.0; break;
			case DOWN:  currentRotX += 2.0; break;
			case LEFT:  currentRotY -= 2.0; break;
			case RIGHT: currentRotY += 2.0; break;

			// From the default 2000, 19 presses reach 100 and the next press clamps to 50.
			case PAGE_UP:   camDist = Math.max(50, camDist - 100); break;
			case PAGE_DOWN: camDist = Math.min(2000000, camDist + 100); break;
			case L: changeLang(); break;
			case H: keyGuide.setVisible(!keyGuide.isVisible()); break;
			// Starting from 1.0, 21 presses give about 46.0 and the 22nd (about 55.2) is clamped
			// to 50.
			case A: timeScale *= 1.2; if (timeScale > 50.0) timeScale = 50.0; applyTimeScale(); break;
			// 25 presses give about 0.0105; the 26th (about 0.0087) is clamped to 0.01.
			case Z: timeScale /= 1.2; if (timeScale < 0.01) timeScale = 0.01; applyTimeScale(); break;
			default: break;
			}
		});

		// The frame timestamp is ignored, so updateUniverse receives no elapsed time.
		new AnimationTimer() { @Override public void handle(long now) { updateUniverse(); } }.start();

		stage.setTitle("Infinity Space 3D");
		stage.show();

		try {
			// Resolved relative to this class's location on the classpath; a missing file makes
			// getResource return null and the resulting exception lands in the catch below.
			String musicUrl = getClass().getResource("Music_fx_deep_space_ambient_delicate_myste.wav").toExternalForm();
			Media sound = new Media(musicUrl);
			backgroundMusic = new MediaPlayer(sound);

			backgroundMusic.setCycleCount(MediaPlayer.INDEFINITE);
			backgroundMusic.setVolume(0.2);

			backgroundMusic.play();

		} catch (Exception e) {
			System.err.println("BGMの読み込みに失敗しました: " + e.getMessage());
		}
	}

	private void setupScene(Stage stage) {
		paneMain = new StackPane();
		this.pane3D = new Group();
		// Transforms apply from last to first, so points are rotated about X first and then about
		// Y.
		this.pane3D.getTransforms().setAll(this.worldRotateY, this.worldRotateX);

		// The depth buffer is on so bodies occlude one another correctly; the 2D layer needs none.
		this.subScene3D = new SubScene(this.pane3D, WIDTH, HEIGHT, true, SceneAntialiasing.BALANCED);
		this.subScene3D.setFill(Color.BLACK);
		this.subScene3D.widthProperty().bind(paneMain.widthProperty());
		this.subScene3D.heightProperty().bind(paneMain.heightProperty());

		this.pane2D = new Pane();
		this.pane2D.prefWidthProperty().bind(paneMain.widthProperty());
		this.pane2D.prefHeightProperty().bind(paneMain.heightProperty());

		this.subScene2D = new SubScene(this.pane2D, WIDTH, HEIGHT);
		// The transparent fill lets the 3D layer show through around the labels.
		this.subScene2D.setFill(Color.TRANSPARENT);
		this.subScene2D.widthProperty().bind(paneMain.widthProperty());
		this.subScene2D.heightProperty().bind(paneMain.heightProperty());

		keyGuide = new VBox();
		keyGuide.setPadding(new Insets(20));
		// The HUD ignores the mouse and is cached as a bitmap; its text only changes on key
		// presses.
		keyGuide.setMouseTransparent(true);
		keyGuide.setAlignment(Pos.TOP_LEFT);
		keyGuide.setCache(true);
		keyGuide.setCacheHint(CacheHint.QUALITY);
		String hudStyle = "-fx-fill: #C0C0C0; -fx-font-family: 'Courier New'; -fx-font-size: 11px; -fx-font-weight: bold;";
		textTitle.setStyle(hudStyle + "-fx-fill: #00FF00;");
		textTitle.setText("--- CONTROLS ---");
		Stream.of(textLang, textMove, textZoom, textLabel, textHUDHidden, textOrbitHidden, textOrbitPlanet, textOrbitElliptic, textOrbitComet, textSpeedInfo).forEach(node -> node.setStyle(hudStyle));
		// changeLang() flips the language, so this starts the HUD in Japanese
		this.lang = "en";
		changeLang();
		keyGuide.getChildren().addAll(textTitle, textLang, textMove, textZoom, textLabel, textHUDHidden, textOrbitHidden, textOrbitPlanet, textOrbitElliptic, textOrbitComet, textSpeedInfo);

		paneMain.getChildren().addAll(subScene3D, subScene2D, keyGuide);
		StackPane.setAlignment(keyGuide, Pos.TOP_LEFT);

		camera = new PerspectiveCamera(true);
		// The far clip of 5,000,000 exceeds the maximum camDist of 2,000,000.
		camera.setNearClip(0.1); camera.setFarClip(5000000.0); camera.setTranslateZ(-camDist);
		subScene3D.setCamera(camera);

		Scene scene = new Scene(paneMain, WIDTH, HEIGHT, true, SceneAntialiasing.BALANCED);
		scene.setFill(Color.BLACK);
		stage.setScene(scene);
	} private void createUniverse() {
		// Unseeded, so the belts differ on every run; some draws use Math.random instead.
		Random rnd = new Random();
		addBody(new SunBody("太陽", "Sun", 15, "image/2k_sun.jpg", Color.ORANGE));
		// The light has no translation, so it sits at the group's origin.
		pane3D.getChildren().add(new PointLight(Color.WHITE));
		pane3D.getChildren().add(new AmbientLight(Color.rgb(50, 50, 50)));
		addBody(new PlanetBody("水星", "Mercury", 60, 0.32, 3, "image/2k_mercury.jpg", Color.GRAY));
		addBody(new PlanetBody("金星", "Venus", 90, 0.24, 5, "image/2k_venus_atmosphere.jpg", Color.GOLD));
		addBody(new PlanetBody("地球", "Earth", 130, 0.20, 5.5, "image/2k_earth_daymap.jpg", Color.SKYBLUE));
		addBody(new PlanetBody("火星", "Mars", 180, 0.16, 4.5, "image/2k_mars.jpg", Color.ORANGERED));
		PlanetBody j = new PlanetBody("木星","Jupiter", 300, 0.1, 12, "image/2k_jupiter.jpg", Color.WHEAT,12);

		j.addPlanetRing(1.2, 1.5, 3.1, null, 0.00005);
		addBody(j);

		// Trojan asteroids: two swarms leading and trailing Jupiter by 60 degrees on its orbit
		for(double lagrangianOffset:new double[] {60, -60}) {

			for(int i = 0; i < 200; i++) {

				// Gaussian scatter: distance has mean 297 and SD 6, and the start angle has mean
				// 68 or -52 with SD 8, i.e. 56 or -64 degrees off Jupiter's start angle argument
				// of 12.
				double orbitDistance=300+(rnd.nextGaussian()*6)-3;
				double speed=0.1;
				double radius=(Math.random()*0.2)+0.1;
				double startAngle=12+lagrangianOffset+(rnd.nextGaussian()*8)-4;

				addBody(new PlanetBody("","",orbitDistance,speed,radius,null,Color.DARKGRAY,startAngle));

			}

		}

		PlanetBody s = new PlanetBody("土星", "Saturn",420, 0.06, 10, "image/Solarsystemscope_texture_2k_saturn.jpg", Color.KHAKI);
		// Tilts are appended to the node's own transforms as rotations about Z.
		s.addPlanetRing(1.1, 2.3, 0.0, "image/2k_saturn_ring_alpha.png", 0.1);s.getNode().getTransforms().add(new Rotate(26.7,Rotate.Z_AXIS));
		addBody(s);

		PlanetBody u = new PlanetBody("天王星", "Uranus", 510, 0.04, 8, null, Color.LIGHTBLUE);u.addPlanetRing(1.3, 2.0, 0.0, null, 0.00015);
		u.getNode().getTransforms().add(new Rotate(97.8,Rotate.Z_AXIS));addBody(u);

		PlanetBody n = new PlanetBody("海王星", "Neptune", 580, 0.03, 7.8, null, Color.CORNFLOWERBLUE);n.addPlanetRing(1.2, 1.6, 0.0, null, 0.0002);
		n.getNode().getTransforms().add(new Rotate(28.3,Rotate.Z_AXIS));addBody(n);
		// main asteroid belt between Mars and Jupiter
		for (int i = 0; i < 300; i++) {
			// 300 belt bodies at a mean distance of 225 (SD 10), each with speed between 0.1 and
			// 0.105.
			double d = 225+(rnd.nextGaussian()*10);double speed = 0.1+(Math.random()*0.005);addBody(new PlanetBody("", "", d, speed, 0.8, null, Color.GRAY));
		}

		addBody(new PlanetBody("ケレス", "Ceres", 235, 0.134, 1.5, null, Color.SILVER));

		addBody(new EllipticalBody("パラス", "Pallas", 240, 230, 0.106, 10, 0,34.8,1.2, null, Color.rgb(180,180,200)));

		addBody(new EllipticalBody("冥王星", "Pluto", 600, 550, 0.020, 100, 0,-17.0,3.0, null, Color.LIGHTGRAY));
		addBody(new EllipticalBody("ハウメア", "Haumea", 640, 580, 0.018, 120, 200,-28.0,2.5, null, Color.WHITE));
		addBody(new EllipticalBody("マケマケ", "Makemake", 680, 650, 0.016, 80, 45,-29.0,2.6, null, Color.TOMATO));
		addBody(new EllipticalBody("エリス", "Eris", 800, 600, 0.014, 200, 150,-44.0,2.8, null, Color.LIGHTYELLOW));
		addBody(new EllipticalBody("クワオアー", "Quaoar", 720, 700, 0.012, 50, 20,-8.0,2.4, null, Color.CHOCOLATE));
		addBody(new EllipticalBody("オルクス", "Orcus",610,560,0.02,110,180,-20.0,2.3,null,Color.DARKGRAY));

		addBody(new CometBody("ハレー彗星", "Halley", 700,200,0.15,500,45,18.0,1.2, Color.LIGHTBLUE));
		addBody(new CometBody("池谷・関彗星", "Ikeya-Seki",900,100,0.1,800,30,140.0,1.5, Color.ALICEBLUE));
		addBody(new CometBody("６７Ｐ彗星", "67P/C-G",500,300,0.1,200,180,7.0,1.4, Color.LIGHTGREY));
		addBody(new CometBody("西村彗星", "Nishimura",600,100,0.125,580,10,132.0,1.1, Color.SPRINGGREEN));
		addBody(new CometBody("ＳＬ９彗星", "Shoemaker-Levy 9", 320,150,0.1,100,10,5.0,0.8, Color.MEDIUMPURPLE));
		addBody(new CometBody("百武彗星", "Hyakutake", 1200,150,0.2,1100,120,124,1.3, Color.AQUAMARINE));
		addBody(new CometBody("ヘール・ボップ彗星", "Hale-Bopp",1000,300,0.125,900,280,89,2.5, Color.WHITE));
		addBody(new CometBody("ラヴジョイ彗星", "Lovejoy", 800,120,0.225,790,15,101,1.0, Color.LIMEGREEN));
		addBody(new CometBody("オウムアムア", "'Oumuamua", 20000,200,0.02,10000,60,120.0,0.5, Color.SADDLEBROWN));
		addBody(new EllipticalBody("セドナ", "Sedna",1500,800,0.004,1200,90,-11.0,2.5,null,Color.ORANGE));
		addBody(new EllipticalBody("ザ・ゴブリン", "The Goblin",10000,800,0.004,9000,300,11.6,0.8,null,Color.DARKRED));
		addBody(new EllipticalBody("ドラック", "Drac",400,350,0.08,50,0,103,0.8,null,Color.DARKRED));
		// small bodies beyond Neptune; speed falls off with distance
		for (int i = 0; i < 500; i++) {
			// a is in [600, 800), b = 0.98a and inclination is in [-10, 10). Speed scales by
			// sqrt(580/a), so a = 580 gives 0.016 and a = 800 gives about 0.0136.
			double a = 600 + (Math.random() * 200);
			double b = a * 0.98;
			double inc = (Math.random() - 0.5) * 20.0;
			double speed = 0.016 * Math.sqrt(580.0 / a);
			addBody(new EllipticalBody("", "", a, b, speed, a * 0.02, Math.random() * 360, inc, 0.8, null, Color.WHITESMOKE));
		}

		// These are not in bodies; of the three, only spaceWind is updated each frame.
		oortCloud = new OortCloud(pane3D, 500);
		spaceWind = new SpaceWind(pane3D, 100);
		milkyWayImage = new MilkyWayImage(pane3D);
	}

	/**
	 * Orbit groups take the current showOrbits value, so bodies added at any time match the global
	 * flag. Labels go on the 2D layer, and only those bodies receive subScene3D.
	 */
	private void addBody(CelestialBody body) {
		bodies.add(body);
		pane3D.getChildren().add(body.getNode());
		if (body.getOrbitGroup() != null) {
			pane3D.getChildren().add(body.getOrbitGroup());
			body.setOrbitVisible(showOrbits);
		}
		if (body.getTextLabel() != null) {
			pane2D.getChildren().add(body.getTextLabel());
			body.setSubScene3D(subScene3D);
		}
	}

	/**
	 * Transforms and camera are set first, so every body updates against this frame's values.
	 */
	private void updateUniverse() {
		worldRotateX.setAngle(currentRotX);
		worldRotateY.setAngle(currentRotY);
		camera.setTranslateZ(-camDist);

		// Floored at 0.5: the default camDist of 2000 gives about 1.33, while 500 gives 0.33,
		// raised to 0.5.
		double overviewScale = Math.max(0.5, camDist / 1500.0);

		for (CelestialBody body : bodies) {
			body.update(currentRotX, currentRotY, camDist, overviewScale);
		}

		if(spaceWind!=null){
			spaceWind.updateSpaceWind();
		}
	}

	/**
	 * Every body of the given category must have an orbit group, since its visibility is read
	 * directly.
	 */
	private void toggleOrbitByCategory(CelestialBody.Category category) {
		bodies.stream()
			.filter(b -> b.getCategory() == category)
			.forEach(b -> b.setOrbitVisible(!b.getOrbitGroup().isVisible()));
	}

	private void changeLang() {
		// Only two states exist: any value other than "ja" becomes "ja".
		this.lang = "ja".equals(this.lang) ? "en" : "ja";
		updateHUDTexts();
		bodies.forEach(b -> b.updateLabelLanguage(this.lang));
	}

	/**
	 * When called from setupScene, bodies is still empty, so only the HUD texts change.
	 */
	private void updateHUDTexts() {
		textLang.setText(lang.equals("ja") ? "L：English／Japanese" : "L: English／Japanese");
		textMove.setText(lang.equals("ja") ? "カーソルキー：カメラ回転操作 （Ｘ／Ｙ）" : "Arrow Keys: Rotate Camera (X/Y)");
		textZoom.setText(lang.equals("ja") ? "PageUP/Down ：ズームイン／アウト" : "PageUP/Down: Zoom In/Out");
		textLabel.setText(lang.equals("ja") ? "スペースキー：天体ラベル表示切替" : "Space: Toggle Planet Labels");
		textHUDHidden.setText(lang.equals("ja") ? "Ｈキー：UI表示／非表示" : "H: Show/Hide UI");
		textOrbitHidden.setText(lang.equals("ja") ? "0：軌道ライン全天体非表示" : "0: Hide All Orbit Lines");
		textOrbitPlanet.setText(lang.equals("ja") ? "1：惑星軌道ライン表示" : "1: Show Planetary Orbit Lines");
		textOrbitElliptic.setText(lang.equals("ja") ? "2：楕円軌道天体 軌道ライン表示" : "2: Show Elliptical/Inclined Orbit Lines");
		textOrbitComet.setText(lang.equals("ja") ? "3：彗星軌道ライン表示" : "3: Show Comet Orbit Lines");

		// Refreshes the speed line, which is not one of the texts set above.
		applyTimeScale();
	}

	private void applyTimeScale() {
		bodies.forEach(b -> b.setTimeScale(timeScale));
		// Two decimals, e.g. 1.2 shows as "1.20 x".
		textSpeedInfo.setText(String.format("Time Scale A-UP/Z-DOWN: %.2f x", timeScale));
	}

	public static void main(String[] args) { launch(args); }
}
