package app.drag;

import T0.k_2;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import h0.q_2;

/** Drag shadow whose content is drawn by the given callback at the given size. */
public final class DragShadowBuilderImpl extends View.DragShadowBuilder {
    public final T0.b_2 density;
    public final long size;
    public final j3.c_2 drawScope;

    /**
     * The single long size gives both dimensions in onProvideShadowMetrics.
     */
    public DragShadowBuilderImpl(T0.c_2 density, long size, j3.c_2 drawScope) {
        this.density = density;
        this.size = size;
        this.drawScope = drawScope;
    }

    @Override
    public final void onDrawShadow(Canvas canvas) {
        // Point the draw scope at the shadow canvas, draw, then restore its previous state.
        j0.b_2 scope = new j0.b_2();
        k_2 layoutDirection = k_2.Ltr;

        Canvas canvasToUse = h0.c_2.a;
        h0.b_2 newCanvas = new h0.b_2();
        newCanvas.a = canvas;

        j0.a_2 drawContext = scope.M;
        T0.b_2 prevDensity = drawContext.a;
        k_2 prevLayoutDirection = drawContext.b;
        q_2 prevCanvas = drawContext.c;
        // Saved so the scope's context can be handed back as it was found.
        long prevSize = drawContext.d;

        drawContext.a = density;
        drawContext.b = layoutDirection;
        drawContext.c = newCanvas;
        drawContext.d = size;

        newCanvas.e();
        drawScope.invoke(scope);
        newCanvas.a();

        drawContext.a = prevDensity;
        drawContext.b = prevLayoutDirection;
        drawContext.c = prevCanvas;
        drawContext.d = prevSize;
    }

    @Override
    public final void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        T0.b_2 d = density;
        float wDp = g0.f_2.d(size);
        float wPx = d.w0(wDp);
        int width = d.m(wPx);
        float hDp = g0.f_2.b(size);
        float hPx = d.w0(hDp);
        int height = d.m(hPx);
        outShadowSize.set(width, height);
        // The touch point uses integer division, so a 101 by 51 shadow is touched at (50, 25).
        outShadowTouchPoint.set(width / 2, height / 2);
    }
}
