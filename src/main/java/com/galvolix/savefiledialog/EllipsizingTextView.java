/*
 * A TextView that ellipsizes its own text to a line limit, cutting at word boundaries and ending
 * with "...". When text is set from outside or setMaxLines is called, the full text is kept and a
 * pending flag is set. The next onDraw turns off the superclass ellipsizing, measures with
 * StaticLayouts at the content width, and sets the shortened text while a guard flag stops
 * onTextChanged from replacing the kept full text. Listeners in the list are told only when the
 * ellipsized state flips.
 */
package com.galvolix.savefiledialog;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {

  public interface EllipsizeListener {
    void onEllipsizeChanged(boolean ellipsized);
  }

  private boolean ellipsized;

  /**
   * Set by outside text changes and by setMaxLines, checked in onDraw, and cleared once
   * applyEllipsis has run.
   */
  private boolean pendingEllipsize;

  /**
   * True only around applyEllipsis's own setText, so onTextChanged keeps originalText as the full
   * text rather than the shortened one.
   */
  private boolean settingText;

  private final List<EllipsizeListener> listeners = new ArrayList<>();

  /**
   * Full text as last set from outside; each ellipsis pass starts from this, so raising the line
   * limit can restore text that an earlier pass cut.
   */
  private String originalText;

  /**
   * -1 means no limit, as does the superclass's Integer.MAX_VALUE when none is set. getMaxLines
   * returns this field, not the superclass value. It starts from the superclass value, because the
   * superclass constructor has already applied a layout's maxLines through setMaxLines before this
   * field is initialized.
   */
  private int maxLines = super.getMaxLines();

  private float spacingMultiplier = 1.0f;

  private float spacingAdd = 0.0f;

  public EllipsizingTextView(Context context) { super(context); }

  public EllipsizingTextView(Context context, AttributeSet attrs) { super(context, attrs); }

  public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

  /**
   * Measures against the view width minus horizontal padding, so it needs a laid-out view; spacing
   * values mirror setLineSpacing so line counts match what is drawn.
   */
  private Layout buildLayout(String s) {
    return new StaticLayout(s, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
        Layout.Alignment.ALIGN_NORMAL, spacingMultiplier, spacingAdd, false);
  }

  private void applyEllipsis() {
    final int maxLinesN = getMaxLines();
    boolean changed = false;

    String ellipsizedText = originalText;
    if (maxLinesN != -1) {
      Layout layout = buildLayout(ellipsizedText);
      if (layout.getLineCount() > maxLinesN) {
        // getLineEnd(maxLinesN - 1) is the offset just past the last allowed line; with a limit of
        // 2 and three lines, this keeps the first two lines.
        String trimmedText = originalText.substring(0, layout.getLineEnd(maxLinesN - 1)).trim();
        // drop trailing words until the text plus "..." fits into the allowed lines
        while (buildLayout(trimmedText + "...").getLineCount() > maxLinesN) {
          int lastSpace = trimmedText.lastIndexOf(' ');
          // A single remaining word with no space is kept as it is, even if it plus "..." still
          // needs more lines.
          if (lastSpace == -1) {
            break;
          }
          trimmedText = trimmedText.substring(0, lastSpace);
        }

        ellipsizedText = trimmedText + "...";
        changed = true;
      }
    }

    if (!ellipsizedText.equals(getText())) {
      settingText = true;

      // finally clears the flag even if setText throws, so later outside text is still recorded.
      try {
        setText(ellipsizedText);
      } finally {
        settingText = false;
      }
    }
    pendingEllipsize = false;

    // Listeners are called only when the state changes, not on every draw.
    if (changed != ellipsized) {
      ellipsized = changed;
      for (EllipsizeListener listener : listeners) {
        listener.onEllipsizeChanged(changed);
      }
    }
  }


  @Override public int getMaxLines() {
    return maxLines;
  }

  @Override protected void onDraw(Canvas canvas) {
    if (pendingEllipsize) {
      // Goes through super because this class's setEllipsize ignores every call.
      super.setEllipsize(null);
      applyEllipsis();
    }
    super.onDraw(canvas);
  }

  @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
    super.onTextChanged(text, start, lengthBefore, lengthAfter);

    if (!settingText) {
      originalText = text.toString();
      pendingEllipsize = true;
    }
  }


  @Override public void setEllipsize(TextUtils.TruncateAt where) {
    // ellipsizing is done by this view in onDraw
  }

  /**
   * Stored so buildLayout measures with the same spacing the superclass draws with.
   */
  @Override public void setLineSpacing(float add, float mult) {
    this.spacingAdd = add;
    this.spacingMultiplier = mult;
    super.setLineSpacing(add, mult);
  }

  @Override public void setMaxLines(int n) {
    super.setMaxLines(n);
    this.maxLines = n;
    // Forces a fresh pass on the next draw, starting from originalText.
    pendingEllipsize = true;
  }
}
