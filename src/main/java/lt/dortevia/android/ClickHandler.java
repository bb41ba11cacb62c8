package lt.dortevia.android;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

// Click listener by kind: 0 closes the legal screen, other kinds toggle the
// visibility of a text view.
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    /**
     * target must be a LegalActivity for kind 0 and a TextView otherwise; a mismatch throws
     * ClassCastException on click.
     */
    public ClickHandler(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void onClick(final View v) {
        switch (kind) {
            case 0: {
                ((LegalActivity) target).finish();
                return;
            }
            default: {
                final TextView tv = (TextView) target;
                // Toggles between VISIBLE and GONE; INVISIBLE also becomes VISIBLE.
                tv.setVisibility(tv.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                return;
            }
        }
    }
}
