package it.evvaria.activity.smartbee;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Each row shows one string from items, and a click reports that row's text back through the
 * listener.
 */
public class SmartBeeAdapter extends RecyclerView.Adapter {

  private List<String> items;
  private Details_Smart_Bee_Activity.ItemClickListener listener;


  public SmartBeeAdapter(List<String> items, Details_Smart_Bee_Activity.ItemClickListener listener) {
    // The list is kept by reference, so the caller's later changes affect what getItemCount counts and what
    // bindItem reads.
    this.items = items;
    this.listener = listener;


  }

  // creates the view holder for a row
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  // binds a row to its view holder
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((ItemHolder) holder, position);
  }

  // number of rows
  @Override public int getItemCount() {
    return items.size();
  }


  public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView label;

    public ItemHolder(View v) {

      super(v);
      v.setOnClickListener(this);
      label = (TextView) v.findViewById(android.R.id.text1);
      label.setTypeface(Typeface.DEFAULT_BOLD);

    }

    @Override public void onClick(View v) {

      // With no listener, clicks are ignored.
      if (listener != null) {
        // The text comes from the label, not from items, so the value reported is whatever
        // bindItem last set on this row.
        listener.onItemClick(getAdapterPosition(), label.getText().toString());
      }

    }
  }

  public ItemHolder createHolder(ViewGroup parent, int viewType) {
    return new ItemHolder(
        LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
  }

  public void bindItem(ItemHolder holder, int position) {

    holder.label.setText(items.get(position));
  }
}
