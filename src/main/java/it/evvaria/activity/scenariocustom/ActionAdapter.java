package it.evvaria.activity.scenariocustom;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.model.Custom_Action;

import java.util.List;

/**
 * One row per Custom_Action.Data (icon and name). The list is read from customAction on every
 * call, so a later setData on the same Custom_Action shows after a notify. A tap hands the row's
 * Data and its position to the listener.
 */
public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ViewHolder> {

    private final Custom_Action customAction;
    private final Add_Action_Activity.ItemSelectListener listener;

    public ActionAdapter(Custom_Action customAction, Add_Action_Activity.ItemSelectListener listener) {
        this.customAction = customAction;
        this.listener = listener;
    }

    List<Custom_Action.Data> items() {
        return customAction.getData();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_custom_action, parent, false);
        final ViewHolder holder = new ViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemSelected(items().get(position), position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Custom_Action.Data data = items().get(position);
        holder.nameView.setText(data.getName());
        // Icons come as file names such as "a-b.png", shown by the drawable "a_b" like the
        // condition icons of the scenario's home page. No icon, or none by that name, hides it.
        int icon = 0;
        String name = data.getIcon();
        if (name != null && name.length() > 4) {
            name = name.substring(0, name.length() - 4).replace("-", "_");
            icon = holder.itemView.getResources().getIdentifier(name, "drawable", holder.itemView.getContext().getPackageName());
        }
        if (icon != 0) {
            holder.iconView.setImageResource(icon);
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items() == null ? 0 : items().size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        ImageView iconView;

        ViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textView1);
            iconView = (ImageView) itemView.findViewById(R.id.imageView1);
        }
    }
}
