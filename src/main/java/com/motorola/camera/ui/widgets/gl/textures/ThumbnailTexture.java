package com.motorola.camera.ui.widgets.gl.textures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.Log;

import com.motorola.camera.CameraData;
import com.motorola.camera.PreviewSize;
import com.motorola.camera.ShotType;
import com.motorola.camera.Util;
import com.motorola.camera.fsm.camera.record.SequenceIdentifier;
import com.motorola.camera.ui.widgets.gl.GlToolBox;
import com.motorola.camera.ui.widgets.gl.ProgramAttribute;
import com.motorola.camera.ui.widgets.gl.ProgramUniform;
import com.motorola.camera.ui.widgets.gl.Rotation;
import com.motorola.camera.ui.widgets.gl.Shader;
import com.motorola.camera.ui.widgets.gl.ShaderFactory;
import com.motorola.camera.ui.widgets.gl.Vector3F;
import com.motorola.camera.ui.widgets.gl.iRenderer;
import com.motorola.camera.ui.widgets.gl.photoroll.PhotoRollInterface;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailManager;
import com.motorola.camera.ui.widgets.gl.photoroll.ThumbnailType;
import com.motorola.camera.ui.widgets.gl.photoroll.iThumbnail;

import java.lang.ref.WeakReference;

/**
 * Handles a bitmap thumbnail, a postview, or a pre-loaded resource icon.
 */
public class ThumbnailTexture extends BatchDrawTexture implements iThumbnail {
    private static final String TAG = "ThumbnailTexture";
    private static final Vector3F ORIGIN = new Vector3F();

    /**
     * The current state of the current texture
     */
    protected static enum TextureState {
        UNKNOWN,
        RESOURCE,
        LOADED_BITMAP,
        UNLOADED_BITMAP,
        OFFSCREEN
    }

    public static enum ThumbnailLoadState {
        UNLOADED,
        LOADING,
        LOADED
    }

    private static final int POSITION_COMPONENTS = 3;
    private static final int TEXTURE_COORD_COMPONENTS = 2;
    private static final int POSITION_OFFSET = 0;
    /**
     * Texture coordinates start after three position floats of 4 bytes each. The stride is 20
     * bytes, matching the five floats per row in VERTICES.
     */
    private static final int TEXTURE_COORD_OFFSET = 3 * 4;
    private static final int VERTICES_STRIDE = (TEXTURE_COORD_COMPONENTS * 4)
            + (POSITION_COMPONENTS * 4);
    /**
     * Full-screen quad in triangle strip order (bottom-left, bottom-right, top-left, top-right),
     * with x, y, z followed by u, v.
     */
    private static final float[] VERTICES = {
            -1.f, -1.f, 0.f, 0.f, 0.f,
            1.f, -1.f, 0.f, 1.f, 0.f,
            -1.f, 1.f, 0.f, 0.f, 1.f,
            1.f, 1.f, 0.f, 1.f, 1.f,
    };

    // The default background color
    private final static int ICON_BACKGROUND_COLOR = 0xff222222;

    // The ID of the VBO holding the vertices data.
    private int mVerticesVbo = -1;
    // Rotation matrix for the display orientation.
    private float mOrientationMatrix[] = new float[16];
    // Mirror matrix, kept as identity.
    private float mMirrorMatrix[] = new float[16];

    // The thumb texture to draw
    protected BitmapTexture mBmpThumbnailTex;
    // The offscreen texture will get a postview image
    protected OffScreenTexture mOffScreenTexture;
    // The element will draw a play icon on top of a thumbnail marked a video
    private ResourceTexture mPlayTex;
    // Allows padding such as watermarks to be added around the thumbnail
    protected PaddedResourceTexture mIconTex;
    // The current type of visual thumbnail representation backing this texture, photo, video
    // or generic error icon.
    protected ThumbnailType mType;
    // Photo roll to notify when the scale changes
    protected WeakReference<PhotoRollInterface> mPhotoRollInterface
            = new WeakReference<PhotoRollInterface>(null);

