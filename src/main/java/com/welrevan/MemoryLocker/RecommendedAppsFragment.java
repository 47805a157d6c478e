/*
 * Builds a scrolling list of recommended apps, each row with an icon, title, description and
 * install button. onCreateView inflates the layout and calls showRecommendedApps, which adds a
 * loading banner and, when a network is reported, asks Appnext for up to 20 ads. When the ads
 * arrive or the request fails, the listener appends rows for the entries of
 * MainActivity.offeredApps not marked installed, then removes the banner. addAppEntry builds each
 * row and keeps the banner as the last child while rows are added.
 */
package com.welrevan.MemoryLocker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.appnext.appnextsdk.API.AppnextAPI;
import com.appnext.appnextsdk.API.AppnextAd;
import com.appnext.appnextsdk.API.AppnextAdRequest;

import java.util.ArrayList;
import java.util.Map;

public class RecommendedAppsFragment extends Fragment {

    private ScrollView scrollView;
    private RelativeLayout loadingLayout;
    private LinearLayout appsLayout;
    private TextView loadingText;
    /**
     * Set only when a network is available; ad rows use it to report clicks and impressions, and
     * onDestroy releases it.
     */
    AppnextAPI appnextApi;

    // Returns the first id from the given one on that no view in the scroll view uses
    private int nextFreeId(int id) {
        // Counts upward while some view under the scroll view already has the id, so after one row
        // holds 1, 2 and 3 the next icon gets 4. Each new view must be attached before the next
        // call, or the same id would be handed out twice.
        for(View view=scrollView.findViewById(id); view!=null; view=scrollView.findViewById(id)) id++;
        return id;
    }

    private boolean isNetworkAvailable() {
        // Any active network counts as available; whether it is connected is not checked.
        return ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo()!=null;
    }

    private void addOfferedApps() {
        // This is called only from the Appnext listener, so offered apps appear after any ad rows,
        // and never when there was no network.
        if(MainActivity.offeredApps!=null && !MainActivity.offeredApps.isEmpty()) {
            for(Map.Entry<String, OfferInfo> entry:MainActivity.offeredApps.entrySet()) {
                if(!entry.getValue().installed) {
                    String appName=entry.getValue().appName;
                    String description=entry.getValue().description;
                    String imageName=entry.getValue().imageName;
                    // Offered-app rows carry no ad, so the install button opens this market link
                    // and the icon is loaded from the URL built below.
                    String link="market://details?id="+entry.getKey();
                    String imageUrl="http://images.example/android/images/"+imageName+".png";
                    // The listener may fire after the fragment is detached, when rows cannot be
                    // built, so each row is added only while the fragment is attached.
                    if(getActivity()!=null && isAdded()) addAppEntry(null, imageUrl, link, appName, description);
                }
            }
        }
    }

