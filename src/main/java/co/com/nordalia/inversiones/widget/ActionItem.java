/*
 * Holds one popup action's id, title and icon; the package-private fields let QuickAction read
 * them directly while it builds the item's view.
 */
package co.com.nordalia.inversiones.widget;

import android.graphics.drawable.Drawable;

/**
 * Una accion del menu emergente QuickAction: id, titulo e icono.
 */
public class ActionItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }
}
