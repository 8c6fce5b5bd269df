/*
 * Shows pressed feedback on an ImageView and gates clicks on an enabled flag. A down event either
 * swaps in a touch image or tints the picture with a color filter. Up or cancel posts mClearTask
 * 100 ms later, and dragging outside the bitmap's bounds posts it at once. mIsTouch pairs each
 * touchStart with one touchEnd, and mClearHandler runs the delayed reset. The android:onClick
 * method named in XML is resolved by reflection on the context and runs only while the view is
 * enabled, and setEnable switches between the disabled and normal images.
 */
package original.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.mitenex.odoritagirl.R;

public class TouchableImageView  extends ImageView {
    private int mTouchColor;           // タッチ時の色
    private int mTouchImage;           // タッチ時の画像
    private int mNormalImage;          // 通常時の画像
    private int mDisableImage;         // 無効時の画像
    /**
     * Bitmap of the src drawable captured at construction, used to restore the normal look after a
     * touch image or when the view is re-enabled.
     */
    private Bitmap mNormalBitmap;
    private PorterDuffColorFilter mColorFilter; // ColorFilter

    /**
     * The Handler binds to the constructing thread's looper, so mClearTask runs on that thread.
     */
    private Handler mClearHandler = new Handler();
    /**
     * These are bitmap pixel sizes that ACTION_MOVE compares with view-relative touch coordinates;
     * for a 200x80 bitmap, touches stay valid within x 0..200 and y 0..80.
     */
    private int mImageW = 0;           // 画像の横幅
    private int mImageH = 0;           // 画像の縦幅

    /**
     * True between touchStart and touchEnd, so a second down does not reapply the look and a
     * second end does not post again.
     */
    private boolean mIsTouch = false;   // 押したかどうか
    private boolean mIsDisable = false; // 押せないようにしたい場合

