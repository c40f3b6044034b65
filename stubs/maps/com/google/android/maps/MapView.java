/*
 * Stand-in for the maps add-on's MapView, which no registry serves; no map is rendered. It keeps the
 * state ShowMap2 sets (satellite or map mode, zoom controls; centre and zoom in its MapController) and
 * shows a plain fill: light green in map mode, dark green in satellite mode.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends View {

    private final MapController controller = new MapController();
    private boolean satellite;
    boolean zoomControls;

    public MapView(Context context, String apiKey) {
        super(context);
    }

    public void displayZoomControls(boolean takeFocus) {
        zoomControls = true;
    }

    public void setBuiltInZoomControls(boolean on) {
        zoomControls = on;
    }

    public void setSatellite(boolean on) {
        satellite = on;
    }

    public boolean isSatellite() {
        return satellite;
    }

    public MapController getController() {
        return controller;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? 0xFF2E4A2E : 0xFFCDE8C0);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {

        GeoPoint point;
        int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
