package com.motorola.camera.settings;

/**
 * Basic persist behavior. This instance represents a void behavior, which does not persist
 * the value anywhere, useful to disable persist for a particular {@link Setting} instance.
 *
 * @param <T> the class of value to be persisted
 */
public class PersistBehavior<T> {

    /**
     * Shared instance for settings that are never stored; its read and write do nothing and its
     * persisted value stays null.
     */
    static final PersistBehavior VOID_PERSIST_BEHAVIOR = new PersistBehavior();

    protected T mPersistedValue;

    /**
     * When true, the stored key gets a ".<cameraId>" suffix, so each camera keeps its own value.
     */
    private final boolean mPersistePerCamera;

    PersistBehavior() {
        this(false);
    }

    PersistBehavior(Boolean persistPerCamera) {
        mPersistePerCamera = persistPerCamera;
    }

    public String getKey(Setting<T> setting) {
        // The suffix uses the camera current at call time, so a read and a write made after a
        // camera switch address different keys.
        return mPersistePerCamera ? setting.getKey() + getCameraSuffix() : setting.getKey();
    }

    public void performRead(Setting<T> setting) {
    }

    public void performWrite(Setting<T> setting, T value) {
    }

    public T getPersistedValue() {
        return mPersistedValue;
    }

    private String getCameraSuffix() {
        return "." + SettingsManager.getCurrentCameraId();
    }
}
