/*
 * Receives a VideoComposer run's progress and its end: the output file, or null when composing
 * failed.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;

public interface Callback {
    void onProgress(int percent, String stage);

    void onComposed(File out);
}
