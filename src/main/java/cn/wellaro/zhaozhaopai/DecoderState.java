package cn.wellaro.zhaozhaopai;

/**
 * Mutable holder of track indices, frame size, rotation and a time in microseconds. Both track
 * indices start at -1.
 */
final class DecoderState {

   int videoTrack;
   int audioTrack;
   int width;
   int height;
   int rotation;
   long timeUs;


   DecoderState() {
      this.videoTrack = -1;
      this.audioTrack = -1;
   }
}
