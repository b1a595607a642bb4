/*
 * Builds the support screen, which works either as a dialog or as an embedded fragment, depending
 * on whether getDialog() returns a window. onCreateView fills the toolbar and the share and rate
 * buttons, and attaches an extra layout looked up by resource name when one exists. It then
 * rewrites the header text for builds without ads or for users who turned ads off. onViewCreated
 * prepares a video ad and reveals its button only once the ad is ready. onDestroy hands the
 * activity back to AdUtils so ad state can be released.
 */
package com.brivitor.trmpclient.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import com.brivitor.trmpclient.DialogHelper;
import com.brivitor.trmpclient.R;
import com.brivitor.trmpclient.utils.ActUtils;
import com.brivitor.trmpclient.utils.AdUtils;
import com.brivitor.trmpclient.utils.Flavors;
import com.brivitor.trmpclient.utils.ShareHelper;

public class SupportFragment extends DialogFragment {


    /**
     * The style is set before super.onCreate so that the dialog created later gets the no-title
     * light dialog theme; retain-instance is off, so the fragment is rebuilt on configuration
     * change.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Light_Dialog);
        setRetainInstance(false);
        super.onCreate(savedInstanceState);
    }
    /**
     * The window exists only after super.onStart. Its width is stretched to the screen while its
     * height follows the content. getDialog() is null when the fragment is embedded, so the layout
     * call is skipped then.
     */
    @Override public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_support, container, false);
        Toolbar toolbar = v.findViewById(R.id.toolbar_float);
        toolbar.setTitle(R.string.title_sectionSupport);
        setToolbarMenu(toolbar);

        Button btShare = v.findViewById(R.id.btShare);
        Button btRate = v.findViewById(R.id.btRate);

        // getIdentifier returns 0 when no layout with that name is packaged, so builds without the
        // extra page skip the whole block below.
        int resId = getResources().getIdentifier("additional_sup_layout", "layout", "com.brivitor.trmpclient");

        /** показать доп.страницу поддержки, если таковая есть */
        if(resId!=0){
            LinearLayout layerAdditional = v.findViewById(R.id.layerAdditional);
            View addLayout = getActivity().getLayoutInflater().inflate(resId, null);
            layerAdditional.addView(addLayout);
            int titleResId = getResources().getIdentifier("layer_support_title", "string", "com.brivitor.trmpclient");
            ((TextView) v.findViewById(R.id.sup_title)).setText(titleResId);

            /** если так же на этом layout присутствует кнопка поддержки */
            int btnId = getResources().getIdentifier("btnSupportProject", "id", "com.brivitor.trmpclient");
            if (btnId!=0){
                // The button is searched inside the added layout, not the main view, because it
                // belongs to that inflated page.
                final Button btnSupport = addLayout.findViewById(btnId);
                btnSupport.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Flavors.supportProject(getActivity());
                    }
                });
            }
        }

        // Both buttons share one listener, which tells them apart by view id.
        btShare.setOnClickListener(onClick);
        btRate.setOnClickListener(onClick);

        /** Изменим текст кнопки оценки в версии для Amazon */
        if (Flavors.isAmazonVersion(getActivity())) btRate.setText("Оценить в Amazon");

        /** если это версия без рекламы, то скрываем связанные поля */
        if (!Flavors.isAdsEnabled()) {
            // Every child of sup_layout except the title is hidden, so only the title text stays
            // visible in this block.
            final ViewGroup supLayout = v.findViewById(R.id.sup_layout);
            for (int i = 0; i < supLayout.getChildCount(); i++) {
                View child = supLayout.getChildAt(i);
                if (child.getId()!=R.id.sup_title)
                    child.setVisibility(View.GONE);
            }
            TextView sup_title = v.findViewById(R.id.sup_title);
            sup_title.setText("Вы используете полную версию приложения, в которой нет рекламы.\n" +
                    "Благодарим вас за приобретение полной версии приложения!");
            /** Кнопка-ссылка появится под текстовой надписью */
            final ViewGroup parentView = ((ViewGroup) sup_title.getParent());
            Button hideFromNavigation = new Button(getActivity());
            hideFromNavigation.setText("скрыть пункт в меню");
            // addView without an index appends the button after the existing children of the
            // title's parent.
            parentView.addView(hideFromNavigation);
            hideFromNavigation.setBackgroundResource(R.drawable.btn_selector);
            hideFromNavigation.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The clicked button itself is passed on, not the activity.
                    Flavors.supportProjectHide(v);
                }
            });

        } else {
            /** иначе если реклама в приложении все же включена, но пользователь принудительно ее отключил,
             * то укажем это */
            if (AdUtils.isDisabledByUser()) {
                TextView tvSupportTitle = ActUtils.getView(v, R.id.sup_title);
                tvSupportTitle.setText("В настоящий момент вы уже отключили рекламу.");
                tvSupportTitle.setTextColor(getResources().getColor(R.color.material_indigo_title));
            }
        }


        return v;
    }
    /********* ПОКАЗ РЕКЛАМЫ ************/
    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView has returned, so getView() inside showAdVideoView is already
        // non-null.
        showAdVideoView();
    }
    private void showAdVideoView() {
        final View showAdView = getView().findViewById(R.id.viewShowAdVideo);
        Button btnShowAd = getView().findViewById(R.id.btnShowAd);

        btnShowAd.setOnClickListener(v -> {
            AdUtils.showVideo(getActivity());
        });
        // Preparation starts right after the click handler is attached, so the ready check below
        // reflects whatever this call managed synchronously.
        AdUtils.prepareVideoAd(getActivity());


        /** если видео не готово, то скрываем кнопку и проверяем опять через 5 сек.
         * Если к этому времени видео не загрузится, то кнопка и не появится */
        if (!AdUtils.videoIsReady()) {
            showAdView.setVisibility(View.GONE);
            // The delayed check runs once on the UI thread through the view's handler; there is no
            // further retry after these 5000 ms.
            showAdView.postDelayed(() -> {
                if (AdUtils.videoIsReady())
                    showAdView.setVisibility(View.VISIBLE);}, 5000);
        }

    }



    private void setToolbarMenu(Toolbar toolbarFloat) {
        Drawable dwClose = getResources().getDrawable(R.drawable.ic_action_cancel);
        // mutate() gives this drawable its own state, so the white tint does not change other
        // users of the same icon resource.
        Drawable wrapDrawableClose = DrawableCompat.wrap(dwClose.mutate());
        DrawableCompat.setTint(wrapDrawableClose, Color.WHITE);
        toolbarFloat.setNavigationIcon(wrapDrawableClose);
        toolbarFloat.setNavigationOnClickListener(v -> {
            // When shown as a dialog, the close icon just dismisses it. When embedded, it replaces
            // the container with SettingsFragment and pushes a back-stack entry named from the
            // settings menu id.
            if (getDialog() != null)
                this.dismiss();
            else {
                SettingsFragment fragment = new SettingsFragment();
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_out, R.anim.slide_in, R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.container, fragment).addToBackStack("frag_" + R.id.itemSectionSettings)
                        .commit();
            }
        });
    }


    /** Слушатель на клики */
    private final View.OnClickListener onClick = v -> {
        // Only btRate and btShare are routed here; any other id is ignored.
        int id = v.getId();
        if (id == R.id.btRate) {
            DialogHelper.rateUs(getActivity());
        } else if (id == R.id.btShare) {
            new ShareHelper(getContext()).shareApp(getChildFragmentManager());
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // super.onDestroy runs first, then AdUtils gets the activity, which may already be
        // detached at this point.
        AdUtils.onDestroy(getActivity());
    }

}