    // true while the textures are loaded and therefore ready to draw
    protected boolean mTextureLoaded;
    // the current state of the thumbnail
    private TextureState mTextureState;
    // State of the thumbnail that indicates if the thumbnail data are loaded
    private ThumbnailLoadState mThumbLoadState = ThumbnailLoadState.UNLOADED;
    // The sequence identifier for this texture
    private SequenceIdentifier mSeqId;
    // The camera data used to load this texture
    private CameraData mData;
    // If the camera data is marked as a best shot
    private boolean mIsBestShot;
    // The view size that a scaled image is ideally scaled to
    protected PreviewSize mViewSize;
    // Layout size of the bitmap, kept while the bitmap is unloaded
    private PointF mCachedLayoutSize;
    private float mDistanceToOrigin;

    // Predraw flags
    private boolean mThumbnailPreDraw;
    private boolean mIconPreDraw;
    private boolean mPlayPreDraw;

    public ThumbnailTexture(iRenderer renderer, SequenceIdentifier seqId, ThumbnailType type,
            PhotoRollInterface photoRollInterface) {
        super(renderer);
        mType = type;
        mSeqId = seqId;
        mBmpThumbnailTex = new BitmapTexture(renderer);
        mOffScreenTexture = new OffScreenTexture(renderer);
        mPlayTex = new ResourceTexture(renderer);
        mPlayTex.setResource(80);
        mIconTex = new PaddedResourceTexture(renderer);
        mPhotoRollInterface = new WeakReference<PhotoRollInterface>(photoRollInterface);

        // The state is set before initResource, so setState sees the sub-textures it toggles,
        // which were created just above.
        setState(TextureState.UNKNOWN);
        initResource();
    }

    /**
     * The resource to set by default for this texture
     */
    protected void initResource() {
        // Secure-lock thumbnails get a different default icon from all other types.
        setResource(ThumbnailType.SECURE_LOCK == mType
                ? 93
                : 92,
                mType);
    }

