/*
 * Shows stored books as rows with a title, a size text and a cover image. In selection mode it
 * adds a checkbox to each row and dims the cover. Ticks are recorded by book id in selectedIds
 * rather than in the row views, because rows are reused while scrolling, and getSelectedIds hands
 * that set to the caller. enableSelection switches the mode and rebinds every row.
 */
package com.mellevo.wonderpublish.Views.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.wslibrary.api.EndpointRegistry;
import com.android.wslibrary.models.WonderBook;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.mellevo.winners.R;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for mapping WonderBook items into UI elements.
 */
public class ManageStorageAdapter extends RecyclerView.Adapter<ManageStorageAdapter.ViewHolder> {

    private List<WonderBook> bookList;
    private Context mContext;
    /**
     * When false, the checkboxes are hidden and the dimming layer is cleared.
     */
    private boolean isSelectionEnabled;
    /**
     * The ids of the ticked books. They are kept here because a row's checkbox is reused for
     * another book when the list scrolls.
     */
    private final Set<String> selectedIds = new HashSet<>();

    public ManageStorageAdapter(List<WonderBook> bookList, Context mContext, boolean isSelectionEnabled) {
        this.bookList = bookList;
        this.mContext = mContext;
        this.isSelectionEnabled = isSelectionEnabled;
    }

    public void enableSelection(boolean isSelectionEnabled){
       this.isSelectionEnabled = isSelectionEnabled;
        // Rebinds all rows so the visible ones pick up the new mode at once.
        notifyDataSetChanged();
    }

    /**
     * Formats a byte count with up to two decimals, comparing with strict greater-than against
     * 1024 and 1024*1024. "1536" gives "1.5 KB", "2621440" gives "2.5 MB", and exactly "1024"
     * stays "1024 B". A null or non-numeric string throws from Double.valueOf.
     */
    public String fileSize(String fileSize){
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        double s = Double.valueOf(fileSize);
        String size = "";
        if(s>1024 * 1024){
            size = decimalFormat.format(s/(1024 * 1024)) + " MB" ;
        }
        else if(s>1024){
            size = decimalFormat.format(s/1024) + " KB";
        }
        else {
            size = decimalFormat.format(s) + " B";
        }
        return size;
    }

    public Set<String> getSelectedIds() {
        // Returns the adapter's own set, not a copy. Later ticks and unticks show in it, and
        // changes the caller makes affect the checkboxes on the next bind.
        return selectedIds;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView bookTitleTxt;
        ImageView bookImgView;
        FrameLayout bookSelectionLayout;
        FrameLayout selectionLayerLayout;
        CheckBox bookCheckBox;
        TextView bookSizeTxt;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            bookTitleTxt = itemView.findViewById(R.id.bookTitleTxt);
            bookImgView = itemView.findViewById(R.id.bookImgView);
            bookSelectionLayout = itemView.findViewById(R.id.bookSelectionLayout);
            selectionLayerLayout = itemView.findViewById(R.id.selectionLayerLayout);
            bookCheckBox = itemView.findViewById(R.id.bookCheckBox);
            bookSizeTxt = itemView.findViewById(R.id.bookSizeTxt);
        }
    }

    @Override
    public int getItemCount() {
        return bookList == null ? 0 : bookList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull ManageStorageAdapter.ViewHolder holder, int position) {
        WonderBook wonderBook = bookList.get(position);
        if (isSelectionEnabled){
            holder.bookCheckBox.setVisibility(View.VISIBLE);
            // Clearing the listener first stops setChecked on a reused row from firing the
            // listener of the book it showed before, which would add or remove the wrong id.
            holder.bookCheckBox.setOnCheckedChangeListener(null);
            holder.bookCheckBox.setChecked(selectedIds.contains(wonderBook.getID()));
            holder.bookCheckBox.setOnCheckedChangeListener((button, checked) -> {
                if (checked) selectedIds.add(wonderBook.getID());
                else selectedIds.remove(wonderBook.getID());
            });
            // The layout must give selectionLayerLayout a foreground drawable, since getForeground
            // is used directly. Alpha 102 of 255 draws that layer at about 40 percent opacity, and
            // 0 hides it.
            holder.selectionLayerLayout.getForeground().setAlpha(102);
        }else {
            holder.bookCheckBox.setVisibility(View.GONE);
            holder.bookCheckBox.setChecked(false);
            CompoundButtonCompat.setButtonTintList(holder.bookCheckBox, ContextCompat.getColorStateList(mContext, R.color.white));
            holder.selectionLayerLayout.getForeground().setAlpha(0);
        }
        holder.bookTitleTxt.setText(wonderBook.getTitle());
        holder.bookSizeTxt.setText(fileSize(wonderBook.getListPrice()));
        // The cover URL is the profile image endpoint with the display image file name and the
        // book id appended.
        String url = EndpointRegistry.profileImageBooksUrl+"&fileName="+bookList.get(position).getDisplayImage()+"&id="+
                bookList.get(position).getID();

        // The cover cross-fades in over the placeholder, which also stays when loading fails.
        // DiskCacheStrategy.ALL keeps both the downloaded and the resized image on disk.
        RequestBuilder<Drawable> load = Glide
                                .with(holder.bookImgView.getContext())
                                .load(url)
                                .placeholder(R.drawable.book_cover_placeholder)
                                .error(R.drawable.book_cover_placeholder)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

        load.into(holder.bookImgView);



    }

    @NonNull
    @Override
    public ManageStorageAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's, without attaching, so the
        // RecyclerView adds the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.manage_storage_item_view, parent, false);
        return new ManageStorageAdapter.ViewHolder(view);
    }

}
