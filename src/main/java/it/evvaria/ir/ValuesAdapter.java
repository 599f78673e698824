/*
 * Shows each Values.DataS label in a RecyclerView row inflated from row_ir_list and passes the
 * tapped item to the ItemClickListener given at construction.
 */
package it.evvaria.ir;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.model.pojo_ir.Values;

import java.util.List;

public class ValuesAdapter extends RecyclerView.Adapter<ValuesAdapter.ValuesViewHolder> {

    ItemClickListener listener;
    List<Values.DataS> values;

    public interface ItemClickListener {
        void onSelect(Values.DataS item);
    }

    public ValuesAdapter(List<Values.DataS> values, ItemClickListener listener) {
        this.values = values;
        this.listener = listener;
    }

    /**
     * The list must not be null; its size is the row count.
     */
    @Override
    public int getItemCount() {
        return values.size();
    }

    @Override
    public ValuesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ValuesViewHolder holder, int position) {
        bindHolder(holder, position);

    }


    public static class ValuesViewHolder extends RecyclerView.ViewHolder {

        protected TextView label;


        public ValuesViewHolder(View itemView) {
            super(itemView);
            // Each row must contain a TextView with id textView54, the only view the adapter
            // fills.
            this.label = (TextView) itemView.findViewById(R.id.textView54);


        }
    }

    public ValuesViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ir_list, parent, false);
        return new ValuesViewHolder(view);
    }

    /**
     * The click handler looks up the holder's adapter position at tap time rather than using the
     * bound position, since a recycled or moved holder can outlive the position it was bound with.
     */
    public void bindHolder(final ValuesViewHolder holder, final int position) {
        holder.label.setText(values.get(position).getLabel());


        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSelect(values.get(holder.getAdapterPosition()));
            }});
    }


}
