/*
 * Each helper takes over its anchor's long-click and hover listeners and shows the text in a popup
 * below the anchor. A static field tracks the helper that is showing, so showing one tooltip first
 * hides any other.
 */
package tooltip;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Tooltips before API 26: the anchor shows its text on long click and while hovered.
 */
public final class TooltipHelper implements View.OnLongClickListener, View.OnHoverListener {
   /** The helper of the view a tooltip is about to show for. */
   public static TooltipHelper pendingHelper;
   /** The helper whose tooltip is showing. */
   public static TooltipHelper activeHelper;
   public final View anchor;
   public final CharSequence text;
   public PopupWindow popup;

   public TooltipHelper(View anchor, CharSequence text) {
      this.anchor = anchor;
      this.text = text;
      // These calls replace any listeners the anchor already had.
      anchor.setOnLongClickListener(this);
      anchor.setOnHoverListener(this);
   }

   public static void setPendingHelper(TooltipHelper helper) {
      pendingHelper = helper;
   }

   public void show() {
      if (activeHelper != null) {
         activeHelper.hide();
      }
      TextView label = new TextView(this.anchor.getContext());
      label.setText(this.text);
      // A new popup is built on every show; hide dismisses it and drops it.
      this.popup = new PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      this.popup.showAsDropDown(this.anchor);
      activeHelper = this;
   }

   public void hide() {
      if (this.popup != null) {
         this.popup.dismiss();
         this.popup = null;
      }
      // Only the helper that is showing clears the field, so hiding a stale helper leaves another
      // helper's tooltip tracked.
      if (activeHelper == this) {
         activeHelper = null;
      }
   }

   @Override
   public boolean onLongClick(View view) {
      show();
      // Returning true consumes the long click.
      return true;
   }

   @Override
   public boolean onHover(View view, MotionEvent event) {
      if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
         show();
      } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
         hide();
      }
      // Returning false leaves the hover event to the view's own handling.
      return false;
   }
}