    private void showRecommendedApps() {
        final float density=getResources().getDisplayMetrics().density;
        loadingLayout=new RelativeLayout(getActivity());
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)density*10, 0, (int)density*10);
        loadingLayout.setLayoutParams(layoutParams);
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // The banner starts as the first child of the list; addAppEntry moves it below each new
        // row.
        appsLayout.addView(loadingLayout);
        loadingText=new TextView(getActivity());
        RelativeLayout.LayoutParams textParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        textParams.setMargins(0, (int)density*20, 0, (int)density*20);
        loadingText.setLayoutParams(textParams);
        loadingText.setText(getString(R.string.loading));
        loadingText.setTextColor(getResources().getColor(R.color.white));
        loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        loadingLayout.addView(loadingText);
        // Without a network no ads are requested and appnextApi stays null, which the check in
        // onDestroy allows for.
        if(!isNetworkAvailable()) loadingText.setText(getResources().getString(R.string.no_more_apps));
        else {
            appnextApi=new AppnextAPI(getActivity(), "YOUR_APPNEXT_PLACEMENT_ID");
            appnextApi.setAdListener(new AppnextAPI.AppnextAdListener() {
                @Override
                public void onAdsLoaded(ArrayList<AppnextAd> ads) {
                    // Ads are added only while the fragment is attached, but the banner is removed
                    // either way once offered apps are appended.
                    for(AppnextAd ad:ads) {
                        if(getActivity() != null && isAdded()) {
                            addAppEntry(ad, null, null, ad.getAdTitle(), ad.getAdDescription());
                        }
                    }
                    addOfferedApps();
                    appsLayout.removeView(loadingLayout);
                }
                @Override
                public void onError(String error) {
                    // A failed request still shows the offered apps.
                    addOfferedApps();
                    appsLayout.removeView(loadingLayout);
                }
            });
            AppnextAdRequest request=new AppnextAdRequest().setCount(20);
            appnextApi.loadAds(request);
        }
    }

    private void addAppEntry(final AppnextAd ad, String imageUrl, final String link, String title, String description) {
        float density=getResources().getDisplayMetrics().density;
        // The banner is taken out here and appended again at the end, which keeps it below the new
        // row.
        appsLayout.removeView(loadingLayout);
        RelativeLayout entryLayout=new RelativeLayout(getActivity());
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, (int)density*5, 0, (int)density*5);
        entryLayout.setLayoutParams(layoutParams);
        entryLayout.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        // The row is attached before any child gets an id, so nextFreeId can see the ids already
        // used in this row.
        appsLayout.addView(entryLayout);
        ImageView icon=new ImageView(getActivity());
        icon.setId(nextFreeId(1));
        RelativeLayout.LayoutParams iconParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.setMargins((int)density*10, 0, 0, 0);
        icon.setLayoutParams(iconParams);
        // Ad rows load the ad's image URL and offered-app rows the built URL; with neither, the
        // icon stays empty.
        if(ad!=null) new IconLoadTask(getActivity(), icon, true).execute(ad.getImageURL());
        else if(imageUrl!=null) new IconLoadTask(getActivity(), icon, true).execute(imageUrl);
        entryLayout.addView(icon);
        Button installButton=new Button(getActivity());
        installButton.setId(nextFreeId(1));
        RelativeLayout.LayoutParams buttonParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(0, (int)density*20, (int)density*10, (int)density*20);
        installButton.setLayoutParams(buttonParams);
        installButton.setText(getString(R.string.install));
        installButton.setTextColor(getResources().getColor(R.color.white));
        installButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        installButton.setBackgroundResource(R.drawable.button_light_blue);
        installButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ad clicks are reported through Appnext; otherwise the market link opens with
                // ACTION_VIEW, and with neither the click does nothing.
                if(ad!=null) appnextApi.adClicked(ad);
                else if(link!=null) {
                    Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
            }
        });
        entryLayout.addView(installButton);
        TextView titleText=new TextView(getActivity());
        titleText.setId(nextFreeId(1));
        RelativeLayout.LayoutParams titleParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Title and description sit between the icon and the button, which is why both of those
        // needed the ids set above.
        titleParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        titleParams.addRule(RelativeLayout.LEFT_OF, installButton.getId());
        titleParams.setMargins((int)density*10, (int)density*5, (int)density*10, 0);
        titleText.setLayoutParams(titleParams);
        titleText.setSingleLine(true);
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setText(title);
        titleText.setTextColor(getResources().getColor(R.color.white));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        entryLayout.addView(titleText);
        // The description gets no id, as no layout rule refers to it.
        TextView descriptionText=new TextView(getActivity());
        RelativeLayout.LayoutParams descriptionParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        descriptionParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        descriptionParams.addRule(RelativeLayout.LEFT_OF, installButton.getId());
        descriptionParams.addRule(RelativeLayout.BELOW, titleText.getId());
        descriptionParams.setMargins((int)density*10, (int)density*10, (int)density*10, (int)density*10);
        descriptionText.setLayoutParams(descriptionParams);
        descriptionText.setMaxLines(2);
        descriptionText.setEllipsize(TextUtils.TruncateAt.END);
        descriptionText.setText(description);
        descriptionText.setTextColor(getResources().getColor(R.color.light_grey_blue));
        descriptionText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        entryLayout.addView(descriptionText);
        // One impression is reported per ad row, at the moment the row is built.
        if(ad!=null) appnextApi.adImpression(ad);
        appsLayout.addView(loadingLayout);
    }

    @Override
    public void onDestroy() {
        if(appnextApi!=null) appnextApi.finish();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nowhere to attach the list, so no view is built and no ads
        // are requested.
        if(container==null) return null;
        scrollView=(ScrollView)inflater.inflate(R.layout.fragment_recommended_apps, container, false);
        // Rows go into this inner layout, while nextFreeId searches from the scroll view that
        // contains it.
        appsLayout=scrollView.findViewById(R.id.linear_recommended_apps1);
        showRecommendedApps();
        return scrollView;
    }
}
