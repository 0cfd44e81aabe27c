/*
 * Builds the side menu as a list of modules from SidebarAdapter plus a settings button, and sends
 * taps to the host MasterActivity. A module with a class name is created by reflection and shown
 * as a fragment; a module without one acts only when its id is DOCUMENTS_DRIVE, which opens the
 * configured drive address in another app. A broadcast receiver listening for the VISIBLE_TABS
 * action rebuilds the adapter so the list follows changed tab settings. The receiver is registered
 * once the activity exists and is unregistered in onDestroy.
 */
package com.melnebex.hseq.sidebar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.setting.SettingsFragment;

import no.melnebex.hseq.ilc.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.views.ASButton;

public class SidebarFragment extends Fragment {

    private ListView listView;
    private SidebarAdapter adapter;
    private ASButton buttonSettings;

    private ChangedTabsReceiver changedTabsReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sidebar, container, false);

        // Initialize ListView component
        listView = (ListView) view.findViewById(R.id.listView);
        buttonSettings = (ASButton) view.findViewById(R.id.buttonSettings);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup adapter for the ListView
        adapter =  new SidebarAdapter(getActivity());
        listView.setAdapter(adapter);

        // Show corresponding fragment when clicking tab
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                try {
                    // The class name must name a Fragment subclass with a public no-argument
                    // constructor, or the lookup, newInstance or the cast throws.
                    SidebarModule module = (SidebarModule) adapter.getItem(position);
                    if (module.getClassName() != null) {
                        Class<?> fragmentClass = Class.forName(module.getClassName());
                        Fragment fragment = (Fragment) fragmentClass.newInstance();
                        ((MasterActivity) getActivity()).switchToFragment(fragment, false);
                    } else {
                        // A module with neither a class name nor this id is ignored.
                        if (module.getId().equals("DOCUMENTS_DRIVE")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfiguration.GOOGLE_DRIVE_URL));
                            startActivity(intent);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as an unknown class name or a failed cast, is only
                    // printed, and the tap then has no effect.
                    e.printStackTrace();
                }

            }
        });

        // Settings button
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MasterActivity) getActivity()).switchToFragment(new SettingsFragment(), false);
            }
        });

        changedTabsReceiver = new ChangedTabsReceiver();
        // Registration needs the activity, which is why it happens here and not in onCreateView.
        getActivity().registerReceiver(changedTabsReceiver, new IntentFilter("VISIBLE_TABS"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Must unregister with the same activity it was registered on, so the fragment has to
        // still be attached when this runs.
        getActivity().unregisterReceiver(changedTabsReceiver);
    }

    /*
    Used to populate the tabs again if they are changed in settings look.
     */
    class ChangedTabsReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Posts the rebuild to the UI thread, because the list view may only be changed there.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // Replaces the adapter instead of updating the old one; the item click
                    // listener reads the adapter field, so it uses the new adapter too.
                    adapter = new SidebarAdapter(getActivity());
                    listView.setAdapter(adapter);
                }
            });
        }
    }
}
