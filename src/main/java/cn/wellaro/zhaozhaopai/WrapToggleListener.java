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

      // Only VISIBLE counts as shown. Any other value counts as hidden, so the next click sets the
      // view back to VISIBLE.
      boolean visible = svc.lineWrap.getVisibility() == View.VISIBLE;
      svc.lineWrap.setVisibility(visible ? View.GONE : View.VISIBLE);
      // The arrow text depends on the state before the toggle. A view that was showing is now
      // hidden and gets the first glyph; otherwise it gets the second.
      this.arrowView.setText(visible ? "\u25b8" : "\u25be");
   }
}
