// Stands for top.zibin.luban.OnCompressListener (Luban 1.1.8, not served anywhere): the callbacks
// of one compression, all on the main thread.
package top.zibin.luban;

import java.io.File;

public interface OnCompressListener {
    /** Called before compressing starts. */
    void onStart();

    /** Called with the compressed file, or the original when it was small enough already. */
    void onSuccess(File file);

    /** Called when the picture could not be read or written. */
    void onError(Throwable e);
}
