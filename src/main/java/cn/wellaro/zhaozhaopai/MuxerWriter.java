/*
 * Feeds encoded audio and video samples into a MediaMuxer, which can only start once both track
 * formats are known. Samples written before that are copied and queued. Whichever of
 * setAudioFormat and setVideoFormat supplies the second format triggers startIfReady, which adds
 * the audio track, then the video track, starts the muxer and flushes both queues. Every entry
 * point is synchronized on the writer. finish stops and releases the muxer once, and later writes
 * are dropped.
 */
package cn.wellaro.zhaozhaopai;

import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

final class MuxerWriter {

   private final MediaMuxer muxer;
   private int audioTrack;
   private int videoTrack;
   private MediaFormat audioFormat;
   private MediaFormat videoFormat;
   private boolean started;
   /**
    * Set by finish. Once true, the format setters can no longer start the muxer and both write
    * methods return at once.
    */
   private boolean released;
   private final ArrayList pendingAudio;
   private final ArrayList pendingVideo;

   /**
    * Copies the window from info.offset to info.offset + info.size into a new direct buffer
    * positioned at 0, so a queued sample no longer depends on the caller's buffer. It changes the
    * source's position and limit as a side effect. Example: offset 8, size 100 gives a 100-byte
    * copy of source bytes 8 to 107.
    */
   private static ByteBuffer copyBuffer(ByteBuffer source, BufferInfo info) {
      ByteBuffer copy = ByteBuffer.allocateDirect(info.size);

      try {
         ((Buffer)source).position(info.offset);
         ((Buffer)source).limit(info.offset + info.size);
         copy.put(source);
      } catch (Throwable ignored) {
         ;
      }

      ((Buffer)copy).position(0);
      ((Buffer)copy).limit(info.size);
      return copy;
   }

   private void startIfReady() {
      // Makes the start happen at most once. Format calls after the start, or after finish, change
      // nothing here.
      if(this.started || this.released) return;
      if(this.audioFormat == null || this.videoFormat == null) return;

      MediaMuxer mux = this.muxer;
      // Track indices follow the order tracks are added, audio first. They exist only from this
      // point on, which is why writes before the start are queued rather than sent.
      this.audioTrack = mux.addTrack(this.audioFormat);
      this.videoTrack = mux.addTrack(this.videoFormat);
      mux.start();
      this.started = true;

      // Flush samples that arrived before both track formats were known
      Iterator audioIt = this.pendingAudio.iterator();
      while(audioIt.hasNext()) {
         PendingSample sample = (PendingSample)audioIt.next();
         try {
            mux.writeSampleData(this.audioTrack, sample.buffer, sample.info);
         } catch (Throwable ignored) {
            ;
         }
      }

      Iterator videoIt = this.pendingVideo.iterator();
      while(videoIt.hasNext()) {
         PendingSample sample = (PendingSample)videoIt.next();
         try {
            mux.writeSampleData(this.videoTrack, sample.buffer, sample.info);
         } catch (Throwable ignored) {
            ;
         }
      }

      // With started now true, writes go straight to the muxer, so these lists stay empty from
      // here on.
      this.pendingAudio.clear();
      this.pendingVideo.clear();
   }

   final synchronized void finish() {
      if(this.released) {
         return;
      } else {
         this.released = true;

         try {
            // stop is only called on a muxer that was started. release is still attempted even if
            // stop throws.
            if(this.started) {
               this.muxer.stop();
            }
         } catch (Throwable ignored) {
            ;
         }

         try {
            this.muxer.release();
         } catch (Throwable ignored) {
            ;
         }

      }
   }

   final synchronized void setVideoFormat(MediaFormat format) {
      // The first format wins. Later calls keep the original format but still retry the start.
      if(this.videoFormat == null) {
         this.videoFormat = format;
      }

      this.startIfReady();
   }

   final synchronized void setAudioFormat(MediaFormat format) {
      if(this.audioFormat == null) {
         this.audioFormat = format;
      }

      this.startIfReady();
   }

   final synchronized void writeVideo(ByteBuffer buffer, BufferInfo info) {
      if(this.released) {
         return;
      } else {
         if(!this.started) {
            ArrayList pending = this.pendingVideo;
            ByteBuffer copy = copyBuffer(buffer, info);
            BufferInfo copyInfo = new BufferInfo();
            // The copy begins at offset 0 of its own buffer, so the offset is reset while size,
            // timestamp and flags are kept.
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new PendingSample(copy, copyInfo));
         } else {
            try {
               this.muxer.writeSampleData(this.videoTrack, buffer, info);
            } catch (Throwable ignored) {
               ;
            }
         }

      }
   }

   /**
    * Same flow as writeVideo, but uses the audio queue and audio track.
    */
   final synchronized void writeAudio(ByteBuffer buffer, BufferInfo info) {
      if(this.released) {
         return;
      } else {
         if(!this.started) {
            ArrayList pending = this.pendingAudio;
            ByteBuffer copy = copyBuffer(buffer, info);
            BufferInfo copyInfo = new BufferInfo();
            copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
            pending.add(new PendingSample(copy, copyInfo));
         } else {
            try {
               this.muxer.writeSampleData(this.audioTrack, buffer, info);
            } catch (Throwable ignored) {
               ;
            }
         }

      }
   }

   MuxerWriter(MediaMuxer muxer) {
      // Both track indices stay -1 until startIfReady assigns real ones.
      this.audioTrack = -1;
      this.videoTrack = -1;
      this.started = false;
      this.released = false;
      this.pendingAudio = new ArrayList();
      this.pendingVideo = new ArrayList();
      this.muxer = muxer;
   }
}
