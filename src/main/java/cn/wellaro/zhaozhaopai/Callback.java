/*
 * Receives the end of a VideoComposer run: the output file, or null when composing failed.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;

public interface Callback {
    void onComposed(File out);
}
