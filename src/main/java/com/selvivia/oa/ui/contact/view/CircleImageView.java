/*
 * Draws the image as a disc. rebuild turns whatever drawable is set into a bitmap and a clamped
 * BitmapShader. onDraw then maps that shader onto the largest circle that fits the padded view and
 * strokes the border ring around it. Every image setter ends in rebuild, so bitmap and shader
 * follow the current drawable. onDraw only works out the scale and offset for the current size.
 */
package com.selvivia.oa.ui.contact.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selvivia.oa.R;

/**
 * An ImageView that draws its image cropped to a circle (centre crop) inside a ring of
 * border_width in border_color (attrs border_width, default 0, and border_color, default black).
 */
public class CircleImageView extends ImageView {

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();
	/**
	 * The border thickness in pixels, read once in the constructor; it also serves as the stroke
	 * width.
	 */
	private int borderWidth;
	private Bitmap bitmap;
	/**
	 * This is null when there is no drawable, and onDraw then draws only the border.
	 */
	private BitmapShader shader;

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.BLACK));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		// The stroke width equals borderWidth, so onDraw can centre the ring on the radius minus
		// half of it.
		borderPaint.setStrokeWidth(borderWidth);
		rebuild();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		// setImageBitmap comes here too.
		super.setImageDrawable(drawable);
		rebuild();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		rebuild();
	}

	@Override
	public void setImageURI(Uri uri) {
		super.setImageURI(uri);
		rebuild();
	}

	/** Takes the current drawable as a bitmap for the circle. */
	private void rebuild() {
		if (bitmapPaint == null) {
			// Called from ImageView's constructor, before the fields exist; the constructor calls again.
			return;
		}
		Drawable drawable = getDrawable();
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else if (drawable != null) {
			// A drawable without a size reports -1, and createBitmap rejects sizes below 1, so
			// such a drawable is rendered into a bitmap of at least 1 by 1.
			int w = Math.max(drawable.getIntrinsicWidth(), 1);
			int h = Math.max(drawable.getIntrinsicHeight(), 1);
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, w, h);
			drawable.draw(canvas);
		} else {
			bitmap = null;
		}
		// CLAMP repeats the edge pixels, but the centre-crop scale in onDraw keeps the whole
		// circle over the bitmap itself.
		shader = bitmap == null ? null
				: new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		bitmapPaint.setShader(shader);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// The circle fits the smaller padded side; for example, a 100 by 80 view with no padding
		// gives radius 40, centred at (50, 40).
		float radius = Math.min(w, h) / 2f;
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		if (shader != null) {
			float imageRadius = radius - borderWidth;
			// The scale makes the shorter bitmap side span the image diameter. With borderWidth 4
			// the image radius is 36, so a 200 by 100 bitmap gets max(72/200, 72/100) = 0.72 and
			// becomes 144 by 72.
			float scale = Math.max(2 * imageRadius / bitmap.getWidth(), 2 * imageRadius / bitmap.getHeight());
			shaderMatrix.setScale(scale, scale);
			// This shifts the scaled bitmap so its centre meets the circle's centre. In the
			// example the bitmap is moved by cx - 72 and cy - 36, so the long side is cropped
			// equally on both ends.
			shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
			shader.setLocalMatrix(shaderMatrix);
			canvas.drawCircle(cx, cy, imageRadius, bitmapPaint);
		}
		if (borderWidth > 0) {
			// A stroke straddles its path, so radius - borderWidth / 2 puts the ring between the
			// image edge and the outer radius; in the example it covers 36 to 40.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
