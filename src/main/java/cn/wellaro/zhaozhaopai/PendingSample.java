package cn.wellaro.zhaozhaopai;

import android.media.MediaCodec.BufferInfo;

import java.nio.ByteBuffer;

/**
 * Pairs a sample buffer with its BufferInfo, so MuxerWriter can hold samples in its queues until
 * the muxer starts.
 */
final class PendingSample {

   final ByteBuffer buffer;
   final BufferInfo info;


   PendingSample(ByteBuffer buffer, BufferInfo info) {
      this.buffer = buffer;
      this.info = info;
   }
}
