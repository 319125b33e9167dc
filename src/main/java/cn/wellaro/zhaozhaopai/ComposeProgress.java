/*
 * Turns one segment's position into overall compose progress. The time done so far is mapped into
 * a 5–80 percent band, and the message gives the segment number out of the session's clip count.
 */
package cn.wellaro.zhaozhaopai;

/** 单段合成器上报总进度：前置素材完成时间 + 当前片段时间。 */
final class ComposeProgress {
    final VideoComposer session;
    final long doneBefore;
    final long totalDuration;
    final int segmentIndex;

    public final void onProgress(long position) {
        long range = totalDuration;
        if (range < 1L) range = 1L;
        // Example: doneBefore 4000, position 1000 and total 10000 give 5000·75/10000 = 37.5, cast
        // to 37, plus 5 makes 42. The floor of 1 on range avoids division by zero.
        int p = (int) Math.min(75.0, (doneBefore + position) * 75.0 / (double) range) + 5;
        session.reportProgress(p, "正在合成第 " + (segmentIndex + 1) + "/" + session.clips.size() + " 段…");
    }

    ComposeProgress(VideoComposer session, long doneBefore, long totalDuration, int segmentIndex) {
        this.session = session;
        this.doneBefore = doneBefore;
        this.totalDuration = totalDuration;
        this.segmentIndex = segmentIndex;
    }
}
