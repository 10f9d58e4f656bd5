// Stand-in for the unavailable library Luban (top.zibin.luban): only the members this app calls.
// Written from the app's call sites, not from the library.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Image compression. Luban.with(context).load(path)...launch() works on a background thread:
 * a file smaller than ignoreBy KB comes back as it is; a larger one is decoded with a
 * power-of-two inSampleSize and then scaled so that its longer side is at most
 * {@link #MAX_SIDE} px, turned upright from its EXIF orientation, and written as JPEG
 * (quality {@link #QUALITY}) under a unique name into the target folder (default: the app cache
 * folder). onStart, then onSuccess or onError, are delivered on the main thread for each file.
 */
public class Luban {
    public static final int MAX_SIDE = 1280;
    public static final int QUALITY = 60;
    /** Default ignoreBy, in KB. */
    public static final int DEFAULT_IGNORE_KB = 100;

    private Luban() {
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private final List<String> paths = new ArrayList<>();
        private int ignoreKb = DEFAULT_IGNORE_KB;
        private String targetDir;
        private OnCompressListener listener;

        Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder load(String path) {
            paths.add(path);
            return this;
        }

        /** Files under this many KB are not compressed. */
        public Builder ignoreBy(int kb) {
            this.ignoreKb = kb;
            return this;
        }

        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        public Builder setCompressListener(OnCompressListener listener) {
            this.listener = listener;
            return this;
        }

        /** Compresses every loaded path on a background thread. */
        public void launch() {
            final List<String> work = new ArrayList<>(paths);
            final int ignore = ignoreKb;
            final String dir = targetDir;
            final OnCompressListener callback = listener;
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (final String path : work) {
                        post(main, callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.onStart();
                            }
                        });
                        try {
                            final File result = compress(path, ignore, dir);
                            post(main, callback, new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(result);
                                }
                            });
                        } catch (final Throwable e) {
                            post(main, callback, new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(e);
                                }
                            });
                        }
                    }
                }
            }, "luban").start();
        }

        private static void post(Handler main, OnCompressListener callback, Runnable r) {
            if (callback != null) {
                main.post(r);
            }
        }

        private File compress(String path, int ignore, String dir) throws IOException {
            if (path == null) {
                throw new FileNotFoundException("no image path");
            }
            File source = new File(path);
            if (!source.isFile()) {
                throw new FileNotFoundException(path);
            }
            if (source.length() < ignore * 1024L) {
                return source;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("not an image: " + path);
            }
            int longer = Math.max(options.outWidth, options.outHeight);
            int sample = 1;
            // The largest power of two that keeps the longer side at least MAX_SIDE; fit() then
            // scales the rest of the way down.
            while (longer / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap == null) {
                throw new IOException("cannot decode: " + path);
            }
            bitmap = fit(bitmap, orientationDegrees(path));

            File folder = dir != null && dir.length() > 0 ? new File(dir) : context.getCacheDir();
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new IOException("cannot create folder: " + folder);
            }
            File target = File.createTempFile("luban_" + System.currentTimeMillis() + "_", ".jpg", folder);
            OutputStream out = new FileOutputStream(target);
            try {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                    throw new IOException("cannot write JPEG: " + target);
                }
            } finally {
                out.close();
                bitmap.recycle();
            }
            return target;
        }

        /** Rotates upright, scales so the longer side is at most MAX_SIDE, and drops alpha. */
        private static Bitmap fit(Bitmap bitmap, int degrees) {
            int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
            float scale = longer > MAX_SIDE ? MAX_SIDE / (float) longer : 1f;
            if (degrees != 0 || scale != 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postRotate(degrees);
                Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (transformed != bitmap) {
                    bitmap.recycle();
                    bitmap = transformed;
                }
            }
            if (bitmap.hasAlpha()) {
                // JPEG has no alpha: put transparent parts on white rather than black.
                Bitmap opaque = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(opaque);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(bitmap, 0, 0, null);
                bitmap.recycle();
                bitmap = opaque;
            }
            return bitmap;
        }

        private static int orientationDegrees(String path) {
            try {
                int orientation = new ExifInterface(path).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (Exception e) {
                return 0;
            }
        }
    }
}
