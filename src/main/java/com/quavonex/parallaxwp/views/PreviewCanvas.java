/*
 * Downloads one bitmap per layer of an entry and animates the layers along a looping path, each
 * layer moving by an amount scaled by its index to give a parallax preview. setParallaxData builds
 * the per-layer arrays and loads bitmaps off the main thread; when every load has finished it sets
 * initialized and starts an AnimatorSet that drives percAnim from 0 to 1 twice, once with layers
 * reversed and once not, then restarts itself. Each percAnim change calls invalidate, which moves
 * the destination rects before onDraw draws them. The arrays are guarded by synchronizing on the
 * view, onMeasure forces the size and rescales the rects, and detaching stops both the animation
 * and the loading.
 */
package com.quavonex.parallaxwp.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;

import com.quavonex.parallaxwp.Utils;
import com.quavonex.parallaxwp.webstuff.InfoEntry;

import hugo.weaving.DebugLog;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import timber.log.Timber;

import static java.lang.Math.PI;
import static java.lang.Math.cos;
import static java.lang.Math.min;
import static java.lang.Math.sin;

public class PreviewCanvas extends View {

    private InfoEntry data;
    private Bitmap[] bitmaps;
    private Rect[] srcRect;
    private Rect[] dstRect;

    private String parallaxKey;
    private AnimatorSet animator;
    private Subscription loading;

    /**
     * Written by the ObjectAnimators through setPercAnim, in the range 0 to 1.
     */
    private float percAnim = 0;
    private int width;
    private int height;
    /**
     * Gates fixRectsDimens, fixRectPositions and onDraw so that none of them reads the rects or
     * bitmaps before every layer has loaded.
     */
    private boolean initialized = false;

    /**
     * Set to true by the start listener of the first pass and to false by that of the second, so
     * the passes alternate the layer direction.
     */
    private boolean inverted = false;
    /**
     * The smallest amount by which a scaled layer overshoots the view on either axis, capped at
     * 100 px; it bounds how far layers travel.
     */
    private int skew;

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public PreviewCanvas(Context context) {
        this(context, null);
    }

