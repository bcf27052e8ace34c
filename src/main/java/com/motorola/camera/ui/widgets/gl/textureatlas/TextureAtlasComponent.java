/*
 * Loads a sprite atlas bitmap that matches the display density on a background thread, uploads it
 * as a GL texture, and answers per-sprite lookups from the matching AtlasMap. loadTextures reads
 * the surface density and starts a FutureTask. loadTexturesDeferred then blocks on that task,
 * swaps in the loaded map and density together, and uploads the bitmap on texture unit 2.
 * unloadTextures clears the map and deletes the texture. Until an upload finishes, lookups run
 * against the initially empty map and miss. The component draws nothing itself.
 */
package com.motorola.camera.ui.widgets.gl.textureatlas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.camera.ARselfieApp;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.R;
import com.motorola.camera.Util;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.iGlComponent;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.iTextureAtlas;
import com.motorola.camera.ui.widgets.gl.iTextureManager;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture;
import com.motorola.camera.ui.widgets.gl.textures.ResourceTexture.DPI;

import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class TextureAtlasComponent extends iGlComponent implements iTextureAtlas {

    private static final String TAG = TextureAtlasComponent.class.getSimpleName();

    /** texture id when not generated/attached */
    private static final int INVALID_TEX_ID = -1;

    /** id of texture instance for atlas image  **/    
    private int mId = INVALID_TEX_ID;

    /** vertices data to map to atlas **/
    static final float[] VERTICES_DATA = {
        // X, Y, Z, U, V
        -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
         1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
        -1.0f,  1.0f, 0.0f, 0.0f, 0.0f,
         1.0f,  1.0f, 0.0f, 1.0f, 0.0f,
    };
    
    /** holdes information about atlas **/
    private AtlasMap mAtlasMap = new AtlasMap();  
    /**
     * Density of the atlas actually loaded, which can differ from mDisplayDpi: HDPI400 becomes
     * XXHDPI, and a missing bitmap falls back to XHDPI. It stays null until loadAtlasImageIntoGpu
     * succeeds.
     */
    ResourceTexture.DPI mAtlasDpi;
    /**
     * Surface density read in loadTextures and handed to the loader as the density to request.
     */
    ResourceTexture.DPI mDisplayDpi;

    /** async loading for atlas resources **/
    private FutureTask<AtlasHolder> mAtlasFutureTask;

    /**
     * Result of the background load, bundling bitmap, density and map so the GL thread can swap
     * all three at once.
     */
    private class AtlasHolder {  
        Bitmap mAtlas;
        ResourceTexture.DPI mAtlasDpi;
        AtlasMap mAtlasMap; 
    }
    
    /**
     * Constructor
     * 
     * @param textureManager Texture manager in charge of this items life cycle
     * @param renderer glSurfaceView renderer
     */
    public TextureAtlasComponent(iTextureManager textureManager, iRenderer renderer) {
        super(textureManager, renderer);
    }
    
    @Override
    protected String getTag() {
        return TAG;
    }
    
    @Override
    public boolean loadTextures() {
        // Read before the load starts, because the callable is built with this value.
        mDisplayDpi = mRenderer.getSurfaceDpi();
        loadAtlasImageIntoMemory();
        // Only starts the async load here; the GPU upload waits for loadTexturesDeferred.
        return false;
    }

    @Override
    protected boolean loadTexturesDeferred() {
        // Blocks until the background load is done; returns true even when the load threw and the
        // upload was skipped.
        loadAtlasImageIntoGpu();
        return true;
    }

    @Override
    protected void unloadTextures() {

        // Empties the map so sprite lookups miss after unload.
        mAtlasMap.clear();
        
        // Resetting to the invalid id makes a second unload skip deletion, and lets the next
        // upload generate a fresh id.
        if (INVALID_TEX_ID != mId) {
            GlToolBox.deleteTexture(mId);
            mId = INVALID_TEX_ID;
        }
    }

    /**
     * Copies the shared quad template and overwrites only the U,V pair of each 5-float vertex
     * (indices 3-4, 8-9, 13-14, 18-19) with the sprite's normalized rect. With left 0.25, top 0.5,
     * right 0.5, bottom 0.75, the first vertex (-1,-1) gets UV (0.25, 0.75). Copying keeps
     * VERTICES_DATA unchanged for later calls.
     */
    private float[] getVerticeData(int key) {
        
        // non existing sprite - terminate
        if (!mAtlasMap.containsKey(key)) {
            return null;
        }
        
        // The key is known to exist, so this returns the stored rect rather than an empty one.
        RectF spriteRect = getNormalizedAltasRect(key);

        float[] vertices = new float[VERTICES_DATA.length];
        System.arraycopy(VERTICES_DATA, 0, vertices, 0, VERTICES_DATA.length);

        vertices[3] = spriteRect.left;
        vertices[4] = spriteRect.bottom;

        vertices[8] = spriteRect.right;
        vertices[9] = spriteRect.bottom;

        vertices[13] = spriteRect.left;
        vertices[14] = spriteRect.top;

        vertices[18] = spriteRect.right;
        vertices[19] = spriteRect.top;

        if (Util.VERBOSE) {
            Log.v(TAG, "getVerticeData ->"
                    + " res:" + key
                    + " vertices:" + Arrays.toString(vertices));
        }

        return vertices;
    }
    
    @Override
    public RectF getNormalizedAltasRect(int key) {

        // non-existing sprite - return empty instance
        if (!mAtlasMap.containsKey(key))   {
            // An all-zero RectF maps every corner to UV (0,0).
            return new RectF();
        } else {        
            // return calculated vertice rect
            AtlasData spriteData = mAtlasMap.get(key);
            // Returns the map entry's own RectF, not a copy, so a caller that changes it changes
            // later lookups too.
            return spriteData.mFrameRel;   
        }
    }
    
    /**
     * Helper Method to get SpriteData object
     */
    @Override
    public synchronized SpriteData getSpriteData(int key) throws NoSuchElementException {
        
        // non existing sprite - terminate
        if (!mAtlasMap.containsKey(key)) {
            // Unlike the other lookups, a missing key throws here instead of returning null or an
            // empty rect.
            throw new NoSuchElementException("Sprite not found");
        }       
        
        AtlasData TextureAtlasData = mAtlasMap.get(key);

        SpriteData spriteData = new SpriteData();
        // Point and Rect are copied, so callers may change them without touching the map entry;
        // the vertex array is newly allocated per call.
        spriteData.mSourceSize = new Point(TextureAtlasData.mSourceSize);
        // px size of selected sprite within atlas
        spriteData.mSpriteSize = new Rect(TextureAtlasData.mSpriteSourceSize);
        // DPI for atlas
        spriteData.mAtlasDpi = mAtlasDpi;
        // sprite vertice data
        spriteData.mVerticeData = getVerticeData(key);

        return spriteData;
    }
    
    @Override
    public Point getAtlasSize()
    {
        // Before the first upload this is the size reported by the initial empty AtlasMap.
        return mAtlasMap.getAtlasSize();
    }

    /**
     * Callable used to asynchronously load the correct texture atlas for the
     * target resolution from the texture atlas resource.
     * 
     */
    class LoadAtlasImageCallable implements Callable<AtlasHolder> {

        // resource id of atlas source bitmap
        private final int mResource;       
        // desired dpi of atlas
        private DPI mDpiToLoad;

        public LoadAtlasImageCallable(int resource, DPI targetDpi) {
            mResource     = resource;
            mDpiToLoad     = targetDpi;
        }

        /* (non-Javadoc)
         * @see java.util.concurrent.Callable#call()
         */
        @Override
        public AtlasHolder call() throws Exception {

            if (Util.DEBUG) {
                Log.d(TAG, "Loading atlas bitmap for DPI:" + mDisplayDpi);
            }

            long startTime = 0;            

            // Timing is only used by the debug log below.
            startTime = SystemClock.elapsedRealtimeNanos();

            AtlasHolder atlasHolder = getAtlasMap(mDpiToLoad);

            // fall back to the xhdpi atlas if no bitmap exists for the requested density
            if (atlasHolder.mAtlas == null) {
                // mDpiToLoad is overwritten, so the holder reports XHDPI. If XHDPI also gives no
                // bitmap, the holder is returned with a null bitmap.
                mDpiToLoad = ResourceTexture.DPI.XHDPI_SCALE;
                atlasHolder = getAtlasMap(mDpiToLoad);
            }

            if (Util.DEBUG) {
                final long endTime = SystemClock.elapsedRealtimeNanos();
                Log.d(TAG, "Atlas image loaded"
                        + " (dur:" + (((endTime - startTime) / 1000f) / 1000f) + "ms)");
            }

            // alert main thread that atlas has finished loading
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted before call returns, so atlasLoaded can run before the FutureTask
                    // holds its result; get() in loadAtlasImageIntoGpu still blocks until it does.
                    mTextureManager.atlasLoaded();
                }
            });

            return atlasHolder;
        }

        /**
         * Maps the requested density to an atlas map and the density to fetch the bitmap at; e.g.
         * HDPI560 gives an Atlasxxxhdpi map and an XXXHDPI bitmap. LDPI keeps LDPI as the bitmap
         * density while using the mdpi map.
         */
        private AtlasHolder getAtlasMap(DPI dpi) {

            AtlasMap atlasMap;

            // ldpi uses the mdpi atlas
            if (DPI.LDPI_SCALE == dpi ) {
                dpi = DPI.LDPI_SCALE;
                atlasMap = new Atlasmdpi();
            }
            else if (DPI.MDPI_SCALE == dpi ) {
                dpi = DPI.MDPI_SCALE;
                atlasMap = new Atlasmdpi();
            }
            else if (DPI.HDPI_SCALE == dpi ) {
                dpi = DPI.HDPI_SCALE;
                atlasMap = new Atlashdpi();
            } 
            else if (DPI.XHDPI_SCALE == dpi)  {
                dpi = DPI.XHDPI_SCALE;
                atlasMap = new Atlasxhdpi();
            }
            // hdpi400 uses the xxhdpi atlas
            else if (DPI.HDPI400_SCALE == dpi)  {
                dpi = DPI.XXHDPI_SCALE;
                atlasMap = new Atlasxxhdpi();
            } 
            else if (DPI.XXHDPI_SCALE == dpi)  {
                dpi = DPI.XXHDPI_SCALE;
                atlasMap = new Atlasxxhdpi();
            }
            // hdpi560 uses the xxxhdpi atlas
            else if (DPI.HDPI560_SCALE == dpi)  {
                dpi = DPI.XXXHDPI_SCALE;
                atlasMap = new Atlasxxxhdpi();
            }
            else if (DPI.XXXHDPI_SCALE == dpi)  {
                dpi = DPI.XXXHDPI_SCALE;
                atlasMap = new Atlasxxxhdpi();
            }
            else {
                // fall back on xhdpi map
                atlasMap = new Atlasxhdpi();
            }


            // Map and bitmap come from one density choice, so sprite coordinates match the pixels
            // they index.
            final AtlasHolder atlasHolder = new AtlasHolder();
            atlasHolder.mAtlasMap = atlasMap;
            atlasHolder.mAtlasDpi  = dpi;
            atlasHolder.mAtlas    = getAtlasBitmapFor(atlasHolder.mAtlasDpi);
            return atlasHolder;
        }

        /**
         * Helper method to get correct Atlas bitmap for given targetResolution
         * @param targetDpi target target 
         * @return bitmap or null
         */
        private Bitmap getAtlasBitmapFor(DPI targetDpi) { 

			Bitmap atlasBitmap = null;
			Resources res = ARselfieApp.getInstance().getResources();
			// Fetches the drawable for this exact density with no theme.
			Drawable d = res.getDrawableForDensity(mResource, targetDpi.mDensity, null);
			// A null drawable also fails instanceof, so both null and non-bitmap drawables end up
			// returning null, which triggers the XHDPI retry in call.
			if (d instanceof BitmapDrawable) {
				atlasBitmap = ((BitmapDrawable) d).getBitmap();
			} else {
				Log.w(TAG, "Unable to load atlas bitmap for " + targetDpi);
			}       

        	return atlasBitmap;
        }
    }

    /**
     * Starts atlas bitmap loading
     */
    private void loadAtlasImageIntoMemory() {

        if (Util.DEBUG) {
            Log.d(TAG, "loadAtlasImageIntoMemory");
        }

        // check if loading task is already running
        if (null == mAtlasFutureTask
                || mAtlasFutureTask.isDone()) 
        {
            // async load current atlas image
            mAtlasFutureTask = new FutureTask<AtlasHolder>(new LoadAtlasImageCallable(R.drawable.drawable_atlas_texture, mDisplayDpi));
            new Thread(mAtlasFutureTask).start();

        } else {
            if (Util.DEBUG) {
                Log.d(TAG, "Atlas loading has already been started. Probably from resume/pause/resume condition");
            }
        }
    }

    /**
     * Waits for atlas bitmap to load into memory, turns atlas bitmap into
     * texture, and does associated logging.
     */
    private synchronized  void loadAtlasImageIntoGpu() {

        // loadTextures must have run first; with no task, mAtlasFutureTask is null and this call
        // throws.
        if (Util.DEBUG && !mAtlasFutureTask.isDone()) {
            Log.d(TAG, "loadAtlasImageIntoGpu -> need to wait for atlas to load into memory");
        }

        AtlasHolder atlasHolder = null;
        try {
            // Blocks the GL thread until the bitmap is decoded. On failure it returns early,
            // leaving mId, the map and the task as they were.
            atlasHolder = mAtlasFutureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            Log.w(TAG, "loadAtlasImageIntoGpu -> Exception while waiting for atlas to load", e);
            return;
        }

        // Swapped under this object's lock, the same lock getSpriteData holds, so a lookup sees
        // either the old map or the new one.
        mAtlasDpi  = atlasHolder.mAtlasDpi;
        mAtlasMap = atlasHolder.mAtlasMap;

        if (Util.DEBUG) {
            Log.d(TAG, "loadAtlasImageIntoGpu -> load GPU");
        }

        final long startTime = SystemClock.elapsedRealtimeNanos();

        // generate texture and bind atlas bitmap
        int texHandle = GLES20.GL_TEXTURE2;
        // Texture unit 2 is made active before the texture is created and filled.
        GLES20.glActiveTexture(texHandle);
        mId = GlToolBox.generateTexture(GLES20.GL_TEXTURE_2D);
        // Uploads the bitmap as mip level 0 to the GL_TEXTURE_2D target of the active unit.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, atlasHolder.mAtlas, 0);
        GlToolBox.checkGlError("texImage2D");

        // drop the finished loading task
        mAtlasFutureTask = null;

        if (Util.DEBUG) {
            final long endTime = SystemClock.elapsedRealtimeNanos();
            Log.d(TAG, "loadAtlasImageIntoGpu -> loaded"
                + " (dur:" + (((endTime - startTime) / 1000f) / 1000f) + "ms)");
        }
    }

    @Override
    public boolean onPreDraw(float[] cameraView, float[] cameraProjection,
            float[] modelViewProjection) {
        // Nothing to prepare; the atlas only supplies texture and sprite data to other components.
        return false;
    }

    @Override
    public void onDraw(float[] cameraView, float[] cameraProjection,
            float[] modelViewProjection) {

    }

    @Override
    public void onSurfaceChanged(PreviewSize previewSize, PreviewSize surfaceSize) {

    }
}
