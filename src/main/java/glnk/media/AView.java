/*
 * A View that delegates its drawing to an AViewRenderer once one is attached through
 * setAViewRender.
 */
package glnk.media;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view that an AViewRenderer draws its frames into.
 */
public class AView extends View {
	private AViewRenderer mRenderer = null;

	public AView(Context context) {
		super(context);
	}

	public AView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAViewRender(AViewRenderer renderer) {
		mRenderer = renderer;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Until a renderer is attached, only the base View's drawing happens.
		if (mRenderer != null) {
			mRenderer.onRender(canvas);
		}
	}
}
