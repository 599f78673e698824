/*
 * Lists scenarios from a ParserScenario as expandable groups whose children are that scenario's
 * prototypes. buildRows flattens the data into a group row followed by one row per prototype and
 * hands it to setItems, so every group starts collapsed. Group rows show a name, a description and
 * an image looked up by name. Prototype rows show a name and description and, when clicked, pass
 * the matching prototype to the ScenarioSelectListener.
 */
package it.evvaria.expandable;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.evvaria.activity.R;
import it.evvaria.devices.ScenarioListFragment;
import it.evvaria.model.ParserScenario;

import java.util.ArrayList;
import java.util.List;

public class ScenarioAdapter extends ExpandableAdapter<ScenarioAdapter.ScenarioRow> {


    public static class ScenarioRow extends ExpandableAdapter.Item {
        public String title;
        public String description;
        public String imageName;
        public ParserScenario.Configscenarioprot prototype;
        public int index;

        /**
         * Group row: position and index both hold the scenario's index in the data array, and
         * expandGroup copies position into selectedGroup.
         */
        private ScenarioRow(int position, String title, String description, String imageName) {
            super(0x3e8, position);
            this.title = title;
            this.description = description;
            this.imageName = imageName;
            this.index = position;
        }

        /**
         * Prototype row: child view type 0x3e9 with position 0, keeping the prototype object
         * itself.
         */
        private ScenarioRow(String title, String description, ParserScenario.Configscenarioprot configscenarioprot) {
            super(0x3e9, 0);
            this.title = title;
            this.description = description;
            this.prototype = configscenarioprot;
        }
    }

    ParserScenario scenario;
    ScenarioListFragment.ScenarioSelectListener listener;

	public ScenarioAdapter(Context context,ParserScenario scenario, ScenarioListFragment.ScenarioSelectListener listener) {

		super(context);
        this.scenario = scenario;
        this.listener = listener;
        setItems(buildRows());
	}

	private List<ScenarioRow> buildRows() {
        List<ScenarioRow> itemList = new ArrayList<>();

        // each scenario group is followed by its prototypes
        for (int o = 0; o < scenario.getData().length; o++) {
            // The image name has dashes turned into underscores and its last four characters
            // dropped, so solar-panel.png becomes solar_panel. The cut uses the original length,
            // which a one-for-one character swap leaves unchanged.
            itemList.add(new ScenarioRow(o, scenario.getData()[o].getName(), scenario.getData()[o].getDescription(), scenario.getData()[o].getImage().replace("-", "_").substring(0, scenario.getData()[o].getImage().length() - 4)));

            for (int i = 0; i < scenario.getData()[o].getScenarioPrototypes().length; i++) {
                itemList.add(new ScenarioRow(scenario.getData()[o].getScenarioPrototypes()[i].getName(),
                        scenario.getData()[o].getScenarioPrototypes()[i].getDescription(), scenario.getData()[o].getScenarioPrototypes()[i]));
            }
        }

		return itemList;
	}


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Both row kinds share one layout; any view type other than 0x3e8 gets a PrototypeHolder.
        switch (viewType) {
            case 0x3e8:
            return new GroupHolder(inflateView(R.layout.row_scenario_fragment, parent));
            default:
                return new PrototypeHolder(inflateView(R.layout.row_scenario_fragment, parent));
        }
    }

    @Override
    public void onBindViewHolder(ExpandableAdapter.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0x3e8:
                ((GroupHolder)holder).bindArrow(position);
                break;
            default:
                ((PrototypeHolder)holder).bindPrototype(position);
        }
    }


	// Holder for a scenario group row
	public class GroupHolder extends ToggleHolder {
		int position;
        TextView nameText ;
        TextView descriptionText;
        ImageView imageView;

        View itemView;
        private GroupHolder(final View itemView) {
            super(itemView,(ImageView) itemView.findViewById(R.id.item_arrow));
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.textView1);
            descriptionText = (TextView) itemView.findViewById(R.id.textView2);
            imageView = (ImageView) itemView.findViewById(R.id.imageView1);
        }
        @Override
        public void bindArrow(int position) {
            super.bindArrow(position);
            this.position = position;
            nameText.setText(visibleItems.get(position).title);
            descriptionText.setText(visibleItems.get(position).description);
            // The drawable is found by resource name, p_ plus the stored image name, in this app's
            // package.
            imageView.setImageResource(context.getResources().getIdentifier("p_" + visibleItems.get(position).imageName,"drawable",context.getPackageName()));
        }
    }

	// Holder for a scenario prototype row
	public class PrototypeHolder extends ViewHolder {

		View itemView;
		TextView nameText ;
		TextView descriptionText;

		private PrototypeHolder(final View itemView) {
			super(itemView);
			this.itemView = itemView;
			nameText = (TextView) itemView.findViewById(R.id.textView1);
			descriptionText = (TextView) itemView.findViewById(R.id.textView2);
			// Prototype rows hide the divider, which sets them apart from group rows in the shared
			// layout.
			itemView.findViewById(R.id.divider).setVisibility(View.GONE);
		}

		private void bindPrototype(final int position) {

			try {
				// The click listener keeps the position passed at bind time.
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
                            // The prototype index is the row position minus the selected group's
                            // index minus one. With only that group expanded, group 2 sits at row
                            // 2, so row 4 maps to prototype 1. Any error is printed instead of
                            // raised.
                            listener.onScenarioSelected((scenario.getData()[getSelectedGroup()]).getScenarioPrototypes()[(position - getSelectedGroup()) - 1]);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				nameText.setText(visibleItems.get(position).title);
				descriptionText.setText(visibleItems.get(position).description);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
