/*
 * Shows a list of Place objects in a RecyclerView. Each row has the town as its title and a second
 * line built from the country, region and province. RecyclerView's create and bind callbacks pass
 * straight to createHolder and bindHolder. A tap on a row sends the row's current position to the
 * ItemClickListener the caller supplied. Rows slide in with an animation while the list moves
 * forward.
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
import it.evvaria.model.Place;

import java.util.List;

public class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {

    private Activity activity;
    private List<Place> places;
    private WeatherFragment.ItemClickListener listener;
    /**
     * Position of the last row bound. bindHolder animates a row only when its position is higher
     * than this value, so rows entering while scrolling down are animated and rows entering while
     * scrolling back up are not.
     */
    int lastPosition = -1;

    /**
     * Keeps references to the row's views so bindHolder can fill them without looking them up
     * again.
     */
    public class PlaceHolder extends RecyclerView.ViewHolder {

        protected TextView titleText;
        protected TextView dataText;
        protected ImageView iconView;

        public PlaceHolder(View itemView) {
            super(itemView);

            titleText=(TextView)itemView.findViewById(R.id.textView1);
            iconView=(ImageView)itemView.findViewById(R.id.imageView1);
            dataText=(TextView) itemView.findViewById(R.id.textView2);

        }
    }

    public PlaceAdapter(List<Place> places, Activity activity, WeatherFragment.ItemClickListener listener) {
        this.places=places;
        this.activity=activity;
        this.listener=listener;
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    public PlaceHolder createHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_scenario_fragment,parent,false);
        final PlaceHolder holder=new PlaceHolder(layoutView);
        // One holder is reused for many rows, so the position is read when the tap happens instead
        // of being fixed when the holder is created.
        layoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    public void bindHolder(PlaceHolder holder, final int position) {
        holder.titleText.setText(this.places.get(position).getTown());
        String p="";
        String r="";
        String c="";
        // A null province, region or country becomes an empty string, so the spaces between the
        // parts stay in place. For example, country "X", region null and province "Y" give "X  Y".
        if (this.places.get(position).getProvince()!=null)
            p=this.places.get(position).getProvince();
        if (this.places.get(position).getRegion()!=null)
            r=this.places.get(position).getRegion();
        if (this.places.get(position).getCountry()!=null)
            c=this.places.get(position).getCountry();
        holder.dataText.setText(c+" "+r+" "+p);
        // Example: binding rows 0, 1 and 2 animates each of them. Binding row 1 next is not
        // animated (1 > 2 fails) and sets lastPosition to 1, so row 2 is animated again if it is
        // bound after that.
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(this.activity, R.anim.anim_recycler);
            holder.itemView.startAnimation(animation);
        }
        lastPosition=position;
    }

    @Override
    public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(PlaceHolder holder, int position) {
        this.bindHolder(holder,position);
    }

}
