/*
 * Composes the trimmed segments of a compose plan into one H.264/AAC MP4. Video runs on the
 * calling thread: each clip is decoded onto a SurfaceTexture and drawn with OpenGL ES onto the
 * encoder's input surface, graded by the overlay's colour table, faded at its ends, with the
 * title, captions and stickers drawn over it. Audio runs on a second thread (BackgroundTask):
 * each segment's sound, or silence, is faded, mixed with the bgm and encoded to AAC. Both streams
 * go through MuxerWriter; the result goes to the Callback.
 */
package cn.wellaro.zhaozhaopai;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.view.Surface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public final class VideoComposer {
    static final int SAMPLE_RATE = 44100;
    private static final String VERTEX = "attribute vec4 aPos;attribute vec4 aTex;uniform mat4 uTex;"
        + "varying vec2 vTex;void main(){gl_Position=aPos;vTex=(uTex*aTex).xy;}";
    private static final String FRAGMENT_OES = "#extension GL_OES_EGL_image_external : require\n"
        + "precision mediump float;varying vec2 vTex;uniform samplerExternalOES sTex;uniform float uAlpha;"
        + "uniform sampler2D sLut;uniform float uLut;"
        // 512x512 colour table: 8x8 tiles of 64x64, blue picks the tile, red and green the texel
        + "vec3 grade(vec3 c){float b=c.b*63.0;float b0=floor(b);float b1=min(63.0,b0+1.0);"
        + "vec2 p=(c.rg*63.0+0.5)/512.0;"
        + "vec3 c0=texture2D(sLut,vec2(mod(b0,8.0),floor(b0/8.0))/8.0+p).rgb;"
        + "vec3 c1=texture2D(sLut,vec2(mod(b1,8.0),floor(b1/8.0))/8.0+p).rgb;return mix(c0,c1,b-b0);}"
        + "void main(){vec3 c=texture2D(sTex,vTex).rgb;if(uLut>0.5)c=grade(c);gl_FragColor=vec4(c*uAlpha,1.0);}";
    private static final String FRAGMENT_2D = "precision mediump float;varying vec2 vTex;"
        + "uniform sampler2D sTex;uniform float uAlpha;void main(){gl_FragColor=texture2D(sTex,vTex)*uAlpha;}";

    final AssetManager assets;
    final List clips;
    final File output;
    final ExportSettings overlay;
    final Callback callback;
    final Object segLock = new Object();
    final Object frameLock = new Object();
    int pendingFrames;
    private final DecoderState[] states;
    private final TimeRange titleRange = new TimeRange();
    private volatile boolean cancelled;
    private volatile boolean audioDone;
    private boolean audioEndQueued;
    private MuxerWriter writer;
    private MediaCodec audioEncoder;
    private long totalDurationUs;
    private volatile long audioPtsUs;
    private int outWidth = 720;
    private int outHeight = 1280;
    private int lastPercent;
    private final StringBuilder log = new StringBuilder();
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int programOes;
    private int program2d;
    private int overlayTexture;
    private int lutTexture;
    private String overlayKey;
    private Bitmap overlayBitmap;
    private Typeface typeface;
    private final ArrayList<Bitmap> stickerBitmaps = new ArrayList<>();

    VideoComposer(AssetManager assets, ArrayList<MediaClip> clips, File output, ExportSettings overlay, Callback callback) {
        this.assets = assets;
        this.clips = clips;
        this.output = output;
        this.overlay = overlay;
        this.callback = callback;
        this.states = new DecoderState[clips.size()];
    }

    long getTotalDurationUs() { return totalDurationUs; }
    long getAudioPtsUs() { return audioPtsUs; }
    int getOutWidth() { return outWidth; }
    int getOutHeight() { return outHeight; }
    String getLog() { synchronized (log) { return log.toString(); } }

    /** Per clip: size, rotation and segment length, for example "1920x1080@90 3.2s". */
    String getSummary() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < states.length; i++) {
            DecoderState s = states[i];
            if (s == null) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(s.width).append('x').append(s.height).append('@').append(s.rotation).append(' ')
                .append(segmentEndUs(i) - segmentStartUs(i)).append("us");
        }
        return sb.toString();
    }

    void cancel() {
        cancelled = true;
        synchronized (segLock) { segLock.notifyAll(); }
        synchronized (frameLock) { frameLock.notifyAll(); }
    }

    /** Hands a rising percentage to the callback; a percentage already passed is not repeated. */
    synchronized void reportProgress(int percent, String stage) {
        if (percent <= lastPercent) return;
        lastPercent = percent;
        callback.onProgress(Math.min(100, percent), stage);
    }

    private void log(String line) {
        synchronized (log) { log.append(line).append(';'); }
    }

    /** Runs the whole compose and hands the output, or null on failure or cancel, to the callback. */
    static void runExport(VideoComposer c) {
        File result = null;
        try {
            c.reportProgress(1, "正在读取素材…");
            c.probe();
            c.writer = new MuxerWriter(new MediaMuxer(c.output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
            new Thread(new BackgroundTask(c, c.clips, null, 4), "compose-audio").start();
            c.encodeVideo();
            c.reportProgress(85, "正在合成声音…");
            synchronized (c.segLock) {
                while (!c.audioDone && !c.cancelled) c.segLock.wait(1000L);
            }
            c.writer.finish();
            if (!c.cancelled) {
                c.reportProgress(100, "合成完成");
                result = c.output;
            }
        } catch (Throwable t) {
            c.log("error " + t);
        } finally {
            if (c.writer != null) c.writer.finish();
            c.releaseGl();
        }
        if (result == null) c.output.delete();
        c.callback.onComposed(result);
    }

    private long segmentStartUs(int i) {
        return (long) (((MediaClip) clips.get(i)).startSec * 1000000.0);
    }

    /** The trim end when it lies after the start, otherwise the clip's end. */
    private long segmentEndUs(int i) {
        MediaClip clip = (MediaClip) clips.get(i);
        long duration = states[i] == null ? 0L : states[i].timeUs;
        long end = clip.endSec > clip.startSec ? (long) (clip.endSec * 1000000.0) : duration;
        if (duration > 0L && end > duration) end = duration;
        return Math.max(segmentStartUs(i), end);
    }

    private void probe() throws IOException {
        for (int i = 0; i < clips.size(); i++) {
            MediaClip clip = (MediaClip) clips.get(i);
            DecoderState s = new DecoderState();
            MediaExtractor ex = new MediaExtractor();
            try {
                ex.setDataSource(clip.file.getAbsolutePath());
                for (int t = 0; t < ex.getTrackCount(); t++) {
                    MediaFormat f = ex.getTrackFormat(t);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;
                    if (mime.startsWith("video/") && s.videoTrack < 0) {
                        s.videoTrack = t;
                        s.width = f.getInteger(MediaFormat.KEY_WIDTH);
                        s.height = f.getInteger(MediaFormat.KEY_HEIGHT);
                        if (f.containsKey("rotation-degrees")) s.rotation = f.getInteger("rotation-degrees");
                        if (f.containsKey(MediaFormat.KEY_DURATION)) s.timeUs = f.getLong(MediaFormat.KEY_DURATION);
                    } else if (mime.startsWith("audio/") && s.audioTrack < 0) {
                        s.audioTrack = t;
                    }
                }
            } finally {
                ex.release();
            }
            if (s.videoTrack < 0) throw new IOException("no video track in " + clip.file.getName());
            states[i] = s;
            totalDurationUs += segmentEndUs(i) - segmentStartUs(i);
        }
        DecoderState first = states[0];
        boolean turned = first.rotation == 90 || first.rotation == 270;
        float w = turned ? first.height : first.width;
        float h = turned ? first.width : first.height;
        float scale = Math.min(1f, Math.min(1920f / Math.max(w, h), 1080f / Math.min(w, h)));
        outWidth = Math.max(16, Math.round(w * scale / 16f) * 16);
        outHeight = Math.max(16, Math.round(h * scale / 16f) * 16);
        if (overlay != null && overlay.title.length() > 0) {
            titleRange.enabled = true;
            titleRange.endSec = overlay.titleDuration;
        }
        log("out=" + outWidth + "x" + outHeight + " total=" + totalDurationUs + "us");
    }

    private void encodeVideo() throws Exception {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, outWidth * outHeight * 6);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec encoder = MediaCodec.createEncoderByType("video/avc");
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface input = encoder.createInputSurface();
            encoder.start();
            setUpGl(input);
            long doneBefore = 0L;
            for (int i = 0; i < clips.size() && !cancelled; i++) {
                decodeSegment(i, doneBefore, encoder);
                doneBefore += segmentEndUs(i) - segmentStartUs(i);
            }
            encoder.signalEndOfInputStream();
            drain(encoder, true, false);
        } finally {
            try { encoder.stop(); } catch (Throwable ignored) {}
            encoder.release();
        }
    }

    private void decodeSegment(int index, long doneBefore, MediaCodec encoder) throws Exception {
        MediaClip clip = (MediaClip) clips.get(index);
        DecoderState s = states[index];
        long startUs = segmentStartUs(index);
        long endUs = segmentEndUs(index);
        ComposeProgress progress = new ComposeProgress(this, doneBefore, totalDurationUs, index);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        SurfaceTexture texture = new SurfaceTexture(tex[0]);
        texture.setOnFrameAvailableListener(new SurfaceFrameListener(this));
        Surface surface = new Surface(texture);
        MediaExtractor ex = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            ex.setDataSource(clip.file.getAbsolutePath());
            ex.selectTrack(s.videoTrack);
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            MediaFormat format = ex.getTrackFormat(s.videoTrack);
            // drawFrame turns the picture by s.rotation; the decoder must not turn it as well
            format.setInteger("rotation-degrees", 0);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, surface, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            float[] matrix = new float[16];
            boolean inputDone = false;
            while (!cancelled) {
                if (!inputDone) inputDone = feedDecoder(decoder, ex, endUs);
                drain(encoder, false, false);
                int out = decoder.dequeueOutputBuffer(info, 10000L);
                if (out < 0) continue;
                long pts = info.presentationTimeUs;
                boolean render = info.size > 0 && pts >= startUs && pts <= endUs;
                decoder.releaseOutputBuffer(out, render);
                if (render) {
                    awaitFrame();
                    texture.updateTexImage();
                    texture.getTransformMatrix(matrix);
                    long localUs = pts - startUs;
                    drawFrame(index, tex[0], matrix, localUs, (doneBefore + localUs) / 1000000.0);
                    EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, (doneBefore + localUs) * 1000L);
                    EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                    progress.onProgress(localUs);
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        } finally {
            if (decoder != null) {
                try { decoder.stop(); } catch (Throwable ignored) {}
                decoder.release();
            }
            ex.release();
            surface.release();
            texture.release();
            GLES20.glDeleteTextures(1, tex, 0);
        }
    }

    /** Queues the next sample up to endUs; true once the end of stream has been queued. */
    private static boolean feedDecoder(MediaCodec decoder, MediaExtractor ex, long endUs) {
        int in = decoder.dequeueInputBuffer(10000L);
        if (in < 0) return false;
        int size = ex.readSampleData(decoder.getInputBuffer(in), 0);
        if (size < 0 || ex.getSampleTime() > endUs) {
            decoder.queueInputBuffer(in, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        decoder.queueInputBuffer(in, 0, size, ex.getSampleTime(), 0);
        ex.advance();
        return false;
    }

    private void awaitFrame() throws InterruptedException, IOException {
        synchronized (frameLock) {
            long deadline = System.currentTimeMillis() + 2500L;
            while (pendingFrames == 0 && !cancelled) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) throw new IOException("decoder frame timeout");
                frameLock.wait(left);
            }
            if (pendingFrames > 0) pendingFrames--;
        }
    }

    /** Hands an encoder's output to the muxer; with toEnd it waits for the end of stream. */
    private void drain(MediaCodec encoder, boolean toEnd, boolean audio) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int out = encoder.dequeueOutputBuffer(info, toEnd ? 10000L : 0L);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!toEnd || cancelled) return;
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (audio) writer.setAudioFormat(encoder.getOutputFormat());
                else writer.setVideoFormat(encoder.getOutputFormat());
            } else if (out >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) info.size = 0;
                if (info.size > 0 && audio) writer.writeAudio(encoder.getOutputBuffer(out), info);
                else if (info.size > 0) writer.writeVideo(encoder.getOutputBuffer(out), info);
                encoder.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void setUpGl(Surface input) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        EGL14.eglInitialize(eglDisplay, version, 0, version, 1);
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], input, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        programOes = buildProgram(FRAGMENT_OES);
        program2d = buildProgram(FRAGMENT_2D);
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        overlayTexture = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (overlay != null && overlay.lut.length() > 0) loadLut();
    }

    /** The overlay's colour table from the assets; without one the video keeps its colours. */
    private void loadLut() {
        Bitmap table = null;
        try (InputStream in = AssetCrypt.open(assets, "pack/lut/" + overlay.lut + ".png")) {
            table = BitmapFactory.decodeStream(in);
        } catch (Throwable t) {
            log("lut " + overlay.lut + " missing");
        }
        if (table == null || table.getWidth() != 512 || table.getHeight() != 512) return;
        int[] tex = new int[1];
        GLES20.glGenTextures(1, tex, 0);
        lutTexture = tex[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, table, 0);
        table.recycle();
    }

    private void releaseGl() {
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) return;
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(eglDisplay, eglSurface);
        EGL14.eglDestroyContext(eglDisplay, eglContext);
        EGL14.eglTerminate(eglDisplay);
        eglDisplay = EGL14.EGL_NO_DISPLAY;
    }

    private static int buildProgram(String fragment) {
        int program = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {VERTEX, fragment};
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            GLES20.glCompileShader(shader);
            GLES20.glAttachShader(program, shader);
        }
        GLES20.glLinkProgram(program);
        return program;
    }

    private static void drawQuad(int program, int target, int texture, float[] positions, float[] coords, float[] matrix, float alpha) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, texture);
        int pos = GLES20.glGetAttribLocation(program, "aPos");
        int tex = GLES20.glGetAttribLocation(program, "aTex");
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, floats(positions));
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 0, floats(coords));
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTex"), 1, false, matrix, 0);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uAlpha"), alpha);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    /** Fade of a segment at local time t: its own fade in and out, and a non-cut transition at inner joins. */
    private float fade(int index, double t) {
        MediaClip clip = (MediaClip) clips.get(index);
        double length = (segmentEndUs(index) - segmentStartUs(index)) / 1000000.0;
        double alpha = 1.0;
        if (clip.fadeInSec > 0) alpha = Math.min(alpha, t / clip.fadeInSec);
        if (clip.fadeOutSec > 0) alpha = Math.min(alpha, (length - t) / clip.fadeOutSec);
        if (overlay != null && !"cut".equals(overlay.transition) && overlay.transitionDuration > 0) {
            if (index > 0) alpha = Math.min(alpha, t / overlay.transitionDuration);
            if (index < clips.size() - 1) alpha = Math.min(alpha, (length - t) / overlay.transitionDuration);
        }
        return (float) Math.max(0.0, Math.min(1.0, alpha));
    }

    private void drawFrame(int index, int texture, float[] matrix, long localUs, double timeSec) {
        DecoderState s = states[index];
        GLES20.glViewport(0, 0, outWidth, outHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        boolean turned = s.rotation == 90 || s.rotation == 270;
        float w = turned ? s.height : s.width;
        float h = turned ? s.width : s.height;
        float scale = Math.min(outWidth / w, outHeight / h);
        float sx = w * scale / outWidth;
        float sy = h * scale / outHeight;
        float[] positions = {-sx, -sy, sx, -sy, -sx, sy, sx, sy};
        // Texture corners for the screen's bottom-left, bottom-right, top-left and top-right.
        float[] coords;
        switch (s.rotation) {
            case 90: coords = new float[]{1, 0, 1, 1, 0, 0, 0, 1}; break;
            case 180: coords = new float[]{1, 1, 0, 1, 1, 0, 0, 0}; break;
            case 270: coords = new float[]{0, 1, 0, 0, 1, 1, 1, 0}; break;
            default: coords = new float[]{0, 0, 1, 0, 0, 1, 1, 1}; break;
        }
        GLES20.glUseProgram(programOes);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lutTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programOes, "sLut"), 1);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(programOes, "uLut"), lutTexture == 0 ? 0f : 1f);
        drawQuad(programOes, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture, positions, coords, matrix, fade(index, localUs / 1000000.0));
        if (updateOverlay(index, (segmentStartUs(index) + localUs) / 1000000.0, timeSec)) {
            float[] identity = new float[16];
            Matrix.setIdentityM(identity, 0);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            drawQuad(program2d, GLES20.GL_TEXTURE_2D, overlayTexture, new float[]{-1, -1, 1, -1, -1, 1, 1, 1},
                new float[]{0, 1, 1, 1, 0, 0, 1, 0}, identity, 1f);
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /** The caption shown at a source time: the word spoken then, else the clip's text. */
    static String captionAt(MediaClip clip, double sourceSec) {
        for (Object item : clip.subtitles) {
            TimedCaption caption = (TimedCaption) item;
            if (sourceSec >= caption.startSec && sourceSec < caption.endSec) return caption.text;
        }
        return clip.subtitles.isEmpty() ? clip.label : "";
    }

    /** Redraws the overlay bitmap when what it shows changes; false when it shows nothing. */
    private boolean updateOverlay(int index, double sourceSec, double timeSec) {
        String caption = captionAt((MediaClip) clips.get(index), sourceSec);
        boolean title = titleRange.enabled && timeSec >= titleRange.startSec && timeSec < titleRange.endSec;
        StringBuilder key = new StringBuilder(title ? "T" : "-").append(caption);
        List stickers = overlay == null ? new ArrayList() : overlay.stickers;
        float[] scales = new float[stickers.size()];
        for (int i = 0; i < scales.length; i++) {
            OverlayStyle sticker = (OverlayStyle) stickers.get(i);
            double shown = timeSec - sticker.delaySec;
            if (shown < 0 || shown >= sticker.durationSec) continue;
            // pop: grows from nothing with a small overshoot during its first 0.3 seconds
            scales[i] = "pop".equals(sticker.animation) && shown < 0.3
                ? (float) Math.sin(shown / 0.3 * 2.0) / (float) Math.sin(2.0) : 1f;
            key.append('|').append(i).append(':').append(Math.round(scales[i] * 20));
        }
        if (key.toString().equals(overlayKey)) return key.length() > 1;
        overlayKey = key.toString();
        if (key.length() <= 1) return false;
        if (overlayBitmap == null) overlayBitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        overlayBitmap.eraseColor(Color.TRANSPARENT);
        Canvas canvas = new Canvas(overlayBitmap);
        if (title) drawTitle(canvas);
        if (caption.length() > 0) drawText(canvas, caption, outHeight * 0.85f, outWidth * 0.055f, Color.WHITE, true);
        for (int i = 0; i < scales.length; i++) {
            if (scales[i] > 0f) drawSticker(canvas, i, (OverlayStyle) stickers.get(i), scales[i]);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, overlayTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlayBitmap, 0);
        return true;
    }

    private void drawTitle(Canvas canvas) {
        boolean gold = "heijin".equals(overlay.palette);
        int accent = gold ? Color.rgb(242, 193, 78) : Color.WHITE;
        Paint band = new Paint();
        band.setColor(Color.argb(150, 0, 0, 0));
        canvas.drawRect(0, outHeight * 0.12f, outWidth, outHeight * 0.30f, band);
        drawText(canvas, overlay.title, outHeight * 0.21f, outWidth * 0.08f, accent, false);
        if (overlay.subtitle.length() > 0) drawText(canvas, overlay.subtitle, outHeight * 0.27f, outWidth * 0.045f, Color.WHITE, false);
        if (overlay.badge.length() > 0) {
            Paint paint = textPaint(outWidth * 0.04f, Color.BLACK);
            float width = paint.measureText(overlay.badge);
            band.setColor(accent);
            float top = outHeight * 0.05f;
            canvas.drawRoundRect(new RectF(outWidth * 0.05f, top, outWidth * 0.07f + width, top + outWidth * 0.06f), 12f, 12f, band);
            canvas.drawText(overlay.badge, outWidth * 0.06f, top + outWidth * 0.045f, paint);
        }
    }

    private Paint textPaint(float size, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface());
        paint.setTextSize(size);
        paint.setColor(color);
        return paint;
    }

    /** Centred text, shrunk to fit the width, with a dark outline when asked. */
    private void drawText(Canvas canvas, String text, float baseline, float size, int color, boolean outline) {
        Paint paint = textPaint(size, color);
        paint.setTextAlign(Paint.Align.CENTER);
        float width = paint.measureText(text);
        if (width > outWidth * 0.9f) paint.setTextSize(size * outWidth * 0.9f / width);
        if (outline) {
            Paint stroke = new Paint(paint);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(paint.getTextSize() / 8f);
            stroke.setColor(Color.BLACK);
            canvas.drawText(text, outWidth / 2f, baseline, stroke);
        }
        canvas.drawText(text, outWidth / 2f, baseline, paint);
    }

    private void drawSticker(Canvas canvas, int index, OverlayStyle sticker, float scale) {
        while (stickerBitmaps.size() <= index) stickerBitmaps.add(null);
        Bitmap bitmap = stickerBitmaps.get(index);
        if (bitmap == null) {
            try (InputStream in = AssetCrypt.open(assets, "pack/img/" + sticker.name + ".png")) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Throwable t) {
                log("sticker " + sticker.name + " missing");
            }
            if (bitmap == null) {
                // A sticker the app does not hold shows as a plain orange disc.
                bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.rgb(255, 140, 0));
                new Canvas(bitmap).drawCircle(32f, 32f, 32f, paint);
            }
            stickerBitmaps.set(index, bitmap);
        }
        float width = sticker.size * outWidth * scale;
        float height = width * bitmap.getHeight() / Math.max(1, bitmap.getWidth());
        float cx = sticker.x * outWidth;
        float cy = sticker.y * outHeight;
        canvas.drawBitmap(bitmap, null, new RectF(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2), null);
    }

    private Typeface typeface() {
        if (typeface != null) return typeface;
        typeface = Typeface.DEFAULT_BOLD;
        if (overlay == null || overlay.font.length() == 0) return typeface;
        try {
            File file = copyAsset("pack/fonts/" + overlay.font + ".ttf", "font.ttf");
            typeface = Typeface.createFromFile(file);
        } catch (Throwable t) {
            log("font " + overlay.font + " missing");
        }
        return typeface;
    }

    private File copyAsset(String path, String name) throws IOException {
        File file = new File(output.getParentFile(), "tmp_" + name);
        try (InputStream in = AssetCrypt.open(assets, path); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return file;
    }

    /**
     * Encodes the whole audio track: each segment's decoded sound (silence when it has none),
     * faded like its picture and mixed with the looping bgm, then closes the encoder.
     */
    static void encodeAudio(VideoComposer c, List clips) throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", SAMPLE_RATE, 2);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        c.audioEncoder = MediaCodec.createEncoderByType("audio/mp4a-latm");
        c.audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        c.audioEncoder.start();
        SampleBuffer bgm = null;
        if (c.overlay != null && c.overlay.bgm.length() > 0) {
            try {
                bgm = decodeAudio(c.copyAsset("pack/bgm/" + c.overlay.bgm + ".mp3", "bgm.mp3"), -1, 0L, Long.MAX_VALUE);
            } catch (Throwable t) {
                c.log("bgm " + c.overlay.bgm + " missing");
            }
        }
        long written = 0L;
        short[] chunk = new short[2048];
        for (int i = 0; i < clips.size() && !c.cancelled; i++) {
            DecoderState s = c.states[i];
            long startUs = c.segmentStartUs(i);
            long frames = (c.segmentEndUs(i) - startUs) * SAMPLE_RATE / 1000000L;
            SampleBuffer pcm = s.audioTrack < 0 ? new SampleBuffer()
                : decodeAudio(((MediaClip) clips.get(i)).file, s.audioTrack, startUs, c.segmentEndUs(i));
            for (long k = 0; k < frames && !c.cancelled; k += chunk.length / 2) {
                int n = (int) Math.min(chunk.length / 2, frames - k);
                for (int j = 0; j < n; j++) {
                    float gain = c.fade(i, (k + j) / (double) SAMPLE_RATE);
                    for (int ch = 0; ch < 2; ch++) {
                        long at = (k + j) * 2 + ch;
                        float value = at < pcm.length ? pcm.samples[(int) at] * gain : 0f;
                        if (bgm != null && bgm.length > 0) value += bgm.samples[(int) ((written + k + j) * 2 % (bgm.length & ~1)) + ch] * c.overlay.bgmVolume;
                        chunk[j * 2 + ch] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
                    }
                }
                c.queueAudio(chunk, n * 2, (written + k) * 1000000L / SAMPLE_RATE, 0);
            }
            written += frames;
        }
        c.queueAudio(chunk, 0, written * 1000000L / SAMPLE_RATE, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        finishAudio(c);
    }

    private void queueAudio(short[] data, int count, long ptsUs, int flags) {
        MediaCodec encoder = audioEncoder;
        while (!cancelled) {
            int in = encoder.dequeueInputBuffer(10000L);
            if (in >= 0) {
                ByteBuffer buffer = encoder.getInputBuffer(in);
                buffer.clear();
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(data, 0, count);
                encoder.queueInputBuffer(in, 0, count * 2, ptsUs, flags);
                audioPtsUs = ptsUs;
                audioEndQueued |= (flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                break;
            }
            drain(encoder, false, true);
        }
        drain(encoder, false, true);
    }

    /**
     * Drains what the audio encoder still holds, up to its end of stream when that was queued (after
     * a failure it was not: only what is ready is taken), and releases it; a second call does nothing.
     */
    static void finishAudio(VideoComposer c) {
        MediaCodec encoder = c.audioEncoder;
        if (encoder == null) return;
        try {
            c.drain(encoder, c.audioEndQueued, true);
        } finally {
            c.audioEncoder = null;
            try { encoder.stop(); } catch (Throwable ignored) {}
            encoder.release();
        }
    }

    static void markAudioDone(VideoComposer c) {
        c.audioDone = true;
    }

    /**
     * Decodes the span [startUs, endUs] of an audio track (the first one when track is -1) into
     * 16-bit stereo at SAMPLE_RATE, taking the nearest channel and resampling linearly.
     */
    static SampleBuffer decodeAudio(File file, int track, long startUs, long endUs) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec decoder = null;
        SampleBuffer result = new SampleBuffer();
        try {
            ex.setDataSource(file.getAbsolutePath());
            for (int t = 0; t < ex.getTrackCount() && track < 0; t++) {
                String mime = ex.getTrackFormat(t).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) track = t;
            }
            if (track < 0) throw new IOException("no audio track in " + file.getName());
            MediaFormat format = ex.getTrackFormat(track);
            ex.selectTrack(track);
            ex.seekTo(startUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            short[] raw = new short[65536];
            int rawLength = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) inputDone = feedDecoder(decoder, ex, endUs);
                int out = decoder.dequeueOutputBuffer(info, 10000L);
                if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat changed = decoder.getOutputFormat();
                    rate = changed.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    channels = changed.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (out >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(out);
                    int count = info.size / 2;
                    // Samples before the span's start are dropped, whole frames at a time.
                    long skip = Math.max(0L, (startUs - info.presentationTimeUs) * rate / 1000000L) * channels;
                    if (info.size > 0 && skip < count && info.presentationTimeUs <= endUs) {
                        if (rawLength + count > raw.length) raw = java.util.Arrays.copyOf(raw, Math.max(raw.length * 2, rawLength + count));
                        buffer.position(info.offset);
                        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().get(raw, rawLength, count);
                        System.arraycopy(raw, rawLength + (int) skip, raw, rawLength, count - (int) skip);
                        rawLength += count - (int) skip;
                    }
                    decoder.releaseOutputBuffer(out, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                }
            }
            int frames = rawLength / Math.max(1, channels);
            int outFrames = (int) ((long) frames * SAMPLE_RATE / Math.max(1, rate));
            result.samples = new short[outFrames * 2];
            for (int k = 0; k < outFrames; k++) {
                double position = k * (double) rate / SAMPLE_RATE;
                int i0 = (int) position;
                int i1 = Math.min(frames - 1, i0 + 1);
                double fraction = position - i0;
                for (int ch = 0; ch < 2; ch++) {
                    int source = Math.min(ch, channels - 1);
                    result.samples[k * 2 + ch] = (short) Math.round(raw[i0 * channels + source] * (1 - fraction)
                        + raw[i1 * channels + source] * fraction);
                }
            }
            result.length = result.samples.length;
        } finally {
            if (decoder != null) {
                try { decoder.stop(); } catch (Throwable ignored) {}
                decoder.release();
            }
            ex.release();
        }
        return result;
    }
}
