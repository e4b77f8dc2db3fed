// Stands in for the Android support library, which no registry here serves: only the members
// that the app calls, done with the framework classes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A scrolling column that shows every row of its adapter, each made by the adapter for its view
 * type. A change is drawn once on the next pass of the main loop, however often it is notified.
 */
public class RecyclerView extends ScrollView {

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.requestRows();
            }
        }
    }

    private final LinearLayout rows;
    private Adapter adapter;
    private boolean rowsRequested;

    private final Runnable showRows = new Runnable() {
        @Override
        public void run() {
            rowsRequested = false;
            // Every row is made anew on each change; none are recycled as in the library.
            rows.removeAllViews();
            for (int position = 0; position < adapter.getItemCount(); position++) {
                ViewHolder holder = adapter.onCreateViewHolder(rows, adapter.getItemViewType(position));
                adapter.onBindViewHolder(holder, position);
                rows.addView(holder.itemView);
            }
        }
    };

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
    }

    /** Rows are always laid out in one column, as LinearLayoutManager does. */
    public void setLayoutManager(LayoutManager layout) {
    }

    /** The column takes its size from its layout, whatever its rows. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // A null adapter throws here; the library accepts one.
        adapter.recyclerView = this;
        requestRows();
    }

    private void requestRows() {
        if (!rowsRequested) {
            rowsRequested = true;
            post(showRows);
        }
    }
}
