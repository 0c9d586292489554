/*
 * Renders a layered parallax wallpaper with libGDX: each image listed in a directory's info.json
 * becomes a textured quad, and device orientation shifts the quads every frame to give depth.
 * Several setters and resize only raise shouldUpdatePlanes, so texture loading and camera fitting
 * happen inside the next render. Each render smooths the orientation angles, asks each layer's
 * LayerPositionManager2 for a new position, advances the camera bump animation, and then draws the
 * layers and the optional HUD. The fields when, resumeProgressPercentage and perfectCamZPosition
 * are shared by the bump, pause/resume and layer-position code to drive an eased zoom into the
 * scene.
 */
package com.quavonex.parallaxwp.core;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.Renderable;
import com.badlogic.gdx.graphics.g3d.Shader;
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider;
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.input.RemoteInput;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Plane;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.quavonex.parallaxwp.orientation.orientationProvider.OrientationProvider;

import hugo.weaving.DebugLog;

import timber.log.Timber;

/**
 * Abstract, so it is used through a subclass; moveCameraX is protected for that subclass to shift
 * the camera horizontally.
 */
public abstract class Test3dParallax implements ApplicationListener {

    private Environment environment;
    private OrientationProvider orientationProvider;
    private MyShaderProvider myShaderProvider;
    private PerspectiveCamera cam;
    private ModelBatch modelBatch;
    private BoundingBox tmpBox = new BoundingBox();
    private Array<ModelInstance> instances;
    private Array<LayerPositionManager2> layerPositionManagers;
    private Array<Vector3> layerPositionsVectors; //cache, we move this vector and assign it to the objects without need to allocate stuff

    /**
     * Expected to be 1 or -1; only -1 is treated as inverted when passed to each layer's position
     * manager.
     */
    private int pitchInversion = 1, rollInversion = 1;
    private boolean shouldUpdatePlanes = true;
    private boolean showhud = false;
    /**
     * Roll and pitch levels scale each layer's range in tenths, so the default 5 gives half of the
     * computed range; the blur values are read only when useBlurEffect is set.
     */
    private int rolllevel = 5, pitchlevel = 5, blurIterations, blurPixelRadius;
    private boolean invertLayerSpeed = false, useBlurEffect;
    /**
     * Weight of the newest orientation sample in the smoothing in updateAccelerometerData; 0.35
     * keeps 65% of the previous value each frame.
     */
    private float providerSmoothFactor = .35f;
    /**
     * Start time in milliseconds of the running camera bump animation, or 0 when none is running;
     * resume may set it to 1 so that an animation finishes on the next frame.
     */
    private long when = 0;
    /**
     * Base camera pull-back, scaled by augmentedFactor or reducedFactor: 18 × 2.5 = 45 units for
     * the augmented effect, 18 × 0.7 = 12.6 otherwise.
     */
    private float bumpCameraAmount = 18f;
    private float reducedFactor = .7f;
    private float augmentedFactor = 2.5f;
    /**
     * Base depth offset for layers while the bump runs, scaled by the same two factors and divided
     * per layer in updateLayersPosition.
     */
    private float z_delta = 18f;
    /**
     * Camera z found by the fitting loop in createOrUpdatePlanes; Float.MIN_VALUE marks that no
     * fit has run yet, and bumpCameraPosition checks for it before animating.
     */
    private float perfectCamZPosition = Float.MIN_VALUE;
    public static final float DEFAULT_CAMERA_Z = 460;
    private boolean paused = false;
    public void setOrientationProvider(OrientationProvider orientationProvider) {
        this.orientationProvider = orientationProvider;
    }

    private String textureDirectory;

    /**
     * The directory must carry an internal: or external: prefix, because Utils.getFile resolves it
     * when the layers load.
     */
    public Test3dParallax (String directory){
        this.instances = new Array<>();
        this.layerPositionManagers = new Array<>();
        this.layerPositionsVectors = new Array<>();
        this.textureDirectory = directory;
        showhud = true;
    }

    public void setProviderSmoothFactor(float providerSmoothFactor) {
        this.providerSmoothFactor = providerSmoothFactor;
    }

