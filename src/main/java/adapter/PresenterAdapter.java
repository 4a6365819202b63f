/*
 * Base list adapter that builds a row view only when the list offers none to reuse, records the
 * row's position through the view helper, then lets the subclass fill the row. A data-change
 * callback refreshes the whole list, while notifyItemChanged refreshes one item through the
 * helper.
 */
package adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import helper.ViewHelper;
import listener.DataChangeListener;

public abstract class PresenterAdapter extends BaseAdapter implements DataChangeListener {
  protected ViewHelper helper = new ViewHelper(this);

  @Override
  public void onDataChanged() {
    super.notifyDataSetChanged();
  }

  /**
   * 根据下标更新UI
   * @param i 下标
   */
  public void notifyItemChanged(int i){
      helper.refreshItem(i);
  }
  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Recycled rows skip createView, so bindView must reset every field it shows, or values from
    // another row remain.
    if (convertView == null) {
      convertView = createView(position, parent);
    }

    helper.bindPosition(convertView, position);
    bindView(position, convertView);
    return convertView;
  }

  public abstract View createView(int position, ViewGroup parent);

  public abstract void bindView(int index, View convertView);

  public abstract int getSwipeViewId(int position);
}
