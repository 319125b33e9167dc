/*
 * Drags the teleprompter overlay window with a finger. ACTION_DOWN records the raw pointer position
 * and the layout's current x and y. Each ACTION_MOVE adds the pointer's travel since then to the
 * saved x and y, clamps the result to the screen and passes the updated layout to the window
 * manager.
 */
package cn.wellaro.zhaozhaopai;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

final class DragTouchListener implements View.OnTouchListener {

   private int downX;
   private int downY;
   private float downRawX;
   private float downRawY;
   final TeleprompterService service;


   DragTouchListener(TeleprompterService service) {
      this.service = service;
   }

   public final boolean onTouch(View view, MotionEvent event) {
      int action = event.getActionMasked();
      TeleprompterService svc = this.service;
      switch(action) {
      // Returning true claims the gesture, so the later move events of the same gesture reach this
      // listener.
      case MotionEvent.ACTION_DOWN:
         this.downRawX = event.getRawX();
         this.downRawY = event.getRawY();
         this.downX = svc.lp.x;
         this.downY = svc.lp.y;
         return true;
      case MotionEvent.ACTION_UP:
      // Every other action, including ACTION_UP, returns false and leaves the window where the last move
      // put it.
      default:
         return false;
      case MotionEvent.ACTION_MOVE:
         if(svc.overlay == null) {
            return false;
         }

         DisplayMetrics metrics = svc.getResources().getDisplayMetrics();
         int newX = this.downX + Math.round(event.getRawX() - this.downRawX);
         int newY = this.downY + Math.round(event.getRawY() - this.downRawY);
         // Keep the overlay within the screen bounds
         int clampedX = Math.max(0, Math.min(Math.max(0, metrics.widthPixels - svc.lp.width), newX));
         int clampedY = Math.max(0, Math.min(metrics.heightPixels - svc.dp(80), newY));
         svc.lp.x = clampedX;
         svc.lp.y = clampedY;

         try {
            // Any failure to update the layout is ignored, but lp still keeps the clamped values.
            svc.wm.updateViewLayout(svc.overlay, svc.lp);
         } catch (Throwable ignored) {
            ;
         }

         return true;
      }
   }
}
