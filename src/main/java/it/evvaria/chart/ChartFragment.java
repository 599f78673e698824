package it.evvaria.chart;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.evvaria.activity.R;

/**
 * The "Charts" section of the main screen. It shows GraphDataFragment, which holds the real-time
 * chart, the daily and hourly charts of one sensor and its stored months.
 */
public class ChartFragment extends Fragment {

    /**
     * From Jelly Bean MR1 on, GraphDataFragment is a child fragment; before that it goes in the
     * activity's fragment manager and is removed with this view.
     */
    private FragmentManager chartManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? getChildFragmentManager() : getFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chart, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A restored child fragment is kept, so the charts are not added twice.
        if (chartManager().findFragmentById(R.id.chart_frame) == null)
            chartManager().beginTransaction().replace(R.id.chart_frame, new GraphDataFragment()).commit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Fragment f = getFragmentManager().findFragmentById(R.id.chart_frame);
                if (f != null)
                    getFragmentManager().beginTransaction().remove(f).commit();
            } catch (Exception ignored) {
            }
        }
    }
}
