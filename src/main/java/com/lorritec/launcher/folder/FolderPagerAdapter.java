/*
 * Backs the folder pager with a list of FolderLayout views, each layout serving as its own page.
 * addLayout, removeLayout and clearLayouts change the list and call notifyDataSetChanged.
 * getItemPosition then returns POSITION_NONE for layouts no longer listed, so the ViewPager drops
 * their pages.
 */
package com.lorritec.launcher.folder;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FolderPagerAdapter extends PagerAdapter {
  private List<FolderLayout> layoutList = new ArrayList<>();

/**
 * Layouts still listed report their current index, so pages after a removed one shift down.
 */
@Override
public int getItemPosition(Object object) {
    int index = layoutList.indexOf(object);
    if (index == -1)
        return POSITION_NONE;
    else
        return index;
}

  void addLayout(FolderLayout layout) {
    layoutList.add(layout);
    notifyDataSetChanged();
  }



  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {

    if (object instanceof FolderLayout) {
    FolderLayout layout = (FolderLayout) object;
    int i = layoutList.indexOf(layout);
    // Views are detached whether or not the layout is still in the list.
    container.removeView((View) object);
    }
  }

  @Override
  public int getCount() {

    return layoutList.size();
  }

  public FolderLayout getLayout(int position) {

    return layoutList.get(position);
  }

  /**
   * Adds the stored layout view itself to the container. Positions outside the list throw.
   */
  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View layout = layoutList.get(position);
    container.addView(layout);
    return layout;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  void removeLayout(View layout) {

    layoutList.remove(layout);
    notifyDataSetChanged();
  }

  @Override
  public CharSequence getPageTitle(int position) {
    // Every layout must implement TitleProvider, or the cast fails. A null title becomes an empty
    // string.
    TitleProvider tp = (TitleProvider) layoutList.get(position);
    String title = tp.getTitle();

    return title != null ? title : "";
  }

  void clearLayouts() {
    // Like removeLayout, this calls notifyDataSetChanged.
    layoutList.clear();
    notifyDataSetChanged();
  }
}
