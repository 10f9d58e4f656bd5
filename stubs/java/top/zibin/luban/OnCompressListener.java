// Stand-in for the unavailable library Luban (top.zibin.luban): only the members this app calls.
// Written from the app's call sites, not from the library.
package top.zibin.luban;

import java.io.File;

/** Callbacks of one compression, all on the main thread. */
public interface OnCompressListener {
    /** Before the work starts. */
    void onStart();

    /** The compressed file (or the original when it was small enough). */
    void onSuccess(File file);

    void onError(Throwable e);
}
