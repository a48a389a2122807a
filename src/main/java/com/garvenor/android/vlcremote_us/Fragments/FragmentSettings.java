/*
 * Builds the app's settings screen as one list of rows and handles taps on it. getControls fills
 * the list with grouped rows. onCreateView inflates the layout, binds the views, registers with
 * the event bus and hands the rows to a ControlsAdapter. onListClick either starts an activity, a
 * web page, a share or email intent or the skin dialog, or it flips a boolean preference and then
 * reads it back into the row through updateSettingsUI. The permission-gated rows are read again
 * when a PermissionSuccessCommand event arrives, and onResume refreshes the skip distance row,
 * which another activity edits.
 */
package com.garvenor.android.vlcremote_us.Fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnItemClick;

import com.garvenor.android.vlcremote_us.Activities.ActivitySuper;
import com.garvenor.android.vlcremote_us.Adapters.ControlsAdapter;
import com.garvenor.android.vlcremote_us.Adapters.ControlsAdapter.ControlsListItem;
import com.garvenor.android.vlcremote_us.Events.PermissionSuccessCommand;
import com.garvenor.android.vlcremote_us.Models.Player;
import com.garvenor.android.vlcremote_us.Models.TargetCommand;
import com.garvenor.android.vlcremote_us.NotificationProvider;
import com.garvenor.android.vlcremote_us.Prefs;
import com.garvenor.android.vlcremote_us.R;
import com.garvenor.android.vlcremote_us.SelectSkipDistanceList;
import com.garvenor.android.vlcremote_us.setup_instructions;
import com.garvenor.android.vlcremote_us.utils.KtUtils;
import com.garvenor.android.vlcremote_us.utils.Utility;
import com.garvenor.android.vlcremote_us.web_screen;

import java.util.ArrayList;
import java.util.Iterator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * Holds no state besides the constants and the two bound views; every setting value is read from
 * or written to Prefs when it is needed.
 */
public class FragmentSettings extends VLCFragment {

    /**
     * These pages are shown in the web_screen activity. URL_EMAIL instead becomes a mailto URI,
     * with the app name appended as the subject.
     */
    private static final String URL_FACEBOOK =  "https://vendor.example/MobileHelp/VLC-android/facebook.htm";
    private static final String URL_HELP =  "https://vendor.example/MobileHelp/VLC-android/help.htm";
    private static final String URL_CREDIT =  "https://vendor.example/MobileHelp/VLC-android/credit.htm";
    private static final String URL_ABOUT =  "https://vendor.example/about";
    private static final String URL_PRIVACY =  "https://vendor.example/privacy";
    private static final String URL_NEWS =  "https://www.vendor.example/updates#news";
    private static final String URL_EMAIL = "mailto:feedback@vendor.example?subject=Feedback on ";
    /**
     * These are the keys for values stored through Prefs. Each checkbox row carries its key, so a
     * click can read and flip the stored value.
     */
    public static final String PREFERENCE_ENABLE_NOTIFICATION = "enableNotifications";
    public static final String PREFERENCE_PLAY_FOLDERS = "allowPlayingFolders";
    public static final String PREFERENCE_VOLUME_HADRWARE = "hwControlsVolume";
    public static final String PREFERENCE_CALLS_MONITORING = "callsMonitoringPrefs2";
    public static final String PREFERENCE_SCREEN_ON = "keepScreenOn";
    public static final String PREFERENCE_ONLY_MEDIA = "onlyShowMedia";
    public static final String PREFERENCE_WIDGET_SKIN = "skinToUse";
    public static final String PREFERENCE_SHOW_LIBRARIES = "PREFERENCE_SHOW_LIBRARIES";
    /**
     * ButterKnife fills both views in onCreateView, so they are null before that call.
     */
    @BindView(R.id.preferencesList) ListView mListView;
    @BindView(R.id.TextRemote)
    TextView computerName;

