/*
 * Shows an "About" dialog with version, build date, rate, feedback and share buttons, and two
 * links. The text and controls change with build flavor checks from Flavors and with the
 * install_source string resource. A toolbar with a tinted close icon dismisses the dialog, and its
 * menu items run update checks, store pages or open URLs. onCreateView builds the toolbar through
 * setToolbarMenu before wiring the buttons.
 */
package com.brivitor.trmpclient.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitor.trmpclient.BuildConfig;
import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.ShareHelper;
import com.brivitor.trmpclient.utils.Parser;

public class AboutAppFragment extends DialogFragment
{
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        // The style must be set before super.onCreate, because the dialog is created later from
        // these settings.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        setRetainInstance(false);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // window is resized only in dialog mode; width fills the screen and height wraps the
        // content.
        if (getDialog() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_about_app, container, false);

        toolbar = rootView.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionAboutApp);
        setToolbarMenu();

        Button btRate = rootView.findViewById(R.id.btRate);
        TextView tvVersion = rootView.findViewById(R.id.tvVerison);
        TextView tvBuildDate = rootView.findViewById(R.id.tvBuildDate);
        tvBuildDate.setText(R.string.buildDate);

        // Combines version name and code, e.g. name "1.2" and code 34 give "1.2 (34)"; builds
        // without ads get " Полная версия" added.
        String vers = BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";

        if(!Flavors.isAdsEnabled())
            vers += " Полная версия";

        tvVersion.setText("Версия: " + vers);

        // NASH
        if(getString(R.string.install_source).equals("nash")){
            // For the "nash" install source the rate button is hidden, and the description and
            // disclaimer are replaced with text for that store.
            tvVersion.append(" NashStore");
            btRate.setVisibility(View.GONE);

            TextView descr = rootView.findViewById(R.id.textViewAppShortDescr);
            descr.setText("Клиент для сайта Toramp");
            TextView disclamer = rootView.findViewById(R.id.textViewDisclamer);
            disclamer.setText(R.string.about_app_feedback_n);
        }

        // This check runs after the install-source block, so it can still relabel the rate button
        // even when that block has already hidden it.
        if(Flavors.isAmazonVersion(getActivity()))
            btRate.setText("Оценить в Amazon");

        Button btFeedback = rootView.findViewById(R.id.btnFeedback);
        btFeedback.setOnClickListener(v -> DialogHelper.dialogFeedBack(getActivity(), "", 0));

        btRate.setOnClickListener(v -> DialogHelper.googleplay(getActivity()));

        View btShare = rootView.findViewById(R.id.btShare);
        btShare.setOnClickListener(v -> {
            ShareHelper shareHelper = new ShareHelper(getActivity());
            shareHelper.shareApp(getChildFragmentManager());
        });

        TextView tvLabelDevTeam = rootView.findViewById(R.id.tvLabelDevTeam);
        // Html.fromHtml turns the anchor into a link span, and LinkMovementMethod is what makes
        // that span respond to taps.
        tvLabelDevTeam.setText(Html.fromHtml("Разработка: <a href='https://studio.example'>Sample Studio</a>"));
        tvLabelDevTeam.setMovementMethod(LinkMovementMethod.getInstance());

        TextView tvPrivacyPolicy = ActUtils.getView(rootView, R.id.tvPrivacyPolicy);
        tvPrivacyPolicy.setText(Html.fromHtml("<a href='https://policy.example/privacy'>Политика конфиденциальности</a>"));
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        return rootView;
    }

    private void setToolbarMenu()
    {
        // The icon is mutated before wrapping and tinting white, so the tint does not change other
        // users of the same drawable resource.
        Drawable icon = getResources().getDrawable(R.drawable.ic_action_cancel).mutate();
        icon = DrawableCompat.wrap(icon);
        DrawableCompat.setTint(icon, Color.WHITE);
        toolbar.setNavigationIcon(icon);
        toolbar.setNavigationOnClickListener(view -> dismiss());
        toolbar.inflateMenu(R.menu.menu_aboutapp);

        // Play Store
        if(Flavors.isStoreVersion())
            toolbar.getMenu().findItem(R.id.action_check_upd).setVisible(false);

        // The same flavor checks as in onCreateView decide which store menu item is relabelled or
        // hidden.
        if(Flavors.isAmazonVersion(getActivity()))
            toolbar.getMenu().findItem(R.id.action_gp).setTitle("В Amazon store");
        else if(getString(R.string.install_source).equals("nash")){ // NASH
            toolbar.getMenu().findItem(R.id.action_gp).setVisible(false);
        }

        toolbar.setOnMenuItemClickListener( item ->
        {
            switch (item.getItemId())
            {
                case R.id.action_check_upd:
                    Flavors.checkUpd(getActivity());
                    break;
                case R.id.action_gp:
                    DialogHelper.googleplay(getActivity());
                    break;
                case R.id.action_vk_page:
                    DialogHelper.openUrl("https://vkpage.example", getActivity());
                    break;
                case R.id.action_toramp:
                    DialogHelper.openUrl(Parser.host(), getActivity());
                    break;
            }

            // Returning false reports the click as not consumed for every item, including those
            // handled above.
            return false;
        });
    }
}
