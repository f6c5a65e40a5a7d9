/*
 * Supplies a ViewPager with banner pages, one per BookImage in the list. Each page inflates a
 * layout, loads the banner's image URL into it with Glide and tags its card with the page
 * position. The card's taps and touches come back to this adapter, which forwards them to an
 * optional OnBannerClickListener given to the constructor or set later. The list is held by
 * reference, so getCount reflects its current size.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.wslibrary.models.BookImage;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.GlideApp;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter implements View.OnClickListener, View.OnTouchListener {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<BookImage> banners;
    private OnBannerClickListener clickListener;

    public interface OnBannerClickListener {
        void onBannerClicked(int position, BookImage banner);
        /**
         * Called from onTouch for every touch event the card receives, so one gesture can trigger
         * it several times.
         */
        void onBannerTouched();
    }

    public ViewPagerAdapter(Context context, List<BookImage> banners) {
        this.context = context;
        this.banners = banners;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ViewPagerAdapter(Context context, List<BookImage> banners, OnBannerClickListener clickListener) {
        this.context = context;
        this.banners = banners;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.clickListener = clickListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager)container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page view itself as the page object, so an identity
        // comparison is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // No parent is passed, so the layout's root layout attributes are not applied here.
        View view = layoutInflater.inflate(R.layout.advertisement_layout_wa, null);
        BookImage banner = banners.get(position);
        ImageView bannerImage = (ImageView) view.findViewById(R.id.ad_img);
        GlideApp.with(bannerImage.getContext())
                .load(banner.getImageUrl())
                .into(bannerImage);

        CardView cardBanner = view.findViewById(R.id.cardBanner);
        // The position tag is how onClick finds the banner: for position 2 it reads 2 back and
        // calls onBannerClicked(2, banners.get(2)).
        cardBanner.setTag(position);
        cardBanner.setOnClickListener(this);
        cardBanner.setOnTouchListener(this);

        container.addView(view, 0);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            int position = (int) view.getTag();
            BookImage banner = banners.get(position);
            clickListener.onBannerClicked(position, banner);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (clickListener != null) {
            clickListener.onBannerTouched();
        }

        // Returning false leaves the event unconsumed, so the card's click handling still runs
        // after onBannerTouched.
        return false;
    }

    public void setOnBannerClickListener(OnBannerClickListener listener) {
        clickListener = listener;
    }
}
