/*
 * Orders files newest first by last-modified time.
 */
package cn.wellaro.zhaozhaopai;

import java.io.File;
import java.util.Comparator;

final class NewestFirstComparator implements Comparator {
    @Override
    public final int compare(Object oa, Object ob) {
        File a = (File) oa, b = (File) ob;
        // Arguments are swapped, so larger timestamps sort first; equal times compare as 0.
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
