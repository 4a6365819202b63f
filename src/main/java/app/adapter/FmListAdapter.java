/*
 * Shows FM station values as selectable buttons, formatted for the band index fmType using
 * FMActivity's format and divisor tables. updateValues replaces the values and clears the
 * selection. Clicks and long presses read the position from the button tag, move the selection
 * through setSelectedPosition, and report the value and index to FmValueListener. selectedPosition
 * is the only shared state, and getView marks just the button at that position as selected.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.wellarix.bluetrum.car_audio.R;
import com.wellarix.soundboxblecontrol_android.activity.FMActivity;

import java.util.ArrayList;
import java.util.List;

public class FmListAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener{
	private Activity activity;
	private List<Integer> values=new ArrayList<Integer>();
	/**
	 * -1 means nothing is selected; updateValues resets to this, and setSelectedPosition can only
	 * give -1 when the list is empty.
	 */
	private int selectedPosition=-1;
	private FmValueListener listener;
	/**
	 * Index into FMActivity.BAND_FORMATS and both divisor tables, so it must be in range for all
	 * three.
	 */
	private int fmType;
	public FmListAdapter(Activity activity,int fmType)
	{
		this.activity=activity;
		this.fmType=fmType;
	}
	
	public int getSelectedPosition()
	{
		return selectedPosition;
	}
	
	public void updateValues(List<Integer> datas,int fmType)
	{
		// The old selection is dropped because its index would point at a different value in the
		// new list.
		selectedPosition=-1;
		this.fmType=fmType;
		values.clear();
		if(datas!=null)
			values.addAll(datas);
		// Fall back to a default station list when none is given
		if(values.size()==0)
		{
			values.add(8750);
			values.add(9010);
			values.add(9810);
			values.add(10610);
			values.add(10790);
			values.add(8750);
		}
		this.notifyDataSetChanged();
	}
	
	public void setValueListener(FmValueListener listener)
	{
		this.listener=listener;
	}
	
	/**
	 * Clamps to the list bounds: -3 becomes 0, and 10 with six values becomes 5. On an empty list
	 * any non-negative position becomes -1.
	 */
	public void setSelectedPosition(int position)
	{
		this.selectedPosition=position;
		if(position<0)
			selectedPosition=0;
		else if(position>=values.size())
			selectedPosition=values.size()-1;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {

		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(convertView==null)
		{
			LayoutInflater inflater=LayoutInflater.from(activity);
			view=inflater.inflate(R.layout.item_fm_list, null);
		}
		else
		{
			view=convertView;
		}
		
		int value=values.get(position);
		Button btn=view.findViewById(R.id.fm_value);
		// With the "%d" format the quotient goes through Math.round to give a whole number.
		// Otherwise value is cast to float first, so the fraction survives both divisions.
		btn.setText(FMActivity.BAND_FORMATS[fmType].equals("%d")?
                String.format(FMActivity.BAND_FORMATS[fmType], Math.round(value/ FMActivity.BAND_VALUE_DIVISORS[fmType]/ FMActivity.BAND_DISPLAY_DIVISORS[fmType])):
                String.format(FMActivity.BAND_FORMATS[fmType], value/(float) FMActivity.BAND_VALUE_DIVISORS[fmType]/ FMActivity.BAND_DISPLAY_DIVISORS[fmType]));

        // The tag holds the position that onClick and onLongClick read back, because views are
        // recycled.
        btn.setTag(position);
        btn.setOnClickListener(this);
        btn.setOnLongClickListener(this);
        
        if(selectedPosition==position)
        {
        	btn.setSelected(true);
        }
        else
        {
        	btn.setSelected(false);
        }
		
		
		return view;
	}

	@Override
	public void onClick(View v) {
		Integer position=(Integer)v.getTag();
		if(position!=null)
		{
			setSelectedPosition(position);
			
			// The listener is called after the selection moves, and only for an index inside the
			// list.
			if(listener!=null&&position<values.size())
				listener.onValueClick(values.get(position),position);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Integer position=(Integer)v.getTag();
		if(position!=null)
		{
			// Unlike onClick, the listener is told before the selection moves, and the index is
			// not checked against the list size.
			if(listener!=null)
				listener.onValueLongClick(values.get(position),position);
			setSelectedPosition(position);
		}
		return false;
	}

	public interface FmValueListener{
		public void onValueClick(Integer value,int index);
		public void onValueLongClick(Integer value,int index);
	}
}
