/*
 * Shows HTML with tappable links inside list rows while leaving other touches to the row.
 * setTextViewHTML swaps each link for a click handler that opens its URL through
 * DialogHelper.openUrl. When LocalLinkMovementMethod is the view's movement method, it handles a
 * touch that lands on a link and raises linkHit, and onTouchEvent returns that flag instead of the
 * usual result.
 */
package com.brivitor.trmpclient.views;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.utils.Parser;

/**
 * TextView со ссылками внутри элемента списка: касание ссылки обрабатывается здесь,
 * остальные касания достаются элементу списка.
 */
public class TextViewFixTouchConsume extends AppCompatTextView {

    /**
     * Cleared at the start of each onTouchEvent and set only by LocalLinkMovementMethod during the
     * super call.
     */
    boolean linkHit;

    public TextViewFixTouchConsume(Context context) {
        super(context);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewFixTouchConsume(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Текст из HTML; ссылки (в т.ч. относительные ссылки сайта) открываются по нажатию */
    public void setTextViewHTML(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Relative URLs get the site host: "/a" becomes host() + "/a", and "a" also
                    // becomes host() + "/a"; URLs containing :// are kept as they are.
                    DialogHelper.openUrl(url.contains("://") ? url
                            : Parser.host() + (url.startsWith("/") ? "" : "/") + url, widget.getContext());
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            // URLSpan is itself a ClickableSpan, so removing it leaves only the new span for the
            // movement method to find.
            text.removeSpan(span);
        }
        setText(text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        linkHit = false;
        super.onTouchEvent(event);
        // False when no link was hit lets the parent row take the click.
        return linkHit;
    }

    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null)
                sInstance = new LocalLinkMovementMethod();
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            // Moves and other actions only scroll; links react to DOWN and UP.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
                return Touch.onTouchEvent(widget, buffer, event);

            // View to layout coordinates: e.g. touch x 50, left padding 10, scroll 0 gives 40.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            // No link: drop a highlight left by an earlier DOWN and return false.
            if (link.length == 0) {
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
            // DOWN highlights the link's text by selecting it; UP runs its click.
            if (action == MotionEvent.ACTION_UP)
                link[0].onClick(widget);
            else
                Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
            // Other TextViews may use this method; only this class reads the flag.
            if (widget instanceof TextViewFixTouchConsume)
                ((TextViewFixTouchConsume) widget).linkHit = true;
            return true;
        }
    }
}
