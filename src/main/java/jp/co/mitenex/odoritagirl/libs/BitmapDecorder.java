/*
 * Decodes bitmaps either from resources or from a path, which is tried first as an asset and then
 * as a file. Returns null when nothing is found or the data cannot be decoded. Path decoding
 * shares one static options object, set up once in the static initializer for full-size ARGB_8888
 * pixels.
 */
package jp.co.mitenex.odoritagirl.libs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * ビットマップ生成ファクトリークラス
 */
public class BitmapDecorder {

    private static BitmapFactory.Options mOpts;
    private static final Bitmap.Config CONFIG = Bitmap.Config.ARGB_8888;
    static {
        mOpts = new BitmapFactory.Options();
        // A sample size of 1 decodes at full resolution, and bounds-only mode is off so that
        // pixels are actually loaded.
        mOpts.inSampleSize = 1;
        mOpts.inPreferredConfig = CONFIG;
        mOpts.inJustDecodeBounds = false;
        mOpts.inPurgeable = true;
        try {
            // フィールドが存在しない場合は例外を無視する
            Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
            f.setBoolean(mOpts, true);
        } catch (IllegalAccessException e) {
        } catch (NoSuchFieldException e) {
        }
    }

    /**
     * リソースからビットマップインスタンスを生成する
     * @param resId リソースID
     */
    public static Bitmap decodeBitmap(Context context, int resId) {
        Bitmap bitmap = null;
        InputStream inputStream = null;

        // Uses the default decode options rather than the shared mOpts.
        try {
            // Bitmapインスタンス作成
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;
    }

    /**
     * アセット、またはファイルパスからビットマップインスタンスを生成する
     * ファイルが見つからない場合はnullを返却する
     * @param path ファイルまでのパス
     */
    public static Bitmap decodeBitmap(Context context, String path) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // The asset lookup comes first. Any IOException, including a missing asset, falls
            // through to treating the same path as a file.
            inputStream = context.getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(inputStream, null, mOpts);
        } catch (IOException e) {
            try {
                // A missing file is caught and leaves the result null, and BitmapFactory itself
                // returns null for data it cannot decode.
                inputStream = new FileInputStream(path);
                bitmap = BitmapFactory.decodeStream(inputStream, null, mOpts);
            } catch (FileNotFoundException e1) {
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e2) {
                    }
                }
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return bitmap;    }
}
