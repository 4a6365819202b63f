/*
 * Lists MusicItem entries by title, or by file name when the title is null, and tracks one
 * selected row. Each row's root view carries its position as a tag. onClick reads that position,
 * notifies OnMusicSelectedListener with the item and index, then stores the selection, which
 * getView shows by marking the name view selected. selectByMusicId and setSelectedPosition move
 * the selection from code; setMusicList replaces the items but keeps the selection.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellarix.bluetrum.car_audio.R;

import java.util.ArrayList;
import java.util.List;

import model.MusicItem;
import util.Logger;

public class MusicListAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG= "MusicListAdapter";

	private OnMusicSelectedListener listener;
	private List<MusicItem> musicList=new ArrayList<MusicItem>();
	/**
	 * -1 means none. setSelectedPosition does not range-check, so this can point past the list
	 * end.
	 */
	private int selectedPosition=-1;
	private Activity activity;
	
	public MusicListAdapter(Activity activity)
	{
		this.activity=activity;
	}
	
	
	/**
	 * Guards against a stale selection: index 5 after the list shrinks to three items returns
	 * null.
	 */
	public MusicItem getSelectedMusic()
	{
		if(selectedPosition<0||selectedPosition>=musicList.size())
			return null;
		else
			return musicList.get(selectedPosition);	
	}

    public int getSelectedPosition(){
        return selectedPosition;
    }
	
	/**
	 * Copies the items; selectedPosition is left as it was, so it may now point at a different
	 * item.
	 */
	public void setMusicList(List<MusicItem> musicList)
	{
		this.musicList.clear();
		if(musicList!=null)
			this.musicList.addAll(musicList);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Selects the first item whose id matches; if none matches, the selection is unchanged.
	 */
	public void selectByMusicId(int musicId)
	{
		for(int i=0;i<musicList.size();i++)
		{
			MusicItem item=musicList.get(i);
			if(item.getId()==musicId)
			{
				setSelectedPosition(i);
				break;
			}
		}
	}
	
	public void setOnMusicSelectedListener(OnMusicSelectedListener listener)
	{
		this.listener=listener;
	}
	
	/**
	 * Stored without clamping, unlike the FM adapter; getSelectedMusic handles out-of-range
	 * values.
	 */
	public void setSelectedPosition(int position)
	{
		this.selectedPosition=position;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return musicList.size();
	}

	@Override
	public Object getItem(int position) {
		return musicList.get(position);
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
			view=inflater.inflate(R.layout.item_music_list, null);
		}
		else
		{
			view=convertView;
		}
		
		MusicItem item=musicList.get(position);
		
		view.setTag(position);
		TextView musicNameView=view.findViewById(R.id.music_name);
        TextView musicTimeView=view.findViewById(R.id.music_time);
        String musicName;
        if(item.getTitle()!=null)
        {
        	musicName=item.getTitle();
        }
        else
        {
        	musicName=item.getFileName();
        }
        Logger.log(TAG, "musicName:" + musicName);
        musicNameView.setText(musicName);
        // The time view is always hidden, so only the name shows.
        musicTimeView.setVisibility(View.GONE);
        view.setClickable(true);
        view.setOnClickListener(this);
        
        if(selectedPosition==position)
        {
        	musicNameView.setSelected(true);
        }
        else
        {
        	musicNameView.setSelected(false);
        }
        
		return view;
	}

	@Override
	public void onClick(View v) {
		Integer position=(Integer)v.getTag();
		Logger.log(TAG, "onClick:" +position);
		if(position!=null)
		{
			// The listener sees the item before the selection changes; the size check skips it for
			// a stale tag.
			if(listener!=null&&position<musicList.size())
				listener.onMusicSelected(musicList.get(position),position);
			setSelectedPosition(position);
		}
	}

	public interface OnMusicSelectedListener{
		public void onMusicSelected(MusicItem music,int index);
	}
}
