/*
 * Counts frames a SurfaceTexture reports to the VideoComposer. Each callback increments
 * pendingFrames while holding frameLock, then wakes every thread waiting on that lock.
 */
package cn.wellaro.zhaozhaopai;

import android.graphics.SurfaceTexture;

final class SurfaceFrameListener implements SurfaceTexture.OnFrameAvailableListener {

   final VideoComposer composer;

   SurfaceFrameListener(VideoComposer composer) {
      this.composer = composer;
   }

   public final void onFrameAvailable(SurfaceTexture texture) {
      synchronized(composer.frameLock) {
         composer.pendingFrames++;
         composer.frameLock.notifyAll();
      }
   }
}
