package no.melnebex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import no.melnebex.mellorautils.R;

/**
 * ImageView whose height follows its width: height = width / aspectRatio (attr aspectRatio, width
 * divided by height, e.g. 1.5 for 3:2). Without the attr (or with 0) it measures as an ImageView.
 */
public class FixedRatioImageView extends ImageView {

	private float aspectRatio;

	public FixedRatioImageView(Context context) {
		super(context);
	}

	public FixedRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FixedRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView, defStyle, 0);
		aspectRatio = a.getFloat(R.styleable.FixedRatioImageView_aspectRatio, 0);
		a.recycle();
	}

	public void setAspectRatio(float aspectRatio) {
		this.aspectRatio = aspectRatio;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (aspectRatio > 0) {
			int width = getMeasuredWidth();
			setMeasuredDimension(width, Math.round(width / aspectRatio));
		}
	}
}
