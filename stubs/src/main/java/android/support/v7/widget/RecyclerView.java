// Small stand-in for the support library's RecyclerView: setHasFixedSize, setLayoutManager,
// setAdapter, getAdapter and the nested Adapter, ViewHolder and LayoutManager the app uses. The rows
// are shown by an android.widget.ListView inside this view.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/** List of rows made by an Adapter, shown by a framework ListView. */
public class RecyclerView extends FrameLayout {
    final ListView listView;
    private Adapter adapter;

    public RecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        listView = new ListView(context);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The ListView sizes itself, so the hint is not needed. */
    public void setHasFixedSize(final boolean hasFixedSize) {
    }

    public void setLayoutManager(final LayoutManager layout) {
        layout.recyclerView = this;
    }

    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.listAdapter);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /** Holds one row view. */
    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }
    }

    /** Positions the rows; the ListView does the work. */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    /** Makes and binds the rows; handed on to the ListView through a BaseAdapter. */
    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter listAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(final int position) {
                return null;
            }

            @Override
            public long getItemId(final int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(final int position, final View convertView, final ViewGroup parent) {
                VH holder;
                if (convertView == null) {
                    holder = onCreateViewHolder(parent, 0);
                    holder.itemView.setTag(holder);
                } else {
                    holder = (VH) convertView.getTag();
                }
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            listAdapter.notifyDataSetChanged();
        }
    }
}
