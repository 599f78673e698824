/*
 * Builds the automation screen: a floating button opens Create_Custom_Activity, and a vertical
 * RecyclerView shows three placeholder rows through AutomationAdapter. An ItemTouchHelper callback
 * lets rows be swiped left or right but not dragged. On each swipe frame, onChildDraw limits how
 * far the row slides and paints a coloured strip with an icon in the uncovered space. It also sets
 * a row click listener that redraws the row and resets its swipe. The shared paint field is
 * recoloured before each strip is drawn.
 */
package it.evvaria.automation;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.evvaria.activity.Create_Custom_Activity;
import it.evvaria.activity.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutomationFragment extends Fragment {


    RecyclerView list;

    /**
     * Reused for every swipe frame; onChildDraw sets its colour in both branches before drawing,
     * so one direction's colour does not carry over to the other.
     */
    private Paint paint = new Paint();

    List<Map<String, Object>> items;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        final View v = inflater.inflate(R.layout.fragment_automation, container, false);

        v.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(getActivity(), Create_Custom_Activity.class);

                startActivity(intent);

            }
        });

        // Three rows, matching the fixed count the adapter reports.
        items = new ArrayList<>();
        items.add(new HashMap<String, Object>() {{
            put("title", "test");
            put("subtitle", "test");
        }});
        items.add(new HashMap<String, Object>() {{
            put("title", "test");
            put("subtitle", "test");
        }});

        items.add(new HashMap<String, Object>() {{
            put("title", "test");
            put("subtitle", "test");
        }});

        AutomationAdapter adapter = new AutomationAdapter(items, new ItemActionListener() {
        });

        list = (RecyclerView) v.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));

        list.setAdapter(adapter);


        // Drag flags of 0 turn off reordering, and LEFT | RIGHT enables swiping in both
        // directions.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder x1, RecyclerView.ViewHolder x2) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive){
                // the row slides at most half of its width
                float translationX = Math.min(-dX, viewHolder.itemView.getWidth()/2);
                // Example: a row 800 wide dragged left by dX = -600 gives min(600, 400) = 400, so
                // the row sits at -400. A right drag of dX = 300 gives min(-300, 400) = -300, so
                // the row sits at +300 with no limit on that side.
                viewHolder.itemView.setTranslationX(-translationX);
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        Bitmap icon;
                        View itemView = viewHolder.itemView;
                        float height = (float) itemView.getBottom() - (float) itemView.getTop();
                        // The icon is a square of side height / 3, inset that far from the edge
                        // and from the top and bottom; a 150-pixel row gives a 50-pixel icon
                        // starting 50 pixels in.
                        float width = height / 3;

                        // A positive dX is a right swipe and gets a green strip on the left with
                        // the chart icon; otherwise a red strip on the right gets the delete icon.
                        if (dX > 0) {
                            paint.setColor(Color.parseColor("#388E3C"));
                            RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                            c.drawRect(background, paint);
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_chart_histogram_white_24dp);
                            RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, (float) itemView.getBottom() - width);
                            c.drawBitmap(icon, null, icon_dest, paint);
                        } else {
                            paint.setColor(Color.parseColor("#D32F2F"));
                            // dX is negative here, so right + dX is where the red strip starts.
                            RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                            c.drawRect(background, paint);
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_white_24dp);
                            RectF icon_dest = new RectF((float) itemView.getRight() - 2 * width, (float) itemView.getTop() + width, (float) itemView.getRight() - width, (float) itemView.getBottom() - width);
                            c.drawBitmap(icon, null, icon_dest, paint);
                        }

                        // Set again on every swipe frame. A tap rebinds the row through
                        // notifyItemChanged, and clearView puts the row's drawing back to rest.
                        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                list.getAdapter().notifyItemChanged(viewHolder.getAdapterPosition());
                                clearView(list, viewHolder);
                                Log.d("scenario", "cliccato");
                            }
                        });
                    }

                // The clamped offset, not the raw dX, goes to the default drawing, so it agrees
                // with the translation set above.
                super.onChildDraw(c, recyclerView, viewHolder, -translationX, dY, actionState, isCurrentlyActive);
                }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(list);




        return v;
    }

    /**
     * Has no methods; an empty anonymous instance is passed to the adapter.
     */
    interface ItemActionListener {

    }
}
