/*
 * Supplies a platform drag shadow that is drawn through Compose. onProvideShadowMetrics reports a
 * whole-pixel size and a centred touch point. onDrawShadow wraps the platform canvas and hands a
 * Compose draw scope to the callback. Both overrides read the same density and packed size given
 * at construction.
 */
package app.drag;

import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import androidx.compose.ui.graphics.AndroidCanvas_androidKt;
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope;
import androidx.compose.ui.graphics.drawscope.DrawContext;
import androidx.compose.ui.unit.Density;
import androidx.compose.ui.unit.LayoutDirection;

import kotlin.jvm.functions.Function1;

/** Drag shadow whose content is drawn by the given callback at the given size. */
public final class DragShadowBuilderImpl extends View.DragShadowBuilder {
    public final Density density;
    /**
     * Width and height are packed into one long; both overrides read them out through
     * ComposeUnits.
     */
    public final long size;
    public final Function1 drawDragDecoration;

    public DragShadowBuilderImpl(Density density, long size, Function1 drawDragDecoration) {
        this.density = density;
        this.size = size;
        this.drawDragDecoration = drawDragDecoration;
    }

    @Override
    public final void onDrawShadow(Canvas canvas) {
        // Point the draw scope at the shadow canvas, draw, then restore its previous state.
        CanvasDrawScope scope = new CanvasDrawScope();
        // The shadow is always drawn left-to-right, since the layout direction is not a
        // constructor argument.
        LayoutDirection layoutDirection = LayoutDirection.Ltr;

        androidx.compose.ui.graphics.Canvas newCanvas = AndroidCanvas_androidKt.Canvas(canvas);

        DrawContext drawContext = scope.getDrawContext();
        Density prevDensity = drawContext.getDensity();
        LayoutDirection prevLayoutDirection = drawContext.getLayoutDirection();
        androidx.compose.ui.graphics.Canvas prevCanvas = drawContext.getCanvas();
        long prevSize = ComposeUnits.getSize(drawContext);

        drawContext.setDensity(density);
        drawContext.setLayoutDirection(layoutDirection);
        drawContext.setCanvas(newCanvas);
        ComposeUnits.setSize(drawContext, size);

        // Saving before the callback and restoring after it keep any transform or clip the
        // callback sets from outlasting the call.
        newCanvas.save();
        drawDragDecoration.invoke(scope);
        newCanvas.restore();

        drawContext.setDensity(prevDensity);
        drawContext.setLayoutDirection(prevLayoutDirection);
        drawContext.setCanvas(prevCanvas);
        ComposeUnits.setSize(drawContext, prevSize);
    }

    @Override
    public final void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        // Each side goes from pixels to dp and back through roundToPx, so the reported size is a
        // whole number of pixels.
        float wPx = ComposeUnits.width(size);
        float wDp = ComposeUnits.toDp(density, wPx);
        int width = ComposeUnits.roundToPx(density, wDp);
        float hPx = ComposeUnits.height(size);
        float hDp = ComposeUnits.toDp(density, hPx);
        int height = ComposeUnits.roundToPx(density, hDp);
        outShadowSize.set(width, height);
        // Integer halving puts the touch point at the centre; for example, a 101 by 50 shadow
        // gives 50, 25.
        outShadowTouchPoint.set(width / 2, height / 2);
    }
}
