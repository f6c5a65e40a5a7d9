/*
 * Binds WonderBook entries into shop cards with a cover image, a title and either pricing (a
 * struck-through list price, the offer price or "Free", and a percentage-off badge) or a
 * "Purchased" label. Cover size is chosen once in the constructor from the screen density. A book
 * counts as owned when libraryView is set or its id is in purchasedBookIds; both are set after
 * construction and read at bind time. When a TestButtonListener is set, each card also shows a
 * Test or Register button and a Rank button that report the book to it.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.WonderBook;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mellevo.winners.R;
import com.mellevo.wonderpublish.Views.Fragment.WAShopFragment;
import com.mellevo.wonderpublish.callbacks.TestButtonListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WAShopRecyclerAdapter extends RecyclerView.Adapter<WAShopRecyclerAdapter.ViewHolder> {

    private Context context;
    /**
     * Held by reference, not copied, and read by index at bind time and at click time.
     */
    private List<WonderBook> mBookList;
    /**
     * Starts as an empty list so contains works before setPurchasedBookIds is called;
     * onBindViewHolder calls contains on it, so it must not be set to null.
     */
    private List<String> purchasedBookIds;
    /**
     * Pixel size of the cover card, filled by calculateDPI; it stays 0 when the context is null or
     * the density is below 120.
     */
    private int imageWidth;
    private int imageHeight;
    private int cornerRadius;
    /**
     * Set by the test-series screens, which show the user's own books: there every row reads
     * "Purchased", and a tap on that label reports the book to testBtnCallBack.
     */
    private boolean libraryView;
    private TestButtonListener testBtnCallBack;


    public WAShopRecyclerAdapter(Context context, List<WonderBook> mBookList) {
        this.context = context;
        this.mBookList = mBookList;

        purchasedBookIds = new ArrayList<>();

        if(this.context!=null) calculateDPI();

    }

    /**
     * Maps the density to a cover size in a fixed 135:175 ratio, scaled 1, 1.5, 2, 3 and 4 times;
     * a 320 dpi screen falls in 281 to 400 and gets 270 by 350 pixels. The casts truncate 202.5
     * and 262.5 to 202 and 262.
     */
    private void calculateDPI() {
        int dpi = context.getResources().getDisplayMetrics().densityDpi;

        if (dpi >= 120 && dpi <= 200) {
            // DPI range: 120-200 (LDPI, MDPI)
            imageWidth = 135;
            imageHeight = 175;
            cornerRadius = 4;

        } else if (dpi >= 201 && dpi <= 280) {
            // DPI range: 201-280 (HDPI)
            imageWidth = (int) 202.5;
            imageHeight = (int) 262.5;
            cornerRadius = (int) 6.0;

        } else if (dpi >= 281 && dpi <= 400) {
            // DPI range: 281-400 (XHDPI)
            imageWidth = 270;
            imageHeight = 350;
            cornerRadius = 8;

        } else if (dpi >= 401 && dpi <= 540) {
            // DPI range: 401-540 (XXHDPI)
            imageWidth = 405;
            imageHeight = 525;
            cornerRadius = 12;

        } else if (dpi >= 541) {
            // DPI range: 541 or more (XXXHDPI)
            imageWidth = 540;
            imageHeight = 700;
            cornerRadius = 16;
        }
    }

    /**
     * Returns the percent saved from list to offer price, rounded by %.0f. It returns an empty
     * string when either price is blank, "null" or "0.0", fails to parse, or the discount is not
     * in (0, 100]. For example, 999 and 333 give 100 - 33.33 = 66.67, shown as "67% OFF"; an offer
     * above the list price goes negative and returns empty.
     */
    private String getDiscountString(String listPrice, String offerPrice) {
        String discountText = "";
        double discount;

        if (listPrice.equals("") || listPrice.equalsIgnoreCase("null") || listPrice.equalsIgnoreCase("0.0") ||
                offerPrice.equals("") || offerPrice.equalsIgnoreCase("null") || offerPrice.equalsIgnoreCase("0.0")) {
            return discountText;
        }

        try {
            double listPriceDouble = Double.parseDouble(listPrice);
            double offerPriceDouble = Double.parseDouble(offerPrice);

            discount = 100.0 - offerPriceDouble / listPriceDouble * 100.0;

            // NaN fails both comparisons: list and offer prices of "0" (not caught above) give
            // 0/0, which formats as "NaN% OFF", and the caller filters that out.
            if (discount > 100 || discount <= 0) {
                return discountText;
            }

            discountText = String.format(Locale.getDefault(), "%.0f", discount) + "% OFF";
        } catch (Exception e) {
            return discountText;
        }

        return discountText;
    }


    @Override
    public int getItemCount() {
        return mBookList.size();
    }

    public void setLibraryView(boolean libraryView) {
        this.libraryView = libraryView;
    }

    public void setTestBtnCallBack(TestButtonListener testBtnCallBack) {
        this.testBtnCallBack = testBtnCallBack;
    }

    public void setPurchasedBookIds(List<String> purchasedBookIds) {
        this.purchasedBookIds = purchasedBookIds;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The cover URL adds the book's display image name and id as query parameters to the
        // profileImageBooksUrl base.
        String imgUrl = EndpointRegistry.profileImageBooksUrl + "&fileName=" + mBookList.get(position).getDisplayImage() + "&id=" + mBookList.get(position).getID();

        // Set LayoutParams to the CardView
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageHeight);
        holder.imageContainerCardView.setLayoutParams(params);

        // The placeholder shows while loading and again if the load fails; DiskCacheStrategy.ALL
        // caches both the downloaded source and the resized result.
        Glide.with(context)
                .load(imgUrl)
                .placeholder(R.drawable.book_cover_placeholder)
                .error(R.drawable.book_cover_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.courseCoverImg);

        if (!mBookList.get(position).getTitle().equals("")) {
            holder.courseTitle.setVisibility(View.VISIBLE);
            holder.courseTitle.setText(mBookList.get(position).getTitle());
        } else
            holder.courseTitle.setVisibility(View.GONE);

        // The pricing branch runs only for a book that is not owned; the same ownership test picks
        // the Test label further down.
        if (!libraryView && !purchasedBookIds.contains(mBookList.get(position).getID())) {

            if (!mBookList.get(position).getListPrice().equals("")) {
                if ((mBookList.get(position).getListPrice().equalsIgnoreCase("null") ||
                        mBookList.get(position).getListPrice().equalsIgnoreCase("0.0") ||
                        mBookList.get(position).getListPrice().equalsIgnoreCase("0")) ) {
                    holder.markedPrice.setVisibility(View.GONE);
                } else {
                    holder.markedPrice.setVisibility(View.VISIBLE);
                    holder.markedPrice.setText("\u20B9 " + mBookList.get(position).getListPrice());
                    // ORing in the strike-through flag keeps the text's other paint flags.
                    holder.markedPrice.setPaintFlags(holder.markedPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }

            if (!mBookList.get(position).getOfferPrice().equals("")) {
                if ((mBookList.get(position).getOfferPrice().equalsIgnoreCase("null") ||
                        mBookList.get(position).getOfferPrice().equalsIgnoreCase("0.0") ||
                        mBookList.get(position).getOfferPrice().equalsIgnoreCase("0"))) {
                    // A zero or "null" offer price reads "Free" in regular weight, while a paid
                    // price is shown bold.
                    holder.finalPrice.setText("Free");
                    if (WAShopFragment.SelectedTab.equalsIgnoreCase("Free Course"))
                        holder.finalPrice.setVisibility(View.GONE);
                    holder.finalPrice.setTypeface(Typeface.DEFAULT);
                } else {
                    holder.finalPrice.setVisibility(View.VISIBLE);
                    holder.finalPrice.setText("\u20B9 " + mBookList.get(position).getOfferPrice());
                    holder.finalPrice.setTypeface(Typeface.DEFAULT_BOLD);
                }
            } else {
                holder.finalPrice.setText("");
            }

            String discountText = getDiscountString(mBookList.get(position).getListPrice(), mBookList.get(position).getOfferPrice());

            // The NaN check catches the 0/0 result described in getDiscountString.
            if (discountText.isEmpty() || discountText.contains("NaN")) {
                holder.discount.setVisibility(View.GONE);
            } else {
                // The badge also needs the book's showDiscount to be set and not "null" or "no",
                // ignoring case; a value of "yes" would show it.
                if (!mBookList.get(position).getshowDiscount().equalsIgnoreCase("") &&
                    !mBookList.get(position).getshowDiscount().isEmpty() &&
                    !mBookList.get(position).getshowDiscount().equalsIgnoreCase("null") &&
                    !mBookList.get(position).getshowDiscount().equalsIgnoreCase("no")) {
                    holder.discount.setVisibility(View.VISIBLE);
                    holder.discount.setText(discountText);
                }
                else {
                    holder.discount.setVisibility(View.GONE);
                }
            }
        } else {
            // Book is purchased: hide marked price and discount, mark it as purchased
            holder.markedPrice.setVisibility(View.GONE);
            holder.finalPrice.setText("Purchased");
            holder.finalPrice.setTypeface(Typeface.DEFAULT_BOLD);
            holder.discount.setVisibility(View.GONE);
            if (testBtnCallBack != null) {
                // A tap on the "Purchased" label reports the book through the one-argument
                // onTestBtnPressed. The position is read at click time, so the right book is sent
                // even if the row has moved since binding.
                holder.finalPrice.setOnClickListener(v -> testBtnCallBack.onTestBtnPressed(mBookList.get(holder.getAdapterPosition())));
            }
        }

        // The test-series screens: a Register button (with the price of a paid book) or, for an
        // owned book, a Test button, and a Rank button; each reports its label and the book.
        if (testBtnCallBack != null) {
            String offerPrice = mBookList.get(position).getOfferPrice();
            // The label follows ownership and price: an owned book shows "Test", a free or missing
            // offer price shows "Register", and an offer of 199 shows "Register ₹ 199".
            if (libraryView || purchasedBookIds.contains(mBookList.get(position).getID())) {
                holder.testBtn.setText("Test");
            } else if (offerPrice.isEmpty() || offerPrice.equalsIgnoreCase("null") || offerPrice.equals("0") || offerPrice.equals("0.0")) {
                holder.testBtn.setText("Register");
            } else {
                holder.testBtn.setText("Register \u20B9 " + offerPrice);
            }
            holder.testBtn.setVisibility(View.VISIBLE);
            holder.rankBtn.setVisibility(View.VISIBLE);
            // The listener gets the button's current text, so it tells "Test" from a Register
            // label by that string.
            holder.testBtn.setOnClickListener(v -> testBtnCallBack.onTestBtnPressed(holder.testBtn.getText().toString(), mBookList.get(holder.getAdapterPosition())));
            holder.rankBtn.setOnClickListener(v -> testBtnCallBack.onTestBtnPressed("Rank", mBookList.get(holder.getAdapterPosition())));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.shop_view_items_wa, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets their content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView courseCoverImg;
        public CardView imageContainerCardView;
        private TextView courseTitle, finalPrice, markedPrice, discount, testBtn, rankBtn;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            courseCoverImg = itemView.findViewById(R.id.shopCourseImg);
            imageContainerCardView = itemView.findViewById(R.id.placeHolderCardView);

            courseTitle = itemView.findViewById(R.id.courseTitle);
            finalPrice = itemView.findViewById(R.id.finalPrice);
            markedPrice = itemView.findViewById(R.id.markedPrice);
            discount = itemView.findViewById(R.id.discountTextView);
            testBtn = itemView.findViewById(R.id.testBtnTxt);
            rankBtn = itemView.findViewById(R.id.rankBtnTxt);
        }
    }

}
