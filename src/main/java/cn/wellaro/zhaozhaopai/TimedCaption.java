/*
 * Immutable caption text with a time span. The constructor clamps start to at least 0 and end to
 * at least start, so (-1, -5) becomes 0 to 0.
 */
package cn.wellaro.zhaozhaopai;

public final class TimedCaption {

   public final String text;
   public final double startSec;
   public final double endSec;


   public TimedCaption(String text, double start, double end) {
      this.text = text;
      this.startSec = Math.max(0.0D, start);
      this.endSec = Math.max(this.startSec, end);
   }
}
