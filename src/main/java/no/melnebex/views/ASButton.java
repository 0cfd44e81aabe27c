package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that shows its pressed state by dimming itself (alpha 0.5 while pressed).
 */
public class ASButton extends Button {

	public ASButton(Context context) {
		super(context);
	}

	public ASButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ASButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() ? 0.5f : 1f);
	}
}
