package cn.wellaro.zhaozhaopai;

/**
 * Mutable holder that pairs a short sample array with a separate int length field.
 */
final class SampleBuffer {

   short[] samples;
   int length;
}
