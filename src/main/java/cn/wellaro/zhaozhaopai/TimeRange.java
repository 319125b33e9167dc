package cn.wellaro.zhaozhaopai;

import java.util.ArrayList;

/**
 * Mutable span with start, end, an enabled flag that starts false, and a segment list created
 * empty.
 */
final class TimeRange {

   double startSec = 0.0D;
   double endSec = 0.0D;
   boolean enabled = false;
   final ArrayList segments;


   TimeRange() {
      this.segments = new ArrayList();
   }
}
