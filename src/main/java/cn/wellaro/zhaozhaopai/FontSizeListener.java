/*
 * Click handler for the teleprompter font controls, bound to one action code when it is
 * constructed.
 */
package cn.wellaro.zhaozhaopai;

import android.view.View;

final class FontSizeListener implements View.OnClickListener {

   public final int action;
   final TeleprompterService service;


   public FontSizeListener(TeleprompterService service, int action) {
      // 0 = smaller, 1 = larger, others = close
      this.action = action;
      this.service = service;
   }

   public final void onClick(View view) {
      switch(this.action) {
      case 0:
         // Each step changes fontSp by 2, clamped to the range 16 to 44. For example, 17 becomes
         // 16, not 15, and 43 becomes 44. saveFont always runs before applyFont.
         service.fontSp = Math.max(TeleprompterService.FONT_MIN, service.fontSp - 2);
         service.saveFont();
         service.applyFont();
         break;
      case 1:
         service.fontSp = Math.min(TeleprompterService.FONT_MAX, service.fontSp + 2);
         service.saveFont();
         service.applyFont();
         break;
      default:
         TeleprompterService.hide(service);
      }

   }
}