    public TouchableImageView(Context context, AttributeSet attrs) {
        super(context,  attrs );

        // ===== XMLに設定した項目を取得するための設定 =====
        TypedArray ta =context.obtainStyledAttributes(attrs, R.styleable.TouchableImageView);

        // タッチ時の色
        mTouchColor = ta.getColor(R.styleable.TouchableImageView_touchColor, 0x55000000);
        // タッチ時の画像（0の場合は指定なし）
        mTouchImage = ta.getResourceId(R.styleable.TouchableImageView_touchImage, 0);
        // 通常時の画像
        mNormalImage = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android","src",0);
        // 無効時の画像（0の場合は指定なし）
        mDisableImage = ta.getResourceId(R.styleable.TouchableImageView_disableImage, 0);
        // SRC_ATOP draws the color only over the image's existing pixels, so transparent areas
        // stay untinted.
        mColorFilter = new PorterDuffColorFilter(mTouchColor, PorterDuff.Mode.SRC_ATOP);
        // ビットマップからイメージサイズを取得
        BitmapDrawable bitmapDrawable = (BitmapDrawable) getDrawable();
        // Construction requires android:src to be a bitmap image, because the drawable is cast to
        // BitmapDrawable and its bitmap is read here.
        mNormalBitmap = bitmapDrawable.getBitmap();
        mImageW = mNormalBitmap.getWidth();
        mImageH = mNormalBitmap.getHeight();

        // ===== タッチイベントを定義 =====
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch( event.getAction() ) {
                    // 「押された」場合
                    case MotionEvent.ACTION_DOWN:
                        touchStart();
                        break;
                    // 「離れた」場合
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The pressed look stays visible for 100 ms after release or cancel.
                        touchEnd(100);
                        break;
                    // 指が移動した場合
                    case MotionEvent.ACTION_MOVE:
                        // 画像の外に出たら処理を取り消す
                        if( event.getX() < 0 || mImageW < event.getX()
                                || event.getY() < 0 || mImageH < event.getY() ) {
                            // Dragging off the image, for example to x = -5, removes the pressed
                            // look at once; because mIsTouch is now false, the later UP does
                            // nothing.
                            touchEnd(0);
                        }
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs and can deliver the click.
                return false;
            }
        });

        // ===== onClickを定義 =====
        final String methodName = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android",
                "onClick");
        // The listener is installed only for a non-blank android:onClick, and it replaces any
        // listener set earlier so the XML method runs only while the view is enabled.
        if( methodName != null && methodName.trim().length() > 0 ) {
            setOnClickListener(new OnClickListener() {
                private Method mHandler;
                @Override
                public void onClick(View v) {
                    // A click on a disabled view is dropped without calling anything.
                    if( isEnable() ) {
                        if( mHandler == null ) {
                            try {
                                // getMethod finds only public methods, including inherited ones,
                                // that take a single View; caching the result in mHandler means
                                // the lookup runs on the first click only.
                                mHandler = getContext().getClass().getMethod(methodName, new Class[] { View.class });
                            } catch (NoSuchMethodException e) {
                                // The error message names the view's resource entry only when the
                                // view has an id.
                                int id = getId();
                                String idText = id == NO_ID ? "" : " with id '"
                                        + getContext().getResources().getResourceEntryName(
                                        id) + "'";
                                throw new IllegalStateException("Could not find a method " +
                                        methodName + "(View) in the activity "
                                        + getContext().getClass() + " for onClick handler"
                                        + " on view " + TouchableImageView.this.getClass() + idText, e);
                            }
                        }
                        try {
                            // The method is invoked on the context, which must declare it, and the
                            // view itself is passed as the argument.
                            mHandler.invoke(getContext(), new Object[] { TouchableImageView.this });
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(
                                    "Could not execute non "
                                            + "public method of the activity", e);
                        } catch (InvocationTargetException e) {
                            throw new IllegalStateException(
                                    "Could not execute "
                                            + "method of the activity", e);
                        }
                    }
                }
            });
        }

        // The TypedArray is recycled after every attribute has been read from it.
        ta.recycle();
    }



    /**
     * (実行可能な場合)タッチ開始
     */
    public void touchStart() {
        // The call is ignored while the view is already pressed or is disabled.
        if( !mIsTouch && isEnable() ) {
            // A reset still pending from the last release would clear this press's look.
            mClearHandler.removeCallbacks(mClearTask);

            // A touch image of 0 means none was set, so the current picture is tinted with the
            // color filter instead.
            if( mTouchImage > 0 ) {
                // タッチ時の画像を読み込む
                setImageResource(mTouchImage);
            } else {
                // ImageViewに色をつける
                setColorFilter(mColorFilter);
            }
            mIsTouch = true;
        }
    }

    /**
     * (実行中の場合)タッチ終了
     */
    public void touchEnd(int duration) {
        // Only an active press is ended, so repeated calls post nothing extra.
        if( mIsTouch ) {
            // タッチ時の画像を元に戻す（遅延させる）
            mClearHandler.postDelayed(mClearTask, duration);
            mIsTouch = false;
        }
    }

    /**
     * 実行が可能な状態であるかどうかを判定
     * @return boolean(false: 実行不可)
     */
    public boolean isEnable() {
        return !mIsDisable;
    }

    /**
     * 押せるようにするか否かを指定
     * @param enable boolean(false: 実行不可)
     */
    public void setEnable(boolean enable) {
        mIsDisable = !enable;
        // Without a disabled image, setEnable(false) keeps the normal image and only blocks
        // presses and clicks.
        if( mIsDisable && mDisableImage != 0 ) {
            // 無効時の画像をセットする
            setImageResource(mDisableImage);
        } else {
            // Without a disabled image a disabled view keeps the normal one. The bitmap captured
            // at construction is preferred over the resource id.
            if (mNormalBitmap != null) {
                setImageBitmap(mNormalBitmap);
            } else {
                // 通常時の画像をセットする
                setImageResource(mNormalImage);
            }
        }
    }

    /**
     * 「押された」状態かどうかを判定
     * @return boolean(true: 押された)
     */
    public boolean isTouch() {
        return mIsTouch;
    }

    public void setTouchColor(int color) {
        mTouchColor = color;
        // A new filter is built so that the next press uses the new color; a tint already showing
        // keeps the old color until it is cleared.
        mColorFilter = new PorterDuffColorFilter(mTouchColor, PorterDuff.Mode.SRC_ATOP);
    }

    public int getTouchColor() {
        return mTouchColor;
    }

    /**
     * 通常時に戻すための処理
     */
    private Runnable mClearTask = new Runnable() {
        // The bitmap is restored only when a touch image was swapped in and the view is still
        // enabled, so a disabled image set in the meantime stays; the color filter is cleared in
        // every case.
        public void run() {
            // 押された時の画像を設定した場合は通常時の画像にする（無効時の画像は残す）
            if( mTouchImage > 0 && mNormalBitmap != null && isEnable() ) {
                setImageBitmap(mNormalBitmap);
            }
            clearColorFilter();
        }
    };
}
