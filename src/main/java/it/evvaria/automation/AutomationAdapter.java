/*
 * Shows a list of string maps as RecyclerView rows, filling each row's title and subtitle from the
 * map's "title" and "subtitle" entries. onCreateViewHolder hands off to inflateHolder, which
 * inflates row_automation and wraps it in an ItemViewHolder that finds its text views once.
 * onBindViewHolder hands off to bindItem. The rows are held as a plain Object and are only cast to
 * a list of maps when a row is bound.
 */
package it.evvaria.automation;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.evvaria.activity.R;

import java.util.List;
import java.util.Map;

public class AutomationAdapter extends RecyclerView.Adapter {


    private final Object source ;
    private final  AutomationFragment.ItemActionListener listener;

    List<Map<String, Object>> items;
    public AutomationAdapter(Object items,AutomationFragment.ItemActionListener listener) {
        this.source = items;

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The count is fixed at 3, so bindItem asks the source for positions 0 to 2, and the list
        // passed in needs at least three rows.
        return 3;
    }


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public final View itemView;
            public final TextView title;
            public final TextView subtitle;
            public final TextView detail;

            public ItemViewHolder(View view) {
                super(view);
                this.itemView = view;
                this.title = (TextView) view.findViewById(R.id.title);
                this.subtitle = (TextView) view.findViewById(R.id.content);
                this.detail = (TextView) view.findViewById(R.id.textView25);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + this.subtitle.getText() + "'";
            }
        }

    public ItemViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_automation, parent, false);
        return new ItemViewHolder(view);

    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int i) {
        bindItem((ItemViewHolder) itemViewHolder, i);

    }
    public void bindItem(ItemViewHolder holder, int position) {
        // The cast is redone on each bind, so a source of another type fails here rather than in
        // the constructor.
        items = (List<Map<String, Object>>) source;
        Map<String, Object> row = items.get(position);
        holder.title.setText((String) row.get("title"));
        holder.subtitle.setText((String) row.get("subtitle"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
         return inflateHolder(viewGroup,i);
    }


}
