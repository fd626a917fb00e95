/*
 * Builds the drawer's list in code and ties it to the host's DrawerLayout and toolbar. The host
 * activity must implement NavigationDrawerCallbacks, because onAttach casts it. The host must also
 * call setup once the fragment's view exists: setup stores the layout and the container view that
 * closeDrawer and isDrawerOpen act on, and adds a toggle so the toolbar button opens and shuts the
 * drawer.
 */
package com.telteza.ayotrack.ui;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telteza.ayotrack.R;

/**
 * The drawer of the map screen: lists "vehicle list" and "setting"; a tap closes the drawer and
 * reports the row's position to the activity through NavigationDrawerCallbacks.
 */
public class NavigationDrawerFragment extends Fragment {

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface fails here with a ClassCastException as
        // soon as the fragment is attached.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.vehicle_list), getString(R.string.setting)}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Needs setup to have run first, since mDrawerLayout is only assigned there.
                closeDrawer();
                // The position follows the adapter's array order: 0 is the vehicle list row and 1
                // is the setting row.
                mCallbacks.onNavigationDrawerItemSelected(position);
            }
        });
        return list;
    }

    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId names the view that holds this fragment in the activity's layout; that view
        // is the drawer the layout opens and closes.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        // Makes the toolbar indicator match the drawer's current state at once, rather than only
        // after the first slide.
        toggle.syncState();
    }

    public boolean isDrawerOpen() {
        // Reports closed rather than failing when setup has not been called yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }
}
