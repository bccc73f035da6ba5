/*
 * A custom view that paints a vehicle picture, or a circled check mark for the paid stage, on a
 * fixed 360 by 240 design box scaled to fit. Callers go through frame, which turns a free-text
 * vehicle description into a category with kind. Car and bike use decoded bitmaps when those
 * loaded; other cases fall back to stroked outlines in the tone colour. During waiting stages the
 * view overlays a moving scan line and redraws itself about every 32 ms until the stage changes.
 */
package com.prirerel.tv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.util.Locale;

final class VehicleArt extends View
{
   String type = "car";
   String stage = "welcome";
   int tone = 0xFF2469E8;

   private final Paint paint = new Paint ( Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG );
   private final Bitmap car;
   private final Bitmap bike;

   VehicleArt ( Context context )
   {
      super ( context );
      setImportantForAccessibility ( IMPORTANT_FOR_ACCESSIBILITY_NO );
      BitmapFactory.Options options = new BitmapFactory.Options ();
      // Decodes at half width and height, a quarter of the pixels; onDraw stretches the result to
      // the 360x240 box anyway.
      options.inSampleSize = 2;
      car = BitmapFactory.decodeResource ( getResources (), R.drawable.vehicle_car_3d, options );
      bike = BitmapFactory.decodeResource ( getResources (), R.drawable.vehicle_bike_3d, options );
   }

   static String kind ( String source )
   {
      // Lowercases and strips spaces, then tests substrings in a fixed order so the first match
      // wins; e.g. "Motor Car" becomes "motorcar", hits motor and returns bike, while null or
      // empty input returns vehicle.
      String value = ( source == null ? "" : source ).toLowerCase ( Locale.ROOT ).replace ( " ", "" );
      if ( value.contains ( "2w" ) || value.contains ( "bike" ) || value.contains ( "motor" ) || value.contains ( "scoot" ) ) return "bike";
      if ( value.contains ( "bus" ) ) return "bus";
      if ( value.contains ( "truck" ) || value.contains ( "6w" ) || value.contains ( "heavy" ) ) return "truck";
      if ( value.contains ( "4w" ) || value.contains ( "car" ) || value.contains ( "suv" ) ) return "car";
      return "vehicle";
   }

   void frame ( String vehicle, String stage, int color )
   {
      // The welcome stage always shows the car, whatever vehicle is passed.
      type = "welcome".equals ( stage ) ? "car" : kind ( vehicle );
      this.stage = stage;
      tone = color;
      invalidate ();
   }

   /**
    * Draws a polyline through x,y pairs with the current paint; it needs at least one pair and an
    * even count.
    */
   private void line ( Canvas canvas, float ... values )
   {
      Path path = new Path ();
      path.moveTo ( values [ 0 ], values [ 1 ] );
      for ( int i = 2; i < values.length; i += 2 ) path.lineTo ( values [ i ], values [ i + 1 ] );
      canvas.drawPath ( path, paint );
   }

