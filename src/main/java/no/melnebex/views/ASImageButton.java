package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Image button that shows its pressed state by dimming itself (alpha 0.5 while pressed).
 */
public class ASImageButton extends ImageButton {

	public ASImageButton(Context context) {
		super(context);
	}

	public ASImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ASImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() ? 0.5f : 1f);
	}
}
