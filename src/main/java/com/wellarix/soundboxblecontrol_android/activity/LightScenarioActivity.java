/*
 * Lists the light's twelve preset scenarios in a grid and sends the chosen one to the device.
 * ScenarioAdapter supplies an icon and a name for each cell from two parallel resource arrays. A
 * tap sends scenarioCommand with the cell's position, so the array order is the scenario numbering
 * the device receives. The screen stays open after a tap, so several scenarios can be tried in
 * turn.
 */
package com.wellarix.soundboxblecontrol_android.activity;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.protocol.ByteUtil;
import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.views.FontTextView;

public class LightScenarioActivity extends BaseStackActivity {

    private GridView gridView;

    private ScenarioAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_light_scenario);

        gridView = findViewById(R.id.grid_view);
        adapter = new ScenarioAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position runs from 0 to 11 and is passed unchanged. Tapping the third cell
                // sends scenarioCommand(2).
                sendCommand(ByteUtil.scenarioCommand(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cells are built by index from iconIds and nameIds, so the two arrays must keep the same
     * length and order. getCount uses only iconIds, so a shorter nameIds would throw in getView.
     */
    public class ScenarioAdapter extends BaseAdapter {

        private int[] iconIds = new int[]{
            R.mipmap.icon_scenario_rainbow_breath,
            R.mipmap.icon_scenario_rainbow,
            R.mipmap.icon_scenario_heartbeat_breathing,

            R.mipmap.icon_scenario_red_breathing,
            R.mipmap.icon_scenario_green_breathing,
            R.mipmap.icon_scenario_blue_breathing,

            R.mipmap.icon_scenario_alerter,
            R.mipmap.icon_scenario_stars,
            R.mipmap.icon_scenario_diffuse_colour_breathing,

            R.mipmap.icon_scenario_green_hart,
            R.mipmap.icon_scenario_mountain,
            R.mipmap.icon_scenario_music,
        };

        private int[] nameIds = new int[]{
                R.string.light_scenario_0,
                R.string.light_scenario_1,
                R.string.light_scenario_2,
                R.string.light_scenario_3,
                R.string.light_scenario_4,
                R.string.light_scenario_5,
                R.string.light_scenario_6,
                R.string.light_scenario_7,
                R.string.light_scenario_8,
                R.string.light_scenario_9,
                R.string.light_scenario_10,
                R.string.light_scenario_11,

        };

        @Override
        public int getCount() {
            return iconIds.length;
        }

        @Override
        public Object getItem(int i) {
            // Returns the string resource id, not the resolved text.
            return nameIds[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled cell when the grid supplies one and inflates a new one only
            // otherwise. Image and text are rebound on every call because a recycled cell still
            // shows its previous scenario.
            if( view == null ){
                // With a null parent, the root layout params of item_scenario_grid are not
                // resolved against the grid.
                view = LayoutInflater.from(LightScenarioActivity.this).inflate(R.layout.item_scenario_grid,null);
            }

            ImageView image = view.findViewById(R.id.scenario_item_image);
            FontTextView text = view.findViewById(R.id.scenario_item_name);

            image.setImageResource(iconIds[i]);
            text.setText(nameIds[i]);
            return view;
        }
    }

}
