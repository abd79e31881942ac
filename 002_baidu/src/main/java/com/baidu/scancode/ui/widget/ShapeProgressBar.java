package com.baidu.scancode.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that counts down until the shown pay code expires: startPrograssBar starts it full, it
 * shrinks to empty over the refresh period, then calls onProgressRefresh.
 */
public class ShapeProgressBar extends View {

	/** Time for the ring to empty, the pay code's refresh period. */
	private static final long PERIOD_MS = 60 * 1000L;

	/** Redraw step. */
	private static final long TICK_MS = 500L;

	/**
	 * Told when the ring has run out.
	 */
	public interface ProgressRefreshListener {
		void onProgressRefresh();
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF mOval = new RectF();

	private int mRoundWidth = 4;

	private long mStartTime = -1;

	private ProgressRefreshListener mListener;

	private final Runnable mTicker = new Runnable() {
		@Override
		public void run() {
			if (mStartTime < 0) {
				return;
			}
			if (SystemClock.uptimeMillis() - mStartTime >= PERIOD_MS) {
				mStartTime = -1;
				invalidate();
				if (mListener != null) {
					mListener.onProgressRefresh();
				}
				return;
			}
			invalidate();
			mHandler.postDelayed(this, TICK_MS);
		}
	};

	public ShapeProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.rgb(0xfa, 0x5b, 0x5b));
		setClickable(true);
	}

	/**
	 * Stroke width of the ring in pixels.
	 */
	public void setRoundWidth(int px) {
		mRoundWidth = px;
		invalidate();
	}

	/**
	 * (Re)starts the ring full.
	 */
	public void startPrograssBar() {
		mStartTime = SystemClock.uptimeMillis();
		mHandler.removeCallbacks(mTicker);
		mHandler.postDelayed(mTicker, TICK_MS);
		invalidate();
	}

	public void setProgressRefreshListener(ProgressRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mStartTime < 0) {
			return;
		}
		float left = 1f - (float) (SystemClock.uptimeMillis() - mStartTime) / PERIOD_MS;
		if (left <= 0) {
			return;
		}
		float half = mRoundWidth / 2f;
		mOval.set(half, half, getWidth() - half, getHeight() - half);
		mPaint.setStrokeWidth(mRoundWidth);
		canvas.drawArc(mOval, -90, 360 * left, false, mPaint);
	}

	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeCallbacks(mTicker);
		super.onDetachedFromWindow();
	}
}
