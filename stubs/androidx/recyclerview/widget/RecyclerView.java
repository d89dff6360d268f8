// Stand-in for AndroidX RecyclerView: a ScrollView holding one vertical row per item. The
// adapter's notify calls rebuild or rebind those rows at once, so changes show on screen.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes a view and holder for every item at once and never recycles them; the layout manager is
 * kept but ignored, unlike RecyclerView, which places only visible rows through it.
 */
public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        adapter.view = this;
        adapter.rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView view;
        private final List<VH> holders = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            rebuild();
        }

        public final void notifyItemChanged(int position) {
            if (view != null && position < holders.size()) onBindViewHolder(holders.get(position), position);
        }

        public final void notifyItemRemoved(int position) {
            rebuild();
        }

        private void rebuild() {
            if (view == null) return;
            view.rows.removeAllViews();
            holders.clear();
            for (int i = 0; i < getItemCount(); i++) {
                // View type is always 0 here, whereas RecyclerView asks getItemViewType.
                VH holder = onCreateViewHolder(view.rows, 0);
                onBindViewHolder(holder, i);
                holders.add(holder);
                view.rows.addView(holder.itemView);
            }
        }
    }
}
