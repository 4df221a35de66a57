/*
 * Draws one offer as a tappable banner row: an icon on the left, the offer name and its completion
 * note in the top half, and a description in the bottom half that is word-wrapped and cross-faded
 * one line at a time. Touch and center/enter key handling send a finished press to showPopup.
 * showPopup lays a small panel with an action button over the activity's content and pauses the
 * parent banner's refresh until hidePopup runs, which happens from the button, a tap on the panel
 * or a five-second timer. The action button may queue a download or open a market URL, then starts
 * a two-stage icon animation that drawContent advances frame by frame through the animation
 * fields. For type 2 offers, layout depends on measureHeight having run first, because it rewrites
 * the shared iconSize and the paint's text size.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.offer.model.Offer;
import com.wiyun.offer.model.OfferDatabase;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

class AdContainer extends View {

    //初始大小（宽度）
    private static int iconSize = 40;

    /**
     * A description line stays still for at least this many ms before the cross-fade to the next
     * line starts.
     */
    private final static int SHOW_LINE_DURATION = 5000;
    /**
     * Length of the cross-fade in ms; alpha falls linearly from 1 to 0 over it.
     */
    private final static int SCROLL_LINE_DURATION = 1000;
    /**
     * Redraw interval while fading, about 20 frames per fade.
     */
    private final static int SCROLL_FRAME_DURATION = 50;
    /**
     * Redraw interval while a line is still. The 5000 ms hold is only checked on these redraws, so
     * with no other invalidation a fade begins at the first redraw after 5 s, e.g. at 6 s.
     */
    private final static int NORMAL_FRAME_DURATION = 3000;

    private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    private final Offer ad;
    /**
     * Wrapped description, built on the first draw and reused afterwards; lineIndex is the entry
     * currently shown.
     */
    private String[] lines;
    private int lineIndex;

    private int backgroundColor = 0xFF000000;
    private int textColor = 0xFFFFFFFF;
    /**
     * The next three fields drive the fade: scrolling marks an active fade, scrollStartTime is
     * when it began, and lineShownTime is when the current line became still.
     */
    private boolean scrolling;
    private long scrollStartTime;
    private long lineShownTime;
    private Paint paint;
    /**
     * Large image decoded lazily for the spinning stage of the icon animation. It is recycled and
     * cleared when the view is detached.
     */
    private Bitmap iconBitmap;
    /**
     * Current stage's animation: a scale set in step 0, a rotation in step 1. animStartTime bounds
     * the whole sequence, and transformation is reused on each frame.
     */
    private Animation animation;
    private boolean animating;
    private int animStep;
    private Transformation transformation = new Transformation();
    private long animStartTime;

    /**
     * popupShowing guards against building a second popup. dismissTask is the pending auto-hide,
     * run on the shared timer.
     */
    private boolean popupShowing;
    private PopupLayer popup;
    private Timer timer = new Timer();
    private TimerTask dismissTask;
    /**
     * Parent banner whose refresh timer is paused while the popup shows. setBanner must be called
     * before any click reaches showPopup.
     */
    private OfferBanner banner;

    public AdContainer(Context context, Offer ad) {
        super(context);

        this.ad = ad;

        // Without an offer the view takes no focus or clicks, and onDraw skips all content.
        if (ad != null) {
            setFocusable(true);
            setClickable(true);
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        // getTextSize gives a fixed 14 px here; fitTextSize may replace it during measuring.
        paint.setTextSize(getTextSize());
        paint.setFakeBoldText(true);
    }

    /**
     * Trims a wrapped line. A line that starts a paragraph only loses its trailing whitespace,
     * any other line is trimmed on both sides.
     */
    private static String trim(String string, boolean start) {
        // Walks back from the last char over anything at or below a space, e.g. "ab  " gives st =
        // 1 and returns "ab".
        if (start) {
            int len = string.length();
            int st = len - 1;
            while (st >= 0 && string.charAt(st) <= ' ') {
                st--;
            }

            return st <= 0 ? string : string.substring(0, st + 1);
        } else {
            return string.trim();
        }
    }

    /**
     * Lays out the icon, name, summary and description rectangles from the view's height, paints
     * them in pressed or normal colors, then draws the icon, possibly through the current
     * animation frame. When the frame's animation has ended, it advances to the next stage.
     */
    private void drawContent(Canvas canvas) {
        Rect clip = new Rect(0, 0, getWidth(), getHeight());
        Bitmap bitmap = ad.getIcon();
        Rect iconBounds = null;

        int height = clip.height();
        // Nothing is laid out until the view has a positive height.
        if (height <= 0) {
            return;
        }

        int iconLeft;
        int iconTop;
        int iconWidth;
        int iconHeight;

        //图标布局
        Rect descBounds;
        Rect nameBounds;
        Rect summaryBounds;
        if (bitmap != null) {
            int bW = bitmap.getWidth();
            int bH = bitmap.getHeight();

            // A square icon larger than iconSize, or smaller than 67% of the height, is drawn at
            // iconSize. With height 50 and iconSize 40, 48x48 becomes 40, 36x36 stays (72%), and
            // 30x30 grows to 40 (60%).
            if (bW == bH) {
                if (bW > iconSize || (bW * 100 / height) < 67) {
                    bW = iconSize;
                }

                // Centers the icon in a height-by-height square, e.g. (50 - 40) / 2 = 5 gives icon
                // bounds 5..45. The same gap then separates the icon from the text at x = 50.
                iconLeft = (height - bW) / 2;
                iconTop = (height - bW) / 2;
                iconWidth = bW;
                iconHeight = bW;

                iconBounds = new Rect(clip.left + iconLeft, clip.top + iconTop,
                        clip.left + iconLeft + iconWidth,
                        clip.top + iconTop + iconHeight);

                descBounds = new Rect(iconBounds.right + iconLeft, clip.bottom / 2, clip.right, clip.bottom);
                // The name box's right edge is measured from x = 0 (iconSize + text width + 16),
                // not from the icon's right edge. The summary box hugs the right edge.
                nameBounds = new Rect(iconBounds.right + iconLeft, clip.top, iconSize + (int) paint.measureText(ad.getName()) + 16, clip.bottom / 2);
                summaryBounds = new Rect(clip.right - (int) paint.measureText(ad.getCompleteEvent()) - 8, clip.top, clip.right, clip.bottom / 2);
            } else {
                boolean isWide = bW > bH;
                //调整大小
                int size = (bW > bH ? bW : bH);
                // The longer side is clamped to iconSize and the aspect ratio is kept. An 80x40
                // icon with iconSize 40 becomes 40x20, placed at left (50-40)/2 = 5 and top
                // (50-20)/2 = 15.
                if (size > iconSize || (size * 100 / height) < 67) {
                    size = iconSize;
                    if (isWide) {
                        bH = bH * size / bW;
                        bW = size;
                    } else {
                        bW = bW * size / bH;
                        bH = size;
                    }
                }
                iconLeft = (height - bW) / 2;
                iconTop = (height - bH) / 2;
                iconWidth = bW;
                iconHeight = bH;

                iconBounds = new Rect(clip.left + iconLeft, clip.top + iconTop,
                        clip.left + iconWidth + iconLeft,
                        clip.top + iconTop + iconHeight);

                descBounds = new Rect(iconBounds.right + iconLeft, clip.bottom / 2, clip.right, clip.bottom);

                nameBounds = new Rect(iconBounds.right + iconLeft, clip.top, iconSize + (int) paint.measureText(ad.getName()) + 16, clip.bottom / 2);
                summaryBounds = new Rect(clip.right - (int) paint.measureText(ad.getCompleteEvent()) - 40, clip.top, clip.right, clip.bottom / 2);
            }
        } else {
            // Without an icon the description uses the full height, inset 8 px on each side, and
            // no name or summary is drawn.
            descBounds = new Rect(clip.left + 8, clip.top, clip.right - 8, clip.bottom);
            nameBounds = null;
            summaryBounds = null;
        }

        // Pressed state shows only an amber background and black description, with no name,
        // summary or focus border.
        if (isPressed()) {
            drawBackground(canvas, clip, 0xFFFFB400);
            drawScrollingText(canvas, descBounds, 0xFF000000);
        } else {
            drawBackground(canvas, clip, backgroundColor);
            drawScrollingText(canvas, descBounds, textColor);
            if (nameBounds != null) {
                drawName(canvas, nameBounds, textColor);
            }
            // Assumes the parent is an OfferBanner; its isHidePoints setting suppresses the
            // summary.
            if (summaryBounds != null && !((OfferBanner) getParent()).isHidePoints()) {
                drawSummary(canvas, summaryBounds, textColor);
            }
            if (hasFocus()) {
                // Moves the top edge down one pixel only while the focus border is drawn.
                clip.top++;
                drawBorder(canvas, clip);
                clip.top--;
            }
        }

        boolean inAnimation = false;

        if (bitmap != null) {
            // Hard stop 4200 ms after start, the 600 ms scale plus the 3600 ms spin, so the view
            // never stays unclickable if a stage fails to finish.
            if (animating && SystemClock.uptimeMillis() - animStartTime > 4200) { // 3.6s旋转+0.6s拉伸
                animation = null;
                animating = false;
                setClickable(true);
            }

            if (animating) {
                if (!animation.isInitialized()) {
                    // Sizes the animation to an iconSize-wide box inside a parent as tall as the
                    // view, before the first frame.
                    animation.initialize(this.iconSize, this.iconSize, this.iconSize, height);
                }

                long time = SystemClock.uptimeMillis();

                // getTransformation returns false once the current stage has finished. That false
                // value is what triggers the stage switch below.
                inAnimation = animation.getTransformation(time, transformation);
                if (inAnimation) {
                    // The frame's matrix is applied on top of the canvas's current matrix, and the
                    // save/restore pair keeps it off everything drawn later.
                    Matrix m = canvas.getMatrix();
                    canvas.save();
                    m.preConcat(transformation.getMatrix());
                    canvas.setMatrix(m);
                    // Step 0 scales the offer's own icon. Step 1 spins the large bitmap in the
                    // same bounds.
                    Bitmap bmp = animStep == 0 ? bitmap : iconBitmap;
                    drawIcon(canvas, iconBounds, bmp);
                    canvas.restore();
                }
            } else {
                drawIcon(canvas, iconBounds, bitmap);
            }
        }

        if (bitmap != null && animating) {
            if (!inAnimation) {
                switch (animStep) {
                    case 0:
                        if (iconBitmap == null) {
                            try {
                                // Out of memory while decoding is swallowed; the null check below
                                // then ends the animation.
                                iconBitmap = OfferUtils.decodeBitmap(OfferImages.pngDataLarge, 0, OfferImages.pngDataLarge.length);
                            } catch (OutOfMemoryError ignored) {
                            }
                        }
                        if (iconBitmap == null) {
                            animation = null;
                            animating = false;
                            setClickable(true);
                            break;
                        }
                        // Three full turns over 3600 ms around (h/2, h/2). With 36 steps the icon
                        // jumps 30 degrees every 100 ms instead of turning smoothly.
                        RotateAnimation rotate = new RotateAnimation(0, 1080, getHeight() / 2, getHeight() / 2);
                        rotate.setDuration(3600);
                        rotate.setInterpolator(new StepInterpolator(36));
                        rotate.setRepeatMode(RotateAnimation.INFINITE);
                        rotate.setStartTime(Animation.START_ON_FIRST_FRAME);
                        animation = rotate;
                        animStep++;
                        break;
                    case 1:
                        animation = null;
                        animating = false;
                        setClickable(true);
                        break;
                }
            }
            // Keeps requesting frames for as long as the animation runs.
            invalidate();
        }
    }

    private static void drawBorder(Canvas canvas, Rect bounds) {
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(0xFFEE7F27);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setPathEffect(new CornerPathEffect(3));

        Path borderPath = new Path();
        borderPath.addRoundRect(new RectF(bounds), 3, 3, Path.Direction.CW);
        canvas.drawPath(borderPath, borderPaint);
    }

    /**
     * Two passes over the same rectangle: a solid fill, then a vertical gradient from translucent
     * white at the top to fully transparent at y = bounds.height(), giving a glossy look.
     */
    private static void drawBackground(Canvas canvas, Rect bounds, int color) {
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(color);
        backgroundPaint.setAntiAlias(true);
        canvas.drawRect(bounds, backgroundPaint);
        backgroundPaint.setShader(
                new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.height(),
                        0x66FFFFFF, 0, Shader.TileMode.MIRROR));
        canvas.drawRect(bounds, backgroundPaint);
        // Clears the shader on the local paint after the second pass.
        backgroundPaint.setShader(null);
    }

    private static void drawIcon(Canvas canvas, Rect bounds, Bitmap bitmap) {
        Paint bitmapPaint = new Paint();
        bitmapPaint.setFilterBitmap(true);

        // Scales the whole bitmap into the bounds; filtering smooths the resize.
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        canvas.drawBitmap(bitmap, src, bounds, bitmapPaint);
    }

    /**
     * Splits text into lines narrower than maxWidth minus the width of "0", breaking on LF or CR,
     * after '-' or '/', or at the last space. Returns null for null text and a one-entry array of
     * "" for empty text.
     */
    private static String[] wrapText(Paint paint, String text, float maxWidth) {
        String[] lines = null;
        if (text != null) {
            LinkedList<String> lineList = new LinkedList<String>();
            boolean start = true;

            int prev = 0;
            int lastBreak = 0;
            // lastBreak is the index where the current line may end; lastSpace is the last
            // non-space index seen.
            int lastSpace = 0;

            float maxTextWidth = maxWidth - paint.measureText("0");
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                boolean canBreak = chars[i] == '-' || chars[i] == '/';
                boolean isSpace = chars[i] == ' ';
                boolean isLf = chars[i] == '\n';
                boolean isCr = chars[i] == '\r';
                boolean newLine = isLf || isCr;
                // Width of chars prev..i-1. The char at i is not yet included, so the overflow
                // test looks at text already accepted.
                float textWidth = paint.measureText(chars, prev, i - prev);

                // Example: for "ab cd" where "ab c" overflows at i = 4, the space at i = 2 had set
                // lastBreak to 2. The line "ab" is emitted, and the next starts at " cd", which is
                // trimmed to "cd" since it does not open a paragraph.
                if (newLine || textWidth > maxTextWidth) {
                    int end;
                    if (newLine) {
                        end = i;
                    } else if (lastBreak > prev) {
                        end = lastBreak;
                    } else {
                        // No break point since prev, so the word is cut one char before the
                        // overflow.
                        end = i - 1;
                    }

                    lineList.add(trim(text.substring(prev, end), start));
                    if (newLine) {
                        // Skips the newline char itself so it never appears in a line.
                        prev = end + 1;
                        start = true;

                        if (isLf) {
                            // Each LF also adds an empty entry after the line, marking a paragraph
                            // break. A CR does not.
                            lineList.add("");
                        }
                    } else {
                        // A soft wrap keeps the break position as the next start; trimming removes
                        // the leading space there.
                        prev = end;
                        start = false;
                    }
                }

                if (canBreak) {
                    lastBreak = i + 1;
                }

                if (isSpace) {
                    // A space sets the break just after the preceding word. A run of spaces keeps
                    // pointing at the same spot because lastSpace is not advanced on spaces.
                    lastBreak = lastSpace + 1;
                } else {
                    lastSpace = i;
                }
            }
            // The remainder after the last break is always added, so the result has at least one
            // entry.
            lineList.add(trim(text.substring(prev), start));

            lines = new String[lineList.size()];
            lineList.toArray(lines);
        }

        return lines;
    }

    private float getTextSize() {
        return 14;
    }

    private int measureWidth(int widthMeasureSpec) {
        return MeasureSpec.getSize(widthMeasureSpec);
    }

    /**
     * Draws the description in the given bounds. A single line is drawn still; two or more are
     * shown one at a time, held for SHOW_LINE_DURATION and then cross-faded in place to the next.
     * Redraws are scheduled with postInvalidateDelayed.
     */
    private void drawScrollingText(Canvas canvas, Rect bounds, int color) {
        String text = ad.getDescription();
        if (text != null) {
            paint.setColor(color);

            if (lines == null) {
                // Wrapping happens once, with the width of the first bounds passed in; later size
                // changes reuse these lines.
                lines = wrapText(paint, text, bounds.width());
                lineIndex = 0;
                lineShownTime = System.currentTimeMillis();
            }

            Paint.FontMetrics metrics = paint.getFontMetrics();
            float lineSpacing = metrics.descent - metrics.ascent;
            if (lines.length < 2) {
                float baseline =
                        -(int) paint.ascent() + bounds.height();
                for (String line : lines) {
                    canvas.drawText(line, bounds.left, baseline, paint);
                    baseline += lineSpacing;
                }
            } else {
                long currentTime = System.currentTimeMillis();
                if (!scrolling && currentTime > lineShownTime + SHOW_LINE_DURATION) {
                    lineShownTime = currentTime;
                    scrolling = true;
                    scrollStartTime = currentTime;
                }

                if (!scrolling) {
                    paint.setAlpha(255);
                    // At most one line is shown at a time.
                    int count = Math.min(1, lines.length - lineIndex);
                    float baseline =
                            -(int) paint.ascent() + bounds.height();

                    for (int i = 0; i < count; i++) {
                        canvas.drawText(lines[lineIndex + i], bounds.left, baseline, paint);
                        baseline += lineSpacing;
                    }
                    postInvalidateDelayed(NORMAL_FRAME_DURATION);
                } else {
                    // E.g. 500 ms into the fade alpha is 0.5, so the old line draws at 127 and the
                    // new one at 255 - 127 = 128. Both land on the same baseline, bounds.height()
                    // - ascent.
                    float alpha = 1 - ((float) (currentTime - scrollStartTime) / SCROLL_LINE_DURATION);
                    alpha = Math.max(0, alpha);
                    paint.setAlpha((int) (alpha * 255));

                    int prevCount = Math.min(1, lines.length - lineIndex);
                    float prevBaseline = bounds.height() + prevCount * lineSpacing;
                    canvas.drawText(lines[lineIndex], bounds.left,
                            prevBaseline - prevCount * lineSpacing - metrics.ascent, paint);
                    if (prevCount > 1) {
                        canvas.drawText(lines[lineIndex + 1], bounds.left,
                                prevBaseline - metrics.descent, paint);
                    }

                    // Wraps around: with 3 lines and lineIndex 2 the next index is (2 + 1) % 3 =
                    // 0.
                    int nextLineIndex =
                            lines.length - lineIndex < 1 ? 0 : (lineIndex + 1) % lines.length;
                    int nextCount = Math.min(1, lines.length - nextLineIndex);
                    float nextBaseLine = bounds.height();
                    paint.setAlpha(255 - paint.getAlpha());
                    canvas.drawText(lines[nextLineIndex], bounds.left,
                            bounds.height() - nextBaseLine + nextBaseLine - metrics.ascent, paint);
                    if (nextCount > 1) {
                        canvas.drawText(lines[nextLineIndex + 1], bounds.left, lineSpacing + nextBaseLine
                                + (bounds.height() - nextBaseLine) - metrics.ascent, paint);
                    }

                    // When the fade completes, the new line becomes current and a fresh hold
                    // period starts.
                    if (alpha == 0) {
                        scrolling = false;
                        postInvalidateDelayed(NORMAL_FRAME_DURATION);
                        lineShownTime = currentTime;
                        lineIndex = nextLineIndex;
                    } else {
                        postInvalidateDelayed(SCROLL_FRAME_DURATION);
                    }
                }
            }
        }
    }

    private float getLineHeight() {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    /**
     * AT_MOST and UNSPECIFIED always give 50 dp. EXACTLY gives the spec size except for type 2
     * offers, which also get 50 dp.
     */
    private int measureHeight(int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(heightMeasureSpec);
        int specSize = MeasureSpec.getSize(heightMeasureSpec);
        int size;

        switch (specMode) {
            case MeasureSpec.AT_MOST:
                size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
                break;
            case MeasureSpec.EXACTLY:
                size = ad.getAdType() == 2 ? (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics()) : specSize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getContext().getResources().getDisplayMetrics());
        }

        if (ad.getAdType() == 2) {
            // For type 2, iconSize becomes size minus a fifth, e.g. 75 px (50 dp at density 1.5)
            // gives 60. The text is then resized to fit.
            iconSize = (int) (size - size * 10.f / 50.f);

            fitTextSize(size);
        }

        return size;
    }

    private void drawName(Canvas canvas, Rect nameBounds, int color) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centers one line vertically in the name box, e.g. height 25, line height 17 and ascent
        // -13 give (25 - 17) / 2 + 13 = 17.
        int baseline = (nameBounds.height() - (int) Math.ceil(metrics.descent - metrics.ascent)) / 2 - (int) metrics.ascent;
        paint.setColor(color);
        canvas.drawText(ad.getName(), nameBounds.left, baseline, paint);
    }

    /**
     * Clears the pressed look before opening the popup so the row redraws in normal colors behind
     * it.
     */
    private void performAdClick() {
        if (ad != null) {
            if (isPressed()) {
                setPressed(false);
            }

            showPopup();
        }
    }

    private void fitTextSize(int height) {
        int padding = 16;

        // Half of the height left after 16 px of padding, e.g. (75 - 16) / 2 = 29, which is also
        // the starting text size.
        int maxHeightInPixel = (height - padding) / 2;

        float textSize = maxHeightInPixel;
        paint.setTextSize(textSize);

        // Shrinks until one line of the font, descent minus ascent, fits in half the usable
        // height. Each step divides by scaledDensity (1 at least, so that it shrinks), so the size
        // drops quickly on dense screens.
        while (getLineHeight() > maxHeightInPixel) {
            textSize = (textSize - 2) / Math.max(1f, getResources().getDisplayMetrics().scaledDensity);
            paint.setTextSize(textSize);
        }
    }

    private void drawSummary(Canvas canvas, Rect summaryBounds, int color) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Baseline one line height below the top. The color argument is not used; the summary is
        // always yellow.
        float baseLine = metrics.descent - metrics.ascent;

        paint.setColor(0xFFFFFF00);
        canvas.drawText(ad.getCompleteEvent(), summaryBounds.left, baseLine, paint);
    }

    /**
     * E.g. 120 dp at density 1.5 gives 180 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics());
    }

    /**
     * Only type 2 offers with an icon animate. Clicks are disabled until drawContent ends the
     * sequence.
     */
    private void startIconAnimation() {
        if (ad.getAdType() != 2) {
            return;
        }

        if (ad.getIcon() == null) {
            return;
        }

        animating = true;
        setClickable(false);
        animStep = 0;

        AnimationSet set = new AnimationSet(getContext(), null);

        // Step 0 grows the icon to 120% over 200 ms, then shrinks it to nothing over the next 400
        // ms, both around (iconSize/2, iconSize/2).
        ScaleAnimation anim = new ScaleAnimation(1, 1.2f, 1, 1.2f, iconSize / 2, iconSize / 2);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        set.addAnimation(anim);

        anim = new ScaleAnimation(1.2f, 0, 1.2f, 0, iconSize / 2, iconSize / 2);
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setStartOffset(200);
        set.addAnimation(anim);

        // The clock starts on the first drawn frame. animStartTime is the wall start used for the
        // 4200 ms cutoff.
        set.setStartTime(Animation.START_ON_FIRST_FRAME);
        animation = set;
        animStartTime = SystemClock.uptimeMillis();

        invalidate();
    }

    /**
     * A repeat call while the popup is up only cancels the pending auto-hide. The view's context
     * must be an Activity, because the popup is added to its content view.
     */
    private void showPopup() {
        if (dismissTask != null) {
            dismissTask.cancel();
            // purge drops the cancelled task from the timer's queue.
            timer.purge();
        }

        if (!popupShowing) {
            popupShowing = true;
            // Pauses the banner's rotation so this ad stays under the popup.
            banner.updateRefreshTimer(false);

            final Activity context = (Activity) getContext();
            popup = new PopupLayer(context);

            int width = getWidth();
            int height = getHeight();

            FrameLayout vg = new FrameLayout(context);
            vg.setBackgroundDrawable(SdkResources.createDialogBackground());
            android.widget.FrameLayout.LayoutParams lParams =
                    new android.widget.FrameLayout.LayoutParams(width, height);
            lParams.gravity = Gravity.FILL;
            popup.addView(vg, lParams);

            Button button = new Button(context);
            button.setBackgroundDrawable(Drawable.createFromStream(
                    new ByteArrayInputStream(OfferImages.pngDataSmall), null));
            button.setText(SdkResources.getString("earn_immediately"));
            android.widget.FrameLayout.LayoutParams params =
                    new android.widget.FrameLayout.LayoutParams(dpToPx(120), dpToPx(35));
            params.gravity = Gravity.RIGHT;
            params.setMargins(10, 12, 12, 10);
            vg.addView(button, params);

            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    String ext = OfferUtils.getFileExtension(ad.getUrl());
                    // Only URLs ending in apk do anything beyond the animation. The early returns
                    // below also skip startIconAnimation and hidePopup, leaving the popup until
                    // its timer fires.
                    if ("apk".equalsIgnoreCase(ext)) {
                        if (ad.getId() == null) {
                            return;
                        }
                        int dailyCap = WiOffer.getMaxOffers();
                        // A cap of 0 or less means no daily limit; otherwise the saved download
                        // count must be below it.
                        if (dailyCap > 0) {
                            int downloadCount = OfferDatabase.getDownloadCount();
                            if (downloadCount >= dailyCap) {
                                Toast.makeText(WiOffer.getContext(), SdkResources.getString("exceed_limit"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }

                        // Copies the fields the download and tracking code need into a new Offer.
                        Offer offer = new Offer();
                        offer.setId(ad.getId());
                        offer.setName(ad.getName());
                        offer.setPackageName(ad.getPackageName());
                        offer.setUrl(ad.getUrl());
                        offer.setType(ad.getType());
                        offer.setObjective(ad.getObjective());
                        offer.setBonus(ad.getBonus());

                        if (ad.getUrl().startsWith("market")) {
                            int objective = ad.getObjective();
                            // Market links open through ACTION_VIEW only when the objective is
                            // positive. The offer is then recorded as pending, with status 1, and
                            // a download is tracked.
                            if (objective > 0) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(ad.getUrl()));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                WiOffer.getContext().startActivity(intent);
                                WiOffer.addPendingOffer(offer);
                                OfferDatabase.updateStatus(ad.getId(), 1);
                                Tracker.record(ad.getId(), "download");
                            }
                        } else {
                            // Only one direct download at a time; an active offer blocks a new
                            // one.
                            if (DownloadThread.getCurrentOffer() != null) {
                                Toast.makeText(WiOffer.getContext(), SdkResources.getString("already_downloading_one"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (DownloadThread.isIdle()) {
                                OfferDatabase.save(offer);
                                DownloadThread.enqueue(offer);
                                Toast.makeText(WiOffer.getContext(), SdkResources.getString("downloading_in_notification") + offer.getName(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    startIconAnimation();
                    hidePopup();
                }
            });

            popup.setFocusable(true);
            popup.setFocusableInTouchMode(true);
            // A tap anywhere on the popup outside the button dismisses it.
            popup.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    hidePopup();
                }
            });
            popup.requestFocus();

            android.widget.FrameLayout.LayoutParams fParams =
                    new android.widget.FrameLayout.LayoutParams(
                            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
                    );
            // The popup fills the content view vertically so it can catch taps on the area around
            // the panel.
            fParams.gravity = Gravity.FILL_VERTICAL;
            context.addContentView(popup, fParams);

            dismissTask = new TimerTask() {
                public void run() {
                    Activity act = (Activity) getContext();
                    // Timer tasks run off the UI thread, so the view removal is posted to the
                    // activity's UI thread.
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            hidePopup();
                        }
                    });
                }
            };
            // Auto-hide after 5 s.
            timer.schedule(dismissTask, 5000);
        }
    }

    /**
     * Removes the popup if present, then always resumes the banner's refresh, even when no popup
     * was showing.
     */
    private void hidePopup() {
        if (popup != null) {
            ViewGroup parent = (ViewGroup) (popup.getParent());
            parent.removeView(popup);
            popup = null;
            popupShowing = false;
        }

        timer.purge();
        banner.updateRefreshTimer(true);
    }


    protected Offer getAd() {
        return ad;
    }

    public void setTextColor(int color) {
        textColor = color;
        // postInvalidate lets these setters run from any thread.
        postInvalidate();
    }

    public void setBanner(OfferBanner mOfferBanner) {
        this.banner = mOfferBanner;
    }

    /**
     * Handles down, move and up itself without calling super, so a click is only the
     * pressed-then-released path into performAdClick. Other actions go to the default dispatch.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumed;

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            consumed = true;
            setPressed(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            consumed = true;
            float x = ev.getX();
            float y = ev.getY();
            int left = getLeft();
            int top = getTop();
            int right = getRight();
            int bottom = getBottom();

            // Moving outside the checked rectangle clears the pressed state, so releasing there
            // opens nothing.
            if (x < left || x > right || y < top || y > bottom) {
                setPressed(false);
            } else {
                setPressed(true);
            }
        } else if (action == MotionEvent.ACTION_UP) {
            consumed = true;
            if (this.isPressed()) {
                performAdClick();
            }
            setPressed(false);
        } else {
            consumed = super.dispatchTouchEvent(ev);
        }
        return consumed;
    }

    protected void onDetachedFromWindow() {
        // Stops the animation and frees the large bitmap; a later animation decodes it again.
        animating = false;
        if (iconBitmap != null && !iconBitmap.isRecycled()) {
            iconBitmap.recycle();
        }
        iconBitmap = null;

        super.onDetachedFromWindow();
    }

    protected void onDraw(Canvas canvas) {
        // Drawing errors are logged instead of thrown out of onDraw.
        try {
            super.onDraw(canvas);

            if (ad != null) {
                drawContent(canvas);
            }
        } catch (Exception e) {
            Log.e("WiYun", "Exception raised during onDraw.", e);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            setPressed(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release clears the pressed look; only center or enter opens the popup.
        setPressed(false);
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            performAdClick();
        }

        return super.onKeyUp(keyCode, event);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = measureHeight(heightMeasureSpec);
        // Width is the spec size in any mode, or 0 when the height is 0.
        int width = height == 0 ? 0 : measureWidth(widthMeasureSpec);

        setMeasuredDimension(width, height);

        if (Log.isLoggable("WiYun", Log.DEBUG)) {
            Log.d("WiYun", "AdContainer.onMeasure() determined the ad to be "
                    + width + "x" + height + " pixels.");
        }
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        postInvalidate();
    }

    public void setPressed(boolean isPressed) {
        // Calls super and invalidates only on a real change, avoiding redraws on repeated move
        // events.
        if (isPressed() != isPressed) {
            super.setPressed(isPressed);
            invalidate();
        }
    }

    /**
     * Quantizes animation progress into equal steps, e.g. with 36 frames an input of 0.51 gives
     * (int) 18.36 = 18, times 1/36 = 0.5, so progress holds until the next step.
     */
    private static final class StepInterpolator implements Interpolator {
        private float frameLength;

        public StepInterpolator(int frames) {
            frameLength = 1.f / frames;
        }

        public float getInterpolation(float input) {
            return (int) (input / frameLength) * frameLength;
        }
    }
}
