package cn.wellaro.zhaozhaopai;

import java.util.ArrayList;

/**
 * Mutable set of export options with public fields. Defaults: empty title, subtitle, badge and lut,
 * palette heijin, font smiley, title duration 2.2, no bgm at volume 0.3, and a cut transition of
 * 0.18 with an empty stickers list.
 */
public final class ExportSettings {

   public String title = "";
   public String subtitle = "";
   public String badge = "";
   public String palette = "heijin";
   public String lut = "";
   public String font = "smiley";
   public double titleDuration = 2.2D;
   public String bgm = "";
   public float bgmVolume = 0.3F;
   public String transition = "cut";
   public float transitionDuration = 0.18F;
   public ArrayList stickers = new ArrayList();
}
