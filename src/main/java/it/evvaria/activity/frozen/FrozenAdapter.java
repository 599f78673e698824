/*
 * Shows pending commands in a RecyclerView, one row per entry of FrozenCommands.getData(), with
 * each entry's text, its time formatted as day-month-year hours:minutes, and two buttons. The
 * adapter never changes the list itself. A click on either button goes to the OnItemActionListener
 * passed to the constructor, with the row's position and true for the execute button or false for
 * the other. The caller then edits the list and notifies the adapter.
 */
package it.evvaria.activity.frozen;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.model.frozen.FrozenCommands;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FrozenAdapter extends RecyclerView.Adapter{

    /**
     * The execute flag is true for the exe button and false for the notexe button of the same row.
     */
    public interface OnItemActionListener{
        public void onItemAction(int position, boolean execute);
    }

    private FrozenCommands commands;
    private OnItemActionListener listener;

    public FrozenAdapter(FrozenCommands commands, OnItemActionListener listener){
        this.commands = commands;
        this.listener = listener;
    }

    public class FrozenViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView detail;
        public Button execButton;
        public Button notExecButton;

        public FrozenViewHolder(View view){
            super(view);

            detail = (TextView) view.findViewById(R.id.detail);

            title = (TextView) view.findViewById(R.id.title);

            execButton = (Button) view.findViewById(R.id.exe);
            notExecButton = (Button) view.findViewById(R.id.notexe);

        }
    }

    /**
     * A null list from getData() yields zero rows instead of an exception.
     */
    @Override
    public int getItemCount(){
        if(commands.getData() != null)
            return commands.getData().size();
        return 0;
    }

    /**
     * attachToRoot is false because RecyclerView attaches the returned row view itself.
     */
    public FrozenViewHolder inflateHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_frozen, parent, false);

        return new FrozenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindHolder((FrozenViewHolder) holder, position);
    }

    public void bindHolder(final FrozenViewHolder holder, final int position){
        holder.title.setText(commands.getData().get(position).getText());

        // getTime() is taken as milliseconds since the epoch, as the Date(long) constructor
        // expects.
        final Date date = new Date(commands.getData().get(position).getTime());

        // Listeners are set again on every bind because holders are recycled across positions.
        // Each listener reports the position given to this bind call.
        holder.execButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(position, true);
            }
        });

        holder.notExecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(position, false);
            }
        });

        Format formatter;
        // Formats in the device's default locale and time zone, with day, month, hour and minute
        // as two digits each.
        formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        holder.detail.setText(formatter.format(date));
    }

	/**
	 * RecyclerView calls this. inflateHolder ignores the view type because every row uses the same
	 * layout.
	 */
	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p1, int p2){
		return inflateHolder(p1,p2);
	}

}