    @Override
    public void create () {
        // On desktop, input is replaced with libGDX RemoteInput so events can come from a remote
        // device over the network.
        if(Gdx.app.getType().equals(Application.ApplicationType.Desktop))
            Gdx.input= new RemoteInput();
        myShaderProvider = new MyShaderProvider();
        // The batch keeps the custom provider, so shader swaps made through changeShaderFilter
        // reach every later draw.
        modelBatch = new ModelBatch(myShaderProvider);
        environment = new Environment();
        // Full white ambient light leaves the textures at their own colours; setLightColor later
        // edits this attribute in place.
        environment.set(new ColorAttribute(ColorAttribute.AmbientLight, 1f, 1f, 1f, 1f));
        // 80 degree field of view; the far plane at 15050 keeps the layers in view even from the z
        // = 1000 start used before fitting.
        cam = new PerspectiveCamera(80, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        cam.position.set(0f, 0f, DEFAULT_CAMERA_Z);
        cam.lookAt(0f,0f,0f);
        cam.near = 1f;
        cam.far = 15050;
        cam.update();
        Gdx.app.setLogLevel(Application.LOG_DEBUG);

        BitmapFont font = new BitmapFont();
        fpsLabel = new Label("FPS: ", new Label.LabelStyle(font, Color.WHITE));
        fpsLabel.setFontScale(3f);
        // The FPS label sits at the left edge and the layer list 290 pixels from the right edge,
        // both at mid height; render refreshes their text.
        fpsLabel.setPosition(20,Gdx.graphics.getHeight()/2);
        layerPositionsLabel = new Label("", new Label.LabelStyle(font, Color.WHITE));
        layerPositionsLabel.setPosition(Gdx.graphics.getWidth()-290,Gdx.graphics.getHeight()/2);
        hud = new Stage();
        hud.addActor(fpsLabel);
        hud.addActor(layerPositionsLabel);
    }


    @DebugLog
    public void bumpCameraPosition(int delay, boolean augmentedEffect){
        if(when==0) {
            startAnimPause = delay;
            this.augmentedEffect = augmentedEffect;
            if (perfectCamZPosition != Float.MIN_VALUE) {
                when = System.currentTimeMillis();
                resumeProgressPercentage=0;
                cam.position.z = perfectCamZPosition;
            }
        }
    }


    private boolean augmentedEffect = false;
    /**
     * Called once per frame from render. Progress p runs from 0 to 1 over 1900 ms after the delay
     * and is eased as 1 − (1 − p)^3, so the camera moves from perfectCamZPosition + bump down to
     * perfectCamZPosition. Example with the augmented effect (bump 45): at p = 0.5 the eased value
     * is 0.875, so z is the fitted depth + 5.625. At p = 1 when returns to 0 and the layer
     * progress is pinned to 1.
     */
    public void bumpCameraPositionBack(){
        if (when!=0) {
            long timeEllapsed = System.currentTimeMillis() - when;
            float percantage = 0;
            if(timeEllapsed >startAnimPause)
                percantage= Math.min(1,(float)(timeEllapsed - startAnimPause)/(1200+700));
            // 2 * 1.5 makes the exponent 3, a cubic ease-out; the same eased value drives layer
            // depth through resumeProgressPercentage.
            float inverseFunc = (float) (1 - Math.pow(1 - percantage, 2 * 1.5));
            float bumpamount = bumpCameraAmount * (augmentedEffect ? augmentedFactor : reducedFactor);
            cam.position.z = perfectCamZPosition + bumpamount - bumpamount * inverseFunc;
            resumeProgressPercentage = inverseFunc;
            if (percantage == 1){
                when = 0;
                resumeProgressPercentage=1;
            }
        }
    }

    private float resumeProgressPercentage = 1;
    private int startAnimPause = 0;
    // calculates the maximum X and Y movements for each layer and moves the camera so that the first layer covers the screen
    public void createOrUpdatePlanes() {
        BoundingBox tmp = new BoundingBox();
        Vector3 bottomLeft = new Vector3();
        Vector3 topRight = new Vector3();
        float maxX = 0;
        float maxY = 0;
        int xStep = 0;
        int yStep = 0;
        for (ModelInstance instance : instances)
            instance.model.dispose();
        instances.clear();
        layerPositionManagers.clear();
        layerPositionsVectors.clear();
        if (instances.size == 0) { //Only load when it's empty
            Json json = new Json();
            // Unknown keys in info.json are ignored, so the file may carry fields that
            // WallpaperPOJO lacks.
            json.setIgnoreUnknownFields(true);
            WallpaperPOJO wallpaperPOJO = json.fromJson(WallpaperPOJO.class, Utils.getFile(textureDirectory, "info.json"));
            int nLayers = wallpaperPOJO.getLayerNames().length;
            for (int i = 0; i < nLayers; i++) {
                String fname = wallpaperPOJO.getLayerNames()[i];
                FileHandle bmapFile = Utils.getFile(textureDirectory, fname);
                int bmap_width, bmap_height;
                Texture texture;
                if (useBlurEffect) {
                    // Blurring works on the decoded pixmap, so the texture is built from the
                    // blurred copy and given linear filtering and repeat wrap; the unblurred
                    // branch keeps the libGDX defaults.
                    Pixmap orig = new Pixmap(bmapFile);
                    bmap_width = orig.getWidth();
                    bmap_height = orig.getHeight();
                    Pixmap result = BlurUtils.blur(orig, 0, 0, bmap_width, bmap_height, 0, 0, bmap_width / 2, bmap_height / 2, blurPixelRadius, blurIterations, true);
                    //convert to GL texture
                    texture = new Texture(result);
                    texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                    texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
                    // The blurred pixmap is released once its pixels have been uploaded into the
                    // texture.
                    result.dispose();

                } else {
                    texture = new Texture(bmapFile);
                    bmap_width = texture.getWidth();
                    bmap_height = texture.getHeight();
                }

                // The quad is built at z = i; with the camera on the positive z side, each later
                // layer starts one unit closer and is drawn after the earlier ones.
                ModelInstance plane = createPlane(i, texture, bmap_width, bmap_height);

                //Hack to calculate the correct camera position and the max x and max y translations too
                //Only for i==0
                //The other layers use a step derived from these values
                if(i==0) {

                    //Plane through the origin facing the camera
                    Plane firstPlane = new Plane(new Vector3(0, 0, -1), new Vector3(0, 0, 0));
                    // Layer 0's bounding box, at z = 0, is the area the screen must stay inside.
                    plane.calculateBoundingBox(tmp);
                    boolean calculated = false;

                   boolean firstIter = true;
                    // Each pass after the first moves the camera 10 units toward the plane. It
                    // casts rays through the screen corners (0, viewportHeight), the bottom-left
                    // in y-down screen coordinates, and (viewportWidth, 0), the top-right, onto z
                    // = 0. maxX and maxY take the smaller of the two margins between the image
                    // edges and those hits, which is how far the layer can slide before an edge
                    // shows. The loop stops once both margins reach 100 units or the camera is
                    // within 10 units of the plane.
                    do{
                        if(!firstIter)
                            cam.translate(0,0,-10); //on the first iter we don't need to zoomin

                        cam.update();

                        //get bottom left and top right corners
                        Ray ray = cam.getPickRay(0, cam.viewportHeight);

                        calculated = Intersector.intersectRayPlane(ray,firstPlane,bottomLeft);

                        ray = cam.getPickRay(cam.viewportWidth, 0);

                        calculated = calculated && Intersector.intersectRayPlane(ray,firstPlane,topRight);

                        maxX = Math.min(Math.abs(tmp.min.x - bottomLeft.x), tmp.max.x - topRight.x);
                        maxY = Math.min(Math.abs(tmp.min.y - bottomLeft.y), tmp.max.y - topRight.y);
                        Gdx.app.debug("ITER[ORIG]", calculated+" maxXExcursion: "+maxX+" maxYEscursion: "+maxY);
                        firstIter = false;
                    }while ((maxX<100 || maxY<100) && cam.position.z > 10); //stop before the camera reaches the plane

                    // The depth where fitting stopped becomes the rest position that the bump
                    // animation returns to.
                    perfectCamZPosition = cam.position.z;
                    // With the cap, even a very large image slides at most 200 units per axis.
                    maxX = Math.min(maxX, 200); //cap the excursion
                    maxY = Math.min(maxY, 200);
                    Gdx.app.debug("ORIG", "cam position "+cam.position+" . "+cam.viewportHeight +" - "+cam.viewportWidth);
                    Gdx.app.debug("ORIG", "maxX: " + maxX + " maxY:" + maxY);
                    Gdx.app.debug("ORIG", "bottomLeft" + bottomLeft + " - " + topRight);
                    Gdx.app.debug("ORIG", "min" + tmp.min + " - max" + tmp.max);
                    Gdx.app.debug("ORIG", "roll" + rolllevel + " - max" + pitchlevel);

                    // Integer step that shrinks the range for each further layer; for example maxX
                    // 200 with 4 layers gives xStep 50.
                    xStep = (int) (maxX / nLayers);
                    yStep = (int) (maxY / nLayers);

                    Gdx.app.debug("ORIG", "xStep" + xStep + " - yStep" + yStep);
                }

                instances.add(plane);
                // Range = (level / 10) × (max − k × step), with k = i, or nLayers − 1 − i when
                // invertLayerSpeed is set. Example with maxX 200, xStep 50, 4 layers and rolllevel
                // 5: layer 0 gets 100, layer 1 gets 75 and layer 3 gets 25; when inverted, layer 0
                // gets 25. maxX, maxY and the steps are set only when i == 0 and then reused,
                // because they live outside the loop.
                layerPositionManagers.add(new LayerPositionManager2(i, (rolllevel / 10f) * (maxX - (invertLayerSpeed ? nLayers - (i + 1) : i) * xStep), (pitchlevel / 10f) * (maxY - (invertLayerSpeed ? nLayers - (i + 1) : i) * yStep), plane, cam));
                // One reusable vector per layer, indexed like instances and layerPositionManagers;
                // updateLayersPosition needs all three lists to stay the same length.
                layerPositionsVectors.add(new Vector3());
            }

        }
    }


    public void changeShaderFilter(String f){
        // Does nothing before create. The argument is appended to glsl/fragments with no separator
        // and read from internal assets, and it takes effect when the provider next hands out a
        // shader.
        if(myShaderProvider!=null)
            myShaderProvider.setNewShaderFragment("glsl/fragments"+f);
    }

    /**
     * The fragment shader can be replaced at run time: setNewShaderFragment writes the new source
     * into the shared config and raises a flag, and the next getShader disposes every cached
     * shader so that new ones compile from that config.
     */
    public static class MyShaderProvider extends DefaultShaderProvider{
        private boolean updateShader = false;

        @Override
        public Shader getShader(Renderable renderable) {
            if(updateShader) {
                for (Shader shader : shaders)
                    shader.dispose();
                shaders.clear();
                updateShader = false;
            }
            return super.getShader(renderable);
        }

        @Override
        protected Shader createShader(Renderable renderable) {
            Gdx.app.error("LOL","createShader");
            return super.createShader(renderable);
        }

        public void setNewShaderFragment(String path){
            Gdx.app.error("LOL","setNewShaderFragment"+path);
            // The file is read right away, so a missing file fails here rather than during
            // drawing.
            config.fragmentShader = Gdx.files.internal(path).readString();
            updateShader = true;
        }

    }

    /**
     * Builds a single quad of the image's pixel size, centred on the origin at depth z, with its
     * normal along −z and source-alpha blending against what is already drawn. The halves use
     * integer division, so a width of 1081 spans −540 to 540. The model takes ownership of the
     * texture, so disposing the model also disposes the texture.
     */
    private ModelInstance createPlane(float z, Texture texture, int width, int height) {
        //create a model through the modelbuilder
        Vector3 corner00 = new Vector3();
        Vector3 corner01 = new Vector3();
        Vector3 corner10 = new Vector3();
        Vector3 corner11 = new Vector3();
        Vector3 norm = new Vector3();
//create the materials. this material defines the texture as texture input for the shader
        Material material = new Material("materiale");
        TextureAttribute textureAttribute = new TextureAttribute(TextureAttribute.Diffuse, texture);
        material.set(new BlendingAttribute(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA));
        material.set(textureAttribute);
//hooking up the parts
        ModelBuilder mb = new ModelBuilder();
        mb.begin();
        MeshPartBuilder part = mb.part("rect", GL20.GL_TRIANGLES, Usage.Position | Usage.Normal | Usage.TextureCoordinates, material);
        corner00.set(-width / 2, -height / 2, z);
        corner10.set(width / 2, -height / 2, z);
        corner11.set(width / 2, height / 2, z);
        corner01.set(-width / 2, height / 2, z);
        norm.set(0f, 0f, -1f);
        part.setUVRange(0, 0, 1, 1);
        part.rect(corner00, corner10, corner11, corner01, norm);
        Model model = mb.end();
        model.manageDisposable(texture);
        ModelInstance modelInstance = new ModelInstance(model);

// set plane position
        modelInstance.transform.setToTranslation(0, 0, 0);
        return modelInstance;
    }

    @Override
    public void resize (int width, int height) {
        // Only a real size change resets the camera and schedules a rebuild; the refit then runs
        // inside the next render.
        if(cam.viewportWidth!=width ||cam.viewportHeight!=height )
        {
            cam.position.z=DEFAULT_CAMERA_Z;
            cam.viewportHeight = height;
            cam.viewportWidth = width;
            shouldUpdatePlanes = true;
        }
    }

    @Override
    public void render () {
        Gdx.gl.glViewport(0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        Gdx.gl.glClearColor(0, 0,0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        // Order matters: layer positions use the latest smoothed angles, the bump then sets camera
        // z, and cam.update must follow so the view includes both.
        updateAccelerometerData();
        updateLayersPosition();
        bumpCameraPositionBack();
        cam.update();
        // The rebuild starts from z = 1000, so the forward-only fitting loop begins outside the
        // target framing; when = 0 drops any running bump, because its fitted depth is being
        // replaced.
        if (shouldUpdatePlanes) {
            cam.position.z = 1000;
            createOrUpdatePlanes();
            when = 0;
            shouldUpdatePlanes = false;
        }

        // Holds the batch's monitor for the whole draw, and each layer is drawn in its own
        // begin/end pair in list order.
        synchronized (modelBatch) {
            for (int i = 0 ; i<instances.size; i++) {
                modelBatch.begin(cam);
                modelBatch.render(instances.get(i), environment);
                modelBatch.end();
            }
        }

        if(showhud) {
            // Offset is the camera x set by moveCameraX; the acc values are the smoothed angles in
            // degrees.
            fpsLabel.setText(String.format("Offset: %.1f\n\nFPS: %d\n\naccX: %.1f\naccY: %.1f\naccZ: %.1f", cam.position.x, Gdx.graphics.getFramesPerSecond(),smoothGyroData.x,smoothGyroData.y,smoothGyroData.z));
            Vector3 tmp = new Vector3();
            StringBuilder stringBuilder = new StringBuilder();
            for(int i =0; i<instances.size ; i++){
                // Lists each layer's current translation as set by updateLayersPosition.
                instances.get(i).transform.getTranslation(tmp);
                stringBuilder.append(String.format("%dx: %.2f, %dy: %.2f, %dz: %.2f",i,tmp.x,i,tmp.y,i,tmp.z));
                stringBuilder.append('\n');
            }
            layerPositionsLabel.setText(stringBuilder.toString());
            hud.act(Gdx.graphics.getDeltaTime());
            hud.draw();
        }


    }
    /**
     * Smoothed angles in degrees, filled in reverse index order: x from angles[2], y from
     * angles[1], z from angles[0].
     */
    Vector3 smoothGyroData = new Vector3(0,0,0);
    /**
     * Scratch array that the provider fills with three Euler angles in radians, reused every
     * frame.
     */
    float angles[] = new float[3];

    /**
     * Converts the angles from radians to degrees and blends them as new = (1 − α)·old + α·sample.
     * With α = 0.35, an old value of 10° and a sample of 20° give 13.5°. With no provider set, the
     * previous values stay unchanged.
     */
    private void updateAccelerometerData(){
        float alpha = providerSmoothFactor;
        if (orientationProvider != null) {
            orientationProvider.getEulerAngles(angles);
            angles[0] = (float) ((angles[0] * 180.0f) / Math.PI);
            angles[1] = (float) ((angles[1] * 180.0f) / Math.PI);
            angles[2] = (float) ((angles[2] * 180.0f) / Math.PI);
            smoothGyroData.x = (1 - alpha) * smoothGyroData.x + angles[2] * alpha;
            smoothGyroData.y = (1 - alpha) * smoothGyroData.y + angles[1] * alpha;
            smoothGyroData.z = (1 - alpha) * smoothGyroData.z + angles[0] * alpha;
        }
    }

    /**
     * In landscape the x and y angles swap roles for pitch and roll. Each layer's manager writes
     * its target into the cached vector. During the bump, the layer is then pushed back by zDelta
     * / (i + 1) scaled by 1 − resumeProgressPercentage. Example with the reduced factor: zDelta =
     * 18 × 0.7 = 12.6, so at progress 0 layer 0 moves back 12.6 and layer 2 moves back 4.2, and at
     * progress 0.5 layer 0 moves back 6.3.
     */
    private void updateLayersPosition() {
        float pitch;
        float roll;
        if (Gdx.graphics.getWidth() > Gdx.graphics.getHeight()) { //Handle landscape mode
            pitch = smoothGyroData.y;
            roll = smoothGyroData.x;
        } else {
            pitch = smoothGyroData.x;
            roll = smoothGyroData.y;
        }
        int nLayers = instances.size;
        float zDelta = z_delta * (augmentedEffect? augmentedFactor : reducedFactor);
        for (int i = 0; i < nLayers; i++) {
            float totalDelta = zDelta/(i+1);
            Vector3 tmp = layerPositionsVectors.get(i);
            layerPositionManagers.get(i).calculateNewPosition(tmp,pitch, roll, pitchInversion == -1, rollInversion == -1);
            float z = tmp.z-totalDelta+resumeProgressPercentage*totalDelta;
            instances.get(i).transform.setToTranslation(tmp.x,tmp.y,z);
            instances.get(i).calculateTransforms();

        }
    }

    /**
     * New levels apply only when the layers are next rebuilt, because the ranges are fixed in
     * createOrUpdatePlanes.
     */
    public void setRollAndPitchLevel(int rollLevel, int pitchLevel) {
        this.rolllevel=rollLevel;
        this.pitchlevel=pitchLevel;
    }

    /**
     * Like the levels, this applies only from the next rebuild.
     */
    public void setInvertLayerSpeed(boolean yesOrNo) {
        this.invertLayerSpeed = yesOrNo;
    }
    private long lastPause = 0;
    /**
     * Records the pause time so that resume can tell a brief pause from a long one.
     */
    @Override
    public void pause() {
        lastPause = System.currentTimeMillis();
        paused = true;
        Timber.d("Test3dParallax pause %d",when);
    }

    @Override
    public void resume() {
        paused = false;
        long now = System.currentTimeMillis();
        if(now-lastPause > 1000) {
            if(when == 0)
                resumeProgressPercentage = 0;
            smoothGyroData.set(0f,0f,0f);
        }else{
            when = 1;
            resumeProgressPercentage= 0.99f;
        }
        Timber.d("Test3dParallax resume %d",when);
    }

    @Override
    public void dispose() {
        // Disposing each model also disposes its texture; the font is disposed through the FPS
        // label's style because both labels share it.
        modelBatch.dispose();
        for (ModelInstance instance : instances)
            instance.model.dispose();
        hud.dispose();
        fpsLabel.getStyle().font.dispose();
    }



    private Stage hud;
    private Label fpsLabel, layerPositionsLabel;
    public void setPitchInversion(int pitchInversion) {
        this.pitchInversion = pitchInversion;
    }

    public void setRollInversion(int rollInversion) {
        this.rollInversion = rollInversion;
    }


    /**
     * The rebuild on the next render reads info.json from the new directory.
     */
    public void setNewDirectory(String newDir) {
        this.textureDirectory = newDir;
        shouldUpdatePlanes = true;
    }

    /**
     * A rebuild is scheduled only when one of the three values changes, since blurring reloads and
     * reprocesses every layer image.
     */
    public void setUseBlurEffect(boolean useBlurEffect, int radius, int iterations) {
        if(this.useBlurEffect!=useBlurEffect || radius!=blurPixelRadius || iterations!=blurIterations) {
            this.useBlurEffect = useBlurEffect;
            this.blurPixelRadius = radius;
            this.blurIterations = iterations;
            shouldUpdatePlanes = true;
        }
    }

    /**
     * Components come in as 0–255 and are mapped to 0–1, so 128 becomes about 0.502. The ambient
     * attribute is edited in place and shows on the next draw; before create this does nothing.
     */
    public void setLightColor(int r, int g, int b) {
        if(environment!=null) {
            ColorAttribute tmp = (ColorAttribute) environment.get(ColorAttribute.AmbientLight);
            tmp.color.r = r/255f;
            tmp.color.g = g/255f;
            tmp.color.b = b/255f;
        }
    }

    public void enableHUD(boolean showhud) {
        this.showhud = showhud;
    }

    /**
     * Sets an absolute camera x position, not a relative move; the HUD shows it as Offset.
     */
    protected void moveCameraX(int offSet) {
        this.cam.position.x =  offSet;
    }
}
