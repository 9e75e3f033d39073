/*
 * Shows a popup below an anchor view, holding a dark strip of actions laid out in the given
 * orientation. Each added ActionItem becomes a white, centered TextView with its icon above the
 * title. A tap on an item reports its position and action id to the click listener, if one is set,
 * then dismisses the popup. The popup takes focus and closes on outside touches, with a
 * transparent background drawable set for PopupWindow.
 */
package co.com.nordalia.inversiones.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu emergente de acciones (icono y titulo) que se muestra junto a la fila tocada.
 */
public class QuickAction extends PopupWindow {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context context;
    private final LinearLayout track;
    private final List<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener itemClickListener;

    /** orientation: LinearLayout.HORIZONTAL (0) o VERTICAL (1). */
    public QuickAction(Context context, int orientation) {
        super(context);
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(orientation);
        track.setBackgroundColor(Color.DKGRAY);
        setContentView(track);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem action) {
        // Read before adding, so items get positions 0, 1, 2 in the order added, the same index
        // getActionItem takes.
        final int pos = actionItems.size();
        actionItems.add(action);
        TextView item = new TextView(context);
        item.setText(action.title);
        item.setTextColor(Color.WHITE);
        item.setGravity(Gravity.CENTER);
        item.setPadding(16, 12, 16, 12);
        item.setCompoundDrawablesWithIntrinsicBounds(null, action.icon, null, null);
        item.setOnClickListener(v -> {
            // The listener is read at tap time, so it may be set after items are added; without
            // one a tap only dismisses.
            if (itemClickListener != null) itemClickListener.onItemClick(this, pos, action.actionId);
            dismiss();
        });
        track.addView(item);
    }

    public ActionItem getActionItem(int index) {
        return actionItems.get(index);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        // Wraps this class's listener as PopupWindow's own dismiss listener; a null argument
        // throws at the method reference.
        super.setOnDismissListener(listener::onDismiss);
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }
}
