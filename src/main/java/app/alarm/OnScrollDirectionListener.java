/*
 * Sums dy only while it points away from the current state. On the event after the sum passes 100
 * px toward the end it calls onHide, after 50 px back it calls onShow, and each switch resets the
 * sum.
 */
package app.alarm;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public abstract class OnScrollDirectionListener extends RecyclerView.OnScrollListener {

    private boolean visible = true;
    private int scrollDistance = 0;

    public abstract void onShow();

    public abstract void onHide();

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (visible && scrollDistance > 100) {
            onHide();
            scrollDistance = 0;
            visible = false;
        } else if (!visible && scrollDistance < -50) {
            onShow();
            scrollDistance = 0;
            visible = true;
        }
        if (visible && dy > 0 || !visible && dy < 0) {
            scrollDistance += dy;
        }
    }
}
