/*
 * Works out the banner's layout size and short device codes from screen density and the
 * screen-size configuration. deviceType sorts the screen into tablet or phone, and that choice
 * picks the banner height in dp from the bannerHeight enum, which getBannerSize scales by density.
 * getDeviceIdentifier joins a type letter with an "hd" suffix at density 2.0 or more and "sd"
 * below, and getDeviceOrientation compares the display's height and width.
 */
package com.belvovik.mobileads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

class BelvovikBannerViewSizeProvider
{
    /**
     * Width is MATCH_PARENT. Height is the dp value times screen density, truncated, e.g. phone
     * 50 × 2.0 = 100 px, tablet 90 × 1.5 = 135 px, phone 50 × 1.33 = 66 px.
     */
    public FrameLayout.LayoutParams getBannerSize(Context context){
        float density = getDensity(context);
        bannerHeight bannerHeight = BelvovikBannerViewSizeProvider.bannerHeight.phone;
        bannerHeight type =  deviceType(context);
        if (type != null ){
            bannerHeight = type;
        }

        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (bannerHeight.getHeight() * density));
    }

    public float getDensity(Context context){
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns one of four codes, e.g. a normal screen at density 2.0 gives "phd" and a large
     * screen at 1.5 gives "tsd".
     */
    String getDeviceIdentifier(Context context){
        float density = getDensity(context);
        String typeLetter = "p";
        bannerHeight type =  deviceType(context);
        if(type != null ){
            switch (type){
                case tablet:
                    typeLetter = "t";
                    break;
                case phone:
                    typeLetter = "p";
                    break;
            }
        }


        if(density >= 2.0F){
            return  typeLetter.concat("hd");

        }else {
            return typeLetter.concat("sd");
        }
    }

    /**
     * Reads metrics through the Activity's window manager, so the context must be an Activity; a
     * square display counts as "l".
     */
    String getDeviceOrientation(Context context){
        String orientation = "p";

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if(metrics.heightPixels > metrics.widthPixels){
            orientation = "p";
        }else{
            orientation = "l";
        }

        return orientation;

    }

   protected bannerHeight deviceType(Context context){
       // The mask keeps the screen-size bits of screenLayout. Large and xlarge count as tablet;
       // small, normal and undefined count as phone.
       int screenSize = Configuration.SCREENLAYOUT_SIZE_MASK & context.getResources().getConfiguration().screenLayout;
       if(screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE){
           return bannerHeight.tablet;
       }else {
           return bannerHeight.phone;
       }
   }


    /**
     * Banner heights in dp; getBannerSize turns them into pixels.
     */
    enum bannerHeight{
        phone(50),
        tablet(90);

        public int height;

        bannerHeight(int height){
            this.height = height;
        }

        public int getHeight(){
            return height;
        }
    }

}