    // Shows the given resource icon instead of a thumbnail.
    protected synchronized void setResource(int resource, ThumbnailType type) {
        mType = type;
        // Showing an icon releases both image sources, so only the icon remains visible after
        // setState.
        mBmpThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
        mIconTex.setResource(resource);
        mIconTex.setBackgroundColor(ICON_BACKGROUND_COLOR);
        setState(TextureState.RESOURCE);
        setVisibility(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setBitmap(Bitmap sourceBitmap, ThumbnailType type) {
        // A postview that is already copied takes precedence, so a later saved bitmap is dropped
        // while the state is OFFSCREEN.
        if (TextureState.OFFSCREEN == mTextureState) {
            if (Util.DEBUG) {
                Log.d(TAG, "Offscreen available, ignore Bitmap");
            }
            return;
        }
        mType = type;
        mBmpThumbnailTex.setBitmap(sourceBitmap, false);
        setState(TextureState.LOADED_BITMAP);
        mThumbLoadState = ThumbnailLoadState.LOADED;

        // The layout size is kept so that sizing still works after unloadThumbnail frees the
        // bitmap and the state becomes UNLOADED_BITMAP.
        mCachedLayoutSize = mBmpThumbnailTex.getLayoutSize();
        if (Util.DEBUG) {
            Log.d(TAG, "Setting cached image size: " + mCachedLayoutSize);
        }

        // Rescaling needs the state to be set first, because getImageSize reads the new bitmap
        // size through mTextureState.
        setPhotoScale(true);
        setVisibility(true);
    }

    /**
     * Returns the original size of the image as interpreted from the cached image size,
     * postview bitmaps, or the current resource.
     *
     * @return a PointF of the original width and height of the currently displayed thumbnail
     */
    public synchronized PointF getImageSize() {
        switch(mTextureState) {
            case RESOURCE: {
                return mIconTex.getLayoutSize();
            } case LOADED_BITMAP: {
                return mBmpThumbnailTex.getLayoutSize();
            } case UNLOADED_BITMAP: {
                // This can be null if the state reached UNLOADED_BITMAP without setBitmap ever
                // storing a size.
                return mCachedLayoutSize;
            } case OFFSCREEN: {
                float textureWidth = mOffScreenTexture.getSize().x;
                float textureHeight = mOffScreenTexture.getSize().y;
                return new PointF(textureWidth, textureHeight);
            } default: {
                // UNKNOWN gives a zero size. Callers that divide by this size, such as
                // setPhotoScale, get infinite ratios.
                return new PointF(0, 0);
            }
        }
    }

    /**
     * Returns the pre-scaled image size of the texture. Most useful for debugging. Does not
     * take into account scaling from ortho-normalization to pixel size, only post scaling.
     *
     * @return the currently scaled image size of the the currently displayed thumbnail
     */
    @Override
    public synchronized float getScaledWidth() {
        float width;
        Vector3F scale = getPostScale();
        switch(mTextureState) {
            case RESOURCE: {
                width = mIconTex.getLayoutSize().x;
                break;
            } case LOADED_BITMAP: {
                width = mBmpThumbnailTex.getScaledWidth();
                break;
            } case UNLOADED_BITMAP: {
                width = mCachedLayoutSize.x;
                break;
            } case OFFSCREEN: {
                width = mOffScreenTexture.getSize().x;
                break;
            } default: {
                width = 0;
                break;
            }
        }
        // The value is made absolute because a negative post scale, such as a mirror, would
        // otherwise give a negative width.
        return Math.abs(width * scale.x);
    }

    /**
     * Returns the pre-scaled image size of the texture. Most useful for debugging. Does not
     * take into account scaling from ortho-normalization to pixel size, only post scaling.
     *
     * @return the currently scaled image size of the the currently displayed thumbnail
     */
    @Override
    public synchronized float getScaledHeight() {
        float height;
        Vector3F scale = getPostScale();
        switch(mTextureState) {
            case RESOURCE: {
                height = mIconTex.getLayoutSize().y;
                break;
            } case LOADED_BITMAP: {
                height = mBmpThumbnailTex.getScaledHeight();
                break;
            } case UNLOADED_BITMAP: {
                height = mCachedLayoutSize.y;
                break;
            } case OFFSCREEN: {
                height = mOffScreenTexture.getSize().y;
                break;
            } default: {
                height = 0;
                break;
            }
        }
        return Math.abs(height * scale.y);
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public synchronized void loadTexture() {
        mBmpThumbnailTex.loadTexture();
        mPlayTex.loadTexture();
        mIconTex.loadTexture();
        mTextureLoaded = true;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public synchronized void unloadTexture() {
        mBmpThumbnailTex.unloadTexture();
        mOffScreenTexture.unloadTexture();
        mPlayTex.unloadTexture();
        mIconTex.unloadTexture();
        deleteTexture();
        setState(TextureState.UNKNOWN);

        // -1 marks that no VBO exists. It is reset after deletion so that copyTexture creates a
        // new one on next use.
        if (mVerticesVbo != -1) {
            GlToolBox.deleteVbo(mVerticesVbo);
            mVerticesVbo = -1;
        }

        mTextureLoaded = false;
        // A full unload also discards any loaded or loading thumbnail, so loadThumbnail will
        // request it again.
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }

    /**
     * Deletes the native resources of the bitmap, play and icon textures.
     */
    private synchronized void deleteTexture() {
        mBmpThumbnailTex.deleteTexture();
        mPlayTex.deleteTexture();
        mIconTex.deleteTexture();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void onDraw(float[] viewMatrix, float[] textureTransform) {
        // Textures are loaded lazily on the GL thread the first time a draw happens after an
        // unload.
        if (!mTextureLoaded) {
            loadTexture();
        }
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        mBmpThumbnailTex.draw(mMvpMatrix, textureTransform);
        mOffScreenTexture.draw(mMvpMatrix, textureTransform);
        mIconTex.draw(mMvpMatrix, textureTransform);
        mPlayTex.draw(mMvpMatrix, textureTransform);
    }

    @Override
    public synchronized boolean onPreDraw() {
        if (!mTextureLoaded) {
            loadTexture();
        }
        // The flags are cached here for onProgramSetup and onRender. Hidden sub-textures skip
        // their own predraw.
        mThumbnailPreDraw = mBmpThumbnailTex.mVisible && mBmpThumbnailTex.onPreDraw();
        mIconPreDraw = mIconTex.mVisible && mIconTex.onPreDraw();
        mPlayPreDraw = mPlayTex.mVisible && mPlayTex.onPreDraw();
        return mThumbnailPreDraw || mIconPreDraw || mPlayPreDraw;
    }

    @Override
    public synchronized Shader onProgramSetup() {
        // Only one shader is returned for the batch. The bitmap comes first, then the icon, then
        // the play icon.
        if (mThumbnailPreDraw) {
            return mBmpThumbnailTex.onProgramSetup();
        } else if (mIconPreDraw) {
            return mIconTex.onProgramSetup();
        }
        return mPlayTex.onProgramSetup();
    }

    @Override
    public synchronized void onRender(Shader program, float[] viewMatrix, float[] textureTransform) {
        Matrix.setIdentityM(mMvpMatrix, 0);
        Texture.multiplyMatrix(mMvpMatrix, mMMatrix, viewMatrix);
        if (mThumbnailPreDraw) {
            mBmpThumbnailTex.onRender(program, mMvpMatrix, textureTransform);
        }
        if (mIconPreDraw) {
            mIconTex.onRender(program, mMvpMatrix, textureTransform);
        }
        if (mPlayPreDraw) {
            mPlayTex.onRender(program, mMvpMatrix, textureTransform);
        }
    }

    @Override
    public synchronized void onPostDraw(Shader program) {
        // Only the icon gets a post-draw step.
        mIconTex.onPostDraw(program);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mBmpThumbnailTex.setAlpha(alpha);
        mOffScreenTexture.setAlpha(alpha);
        mIconTex.setAlpha(alpha);
        mPlayTex.setAlpha(alpha);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPostTranslation(float x, float y, float z) {
        setPostTranslation(new Vector3F(x, y, z));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPostTranslation(Vector3F postTranslation) {
        super.setPostTranslation(postTranslation);
        // The distance is cached on every translation change so getDistanceToOrigin needs no
        // computation.
        mDistanceToOrigin = ORIGIN.distance(postTranslation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreRotation(float theta, float x, float y, float z) {
        setPreRotation(new Rotation(theta, x, y, z));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPreRotation(Rotation preRotation) {
        super.setPreRotation(preRotation);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPostScale(float x, float y, float z) {
        setPostScale(new Vector3F(x, y, z));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setPostScale(Vector3F scale) {
        super.setPostScale(scale);
        // Reverse scale since we want to retain the icon aspect ratio.
        mPlayTex.setPostScale(1 / scale.x, 1 / scale.y, scale.z);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayOrientation(int degrees) {
        super.setDisplayOrientation(degrees);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CameraData getCameraData() {
        return mData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SequenceIdentifier getSeqId() {
        return mSeqId;
    }

    /**
     * Sets the new sequence identifier
     *
     * @param id the sequence id to use
     */
    public void setSeqId(SequenceIdentifier id) {
        mSeqId = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBestShot() {
        return mIsBestShot;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isPostView() {
        return TextureState.OFFSCREEN == mTextureState;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isSaveThumb() {
        return TextureState.LOADED_BITMAP == mTextureState
                || TextureState.UNLOADED_BITMAP == mTextureState;
    }

    /**
     * Sets the camera data and shows its embedded thumbnail, if any.
     */
    public void setCameraData(CameraData data) {
        mData = data;
        Bundle bundle = mData.getBundle();
        mIsBestShot = bundle.getBoolean("BEST_SHOT");
        byte[] thumbData = bundle.getByteArray("THUMB_DATA");
        // Embedded thumbnail data is ignored once a postview exists, matching the early return in
        // setBitmap.
        if (thumbData != null && TextureState.OFFSCREEN != mTextureState) {
            if (Util.DEBUG) {
                Log.d(TAG, "Found thumbnail data");
            }
            setBitmap(BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length),
                    mData == null
                            ? ThumbnailType.PHOTO
                            : mData.getDataType() == 0
                                    ? ThumbnailType.PHOTO
                                    : mData.getDataType() == 1
                                            ? ThumbnailType.VIDEO
                                            : ThumbnailType.EMPTY);
        }
    }

    public void copyTexture(int textureId, float[] textureTransform, PreviewSize size) {
        Matrix.setIdentityM(mMirrorMatrix, 0);
        int displayOrientation = mDisplayOrientation;
        // Rotation about -Z by the display orientation. It is multiplied with the identity mirror
        // matrix into mMvpMatrix for the copy pass.
        Matrix.setRotateM(mOrientationMatrix, 0, displayOrientation, 0f, 0f, -1f);
        Texture.multiplyMatrix(mMvpMatrix, mMirrorMatrix, mOrientationMatrix);

        // At 0 or 180 degrees width and height are swapped, and both are halved. For example, a
        // 1920x1080 preview gives a 540x960 offscreen texture.
        boolean rotationOdd = mDisplayOrientation == 0 || mDisplayOrientation == 180;
        mOffScreenTexture.setSize(rotationOdd ? size.height / 2 : size.width / 2,
                rotationOdd ? size.width / 2 : size.height / 2);
        mOffScreenTexture.setViewScale();
        mOffScreenTexture.resizeTexture();

        int[] viewport = new int[4];
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // Rendering goes into the offscreen framebuffer, which is cleared to transparent first.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOffScreenTexture.getFb());
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        mOffScreenTexture.setViewPort();

        // TEXTURE 1 is the preview texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
                textureId);

        Shader program = ShaderFactory.getShader(ShaderFactory.Shaders.CAMERA_PREVIEW);
        program.use();

        // The quad VBO is created once and reused until unloadTexture deletes it.
        if (mVerticesVbo == -1) {
            mVerticesVbo = GlToolBox.generateVbo();
            GlToolBox.setVboFloats(mVerticesVbo, VERTICES);
        }

        // Set our vertex data.
        program.getProgramAttribute(ProgramAttribute.AttributeKey.POSITION).set(POSITION_COMPONENTS,
                GLES20.GL_FLOAT, false, VERTICES_STRIDE, POSITION_OFFSET, mVerticesVbo);
        program.getProgramAttribute(ProgramAttribute.AttributeKey.TEXTURE_COORD).set(TEXTURE_COORD_COMPONENTS,
                GLES20.GL_FLOAT, false, VERTICES_STRIDE, TEXTURE_COORD_OFFSET, mVerticesVbo);

        // Set the Vertex program attributes.
        program.pushAttributes();

        // Set the Vertex shader uniforms.
        program.setUniformValue(ProgramUniform.UniformKey.MVP_MATRIX, mMvpMatrix);

        // Set the fragment program uniforms.
        program.setUniformValue(ProgramUniform.UniformKey.ST_MATRIX, textureTransform);
        program.setUniformValue(ProgramUniform.UniformKey.ALPHA, mAlpha);
        program.setUniformValue(ProgramUniform.UniformKey.TEXTURE, 1);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The array buffer is unbound so later draws do not read through this VBO. The offscreen
        // framebuffer is unbound and the previous viewport restored.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        // With no sequence id the type defaults to photo. Only video shots get the play icon.
        mType = mSeqId == null || mSeqId.mShotType != ShotType.VIDEO
                ? ThumbnailType.PHOTO
                : ThumbnailType.VIDEO;
        setState(TextureState.OFFSCREEN);
        setPhotoScale(true);
    }

    /*
     * Set the view size that this should ideally be scaled to
     */
    public void setViewSize(PreviewSize size) {
        mViewSize = size;
        // Make sure the icon is padded to fit the current screen density
        PointF iconSize = mIconTex.getScaledSize();
        float density = mRenderer.getSurfaceDensity();
        // The icon is padded so that its area reaches three quarters of the view. Half the
        // leftover space goes on each side, in dp. For example, a 1000 px wide view with a 200 px
        // icon at density 2 gives 137.5 dp of padding on each side.
        float verticalPadding = ((mViewSize.height * 0.75f) - iconSize.y)
                / (density * 2);
        float horizontalPadding = ((mViewSize.width * 0.75f) - iconSize.x)
                / (density * 2);
        Region padding = new Region(horizontalPadding, verticalPadding,
                horizontalPadding, verticalPadding);
        mIconTex.setPadding(padding);
    }

    public synchronized void loadThumbnail() {
        // There is nothing to load without camera data, and nothing to fetch when a bitmap or
        // postview is already showing.
        if (getCameraData() == null ||
                TextureState.LOADED_BITMAP == mTextureState ||
                TextureState.OFFSCREEN == mTextureState) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "loadThumbnail " + this);
        }
        mThumbLoadState = ThumbnailLoadState.LOADING;
        ThumbnailManager.getInstance().loadThumbnail(this);
    }

    private void cancelThumbnail() {
        ThumbnailManager.getInstance().cancelThumbnail(this);
    }

    public synchronized void unloadThumbnail() {
        // A postview is never unloaded here, since it cannot be reloaded from the thumbnail
        // manager.
        if (ThumbnailLoadState.UNLOADED == mThumbLoadState ||
                TextureState.OFFSCREEN == mTextureState) {
            return;
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "unloadThumbnail " + this);
        }
        // A pending request is cancelled so that a late result does not bring the bitmap back
        // after the unload.
        if (ThumbnailLoadState.LOADING == mThumbLoadState) {
            cancelThumbnail();
        }
        // Only a loaded bitmap is freed. Its cached size stays for layout.
        if (TextureState.LOADED_BITMAP == mTextureState) {
            mBmpThumbnailTex.unloadTexture();
            setState(TextureState.UNLOADED_BITMAP);
        }
        mThumbLoadState = ThumbnailLoadState.UNLOADED;
    }

    /**
     * Sets the post scale of this texture so the image fits the view size.
     *
     * @param doLayout if a relayout should be requested based on this change
     */
    public void setPhotoScale(boolean doLayout) {
        Vector3F previousTextureScale = getPostScale();
        int displayOrientation = getDisplayOrientation();
        PointF imageSize = getImageSize();
        // Find the ratio between the screen and the texture size that requires
        // the most scaling
        float heightRatio =
                (displayOrientation == 0 || displayOrientation == 180
                        ? mViewSize.width
                        : mViewSize.height) / imageSize.x;
        float widthRatio =
                (displayOrientation == 0 || displayOrientation == 180
                        ? mViewSize.height
                        : mViewSize.width) / imageSize.y;
        float scale = Math.min(heightRatio, widthRatio);
        Vector3F newTextureScale = new Vector3F(scale, scale, 0);
        setPostScale(scale, scale, 0);
        PhotoRollInterface pri = mPhotoRollInterface.get();
        // A relayout is requested only when the scale actually changed, the caller asked for it,
        // and the photo roll is still referenced.
        if (!previousTextureScale.equals(newTextureScale)
                && pri != null && doLayout) {
            pri.requestRelayout();
        }
        if (Util.VERBOSE) {
            Log.v(TAG, "setPhotoScale - bitmap:" + imageSize
                    + ", scale:" + getPostScale()
                    + ", final scaled size:" + getScaledWidth()
                    + "x" + getScaledHeight());
        }
    }

    public float getDistanceToOrigin() {
        return mDistanceToOrigin;
    }

    public ThumbnailLoadState getThumbnailLoadState() {
        synchronized(this) {
            return mThumbLoadState;
        }
    }

    public ThumbnailType getThumbnailType() {
        return mType;
    }

    @Override
    public String toString() {
        return String.format("%s( %s, seqId:%s, Type:%s, ViewSize:%s, State:%s, LoadState:%s)", TAG,
                mData != null ? mData.getUri() : "", mSeqId, mType, mViewSize, mTextureState,
                mThumbLoadState);
    }

    protected synchronized void setState(TextureState state) {
        mTextureState = state;
        if (Util.VERBOSE) {
            Log.v(TAG, "setState: " + ThumbnailTexture.this + " to " + state);
        }

        switch(mTextureState) {
            case RESOURCE: {
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(true);
                break;
            } case LOADED_BITMAP: {
                mBmpThumbnailTex.setVisibility(true);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            } case UNLOADED_BITMAP: {
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            } case OFFSCREEN: {
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(true);
                mIconTex.setVisibility(false);
                break;
            } default: {
                mBmpThumbnailTex.setVisibility(false);
                mOffScreenTexture.setVisibility(false);
                mIconTex.setVisibility(false);
                break;
            }
        }
        // The play icon is shown for any video type in every state, so it depends only on mType.
        mPlayTex.setVisibility(mType == ThumbnailType.VIDEO ? true : false);
    }
}