   @Override protected void onDraw ( Canvas canvas )
   {
      super.onDraw ( canvas );
      canvas.save ();
      // E.g. a 1080x540 view gives min(3, 2.25) = 2.25, so the art is 810x540 pixels, offset 135
      // pixels from the left.
      float scale = Math.min ( getWidth () / 360f, getHeight () / 240f );
      canvas.translate ( ( getWidth () - 360f * scale ) / 2f, ( getHeight () - 240f * scale ) / 2f );
      canvas.scale ( scale, scale );

      paint.setStyle ( Paint.Style.FILL );
      paint.setColor ( 0xFFEAF1FF );
      canvas.drawOval ( 35, 10, 325, 233, paint );
      paint.setColor ( 0xFFDBE8FF );
      canvas.drawOval ( 44, 207, 316, 226, paint );

      paint.setColor ( tone );
      paint.setStrokeWidth ( 7 );
      paint.setStrokeCap ( Paint.Cap.ROUND );
      paint.setStrokeJoin ( Paint.Join.ROUND );
      paint.setStyle ( Paint.Style.STROKE );

      // The paid stage takes precedence over the vehicle type.
      if ( "paid".equals ( stage ) )
      {
         canvas.drawCircle ( 180, 120, 81, paint );
         line ( canvas, 132, 119, 166, 154, 232, 86 );
      }
      else if ( ( "car".equals ( type ) && car != null ) || ( "bike".equals ( type ) && bike != null ) )
      {
         paint.setStyle ( Paint.Style.FILL );
         // Opaque white keeps drawBitmap at full alpha whatever alpha tone carries.
         paint.setColor ( 0xFFFFFFFF );
         Bitmap art = "bike".equals ( type ) ? bike : car;
         canvas.drawBitmap ( art, null, new RectF ( 0, 0, 360, 240 ), paint );
      }
      else if ( "bike".equals ( type ) )
      {
         canvas.drawCircle ( 84, 166, 38, paint );
         canvas.drawCircle ( 275, 166, 38, paint );
         line ( canvas, 84, 166, 127, 112, 162, 166, 224, 166, 250, 101, 275, 166 );
         line ( canvas, 250, 101, 240, 67, 265, 67 );
         line ( canvas, 112, 94, 164, 94, 181, 111 );
         line ( canvas, 164, 94, 193, 81, 225, 94, 232, 116, 151, 116 );
         canvas.drawRoundRect ( 157, 128, 205, 157, 7, 7, paint );
      }
      else if ( "bus".equals ( type ) || "truck".equals ( type ) )
      {
         canvas.drawRoundRect ( 55, 65, 305, 184, 18, 18, paint );
         canvas.drawRect ( 75, 85, 126, 126, paint );
         canvas.drawRect ( 148, 85, 199, 126, paint );
         line ( canvas, 231, 66, 231, 183 );
         canvas.drawCircle ( 106, 190, 18, paint );
         canvas.drawCircle ( 260, 190, 18, paint );
      }
      else if ( "vehicle".equals ( type ) )
      {
         canvas.drawRoundRect ( 70, 65, 290, 177, 20, 20, paint );
         paint.setStyle ( Paint.Style.FILL );
         paint.setTextSize ( 43 );
         paint.setTypeface ( Typeface.create ( "sans-serif", Typeface.BOLD ) );
         paint.setTextAlign ( Paint.Align.CENTER );
         canvas.drawText ( "SCAN", 180, 137, paint );
      }
      else
      {
         line ( canvas, 76, 128, 110, 65, 248, 65, 283, 128 );
         paint.setStyle ( Paint.Style.FILL );
         // The white fill hides the roof lines behind the body before its outline is stroked in
         // tone.
         paint.setColor ( 0xFFFFFFFF );
         canvas.drawRoundRect ( 64, 125, 295, 194, 21, 21, paint );
         paint.setColor ( tone );
         paint.setStyle ( Paint.Style.STROKE );
         canvas.drawRoundRect ( 64, 125, 295, 194, 21, 21, paint );
         line ( canvas, 87, 152, 111, 152 );
         line ( canvas, 247, 152, 271, 152 );
         line ( canvas, 92, 195, 92, 211 );
         line ( canvas, 268, 195, 268, 211 );
         line ( canvas, 137, 82, 219, 82 );
      }

      if ( "scanning".equals ( stage ) || "verifying".equals ( stage ) || "request".equals ( stage ) || "pending".equals ( stage ) || "saving".equals ( stage ) )
      {
         // y runs from 47 to just under 197 every 1.8 s, then jumps back; e.g. 900 ms into a cycle
         // gives 47 + 75 = 122.
         float sweep = ( SystemClock.uptimeMillis () % 1800 ) / 1800f * 150f + 47f;
         paint.setColor ( 0xFF14B8A6 );
         paint.setStrokeWidth ( 3 );
         paint.setStyle ( Paint.Style.STROKE );
         line ( canvas, 35, sweep, 325, sweep );
         paint.setColor ( 0xFFA6EDE3 );
         line ( canvas, 35, 45, 35, 27, 56, 27 );
         line ( canvas, 304, 27, 325, 27, 325, 45 );
         // Keeps the animation going; it stops once a redraw happens with a stage outside this
         // list.
         postInvalidateDelayed ( 32 );
      }
      // Undoes the translate and scale saved at the start.
      canvas.restore ();
   }
}
