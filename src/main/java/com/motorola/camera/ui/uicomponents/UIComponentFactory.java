/*
 * Turns an array of component types into live UI components, each bound to a view found under the
 * given root view and to the shared event callback. getComponents walks the types in order and
 * calls createComponent for each one. The returned list keeps that order and holds a new instance
 * per entry, so a repeated type yields two separate components.
 */
package com.motorola.camera.ui.uicomponents;

import android.view.View;

import com.motorola.camera.EventListener;
import com.motorola.camera.R;
import com.motorola.camera.ui.InactivityComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The UIComponentFactory creates UIComponent objects that are required by a controller.
 *
 */
public class UIComponentFactory {

    public static Collection<UIComponent> getComponents(AbstractComponent.Type[] types,
            View view, EventListener callback) {
        List<UIComponent> list = new ArrayList<UIComponent>();
        for (AbstractComponent.Type type : types) {
            UIComponent component = createComponent(type, view, callback);
            // createComponent returns null for any type its switch does not handle, and such
            // entries are dropped rather than stored.
            if (component != null) {
                list.add(component);
            }
        }
        return list;
    }

    private static UIComponent createComponent(AbstractComponent.Type type,
            View view, EventListener callback) {
        UIComponent result = null;

        switch (type) {
            case CAMERA_SWITCH:
                result = new CameraSwitch(
                        view.findViewById(R.id.btn_ff_switch), callback);
                break;
            case SHUTTER_BUTTON:
                result = new ShutterButton2D(
                        view.findViewById(R.id.shutter_view), callback);
                break;
            case CAMERA_VIEW:
                result = new GlCameraPreviewComponent(
                        view.findViewById(R.id.preview_surface), callback);
                break;
            case DIALOG_POPUP:
                result = new DialogPopup(
                        view.findViewById(R.id.main), callback);
                break;
            case INACTIVITY:
                // This component is given null instead of a view found under the root view.
                result = new InactivityComponent(null, callback);
                break;
            case TOAST:
                result = new ToastUIComponent(
                        view.findViewById(R.id.toast), callback);
                break;
        }

        return result;
    }
}