    /**
     * Rows appear in this order, and onResume reaches the skip distance row by its index.
     * Inserting or moving rows above it changes which row that refresh hits. Rows built with true
     * have no command, so clicks on them do nothing.
     */
    private ArrayList<ControlsListItem> getControls( ) {
        ArrayList<ControlsListItem> items = new ArrayList<>();
        items.add( new ControlsListItem( true, getResources().getString(R.string.help), null));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.SetupInstructions), TargetCommand.SETUP_INSTRUCITONS));
        items.add( new ControlsListItem( false, getResources().getString(R.string.Help), TargetCommand.HELP));

        items.add( new ControlsListItem( true, getResources().getString(R.string.Communication), null));
        items.add( new ControlsListItem( false, getResources().getString(R.string.email_feedback), TargetCommand.EMAIL_FEEDBACK));
        items.add( new ControlsListItem( false, getResources().getString(R.string.follow_on_facebook), TargetCommand.FOLLOW_FACEBOOK));
        items.add( new ControlsListItem( false, getResources().getString(R.string.tell_friend), TargetCommand.TELL_FRIEND));
        items.add( new ControlsListItem( false, getResources().getString(R.string.newsletter), TargetCommand.NEWSLETTER));


        items.add( new ControlsListItem( true, getResources().getString(R.string.Settings), null));
        // The description shows the stored skip distance. SelectSkipDistanceList changes that
        // value elsewhere, which is why onResume refreshes it.
        items.add( new ControlsListItem( false,  getResources().getString(R.string.skip_distance), TargetCommand.SKIP_DISTANCE, Prefs.getDistanceString(getActivity())));
        // Checkbox rows add an empty description, the preference key and the default used when
        // nothing is stored yet; notifications default to on.
        items.add( new ControlsListItem( false, getResources().getString(R.string.enableNotificationWidget), TargetCommand.ENABLE_NOTIFICATIONS, "", PREFERENCE_ENABLE_NOTIFICATION, true));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.allow_playing_folders), TargetCommand.ENABLE_PLAYING_FOLDERS, "", PREFERENCE_PLAY_FOLDERS, false));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.only_show_media), TargetCommand.ONLY_SHOW_MEDIA, "", PREFERENCE_ONLY_MEDIA, true));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.hw_controls_volume_title), TargetCommand.VOLUME, getResources().getString(R.string.hw_controls_volume_summary) , PREFERENCE_VOLUME_HADRWARE, true));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.calls_monitoring_prefs_title), TargetCommand.CALLS_MONITORING, getResources().getString(R.string.calls_monitoring_prefs_summary) , PREFERENCE_CALLS_MONITORING, true));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.keep_screen_on_prefs_title), TargetCommand.KEEP_SCREEN, getResources().getString(R.string.keep_screen_on_prefs_summary), PREFERENCE_SCREEN_ON, false));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.widget_skin), TargetCommand.WIDGET_SKIN, getSkinToUse( getActivity() )));
        items.add( new ControlsListItem( false,  getResources().getString(R.string.show_media_libraries), TargetCommand.SHOW_LIBRARIES_IN_PLAYLIST, getResources().getString(R.string.media_items_cant_be_deleted), PREFERENCE_SHOW_LIBRARIES, false));

        items.add( new ControlsListItem( true, getResources().getString(R.string.Info), null));
        items.add( new ControlsListItem( false, getResources().getString(R.string.about_hobby), TargetCommand.ABOUT));
        items.add( new ControlsListItem( false, getResources().getString(R.string.Credits), TargetCommand.CREDITS));
        items.add( new ControlsListItem( false, getResources().getString(R.string.privacy_policy), TargetCommand.PRIVACY_POLICY));
        // This row has no command, so tapping it does nothing. It shows the stored wifi_ip value,
        // or the no-address text when none is stored.
        items.add( new ControlsListItem( false, getResources().getString(R.string.wifi_address), null, Prefs.getStringPref( getActivity(), "wifi_ip", getString(R.string.no_wifi_address))));
        // This row uses the CREDITS command, so tapping the version opens the credits page.
        items.add( new ControlsListItem( false, getResources().getString(R.string.Version), TargetCommand.CREDITS, Utility.getAppVersion( getActivity().getApplicationContext())));
        return items;
    }

    /**
     * Falls back to the transparent skin name when no skin has been stored.
     */
    private String getSkinToUse(Context context) {
         return Prefs.getStringPref( context, PREFERENCE_WIDGET_SKIN, context.getString(R.string.transparent));
    }

    public FragmentSettings() {
        // Required empty public constructor
    }

    /**
     * In onCreateView this flag decides whether the computer name header is shown.
     */
    public static FragmentSettings newInstance(Boolean pagerView) {
        FragmentSettings fragment = new FragmentSettings();
        Bundle args = new Bundle();
        args.putSerializable( "pagerView", pagerView);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Opens the page in the app's own web_screen activity and passes the address in the extraurl
     * extra.
     */
    private void openUrl( String url ){
        Intent sIntent = new Intent( getActivity(), web_screen.class);
        sIntent.putExtra("extraurl", url);
        startActivity( sIntent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the notification permission was withdrawn while the preference stayed on, the
        // preference is switched off. This keeps the row from showing an enabled setting that
        // cannot work.
        if( !NotificationProvider.notificationPermissionGranted( getActivity()) && Prefs.isNotificationEnabled( getActivity())){
            Prefs.setNotificationEnabled( getActivity(), false );
        }
        this.setRetainInstance(true);
        View rootView = inflater.inflate(R.layout.preference_holder, container, false);
        ButterKnife.bind( this, rootView);
        // A retained instance can run onCreateView again without passing through onDestroy. In
        // that case it is already subscribed, and the EventBusException from registering twice is
        // ignored.
        try {
            EventBus.getDefault().register( this);
        } catch ( EventBusException e) {
            // already registered
        }

        Player player = Player.Instance;
        // When there are no arguments, the fragment is treated as not being in pager view.
        Boolean pagerView = getArguments() != null? (Boolean)getArguments().getSerializable("pagerView") : false;

        if( pagerView) {
            computerName.setText(player.getPC().getName());
        } else{
            computerName.setVisibility(View.GONE);
        }
        // The adapter keeps this list. The click and refresh methods change its items in place and
        // then call notifyDataSetChanged.
        mListView.setAdapter( new ControlsAdapter( getActivity(), getControls()));

        if( getActivity() != null ) {
            KtUtils.Companion.setStatusBarColor( getActivity().getWindow(), getResources().getColor(R.color.solid_black) );
        }
        return  rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so events stop reaching a destroyed
        // fragment.
        EventBus.getDefault().unregister( this);
    }

    @OnItemClick(R.id.preferencesList)
    public void onListClick( AdapterView<?> parent, final View view, int position, long id) {
        // Each branch below handles one command and returns. A row with a null command fails every
        // test and does nothing.
        ControlsListItem item = (ControlsListItem) mListView.getAdapter().getItem(position);
        if( item.getCommand() != null ) {
            if (item.getCommand() == TargetCommand.SETUP_INSTRUCITONS ) {
                Intent intent = new Intent( getActivity(), setup_instructions.class);
                startActivity( intent );
                return;
            } else if (item.getCommand() == TargetCommand.HELP ) {
                openUrl( URL_HELP );
                return;
            } else if (item.getCommand() == TargetCommand.EMAIL_FEEDBACK ) {
                Uri uri = Uri.parse(URL_EMAIL +  getString(R.string.app_name));

                // ACTION_SENDTO with a mailto URI leaves only email apps as handlers. If none is
                // installed, the tap silently does nothing.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri );
                emailIntent.putExtra( "exit_on_sent", true );
                try {
                    startActivity( emailIntent );
                } catch (ActivityNotFoundException e) {
                    // No email app
                }
                return;
            } else if (item.getCommand() == TargetCommand.FOLLOW_FACEBOOK ) {
                Intent sIntent = new Intent( getActivity(), web_screen.class);
                sIntent.putExtra("extraurl", URL_FACEBOOK);
                startActivity( sIntent);
                return;
            } else if (item.getCommand() == TargetCommand.TELL_FRIEND ) {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VLC Remote is Awesome!");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "I'm using VLC remote - it lets me control VLC completely from my Android.\n\nI think you might like it!\n\n" );
                startActivity(Intent.createChooser(sendIntent, "VLC Remote is Awesome!"));
                return;
            } else if (item.getCommand() == TargetCommand.NEWSLETTER ) {
                openUrl( URL_NEWS );
                return;
            } else if (item.getCommand() == TargetCommand.ABOUT ) {
                openUrl( URL_ABOUT );
                return;
            } else if (item.getCommand() == TargetCommand.CREDITS ) {
                openUrl( URL_CREDIT );
                return;
            } else if (item.getCommand() == TargetCommand.PRIVACY_POLICY ) {
                openUrl( URL_PRIVACY );
                return;
            } else if (item.getCommand() == TargetCommand.SKIP_DISTANCE ) {
                startActivity( new Intent( getActivity(), SelectSkipDistanceList.class ));
                return;
            } else if (item.getCommand() == TargetCommand.WIDGET_SKIN ) {
                // Offers the choices from entries_list_use_skin. Index 0 stores the black skin
                // name and index 1 the transparent one; any other index stores nothing.
                AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
                builder.setTitle(getString(R.string.widget_skin))
                        .setItems(R.array.entries_list_use_skin, (dialog, which) -> {
                            switch ( which ) {
                                case 0:
                                    Prefs.setStringPref(getActivity(), PREFERENCE_WIDGET_SKIN, getString(R.string.black));
                                    Log.d("ControlsAdapter", "Setting " + getSkinToUse(getActivity()));
                                    break;
                                case 1:
                                    Prefs.setStringPref(getActivity(), PREFERENCE_WIDGET_SKIN, getString(R.string.transparent));
                                    Log.d("ControlsAdapter", "Setting " + getSkinToUse( getActivity() ));
                                    break;
                            }
                            // Finds the tapped row by its name and shows the newly stored skin as
                            // its description.
                            Iterator iter = ((ControlsAdapter)mListView.getAdapter()).getItems().iterator();
                            while( iter.hasNext() ) {
                                ControlsListItem listItem = (ControlsListItem) iter.next();
                                if( listItem.getName().equals( item.getName()) )   {
                                    listItem.setDescription(getSkinToUse( getActivity()) );
                                    Log.d("ControlsAdapter", "Set description: " + getSkinToUse( getActivity() ));
                                    ((ControlsAdapter)mListView.getAdapter()).notifyDataSetChanged();
                                    break;
                                }
                            }
                        });
                builder.create();
                builder.show();
                return;
            }
            // Only rows with a preference key act as checkbox toggles here. checked holds the
            // stored value from before this tap.
            if ( !item.getCheckBoxPreference().equals("")) {
                boolean checked = Prefs.getBooleanPref( getActivity(), item.getCheckBoxPreference(), item.getDefaultValue());
                // Turning call monitoring on does not write the preference here. The activity asks
                // for the phone-state permission, and the row is redrawn from the stored value,
                // then again when a PermissionSuccessCommand arrives. Outside an ActivitySuper the
                // tap does nothing.
                if ( item.getCommand() == TargetCommand.CALLS_MONITORING && !checked) {
                    if (getActivity() instanceof ActivitySuper) {
                        ((ActivitySuper) getActivity()).checkAndRequestReadPhoneStatePermissionIfNeeded( true);
                        updateSettingsUI( item);
                        return;
                    }
                } else if( item.getCommand() == TargetCommand.ENABLE_NOTIFICATIONS && !checked ) {
                    // If permission is already granted, the preference is switched on directly.
                    // Otherwise the activity requests the permission and the row waits for the
                    // permission event.
                    if( NotificationProvider.notificationPermissionGranted( getContext() )) {
                        Prefs.setBooleanPref(getActivity(), item.getCheckBoxPreference(), !checked);
                        updateSettingsUI( item );
                        return;
                    } else if (getActivity() instanceof ActivitySuper) {
                        ((ActivitySuper) getActivity()).requestNotificationPermission( );
                        return;
                    }
                } else {
                    // Plain toggles and every switch-off come here. For example, a stored true
                    // becomes false, and then the row is redrawn from Prefs.
                    Prefs.setBooleanPref(getActivity(), item.getCheckBoxPreference(), !checked);
                    updateSettingsUI( item );
                }
            }
        }
    }

    /**
     * Updates only the first row whose preference key matches. It reads the stored value with that
     * row's default, so the checkbox matches Prefs.
     */
    private void updateSettingsUI( ControlsListItem item ) {
        Iterator iter = ((ControlsAdapter) mListView.getAdapter()).getItems().iterator();
        while( iter.hasNext() ) {
            ControlsListItem listItem = (ControlsListItem) iter.next();
            if( listItem.getCheckBoxPreference().equals( item.getCheckBoxPreference()) )   {
                listItem.setChecked( Prefs.getBooleanPref(getActivity(), item.getCheckBoxPreference(), item.getDefaultValue()) );
                ((ControlsAdapter) mListView.getAdapter()).notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The keep-screen-on preference is applied to the host window when this screen pauses, so
        // a toggle takes effect once the user leaves the settings screen.
        if(Prefs.getBooleanPref( getActivity(), PREFERENCE_SCREEN_ON,false )) {
            getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getActivity().getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Posted after a permission grant; rereads the stored values for the permission-gated rows so
     * their checkboxes match the preferences.
     */
    @Subscribe
    public void onPermissionSuccessCommand(PermissionSuccessCommand message ) {
        ControlsListItem item = null;
        Iterator iter = ((ControlsAdapter) mListView.getAdapter()).getItems().iterator();
        while( iter.hasNext() ) {
            ControlsListItem listItem = (ControlsListItem) iter.next();
            // Both permission-gated rows are refreshed, and the adapter is notified once after the
            // loop.
            if( listItem.getCommand() == TargetCommand.CALLS_MONITORING || listItem.getCommand() == TargetCommand.ENABLE_NOTIFICATIONS )   {
                item = listItem;
                item.setChecked( Prefs.getBooleanPref(getActivity(), item.getCheckBoxPreference(), item.getDefaultValue()) );
            }
        }
        ((ControlsAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Position 9 is the skip distance row
        ControlsListItem listItem = (ControlsListItem) mListView.getAdapter().getItem( 9 );
        // Read again here because the skip distance is chosen in a separate activity, and this
        // screen resumes when that activity closes.
        listItem.setDescription(Prefs.getDistanceString( getActivity()) );

        ((ControlsAdapter) mListView.getAdapter()).notifyDataSetChanged();
    }
}
