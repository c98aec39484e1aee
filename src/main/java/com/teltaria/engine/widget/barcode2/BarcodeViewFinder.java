package com.teltaria.engine.widget.barcode2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.res.ColorIds;

/**
* This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial transparency above, below, left, and right of the rectangle.
**/

public class BarcodeViewFinder extends View {

   // refers to pulse alphas
   private static final int[] pulseAlphas = new int[]{0, 64, 128, 192, 255, 192, 128, 64};
   /**
    * Last rect returned by getFrameRect. It is handed back unchanged when its own width and height
    * equal the requested ones.
    */
   private Rect cachedFrame = null;
   // full rect describes the full screen area
   private Rect fullRect;
   // finder rect describes where the finder should be placed
   private Rect finderRect;
   private Paint maskPaint;
   private Paint cornerPaint;
   private Paint laserPaint;
   private int maskColor;
   private int cornerColor;
   private int laserColor;
   private int pulseIndex;
   private int frameCounter;
   // viewfinder style => portrait is by default given
   private boolean landscape = false;
   private boolean animating = false;
   private Paint defaultPaint = new Paint( Paint.ANTI_ALIAS_FLAG );

   public BarcodeViewFinder( Context context ) {
      this(context, null);
   }

   @Override
   protected void onSizeChanged( int w, int h, int oldW, int oldH ) {
      super.onSizeChanged(w, h, oldW, oldH);
      updateFrameSize(w, h);
   }

   /**
    * fullRect always follows the size, but finderRect is recomputed only when both sides are
    * nonzero. The constructor call runs before layout with a 0 size, so it leaves finderRect empty
    * until onSizeChanged.
    */
   private void updateFrameSize( int i, int j ) {
      fullRect.set(0, 0, i, j);
      if ( i != 0 && j != 0 )
         finderRect = computeFrame(i, j);
   }

   public BarcodeViewFinder( Context context, AttributeSet attrs ) {
      this(context, attrs, 0);
   }

   public BarcodeViewFinder( Context context, AttributeSet attrs, int defStyle ) {
      super(context, attrs, defStyle);
      maskColor = getResources().getColor(ColorIds.maskColor);
      cornerColor = getResources().getColor(ColorIds.cornerColor);
      laserColor = getResources().getColor(ColorIds.laserColor);
      pulseIndex = 0;
      frameCounter = 0;
      fullRect = new Rect();
      finderRect = new Rect();
      // setup paints
      maskPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
      maskPaint.setColor(getResources().getColor(ColorIds.maskColor));
      cornerPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
      cornerPaint
      .setColor(getResources().getColor(ColorIds.cornerColor));
      laserPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
      laserPaint.setColor(getResources().getColor(ColorIds.laserColor));
      refreshFrame();
   }

   private void refreshFrame() {
      updateFrameSize(getWidth(), getHeight());
   }

   /**
    * Example: 1080 x 1920 gives w = 810 and h = 1440, clamped to 675, so l = 135, u = 622 and the
    * frame is (135, 622, 945, 1297). A side under 240 px still gets 240, so l or u goes negative
    * and the frame spills past the view.
    */
   private Rect computeFrame( int width, int height ) {
      // computes the rect to be drawn on full screen
      // 3/4 of the width clamped to 240..1200 px, 3/4 of the height clamped to 240..675 px

      int w = 3 * width / 4;
      if ( w < 240 )
         w = 240;
      else if ( w > 1200 )
         w = 1200;
      int h = 3 * height / 4;
      if ( h < 240 )
         h = 240;
      else if ( h > 675 )
         h = 675;
      int l = ( width - w ) / 2;
      int u = ( height - h ) / 2;
      Rect frame = new Rect( l, u, l + w, u + h);
      return frame;
   }

   public boolean isPortrait() {
      return !landscape;
   }

   public void setLandscape( boolean flag ) {
      // toggles from portrait to landscape view
      this.landscape = flag;
   }

   /**
    * Width and height are in the caller's data coordinates. Height is capped at the view's height
    * before the frame is computed; width is not capped.
    */
   public Rect getFrameRect( int width, int height ) {

      if ( cachedFrame != null && cachedFrame.width() == width && cachedFrame.height() == height )
         return cachedFrame;
      if ( height > fullRect.height() ) {
         cachedFrame = computeFrame(width, fullRect.height());
      } else {
         cachedFrame = computeFrame(width, height);
      }
      return cachedFrame;
   }

   /**
    * Only the first redraw is scheduled here. onDraw keeps posting the next one while animating
    * stays true.
    */
   public void startAnimation() {
      if ( !animating ) {
         animating = true;
         postInvalidateDelayed(80L);
      }
   }

   /**
    * The last redraw sees animating false and paints the plain full-screen mask.
    */
   public void stopAnimation() {
      if ( animating ) {
         animating = false;
         // schedule one more redraw
         postInvalidateDelayed(80L);
      }
   }

   @Override
   protected void onDraw( Canvas canvas ) {

      // The right and bottom edges are drawn one pixel past finderRect so the mask and the border
      // meet without a gap.
      if ( animating ) {
         // Animating-Frame
         // draw the screen, in four rects : that is, around the finder position, leaving a rect.
         canvas.drawRect(0, 0, fullRect.width(), finderRect.top, maskPaint);
         canvas.drawRect( 0, finderRect.top, finderRect.left, finderRect.bottom + 1,
         maskPaint );
         canvas.drawRect( finderRect.right + 1, finderRect.top, fullRect.width( ),
         finderRect.bottom + 1, maskPaint );
         canvas.drawRect( 0, finderRect.bottom + 1, fullRect.width( ), fullRect
         .height( ), maskPaint );
         // draw the corners
         canvas.drawRect( finderRect.left, finderRect.top, finderRect.right + 1,
         finderRect.top + 2, cornerPaint );
         canvas.drawRect( finderRect.left, finderRect.top + 2, finderRect.left + 2,
         finderRect.bottom - 1, cornerPaint );
         canvas.drawRect( finderRect.right - 1, finderRect.top, finderRect.right + 1,
         finderRect.bottom - 1, cornerPaint );
         canvas.drawRect( finderRect.left, finderRect.bottom - 1, finderRect.right + 1,
         finderRect.bottom + 1, cornerPaint );
         // draw pulse
         laserPaint.setAlpha( pulseAlphas[ pulseIndex ] );
         // Eight steps at 80 ms each give one full pulse every 640 ms.
         pulseIndex = ( pulseIndex + 1 ) % pulseAlphas.length;
         // The laser bar is 3 px tall (push - 1 to push + 2), centred vertically and inset by the
         // 2 px border.
         int push = finderRect.height( ) / 2 + finderRect.top;
         canvas.drawRect( finderRect.left + 2, push - 1, finderRect.right - 1,
         push + 2, laserPaint );
         // Only the finder area plus a 6 px margin is invalidated, so the mask outside it is not
         // repainted every frame.
         postInvalidateDelayed( 80, finderRect.left - 6, finderRect.top - 6, finderRect
         .right + 6, finderRect.bottom + 6 );

      } else {

         // Non-Animation :-
         canvas.drawRect( fullRect, maskPaint );

      }

   }
}
