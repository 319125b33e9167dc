package cn.wellaro.zhaozhaopai;

import java.util.ArrayList;

/**
 * Mutable set of export options with public fields. Defaults: empty paths, font and title, filter
 * heijin, sticker smiley, gamma 2.2, overlay opacity 0.3, and a cut transition of 0.18 with an
 * empty subtitles list.
 */
public final class ExportSettings {

   public String inputPath = "";
   public String outputPath = "";
   public String musicPath = "";
   public String filter = "heijin";
   public String font = "";
   public String sticker = "smiley";
   public double gamma = 2.2D;
   public String title = "";
   public float overlayOpacity = 0.3F;
   public String transition = "cut";
   public float transitionDuration = 0.18F;
   public ArrayList subtitles = new ArrayList();
}
