package cn.wellaro.zhaozhaopai;

/**
 * Mutable overlay settings. Defaults: x and y 0.5, size 0.15, no delay, a duration of 1e9 seconds,
 * and the pop animation.
 */
public final class OverlayStyle {

   public String name = "";
   public float x = 0.5F;
   public float y = 0.5F;
   public float size = 0.15F;
   public double delaySec = 0.0D;
   public double durationSec = 1.0E9D;
   public String animation = "pop";
}
