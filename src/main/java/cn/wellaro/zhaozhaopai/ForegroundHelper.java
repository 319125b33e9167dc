package cn.wellaro.zhaozhaopai;

/**
 * Static helper that calls stopForeground on the given TeleprompterService with the argument 1.
 */
public abstract class ForegroundHelper {

   public static void stopForegroundService(TeleprompterService service) {
      service.stopForeground(1);
   }
}
