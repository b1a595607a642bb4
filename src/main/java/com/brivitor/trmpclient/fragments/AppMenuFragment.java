/*
 * Builds the app's main menu screen: it inflates a layout of section items, shows the host's
 * bottom navigation bar and routes taps on ten of those views through one shared click listener. A
 * tap may open a dialog, start an activity or replace the activity's container with a new section
 * fragment pushed onto the back stack. The profile header and the user-activity shortcut follow
 * the authorization state, and setProfile re-reads that state after the login and logout callbacks
 * so the header stays in sync.
 */
package com.brivitor.trmpclient.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.TorampAuth;
import com.brivitor.trmpclient.activities.ActivityDelaySettings;
import com.brivitor.trmpclient.activities.MainActivity;
import com.brivitor.trmpclient.objects.Callback;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.MyToast;
import com.brivitor.trmpclient.utils.Sets;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class AppMenuFragment extends Fragment {
    public AppMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_app_menu, container, false);
    }

    /**
     * Shortcut to the user activity section. It is assigned in onViewCreated before setProfile
     * runs, because setProfile toggles it: visible only while authorized.
     */
    private TextView tvShowUserAcitivity;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Toolbar tool = view.findViewById(R.id.toolbar_float);
        tool.setTitle(R.string.trmp_app_name);
        // The bottom bar lives in the activity's window, not in this fragment's layout, so it is
        // looked up there and made visible each time the menu view is created.
        BottomNavigationView nav = getActivity().getWindow().findViewById(R.id.bottom_navig);
        nav.setVisibility(View.VISIBLE);
        View tvSectionNews = view.findViewById(R.id.itemSectionNews);
        View tvSectionSettings = view.findViewById(R.id.itemSectionSettings);
        View tvSectionTop = view.findViewById(R.id.itemSectionTop);
        View tvSectionAbout = view.findViewById(R.id.itemSectionAbout);
        View tvSectionProfile = view.findViewById(R.id.itemSectionProfile);
        View tvItemSectionSupport = view.findViewById(R.id.itemSectionSupport);
        View tvItemSectionDelay = view.findViewById(R.id.itemSectionDelay);
        View tvItemSectionCheckUpdate = view.findViewById(R.id.itemCheckUpdate);
        View tvSectionTrendings = view.findViewById(R.id.itemSectionTrendings);


        tvShowUserAcitivity = view.findViewById(R.id.tvShowUserAcitivity);
        tvShowUserAcitivity.setVisibility(View.GONE);

        // In the store flavor the whole update card is hidden, and the click handler also refuses
        // the update check.
        if (Flavors.isStoreVersion()) {
            View viewUpdate = view.findViewById(R.id.itemCheckUpdateCard);
            viewUpdate.setVisibility(View.GONE);
        }
        // All ten views share onSectionClick, which tells them apart only by view id.
        ActUtils.setClickListenerBatch(onSectionClick, tvSectionNews, tvSectionSettings, tvSectionTop, tvSectionAbout, tvSectionProfile, tvItemSectionSupport, tvItemSectionDelay, tvItemSectionCheckUpdate, tvSectionTrendings, tvShowUserAcitivity);

        Flavors.hideDisabledItems(view);

        // getView() already returns the inflated layout here, which setProfile relies on.
        setProfile();
    }


    /**
     * Three ids get special handling. The update item runs only outside the store flavor. The
     * activity shortcut is mapped to the separate itemSectionUserAcitivty id. The profile item
     * opens the auth dialog or the account popup. Every other view id is passed as is to
     * onSelectSection.
     */
    private View.OnClickListener onSectionClick = v -> {
        switch (v.getId()) {

            case R.id.itemCheckUpdate:
                if (!Flavors.isStoreVersion()) {
                    Flavors.checkUpd(getActivity());

                }
                break;
            case R.id.tvShowUserAcitivity:
                onSelectSection(R.id.itemSectionUserAcitivty);
                break;
            case R.id.itemSectionProfile:
                onProfileClick(v);

                break;

            default:
                onSelectSection(v.getId());
                break;

        }
    };

    /**
     * About, Support and Delay return early after showing a dialog or starting an activity. The
     * remaining cases set f and fall through to the fragment transaction below.
     */
    private void onSelectSection(int sectionID) {
        Fragment f = null;
        switch (sectionID) {


            case R.id.itemSectionTrendings:
                f = new TrendingsFragment();
                break;
            case R.id.itemSectionAbout:
                DialogFragment fd = new AboutAppFragment();
                fd.show(getFragmentManager(), "about");
                return;

            case R.id.itemSectionUserAcitivty:
                f = new UserActivityFragment();
                break;
            case R.id.itemSectionTop:
                f = new Top50FragmentRecyc();
                break;
            case R.id.itemSectionNews:
                f = new NewsFragment();
                break;
            case R.id.itemSectionSettings:
                f = new SettingsFragment();
                break;
            case R.id.itemSectionDelay:
                // The delay settings screen needs an authorized user; otherwise a long toast is
                // shown and nothing opens.
                if (MainActivity.isAutorized())
                    startActivity(new Intent(getContext(), ActivityDelaySettings.class));
                else MyToast.showLong(getContext(), R.string.requare_auth);
                return;

            case R.id.itemSectionSupport:
                DialogFragment fs = new SupportFragment();
                fs.show(getFragmentManager(), "support");

                return;
        }

        // The tag embeds the numeric section id. The last two animations run on pop, so pressing
        // back slides the menu in from the left.
        String tag = "frag_" + sectionID;
        getFragmentManager().beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right).replace(R.id.container, f).addToBackStack(tag).commit();
    }

    private void setProfile() {
        TextView title = getView().findViewById(R.id.tvProfileTitle);
        TextView text = getView().findViewById(R.id.tvProfileText);
        // The title shows the stored login, falling back to an empty string when none is saved.
        if (MainActivity.isAutorized()) {
            title.setText(Sets.getString("login", ""));
            text.setText("Учётная запись");
            tvShowUserAcitivity.setVisibility(View.VISIBLE);
        } else {
            title.setText("Профиль");
            text.setText("Нажмите для входа в учетную запись");
            tvShowUserAcitivity.setVisibility(View.GONE);
        }
    }


    /**
     * Unauthorized users get the login dialog. Authorized users get a two-item popup whose item
     * ids 1 and 2 are matched in the listener below.
     */
    private void onProfileClick(View v) {
        if (!MainActivity.isAutorized())
            showAuthDialog();
        else {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenu().add(0, 1, 1, R.string.title_sectionUserActivity);
            popup.getMenu().add(0, 2, 1, "Выйти из учётной записи");

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case 1:
                            onSelectSection(R.id.itemSectionUserAcitivty);
                            break;
                        case 2:
                            showDialogAskLogout();
                            break;
                    }
                    // Returning true marks every item click as handled, including ids other than 1
                    // and 2.
                    return true;
                }
            });

            popup.show();
        }
    }

    private void showAuthDialog() {
        // arg1 1 shows a toast with the stored login and refreshes the header on the UI thread.
        // arg1 3 switches the main activity to the catalog section. Other values are ignored. Both
        // branches skip their work when the fragment is no longer attached.
        TorampAuth auth = new TorampAuth(getActivity(), new Callback() {
            @Override
            public void onResult(Message msg) {
                if (msg.arg1 == 1) {
                    if (getActivity() != null)
                        getActivity().runOnUiThread(() -> {
                            String user = Sets.getString("login", "");
                            MyToast.showFast(getActivity(), "Вы успешно вошли как: " + user);
                            setProfile();
                        });
                } else if (msg.arg1 == 3) {
                    if (getActivity() != null)
                        ((MainActivity) getActivity()).selectSectionWithNavigation(R.string.title_sectionCatalog, R.id.bn_section_catalog);
                }
            }
        });
        auth.dialogShowLogin();
    }

    private void showDialogAskLogout() {
        // The header is refreshed whenever the logout dialog reports back, without inspecting the
        // message.
        DialogHelper.dialogChangeUser(getActivity(), new Callback() {
            @Override
            public void onResult(Message msg) {
                setProfile();
            }
        });
    }
}
