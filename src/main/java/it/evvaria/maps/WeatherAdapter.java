/*
 * Shows weather readings in a RecyclerView, one row for each map in the list. Each row takes its
 * text from the map's "title", "data" and "units" entries. RecyclerView's create and bind
 * callbacks pass to createHolder and bindHolder. The icon depends only on the row's position, so
 * it matches the content only when rows come in the order WeatherFragment adds them: temperature,
 * low/high, sunrise, sunset, then wind.
 */
package it.evvaria.maps;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import it.evvaria.activity.R;

import java.util.HashMap;
import java.util.List;

public class WeatherAdapter extends RecyclerView.Adapter<WeatherAdapter.WeatherHolder> {

    private Activity activity;
    /**
     * The caller shares and fills this list, then calls notifyDataSetChanged. Every map needs
     * non-null "title", "data" and "units" values, because bindHolder calls toString on each of
     * them.
     */
    private List<HashMap<String,Object>> items;
    /**
     * Uses the same rule as the place list: a row is animated only when its position is higher
     * than the last one bound.
     */
    private int lastPosition = -1;

    public class WeatherHolder extends RecyclerView.ViewHolder {

        protected TextView titleText;
        protected TextView dataText;
        protected ImageView iconView;

        public WeatherHolder(View itemView) {
            super(itemView);

            dataText=(TextView) itemView.findViewById(R.id.textView2);
            iconView=(ImageView)itemView.findViewById(R.id.imageView5);
            titleText=(TextView)itemView.findViewById(R.id.textView1);

        }

    }

    public WeatherAdapter(List<HashMap<String,Object>> items, Activity activity) {
        this.items=items;
        this.activity=activity;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public WeatherHolder createHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_weather_adapter,parent,false);
        return new WeatherHolder(layoutView);
    }

    public void bindHolder(WeatherHolder holder, int position) {
        holder.titleText.setText(this.items.get(position).get("title").toString());
        // Joins data and units with a space. For example, "12/20" with unit "C" shows "12/20 C".
        // The sunrise and sunset rows have empty units, so their text ends with a space.
        holder.dataText.setText(this.items.get(position).get("data").toString()+" "+this.items.get(position).get("units").toString());
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.anim_recycler);
            holder.itemView.startAnimation(animation);
        }
        lastPosition=position;
        // Positions 0 and 1 get the thermometer icon, 2 sunrise, 3 sunset, and 4 or higher the
        // wind icon.
        switch(position){
            case 2:// sunrise
                holder.iconView.setImageResource(R.drawable.ic_weather_sunset_up_white_24dp);
                break;

            case 3:// sunset
                holder.iconView.setImageResource(R.drawable.ic_weather_sunset_down_white_24dp);
                break;

            case 0:// temp
            case 1:// temp
                holder.iconView.setImageResource(R.drawable.ic_thermometer_white_24dp);
                break;

            default:
            holder.iconView.setImageResource(R.drawable.ic_weather_windy_white_24dp);
            break;
        }

    }

    @Override
    public WeatherHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(WeatherHolder holder, int position) {
        this.bindHolder(holder,position);
    }


}
