/*
 * Click handler that shows or hides the service's lineWrap view and flips the arrow text to match.
 * It does nothing while lineWrap is null.
 */
package cn.wellaro.zhaozhaopai;

import android.view.View;
import android.widget.TextView;

final class WrapToggleListener implements View.OnClickListener {

   final TeleprompterService service;
   final TextView arrowView;


   WrapToggleListener(TeleprompterService service, TextView arrowView) {
      this.service = service;
      this.arrowView = arrowView;
   }

   public final void onClick(View view) {
      TeleprompterService svc = this.service;
      if(svc.lineWrap == null) {
         return;
      }

      // Only visibility 0 counts as shown. Any other value counts as hidden, so the next click
      // sets the view back to 0.
      boolean visible = svc.lineWrap.getVisibility() == 0;
      int visibility;
      if(visible) {
         visibility = 8;
      } else {
         visibility = 0;
      }

      svc.lineWrap.setVisibility(visibility);
      TextView arrow = this.arrowView;
      String arrowText;
      // The arrow text depends on the state before the toggle. A view that was showing is now
      // hidden and gets the first glyph; otherwise it gets the second.
      if(visible) {
         arrowText = "\u25b8";
      } else {
         arrowText = "\u25be";
      }

      arrow.setText(arrowText);
   }
}
