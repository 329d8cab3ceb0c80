package com.appnexus.oas.mobilesdk.utilities;

// Stand-in for a class of the ad SDK that the first commit lacks, written from its callers.
// The icons are drawn in code.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public enum Drawables {
	CLOSE, PAUSE, PLAY;

	private static final int SIZE_DP = 30;

	public Drawable decodeImage(Context context) {
		return new Icon(this, XUtility.getSizeInDP(context, SIZE_DP));
	}

	private static class Icon extends Drawable {
		private final Drawables kind;
		private final int size;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		Icon(Drawables kind, int size) {
			this.kind = kind;
			this.size = size;
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float w = b.width(), h = b.height();
			float cx = b.left + w / 2, cy = b.top + h / 2, r = Math.min(w, h) / 2;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x99000000);
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(r / 5);
			float a = r / 2;
			switch (kind) {
			case CLOSE:
				canvas.drawLine(cx - a, cy - a, cx + a, cy + a, paint);
				canvas.drawLine(cx - a, cy + a, cx + a, cy - a, paint);
				break;
			case PAUSE:
				canvas.drawRect(cx - a, cy - a, cx - a / 3, cy + a, paint);
				canvas.drawRect(cx + a / 3, cy - a, cx + a, cy + a, paint);
				break;
			case PLAY:
				Path path = new Path();
				path.moveTo(cx - a / 2, cy - a);
				path.lineTo(cx + a, cy);
				path.lineTo(cx - a / 2, cy + a);
				path.close();
				canvas.drawPath(path, paint);
				break;
			}
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}
}
