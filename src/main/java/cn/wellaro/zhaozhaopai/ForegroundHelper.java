package cn.wellaro.zhaozhaopai;

import android.app.Service;

/**
 * Static helper that removes the given TeleprompterService's foreground notification.
 */
public abstract class ForegroundHelper {

   public static void stopForegroundService(TeleprompterService service) {
      service.stopForeground(Service.STOP_FOREGROUND_REMOVE);
   }
}