    public PreviewCanvas(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewCanvas(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setParallaxData(InfoEntry data, String parallaxKey) {

        this.data = data;
        this.parallaxKey = parallaxKey;

        // Holds the lock while swapping the arrays, because onDraw and the rect methods iterate
        // them under the same lock.
        synchronized (this) {
            bitmaps = new Bitmap[data.getNLayers()];
            srcRect = new Rect[data.getNLayers()];
            dstRect = new Rect[data.getNLayers()];

            for (int i = 0; i < data.getNLayers(); i++) {
                srcRect[i] = new Rect();
                dstRect[i] = new Rect();
            }
        }

        // Cleared before loading starts, so the new, still-null bitmaps are not drawn.
        initialized = false;

        // Each index becomes a tagged load Observable; toList then merge subscribes to all of
        // them, so bitmaps may arrive in any order and are stored by index.
        loading = Observable.range(0, data.getNLayers())
                  .map(index -> Utils.loadPicasso("http://media.example/minis/" + parallaxKey + "/" + index, getContext())
                          .map(bitmap -> Pair.create(bitmap, index)))
                  .toList()
                  .flatMap(list -> Observable.merge(list))
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribeOn(Schedulers.io())
                  .subscribe(pair -> {

                      bitmaps[pair.second] = pair.first;

                      // The source covers the whole bitmap, and the destination starts equal to it
                      // until fixRectsDimens resizes it.
                      srcRect[pair.second].set(0, 0, pair.first.getWidth(), pair.first.getHeight());
                      dstRect[pair.second].set(srcRect[pair.second]);

                  }, e -> Timber.w(e, "Boh bitmap?"), () -> {

                      // Reached only if every merged load completes; an error goes to the log
                      // instead, and the view stays uninitialized.
                      initialized = true;
                      startCircle();
                  });
    }

    @DebugLog
    private void startCircle() {

        // Cancelling marks the old set's end listener as cancelled, so it does not restart the old
        // loop.
        if (animator != null)
            animator.cancel();

        fixRectsDimens();

        ObjectAnimator regularAnimation = ObjectAnimator.ofFloat(this, "percAnim", 0f, 1f);
        regularAnimation.addListener(new MyStartListener(animator -> inverted = false));
        ObjectAnimator invertedAnimator = ObjectAnimator.ofFloat(this, "percAnim", 0f, 1f);
        invertedAnimator.addListener(new MyStartListener(animator -> inverted = true));

        animator = new AnimatorSet();
        animator.play(invertedAnimator).before(regularAnimation);

        // The duration set on the AnimatorSet applies to each child, so each pass lasts 10 s and a
        // full cycle lasts 20 s.
        animator.setDuration(10000);
        // Restarting on end gives an endless loop; a cancel stops it.
        animator.addListener(new MyEndListeer(anim -> anim.start()));
        animator.start();
    }

    public void setPercAnim(float percAnim) {
        this.percAnim = percAnim;
        invalidate();
    }

    private void fixRectsDimens() {

        if (!initialized)
            return;

        synchronized (this) {
            skew = Integer.MAX_VALUE;

            for (int i = 0; i < dstRect.length; i++) {
                Rect dstRectSingle = dstRect[i];
                Rect srcRectSingle = srcRect[i];

                dstRectSingle.set(srcRectSingle);

                // Both axes scale by 1.25 (500/400 and 650/520). For a 400x520 view the rect is
                // 500x650, so the overshoots are 100 and 130 and skew becomes 100.
                dstRectSingle.right = (int) (width / 400f * 500);
                dstRectSingle.bottom = (int) (height / 520f * 650);

                skew = min(skew, min(dstRectSingle.width() - width, dstRectSingle.height() - height));
            }

            Timber.d("Skew: %s", skew);

            skew = min(skew, 100);

            Timber.d("Skew: %s", skew);
        }
    }

    /**
     * x and y trace a closed three-part path that starts and ends at (0,0). At 0.25 it reaches
     * (-1,0) and at 0.75 it reaches (0,1), so the pieces join and the loop has no jump.
     */
    private double x(float percAnim) {
        if (percAnim <= 0.25f) {
            return cos(percAnim * PI * 2 * 2) / 2 - 0.5;
        } else if (percAnim >= 0.75f) {
            return cos(PI / 2 + (percAnim - 0.75) * PI * 2 * 2);
        } else {
            return cos(PI + (percAnim - 0.25f) * PI * 2 * 1.5);
        }
    }

    private double y(float percAnim) {
        if (percAnim <= 0.25f) {
            return sin(percAnim * PI * 2 * 2);
        } else if (percAnim >= 0.75f) {
            return sin(PI / 2 + (percAnim - 0.75) * PI * 2 * 2) / 2 + 0.5;
        } else {
            return sin(PI + (percAnim - 0.25f) * PI * 2 * 1.5);
        }
    }

    private int inverted() {
        // With n layers the factor inverted()+i+1 runs from 1 to n normally and from -n to -1 when
        // inverted, e.g. n=3 gives 1,2,3 or -3,-2,-1.
        return inverted ? -(dstRect.length + 1) : 0;
    }

    private void fixRectPositions() {

        if (!initialized)
            return;

        synchronized (this) {

            final float perc = percAnim;

            for (int i = 0; i < dstRect.length; i++) {
                Rect dstRectSingle = dstRect[i];

                // The offset is the path coordinate times a step of skew/2/(n+1) times the layer
                // factor, minus skew/2, minus half the spare overshoot. Example: skew 100, n 3, a
                // rect 500 wide in a 400 view, layer 0: step 12.5, so left moves between -62.5 and
                // -50.
                dstRectSingle.offsetTo((int) (x(perc) * ((skew / 2.0f / (dstRect.length + 1)) * (inverted() + i + 1)) - skew / 2 - (dstRectSingle.width() - width - skew) / 2),
                        (int) (y(perc) * ((skew / 2.0f / (dstRect.length + 1)) * (inverted() + i + 1)) - skew / 2 - (dstRectSingle.height() - height - skew) / 2));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Force a 400:520 aspect ratio based on the measured width
        if (((float) getMeasuredWidth()) / getMeasuredHeight() != 400f / 520f) {
            Timber.d("fixed dimension");

            setMeasuredDimension(getMeasuredWidth(), (int) (getMeasuredWidth() * 520f / 400f));
        }

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        Timber.d("W:%d H: %d", width, height);

        // Rescales the rects to the new size; this does nothing until the bitmaps have loaded.
        fixRectsDimens();
    }

    @DebugLog
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        Timber.d("DETACHED DIOCUAN %s", this);

        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Stops any downloads still pending, so no callback writes into the arrays after detach.
        if (loading != null)
            loading.unsubscribe();
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Every repaint request, including each one from setPercAnim, moves the rects before the
        // next onDraw pass.
        fixRectPositions();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!initialized)
            return;

        synchronized (this) {

            for (int i = 0; i < bitmaps.length; i++) {

                Bitmap b = bitmaps[i];
                Rect src = srcRect[i];
                Rect dst = dstRect[i];

                if (b == null)
                    Timber.d("PORCODIO? %s", this);

                canvas.drawBitmap(b, src, dst, null);
            }
        }
    }

    /**
     * Calls the action only when the animation starts; the other callbacks do nothing.
     */
    private static class MyStartListener implements Animator.AnimatorListener {

        protected Action1<Animator> action;

        public MyStartListener(Action1<Animator> action) {
            this.action = action;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            action.call(animation);
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    }

    private static class MyEndListeer extends MyStartListener {

        /**
         * Android calls onAnimationEnd after onAnimationCancel, and this flag keeps a cancelled
         * set from restarting; once set it stays true.
         */
        private boolean cancelled;

        public MyEndListeer(Action1<Animator> action) {
            super(action);
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (cancelled)
                return;

            action.call(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    }
}
