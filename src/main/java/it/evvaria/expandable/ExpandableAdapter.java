/*
 * Turns a flat list of rows into collapsible groups for a RecyclerView. A row of view type 0x3e8
 * starts a group, and each following row up to the next such row is its child. items keeps the
 * full list, while visibleItems and sourceIndexes are parallel lists holding the shown rows and
 * each row's index in items. Expanding splices a group's children in after it and collapsing
 * removes them, with expandedStates recording expanded groups by source index. Subclasses create
 * and bind the holders, and ToggleHolder wires a group row's click to toggleGroup and its arrow
 * animation.
 */
package it.evvaria.expandable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public abstract class ExpandableAdapter<T extends ExpandableAdapter.Item> extends RecyclerView.Adapter<ExpandableAdapter.ViewHolder> {

	protected List<T> items = new ArrayList<>();
    protected List<T> visibleItems = new ArrayList<>();
	/**
	 * sourceIndexes.get(p) is the index in items of visible row p, so both lists must always
	 * change together.
	 */
	private List<Integer> sourceIndexes = new ArrayList<>();
	/**
	 * Maps a group's source index to 1 while it is expanded; collapsed groups have no key.
	 */
	private SparseIntArray expandedStates = new SparseIntArray();

	protected Context context;

    /**
     * With mode 1, toggleGroup collapses every other group after an expansion; any other value
     * lets several stay open.
     */
    private int expandMode;

	public ExpandableAdapter(Context context) {
		this.context = context;
	}


    /**
     * Turns the arrow to 90 degrees over 150 ms, the same angle bindArrow uses for an expanded
     * group.
     */
    public static void rotateArrowOpen(View view) {
        view.animate().setDuration(150).rotation(90);
        view.requestFocus();
    }
    public static void rotateArrowClosed(View view) {
        view.animate().setDuration(150).rotation(0);
    }
    @Override
    public int getItemCount() {
        if(visibleItems == null) return 0;
        else
            return visibleItems.size();
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	protected View inflateView(int layout, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

    /**
     * Set on attach. expandGroup posts its scroll through this field, so groups can only be
     * expanded once the adapter is attached.
     */
    RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }


    /**
     * Resets to a fully collapsed view: only group rows are shown and all expansion state is
     * cleared. For items [G, c, c, G, c], the visible rows become the two groups, with source
     * indexes 0 and 3.
     */
    public void setItems(List<T> items) {
        this.items = items;
        List<T> topLevelItems = new ArrayList<>();
        expandedStates.clear();
        sourceIndexes.clear();

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).viewType == 0x3e8) {
                sourceIndexes.add(i);
                topLevelItems.add(items.get(i));
            }
        }

        visibleItems = topLevelItems;

        notifyDataSetChanged(); // Notify any registered observers that the data set has changed.
    }

    /**
     * Returns the new state, true when the group is now expanded, which ToggleHolder uses to pick
     * the arrow animation.
     */
    public boolean toggleGroup(int position, boolean notifyDataSetChanged) {
           if (isGroupExpanded(position)) {
               collapseGroup(position, notifyDataSetChanged);
               return false;
           } else {
               expandGroup(position, notifyDataSetChanged);
               if (expandMode == 1) {
                   collapseOthers(position);
               }
               return true;
           }
    }


    public int getSelectedGroup(){
        return selectedGroup;
    }

        /**
         * Holds the position field of the last group expanded, not its row in the visible list.
         */
        public int selectedGroup;

	@Override
	public int getItemViewType(int position) {
		return visibleItems.get(position).viewType;
	}

	public void expandGroup(final int position, boolean notifyDataSetChanged) {
        int sourceIndex = sourceIndexes.get(position);

        if( visibleItems.get(position).viewType == 0x3e8)
    	    selectedGroup  = visibleItems.get(position).position;

		// With items [G, c, c, G, c] and both groups collapsed, expanding position 0 inserts
		// source rows 1 and 2 at positions 1 and 2. That leaves sourceIndexes [0, 1, 2, 3] and
		// notifies a two-row insert at 1. A group with no children notifies an empty range.
		int i = sourceIndex + 1;
		int j = 0;

		// insert the children that follow the group in the source list
		while (i < items.size() && items.get(i).viewType != 0x3e8) {
			j++;
			visibleItems.add(position + j, items.get(i));
			sourceIndexes.add(position + j, i);
			i++;
		}

		notifyItemRangeInserted(position + 1, j);
		sourceIndex = sourceIndexes.get(position);
		expandedStates.put(sourceIndex, 1);
        if(notifyDataSetChanged)
			notifyItemChanged(position);
        final int groupSourceIndex = sourceIndex;
        // The scroll runs after pending layout and looks the group up again by source index,
        // because collapseOthers may move it first. It targets the row just after the group.
        recyclerView.post(new Runnable() {
			@Override
			public void run() {
                recyclerView.smoothScrollToPosition(sourceIndexes.indexOf(groupSourceIndex) + 1);
			}
		});
	}

	public void collapseGroup(int position, boolean notifyDataSetChanged) {
		// Expects the group's children to be shown right after it: the loop counts them in items
		// and removes the row at position + 1 that many times.
		int i = sourceIndexes.get(position) + 1;
		int j = 0;

		while (i < items.size() && items.get(i).viewType != 0x3e8) {
			j++;
			visibleItems.remove(position + 1);
			sourceIndexes.remove(position + 1);
			i++;
		}

		notifyItemRangeRemoved(position + 1, j);

		i = sourceIndexes.get(position);
		expandedStates.delete(i);
		if (notifyDataSetChanged)
			notifyItemChanged(position);
	}

	protected boolean isGroupExpanded(int itemPosition) {
		int sourceIndex = sourceIndexes.get(itemPosition);
		// Missing keys give -1, so only groups stored with 1 by expandGroup count as expanded.
		int state = expandedStates.get(sourceIndex, -1);
		return state >= 0;
	}

	public void collapseOthers(int selectedPosition) {
		// Walking from the bottom means collapsing a lower group never shifts the positions still
		// to be visited above it.
		for (int position = visibleItems.size() - 1; position >= 0; --position) {
			if (position != selectedPosition && getItemViewType(position) == 0x3e8) {
				if (isGroupExpanded(position)) {
                    collapseGroup(position,true);
                }
			}
		}
	}
    public void setExpandMode(int mode) {
        expandMode = mode;
    }

    /**
     * viewType decides group versus child; position is data the subclass assigns.
     */
    public static class Item {
		public int position;
		public int viewType;

		public Item(int viewType, int position) {
			this.position = position;
			this.viewType = viewType;
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		public ViewHolder(View view) {
			super(view);
		}
	}

	public class ToggleHolder extends ViewHolder {

		ImageView arrow;
		public ToggleHolder(View itemView, ImageView view) {
			super(itemView);
			arrow = view;
			itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					itemView.requestFocus();
                    onToggleClick();
                }
            });
		}

		public void bindArrow(int position) {
			// Binding sets the angle directly, so recycled rows show the current state without
			// animating.
			arrow.setRotation(isGroupExpanded(position) ? 90.0f : 0.0f);
		}

		protected void onToggleClick() {
			// getLayoutPosition gives the row's current place, matching visibleItems indexes.
			// Passing false skips the extra notifyItemChanged, so the row is not rebound and the
			// arrow can animate.
			boolean isexpanded = toggleGroup(getLayoutPosition(), false);
			if (isexpanded)
				rotateArrowOpen(arrow);
			else
				rotateArrowClosed(arrow);
		}
	}
}
