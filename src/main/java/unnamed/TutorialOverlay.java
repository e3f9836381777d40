package unnamed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A tooltip laid in the anchor's own layout, just below the anchor, so that it shows wherever the
 * anchor shows.
 */
public class TutorialOverlay {

    private final TextView tooltip;

    private TutorialOverlay(TextView tooltip) {
        this.tooltip = tooltip;
    }

    public void show() {
        tooltip.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        tooltip.setVisibility(View.GONE);
    }

    public static class Builder {
        private final View anchor;
        private int textResId;
        private int textColor;
        private float cornerRadius;

        public Builder(View anchor) {
            this.anchor = anchor;
        }

        public Builder setText(int resId) {
            textResId = resId;
            return this;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setCornerRadius(float radius) {
            cornerRadius = radius;
            return this;
        }

        public TutorialOverlay build() {
            TextView tooltip = new TextView(anchor.getContext());
            tooltip.setText(textResId);
            tooltip.setTextColor(textColor);
            int padding = (int) (12 * anchor.getResources().getDisplayMetrics().density);
            tooltip.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xFF424242);
            background.setCornerRadius(cornerRadius);
            tooltip.setBackground(background);
            tooltip.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.BELOW, anchor.getId());
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ((ViewGroup) anchor.getParent()).addView(tooltip, params);
            return new TutorialOverlay(tooltip);
        }
    }
}
