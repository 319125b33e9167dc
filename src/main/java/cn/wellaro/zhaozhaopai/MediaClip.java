/*
 * Immutable description of one source file placed on a timeline. The constructor clamps startSec
 * and both fade lengths to at least 0 and leaves endSec as given. A null label becomes "" and a
 * null subtitle list becomes a new empty list; otherwise the caller's list is kept as is.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class MediaClip {

   public final File file;
   public final double startSec;
   public final double endSec;
   public final double fadeInSec;
   public final double fadeOutSec;
   public final String label;
   public final List subtitles;


   public MediaClip(File file, double startSec, double endSec, double fadeInSec, double fadeOutSec, String label, ArrayList subtitles) {
      this.file = file;
      this.startSec = Math.max(0.0D, startSec);
      this.endSec = endSec;
      this.fadeInSec = Math.max(0.0D, fadeInSec);
      this.fadeOutSec = Math.max(0.0D, fadeOutSec);
      this.label = label == null?"":label;
      this.subtitles = subtitles == null?new ArrayList():subtitles;
   }
}
