/*
 * Shows the floating teleprompter with text, name and an x/y position. Mode 0 comes from the
 * bridge on the UI thread, checks the overlay permission, and asks TeleprompterService to show it.
 * Other modes call showOverlay directly on a service instance.
 */
package cn.wellaro.zhaozhaopai;

/** 悬浮提词器启动任务。 */
final class TeleprompterTask implements Runnable {
    public final int mode;
    /**
     * The type of target must match mode: a JsBridge for 0 and a TeleprompterService otherwise, or
     * the cast in run throws ClassCastException.
     */
    final Object target;
    final String text;
    final String name;
    final int idx;
    final int total;

    public TeleprompterTask(Object target, String text, String name, int idx, int total, int mode) {
        this.mode = mode;
        this.target = target;
        this.text = text;
        this.name = name;
        this.idx = idx;
        this.total = total;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity act = ((JsBridge) target).activity;
                if (!TeleprompterService.canDraw(act)) {
                    act.showStatus("请先允许「显示在其他应用上层」");
                } else {
                    TeleprompterService.show(act, text, name, idx, total);
                }
                break;
            default:
                ((TeleprompterService) target).showOverlay(text, name, idx, total);
        }
    }
}
